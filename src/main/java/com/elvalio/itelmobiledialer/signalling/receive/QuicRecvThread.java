package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/*
 * QUIC Receive Thread
 */
public final class QuicRecvThread extends Thread {

	private volatile String label;
	public volatile DatagramSocket socket = null;
	public int port = -1;
	public volatile boolean idle;
	final Object lock = new Object();
	volatile boolean running;
	volatile boolean alive;
	private SIPProvider provider;
	private PacketBuilder quicDecoder;
	public QuicRecvThread(SIPProvider transport, String label) {
		super(label);
		this.provider = transport;
		socket = null;
		this.label = null;
		idle = true;
		running = true;
		quicDecoder = new PacketBuilder();
		quicDecoder.init();
	}

	/**
	 * Swaps in a new datagram socket, sets its 30 s timeout and marks the thread active. The old
	 * socket is closed first so a receive blocked on it fails.
	 */
	public final void attach(DatagramSocket socket, int port) {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Exception exception) {}
			this.socket = null;
		}
		
		try {
			sleep(5L);
		} catch (Exception exception1) {
			exception1.printStackTrace();
		}

		this.socket = socket;
		this.port = port;
		
		try {
			this.socket.setSoTimeout(30000);
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
		idle = false;
		synchronized (this) {
			notify();
		}
		// run waits on this, while halt and attach also signal lock, so both monitors are
		// notified.
		synchronized(lock) {
			lock.notify();
		}
	}
	
	/**
	 * Only alive is cleared here. running is unchanged, so run keeps looping.
	 */
	public final void halt() {
		alive = false;
		synchronized(lock) {
			lock.notify();
		}
	}

	@Override
	public final void run() {
		ByteArray array = new ByteArray(2000);
		DatagramPacket datagrampacket = new DatagramPacket(array.arr, 2000);
		while (SIPProvider.active && running) {
			array.reset();

			try {
				if (idle || socket == null || socket.isClosed()) {
					synchronized (this) {
						wait();
					}
				}

				// receive shrinks the packet length to the size of the datagram it got. Without
				// this reset, a later datagram would be cut to the size of an earlier, shorter
				// one.
				datagrampacket.setLength(2000);
				socket.receive(datagrampacket);
				
				array.length = datagrampacket.getLength();
				alive = true;

				byte[] b = datagrampacket.getData();
				new StringBuilder("Before decoding QUIC: ").append(RandomUtil.bytesToString(datagrampacket.getData(), datagrampacket.getLength()));
				DebugLog.debug();
				// Decodes in place in the packet buffer. The returned length replaces the received
				// one.
				datagrampacket.setLength(quicDecoder.decode(b, 0, datagrampacket.getLength()));
				new StringBuilder("After decoding QUIC: ").append(RandomUtil.bytesToString(datagrampacket.getData(), datagrampacket.getLength()));
				DebugLog.debug();
				array.copy(datagrampacket.getData());
				array.length = datagrampacket.getLength();
				provider.handleIncomingFrom(array, (InetSocketAddress) datagrampacket.getSocketAddress());
			} catch (Exception e) {
			}
		}
	}
}
