package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receive loop for a PseudoTlsSocket. It reads one record per pass while attached and not paused,
 * and otherwise waits.
 */
public final class ConnectionRecvThread extends Thread {
	
	public volatile PseudoTlsSocket connection;
	public volatile boolean paused;
	boolean running;
	private SIPProvider provider;
	public int connectionId;

	public ConnectionRecvThread(SIPProvider transport, String label) {
		super(label);
		connection = null;
		connectionId = -1;
		this.provider = transport;
		DebugLog.info();
		paused = true;
		running = true;
	}
	
	/**
	 * paused is cleared before the thread is woken, so the loop sees the new connection at once.
	 * Both interrupt and notify are used, so the thread wakes whether it is in wait or in sleep.
	 */
	public final void attach(PseudoTlsSocket socket, int port) {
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
			// With a 30000 ms read timeout, a silent connection throws SocketTimeoutException
			// every 30 s. That exception is only logged, which lets the loop recheck running and
			// SIPProvider.active.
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
	 * Closing the connection ends a blocked read and interrupt ends a wait. The 100 ms sleep runs
	 * on the caller's thread. If nothing was ever attached, the close throws and the exception is
	 * only printed.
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
					array.length = connection.readRecord(array.arr);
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
