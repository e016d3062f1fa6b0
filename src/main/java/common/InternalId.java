package common;

/**
 * The GW is using HashMaps to access c-level objects
 * and to exchange arguments (by using this as a vault).
 * 
 * This class is a collection of semi-constants that
 * should be used as keys for the map (idMap) repeated 
 * around the codebase.
 *
 */
public final class InternalId 
{
    /** The main dispatcher object */
    public static final String DISPATCHER = "_dispatcher";
    /** The master executor thread */
    public static final String EXECUTOR = "_executor";
    /** An empty SSL context used as a place-holder */
    public static final String SSLCONTEXT = "_sslcontext";
    /** The internal proxy server */
    public static final String PROXY = "_proxy";
    /** The root element of the configuration */
	public static final String CONFIG_ROOT = "_configroot";
	/** A flag for instructing on what to do with JKS password */
	public static final String PWD_PROMPT_FLAG = "_pwdpromptflag";
	/** An optional default JKS password */
	public static final String DEFAULT_PWD = "_defaultpwd";
}
