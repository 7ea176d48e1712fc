package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receive.PacketListener;
import com.elvalio.itelmobiledialer.signalling.receive.QuicRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Sends QUIC-framed packets over one UDP socket with a single receive thread. The constructor
 * creates and queues the first socket itself, so the first send does not wait for the provider
 * thread.
 */
public final class QuicSocketManager implements PacketListener
{
    private SIPProvider provider = null;
    private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
    private QuicRecvThread recvThread = null;
	private boolean helloSent = false;
	private DatagramSocket socket = null;

    private int queueCapacity, recvThreadLimit, sendingLimit;
    private volatile int sequence, sentCount;

    private UdpSocketProvider udpProvider;
    private volatile boolean running;

	private PacketBuilder quicEncoder;

    public QuicSocketManager(SIPProvider provider)
    {
        this.provider = provider;
        queueCapacity = 1;
        recvThreadLimit = 2;
        // The limit comes from the provider. A limit of 0 disables rotation, because sentCount
        // only grows when the limit is positive.
        sendingLimit = SIPProvider.getInstance().signallingPacketSendingLimit;

        socketQueue = new ArrayBlockingQueue<DatagramSocket>(queueCapacity);
        recvThread = new QuicRecvThread(provider, "SIPRecvThreadQUIC");
        {
            recvThread.start();
        }
        sequence = 0;
        sentCount = 0;

        udpProvider = new UdpSocketProvider();
        running = true;

        quicEncoder = new PacketBuilder();
        quicEncoder.reset();

		// The client hello is built into this buffer. The field has no initializer, so this
		// assignment must come before any send.
		buffer = new byte[4096];


	    try
	    {
		    socket = new DatagramSocket();
		    startRecvThread(socket, sequence);
		    socketQueue.put(socket);
	    }
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    }
    }

    public final void send(ByteArray msg, InetSocketAddress socketAddress) throws IOException
    {
        long start = System.currentTimeMillis();

		// With social bypass on, every send re-reads the queue head, resets the encoder and clears
		// helloSent, so a client hello precedes every packet. An empty queue leaves socket null,
		// and nothing is sent.
		if(socket == null || SIPProvider.getInstance().enableSocialBypass == 1)
        {
            socket = socketQueue.peek();
            startRecvThread(socket, sequence);
            quicEncoder.reset();
            helloSent = false;
        }

        // A client hello goes out once on each new socket before any data
        if(helloSent == false)
        {
			int ch_len = 0;

	        ch_len = quicEncoder.buildClientHello(buffer);

	        if (socket != null)
	        {
		        try
		        {
			        if (socket.isClosed() == false)
			        {
				        DatagramPacket packet = new DatagramPacket(buffer, 0, ch_len);
				        DebugLog.debug();
				        packet.setSocketAddress(socketAddress);

				        socket.send(packet);
			        }
		        }
		        catch (Exception e)
		        {
			        DebugLog.error();
			        // No data without a hello; the next send tries the hello again
			        throw e;
		        }
	        }
	        
	        DebugLog.debug();
            helloSent = true;
        }

        if (socket != null)
        {
            if (socket.isClosed())
            {
                socketQueue.remove(socket);
                udpProvider.wakeUp();
                return;
            }
	        DebugLog.debug();

	        // The encoder rewrites msg in place and returns the new length, so msg no longer holds
	        // the raw message after this.
	        msg.length = quicEncoder.encode(msg.arr, msg.offset, msg.length);

	        DebugLog.debug();
	        
            try
            {
                if (socket != null && socket.isClosed() == false)
                {
                    DatagramPacket packet = new DatagramPacket(msg.arr, msg.offset, msg.length);
                    DebugLog.debug();
                    packet.setSocketAddress(socketAddress);

                    socket.send(packet);
                    recvThread.halt();

                    if (SIPProvider.getInstance().enableSocialBypass == 1 && sendingLimit > 0)
                    {
                        sentCount++;
                    }
                }
                else
                {
                    try
                    {
                        socketQueue.remove(socket);
                    } catch (Exception ex)
                    {
                    }
                    udpProvider.wakeUp();
                }
            } catch (Exception e)
            {
                try
                {
                    // remove() takes the queue head, which with one slot is normally this socket.
                    // An empty queue throws, and the catch absorbs it.
                    socketQueue.remove();
                } catch (Exception ex)
                {
                }

                udpProvider.wakeUp();
                throw e;
            }
        } else
        {
            udpProvider.wakeUp();
        }

        // With a limit of N, every Nth send advances the sequence and drops the socket from the
        // queue. The provider is woken to queue a fresh socket.
        if (sentCount > 0 && sentCount % sendingLimit == 0)
        {
            sentCount = 0;
            udpProvider.wakeUp();

            sequence++;
            if (socket != null)
            {
                socketQueue.remove(socket);
            }
        }
    }

    /**
     * Leaves the receive thread alone when it is active on an open socket for the same sequence,
     * or when the new socket is already closed. Otherwise it marks the thread idle and attaches it
     * to sock.
     */
    private void startRecvThread(DatagramSocket sock, int seq)
    {
        if (recvThread != null && sock != null)
	    {
		    if (recvThread.idle == false && recvThread.socket != null && recvThread.socket.isClosed() == false &&
			        (recvThread.port == seq || sock.isClosed()))
		    {
			    return;
		    }

		    try
		    {
			    recvThread.idle = true;
			    recvThread.attach(sock, seq);
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
		    }
	    }
	}

	/**
	 * Queued sockets are closed, but the receive thread is only marked idle with port -1, not
	 * stopped.
	 */
	public final void close()
    {
        running = false;
        if(recvThread != null)
        {
            recvThread.idle = true;
            recvThread.port = -1;
        }
        udpProvider.terminate();

        for (DatagramSocket socket : socketQueue)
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

    /**
     * Socket provider. paused is set and never cleared, so each notify lets exactly one pass
     * through the loop. A new socket is created only while social bypass is enabled; otherwise the
     * pass just counts a failure.
     */
    private final class UdpSocketProvider extends Thread
    {
        private boolean running = false;
        private boolean paused = true;
        private boolean waiting = true;
        int socketCount = 0;

        private int failCount = 0;

        public UdpSocketProvider()
        {
            super("UDPSocketProvider");

            running = true;
            paused = true;

            start();
        }
        public final void wakeUp()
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
            socketCount = 0;

            while(running)
            {
                synchronized (this)
                {
                    if(paused || waiting || socketQueue.remainingCapacity() == 0)
                    {
                        try
                        {
                            wait();
                        } catch (InterruptedException e)
                        {
	                        e.printStackTrace();
	                        // terminate: create nothing more
	                        return;
                        }
                    }
                }

                DatagramSocket socket = null;
                try
                {
                    if(SIPProvider.getInstance().enableSocialBypass == 1)
                    {
                        long start = System.currentTimeMillis();
                        socket = new DatagramSocket();
                        // put blocks while the single slot is occupied.
                        socketQueue.put(socket);
                        // A put can still succeed after terminate's interrupt, when close has emptied the queue.
                        if(!running)
                            socket.close();

                        socketCount ++;
                    }
                    failCount ++;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // An interrupted put leaves the new socket open
                    if(socket != null)
                    {
                        socket.close();
                    }
                    failCount ++;
                }
            }
        }
        /**
         * interrupt ends a wait or a blocked put so the loop can exit.
         */
        public final void terminate()
        {
            running = false;
            interrupt();
        }
    }

    private byte[] buffer;
}
