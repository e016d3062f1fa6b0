package common;

/**
 * Standardised collection of exit codes for the gateway
 */
public final class ExitCode {

    /** Gateway exited normally */
    public static final int OK = 0;
    /** The configuration file was not found */
    public static final int CONFIG_FILENOTFOUND = 1;
    /** The configuration file was found but could not be opened */
    public static final int CONFIG_OPENFAILED = 2;
    /** The configuration file found was not valid */
    public static final int CONFIG_INVALID = 3;
    /** An unhandled exception caused the gateway to exit */
    public static final int UNHANDLED = 4;
    /** 
     * A keystore was supplied but no password was supplied
     * either in the configuration, via command-line or via
     * standard input prompt. The gateway will exit in this
     * case.
     */
    public static final int NEED_JKS_PASS = 5;
    /**
     * A password was provided. However the keystore did
     * not match the password provided. The gateway will
     * exit in this case.
     */
    public static final int WRONG_JKS_PASS = 6;
}
