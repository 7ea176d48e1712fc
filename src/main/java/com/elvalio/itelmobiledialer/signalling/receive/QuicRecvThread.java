package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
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
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.socket = socket;
		this.port = port;
		
		try {
			this.socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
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
		DatagramPacket packet = new DatagramPacket(array.arr, 2000);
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
				packet.setLength(2000);
				socket.receive(packet);
				
				array.length = packet.getLength();
				alive = true;

				byte[] data = packet.getData();
				DebugLog.debug();
				// Decodes in place in the packet buffer. The returned length replaces the received
				// one.
				packet.setLength(quicDecoder.decode(data, 0, packet.getLength()));
				DebugLog.debug();
				array.copy(packet.getData());
				array.length = packet.getLength();
				provider.handleIncomingFrom(array, (InetSocketAddress) packet.getSocketAddress());
			} catch (Exception e) {
			}
		}
	}
}
