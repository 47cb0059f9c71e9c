/*
 * Holds where and how a visual stamp is placed: a page number, a bounding Rectangle and an
 * appearance Image, all of which can be changed through setters.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;

public class StampingData
{
   private int pageNumber;
   private Rectangle bounds;
   private Image appearance;

   public StampingData(int aPageNumber, Rectangle aBounds, Image anAppearance)
   {
      super();

      pageNumber = aPageNumber;
      bounds = aBounds;
      appearance = anAppearance;
   }

   public boolean isValid()
   {
      // Valid only when the page number is positive and both bounds and appearance are non-null. A
      // page number of 0 fails even when both objects are set.
      return ((pageNumber > 0) && (bounds != null) && (appearance != null));
   }

   public int getPageNumber()
   {
      return pageNumber;
   }

   public void setPageNumber(int pageNumber)
   {
      this.pageNumber = pageNumber;
   }

   public Rectangle getBounds()
   {
      return bounds;
   }

   public void setBounds(Rectangle bounds)
   {
      this.bounds = bounds;
   }

   public void setAppearance(Image anAppearanceImage){
      this.appearance = anAppearanceImage;
   }
   
   public Image getAppearance()
   {
      return appearance;
   }
}
