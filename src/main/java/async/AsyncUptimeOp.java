package async;

import java.util.Date;

/**
 * An AsyncOp that knows since when it has been running.
 */
public abstract class AsyncUptimeOp extends AsyncOp 
{
    private Date startDate;

    public AsyncUptimeOp() 
    {
        super();
    }

    public AsyncUptimeOp(Runnable completion) 
    {
        super(completion);
    }

    /**
     * Record the start time. Subclasses call this from their own start.
     */
    @Override
    public void start() 
    {
        startDate = new Date();
    }

    /**
     * The start time is dropped once the op has completed.
     */
    @Override
    public void complete(int code) 
    {
        startDate = null;
        super.complete(code);
    }

    /**
     * @return the time the op was started, or null if it is not running
     */
    public Date getStartDate() 
    {
        return startDate;
    }

    /**
     * @return the milliseconds since the op was started, 0 if it is not running
     */
    public long getUptime() 
    {
        Date started = startDate;
        return started == null ? 0 : System.currentTimeMillis() - started.getTime();
    }
}
