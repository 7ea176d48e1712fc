package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.MediaPacketSink;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Media thread. Receives RTP media packets from the server. Received packets are handed to the packet sink.
 */
public final class UdpReceiverThread extends Thread {

	/**
	 * Counter used to give unique names to multiple media threads.
	 */
	private static int threadCount = 0;
	/**
	 * Tells to stop this thread.
	 */
	private volatile boolean running;
	public volatile boolean paused;
	private int packetCount;

	/**
	 * Provider for sip message handling, it contains details stage of the application
	 */
	private SIPProvider sipProvider;

	private MediaPacketSink packetSink;
	private MediaEngine mediaDispatcher;
	public int streamId;
	volatile PseudoTlsSocket connection;

	public UdpReceiverThread(final SIPProvider sipProvider, final MediaEngine mediaDispatcher,
			final MediaPacketSink packetSink) {
		super("ReceiverThreadPTLS_" + (++UdpReceiverThread.threadCount));
		this.sipProvider = sipProvider;
		this.mediaDispatcher = mediaDispatcher;
		this.packetSink = packetSink;

		this.running = true;
		this.paused = true;
	}

	public final void setConnection(final PseudoTlsSocket connection, final int streamId) {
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
		this.streamId = streamId;
		this.packetCount = 0;
		this.paused = connection == null || connection.isClosed();
		synchronized (this) {
			this.notify();
		}
	}

	public final void shutdown() {
		this.paused = true;
		this.interrupt();
	}


	/**
	 * The processor of this thread. Reads the records that are received from the server and passes them to the
	 * packet sink.
	 */
	@Override
	public final void run() {
		this.running = true;
		int length = 0;

		// Buffers.
		final byte[] buffer = new byte[1600];




		// Datagram packet.
		final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);


		while (this.running) {
			if (this.sipProvider.mediaSuspended) {
				this.mediaDispatcher.handleSuspended();
				continue;
			}

			synchronized (this) {
				if (this.paused || this.connection == null || this.connection.isClosed()) {
					try {
						this.wait();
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
					if (this.sipProvider.paddingMode > 0) {
						length = this.connection.readPaddedRecord(buffer);
					} else {
						length = this.connection.readRecord(buffer);
					}
					if (length > 1600) {
						continue;
					}
					++this.packetCount;

					// Set up the datagram packet.... send it.
					packet.setData(buffer);
					packet.setLength(length);
					this.packetSink.receive(packet);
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
}
