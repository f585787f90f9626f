package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.AgentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 *<dl>
 *<dt><b>Ipv6WinTransport.java</b><dt>
 * The <code>Transport</code> used on Windows for IPv6 addresses. It does blocking
 * I/O on a plain <code>Socket</code> instead of a selector and channel, with the
 * same return conventions as <code>NioTransport</code>.
 * <p/><dt><b>Thread Safety:</b></dt> <dd> This class is not
 * thread-safe. </dd>
 *</dl>
 */
public class Ipv6WinTransport extends NioTransport {

    /**
     * Time in msec to wait for connect
     */
    private int timeout = 3000;

    /**
     * The constant tag for use in logging
     */
    private static final String tag = "SmAgentTcpIPv6WinTransport";

    /**
     * The unconnected socket of this transport.
     */
    private Socket socket;

    public Ipv6WinTransport(Socket socket) {

        super(null, null);
        this.socket = socket;
    }


    public boolean isConnected() {

        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * A failed or timed-out connect returns false, as in NioTransport.
     */
    public boolean connect(SocketAddress server) throws IOException {

        try {
            socket.connect(server, timeout);
            return true;
        }
        catch (IOException e) {
            if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(2, tag, "connect", e.toString());
            return false;
        }
    }


    /**
     * The socket has no write timeout: every remaining byte is written.
     * @return the number of bytes written.
     */
    public int write(ByteBuffer buf, long timeout) throws IOException {

        int writeLength = buf.remaining();
        byte[] data = new byte[writeLength];
        buf.get(data);
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
        return writeLength;
    }


    /**
     *  @param timeout Time in msec to wait; 0 blocks, a negative value
     *         reads only what is already available.
     *  @return the number of bytes read, or -2 if none were read.
     */
    public int read(ByteBuffer buffer, int readLength, long timeout)
        throws IOException {

        if (buffer.capacity() < readLength)
            throw new BufferOverflowException();

        long dropDeadTime = timeout;
        if (timeout > 0)
            dropDeadTime = System.currentTimeMillis() + timeout;

        buffer.clear();
        buffer.limit(readLength);

        InputStream in = socket.getInputStream();
        byte[] data = new byte[readLength];
        int bytesRead = 0;

        while (bytesRead < readLength) {

            int want = readLength - bytesRead;
            if (dropDeadTime < 0) {
                want = Math.min(want, in.available());
                if (want == 0)
                    break;
                socket.setSoTimeout(0);
            }
            else if (dropDeadTime == 0) {
                socket.setSoTimeout(0);
            }
            else {
                long maxTO = dropDeadTime - System.currentTimeMillis();
                if (maxTO <= 0)
                    break;
                socket.setSoTimeout((int) Math.min(maxTO, Integer.MAX_VALUE));
            }

            int curReadBytes;
            try {
                curReadBytes = in.read(data, bytesRead, want);
            }
            catch (SocketTimeoutException e) {
                break;
            }

            // End of stream ends the loop quietly, as in NioTransport.
            if (curReadBytes < 0)
                break;
            bytesRead += curReadBytes;

            if (dropDeadTime < 0)
                break;
        }

        if (bytesRead > 0) {
            buffer.put(data, 0, bytesRead);
            buffer.flip();
        }

        return bytesRead > 0 ? bytesRead : -2;
    }


    public void close() throws IOException {

        try { socket.setSoLinger(true, 0); } catch (Exception e) { }
        socket.close();
    }


    public void enableTcpNoDelay() {

        try {
            socket.setTcpNoDelay(true);
        }
        catch (SocketException se) {
            // in case of error, leave it as is
        }
    }
}
