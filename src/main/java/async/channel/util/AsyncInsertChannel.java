package async.channel.util;

import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
* <P>Provides an async channel that allows the caller to pre-insert a buffer
* of data between the async channel producer and the corresponding consumer.
* Think of it as an LIFO put on the front of the async channel's byte stream.</P>
* 
* <P>Note that input and output sub channels are side-by-side</P>
* 
* <P>AsyncChannels provide a unified way to talk bytes between
* async producers and consumers.</P>
* 
*
*/
public class AsyncInsertChannel
  implements AsyncChannel, AsyncReadableByteChannel {


  // Statics
  // ///////////////////////////////////////////////////////////////////////

    private static final Logger log = Logger.getLogger(AsyncInsertChannel.class.getName());



  // Members
  // ///////////////////////////////////////////////////////////////////////

  private Executor executor;

  /**
   * The channel sourcing content behind the inserted buffer
   */
  private AsyncChannel subChannel;

  /**
   * The buffer of data to insert
   */
  private final ByteBuffer insertBuffer;
  

    // ID associated with the channel, built from a wrapping counter
    private static long id_counter = 0; // keeps track of id numbers
    /**
     * Shared by all instances so that the read-increment-format of id_counter happens as one step;
     * ids run "IC_1", "IC_2", and so on.
     */
    private static final Object monitor = new Object();
    private String id;
    private String idDetails;

    public String getID() {
        return id;
    }
    public String getIDDetails() {
        return idDetails;
    }



  // ///////////////////////////////////////////////////////////////
  // INNER CLASSES
  // ///////////////////////////////////////////////////////////////



  /**
   * The operation used for reading from our insert buffer. It copies as
   * much of the insert buffer as fits into the user's buffer and completes
   * with the number of bytes copied, or with -6 if nothing could be copied.
   */
  private class ReadOp extends AsyncReadOp {


    ReadOp(
      Runnable callback,
      ByteBuffer buffer
    ) {
      super(callback, buffer);
      // The "ICRO_" prefix marks ops served from the insert buffer rather than the sub channel.
      setOpId("ICRO_" + getOpId());

    }

    /**
     * The copy happens in the calling thread inside start. A count of 0 means the user's buffer
     * had no room, or the insert buffer drained after this op was created.
     */
    public final void start() {

      // first insert the current insert buffer into the user's buffer
      final int bytes_read = insert(dst);


      // complete this op with the number of bytes read
      if (bytes_read == 0) {
        // none read? Must have been a user buffer with nothing remaining
        complete(-6);

      }
      else {

        complete(bytes_read);
      }

    }

    /**
     * There is never anything in flight to cancel because start finishes the copy before it
     * returns.
     */
    public final void cancel() {
      // nothing to cancel. No significance.
    }

    public final Executor executor() {
      return AsyncInsertChannel.this.executor;
    }


  }


  // ///////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  // ///////////////////////////////////////////////////////////////


  /**
   * Creates a channel that serves the insert buffer's data first and then
   * forwards reads to the sub channel.
   */
  public AsyncInsertChannel(
    Executor executor,
    AsyncChannel subChannel,
    ByteBuffer insertBuffer
  ) {


    // Save channel for read and write ops associated with this channel
    this.executor = executor;
    this.subChannel = subChannel;



    // Initialize the buffer to insert
    this.insertBuffer = insertBuffer;

    // Construct an id for this channel
    synchronized(monitor) {
        // On reaching Integer.MAX_VALUE the counter restarts at 0, so the next id is "IC_1" again
        // and ids repeat after that many channels.
        if (id_counter == Integer.MAX_VALUE) {
            // Reset the counter since we are on large counter value so that we don't overrun
            id_counter = 0;
        }

        // Increment the id's counter
        id_counter++;


        // Set the id as a func of the id_counter
        this.id = "IC_" + id_counter;

        // Construct and set the details portion of the id
        AsyncReadableByteChannel achan_in = subChannel.input();
        AsyncWritableByteChannel achan_out = subChannel.output();

        // Details take the sub channel's input id first, then its output id, and fall back to the
        // insert buffer's capacity, e.g. "{16}" for a 16-byte buffer.
        if (achan_in != null) {
            this.idDetails = "{" + achan_in.getID() + "[" + achan_in.getIDDetails() + "]}";
        } else if (achan_out != null) {
            this.idDetails = "{" + achan_out.getID() + "[" + achan_out.getIDDetails() + "]}";
        } else {
            this.idDetails = "{" + insertBuffer.capacity() + "}";
        }
    } // end synchronized


  }



  // ///////////////////////////////////////////////////////////////
  // METHODS
  // ///////////////////////////////////////////////////////////////


  /**
   * Inserts the data from our buffer into the user's buffer
   * 
   * @param buffer the buffer in which to put the insert
   * @return the number of bytes put into the user's buffer
   */
  private int insert( ByteBuffer buffer ) {


    // insertBuffer is the lock for insert, input and read, so a hasRemaining check and a position
    // advance never interleave across threads.
    synchronized (insertBuffer) {

    // Determin how many bytes that we can safely put into the
    // user's buffer
    final int bytes_to_put =
        Math.min( buffer.remaining(), insertBuffer.remaining());

    // Simply pass the byte's on into the user's buffer
    if (bytes_to_put > 0) {
      // Operate on a slice so that the insertBuffer's own limit stays untouched
      ByteBuffer temp_buffer = insertBuffer.slice();

      // Limit the number of bytes processed to the min specified
      temp_buffer.limit( bytes_to_put );


      // put() advances temp_buffer's position by exactly bytes_to_put, and the next line moves
      // insertBuffer forward by that count.
      buffer.put( temp_buffer );

      // Now, seek past the segment that we just put into the user's buffer
      // THIS IS VERY IMPORTANT!!! If not done, the same data will get put into temp_buffer
      // on the next call, but only readable up to bytes_to_put because of temp_buffer.limit()
      // call above. Can use insertBuffer.remaining() to keep track of how many unprocessed bytes
      // remain in the insertBuffer for the next call to this insert method.
      insertBuffer.position(insertBuffer.position() + temp_buffer.position());


      // Put the number of bytes put into the user's buffer
      return bytes_to_put;

    }
    else {

      // Didn't put anything into the user's buffer
      return 0;

    }


    } // end sync block


  }
  

  
  // ///////////////////////////////////////////////////////////////
  // ASYNC CHANNEL METHODS
  // ///////////////////////////////////////////////////////////////


  // ////////////////////////////////////////////////////////
  // Common Channel stuff
  // ////////////////////////////////////////////////////////

  public void close() throws IOException {

    // Close the sub channel. In addition, we have no buffer to clear as
    // it is the responsibility of the caller to clean up our buffer
    subChannel.close();

  }


  public boolean isOpen() {
    return subChannel.isOpen();
  }

  // ////////////////////////////////////////////////////////
  // Byte Channel Stuff
  // ////////////////////////////////////////////////////////

  public AsyncReadableByteChannel input() {


    // If we have data in our buffer to read, then we are the input
      synchronized (insertBuffer) {

      // This channel is returned only while inserted bytes remain; once they are drained, callers
      // get the sub channel's input directly and bypass this wrapper.
      if (insertBuffer.hasRemaining()) {
        // We have something buffered and thus can always be read
        return this;
      }
      else {

        // Nothing buffered; the sub channel provides the input
        return subChannel.input();

      }

      } // end sync block


  }

  /**
   * Inserted data affects only the read side, so writes always go to the sub channel.
   */
  public AsyncWritableByteChannel output() {
    return subChannel.output();
  }


  // ////////////////////////////////////////////////////////
  // Read Channel Stuff
  // ////////////////////////////////////////////////////////


  public AsyncReadOp read(
    Runnable callback,
    ByteBuffer buffer
    ) {

    // We may read from our buffer or the sub channel depending on
    // whether our buffer is empty
      synchronized(insertBuffer) {


      // This is decided per call. With 10 inserted bytes and a 4-byte user buffer, three reads
      // copy 4, 4 and 2 bytes, and the fourth read goes to the sub channel.
      if (insertBuffer.hasRemaining()) {
        // We have buffered data to read

        return new ReadOp(callback, buffer);

      }
      else {
        // Our buffer is now empty, so reads forward to the sub channel

        return subChannel.input().read(callback, buffer);

      }

      } // end sync block


  }

  @Override
  public String toString() {

    return subChannel + "";
  }






}
