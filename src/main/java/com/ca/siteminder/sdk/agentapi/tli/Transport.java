package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * A connection to one policy server port, over which request and reply frames travel.
 */
public interface Transport
{
    boolean isConnected();

    boolean connect(SocketAddress server) throws IOException;

    int write(ByteBuffer buf) throws IOException;

    int write(ByteBuffer buf, long timeout) throws IOException;

    int read(ByteBuffer buf, int readLength) throws IOException;

    int read(ByteBuffer buf, int readLength, long timeout) throws IOException;

    void close() throws IOException;

    void enableTcpNoDelay();
}
