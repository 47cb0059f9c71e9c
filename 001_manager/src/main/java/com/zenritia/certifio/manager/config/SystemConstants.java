/*
 * Builds fixed paths under the user's home directory, read once from the user.home system property
 * when the class is initialized. Each pair names the same preferences file or EPF identities list
 * file, with one path for macOS and one for Windows.
 */
package com.zenritia.certifio.manager.config;

public class SystemConstants {

  private final static String USER_HOME = "user.home"; 

  /**
   * The MAC_ and WINDOWS_ values differ only in the directory under the home folder; these
   * constants do not choose between them.
   */
  public static final String MAC_CONSIGNO_PREFS_PATH = System.getProperty(USER_HOME) + "/Library/ConsignO/.metadata/.plugins/org.eclipse.core.runtime/.settings/consigno-rcp-application.prefs";
  public static final String WINDOWS_CONSIGNO_PREFS_PATH = System.getProperty(USER_HOME) +"/.consigno3/.metadata/.plugins/org.eclipse.core.runtime/.settings/consigno-rcp-application.prefs";
  
  public static final String MAC_CONSIGNO_EPF_LIST = System.getProperty(USER_HOME) + "/Library/consigno-api/preferences/.epfIdentitiesFilePaths";
  public static final String WINDOWS_CONSIGNO_EPF_LIST = System.getProperty(USER_HOME) + "/AppData/Roaming/consigno-api/preferences/.epfIdentitiesFilePaths";
}
