/*
 * Keeps one pseudo-TLS socket connected ahead of use. A background thread dials the first address
 * of the current signalling protocol and records it in SIPProvider.serverAddress. It parks each
 * connected socket in a one-slot queue and blocks in put while that slot is taken. One buffered
 * receive thread is started alongside it. The constructor starts both threads at once, and stop()
 * ends them and closes whatever socket is still queued.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.TcpBufferedRecvThread;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps a queue of connected sockets and the threads that receive on them.
 */

public final class ConnectionSocketManager implements PacketListener {
    /**
     * socketQueue = Connected sockets added in this queue variable
     */
    private ArrayBlockingQueue<PseudoTlsSocket> socketQueue;
    /**
     * This array variable track threads for receiving packets
     */
    private TcpBufferedRecvThread[] recvThreads;
    private int threadCount;
    private volatile boolean running;
    private ConnectThread connector;

    public ConnectionSocketManager(SIPProvider provider) {
        socketQueue = new ArrayBlockingQueue<PseudoTlsSocket>(1);
        // Size of recvThreads, fixed at 1; the loops in the constructor and in stop() both run up
        // to this count.
        threadCount = 1;
        recvThreads = new TcpBufferedRecvThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            recvThreads[i] = new TcpBufferedRecvThread(provider, "SIPRecvThreadPTLS_" + i);
            recvThreads[i].start();
        }
        connector = new ConnectThread();
        connector.socketManager = this;
        connector.start();
        running = true;
    }

    /**
     * Its running, paused and waiting flags are separate from the outer class's running field.
     * paused and waiting start false, so run() begins dialing as soon as the constructor calls
     * start().
     */
    private final class ConnectThread extends Thread {
        private boolean running;
        private boolean paused;
        private boolean waiting;
        private int failures;

        public final void run() {
            running = true;
            count = 0;

            while (running) {
                // While paused, waiting or network log sharing is on, the thread parks in wait().
                // An interrupt there loops straight back to the top, where running is checked
                // again.
                if (paused || waiting || NetworkLogSharingManager.isSharing()) {
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                }
                try {
                    long time = System.currentTimeMillis();
                    SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0));
                    PseudoTlsSocket socket = new PseudoTlsSocket();
                    // Connect timeout is 2000 ms. On failure the socket is closed before the
                    // exception reaches the outer catch, which logs it, and the loop dials again.
                    try { socket.connect(SIPProvider.serverAddress, 2000); } catch (IOException e) { socket.close(); throw e; }
                    if (!socket.isTcpNoDelay()) {
                        socket.enableTcpNoDelay();
                    }
                    if (socket.isConnected()) {
                        try { socketManager.socketQueue.put(socket); } catch (InterruptedException e) { socket.close(); throw e; }
                        // A put can still succeed after stop's interrupt, when stop has emptied the queue.
                        if (!running) {
                            socket.close();
                        }
                        count++;
                        // failures grows on every attempt, successful or not, while count grows
                        // only when a socket was queued.
                        failures++;
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                    failures++;
                }
            }
        }

        /**
         * Clears this thread's own running flag and interrupts it, which wakes a wait() or a
         * blocked put(); the loop then ends at its next running check.
         */
        public final void stopConnecting() {
            running = false;
            interrupt();
        }

        int count = 0;
        ConnectionSocketManager socketManager;
    }

    /**
     * Stops the connect thread, shuts down the receive threads, then closes the sockets still
     * queued.
     */
    public final void stop() {
        // This only clears the outer flag; the connect thread's own flag is cleared by
        // stopConnecting on the next line.
        running = false;
        connector.stopConnecting();
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].shutdown();
                recvThreads[i].connectionId = -1;
            }
        }
        // Iterating the queue does not remove anything, so clear() runs after every queued socket
        // has been closed.
        for (PseudoTlsSocket socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
    }
}
