package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Receive loop for one stream socket. It waits while idle or without an open socket, then reads
 * one packet per pass and hands it to the provider.
 */
public final class TcpRecvThread2 extends Thread {

	public Socket socket = null;
	public int port = -1;
	private SIPProvider provider;

	public volatile boolean idle;
	volatile boolean running;
	boolean closing = false;
	boolean connected = true;
	PacketListener handler;

	public TcpRecvThread2(SIPProvider transport, String label) {
		super(label);
		this.provider = transport;
		handler = null;
		closing = false;
		DebugLog.info();
		idle = true;
		running = true;
	}
	
	public final void connect(Socket socket, int port) {
		synchronized (this) {
			DebugLog.info();

			// connected is cleared while the old socket closes, so the finally block in run cannot
			// close a socket during the swap. Closing the old socket makes a blocked read on it
			// throw, which sends the loop back toward waiting.
			if (this.socket != null && !this.socket.isClosed()) {
				connected = false;
				try {
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.socket = null;
			}
			
			try {
				sleep(5L);
			} catch (Exception e) {}
			
			this.socket = socket;
			this.port = port;
			
			idle = false;
			// The lock is already held, so this block only re-enters it. notify wakes run if it is
			// parked in wait.
			synchronized (this) {
				notify();
			}
			connected = true;
			DebugLog.info();
		}
	}
	
	public final void disconnect() {
		DebugLog.info();
		idle = true;
		if (socket != null && !socket.isClosed()) {
			connected = false;
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	/**
	 * running is cleared before the wake-up so the loop sees it and exits. notify ends a wait and
	 * interrupt ends a sleep.
	 */
	public final void shutdown() {
		DebugLog.info();
		running = false;
		if (socket != null && !socket.isClosed()) {
			connected = false;
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
		
		synchronized(this) {
			notify();
		}
		interrupt();
	}
	
	@Override
	public final void run() {
		ByteArray array = new ByteArray(2000);
		while (SIPProvider.active && running) {
			array.reset();
			try {
				// The wait is not repeated in a loop. After shutdown wakes it, socket is null, the
				// read throws into the generic catch, and then the loop condition ends the thread.
				if (idle || socket == null || socket.isClosed()) {
					synchronized (this) {
						DebugLog.debug();
						wait();
					}
				}

				DebugLog.debug();

				array.length = PacketEncoder.readPacket(socket.getInputStream(), array.arr,
						array.offset);
				connected = true;
				if (SIPProvider.getConfig().getHeaderLength() > 0) {
					SIPProvider.removeHeader(array);
				}
				if (array.length > 0) {
					provider.onPacketReceived(array);
				}
			} catch (SocketTimeoutException e) {
				connected = true;
			} catch (ArrayIndexOutOfBoundsException e) {
				idle = true;
				connected = true;
			} catch (Exception exception) {
				exception.printStackTrace();
				idle = true;
			} finally {
				if (handler != null && connected) {
					try {
						if (socket != null && !socket.isClosed()) {
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					DebugLog.warn();
				}
			}
		}
		DebugLog.warn();
	}
}
