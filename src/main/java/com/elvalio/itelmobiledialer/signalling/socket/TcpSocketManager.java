package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.TcpRecvThread2;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Holds at most one connected TCP socket in a one-slot queue and sends through it. One of four
 * receive threads is bound to that socket, chosen by sequence number. A background thread opens a
 * replacement socket whenever it is signalled.
 */
public final class TcpSocketManager implements PacketListener
{
    private SIPProvider provider = null;
    private ArrayBlockingQueue<Socket> socketQueue = null;
    private TcpRecvThread2[] recvThreads = null;

    private int queueCapacity, threadCount, sendingLimit;
    private volatile int sequence, sentCount;

    private TcpSocketProvider connectThread;
    private volatile boolean running;

    public TcpSocketManager(SIPProvider provider)
    {
        this.provider = provider;
        queueCapacity = 1;
        threadCount = 4;
        sendingLimit = 0;

        socketQueue = new ArrayBlockingQueue<Socket>(queueCapacity);
        recvThreads = new TcpRecvThread2[threadCount];
        for(int i = 0;i < threadCount;i++)
        {
            recvThreads[i] = new TcpRecvThread2(this.provider, "SIPRecvThreadMQTT_"+i);
            recvThreads[i].start();
        }
        sequence = 0;
        sentCount = 0;

        connectThread = new TcpSocketProvider();
        running = true;
    }

    /**
     * Sends one packet. If the socket is missing or closed, the method returns without writing and
     * signals the connect thread to build a new socket.
     */
    public final void send(ByteArray msg) throws IOException
    {
        long start = System.currentTimeMillis();
        Socket socket = socketQueue.peek();

        int i = 0;
        // Picks the receive thread for this sequence. With four threads, sequence 5 uses thread 1.
        i = sequence % threadCount;
        // Rebind the receiving thread when it is idle, lost its socket or belongs to an older sequence
        if(recvThreads[i] != null && socket != null &&
                (recvThreads[i].idle || recvThreads[i].socket == null || recvThreads[i].socket.isClosed()
                        || (recvThreads[i].port != sequence && (socket != null && !socket.isClosed())))
        )
        {
            try
            {
                recvThreads[i].disconnect();
                recvThreads[i].connect(socket, sequence);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(socket != null)
        {
            if(socket.isClosed())
            {
                socketQueue.remove(socket);
                connectThread.signal();

                return;
            }
            try
            {
                if((socket != null && !socket.isClosed()))
                {
                    // Encoding rewrites msg in place and updates its length, so msg holds the
                    // encoded bytes after this call.
                    msg.length = PacketEncoder.encode(msg);
                    socket.getOutputStream().write(msg.arr, msg.offset, msg.length);
                    socket.getOutputStream().flush();

                    // sendingLimit is 0 here, so sentCount never grows. The sentCount > 0 guard
                    // below is what keeps the modulo from dividing by zero.
                    if(SIPProvider.getInstance().enableSocialBypass == 1 && sendingLimit > 0)
                    {
                        sentCount ++;
                    }
                }
                else
                {
                    try
                    {
                        socketQueue.remove(socket);
                    }catch(Exception ex){}

                    connectThread.signal();
                }
            }
            catch (Exception e)
            {
                try
                {
                    socketQueue.remove(socket);
                    socket.close();
                }catch(Exception ex){}

                connectThread.signal();
                // The socket is dropped and a reconnect is requested before rethrowing, so the
                // caller sees the failure and the next send gets a fresh socket.
                throw e;
            }
        }
        else
            connectThread.signal();

        // Rotation. With a limit of 50, the 50th send resets the count and advances the sequence,
        // so the next send rebinds the next receive thread. The used socket also leaves the queue
        // so a new one is opened.
        if(sentCount > 0 && sentCount % sendingLimit == 0)
        {
            sentCount = 0;
            connectThread.signal();
            sequence ++;
            if(socket != null)
            {
                socketQueue.remove(socket);
            }
        }
    }

    /**
     * Closes and empties the queue and sets every receive thread's port to -1, so the next send
     * rebinds a thread. wakeUp only acts while the connect thread is still both paused and waiting.
     */
    public final void resume()
    {
        running = true;
        sequence = 0;

        connectThread.wakeUp();
        for (Socket socket; (socket = socketQueue.poll()) != null; )
        {
            try
            {
                socket.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        for(int i = 0;i < threadCount; i++)
        {
            if(recvThreads[i] != null)
            {
                recvThreads[i].port = -1;
            }
        }
        DebugLog.debug();
    }

    public final void close()
    {
        running = false;
        connectThread.terminate();
        for(int i = 0; i < threadCount; i++)
        {
            if(recvThreads[i] != null)
            {
                recvThreads[i].shutdown();
                recvThreads[i].port = -1;
            }
        }

        for (Socket socket : socketQueue)
        {
            if(socket != null)
            {
                try
                {
                    socket.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        socketQueue.clear();
    }

    public final boolean isRunning()
    {
        return running;
    }

    byte[] buffer = new byte[2000];
    /**
     * Connect thread. wakeUp clears paused, and signal clears only waiting. Neither flag is set
     * again, so once both are cleared the loop keeps dialling, held back only by put blocking on
     * the full slot.
     */
    private final class TcpSocketProvider extends Thread
    {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;
        int connectCount = 0;

        private int failCount = 0;

        public TcpSocketProvider()
        {
            super("TCPSocketProvider");

            running = true;
            paused = true;

            start();
        }
        public final void wakeUp()
        {
            if(paused && waiting)
            {
                paused = false;
                waiting = false;

                failCount = 0;
                connectCount = 0;

                synchronized (this)
                {
                    notify();
                }
            }
        }
        public final void signal()
        {
            waiting = false;

            synchronized (this)
            {
                notify();
            }
        }
        @Override
        public final void run()
        {
            running = true;
            connectCount = 0;

            while(running)
            {
                synchronized (this)
                {
                    if(paused || waiting)
                    {
                        try
                        {
                            wait();
                        } catch (InterruptedException e)
                        {
	                        e.printStackTrace();
	                        continue;
                        }
                    }
                }

                Socket socket = null;
                try
                {
                    long start = System.currentTimeMillis();

                    SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getInstance().getCurrentSignalingProtocol().getAddressList().get(0));

                    socket = new Socket();
                    // The first address of the current signalling protocol is used, with a 2
                    // second connect timeout.
                    socket.connect(SIPProvider.serverAddress, 2000);

                    if(socket.getTcpNoDelay() == false)
                        socket.setTcpNoDelay(true);

                    if(socket.isConnected() && PacketEncoder.handshake(socket))
                    {
                        // put blocks while the single slot already holds a socket.
                        socketQueue.put(socket);
                        // A put can still succeed after terminate's interrupt, when close has emptied the queue.
                        if(!running)
                            socket.close();

                        connectCount ++;
                        failCount ++;
                    }
                    else
                        socket.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    failCount ++;
                    // The socket was not queued: connect or handshake threw, or put was interrupted.
                    try
                    {
                        if(socket != null)
                            socket.close();
                    }catch(Exception e){}
                }
            }
        }
        /**
         * interrupt breaks out of a wait or a blocked put so the loop can see running is false.
         */
        public final void terminate()
        {
            running = false;
            interrupt();
        }
    }
}
