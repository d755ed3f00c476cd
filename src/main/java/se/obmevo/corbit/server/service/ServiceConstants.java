package se.obmevo.corbit.server.service;

//---------------------------------------------------------------------------------------
/**
 *
 * Manages constants related to the effective server.
 *
 *
 */
//---------------------------------------------------------------------------------------
public class ServiceConstants
{
    //-------------------------------------------------------------------------------
    // Current server API relates to serialization versioning.
    //-------------------------------------------------------------------------------
    public static final int SERVER_VERSION_API = 1;
    
    /**
     * Versioned on its own scale, separate from MAJOR_VERSION (7 here against 8).
     */
    public static final int SERVER_REQUIRED_LICENSE_VERSION = 7;
    public static final String USERGUIDE_VERSION            = "8.0";

    // End user version
    public final static int MAJOR_VERSION                   = 8;
    /**
     * The leading number of this name matches MAJOR_VERSION; both give 8.
     */
    public static final String VERSION_NAME                 = "8.0";

    // Current version of client not resulting in hard stops.
    public static final String SERVER_CLIENT_VERSION_NAME   = "8.0";
    /**
     * The numeric form of SERVER_CLIENT_VERSION_NAME; its leading 8 matches.
     */
    public static final int SERVER_CLIENT_MAJOR_VERSION     = 8;
    
}
