package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.MediaPacketSink;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Media thread. Receives RTP media packets from the server over a TLS connection. Received packets are handed
 * to the packet sink.
 */
public final class TlsReceiverThread extends Thread {

	/**
	 * Counter used to give unique names to multiple media threads.
	 */
	private static int threadCount = 0;

	volatile Connection connection = null;
	/**
	 * Tells to stop this thread.
	 */
	private volatile boolean running;
	public volatile boolean paused;
	private int packetCount = 0;

	private MediaPacketSink packetSink;
	private MediaEngine mediaDispatcher;
	/**
	 * Provider for sip message handling, it contains details stage of the application
	 */
	private SIPProvider sipProvider;
	volatile boolean reading;
	public int mediaType = -1;

	public TlsReceiverThread(final SIPProvider sipProvider, final MediaEngine mediaDispatcher,
	        final MediaPacketSink packetSink) {
		super("ReceiverThreadTLS_" + (++TlsReceiverThread.threadCount));
		this.connection = null;

		try {
			if (this.connection != null) {
				this.connection.setReadTimeout();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		this.sipProvider = sipProvider;
		this.mediaDispatcher = mediaDispatcher;
		this.packetSink = packetSink;

		this.running = true;
		this.paused = true;
		this.reading = false;
	}

	/**
	 * Pauses reading and interrupts the thread.
	 */
	public final void shutdown() {
		this.paused = true;
		this.interrupt();
	}


	public final void setConnection(final Connection connection, final int serviceClass) {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			this.connection = null;
		}
		try {
			sleep(5);
		} catch (Exception ex) {
		}
		this.connection = connection;

		try {
			if (this.connection != null) {
				this.connection.setReadTimeout();
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		this.mediaType = serviceClass;
		this.packetCount = 0;
		this.paused = connection == null || connection.isClosed();
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * The processor of this thread. Reads the packets that are received from the server and passes them to the
	 * packet sink.
	 */
	@Override
	public final void run() {
		this.running = true;

		// Counters.
		int headerRead = 0;
		int length = 0;

		// Buffers.
		final byte[] buffer = new byte[1600];


		byte[] rtpBuffer = new byte[1600];

		// Datagram packet.
		final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		while (this.running) {
			if (this.sipProvider.mediaSuspended) {
				this.reading = false;
				this.mediaDispatcher.handleSuspended();
				continue;
			}

			synchronized (this) {
				if (this.paused || (this.connection == null) || this.connection.isClosed()) {
					try {
						this.reading = false;
						this.wait(); // Waiting for online connection
					} catch (final Exception e) {
						e.printStackTrace();
					}
					if (this.sipProvider.mediaSuspended) {
						continue;
					}
				}
			}

			try {
				if (this.connection != null && !this.connection.isClosed()) {
					this.reading = true;
					headerRead = readFully(buffer, 0, SIPProvider.getInstance().getRtpHeaderLength());
					byte[] lengthBytes = new byte[2];
					readFully(lengthBytes, 0, 2);
					length = ((lengthBytes[0] & 255) << 8) | (lengthBytes[1] & 255);

					if (length > rtpBuffer.length - headerRead) {
						for (int skipped = 0; skipped < length;) {
							skipped = skipped + readFully(rtpBuffer, 0, Math.min(rtpBuffer.length, length - skipped));
						}
						continue;
					}

					readFully(rtpBuffer, 0, length);

					if (this.sipProvider.paddingMode > 0) {
						int paddingLength = ((rtpBuffer[2] & 255) << 8) | (rtpBuffer[3] & 255);
						length = length - paddingLength - 4;
						System.arraycopy(rtpBuffer, 4, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
					} else {
						System.arraycopy(rtpBuffer, 0, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
					}

					length += headerRead;

					++this.packetCount;

					// Set up the datagram packet.... send it.
					packet.setData(buffer);
					packet.setLength(length);
					this.packetSink.receive(packet);
				} else {
					DebugLog.warn();
					Thread.sleep(5);
				}
				continue;
			} catch (final SocketTimeoutException e) {
				if (this.running) {
					continue;
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				if (this.running) {
					this.paused = true;
					continue;
				}
			} catch (final Exception e) {
				e.printStackTrace();
				if (this.running) {
					this.paused = true;
					continue;
				}
			}

			break;
		}
	}

	/** Reads exactly len bytes of the connection into buf at off; returns len. */
	private int readFully(final byte[] buf, final int off, final int len) throws IOException {
		for (int n = 0; n < len;) {
			final int read = this.connection.read(buf, off + n, len - n);
			if (read < 0) {
				throw new EOFException();
			}
			n = n + read;
		}
		return len;
	}
}
