/*
 * Sends signalling packets over TLS connections that a background thread opens ahead of use into a
 * one-slot queue. Before queueing each connection, that thread binds it to one of two receive
 * threads, picked by its attempt counter, and replaces a receive thread that has died. send()
 * writes the framed payload on the queue head. When the head is closed or the write fails, send()
 * drops it and requests another connection. The connect thread starts paused until resume() or
 * requestConnect() wakes it.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.TcpRecvThread3;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public final class TlsSocketManager implements PacketListener {
    private SIPProvider provider = null;
    private ArrayBlockingQueue<Connection> socketQueue = null;
    private TcpRecvThread3[] recvThreads = null;
    byte[] buffer = new byte[2000];
    private int queueCapacity;
    private int threadCount;
    private int bypassInterval;
    private volatile int sequence;
    private volatile int bypassCount;
    private TlsConnectThread connector;
    private volatile boolean running;

    public TlsSocketManager(SIPProvider provider) {
        this.provider = provider;
        this.queueCapacity = 1;
        this.threadCount = 2;
        this.bypassInterval = 0;

        socketQueue = new ArrayBlockingQueue<>(queueCapacity);

        recvThreads = new TcpRecvThread3[threadCount];
        for (int i = 0; i < threadCount; i++) {
            recvThreads[i] = new TcpRecvThread3(provider, "SIPRecvThreadTLS_" + i);
            recvThreads[i].start();
        }

        sequence = 0;
        bypassCount = 0;

        connector = new TlsConnectThread();

        running = true;
    }


    public final void send(ByteArray data) throws IOException {
        long startTime = System.currentTimeMillis();
        // The head is only peeked, so one connection carries successive packets until it is
        // removed.
        Connection socket = socketQueue.peek();

        if (socket != null) {
            // A closed head is dropped and a new connection requested. The caller gets an
            // IOException, and the packet is not sent.
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                connector.requestConnect();
                throw new IOException("Connection closed");
            }
            try {
                int packetHeaderLen = 2;
                // Header: prefix padded with random bytes, then the 2-byte big-endian payload length
                ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + packetHeaderLen);
                byte[] headerByte = SIPProvider.getHeaderPrefix();
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    System.arraycopy(headerByte, 0, header.arr, 0, headerByte.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : headerByte.length);
                    for (int i = headerByte.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                        header.arr[i] = (byte) (RandomUtil.nextInt() & 0xff);
                    }
                }
                // No payload encoding here: the length bytes hold data.length as given, so 520
                // becomes 0x02 0x08.
                header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                header.length = SIPProvider.getConfig().getHeaderLength() + packetHeaderLen;
                data.prepend(header);
                if (socket != null && !socket.isClosed()) {
                    socket.write(data.arr, data.offset, data.length);
                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (bypassInterval > 0) {
                            bypassCount++;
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
                try {
                    // remove() without an argument takes whatever connection heads the queue; on
                    // an empty queue it throws, and that is ignored.
                    socketQueue.remove();
                } catch (Exception removeError) {
                }
                connector.requestConnect();
                throw e;
            }
        } else {
            connector.requestConnect();
        }

        // Rotation also happens whenever the connection is no longer connected or has closed after
        // the write. With bypassInterval 0, bypassCount stays 0, and the first test never reaches
        // the modulo.
        if (bypassCount > 0 && bypassCount % bypassInterval == 0 || (socket != null && (!socket.isConnected() || socket.isClosed()))) {
            bypassCount = 0;
            connector.requestConnect();
            sequence++;
            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
    }

    private final class TlsConnectThread extends Thread {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;

        public TlsConnectThread() {
            super("TLSSocketProvider");
            running = true;
            paused = true; // not started automatically
            start();
        }

        public final void resumeConnecting() {
            // Takes effect only while both flags are set; it clears them and the counters, so
            // failures restarts at 0.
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
                    // Besides paused and waiting, a full queue also parks the thread in wait().
                    if (paused || waiting || socketQueue.remainingCapacity() == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // stopConnecting: dial nothing more
                            return;
                        }
                    }
                }
                Connection socket = null;
                try {
                    long time = System.currentTimeMillis();
                    SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0));
                    socket = new Connection();
                    socket.connect(SIPProvider.serverAddress);
                    if (socket.isConnected()) {
                        // Hand the new connection to a receive thread, restarting the thread if it died
                        int index = failures % threadCount;
                        // Example: failures 0 binds thread 0 with id 0, and after that success the
                        // next connection goes to thread 1 with id 1. A failed attempt at 1 sends
                        // the next connection to thread 0 with id 2 instead. Rebinding happens on
                        // an id mismatch, or when the thread is broken, not reading, or holds no
                        // connection or a closed one.
                        if (recvThreads[index] != null && socket.isConnected() && ((recvThreads[index].connectionId != failures && !socket.isClosed()) ||
                                recvThreads[index].broken || !recvThreads[index].reading || recvThreads[index].connection == null || recvThreads[index].connection.isClosed())) {
                            try {
                                if (recvThreads[index].isAlive()) {
                                    DebugLog.debug();
                                    recvThreads[index].broken = true;
                                    recvThreads[index].setConnection(socket, failures);
                                } else {
                                    // A finished Thread cannot be started again, so a new
                                    // TcpRecvThread3 takes its slot under the same name.
                                    recvThreads[index] = new TcpRecvThread3(provider, "SIPRecvThreadTLS_" + index);
                                    recvThreads[index].start();
                                    recvThreads[index].setConnection(socket, failures);
                                }

                            } catch (Exception ie) {
                                ie.printStackTrace();
                            }
                        }
                        // put follows the binding, so the receive thread already holds the
                        // connection by the time send() can peek it.
                        socketQueue.put(socket);
                        count++;
                        // failures counts every attempt and doubles as the next connection id and
                        // thread index.
                        failures++;
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                    // A failed handshake or an interrupted put leaves the socket open
                    if (socket != null) {
                        socket.close();
                    }
                    failures++;
                }
            }
        }

        public final void stopConnecting() {
            running = false;
            interrupt();
        }
    }

    public final void resume() {
        running = true;
        sequence = 0;
        connector.resumeConnecting();
        for (Connection socket : socketQueue) {
            socket.close();
        }
        socketQueue.clear();
        // connectionId -1 matches no failures value, so the next connection rebinds receive thread
        // 0 once resumeConnecting has reset failures.
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null)
                recvThreads[i].connectionId = -1;
        }
        DebugLog.info();
    }

    public final void stop() {
        running = false;
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].shutdown();
                recvThreads[i].connectionId = -1;
            }
        }
        for (Connection socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
        // The connector is stopped last; an interrupt that reaches it in wait() returns from run()
        // at once.
        connector.stopConnecting();
    }

    public final boolean isRunning() {
        // True from construction and after resume(), false after stop().
        return running;
    }
}
