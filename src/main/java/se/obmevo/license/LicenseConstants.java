/*
 * Lookup tables for licensing: integer index constants pick entries out of parallel arrays that
 * hold display names, short ID codes and per-application settings. Platforms, host ("mother")
 * applications and products each have their own numbering from zero. PLATFORM/PLATFORM_ID,
 * MOTHER_APP/MOTHER_APP_ID, APPLICATION/APP_ID and the per-application tables APP_PLATFORM,
 * APP_MOTHER_APP, LICENSE_VERSION and the APP_HAS_* flags are all read by these same numbers, so
 * inserting or reordering an entry in one array shifts every lookup unless all matching arrays
 * change with it. APP_PLATFORM and APP_MOTHER_APP hold index lists into the platform and host
 * tables rather than names.
 */
package se.obmevo.license;

/**
 * Holds only static final fields, so the values are read through the class and never through an
 * instance.
 */
public class LicenseConstants {
  // Filseparator på detta system
  public static final String SLASH = System.getProperty("file.separator");

  // -----------------------------------------------------------------------------------------------------------
  //                                         OPERATIVSYSTEM
  // -----------------------------------------------------------------------------------------------------------

  public static final int OSX = 0;
  /**
   * Platform indices run 0 to 1 and must match the element order of PLATFORM and PLATFORM_ID; each
   * inner list of APP_PLATFORM also stores these raw numbers.
   */
  public static final int WINDOWS = 1;
  /**
   * Display name per platform index, for example PLATFORM[WINDOWS] gives "Windows".
   */
  public static final String[] PLATFORM    = { "OS X", "Windows" };
  /**
   * One-letter code per platform index, for example PLATFORM_ID[OSX] gives "X".
   */
  public static final String[] PLATFORM_ID = { "X",    "W" };
  
  // -----------------------------------------------------------------------------------------------------------
  //                                      ANGIVNA MODERAPPLIKATIONER
  // -----------------------------------------------------------------------------------------------------------

  public static final int ACROBAT5   = 0;
  /**
   * Host application indices are consecutive, from 0 for ACROBAT5 to 22 for INDESIGN11, which
   * gives 23 positions in MOTHER_APP and MOTHER_APP_ID.
   */
  public static final int ACROBAT6   = 1;
  public static final int ACROBAT7   = 2;
  public static final int ACROBAT8   = 3;
  public static final int ACROBAT9   = 4;
  public static final int QUARK4     = 5;
  public static final int QUARK5     = 6;
  public static final int QUARK6     = 7;
  public static final int QUARK7     = 8;
  public static final int QUARK8     = 9;
  public static final int QUARK9     = 10;
  public static final int QUARK10    = 11;
  public static final int QUARK11    = 12;
  public static final int INDESIGN2  = 13;
  public static final int INDESIGN3  = 14;
  public static final int INDESIGN4  = 15;
  public static final int INDESIGN5  = 16;
  public static final int INDESIGN6  = 17;
  public static final int INDESIGN7  = 18;
  public static final int INDESIGN8  = 19;
  public static final int INDESIGN9  = 20;
  public static final int INDESIGN10 = 21;
  /**
   * Highest host index; APP_MOTHER_APP uses these constants by name, so its lists follow any
   * renumbering here.
   */
  public static final int INDESIGN11 = 22;

  /**
   * Display name per host index; the label can differ from the constant name, for example
   * MOTHER_APP[INDESIGN3] at index 14 is "Adobe InDesign CS".
   */
  public static final String[] MOTHER_APP = { "Adobe Acrobat 5",  "Adobe Acrobat 6",   "Adobe Acrobat 7",
                                              "Adobe Acrobat 8",  "Adobe Acrobat 9",   "Quark 4",
                                              "Quark 5",          "Quark 6",           "Quark 7",
                                              "Quark 8",          "Quark 9",           "Quark 10",
                                              "Quark 11",         "Adobe InDesign 2",  "Adobe InDesign CS",
                                              "Adobe InDesign CS 2", "Adobe InDesign CS 3", "Adobe InDesign CS 4",
                                              "Adobe InDesign CS 5", "Adobe InDesign CS 6", "Adobe InDesign CS 7",
                                              "Adobe InDesign CS 8", "Adobe InDesign CS 9" };

  /**
   * Three-character code per host index, in the same order as MOTHER_APP; versions 10 and 11 take
   * the letters A and B so each code keeps its length, for example QUARK10 maps to "QXA" and
   * INDESIGN11 maps to "IDB".
   */
  public static final String[] MOTHER_APP_ID = { "AA5", "AA6", "AA7", "AA8", "AA9",
                                                 "QX4", "QX5", "QX6", "QX7", "QX8", "QX9", "QXA", "QXB",
                                                 "ID2", "ID3", "ID4", "ID5", "ID6", "ID7", "ID8", "ID9", "IDA", "IDB" };
  
  // -----------------------------------------------------------------------------------------------------------
  //                                      ANGIVNA APPLIKATIONER
  // -----------------------------------------------------------------------------------------------------------
  
