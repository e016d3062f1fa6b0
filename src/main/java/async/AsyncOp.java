package async;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classes implementing AsyncOp perform work which requires some time
 * to complete (such as performing input/output). These classes
 * also implement a start method to begin processing and a cancel method
 * to stop processing.
 *
 * The AsyncOp works as follows:
 *
 * Each AsyncOp is associated with an executor.
 * When the AsyncOp completes its work it executes a completion runnable using the executor.
 * This mechanism allows AsyncOp instances associated with the same executor to share a thread pool.
 */
public abstract class AsyncOp 
{
    /**
     * Guards idCounter, which all instances share across threads.
     */
    private final static Object monitor = new Object();
    private static long idCounter = 0;
    private String asyncOpId;
    private long completionCount;

    /** handler for op completion */
    protected Runnable completion;
    
    /** status code of the operation */
    protected int status; 

    private static final Logger log = Logger.getLogger(AsyncOp.class.getName());

    public AsyncOp() 
    {
        this(null, null);
    }

    /**
     * @param completion  the completion handler
     */
    public AsyncOp(Runnable completion) 
    {
        this(completion, null);
    }
    /**
     * @param completion  the completion handler
     * @param id          the op id, or null to generate one
     */
    public AsyncOp(Runnable completion, String id) 
    {
        this.completion = completion;
        //If the AsyncOp id is null, construct one otherwise use the one provided
        if (id == null) {
            synchronized(monitor)
            {
               // The counter wraps at Integer.MAX_VALUE, so generated ids run from "1" to
               // "2147483647" and then restart at "1". Ids supplied by callers are not checked
               // against them.
               if (AsyncOp.idCounter == Integer.MAX_VALUE)
               {
                   AsyncOp.idCounter = 0;
               }
               this.asyncOpId = Long.toString(++AsyncOp.idCounter);
            }
        }
        else {
            this.asyncOpId = id;
        }
    }
    
    /**
     * Change the op's id.
     *
     * @param id the new id
     */
    protected void setOpId(String id) 
    {
        this.asyncOpId = id;
    }
     /**
     * Return the op's id.
     *
     * @return the id as a string
     */
    public String getOpId() 
    {
        return this.asyncOpId;
    }
    /**
     * Complete the op with the given status code. The status code
     * is set and the completionHandler is scheduled for execution
     * using the associated executor. This method should be called
     * by implementors of AsyncOp when processing completes.
     *
     * @param code the status code of the operation
     *
     * @see #status
     */
    public void complete(int code) 
    {
        // The status is set before the completion is scheduled, so the completion sees it.
        status = code;
        // A missing completion is only logged at FINE and does not stop the call.
        if (completion == null)
            log.fine("assert: completion not set for ActiveOp");
        // This is a per-instance count with no synchronization. It wraps to 0 at
        // Integer.MAX_VALUE, so the next value is 1.
        if (this.completionCount == Integer.MAX_VALUE)
        {
            this.completionCount = 0;
        }
        this.completionCount++;
        // Logs every 1800th completion of this op at FINE, e.g. the 1800th and the 3600th.
        if (this.completionCount % 1800 == 0)
        {
            log.log(Level.FINE,
                     "AsyncOp {0}[{1}], completed {2} times",
                     new Object[]{this.getClass().getName(), this.asyncOpId, Long.valueOf(this.completionCount)});

        }
        // The completion runs through the subclass's executor, not directly on the calling thread.
        executor().execute(completion);
    }
    
    /**
     * Return the completion handler of the op
     *
     * @return the completion handler as a <code>Runnable</code>
     *
     * @see #completion
     */
    public Runnable completion() 
    {
        return completion;
    }
    
    /**
     * Set the completion handler for the op. The completionHandler is
     * scheduled for execution after the op finishes processing
     * using the associated executor. 
     *
     * @param completion the completion handler
     *
     * @see #completion
     */
    public void completion(Runnable completion) 
    {
        this.completion = completion;
    }

    /**
     * Return the status code of the operation.
     *
     * @return the status code
     *
     * @see #status(int)
     */
    public int status() {
        return status;
    }
   
    /**
     * Set the status code of the operation.
     *
     * @param status the status code of operation
     *
     * @see #status()
     */
    public void status(int status) {
        this.status = status;
    }

    /**
     * Start the operation. 
     */
    public abstract void start();

    /**
     * Cancel the operation. 
     */
    public abstract void cancel();

    /** 
     * Return executor associated with the op.
     *
     * @return the executor
     *
     * @see Executor
     */
    public abstract Executor executor();

}
