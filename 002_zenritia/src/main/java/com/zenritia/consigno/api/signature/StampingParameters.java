/*
 * Carries the inputs for a stamping run: the signing Certificate, the selected zone names, raw
 * appearance image bytes, a ProcessAction and a destination directory. The appearance bytes are
 * copied on the way in and on the way out. The zone list and the other references are stored and
 * returned as given.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.Image;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.utils.ProcessAction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StampingParameters
{
   private static final Logger LOGGER = LoggerFactory.getLogger(StampingParameters.class.getName());

   private Certificate certificateIdentity;
   private List<String> zonesSelection;
   private byte[] appearanceData;
   private ProcessAction processAction;
   private String destinationDirectory;

   // ---------------------------------------------------------------
   // Constructors

   public StampingParameters()
   {
   }

   public StampingParameters(List<String> aZonesSelection)
   {
      // Keeps the caller's list reference, so later changes to that list show up through
      // getZonesSelection.
      zonesSelection = aZonesSelection;
   }


   public Certificate getCertificateIdentity()
   {
      return certificateIdentity;
   }

   public void setCertificateIdentity(Certificate certificateIdentity)
   {
      this.certificateIdentity = certificateIdentity;
   }

   /**
    * Decodes the stored bytes into a new Image on every call. Any exception is logged and turned
    * into a null return, so callers must check for null.
    */
   public Image getAppearanceImage()
   {
      try
      {
         return Image.getInstance(appearanceData);
      }
      catch (Exception e)
      {
         LOGGER.error("Unable to get appearance image", e);
      }

      return null;
   }

   public byte[] getAppearanceData()
   {
      // Returns a copy, so changes to the returned array do not alter the stored bytes.
      if (appearanceData != null)
      {
         return appearanceData.clone();
      }
      return null;

   }

   public void setAppearanceData(byte[] anAppearanceData)
   {
      // A null argument is ignored, which leaves any previously stored bytes in place rather than
      // clearing them.
      if (anAppearanceData != null)
      {
         appearanceData = anAppearanceData.clone();
      }
   }

   public ProcessAction getProcessAction()
   {
      return (processAction);
   }

   public void setProcessAction(ProcessAction aProcessAction)
   {
      processAction = aProcessAction;
   }

   public String getDestinationDirectory()
   {
      return destinationDirectory;
   }

   public void setDestinationDirectory(String aDestinationDirectory)
   {
      destinationDirectory = aDestinationDirectory;
   }

   public List<String> getZonesSelection()
   {
      return zonesSelection;
   }

   public void setZonesSelection(List<String> zonesSelection)
   {
      this.zonesSelection = zonesSelection;
   }
}
