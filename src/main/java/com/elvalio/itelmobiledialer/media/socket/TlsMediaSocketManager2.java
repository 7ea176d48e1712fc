/*
 * Sends outgoing media packets over TLS connections that a background connector thread opens,
 * handshakes and adds to a bounded queue. sendMediaPacket peeks at the head connection and assigns
 * it to a pool of receiver threads by slot. It then flushes packets parked earlier and sends the
 * current one, whose framing and padding are done by Connection. Each packet that finds no usable
 * connection is parked in arrival order. When sending is counted, reaching packetSendingLimit
 * drops the head connection and moves to the next slot. stop, resume and disconnect pause, restart
 * or end the connector and reset the receiver threads.
 */
package com.elvalio.itelmobiledialer.media.socket;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.receiver.TlsReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class TlsMediaSocketManager2 {
    private SIPProvider sipProvider                             = null;
    private ArrayBlockingQueue<Connection>  connectionQueue             = null;
    private long[] slotTimestamps = null;
    private TlsReceiverThread[] senderThreads   = null;
    /**
     * A LinkedHashSet, so the array made for a flush keeps the order in which packets were parked.
     */
    private HashSet<DatagramPacket>     pendingPackets          = new LinkedHashSet<DatagramPacket>(100);
    byte[]              sendBuffer                              = new byte[2000];
    private List<Integer> pendingIndexes = new ArrayList<Integer>();

    private int socketCount = 0;
    private int packetSendingLimit = 0;
    private MediaEngine mediaSession                            = null;
    private volatile int            slotIndex       = 0;
    /**
     * Packets sent on the head connection, counted only in bypass mode 1 with a positive limit and
     * more than one media server.
     */
    private volatile int            packetCounter = 0;
    private TlsMediaSocketConnector connector = null;
    private volatile boolean stopped = true;


    public TlsMediaSocketManager2(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        // keep the slot count between 4 and 25
        socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        if (socketCount < 4) {
            socketCount = 4;
        }
        if (socketCount > 25) {
            socketCount = 25;
        }
        packetSendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        // Capacity comes from config; the connector's put blocks once that many connections are
        // queued.
        connectionQueue = new ArrayBlockingQueue<Connection>(SIPProvider.getConfig().maxNumberOfTLSConnection);
        slotTimestamps = new long[socketCount];
        senderThreads = new TlsReceiverThread[socketCount];
        mediaSession = MediaEngine.getInstance(this.sipProvider);

        //create sender thread instances once for reuse
        for (int i = 0; i < socketCount; i++) {
            senderThreads[i] = new TlsReceiverThread(sipProvider, mediaSession, this.sipProvider.mediaReceiver);
            senderThreads[i].start();
        }
        slotIndex = 0;
        packetCounter = 0;
        connector = new TlsMediaSocketConnector();
        stopped = true;
    }

    public final void sendMediaPacket(DatagramPacket packet) throws IOException {
        if (SIPProvider.mediaServerAddresses.size() == 0) {
            DebugLog.warn();
            return;
        }
        Connection connection = connectionQueue.peek();
        dispatchToSlot(connection, slotIndex);
        if (connection != null) {
            // A connection whose handshake has not completed gets a new connection requested, and
            // the packet waits in pendingPackets.
            if (connection.isHandshakeDone() == false) {
                connector.requestConnection();
                pendingPackets.add(copyPacket(packet));
                return;
            }
            if (connection.isClosed()) {
                connectionQueue.remove(connection);
                pendingPackets.add(copyPacket(packet));
                return;
            }

            if (pendingPackets.size() > 0) {
                DatagramPacket[] parked = pendingPackets.toArray(new DatagramPacket[0]);
                for (DatagramPacket pendingPacket : parked)
                {

                    // Removed before sending, so a failing send re-parks it through
                    // writeMediaPacket's catch without duplication.
                    pendingPackets.remove(pendingPacket);
                    writeMediaPacket(connection, pendingPacket);

                    // Sending rate limit start-------------------------------
                    if(packetCounter > 0 && (packetCounter % packetSendingLimit) == 0){
                        packetCounter = 0;
                        connector.requestConnection();
                        slotIndex++;								
                        if(connection != null){
                            connectionQueue.remove(connection);
                        }
                        connection = connectionQueue.peek();
                        dispatchToSlot(connection, slotIndex);
                        // The next connection gets the same handshake and closed checks as the
                        // first one, and on either failure the current packet is parked and the
                        // loop stops.
                        if(connection != null) {
                            if(connection.isHandshakeDone() == false) {
                                connector.requestConnection();
                                pendingPackets.add(copyPacket(packet));
                                return;
                            }
                            if(connection.isClosed()) {
                                connectionQueue.remove(connection);
                                pendingPackets.add(copyPacket(packet));
                                return;
                            }
                        }
                        else {
                            // No further connection is queued yet, so the rest of the flush waits
                            // for a later call.
                            pendingPackets.add(copyPacket(packet));
                            return;
                        }
                    }
                    // Sending rate limit end---------------------------------
                }
            }
            writeMediaPacket(connection, packet);
        }
        else {
            connector.requestConnection();
            // Unlike the TCP path, the packet is parked here and is sent on the first flush once a
            // connection is ready.
            pendingPackets.add(copyPacket(packet));
        }
        // Sending rate limit start-------------------------------
        if((packetCounter > 0) && ((packetCounter % packetSendingLimit) == 0)){
            packetCounter = 0;
            connector.requestConnection();
            slotIndex++;								
            if(connection != null){
                connectionQueue.remove(connection);
            }
        }
        // Sending rate limit end---------------------------------
    }

    private void dispatchToSlot(Connection connection, int slot){
        if (SIPProvider.alternateMediaAddresses.size() > 0 && sipProvider.mediaId != -1) {
            return;
        }
        int index = slot % socketCount;
        if (senderThreads[index] != null
                && connection != null) {
            // Skips reassignment when the thread already serves this slot or the connection is
            // closed, and either the thread is not paused or the bypass mode is neither 0 nor mode
            // 1 with a fresh slot.
            if (((SIPProvider.getConfig().enableSocialBypass != 0 && (SIPProvider.getConfig().enableSocialBypass != 1 || packetCounter != 0))
                    || senderThreads[index].paused == false)
                    && (senderThreads[index].mediaType == slot || connection == null || connection.isClosed())) {
                return;
            }
            try {
                // Unlike the TCP manager, the thread is not checked for liveness or replaced
                // before it gets the new connection.
                senderThreads[index].shutdown();
                senderThreads[index].setConnection(connection, slot);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }                       
        }
    }

    private void writeMediaPacket(Connection connection, DatagramPacket packet) throws IOException {
        // While log sharing is active, packets are dropped without being parked, sent or counted.
        if(NetworkLogSharingManager.isSharing()) return;
        try {
            int paddingLen = 0;
            if(SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength) {
                // For non-negative draws the padding lies in [min, max); with min 10 and max 30 it
                // is 10 plus r % 20.
                paddingLen = SIPProvider.getConfig().dialerMinRandomLength + (RandomUtil.nextInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength));
            }
            else {
                paddingLen = SIPProvider.getConfig().dialerMinRandomLength;
            }
            // With a mediaId, Connection frames the packet with that id and the padding length;
            // with -1, the bytes go out as they are and paddingLen is unused.
            if(sipProvider.mediaId != -1) {
                connection.sendDialerPacket(packet.getData(), packet.getOffset(), packet.getLength(), sipProvider.mediaId, paddingLen);
            }
            else {
                connection.send(packet.getData(), packet.getOffset(), packet.getLength());
            }

            if (SIPProvider.getConfig().enableSocialBypass == 1 
                    && packetSendingLimit > 0 
                    && SIPProvider.mediaServerAddresses.size() > 1) {
                packetCounter++;
            }
        }
        catch (Exception e) {
            // On failure the connection is closed and discarded, a new one is requested and the
            // packet is kept before rethrowing.
            try{
                connectionQueue.remove(connection);
                connection.close();
            }
            catch(Exception closeError){
                closeError.printStackTrace();
            }       
            connector.requestConnection();
            pendingPackets.add(copyPacket(packet));
            throw e;
        }
    }

    /**
     * The copy holds its own bytes of the packet, so the caller may reuse its buffer.
     */
    private static DatagramPacket copyPacket(DatagramPacket packet) {
        // For example, offset 20 and length 160 produce a new 160-byte array holding bytes 20 to
        // 179, at offset 0.
        return new DatagramPacket(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()), packet.getLength());
    }

    /**
     * Unlike the TCP manager, each receiver thread is shut down here rather than only marked idle.
     */
    public final void stop() {
        stopped = true;
        packetCounter = 0;
        connector.pauseConnecting();
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].shutdown();
                senderThreads[i].mediaType = -1;
            }
        }
        for ( Connection connection : connectionQueue) {
            if(connection != null) {
                try{
                    connection.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        connectionQueue.clear();
    }

    /**
     * Does not restart the receiver threads that stop shut down; it only clears their slot with
     * mediaType -1.
     */
    public final void resume() {
        stopped = false;
        pendingPackets.clear();
        slotIndex = 0;
        packetSendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        connector.resumeConnecting();
        for (int i = 0; i < socketCount; i++) {
            if (senderThreads[i] != null) 
                senderThreads[i].mediaType = -1;
        }
        DebugLog.debug();
    }

    /**
     * Ends the connector thread, so a later resume cannot open new connections.
     */
    public final void disconnect() {
        stopped = true;
        connector.shutdown();
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].shutdown();
                senderThreads[i].mediaType = -1;
            }
        }
        for ( Connection connection : connectionQueue) {
            if(connection != null) {
                try{
                    connection.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }   
        }
        connectionQueue.clear();
    }

    public final boolean isStopped(){
        return stopped;
    }

    private final class TlsMediaSocketConnector extends Thread
    {

        private boolean running = false;
        private boolean idle = true;
        private boolean signalled = true;
        int slotTotal = SIPProvider.getConfig().socialMediaSocketCount;
        int connectedCount = 0;
        private int serverIndex = 0;

        public TlsMediaSocketConnector()
        {
            super("SocketProviderTLS");
            running = true;
            idle = true;
            start();
        }

        public final void pauseConnecting() {
            idle = true;
            signalled = true;
        }

        /** Acts only after a pause (a requestConnection while idle clears signalled). */
        public final void resumeConnecting() {
            if (idle) {
                idle = false;
                signalled = false;
                serverIndex = 0;
                connectedCount = 0;
                synchronized (this) {
                    notify();
                }
            }
        }

        public final void requestConnection() {
            signalled = false;
            synchronized (this) {
                notify();
            }
        }

        public final void run()
        {
            running = true;
            connectedCount = 0;

            while (running)
            {
                // The loop waits for a request or resume. After waking it connects without
                // checking the flags again. The check is made under the lock, so no notify is lost.
                synchronized (this) {
                    // Waits only once per pass; there is no extra wait while idle.
                    if (idle || signalled || SIPProvider.mediaServerAddresses.size() == 0) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                            // An interrupt from shutdown leaves the loop and ends the thread.
                            break;
                        }
                    }
                }

                Connection connection = null;
                try {
                    // No check on the queue here, so every pass opens a connection, and put blocks
                    // when the queue is full.
                    if (SIPProvider.mediaServerAddresses.size() >0)
                    {
                        connection = new Connection();
                        // Server choice as in the TCP connector, but connecting times out after 1
                        // s.
                        connection.connect((sipProvider.mediaId == -1 && SIPProvider.getConfig().enableSocialBypass != 1) 
                                ? SIPProvider.mediaServerAddresses.get(0) : SIPProvider.mediaServerAddresses.get((serverIndex % SIPProvider.mediaServerAddresses.size())),
                                1000);
                        connection.setSoTimeout(60000);
                        connection.enableTcpNoDelay();
                        if(connection.isConnected()) {
                            // The handshake uses the first configured media domain; a result of
                            // zero or below counts as failure.
                            int error = connection.handshake(SIPProvider.getConfig().duMediaDomain.get(0));
                            if (connection.isHandshakeDone() == false || error <= 0) {
                                // The connection is not queued and serverIndex is not advanced, so
                                // the next attempt goes to the same server.
                                DebugLog.error();
                            }
                            else {
                                int index = (connectedCount % socketCount);
                                connectionQueue.put(connection);             
                                // A put can still succeed after disconnect's interrupt, when disconnect has emptied the queue.
                                if (!running) connection.close();
                                slotTimestamps[index] = System.currentTimeMillis();
                                if (SIPProvider.getConfig().enableSocialBypass == 1)
                                    connectedCount++;
                                else {
                                    // Outside bypass mode one connection is made per request
                                    // before waiting again.
                                    signalled = true;
                                }
                                serverIndex++;                                        
                            }
                        }
                    }
                    else {
                        Thread.sleep(100);
                    }
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                    // A connect or setup failure moves to the next server and closes the partly
                    // built connection.
                    serverIndex++;
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        }

        public final void shutdown()
        {
            running = false;
            // The interrupt breaks a pending wait, ending the loop.
            this.interrupt();
        }

    }
}
