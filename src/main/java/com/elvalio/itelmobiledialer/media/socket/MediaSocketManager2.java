/*
 * Sends outgoing media packets over TCP sockets that a background connector thread opens,
 * handshakes and places in a one-slot queue. sendMediaPacket peeks at the queued socket and
 * assigns it to a pool of receiver threads by slot. It then flushes packets parked earlier and
 * frames and writes the current packet through writeMediaPacket. When sending is counted, reaching
 * packetSendingLimit drops the current socket, asks the connector for another and moves to the
 * next slot. stop and resume pause and restart the connector and reset thread slots, while
 * disconnect ends the connector thread. handshakeDone is written by the connector thread and read
 * by the sending path.
 */
package com.elvalio.itelmobiledialer.media.socket;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class MediaSocketManager2 {
    private SIPProvider sipProvider                             = null;
    /**
     * Created with capacity one, so it holds at most one handshaken socket, and the connector's
     * put blocks until the sender removes the current socket.
     */
    private ArrayBlockingQueue<Socket>  socketQueue             = null;
    /**
     * Per slot index, the time at which the connector queued a socket.
     */
    private long[] slotTimestamps = null;
    private TcpReceiverThread[] senderThreads   = null;
    /**
     * Packets parked while no usable socket exists; they are written ahead of the next packet once
     * a handshaken, open socket is available.
     */
    private HashSet<DatagramPacket>     pendingPackets          = new HashSet<DatagramPacket>(100);
    MediaPacketBuilder packetBuilder =null;
    /**
     * Reused for every frame, so a frame must fit in 2000 bytes; a larger one makes the copy
     * throw, and the catch in writeMediaPacket parks the packet and rethrows.
     */
    byte[]              sendBuffer                              = new byte[2000];
    private List<Integer> pendingIndexes = new ArrayList<Integer>();

    private int socketCount = 0;
    private int packetSendingLimit = 0;
    private MediaEngine mediaSession                            = null;
    /**
     * Advances each time the per-slot limit is reached; dispatchToSlot maps it onto a thread with
     * slot % socketCount.
     */
    private volatile int            slotIndex       = 0;
    /**
     * Packets written on the current socket, counted only in bypass mode 1 with a positive limit
     * and more than one media server.
     */
    private volatile int            sentInSlot = 0;
    private MediaSocketConnector connector = null;
    private volatile boolean stopped = true;
    /**
     * Set by the connector after each handshake attempt; while false, sendMediaPacket parks
     * packets instead of writing them.
     */
    boolean handshakeDone = false;


    public MediaSocketManager2(SIPProvider sipProvider) {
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
        socketQueue = new ArrayBlockingQueue<Socket>(1);
        slotTimestamps = new long[socketCount];
        senderThreads = new TcpReceiverThread[socketCount];
        mediaSession = MediaEngine.getInstance(this.sipProvider);

        //create sender thread instances once for reuse
        for (int i = 0; i < socketCount; i++) {
            // Each thread is started here, before any socket exists, and gets its socket later
            // from dispatchToSlot.
            senderThreads[i] = new TcpReceiverThread(sipProvider, mediaSession, this.sipProvider.mediaReceiver);
            senderThreads[i].start();
        }
        slotIndex = 0;
        sentInSlot = 0;
        connector = new MediaSocketConnector();
        // The connector starts idle, so this request does not open a socket until resume clears
        // idle.
        connector.requestConnection();
        stopped = true;
        packetBuilder = new MediaPacketBuilder();
        handshakeDone = false;
    }

    public final void sendMediaPacket(DatagramPacket packet) throws IOException {
        if (SIPProvider.mediaServerAddresses.size() == 0) {
            DebugLog.debug();
            return;
        }
        // peek leaves the socket queued, so it is reused for later packets until the limit is
        // reached or it is found closed.
        Socket socket = socketQueue.peek();
        // Called before the null check; dispatchToSlot itself does nothing when the socket is
        // null.
        dispatchToSlot(socket, slotIndex);

        if (socket != null) {
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                // The closed socket is dropped and this packet joins the parked ones for a later
                // flush.
                pendingPackets.add(copyPacket(packet));
                return;
            }
            if (handshakeDone == false) {
                DebugLog.debug();
                pendingPackets.add(copyPacket(packet));
                return;
            }

            if (pendingPackets.size() > 0) {
                // The set is copied and each packet leaves it before its write, because a failed
                // write adds the packet back to pendingPackets; an early return keeps the rest
                // parked. Being a HashSet, it does not keep arrival order.
                DatagramPacket[] parked = pendingPackets.toArray(new DatagramPacket[0]);
                for (DatagramPacket pendingPacket : parked)
                {

                    // Removing before the write lets a failed write re-add the packet without it
                    // being lost or written twice in this pass.
                    pendingPackets.remove(pendingPacket);
                    writeMediaPacket(socket, pendingPacket);

                    // Sending rate limit start-------------------------------
                    if(sentInSlot > 0 && (sentInSlot % packetSendingLimit) == 0){
                        sentInSlot = 0;
                        connector.requestConnection();
                        slotIndex++;								
                        if(socket != null){
                            socketQueue.remove(socket);
                        }
                        socket = socketQueue.peek();
                        dispatchToSlot(socket, slotIndex);
                        // With no next socket yet, or a closed one, this packet is parked as well.
                        if(socket == null || socket.isClosed()){
                            socketQueue.remove(socket);
                            // The packet parked here is the current one; parked packets not yet
                            // reached in the loop are still in pendingPackets.
                            pendingPackets.add(copyPacket(packet));
                            return;							
                        }
                    }
                    // Sending rate limit end---------------------------------
                }
            }

            DebugLog.debug();
            // Reached after the flush, so the current packet goes out after every parked packet
            // that was written.
            writeMediaPacket(socket, packet);
        }
        else {
            // With no queued socket, only a connection is requested and this packet is not
            // written.
            connector.requestConnection();
        }
        // Sending rate limit start-------------------------------
        if((sentInSlot > 0) && ((sentInSlot % packetSendingLimit) == 0)){
            sentInSlot = 0;
            connector.requestConnection();
            slotIndex++;								
            if(socket != null){
                socketQueue.remove(socket);
            }
        }
        // Sending rate limit end---------------------------------
    }

    /**
     * Hands the socket to the receiver thread at slot % socketCount, restarting that thread if it
     * has ended; for example, slot 27 with 25 threads uses index 2.
     */
    private void dispatchToSlot(Socket socket, int slot){
        // While alternate media addresses exist and a mediaId is set, no thread is reassigned.
        if (SIPProvider.alternateMediaAddresses.size() > 0 && sipProvider.mediaId != -1) {
            return;
        }
        int index = slot % socketCount;
        if (senderThreads[index] != null
                && socket != null) {
            // Skips reassignment when the thread already serves this slot or the socket is closed,
            // and either the thread is busy or the bypass mode is neither 0 nor mode 1 with a
            // fresh slot. For example, with mode 0 and an idle thread it always assigns.
            if (((SIPProvider.getConfig().enableSocialBypass != 0 && (SIPProvider.getConfig().enableSocialBypass != 1 || sentInSlot != 0))
                    || senderThreads[index].idle == false)
                    && (senderThreads[index].mediaType == slot || socket == null || socket.isClosed())) {
                DebugLog.debug();
                return;
            }
            try {
                // A thread that has died cannot be restarted, so a new one replaces it in the
                // array.
                if(senderThreads[index].isAlive()){
                    senderThreads[index].idle = true;
                    senderThreads[index].setSocket(socket, slot);
                }
                else {
                    senderThreads[index] = new TcpReceiverThread(sipProvider, mediaSession, this.sipProvider.mediaReceiver);
                    senderThreads[index].start();
                    senderThreads[index].setSocket(socket, slot);                                
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }                       
        }
    }

    private void writeMediaPacket(Socket socket, DatagramPacket packet) throws IOException {
        // Frame for mediaId -1: RTP header of rtpHeaderLen bytes, then a 2-byte big-endian
        // payload length, then the payload. Otherwise: 2-byte mediaId, 2-byte padding length, the
        // packet bytes, then random padding. The result then goes through packetBuilder.encode.
        int rtpHeaderLen = SIPProvider.getConfig().getRtpHeaderLength();
        try {
            byte[] rtpHeader = SIPProvider.getRtpHeader();
            // Copies up to rtpHeaderLen bytes of the header and fills any remainder with random
            // bytes; with a length of 12 and an 8-byte header, bytes 8 to 11 are random.
            if(SIPProvider.getConfig().getRtpHeaderLength() > 0) {
                System.arraycopy(rtpHeader, 0, sendBuffer, 0,
                        (rtpHeader.length > SIPProvider.getConfig().getRtpHeaderLength() ? SIPProvider.getConfig().getRtpHeaderLength() : rtpHeader.length));
                for(int i = rtpHeader.length ; i < SIPProvider.getConfig().getRtpHeaderLength() ; ++i) {
                    sendBuffer[i] = (byte) (RandomUtil.nextInt() & 0xFF);
                }   
            }

            // Dialer packet formation start
            int offset = 0, len = 0;
            int paddingLen = 0;
            if(this.sipProvider.mediaId == -1) {
                // Payload length is the packet length minus the header length; for example, 172 -
                // 12 = 160 is stored as 0x00 0xA0, and the frame is 12 + 2 + 160 = 174 bytes.
                offset = packet.getLength() - SIPProvider.getConfig().getRtpHeaderLength();
                sendBuffer[rtpHeaderLen] = (byte) ((offset >> 8) & 0xFF);
                sendBuffer[rtpHeaderLen + 1] = (byte) ((offset) & 0xFF);
                System.arraycopy(packet.getData(), rtpHeaderLen, sendBuffer, (rtpHeaderLen + 2), offset);
                len = rtpHeaderLen + 2 + offset;
            }
            else {
                if(SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength) {
                    // For non-negative draws the padding lies in [min, max); with min 10 and max
                    // 30 it is 10 plus r % 20.
                    paddingLen = SIPProvider.getConfig().dialerMinRandomLength + (RandomUtil.nextInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength));
                }
                else {
                    paddingLen = SIPProvider.getConfig().dialerMinRandomLength;
                }
                // Low 16 bits of mediaId, high byte first; mediaId 300 gives 0x01 0x2C.
                sendBuffer[0] = (byte) ((this.sipProvider.mediaId >> 8) & 0xFF);
                sendBuffer[1] = (byte) ((this.sipProvider.mediaId) & 0xFF);
                sendBuffer[2] = (byte) ((paddingLen >> 8) & 0xFF);
                sendBuffer[3] = (byte) ((paddingLen) & 0xFF);
                offset = 4;
                System.arraycopy(packet.getData(), packet.getOffset(), sendBuffer, offset, packet.getLength());
                offset += packet.getLength();
                for(int i=0; i<paddingLen; ++i) {
                    sendBuffer[offset+i] = (byte)(RandomUtil.nextInt() & 0xFF);
                }
                len = offset+paddingLen;
            }
            // Dialer packet formation end

            len = packetBuilder.encode(sendBuffer, 0, len);
            if(socket != null && socket.isClosed() == false){
                DebugLog.debug();
                socket.getOutputStream().write(sendBuffer , 0 , len);
                socket.getOutputStream().flush();

                // Only this condition counts writes, so in any other mode the rate-limit checks in
                // sendMediaPacket never fire.
                if (SIPProvider.getConfig().enableSocialBypass == 1 
                        && packetSendingLimit > 0 
                        && SIPProvider.mediaServerAddresses.size() > 1) {
                    sentInSlot++;
                }
            }
            else{
                // Drops a null or closed socket from the queue; the packet is not parked on this
                // path.
                try{
                    socketQueue.remove(socket);
                }
                catch(Exception ex){
                }
                connector.requestConnection();
            }
        }
        catch (Exception e) {
            // On any failure the socket is dropped from the queue and closed, a new connection is
            // requested and the packet is kept for the next flush before rethrowing.
            try{
                socketQueue.remove(socket);
                socket.close();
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
     * Wraps the same data array with offset 0 and the original length; the bytes are not copied.
     */
    private static DatagramPacket copyPacket(DatagramPacket packet) {
        return new DatagramPacket(packet.getData(), packet.getLength());
    }

    /**
     * Keeps pendingPackets; resume is what clears them. The queued socket is closed and removed so
     * the next session starts with a new connection.
     */
    public final void stop() {
        handshakeDone = false;
        stopped = true;
        sentInSlot = 0;
        connector.pauseConnecting();
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].idle = true;
                senderThreads[i].mediaType = -1;
            }
        }
        for ( Socket socket : socketQueue) {

            if(socket != null) {
                try{
                    socket.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
    }

    /**
     * Reloads the limit from config and restarts slot numbering; every thread's mediaType is set
     * to -1, so no slot matches until dispatchToSlot assigns one.
     */
    public final void resume() {
        handshakeDone = false;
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
     * After shutdown the connector thread ends, so a later resume has no thread to wake.
     */
    public final void disconnect() {
        handshakeDone = false;
        stopped = true;
        connector.shutdown();
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].idle = true;
                senderThreads[i].mediaType = -1;
            }
        }
        for ( Socket socket : socketQueue) {

            if(socket != null) {
                try{
                    socket.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }   
        }
        socketQueue.clear();
    }

    public final boolean isStopped(){
        return stopped;
    }

    private final class MediaSocketConnector extends Thread
    {

        private boolean running = false;
        private boolean idle = true;
        /**
         * True means no new connection is wanted; requestConnection clears it and the connector
         * sets it again after queuing a socket outside bypass mode.
         */
        private boolean signalled = true;
        int slotTotal = SIPProvider.getConfig().socialMediaSocketCount;
        int connectedCount = 0;
        /**
         * Rotates through mediaServerAddresses; it advances on success and on failure, so a
         * failing server is followed by the next one.
         */
        private int serverIndex = 0;

        public MediaSocketConnector()
        {
            super("SocketProviderSSH-Media");
            running = true;
            idle = true;
            start();
        }

        public final void pauseConnecting() {
            idle = true;
            signalled = true;
        }

        public final void resumeConnecting() {
            // Acts only after a pause, so repeated resumes do not reset the server rotation. A
            // requestConnection while idle clears signalled, so only idle is asked for.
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
                // The loop waits for requestConnection or resumeConnecting. The check is made
                // under the lock, so no notify is lost before the wait. After waking it connects
                // without checking the flags again, except while idle. shutdown()'s interrupt
                // ends the thread.
                synchronized (this) {
                    try {
                        // Waits once per pass unless idle, then keeps waiting for as long as idle
                        // stays set.
                        if (idle || signalled || SIPProvider.mediaServerAddresses.size() == 0) {
                            wait();
                        }
                        while (idle) {
                            wait();
                        }
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }

                Socket socket = null;
                try {
                    // Without bypass mode, no new socket is made while one is queued, so a dropped
                    // socket is replaced. The loop then sleeps 100 ms and checks again.
                    if (SIPProvider.mediaServerAddresses.size() >0 && (socketQueue.isEmpty() || SIPProvider.getConfig().enableSocialBypass == 1))
                    {
                        socket = new Socket();
                        // mediaId -1 outside bypass mode always uses the first server; otherwise,
                        // with 3 servers and serverIndex 4, the address at index 1 is used.
                        // Connecting times out after 20 s and reads after 60 s.
                        socket.connect((sipProvider.mediaId == -1 && SIPProvider.getConfig().enableSocialBypass != 1) 
                                ? SIPProvider.mediaServerAddresses.get(0) : SIPProvider.mediaServerAddresses.get((serverIndex % SIPProvider.mediaServerAddresses.size())),
                                20000);
                        socket.setSoTimeout(60000);
                        socket.setTcpNoDelay(true);
                        if(socket.isConnected())
                        {
                            int index = (connectedCount % socketCount);
                            // A socket that fails the handshake is not queued: the catch below
                            // closes it and the next attempt tries the next server.
                            handshakeDone = packetBuilder.handshake(socket);

                            if (handshakeDone) {
                                DebugLog.debug();
                            } else {
                                DebugLog.debug();
                                throw new IOException("Media handshake failed");
                            }

                            // In bypass mode this blocks while a socket is still queued, until the
                            // sender removes it.
                            socketQueue.put(socket);
                            // A put can still succeed after disconnect's interrupt, when disconnect has emptied the queue.
                            if (!running) socket.close();
                            // connectedCount advances only in bypass mode, so outside it every
                            // timestamp lands at index 0.
                            slotTimestamps[index] = System.currentTimeMillis();

                            if (SIPProvider.getConfig().enableSocialBypass == 1)
                                connectedCount++;
                            else {
                                // Outside bypass mode one socket is made per request, and the loop
                                // then waits for the next request.
                                signalled = true;
                            }
                            serverIndex++;
                        }
                    }
                    else {
                        Thread.sleep(100);
                    }
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                    serverIndex++;
                    // A socket that failed before it was queued is closed.
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        }

        public final void shutdown()
        {
            running = false;
            // The interrupt ends a pending wait or a blocked put, and the thread returns.
            this.interrupt();
        }

    }
}
