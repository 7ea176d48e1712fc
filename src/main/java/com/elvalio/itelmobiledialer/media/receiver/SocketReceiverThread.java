package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.MediaPacketSink;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramPacket;
import java.net.Socket;

/**
 * Media thread. Receives RTP media packets from the server. Received packets
 * are handed to the packet sink.
 */
public final class SocketReceiverThread extends Thread {

	/**
	 * Provider for sip message handling, it contains details stage of the
	 * application
	 */
	private SIPProvider sipProvider;

	/**
	 * Counter used to give unique names to multiple media threads.
	 */
	private static int threadCount = 0;

	/**
	 * Tells to stop this thread.
	 */
	private volatile boolean running;
	/**
	 * Set once the receive loop has ended; while set, the loop waits to be notified.
	 */
	public volatile boolean finished;

	private MediaPacketSink packetSink;

	private MediaEngine mediaDispatcher;

	Socket socket;
	private int packetCount;

	protected volatile static long lastReadTime = System.currentTimeMillis();

	public SocketReceiverThread(final SIPProvider sipProvider, final MediaEngine mediaDispatcher,
			final MediaPacketSink packetSink) {
		super("ReceiverThreadSOCKET_" + SocketReceiverThread.threadCount++);
		this.sipProvider = sipProvider;
		this.mediaDispatcher = mediaDispatcher;
		this.packetSink = packetSink;

		this.running = true;
		this.finished = true;
	}

	/**
	 * The processor of this thread. For each packet a new connection to a media
	 * server is opened, one packet is read, decoded and passed to the packet
	 * sink, and the connection is closed again.
	 */
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		this.running = true;

		// Counters.
		int headerRead = 0;
		int length = 0;
		// Buffers.
		final byte[] buffer = new byte[1600];
		final byte rtpHeaderLenMarker[] = new byte[4];
		final byte[] rtpBuffer = new byte[1600];

		// Datagram packet.
		final DatagramPacket packet = new DatagramPacket(buffer, 1600);

		while (this.running) {
			if (this.sipProvider.mediaSuspended) {
				this.mediaDispatcher.handleSuspended();
				continue;
			}

			// Wait to be notified while finished or while log sharing is active.
			synchronized (this) {
				if (this.finished || NetworkLogSharingManager.isSharing()) {
					try {
						this.wait();
					} catch (final Exception e) {
						e.printStackTrace();
					}

					if (this.sipProvider.mediaSuspended || !this.running) {
						continue;
					}
				}
			}

			try {
				socket = new Socket();
				if ((this.sipProvider.paddingMode == -1) && (SIPProvider.getInstance().enableSocialBypass != 1)) {
					socket.connect(SIPProvider.mediaServerAddresses.get(0), 1000);
				} else {
					socket.connect(SIPProvider.mediaServerAddresses.get(RandomUtil.nextInt() % SIPProvider.mediaServerAddresses.size()), 1000);
				}

				socket.setSoTimeout(5000);

				if (socket.isConnected()) {
					headerRead = HttpEncoder.readFully(socket.getInputStream(), buffer, 0, SIPProvider.getInstance().getRtpHeaderLength());
					HttpEncoder.readFully(socket.getInputStream(), rtpHeaderLenMarker, 0, 4);

					ByteEncoder.decode(rtpHeaderLenMarker, 0, rtpHeaderLenMarker.length);
					length = ((rtpHeaderLenMarker[1] & 255) << 8) | (rtpHeaderLenMarker[2] & 255);

					if (length > rtpBuffer.length) {
						continue;
					}

					HttpEncoder.readFully(socket.getInputStream(), rtpBuffer, 0, length);

					lastReadTime = System.currentTimeMillis();

					int totalDataLength = ByteEncoder.decode(rtpBuffer, 0, length);

					if (totalDataLength > 1600) {
						continue;
					}

					if (this.sipProvider.paddingMode > 0) {
						int paddingLength = ((rtpBuffer[2] & 255) << 8) | (rtpBuffer[3] & 255);
						paddingLength += 4;
						length = totalDataLength - paddingLength;
						System.arraycopy(rtpBuffer, 4, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
					} else {
						length = totalDataLength;
						System.arraycopy(rtpBuffer, 0, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
					}

					length += headerRead;

					++this.packetCount;

					// Set up the datagram packet.... send it.
					packet.setData(buffer);
					packet.setLength(length);
					this.packetSink.receive(packet);
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		this.finished = true;
	}

	/**
	 * Stops the thread.
	 */
	public final void shutdown() {
		this.running = false;
		interrupt();
	}
}
