package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.AgentLogger;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

/**
*<dl>
*<dt><b>NioTransport.java</b><dt>
* This class provides an implementation of the <code>Transport</code>
* interface over native TCP. Use of this class is invoked through
* <code>forAddress()</code>, <code>create()</code>, <code>connect()</code>,
* and <code>close()</code>.
* <p/><dt><b>Thread Safety:</b></dt> <dd> This class is not
* thread-safe. </dd>
*</dl>
*/
public class NioTransport implements Transport, SmAgentApiConstants {

    /**
     * Time in msec to sleep waiting for connect
     */
    private int timeout = 3000;

    /**
     * The constant tag for use in logging
     */
    private static final String tag = "SmAgentTcpTransport";

    /**
     * A Selector to use for this channel.
     */
    private Selector selector;

    /**
     * The key this channel is registered.
     */
    private SelectionKey selectionKey;

    /**
     * The SocketChannel for this class. INTERNAL.
     */
    private SocketChannel channel;

    /**
     * Factory method for creating a Transport for given destination.
     * @param address The InetSocketAddress the caller intends to connect to.
     * @return A <code>Transport</code> that is unconnected.
     * @throws IOException If this instance cannot be created.
     */
    public static final NioTransport forAddress(SocketAddress address)
        throws IOException {

        boolean isIPv6 = false;

        if (address instanceof InetSocketAddress) {
            // Determine if the address is IPv6.
            InetAddress addr = ((InetSocketAddress) address).getAddress();
            // An unresolved InetSocketAddress has a null address, so it fails this test and gets
            // the non-IPv6 transport.
            isIPv6 = (addr instanceof Inet6Address);
        }
        else throw new IllegalArgumentException("use InetSocketAddress");

        return NioTransport.create(isIPv6);
    }


    /**
     * Factory method for creating a Transport using IPv6 if necessary.
     * @return A <code>Transport</code> that is unconnected.
     * @throws IOException If this instance cannot be created.
     */
    public static final NioTransport create(boolean isIPv6)
    throws IOException {

        final String methodName = "newInstance";

        // Determine the OS
        String OS = System.getProperty("os.name");

        // For Windows, use special IPv6 transport if currently using IPv6
        if ((-1 != OS.indexOf("Windows")) && isIPv6) {

            if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(5, tag, methodName,
                        "Platform is Windows and is IPv6, "
                        + "using class SmAgentTcpIPv6WinTransport");
            // Windows with IPv6 gets a transport built on a plain Socket instead of a selector and
            // channel. The OS is matched by substring on os.name.
            return new Ipv6WinTransport(new Socket());
        }
        else {
	    if (AgentLogger.isLoggingEnabled())
		AgentLogger.log(5, tag, methodName,
			"Using SmAgentTcpTransport class");
            return new NioTransport(Selector.open(), SocketChannel.open());
        }
    }

    /**
     * This is last-resort cleanup. Each step swallows its own error so that a failure does not
     * skip the steps after it. Calls on resources that are already closed are no-ops.
     */
    @Override
    protected void finalize() throws Throwable {

        if (selectionKey != null) {
            try { selectionKey.cancel(); } catch (Throwable t) {}
        }
        if (channel != null) {
            try { channel.close(); } catch (Throwable t) {}
        }
        if (selector != null) {
            try { selector.close(); } catch (Throwable t) {}
        }

        super.finalize();
    }


    /**
     * The sleep time is read once per instance. A non-numeric property is logged and the 3000 ms
     * default is kept.
     */
    protected NioTransport(Selector selector, SocketChannel channel) {
	    
        final String methodName = "SmAgentTcpTransport";
        this.selector = selector;
        this.channel = channel;

	// Allow overriding of the connection sleep time
	String sleep = System.getProperty("NONBLOCKING_CONNECTION_SLEEP_TIME");
	if (sleep != null) {
	    try {
	        timeout = Integer.parseInt(sleep);
		if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(5, tag, methodName,
		        "Modifying nonblocking connection sleep time to " + timeout);
	    }
	    catch (NumberFormatException nfe) {
		if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(2, tag, methodName, nfe.toString());
	    }
	}
    } // end NioTransport()


    public boolean isConnected() {

        return channel.isConnected();
    }

