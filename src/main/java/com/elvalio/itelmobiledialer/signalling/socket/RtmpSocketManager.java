package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.ConnectionRecvThread;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Same scheme as the TCP manager, but with PseudoTlsSocket connections and a single receive
 * thread. A rebind requires the queued connection to report connected.
 */
public final class RtmpSocketManager implements PacketListener
{
    private SIPProvider provider = null;
    private ArrayBlockingQueue<PseudoTlsSocket> connectionQueue = null;
    private ConnectionRecvThread[] recvThreads = null;

    private int queueCapacity, threadCount, sendingLimit;
    private volatile int sequence, sentCount;

    private RtmpSocketProvider connectThread;
    private volatile boolean running;

    public RtmpSocketManager(SIPProvider provider)
    {
        this.provider = provider;
        queueCapacity = 1;
        threadCount = 1;
        sendingLimit = 0;

        connectionQueue = new ArrayBlockingQueue<PseudoTlsSocket>(queueCapacity);
        recvThreads = new ConnectionRecvThread[threadCount];
        for(int i = 0;i < threadCount;i++)
        {
            recvThreads[i] = new ConnectionRecvThread(this.provider, "SIPRecvThreadPTLS_"+i);
            recvThreads[i].start();
        }
        sequence = 0;
        sentCount = 0;

        connectThread = new RtmpSocketProvider();
        running = true;
    }

    public final void send(ByteArray msg) throws IOException
    {
		long start = System.currentTimeMillis();
		PseudoTlsSocket connection = connectionQueue.peek();

		int i = 0;
		// threadCount is 1, so this is always 0.
		i = sequence % threadCount;
		// Rebind the receiving thread when it belongs to an older sequence or lost its connection
		if(recvThreads[i] != null && connection != null && connection.isConnected() && ((recvThreads[i].connectionId != sequence && !connection.isClosed()) || recvThreads[i].paused ||
				recvThreads[i].connection == null || recvThreads[i].connection.isClosed()))
		{
			try
			{
				DebugLog.info();
				recvThreads[i].paused = true;
				recvThreads[i].attach(connection, sequence);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

        if(connection != null)
        {
            if(connection.isClosed())
            {
                connectionQueue.remove(connection);
                connectThread.signal();

                throw new IOException("Connection closed");
            }
            try
            {
                if((connection != null && !connection.isClosed()))
                {
	                // Unlike the TCP path, msg is not encoded here. msg.length bytes are passed
	                // from msg.offset as they stand.
	                connection.sendData(msg.arr,msg.offset,msg.length);

                    // sendingLimit is 0, so sentCount stays 0 and the modulo below is never
                    // evaluated.
                    if(SIPProvider.getInstance().enableSocialBypass == 1 && sendingLimit > 0)
                    {
                        sentCount ++;
                    }
                }
                else
                {
                    try
                    {
                        connectionQueue.remove(connection);
                    }catch(Exception ex){}

                    connectThread.signal();
                }
            }catch (Exception e)
            {
                try
                {
                    // remove() without an argument takes the queue head, which with one slot is
                    // normally this connection. It throws on an empty queue, and the empty catch
                    // absorbs that.
                    connectionQueue.remove();
                }catch(Exception ex){}

                connectThread.signal();

                throw e;
            }
        }
        else
            connectThread.signal();

        // With a limit of N, every Nth send resets the count, advances the sequence and drops the
        // connection so a new one is dialled.
        if(sentCount > 0 && sentCount % sendingLimit == 0)
        {
            sentCount = 0;
            connectThread.signal();
            sequence ++;
            if(connection != null)
                connectionQueue.remove(connection);
        }
    }

    /**
     * Sets every receive thread's connectionId to -1 so the next send reattaches a thread. wakeUp
     * only acts on the first call, while both paused and waiting are still set.
     */
    public final void resume()
    {
        running = true;
        sequence = 0;

        connectThread.wakeUp();
        for (PseudoTlsSocket conn : connectionQueue)
        {
            try
            {
                conn.close();
            }catch(Exception ex){}
        }
        connectionQueue.clear();

        for(int i = 0;i < threadCount; i++)
        {
            if(recvThreads[i] != null)
            {
                recvThreads[i].connectionId = -1;
            }
        }
        DebugLog.debug();
    }

    public final void close()
    {
        running = false;

        for(int i = 0; i < threadCount; i++)
        {
            if(recvThreads[i] != null)
            {
                recvThreads[i].halt();
                recvThreads[i].connectionId = -1;
            }
        }
        connectThread.terminate();

        for (PseudoTlsSocket conn : connectionQueue)
        {
            if(conn != null)
            {
                try
                {
	                conn.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        connectionQueue.clear();
    }

    public final boolean isRunning()
    {
        return running;
    }

    byte[] buffer = new byte[2000];
    /**
     * Connect thread. A full slot counts as a reason to wait, but that check is made only before
     * waiting. After a notify it dials anyway, and put then blocks until the slot frees.
     */
    private final class RtmpSocketProvider extends Thread
    {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;
        int connectCount = 0;
        private int failCount = 0;

        public RtmpSocketProvider()
        {
            super("RTMPSocketProvider");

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
                    if(paused || waiting || connectionQueue.remainingCapacity() == 0)
                    {
                        try
                        {
                            wait();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            // terminate: dial nothing more
                            return;
                        }
                    }
                }

                PseudoTlsSocket connection = null;
                try
                {
                    long start = System.currentTimeMillis();
                    // The port is derived from the switch port. With switch port 5060, XOR
                    // encoding dials 5082 and otherwise 5061.
                    if(SIPProvider.getInstance().useXorEncoding == true)
                        SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getInstance().SWITCH_IP.toString(), SIPProvider.getInstance().SWITCH_PORT + 22);
                    else
                        SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getInstance().SWITCH_IP.toString(), SIPProvider.getInstance().SWITCH_PORT + 1);
                    connection = new PseudoTlsSocket();
                    // 5 second connect timeout. No handshake is run here, only the connected check
                    // below.
                    connection.connect(SIPProvider.serverAddress, 5000);

                    if(connection.isTcpNoDelay() == false)
	                    connection.enableTcpNoDelay();

                    if(connection.isConnected())
                    {
                        connectionQueue.put(connection);
                        // A put can still succeed after terminate's interrupt, when close has emptied the queue.
                        if(!running)
                            connection.close();

                        connectCount ++;
                        failCount ++;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // A failed hello or an interrupted put leaves the connection open
                    if(connection != null)
                    {
                        try
                        {
                            connection.close();
                        }catch(Exception e){}
                    }
                    failCount ++;
                }
            }
        }
        public final void terminate()
        {
            running = false;
            interrupt();
        }
    }
}
