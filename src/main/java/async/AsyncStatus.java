package async;

/**
 * Names for the status codes that AsyncOp implementations complete with.
 * A positive status is a byte count.
 */
public final class AsyncStatus 
{
    private static final String[] NAMES = {
        "success", "failed", "cancelled", "closed", "started",
        "no resource", "expired", "timed out", "rejected"
    };

    /**
     * Return a short name for a status code.
     *
     * @param status the status code
     * @return the name, e.g. "closed" for -3
     */
    public static String toString(int status) 
    {
        if (status > 0)
            return status + " bytes";
        if (-status < NAMES.length)
            return NAMES[-status];
        return "status " + status;
    }
}