    public boolean connect(SocketAddress server)
        throws IOException, UnresolvedAddressException {

	final String methodName = "connect";

	/*
	 * Enable keep alive if requested through SM_ENABLE_TCP_KEEPALIVE.
	 */
	try {
	    // This is an environment variable, not a system property. Only the integer 1 enables
	    // keep-alive, other numbers are ignored, and a non-numeric value is logged. It must be set
	    // before connecting.
	    String sm_enable_keepalive = System.getenv("SM_ENABLE_TCP_KEEPALIVE");
	    if (sm_enable_keepalive != null) {
		if (1 == Integer.parseInt(sm_enable_keepalive)) {
		    Socket s = this.channel.socket();
		    s.setKeepAlive(true);
		    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(5, tag, methodName,
			    "SM_ENABLE_TCP_KEEPALIVE is enabled, setting keep alive option");
		}
	    }
	} catch (SecurityException se) {
	    if (AgentLogger.isLoggingEnabled())
		AgentLogger.log(2, tag, methodName,
		    "Unable to get SM_ENABLE_TCP_KEEPALIVE environment variable : " + se);
	} catch (NumberFormatException nfe) {
	    if (AgentLogger.isLoggingEnabled())
		AgentLogger.log(2, tag, methodName,
		    "Unable to parse SM_ENABLE_TCP_KEEPALIVE as integer : " + nfe);
	}

        // Non-blocking mode lets connect return at once so finishConnect can be polled. The
        // channel stays non-blocking, which the selector registration in read and write requires.
        channel.configureBlocking(false);
        channel.connect(server);       
        
	// The worst case is five sleeps before giving up. With the default of 3000 ms that is 15000
	// ms, and the sixth failed check ends the attempt.
	int count = 0;
	final int connectionRetries = 5;
	boolean bCountExhausted = false;

	try {
        	while (!channel.finishConnect()) try 
		{     
		    count++;
		    if( count <= connectionRetries)
		    {
		    	Thread.sleep(timeout);
		    }
		    else
		    {
		         if (AgentLogger.isLoggingEnabled())
         		    AgentLogger.log(2, tag, methodName,
                    	    "Exhaust attempt to connect");
			 bCountExhausted = true;
			 break;
		    }
		} catch (InterruptedException ie) {
		    if (AgentLogger.isLoggingEnabled())
                	AgentLogger.log(2, tag, methodName, ie.toString());
			// An interrupted sleep ends the attempt as a failure instead of propagating.
			return false;
		}

		if (true == bCountExhausted)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	catch (Exception e) {
             if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(2, tag, methodName, e.toString());
             return false;
	}
		   
    } // end connect


    /**
     * TCP write implementation.
     * @param buf The ByteBuffer containing the data to write.
     * @return the number of bytes written, or -2 if nothing was written
     *         before the call timed out.
     */

    public int write(ByteBuffer buf) throws IOException {

        // A timeout of 0 blocks until every remaining byte is written.
        return write(buf, 0L);
    }


    /**
     * TCP write implementation, with timeout.
     * @param buf The ByteBuffer containing the data to send.
     * @param timeout Time in milliseconds to wait; 0 blocks, a negative
     *        value makes a single non-blocking pass.
     * @return the number of bytes written, or -2 if nothing was written
     *         before the call timed out.
     */
    public int write(ByteBuffer buf, long timeout)
	throws IOException {

        final String methodName = "write";  
        
	if (AgentLogger.isLoggingEnabled())
	    AgentLogger.log(5, tag, methodName, 
    			 "tcp write: timeout " + timeout);
    
        // A positive timeout becomes an absolute deadline, so timeout 500 at time 10000 gives
        // 10500. Values of 0 and below stay as mode flags.
        long dropDeadTime = timeout;
        if (timeout > 0)
	    dropDeadTime = System.currentTimeMillis() + timeout;

        // One key is shared by read and write, and its interest is switched to match the current
        // direction.
        if (selectionKey == null)
            selectionKey = channel.register(selector, SelectionKey.OP_WRITE);
        else
	    // change interest to 'write' if this key was selected from reads
	    selectionKey.interestOps(SelectionKey.OP_WRITE);
			

	if (AgentLogger.isLoggingEnabled())
    	    AgentLogger.log(5, tag, methodName,
		"tcp write: registered selector...valid status = "
		+ selectionKey.isValid());
	
	// The total is captured before the loop because remaining() shrinks as bytes are written.
	int writeLength = buf.remaining();
	int bytesWritten = 0;
    
        int numChans = 0;
        RuntimeException removeFailure = null;
        long now;

	Iterator it;
	SelectionKey curKey;

        while (true) {

	    now = System.currentTimeMillis();

	    if (AgentLogger.isLoggingEnabled())
		AgentLogger.log(5, tag, methodName,
			      "dropDeadTime = " + dropDeadTime
			      + ", bytesWritten = " + bytesWritten
			      + ", writeLength = " + writeLength);

            // The deadline is checked at the top of each pass. A partial count is returned, and -2
            // is returned only when nothing was written.
            if (dropDeadTime > 0 && now >= dropDeadTime) {
		
		AgentLogger.log(5, tag, methodName,
                        "tcp write: timeout!");
		
		return bytesWritten > 0 ? bytesWritten : -2;
	    }

            // A failed key removal is only logged on the next pass and is never thrown.
            if (removeFailure != null) {
                if (AgentLogger.isLoggingEnabled()) {
		    AgentLogger.log(2, tag, methodName,
			"Failed to clean up selection set: " + removeFailure);
		    removeFailure.printStackTrace();
		}
		removeFailure = null;
            }
	
	    AgentLogger.log(5, tag, methodName,
		    "tcp write: trying to write...");

	    try {
            	if (AgentLogger.isLoggingEnabled()) {
		    SelectionKey testKey = channel.keyFor(selector);
		    if (testKey == null)
			AgentLogger.log(5, tag, methodName,
				"tcp write: NO KEY FOR CHANNEL!");
		    else
    	    		AgentLogger.log(5, tag, methodName,
				"tcp write: chan interest mask = "
				+ testKey.interestOps());
		}
	
                if (dropDeadTime < 0) {
                    numChans = selector.selectNow();
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	"dropDeadTime < 0 selected total channels = " + numChans);
		}
                else if (dropDeadTime == 0) {
                    numChans = selector.select();
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	"0 dropDeadTime selected total channels = " + numChans);
		}
                else {
                    // maxTO is at least 1 because the deadline check above returned otherwise.
                    // This matters because select(0) would block indefinitely.
                    long maxTO = dropDeadTime - now;
                    numChans = selector.select(maxTO);
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	"Selected channels with maxTO = " + maxTO + " is " + numChans);
		}
	    } catch (IOException e) {
    		if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(2, tag, methodName,
			"IOException trying to select a channel: " + e);
		throw e;
	    }
      
