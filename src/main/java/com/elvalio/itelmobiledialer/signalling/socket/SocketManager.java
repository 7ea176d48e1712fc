/*
 * Sends signalling packets over plain TCP sockets that a background thread connects ahead of time
 * into a one-slot queue. send() takes the queue head without removing it and binds the receive
 * thread picked by sequence % 4 to that socket. It then frames the payload and writes it. On a
 * closed socket or a write failure, send() drops the socket and asks the connect thread for a new
 * one. The connect thread starts paused and dials only after resume() or requestConnect() wakes
 * it. Under social bypass, the sequence moves on every bypassInterval packets, which shifts sends
 * to the next queued socket and the next receive thread.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.SocketRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class SocketManager implements PacketListener {
    private SIPProvider provider = null;
    private ArrayBlockingQueue<Socket> socketQueue = null;
    private SocketRecvThread[] recvThreads = null;
    byte[] buffer = new byte[2000];
    private int queueCapacity;
    private int threadCount;
    /**
     * Packets per socket under social bypass. At 0, packetCount stays 0 and the rotation at the
     * end of send() never fires.
     */
    private int bypassInterval;
    /**
     * Picks the receive thread (sequence % threadCount) and is the connectionId that thread must
     * carry. send() bumps it on each rotation, and resume() resets it to 0.
     */
    private volatile int sequence;
    private volatile int packetCount;
    private UdpConnectThread connector;
    private volatile boolean running;

    public SocketManager(SIPProvider provider) {
        this.provider = provider;
        this.queueCapacity = 1;
        this.threadCount = 4;
        this.bypassInterval = 0;

        socketQueue = new ArrayBlockingQueue<>(queueCapacity);

        recvThreads = new SocketRecvThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            recvThreads[i] = new SocketRecvThread(provider, "SIPRecvThreadTCP_" + i, null);
            recvThreads[i].start();
        }

        sequence = 0;
        packetCount = 0;

        // The thread starts in its own constructor but waits until resume() or requestConnect()
        // notifies it.
        connector = new UdpConnectThread();

        running = true;
    }


    public final void send(ByteArray data) throws IOException {
        long startTime = System.currentTimeMillis();
        // peek leaves the socket queued, so successive sends reuse it until it is removed on
        // close, failure or rotation.
        Socket socket = socketQueue.peek();
        int currentSequence = sequence;
        // Example: sequence 6 with threadCount 4 picks receive thread 2, which keeps its socket
        // only while its connectionId is 6.
        int index = currentSequence % threadCount;
        if (recvThreads[index] != null && socket != null) {
            // Rebinds when the thread is paused, has no socket or a closed one, or was bound under
            // another sequence while the queued socket is open. Errors from rebinding are only
            // logged, and the send goes ahead.
            if (recvThreads[index].paused || recvThreads[index].socket == null || recvThreads[index].socket.isClosed() ||
                    (recvThreads[index].connectionId != currentSequence && socket != null && !socket.isClosed())) {
                try {
                    recvThreads[index].disconnect();
                    recvThreads[index].setSocket(socket, currentSequence);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
        }

        if (socket != null) {
            // A closed head socket is dropped and a new one requested. This packet is not sent,
            // and no error reaches the caller.
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                connector.requestConnect();
                return;
            }
            try {
                int packetHeaderLen = 2;
                // Extension 504 takes the place of length framing: HttpEncoder encodes the payload
                // in place, and data.length becomes the encoded size.
                if ((SIPProvider.getConfig().getCurrentSignalingExtension().equals("504"))) {
                    DebugLog.debug();
                    int encodedSize = HttpEncoder.encode(data.arr, data.length);
                    data.length = encodedSize;
                    DebugLog.debug();
                } else {
                        // Header: prefix padded with random bytes, then the 2-byte big-endian payload length
                        ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + packetHeaderLen);
                        byte[] headerByte = SIPProvider.getHeaderPrefix();
                        if (SIPProvider.getConfig().getHeaderLength() > 0) {
                            // The prefix is cut to getHeaderLength() bytes. The random fill starts
                            // after the full prefix, so a prefix at least as long as the header
                            // gets no random bytes.
                            System.arraycopy(headerByte, 0, header.arr, 0, headerByte.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : headerByte.length);
                            for (int i = headerByte.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                                header.arr[i] = (byte) (RandomUtil.nextInt() & 0xff);
                            }
                        }
                        // Example: getHeaderLength() 4, a 2-byte prefix and a 300-byte payload
                        // give the prefix, two random bytes, then 0x01 0x2C, a 6-byte header. Only
                        // lengths up to 65535 fit in the two bytes.
                        header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                        header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                        header.length = SIPProvider.getConfig().getHeaderLength() + packetHeaderLen;
                        data.prepend(header);
                    }


                if (socket != null && !socket.isClosed()) {
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(data.arr, data.offset, data.length);
                    outputStream.flush();
                    // packetCount grows only with social bypass enabled and a positive
                    // bypassInterval.
                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (bypassInterval > 0) {
                            packetCount++;
                        }
                    }
                } else {
                    try {
                        socketQueue.remove(socket);
                    } catch (Exception e) {
                    }
                    connector.requestConnect();
                }
            } catch (Exception e) {
                // Any framing or write error removes and closes the socket and requests a
                // replacement. The exception is then rethrown to the caller.
                try {
                    socketQueue.remove(socket);
                    socket.close();
                } catch (Exception closeError) {
                }
                connector.requestConnect();
                throw e;
            }
        } else {
            // With no socket queued, the packet is dropped and a connection requested.
            connector.requestConnect();
        }

        // The packetCount > 0 test comes first, so the modulo is skipped while bypassInterval is
        // 0. Example: with interval 3, the third packet resets the count and moves sequence from 0
        // to 1. The used socket leaves the queue, and the next send binds receive thread 1.
        if (packetCount > 0 && packetCount % bypassInterval == 0) {
            packetCount = 0;
            connector.requestConnect();
            sequence++;
            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
    }

    private final class UdpConnectThread extends Thread {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;

        public UdpConnectThread() {
            super("UDPSocketProvider");
            running = true;
            paused = true; // not started automatically
            start();
        }

        public final void resumeConnecting() {
            // Takes effect only while both paused and waiting are set, as they are from
            // construction. It clears both flags and the counters, and from then on the loop dials
            // continuously, blocking in put while the slot is full.
            if (paused && waiting) {
                paused = false;
                waiting = false;
                failures = 0;
                count = 0;
                synchronized (this) {
                    notify();
                }
            }
        }

        public final void requestConnect() {
            // Clears waiting and wakes the thread. The flags are checked only before wait(), so a
            // wake-up while still paused yields one dial.
            waiting = false;
            synchronized (this) {
                notify();
            }
        }

        int count = 0;

        private int failures = 0;

        public final void run() {
            running = true;
            count = 0;
            while (running) {
                synchronized (this) {
                    if (paused || waiting) {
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
                    // Picks the target: the protocol's first address for extension 504, otherwise
                    // SWITCH_IP at SWITCH_PORT + 22 with XOR encoding or SWITCH_PORT + 1 without.
                    // With SWITCH_PORT 5060 that is 5082 or 5061.
                    if (SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("504")) {
                        SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0));
                    } else if (SIPProvider.getConfig().useXorEncoding) {
                        SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 22);
                    } else {
                        SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 1);
                    }
                    Socket socket;
                    socket = new Socket();
                    // Times out after 2000 ms; the catch below logs the failure, and the loop
                    // dials again.
                    socket.connect(SIPProvider.serverAddress, 2000);
                    if (!socket.getTcpNoDelay()) {
                        socket.setTcpNoDelay(true);
                    }
                    if (socket.isConnected()) {
                        // Blocks while the queue is full. stopConnecting's interrupt releases it: the
                        // socket is closed and the catch below is reached.
                        try { socketQueue.put(socket); } catch (InterruptedException e) { socket.close(); throw e; }
                        // A put can still succeed after stop's interrupt, when stop has emptied the queue.
                        if (!running) {
                            socket.close();
                        }
                        count++;
                        failures++;
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                    failures++;
                }
            }
        }

        /**
         * The interrupt wakes the thread from wait or put, and the loop ends at running == false
         * without queueing another socket.
         */
        public final void stopConnecting() {
            running = false;
            interrupt();
        }
    }

    /**
     * Resets the sequence, closes the queued sockets and sets every connectionId to -1, so the next
     * send rebinds receive thread 0 to whatever socket is queued then.
     */
    public final void resume() {
        running = true;
        sequence = 0;
        connector.resumeConnecting();
        // poll removes each socket as it goes, so the queue ends empty without a separate clear().
        for (Socket socket; (socket = socketQueue.poll()) != null; ) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null)
                recvThreads[i].connectionId = -1;
        }
        DebugLog.info();
    }

    /**
     * Stops the connect thread, terminates the receive threads, then closes only the sockets still
     * queued.
     */
    public final void stop() {
        running = false;
        // The connector stops first; a socket it still manages to put after the clear below is
        // closed by its own running check.
        connector.stopConnecting();
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].terminate();
                recvThreads[i].connectionId = -1;
            }
        }
        for (Socket socket : socketQueue) {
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

    public final boolean isRunning() {
        // True from construction and after resume(), false after stop().
        return running;
    }
}
