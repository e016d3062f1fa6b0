/*
 * Runs a repeating accept loop on a sub-service and asks the subclass, through subChannelAccepted,
 * whether to keep each accepted channel. Subclasses hand channels they keep to their ListenOp with
 * pendingAccepted, which pairs them in arrival order with AcceptOps that clients start. start()
 * must run first: it opens the sub-listener on subBinding, starts it, then creates and starts one
 * accept op whose completion re-enters onSubAcceptComplete. subListener and subAcceptOp are shared
 * by start, cancel, run and that callback, and the last three touch them under the service's
 * monitor.
 */
package async.channel;

import async.AsyncStatus;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncConcurrentSubChannelService
    extends AsyncSubChannelService implements Runnable {

  protected static final Logger log = Logger.getLogger(AsyncConcurrentSubChannelService.class.getName());
  
  /**
   * Listener handed to clients of this service, where offered channels and started AcceptOps meet
   * and whichever comes first waits in its queue; e.g. two channels offered before any accept sit
   * in pending, and the next two AcceptOp starts complete at once, first in first out.
   */
  public class ListenOp extends AsyncListenOp {
    
    private String binding;
    
    class PendingAccept {
      AsyncChannel channel;
      Vector<String[]> properties;
      
      PendingAccept(AsyncChannel c, Vector<String[]> p) { channel = c; properties = p; }
    }
    
    class AcceptOp extends AsyncAcceptOp {

      AcceptOp(Runnable completion) {
        super(completion);
      }
      
      /**
       * A null list from the pending channel adds nothing; otherwise its entries are appended to
       * properties.
       */
      void addProperties(Vector<String[]> p) {
        if (p != null) {
          properties.addAll(p);
        }
      }
      
      /**
       * The channel and its properties are set before complete(0) so the completion sees them;
       * this runs from start when a channel already waits, or from pendingAccepted when this op
       * was waiting.
       */
      final public void complete(PendingAccept pending) {
        accepted = pending.channel;
        addProperties(pending.properties);
        complete(0); // success
      }

      @Override
      public final void start() {
        // One lock with pendingAccepted, so a channel and an acceptor never both wait.
        synchronized (ListenOp.this) {
          PendingAccept pending = ListenOp.this.pending.poll();
          if (pending == null) {
            acceptors.add(this);
          } else {
            complete(pending);
          }
        }
      }

      @Override
      public final void cancel() {
        // Completes as canceled only if the op was still queued; once pendingAccepted has polled
        // it, remove fails and the match stands, so cancel cannot complete it a second time.
        if (acceptors.remove(this)) {
          complete(-2); // canceled
        }
      }

      @Override
      public final Executor executor() { return ListenOp.this.executor(); }
    }

    /**
     * Both queues change only under the ListenOp monitor except for cancel's remove, so after any
     * step at most one of them holds entries.
     */
    private ConcurrentLinkedQueue<AcceptOp> acceptors = new ConcurrentLinkedQueue<AcceptOp>();
    private ConcurrentLinkedQueue<PendingAccept> pending = new ConcurrentLinkedQueue<PendingAccept>();

    public ListenOp(Runnable completion, String binding) {
      super(completion);
      this.binding = binding;
    }
    
    public String binding() { return binding; }

    /**
     * Shares its monitor with AcceptOp.start; the channel goes straight to the oldest waiting
     * acceptor or is queued, and true is returned either way.
     */
    public final synchronized boolean pendingAccepted(AsyncChannel accepted, Vector<String[]> properties) {
      PendingAccept p = new PendingAccept(accepted, properties);
      AcceptOp a = acceptors.poll();
      if (a == null) {
        pending.add(p);
      } else {
        a.complete(p);
      }
      return true;
    }
    
    @Override
    public AsyncAcceptOp accept(Runnable completion) {
      return new AcceptOp(completion);
    }

    @Override
    public final void start() {
      // A subclass that refuses the listener makes this op fail with -1.
      if (!startListener(this)) {
        complete(-1); // failure
      }
    }

    @Override
    public final void cancel() {
      // Completes as canceled only when the subclass agrees to drop the listener.
      if (cancelListener(this)) {
        complete(-2); // canceled
      }
    }

    @Override
    public final Executor executor() { return AsyncConcurrentSubChannelService.this.executor(); }
  }
  
  /**
   * Set by start and read by the accept callback, cancel, run and executor; null until start
   * reaches the matching step.
   */
  private AsyncListenOp subListener = null;
  private AsyncAcceptOp subAcceptOp = null;

  public AsyncConcurrentSubChannelService(Runnable completion) {
    super(completion);
  }

  @Override
  public final void start() {
    super.start();
    if (subService == null) {
      complete(-1); // failure
      return;
    }
    // Passing this as the completion makes run() fire when the sub-listener finishes.
    subListener = subService.listen(this, subBinding);
    if (subListener == null) {
      complete(-5); // no resource
      return;
    }
    subListener.start();
    // This one op serves every connection: its callback restarts the same object after each
    // result.
    subAcceptOp = subListener.accept(new Runnable() {
      public void run() { AsyncConcurrentSubChannelService.this.onSubAcceptComplete(); }});
    if (subAcceptOp == null) {
      complete(-5); // no resource
      return;
    }
    subAcceptOp.start();
  }

  @Override
  public final synchronized void cancel() {
    // Only the sub-listener is canceled here; this service itself completes in run() once that
    // listener finishes.
    if (subListener != null) {
      subListener.cancel();
    }
  }

  @Override
  public final Executor executor() {
    // With no listener from the sub-service, its own executor delivers the completion.
    return subListener != null ? subListener.executor() : subService.executor();
  }

  /**
   * For example, a status of -1 is logged and the same op restarted, while a status of 0 hands
   * result() to the subclass before restarting.
   */
  private synchronized void onSubAcceptComplete() {
    int n = subAcceptOp.status();
    if (n == -2) {
      // Canceled.
      subAcceptOp = null;
      return;
    } else if (n == -5) {
      // Out of resources: give up.
      log.fine("Accept failed due to no resource");
      complete(n);
      return;
    } else if (n < 0) {
      log.log(Level.FINE, "Accept failed: {0}. Restarting.", AsyncStatus.toString(n));
      // Any other error - just log and restart.
      subAcceptOp.start();
      return;
    }
    // The sub channel was accepted.
    if (!subChannelAccepted(subAcceptOp.result())) {
      // Close the connection and start another accept.
      try {
        subAcceptOp.result().close();
      } catch (IOException e) {
        log.log(Level.FINER, "{0}", e.toString());
      }
    }
    // The op is reused, so result() must be read before this restart.
    subAcceptOp.start();
  }

  @Override
  public synchronized void run() {
    // Runs as the sub-listener's completion and passes its status on as this service's own result.
    complete(subListener.status());
  }

  /**
   * Returning false refuses the ListenOp, which then fails with -1.
   */
  protected abstract boolean startListener(ListenOp listener);
  /**
   * Returning true lets the ListenOp complete as canceled.
   */
  protected abstract boolean cancelListener(ListenOp listener);
  /**
   * Returning true takes ownership of the channel; false has it closed, and accepting goes on.
   */
  protected abstract boolean subChannelAccepted(AsyncChannel subChannel);
}