      	    // No ready channel ends the call with the partial count instead of looping again.
      	    if (numChans == 0) {
                if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(4, tag, methodName,
			"numChans = 0, bytes written = " + bytesWritten);
		return bytesWritten > 0 ? bytesWritten : -2;
	    }

	    it = selector.selectedKeys().iterator();
	    // Only the first selected key is handled per pass.
	    curKey = (SelectionKey) it.next();

            // Remove the selected key; a failure is reported on the next pass.
            try {
                it.remove();
            } catch (RuntimeException e) {
                removeFailure = e;
            }

            try {
 
                // An invalid or non-writable key still uses up a pass without writing.
                if (curKey.isValid() && curKey.isWritable()) {
 
                    int curBytesWritten = 0;
                    SocketChannel chan = (SocketChannel) curKey.channel();
 
	            if (AgentLogger.isLoggingEnabled())
		        AgentLogger.log(5, tag, methodName,
			   "tcp write: buf limit " + buf.limit()
			   + ", capacity " + buf.capacity()
			   + ", remaining " + buf.remaining());
 
                    curBytesWritten = chan.write(buf);
 
	            if (AgentLogger.isLoggingEnabled())
        	        AgentLogger.log(5, tag, methodName, "Current bytes written to the "
                                      + "channel = " + curBytesWritten);
 
                    // A negative count is turned into an exception rather than returned.
                    if (curBytesWritten < 0) {
                        if (AgentLogger.isLoggingEnabled())
                            AgentLogger.log(4, tag, methodName, "Current channel bytes "
                                          + "written < 0, "
                                          + (curBytesWritten == -1 ? "EOF from server" : "Unknown error."));
			throw new IOException();
                    }
		    bytesWritten += curBytesWritten;
                }
            }
            catch (IOException e) {
		if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(2, tag, methodName,
			"IOException writing to the channel: " + e);
		throw e;
	    }
    
