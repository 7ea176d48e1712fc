package com.elvalio.itelmobiledialer.media.socket;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class SocketManager {
   
    private SIPProvider provider = null;

    private ArrayBlockingQueue<Socket> socketQueue = null;  // Queue containing the sockets. Senders pick up sockets from this queue.
    private long[] connectTimes = null;

    private TcpReceiverThread[] senders = null;
    private int socketCount;
    private volatile int socketEpoch;
    private volatile int sentCount;
    private int sendingLimit;

    private ConnectionThread[] connectionThreads = null;
    private boolean active = false;
    private volatile boolean paused;

    private MediaEngine mediaSupport;
    byte[] buffer = new byte[4000];
    private List<Integer> mediaIds = new ArrayList<Integer>();

    public SocketManager(SIPProvider provider){
        this.provider = provider;

        socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        // The configured count is clamped to 4..25, then doubled if it is 10 or less, so the final
        // count is 8..25. For example 3 becomes 8, 12 stays 12, and 30 becomes 25.
        if(socketCount < 4) socketCount =4;
        if(socketCount > 25) socketCount = 25;
        if(socketCount <= 10) socketCount *=2;

        sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;

        // Queue capacity comes from maxNumberOfTCPConnection, not from socketCount. When the queue
        // is full, ConnectionThread waits before connecting and its put() blocks.
        socketQueue = new ArrayBlockingQueue<>(SIPProvider.getConfig().maxNumberOfTCPConnection);
        
        connectTimes = new long[socketCount];
        senders = new TcpReceiverThread[socketCount];
        mediaSupport = MediaEngine.getInstance(this.provider);
        for (int i = 0; i < socketCount; i++) {
            senders[i] = new TcpReceiverThread(this.provider, mediaSupport, this.provider.mediaReceiver);
            senders[i].start();
        }
        socketEpoch = 0;
        sentCount = 0;
        if(SIPProvider.getConfig().enableSocialBypass == 1){
            connectionThreads = new ConnectionThread[2];
        }else {
            connectionThreads = new ConnectionThread[1];
        }
        for(int i=0; i<connectionThreads.length; i++){
            connectionThreads[i]=new ConnectionThread();
        }
        // Starts paused. The connection threads stay idle and wait until resume().
        this.paused=true;
    }

    public final void send(final DatagramPacket packet) throws IOException {

        if(SIPProvider.getConfig().enableSocialBypass == 1){
            // In bypass mode packets are dropped while no server address is known. Before the
            // first accepted send they are also dropped until the queue is full.
            if(SIPProvider.mediaServerAddresses.size() == 0) return;
            else if(!active && socketQueue.remainingCapacity()>0) return;
        }

        active = true;
            Socket socket = socketQueue.peek();
        // The epoch picks the sender slot as epoch % socketCount. It advances after every
        // sendingLimit sent packets.
        int socketIndexCounter = this.socketEpoch;
        if(SIPProvider.indepMediaIds.size()<=0 || provider.mediaId==-1) {
            if (senders[socketIndexCounter % socketCount] != null && socket != null) {
                // && binds tighter than ||. A sender is rebound when it is idle on a fresh epoch,
                // or when its mediaType differs from the current epoch and the socket is open.
                // pause() and resume() set mediaType to -1, which never equals an epoch, so the
                // next send rebinds.
                if ((SIPProvider.getConfig().enableSocialBypass == 0 || (SIPProvider.getConfig().enableSocialBypass == 1 && sentCount == 0)) && senders[socketIndexCounter % socketCount].idle
                        || senders[socketIndexCounter % socketCount].mediaType != socketIndexCounter && socket!=null && !socket.isClosed()) {
                    try {
                        senders[socketIndexCounter % socketCount].idle = true;
                        senders[socketIndexCounter % socketCount].setSocket(socket, socketIndexCounter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(socket !=null) {
            if(socket.isClosed()){
                // A closed head socket is removed and this packet is dropped. Connectors are woken
                // to replace the socket.
                socketQueue.remove(socket);
                for (ConnectionThread connectionThread : connectionThreads) {
                    connectionThread.wakeUp();
                }
                return;
            }
            try {
                byte[] packetData=SIPProvider.getRtpHeader();

                if (SIPProvider.getConfig().getRtpHeaderLength() > 0) {
                    // At most rtpHeaderLength header bytes are copied. If the header is shorter,
                    // the loop fills the rest with random bytes.
                    System.arraycopy(packetData, 0, buffer, 0, packetData.length > SIPProvider.getConfig().getRtpHeaderLength() ? SIPProvider.getConfig().getRtpHeaderLength() : packetData.length);
                    for (int i = packetData.length; i < SIPProvider.getConfig().getRtpHeaderLength(); i++) {
                        buffer[i] = (byte) (RandomUtil.nextInt() & 0xff);
                    }
                }
                int packetDataTotalLength = 0;
                if (this.provider.mediaId == -1) {
                    // Frame: header, 2-byte big-endian payload length, payload. For example a
                    // 172-byte packet with a 12-byte header gives a length of 160 (0x00 0xA0) and
                    // a total of 174.
                    int payloadLength = packet.getLength() - SIPProvider.getConfig().getRtpHeaderLength();
                    buffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte) ((payloadLength >> 8) & 0xff);
                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte) (payloadLength & 0xff);

                    System.arraycopy(packet.getData(), SIPProvider.getConfig().getRtpHeaderLength(), buffer, SIPProvider.getConfig().getRtpHeaderLength() + 2, payloadLength);

                    packetDataTotalLength = packet.getLength() + 2;
                } else {
                    // Padding length is in [min, max) when max > min, otherwise exactly min.
                    int zeros = 0;
                    if (SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength) {
                        zeros = SIPProvider.getConfig().dialerMinRandomLength + RandomUtil.nextInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength);
                    } else {
                        zeros = SIPProvider.getConfig().dialerMinRandomLength;
                    }
                    int packetDataLength = packet.getLength() - SIPProvider.getConfig().getRtpHeaderLength();
                    // The length field covers mediaId (2), padding count (2), payload and padding.
                    // For example header 12, packet 172, zeros 10: the field is 174 and the total
                    // is 10+172+6 = 188 = 12+2+174. The total must fit the 4000-byte buffer.
                    buffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte) (((packetDataLength + 4 + zeros) >> 8) & 0xff);
                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte) ((packetDataLength + 4 + zeros) & 0xff);

                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 2] = (byte) ((this.provider.mediaId >> 8) & 0xff);
                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 3] = (byte) ((this.provider.mediaId) & 0xff);

                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 4] = (byte) ((zeros >> 8) & 0xff);
                    buffer[SIPProvider.getConfig().getRtpHeaderLength() + 5] = (byte) (zeros & 0xff);

                    System.arraycopy(packet.getData(), SIPProvider.getConfig().getRtpHeaderLength(), buffer, SIPProvider.getConfig().getRtpHeaderLength() + 6, packetDataLength);

                    for (int i = 0; i < zeros; i++) {
                        buffer[SIPProvider.getConfig().getRtpHeaderLength() + 6 + packetDataLength + i] = (byte) (RandomUtil.nextInt() & 0xff);
                    }
                    packetDataTotalLength = zeros + packet.getLength() + 6;
                }
                    

                // Custom code for mediaextentions

                if (!SIPProvider.getConfig().mediaEncodeExtension.isEmpty()) {
                	
                    if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("508")) {
                        // The XOR key is the low byte of the length after the length field. For
                        // example 174 gives 0xAE.
                        int xorLength=packetDataTotalLength-SIPProvider.getConfig().getRtpHeaderLength()-2;
                        byte xorByte = (byte) (xorLength & 0xff);
                        // XOR the payload with its own length before BASE64 encoding
                        for (int i = 0; i < xorLength; i++) {
                            buffer[SIPProvider.getConfig().getRtpHeaderLength()+2+i]^=xorByte;
                        }
                        
                        DebugLog.error();

                        // Encoding is done in place after the length field. The encoded output is
                        // longer than its input, so the buffer must have room for it. The returned
                        // length replaces the length field and sets the total.
                        int baseLength = ByteEncoder.base64Encode(buffer, SIPProvider.getConfig().getRtpHeaderLength() + 2, packetDataTotalLength - SIPProvider.getConfig().getRtpHeaderLength() - 2);

                        buffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte) ((baseLength >> 8) & 0xff);
                        buffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte) (baseLength & 0xff);
                        packetDataTotalLength = baseLength + SIPProvider.getConfig().getRtpHeaderLength() + 2;
                    }
                    else if(SIPProvider.getConfig().mediaEncodeExtension.toString().equals("504")){
                    	DebugLog.error();
                    	// The HTTP encoder rewrites the buffer in place and returns the new total
                    	// length.
                    	packetDataTotalLength = HttpEncoder.encode(buffer, packetDataTotalLength);
                    	DebugLog.error();
                    }
                }

                //Now send the data to the server
                if(socket !=null && !socket.isClosed()) {
                    // sentCount only grows in bypass mode with a positive limit. In every other
                    // case the rotation check below never fires.
                    socket.getOutputStream().write(buffer, 0, packetDataTotalLength);
                    socket.getOutputStream().flush();
                    if(SIPProvider.getConfig().enableSocialBypass == 1){
                        if(sendingLimit>0) {
                            sentCount++;
                        }
                    }
                }
                else{
                    try {
                        socketQueue.remove(socket);
                    }catch(Exception e){}
                    for (ConnectionThread connectionThread : connectionThreads) {
                        connectionThread.wakeUp();
                    }
                }
            }
            catch (Exception e) {
                try {
                    // Any failure drops the peeked socket from the queue and closes it. Connectors
                    // are woken, then the error is rethrown.
                    socketQueue.remove(socket);
                    socket.close();
                }catch(Exception closeError){}
                for (ConnectionThread connectionThread : connectionThreads) {
                    connectionThread.wakeUp();
                }
                throw e;
            }
        }else{
            // With no socket queued the packet is dropped and connectors are woken.
            for (ConnectionThread connectionThread : connectionThreads) {
                connectionThread.wakeUp();
            }
        }

        // The sentCount > 0 check short-circuits, so a zero sendingLimit never reaches the modulo.
        // On rotation the current socket leaves the queue without being closed, and the next epoch
        // uses the next sender slot.
        if(sentCount>0 && sentCount%sendingLimit==0){
            sentCount = 0;
            for (ConnectionThread connectionThread : connectionThreads) {
                connectionThread.wakeUp();
            }
            socketEpoch = socketEpoch + 1;
            if(socket!=null){
                socketQueue.remove(socket);
            }
        }
    }

    /**
     * Closes every queued socket and returns the connection threads to idle and blocked, so they
     * wait until resume().
     */
    public final void pause(){
        this.paused = true;
        active = false;
        sentCount = 0;
        for(ConnectionThread connectionThread : connectionThreads){
            connectionThread.reset();
        }

        for(int i=0;i<socketCount;i++){
            if(senders[i]!=null) {
                senders[i].idle = true;
                senders[i].mediaType = -1;
            }
        }

        for (Socket s : socketQueue) {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
    }

    /**
     * Restarts from epoch 0 and reloads the sending limit. activate() only affects idle threads.
     */
    public final void resume(){
        this.paused = false;
        active = false;
        socketEpoch = 0;
        sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        for (ConnectionThread connectionThread : connectionThreads) {
            connectionThread.activate();
        }

        for(int i=0;i<socketCount;i++){
            if(senders[i]!=null) {
                senders[i].mediaType = -1;
            }
        }
        DebugLog.debug();
    }

    /**
     * Like pause(), but deactivate() also ends each connection thread's loop, and its interrupt
     * breaks a pending wait.
     */
    public final void stop(){
        this.paused = true;
        active = false;
        for(ConnectionThread connectionThread: connectionThreads){
            connectionThread.deactivate();
        }
        for(int i=0;i<socketCount;i++){
            if(senders[i]!=null) {
                senders[i].idle = true;
                senders[i].mediaType = -1;
            }
        }
        for (Socket s : socketQueue) {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
    }

    public final boolean isPaused(){
        return this.paused;
    }

    /**
     * Keeps the socket queue filled. The thread starts itself on construction and waits while it
     * is idle or blocked, has no server addresses, or finds the queue full.
     */
    private final class ConnectionThread extends Thread{

        private boolean running = false;
        private boolean idle = true;
        private boolean blocked = true;
        int targetSocketCount = SIPProvider.getConfig().socialMediaSocketCount;
        int bypassCount = 0;
        private int connectIndex = 0;
        public ConnectionThread() {
            super("SocketProviderTCPMedia");
            this.running = true;
            this.idle = true;

            start();
        }

        public final void reset(){
            this.idle = true;
            blocked = true;
        }

        public final void activate(){
            // A wakeUp() while paused clears blocked, so only idle is asked for.
            if(this.idle) {
                this.idle = false;
                this.blocked = false;
                connectIndex = 0;
                bypassCount = 0;
                synchronized (this) {
                    this.notify();
                }
            }
        }

        public final void wakeUp(){
            blocked  = false;
            synchronized (this) {
                this.notify();
            }
        }

        public final void deactivate(){
            this.running = false;
            interrupt();
        }

        @Override
        public final void run() {
            this.running = true;
            bypassCount = 0;
            while (this.running) {
                // Checked under the lock, so a notify can't come between the check and the wait.
                // While idle (paused) a wakeUp() lets no attempt run. stop()'s interrupt ends the
                // thread.
                synchronized (this){
                    try {
                        if(idle || blocked || SIPProvider.mediaServerAddresses.size()==0 || socketQueue.remainingCapacity()==0){
                            this.wait();
                        }
                        while (idle) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                Socket socket = null;
                try {
                    if(SIPProvider.mediaServerAddresses.size()>0) {
                        socket = new Socket();
                        // Without bypass and with mediaId -1, only the first address is used.
                        // Otherwise addresses rotate by connectIndex, which advances on success
                        // and on failure, so a failing server is skipped next time.
                        if(provider.mediaId==-1 && SIPProvider.getConfig().enableSocialBypass != 1) {
                            // Connecting times out after 1 s. Reads time out after 60 s.
                            socket.connect(SIPProvider.mediaServerAddresses.get(0), 1000);
                        }else{
                            socket.connect(SIPProvider.mediaServerAddresses.get(connectIndex % SIPProvider.mediaServerAddresses.size()), 1000);
                        }
                        socket.setSoTimeout(1000*60);
                        socket.setTcpNoDelay(true);
                        if(socket.isConnected()) {
                            // bypassCount wraps over the socketCount slots. The connect time is
                            // recorded in that slot.
                            int slot = bypassCount % socketCount;
                            socketQueue.put(socket);
                            // A put can still succeed after stop's interrupt, when stop has emptied the queue.
                            if(!this.running) socket.close();
                            connectTimes[slot] = System.currentTimeMillis();
                            if(SIPProvider.getConfig().enableSocialBypass == 1){
                                bypassCount++;
                            }
                            else
                                blocked = true;
                            connectIndex++;
                        }
                    }else{
                        // Polls every 100 ms until a server address appears.
                        Thread.sleep(100);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    connectIndex++;
                    // A socket that failed before it was queued is closed.
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }



            }
        }

    }
}
