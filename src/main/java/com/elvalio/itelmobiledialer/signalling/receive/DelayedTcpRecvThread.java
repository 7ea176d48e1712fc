package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stream receiver whose frames are read by MediaPacketBuilder. It waits while idle or without an
 * open socket.
 */
public final class DelayedTcpRecvThread extends Thread {

    public Socket socket = null;
    public int port = -1;
    public volatile boolean idle;
    PacketListener handler;
    MediaPacketBuilder decoder;
    boolean closing = false;
    boolean connected = true;
    volatile boolean running;
    private SIPProvider provider;

    public DelayedTcpRecvThread(SIPProvider p, String name) {
        super(name);
        provider = p;
        handler = null;
        closing = false;

        DebugLog.info();

        idle = true;
        running = true;
        decoder = new MediaPacketBuilder();
    }

    /**
     * The whole swap holds the monitor. connected stays false while the old socket closes, so the
     * finally block in run cannot close a socket mid-swap.
     */
    public final void connect(Socket s, int p) {
        synchronized (this) {

            DebugLog.info();

            if (socket != null && socket.isClosed() == false) {
                connected = false;
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socket = null;
            }

            try {
                sleep(5);
            } catch (Exception e) {
            }
            socket = s;
            port = p;

            idle = false;
            synchronized (this) {
                notify();
            }
            connected = true;
            DebugLog.info();
        }
    }

    public final void disconnect() {
        DebugLog.info();

        idle = true;
        if (socket != null && socket.isClosed() == false) {
            connected = false;
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * running is cleared first, then the socket is closed, and then both notify and interrupt are
     * used, so run leaves a read, a wait or its start-up sleep.
     */
    public final void shutdown() {
        DebugLog.info();

        running = false;
        if (socket != null && socket.isClosed() == false) {
            connected = false;
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        synchronized (this) {
            notify();
        }
        interrupt();
    }

    @Override
    public final void run() {
        ByteArray raw = new ByteArray(2000);
        byte data[] = raw.arr;
        int len;
        try {
            // Start-up delay of 200 ms before the first check. An interrupt here is only printed,
            // and the loop condition still decides whether to run.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (SIPProvider.active && running) {
            raw.reset();
            try {
                // The wait is not repeated in a loop. When shutdown wakes it, socket is null, the
                // read throws into the generic catch, and running ends the loop.
                if (idle || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        DebugLog.debug();

                        wait();
                    }
                }

                DebugLog.debug();

                raw.reset();

                len = decoder.readPacket(socket.getInputStream(), data);

                raw.length = len;
                connected = true;
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    SIPProvider.removeHeader(raw);
                }
                // The check uses the length returned by the read, not the length left after the
                // header is removed.
                if (len > 0) {
                    provider.onPacketReceived(raw);
                }

            } catch (SocketTimeoutException e) {
                connected = true;

            } catch (ArrayIndexOutOfBoundsException e) {
                idle = true;
                connected = true;

            } catch (Exception e) {
                e.printStackTrace();
                idle = true;

            } finally {
                if (handler != null && connected) {
                    try {
                        if (socket != null && socket.isClosed() == false) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DebugLog.warn();
                }
            }
        }
        DebugLog.warn();
    }
}