            // Exit once writeLength bytes have been written; with
            // dropDeadTime < 0 (non-blocking mode) only one pass is made.
        
            if (dropDeadTime < 0 || bytesWritten >= writeLength) break;
            
	} // while loop

        if (AgentLogger.isLoggingEnabled())
	    AgentLogger.log(5, tag, methodName,
			    "Completed execution bytes written = " + bytesWritten);
        
        return bytesWritten;
   
    } // end write
    
    
    /**
     *  TCP read implementation.
     *  @param buf A ByteBuffer in which to store the data; its capacity
     *         must be at least readLength.
     *  @param readLength Do not read more than readLength bytes into buffer.
     *  @return the number of bytes read, or -2 if none were read.
     */    
    public int read(ByteBuffer buf, int readLength)
	throws IOException {

        return read(buf, readLength, 0L);
    }


    /**
     *  TCP read implementation, with timeout.
     *  @param buffer A ByteBuffer in which to store the data; its capacity
     *         must be at least readLength.
     *  @param readLength Do not read more than readLength bytes into buffer.
     *  @param timeout Time in msec to wait; 0 blocks, a negative value
     *         makes a single non-blocking pass.
     *  @return the number of bytes read, or -2 if none were read.
     */
    public int read(ByteBuffer buffer, int readLength, long timeout)
	throws IOException {

        final String methodName = "read";
        
	// This is checked before clear, so the buffer is left untouched on failure.
	// BufferOverflowException is unchecked.
	if (buffer.capacity() < readLength)
	    throw new BufferOverflowException();

	long dropDeadTime = timeout; 
	if (timeout > 0)
	    dropDeadTime = System.currentTimeMillis() + timeout;

	// Clearing discards any earlier contents. The limit caps reads at readLength bytes, so bytes
	// beyond the requested length stay in the socket.
	buffer.clear();
	buffer.limit(readLength);

	
	if (AgentLogger.isLoggingEnabled())
	AgentLogger.log(5, tag, methodName,
			"Reading " + readLength
			+ " bytes with timeout of " + timeout + "ms");
		
	
	if (selectionKey == null)
            selectionKey = channel.register(selector, SelectionKey.OP_READ);
        else	
	    // change interest; it may have been marked for 'write'
	    selectionKey.interestOps(SelectionKey.OP_READ);
		
	if (AgentLogger.isLoggingEnabled())
    	AgentLogger.log(5, tag, methodName,
			"tcp read: registered selector...valid status = "
			+ selectionKey.isValid());
	
	int bytesRead = 0;
    
        int numChans = 0;
        long now;
        RuntimeException removeFailure = null;
        	
	Iterator it;
	SelectionKey curKey;

	while (true) {

	    now = System.currentTimeMillis();

	    if (AgentLogger.isLoggingEnabled())
		AgentLogger.log(5, tag, methodName,
			"dropDeadTime = " + dropDeadTime
			+ ", bytesRead = " + bytesRead
			+ ", readLength = " + readLength);

            // The deadline works as in write: a partial count is returned, or -2 if nothing was
            // read.
            if (dropDeadTime > 0 && now >= dropDeadTime) {

		if (AgentLogger.isLoggingEnabled())
	        AgentLogger.log(4, tag, methodName,
				"now >= dropDeadTime > 0, bytesRead = " + bytesRead);
		return bytesRead > 0 ? bytesRead : -2;
	    }

            if (removeFailure != null) {
                if (AgentLogger.isLoggingEnabled()) {
		    AgentLogger.log(2, tag, methodName,
			"Failed to clean up selection set: " + removeFailure);
		    removeFailure.printStackTrace();
		}
		removeFailure = null;
            }
               
	    try {
	        if (AgentLogger.isLoggingEnabled()) {
		    SelectionKey testKey = channel.keyFor(selector);
		    if (testKey == null)
			AgentLogger.log(5, tag, methodName,
				"tcp read: NO KEY FOR CHANNEL!");
		    else
    	    		AgentLogger.log(5, tag, methodName,
				"tcp read: chan interest mask = "
				+ testKey.interestOps());
		}
                if (dropDeadTime < 0) {
                    numChans = selector.selectNow();
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	"dropDeadTime < 0 selected total channels = " + numChans);
		}
                else if (dropDeadTime == 0) {
                    numChans = selector.select();
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	 "0 dropDeadTime selected total channels = " + numChans);
		}
                else {
		    long maxTO = dropDeadTime - now;
                    numChans = selector.select(maxTO);
                    if (AgentLogger.isLoggingEnabled())
			AgentLogger.log(4, tag, methodName,
                        	"Selected channels with maxTO = " + maxTO + " is " + numChans);
		}
	    } catch (IOException e) {
                if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(2, tag, methodName, "IOException trying to select a channel: " + e);
		throw e;
	    }

            if (numChans == 0) {
                if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(4, tag, methodName,
			"numChans = 0, bytes read = " + bytesRead);
		return bytesRead > 0 ? bytesRead : -2;
	    }

            // Only one selected key is handled per pass.
	    it = selector.selectedKeys().iterator();
	    curKey = (SelectionKey) it.next();

            // Remove the selected key; a failure is reported on the next pass.
            try {
                it.remove();
            } catch (RuntimeException e) {
                removeFailure = e;
            }

            try {

                if (curKey.isValid() && curKey.isReadable()) {

                    int curReadBytes = 0;
                    SocketChannel chan = (SocketChannel) curKey.channel();

                    curReadBytes = chan.read(buffer);

                    if (AgentLogger.isLoggingEnabled())
                        AgentLogger.log(5, tag, methodName, "Current bytes read from the "
                                      + "channel = " + curReadBytes);

                    // Unlike write, end of stream ends the loop quietly. The caller then sees
                    // either the bytes read so far or -2, the same as a timeout.
                    if (curReadBytes < 0) {
                        if (AgentLogger.isLoggingEnabled())
                            AgentLogger.log(4, tag, methodName, "Current channel bytes read < 0, "
                                          + (curReadBytes == -1 ? "EOF from server" : "Unknown error."));
                        break;
                    }

	            bytesRead += curReadBytes;

                }
            }
            catch (IOException e) {
		if (AgentLogger.isLoggingEnabled())
		    AgentLogger.log(2, tag, methodName, "IOException reading the channel: " + e);
		throw e;
	    }
   
            // Exit once readLength bytes have been read; with
            // dropDeadTime < 0 (non-blocking mode) only one pass is made.
        
            if (dropDeadTime < 0 || bytesRead >= readLength) break;
                
        }

        // The buffer is flipped only when data arrived. On -2 it stays in fill mode with position
        // 0 and limit readLength.
        if (bytesRead > 0)
            buffer.flip();
        
        if (AgentLogger.isLoggingEnabled())
	    AgentLogger.log(5, tag, methodName,
			    "Completed execution: bytes read = " + bytesRead
                        + ", returning " + (bytesRead > 0 ? bytesRead : -2));

	return bytesRead > 0 ? bytesRead : -2;

    } // end read


    /**
     * Fields are not cleared here, so finalize repeats these calls later on already-closed
     * resources.
     */
    public void close() throws IOException {

	if (selectionKey != null) {
	    try { selectionKey.cancel(); } catch (Exception e) { }
	}
        if (channel != null) {
	    if (channel.socket() != null) {
		// Zero linger makes close reset the connection and discard unsent data instead of closing
		// gracefully.
		try { channel.socket().setSoLinger(true, 0); } catch(Exception e) { }
	    }
            try { channel.close(); }
            catch (IOException e) {
                throw e;
            }
            finally {
	    	// The selector is closed even when closing the channel throws.
	    	if (selector != null)
                    selector.close();
            }
        }
    }


    /**
     * Enables TCP_NODELAY on the underlying socket.
     */
    public void enableTcpNoDelay() {

        // On failure the socket keeps its current TCP_NODELAY setting.
        try {
            channel.socket().setTcpNoDelay(true);
        }
        catch(SocketException se) {
	    // in case of error, leave it as is
        }
    }
}
