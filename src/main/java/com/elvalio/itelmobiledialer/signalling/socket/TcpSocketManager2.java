/*
 * Sends signalling packets over TCP, using each socket for one packet, taken from a three-slot
 * queue that a background thread keeps filled. send() does nothing while network log sharing is on
 * or signalling does not use TCP. In TCP-only mode it first wakes or starts the two ping threads.
 * It then binds the receive thread chosen by sequence % 3 to the socket, encodes and frames the
 * payload, and writes it. After the write the socket leaves the queue and a replacement is
 * requested. With social bypass on, the sequence advances every socialLimit packets, moving sends
 * to the next receive thread.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.PingThread;
import com.elvalio.itelmobiledialer.signalling.receive.SignallingSolution;
import com.elvalio.itelmobiledialer.signalling.receive.SocketRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class TcpSocketManager2 implements PacketListener {
    private SIPProvider provider = null;
    private ArrayBlockingQueue<Socket> socketQueue = null;
    private SocketRecvThread[] recvThreads = null;
    private PingThread[] efRecvThreads = null;
    byte[] buffer = new byte[2000];
    private int threadCount;
    private int efThreadCount;
    /**
     * Packets per receive thread under social bypass; 1 until resume() reloads it from
     * socialPacketSendingLimit.
     */
    private int socialLimit;
    private volatile int sequence;
    private volatile int bypassCount;
    private TcpConnectThread connector;
    private volatile boolean running;

    public TcpSocketManager2(SIPProvider provider) {
        this.provider = provider;
        this.threadCount = 3;
        this.efThreadCount = 2;
        this.socialLimit = 1;

        // Capacity equals threadCount, so up to three connected sockets wait ready.
        socketQueue = new ArrayBlockingQueue<>(threadCount);
        recvThreads = new SocketRecvThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            recvThreads[i] = new SocketRecvThread(provider, "SIPRecvThreadTCP_" + i, this);
            recvThreads[i].start();
        }

        startEfThreads();

        sequence = 0;
        bypassCount = 0;

        connector = new TcpConnectThread();

        running = true;
        DebugLog.verbose();
    }

    private void startEfThreads() {
        // Ping threads are created only in TCP-only mode; send() calls this again if they were not
        // created at construction.
        if (SignallingSolution.isTcpOnly()) {
            efRecvThreads = new PingThread[efThreadCount];
            for (int i = 0; i < efThreadCount; i++) {
                efRecvThreads[i] = new PingThread(provider, "SIPRecvThreadTCPEF_" + i, this);
                efRecvThreads[i].start();
            }
        }
    }

    public final void send(ByteArray data) throws IOException {
        // Nothing is sent and no error is raised while log sharing is active or TCP is not in use.
        if(NetworkLogSharingManager.isSharing()){
            return;
        }
        if (!SignallingSolution.usesTcp()) {
            return;
        }

        if (SignallingSolution.isTcpOnly()) {
            if (efRecvThreads != null) {
                for (int i = 0; i < efThreadCount; i++) {
                    PingThread pingThread = efRecvThreads[i];
                    try {
                        // Every send wakes each ping thread with notify under that thread's own
                        // monitor.
                        synchronized (pingThread) {
                            pingThread.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                startEfThreads();
            }
        }

        long startTime = System.currentTimeMillis();
        Socket socket = socketQueue.peek();

        // No socket ready in the queue: connect one directly
        if (socket == null) {
            // This connect runs on the caller's thread, blocks up to 2000 ms, and throws out of
            // send() on failure. The socket never entered the queue, so the later remove calls
            // leave the queue unchanged.
            socket = connectSocket(false);
        }
        int currentSequence = sequence;

        if (!NetworkLogSharingManager.isSharing()) {
            int index = currentSequence % threadCount;
            // Example: sequence 4 picks receive thread 1, which is rebound when paused, or when
            // its connectionId is not 4 and the socket is open.
            if (recvThreads[index] != null && socket != null) {
                if (recvThreads[index].paused ||
                        (recvThreads[index].connectionId != currentSequence && socket != null && !socket.isClosed())) {
                    try {
                        recvThreads[index].disconnect();
                        recvThreads[index].setSocket(socket, currentSequence);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }

        if (socket != null) {
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                connector.requestConnect();
                return;
            }
            try {
                int packetHeaderLen = 2;
                ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + packetHeaderLen);
                byte[] headerByte = SIPProvider.getHeaderPrefix();
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    // The prefix is cut to getHeaderLength() bytes, and only the bytes past the
                    // full prefix get random values.
                    System.arraycopy(headerByte, 0, header.arr, 0, headerByte.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : headerByte.length);
                    for (int i = headerByte.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                        header.arr[i] = (byte) (RandomUtil.nextInt() & 0xff);
                    }
                }
                // Encodes in place from data.offset and returns the new length, so the length
                // field below counts encoded bytes. Example: a 336-byte encoded payload ends the
                // header with 0x01 0x50.
                data.length = ByteEncoder.encode(data.arr, data.offset, data.length); //encode

                // Header ends with the 2-byte big-endian length of the encoded payload
                header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                header.length = SIPProvider.getConfig().getHeaderLength() + packetHeaderLen;
                data.prepend(header);
                if (socket != null && !socket.isClosed()) {
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(data.arr, data.offset, data.length);
                    outputStream.flush();
                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (socialLimit > 0) {
                            bypassCount++;
                        }
                    }

                    // The used socket leaves the queue, and a replacement is requested for the
                    // next packet. A socket that no receive thread reads is closed here.
                    try {
                        socketQueue.remove(socket);
                        if (recvThreads[currentSequence % threadCount].socket != socket) {
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                    connector.requestConnect();

                } else {
                    try {
                        socketQueue.remove(socket);
                    } catch (Exception e) {
                    }
                    connector.requestConnect();
                }
            } catch (Exception e) {
                try {
                    // Any framing or write failure removes and closes the socket, requests
                    // another, and rethrows the exception.
                    socketQueue.remove(socket);
                    socket.close();
                } catch (Exception closeError) {
                }
                connector.requestConnect();
                throw e;
            }
        } else {
            connector.requestConnect();
        }

        // With socialLimit 1, each counted packet resets the count and advances sequence, so sends
        // cycle through receive threads 0, 1, 2, 0. A socialLimit of 0 keeps bypassCount at 0, and
        // the first test skips the modulo.
        if (bypassCount > 0 && bypassCount % socialLimit == 0) {
            bypassCount = 0;
            connector.requestConnect();
            sequence++;

            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
    }

    /**
     * Dials the first address of the current signalling protocol. When useSignalingHostOnly is
     * set, the first signallingReplySendingAddress is used instead if one exists. Only the false
     * branch records the address in SIPProvider.serverAddress. Each connect has a 2000 ms timeout,
     * a failure throws IOException, and the returned socket has TCP_NODELAY on.
     */
    public static Socket connectSocket(boolean useSignalingHostOnly) throws IOException {
        InetSocketAddress address;
        address = ProtocolInfo.getSocketAddress(SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0));
        Socket newSocket = new Socket();

        if (!useSignalingHostOnly) {
            newSocket.connect(address, 2000);
            SIPProvider.serverAddress = address;
        } else if (SIPProvider.getConfig().signallingReplySendingAddress.size() > 0) {
            address = SIPProvider.getConfig().signallingReplySendingAddress.get(0);
            newSocket.connect(address, 2000);
        } else {
            //In general case
            newSocket.connect(address, 2000);
        }
        if (!newSocket.getTcpNoDelay()) {
            newSocket.setTcpNoDelay(true);
        }
        return newSocket;
    }

    /**
     * Starts in its constructor, but paused and waiting, so it dials only after resumeConnecting()
     * or requestConnect() notifies it.
     */
    private final class TcpConnectThread extends Thread {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;

        public TcpConnectThread() {
            super("TCPSigSocketProvider");
            running = true;
            paused = true; // not started automatically
            start();
        }

        public final void resumeConnecting() {
            // Takes effect only while both flags are still set. Afterwards the thread dials
            // continuously and blocks in put once three sockets are queued.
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
            // Clears waiting and wakes the thread; because the flags are checked only before
            // wait(), a wake-up while paused still yields one dial.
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
                    // The thread also parks while TCP is unused or log sharing is on. After a
                    // notify these checks run again only on the next pass.
                    if (paused || waiting
                            || !SignallingSolution.usesTcp()
                            || NetworkLogSharingManager.isSharing()
                      ) {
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

                    // connectSocket(false) also updates SIPProvider.serverAddress; a failed
                    // connect lands in the catch below, and the loop retries.
                    Socket socket = connectSocket(false);
                    if (socket.isConnected()) {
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

        public final void stopConnecting() {
            running = false;
            interrupt();
        }
    }

    /**
     * Reloads socialLimit from the config and restarts bypassCount. The queued sockets are closed
     * and cleared before the connector resumes, so a socket it connects right away is not discarded.
     */
    public final void resume() {
        running = true;
        sequence = 0;
        socialLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        bypassCount = 0;
        for (Socket socket; (socket = socketQueue.poll()) != null; ) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connector.resumeConnecting();
        // connectionId -1 matches no sequence, so the first send after resume rebinds receive
        // thread 0 to an open socket.
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null)
                recvThreads[i].connectionId = -1;
        }
        DebugLog.info();
    }

    public final void stop() {
        running = false;
        // The connector stops first; a socket it puts after the clear is closed by its own running
        // check.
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
        // Ping threads, if created, are shut down last, and their sessionId is set to -1.
        if (efRecvThreads != null) {
            for (PingThread thread : efRecvThreads) {
                if (thread != null) {
                    thread.shutdown();
                    thread.sessionId = -1;
                }
            }
        }
    }

    public final boolean isRunning() {
        return running;
    }
}