  public static final int CARGO                 = 0;
  /**
   * Application indices are consecutive from 0 for CARGO to 10 for SHERPA, and every
   * per-application array in this class has exactly 11 entries in this order.
   */
  public static final int COLORMAN              = 1;
  public static final int DROPMAN               = 2;
  public static final int FILETRAIN             = 3;
  /**
   * Indices 4 to 9 are Cargo modules; for each of them APP_MOTHER_APP is null and APP_HAS_PLATFORM
   * is false.
   */
  public static final int CARGO_ONLINE_PREFLIGHT= 4;
  public static final int CARGO_CONNECT         = 5;
  public static final int CARGO_PRODUCTION      = 6;
  public static final int CARGO_DIGITAL         = 7;
  public static final int CARGO_SALESWATCH      = 8;
  public static final int CARGO_NUMBERS         = 9;
  /**
   * Last application index; Sherpa's APP_MOTHER_APP entry lists INDESIGN7 to INDESIGN11, which are
   * host indices 18 to 22.
   */
  public static final int SHERPA                = 10;
  
  /**
   * Display name per application index; the trailing comma after "Sherpa" is legal Java and adds
   * no element, so the array length stays 11.
   */
  public static final String[] APPLICATION = {
    "Cargo" , "ColorMan", "DropMan", "FileTrain" ,
    "Cargo - Module COP (online preflight)", "Cargo - Module Connect", "Cargo - Module Production",
    "Cargo - Module Digital", "Cargo - Saleswatch", "Cargo - Numbers", "Sherpa",
  };

  /**
   * Two-letter code per application index, for example APP_ID[CARGO_NUMBERS] at index 9 gives
   * "CN".
   */
  public static final String[] APP_ID = {
    "CA", "CM", "DM", "FT",
    "OP", "CC", "CP", "CD", "CS", "CN", "SH"
  };
  
  // Plattformar som en applikation kan hanteras av
  public static final int[][] APP_PLATFORM = {
    // Cargo        COLORMAN
    { 0, 1 },     { 0, 1 },
    // DROPMAN      FILETRAIN
    { 0, 1 },     { 0, 1 },
    // ---- Moduler ---------
    // COP          Connect
    { 0, 1 },     { 0, 1 },
    // Production   Digital
    { 0, 1 },     { 0, 1 },
    // Saleswatch   Numbers
    { 0, 1 },     { 0, 1 },
    // SHERPA
    { 0, 1 },
  };

  // Modersspecialfall (null = inga moderapplikationer)
  public static final int[][] APP_MOTHER_APP = {
    // Cargo
    null,
    // ColorMan
    { QUARK4,   QUARK5,   QUARK6,   QUARK7,   QUARK8,   QUARK9,   QUARK10,  QUARK11,
    INDESIGN2, INDESIGN3, INDESIGN4, INDESIGN5, INDESIGN6, INDESIGN7, INDESIGN8, INDESIGN9, INDESIGN10, INDESIGN11 },
    // DropMan
    { INDESIGN3, INDESIGN4, INDESIGN5, INDESIGN6, INDESIGN7, INDESIGN8, INDESIGN9, INDESIGN10, INDESIGN11 },
    // FileTrain
    null,
    // ---- Moduler ---------
    null, null, null, null, null, null,
    // Sherpa
    { INDESIGN7, INDESIGN8, INDESIGN9, INDESIGN10, INDESIGN11 }
  };
  
  // Maximal licensversion
  public static final int[] LICENSE_VERSION = {
    // Cargo    COLORMAN
    2,          1,
    // DROPMAN  FILETRAIN
    1,          2,
    // ---- Moduler ---------
    // COP      Connect
    2,          2,
    // Production   Digital
    2,          2,
    // Saleswatch   Numbers     Sherpa
    2,          2,          1
  };
  
  // SKA PROGRAMMET DISPLAYA LICENSEVERSION
  public static final boolean[] APP_HAS_VERSION = {
    // Cargo    COLORMAN
    true,       true,
    // DROPMAN  FILETRAIN
    true,       true,
    // ---- Moduler ---------
    // COP      Connect
    true,       true,
    // Production   Digital
    true,       true,
    // Saleswatch   Numbers     Sherpa
    true,       true,       true
  };
  
  // SKA PROGRAMMET DISPLAYA PLATTFORM
  public static final boolean[] APP_HAS_PLATFORM = {
    // Cargo    COLORMAN
    true,       true,
    // DROPMAN  FILETRAIN
    true,       true,
    // ---- Moduler ---------
    // COP      Connect
    false,      false,
    // Production   Digital
    false,      false,
    // Saleswatch   Numbers     Sherpa
    false,      false,      true
  };
    
  // SKA PROGRAMMET DISPLAYA ANVÄNDARE?
  public static final boolean[] APP_HAS_USERS = {
    // Cargo    COLORMAN
    false,      true,
    // DROPMAN  FILETRAIN
    true,       false,
    // ---- Moduler ---------
    // COP      Connect
    false,      false,
    // Production   Digital
    false,      false,
    // Saleswatch   Numbers     Sherpa
    true,       true,       true
  };    
    
  /**
   * An application index, so it selects entry 3 of each per-application array: APPLICATION gives
   * "FileTrain", APP_ID gives "FT" and LICENSE_VERSION gives 2.
   */
  public static final int APPLICATION_DEFAULT = 3;

}
