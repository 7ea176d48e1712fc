package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receive loop for a Connection. It reads into a 2000-byte buffer while attached and not
 * paused, and otherwise waits on this.
 */
public final class TcpSipRecvThread extends Thread {
	
	public volatile Connection connection;
	public volatile boolean paused;
	boolean running;
	private SIPProvider provider;
	public int connectionId;

	public TcpSipRecvThread(SIPProvider transport, String label) {
		super(label);
		connection = null;
		connectionId = -1;
		this.provider = transport;
		DebugLog.info();
		paused = true;
		running = true;
	}
	
	/**
	 * Closing the previous connection makes a read blocked on it fail. paused is cleared before
	 * interrupt and notify, so the woken loop reads from the new connection at once.
	 */
	public final void attach(Connection socket, int port) {
		DebugLog.info();
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception exception) {}
		}
		
		try {
			sleep(5L);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		connection = socket;
		connectionId = port;
		try {
			// Reads time out after 30000 ms of silence. The timeout is logged as info and the read
			// is retried, so the loop rechecks running between reads.
			connection.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		paused = false;
		interrupt();
		synchronized (this) {
			notify();
		}
	}
	
	/**
	 * Closing the connection ends a blocked read and interrupt ends a wait. The 100 ms sleep
	 * delays the caller, not this thread.
	 */
	public final void halt() {
		running = false;
		
		try {
			connection.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		interrupt();
		try {
			sleep(100L);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final void run() {
		ByteArray array = new ByteArray(2000);
		while (SIPProvider.active && running) {
			array.reset();
			try {
				if (!paused && connection != null && !connection.isClosed()) {
					array.length = connection.read(array.arr);
					if (SIPProvider.getConfig().getHeaderLength() > 0) {
						SIPProvider.removeHeader(array);
					}
					provider.onPacketReceived(array);
				} else {
					synchronized (this) {
						DebugLog.info();
						wait();
					}
				}
			} catch (SocketTimeoutException e) {
				DebugLog.info();
			} catch (InterruptedException e) {
				DebugLog.info();
			} catch (SocketException e) {
				DebugLog.warn();
				paused = true;
				try {
					connection.close();
				} catch (Exception closeError) {
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				DebugLog.warn();
				paused = true;
				try {
					connection.close();
				} catch (Exception closeError) {
				}
			} catch (Exception e) {
				DebugLog.warn();
				paused = true;
				try {
					connection.close();
				} catch (Exception closeError) {
				}
			}
		}
		DebugLog.warn();
	}
}
