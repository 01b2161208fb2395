package cloudsync;

/**
 * Both ids are non-final statics, so other code may swap either XML resource.
 */
public abstract class ConfigResources  {
    
    /** The primary res id. */
    public static int primaryResId = R.xml.metadata_config;
    
    /** The secondary res id. */
    public static int secondaryResId = R.xml.metadata_config_2;
    
}
