/*
 * Sends outgoing RTP datagrams over a rotating pool of TCP connections to the media servers.
 * Connector threads open connections, run the PacketEncoder handshake, and put each connection
 * into a bounded queue. send() writes each packet to the socket at the head of the queue, framed
 * as a header plus length fields (with a media id, also padding), and parks packets when that
 * socket is closed. When a send count is kept and reaches sendingLimit, the head socket leaves the
 * queue, currentIndex advances and the connectors are woken for a replacement. prepareSender binds
 * the head socket to the receiver thread in slot currentIndex % socketCount.
 */
package com.elvalio.itelmobiledialer.media.socket;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class TcpMediaSocketManager {
	private SIPProvider sipProvider = null;
	private ArrayBlockingQueue<Socket> socketQueue = null;
	private long[] lastSendTimes = null;
	private int socketCount;
	private TcpConnectorThread[] connectors;
	private TcpReceiverThread mediaSenders[] = null;
	/**
	 * Counts rotations; each time the send count reaches sendingLimit it grows by one, and
	 * currentIndex % socketCount picks the receiver slot for the new head socket.
	 */
	private volatile int currentIndex;
	private int sendingLimit;
	/**
	 * Packets written on the current head socket. sendPacket counts only when enableSocialBypass
	 * is 1 and sendingLimit is above zero, so otherwise no rotation ever happens.
	 */
	private volatile int sentCount;

	/**
	 * Parked packets. DatagramPacket keeps Object identity equality, so a set never merges two
	 * packets, and HashSet order means parked packets are not resent in arrival order.
	 */
	private volatile HashSet<DatagramPacket> pendingPackets;
	/**
	 * Scratch frame reused by every sendPacket call; 4000 bytes bound the header, fields, payload
	 * and padding together.
	 */
	byte[] buffer;

	/**
	 * False until the first send that passes the bypass check; stop, resume and halt clear it
	 * again.
	 */
	private boolean sending;

	private volatile boolean stopped;
	private MediaEngine mediaHelper;

	private List<Integer> indexList;

	public TcpMediaSocketManager(SIPProvider sipProvider) {
		sending = false;
		pendingPackets = new HashSet<DatagramPacket>(100);
		buffer = new byte[4000];
		indexList = new ArrayList<Integer>();

		this.sipProvider = sipProvider;
		socketCount = SIPProvider.getConfig().socialMediaSocketCount;
		// Clamped to 4..25 and then doubled when 10 or less. For example 3 becomes 4 and then 8,
		// 10 becomes 20, 11 stays 11 and 30 becomes 25.
		if (socketCount < 4) {
			socketCount = 4;
		}
		if (socketCount > 25) {
			socketCount = 25;
		}
		if (socketCount <= 10) {
			socketCount *= 2;
		}

		sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
		// The queue capacity caps how many connected sockets wait at once; connectors wait or
		// block in put() while it is full.
		socketQueue = new ArrayBlockingQueue<Socket>(SIPProvider.getConfig().maxNumberOfTCPConnection);

		lastSendTimes = new long[socketCount];
		mediaSenders = new TcpReceiverThread[socketCount];
		mediaHelper = MediaEngine.getInstance(this.sipProvider);
		for (int i = 0; i < socketCount; i++) {
			// One receiver thread per slot, started at once; sockets are assigned later through
			// prepareSender.
			mediaSenders[i] = new TcpReceiverThread(this.sipProvider, mediaHelper, this.sipProvider.mediaReceiver);
			mediaSenders[i].start();
		}
		currentIndex = 0;
		sentCount = 0;

		// With bypass on, two connector threads fill the same queue.
		if (SIPProvider.getConfig().enableSocialBypass == 1) {
			connectors = new TcpConnectorThread[2];
		} else {
			connectors = new TcpConnectorThread[1];
		}
		for (int i = 0; i < connectors.length; i++) {
			connectors[i] = new TcpConnectorThread();
		}
		// The manager starts stopped and the connectors start paused, so nothing connects until
		// resume().
		stopped = true;
	}

	public final void send(DatagramPacket dgPacket) throws IOException {

		// With bypass on, a packet is dropped, not parked, when there are no server addresses or
		// when nothing has been sent yet and the queue is not full. So the first packet goes out
		// only once the queue is full; after that only an empty address list drops packets.
		if (SIPProvider.getConfig().enableSocialBypass == 1 && (SIPProvider.mediaServerAddresses.size() == 0 || (sending == false && socketQueue.remainingCapacity() > 0))) {
			return;
		}

		sending = true;

		// peek leaves the socket in the queue, so it stays the head until a rotation or a failure
		// removes it.
		Socket tcpSocket = socketQueue.peek();

		// With a null socket prepareSender changes nothing.
		prepareSender(tcpSocket, currentIndex);

		if (tcpSocket != null) {
			if (tcpSocket.isClosed()) {
				socketQueue.remove(tcpSocket);
				// The current packet is parked and sent on a later call, ahead of that call's own
				// packet.
				pendingPackets.add(copyPacket(dgPacket));
				return;
			}
			DatagramPacket[] parked;
			if (pendingPackets.size() > 0) {
				parked = pendingPackets.toArray(new DatagramPacket[0]);

				// Each packet leaves the set as it is sent, so an early return keeps the rest parked.
				for (DatagramPacket dg : parked) {
					pendingPackets.remove(dg);
					sendPacket(tcpSocket, dg);
					// Rotation can happen in the middle of the drain. With sendingLimit 50, the
					// 50th write makes sentCount 50, and 50 % 50 == 0 sets it back to 0 and moves
					// on to the next socket.
					if (sentCount > 0 && sentCount % sendingLimit == 0) {

						sentCount = 0;
						for (TcpConnectorThread connector : connectors) {
							connector.wakeUp();
						}


						currentIndex++;

						if (tcpSocket != null) {
							socketQueue.remove(tcpSocket);
						}

						tcpSocket = socketQueue.peek();

						prepareSender(tcpSocket, currentIndex);

						// With no next socket yet, or a closed one, this packet is parked as well.
						if (tcpSocket == null || tcpSocket.isClosed()) {
							socketQueue.remove(tcpSocket);
							pendingPackets.add(copyPacket(dgPacket));
							return;
						}
					}
				}
			}
			// Parked packets always go before the packet of this call.
			sendPacket(tcpSocket, dgPacket);
		} else {
			// With no socket queued, this packet is dropped; only the connectors are woken.
			for (TcpConnectorThread connector : connectors) {
				connector.wakeUp();
			}
		}
		// The same rotation check as in the drain loop, applied after this call's own packet.
		if (sentCount > 0 && sentCount % sendingLimit == 0) {

			sentCount = 0;
			for (TcpConnectorThread connector : connectors) {
				connector.wakeUp();
			}

			currentIndex++;

			if (tcpSocket != null) {
				socketQueue.remove(tcpSocket);
			}
		}
	}

	private static DatagramPacket copyPacket(DatagramPacket old){
		// The new packet wraps the same byte array at offset 0, so it keeps the original length
		// but refers to the same bytes.
		return new DatagramPacket(old.getData(), old.getLength());
	}

	private void prepareSender(Socket tcpSocket, int index) {
		// With alternate addresses and a media id set, receivers keep their current sockets.
		if (SIPProvider.alternateMediaAddresses.size() > 0 && sipProvider.mediaId != -1) {
			return;
		}
		// For example, socketCount 8 and index 10 give slot 2.
		int slot = index%socketCount;
		if (mediaSenders[slot] != null && tcpSocket != null) {
			// Leave the sender alone when it already serves this index or the socket is unusable
			if (((SIPProvider.getConfig().enableSocialBypass != 0 && (SIPProvider.getConfig().enableSocialBypass != 1 || sentCount != 0))
					|| mediaSenders[slot].idle == false)
					&& (mediaSenders[slot].mediaType == index || tcpSocket == null || tcpSocket.isClosed())) {
				return;
			}
			try {
				// Marking the receiver idle comes before setSocket hands it the new socket and
				// index.
				mediaSenders[slot].idle = true;
				mediaSenders[slot].setSocket(tcpSocket, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendPacket(Socket socket, DatagramPacket rtpPacket) throws IOException  {
		try {
			int optionalLength;
			// The configured header length is filled from the provided header, and any bytes
			// beyond that header's length are random.
			byte[] socialHeader = SIPProvider.getRtpHeader();
			if (SIPProvider.getConfig().getRtpHeaderLength() > 0) {
				System.arraycopy(socialHeader, 0, buffer, 0, socialHeader.length>SIPProvider.getConfig().getRtpHeaderLength()? SIPProvider.getConfig().getRtpHeaderLength():socialHeader.length);
				for (int i = socialHeader.length; i < SIPProvider.getConfig().getRtpHeaderLength(); i++) {
					buffer[i] = (byte) (RandomUtil.nextInt() & 0xff);
				}
			}
			int sLength;
			if (sipProvider.mediaId == -1) {
				// header, 2-byte payload length, payload
				optionalLength = rtpPacket.getLength() - SIPProvider.getConfig().getRtpHeaderLength();
				buffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte) (optionalLength >> 8 & 0xFF);
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte) ((0xFF) & optionalLength);
				System.arraycopy(rtpPacket.getData(), SIPProvider.getConfig().getRtpHeaderLength(), buffer, SIPProvider.getConfig().getRtpHeaderLength() + 2, optionalLength);
				sLength = rtpPacket.getLength() + 2;

			}else {
				// header, 2-byte length, 2-byte media id, 2-byte padding length, payload, random padding
				if (SIPProvider.getConfig().dialerMaxRandomLength >SIPProvider.getConfig().dialerMinRandomLength) {
					// The padding length is min plus nextInt() % (max - min), for example 10 + r %
					// 10 with min 10 and max 20.
					optionalLength = SIPProvider.getConfig().dialerMinRandomLength+RandomUtil.nextInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength);
				}else {
					optionalLength = SIPProvider.getConfig().dialerMinRandomLength;
				}
				int payLoadLength = rtpPacket.getLength() - SIPProvider.getConfig().getRtpHeaderLength();
				// The length field counts the media id, the padding-length field and the padding
				// along with the payload. A 160-byte payload with 10 bytes of padding gives 174
				// (0x00AE), and sLength is 172 + 6 + 10 = 188.
				buffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte) ((0xFF) & ((payLoadLength + 4 + optionalLength) >> 8));
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte) (0xFF & (payLoadLength + 4 + optionalLength));
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 2] = (byte) ((0xFF) & (sipProvider.mediaId >> 8));
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 3] = (byte) (0xFF & sipProvider.mediaId);
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 4] = (byte) ((0xFF) & (optionalLength >> 8));
				buffer[SIPProvider.getConfig().getRtpHeaderLength() + 5] = (byte) (0xFF & optionalLength);
				System.arraycopy(rtpPacket.getData(), SIPProvider.getConfig().getRtpHeaderLength(), buffer, SIPProvider.getConfig().getRtpHeaderLength() + 6, payLoadLength);
				for (int i = 0; i < optionalLength; i++) {
					buffer[SIPProvider.getConfig().getRtpHeaderLength() + 6 + payLoadLength + i] = (byte) (RandomUtil.nextInt() & 0xFF);
				}
				sLength = rtpPacket.getLength() + 6 + optionalLength;
				DebugLog.debug();
			}

			if (socket != null && !socket.isClosed()) {

				ByteArray byteArray = new ByteArray();
				byteArray.append(buffer, 0, sLength);
				// The value returned by encode becomes the number of bytes written.
				byteArray.length = PacketEncoder.encode(byteArray);
				socket.getOutputStream().write(byteArray.arr, byteArray.offset, byteArray.length);
				socket.getOutputStream().flush();

				if (SIPProvider.getConfig().enableSocialBypass == 1 && sendingLimit > 0) {
					this.sentCount++;
				}
			} else {
				// On a null or closed socket the packet is not written; the socket leaves the
				// queue and the connectors are woken.
				try {
					socketQueue.remove(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}

				for (TcpConnectorThread connector : connectors) {
					connector.wakeUp();
				}
			}
		} catch (Exception e) {
			// This drops the failed socket from the queue and closes it.
			try {
				socketQueue.remove(socket);
				socket.close();
			} catch (Exception closeError) {
			}

			for (TcpConnectorThread connector : connectors) {
				connector.wakeUp();
			}

			// The caller still sees the failure, after the socket has been dropped and connectors
			// woken.
			throw e;
		}

	}


	/**
	 * Each pass of the loop opens at most one connection, handshakes it and queues it; wakeUp and
	 * resumeConnecting release the wait between passes.
	 */
	private final class TcpConnectorThread extends Thread {

		private boolean running = false;
		private boolean paused = true;
		private boolean connectPending = true;

		int maxSockets = SIPProvider.getConfig().socialMediaSocketCount;
		/**
		 * Advanced only with bypass on; connectedCount % socketCount picks the lastSendTimes
		 * entry.
		 */
		int connectedCount = 0;
		/**
		 * Selects the server address round-robin; success and exceptions advance it, and a failed
		 * handshake does not.
		 */
		private int attemptCount = 0;

		public TcpConnectorThread(){
			super("SocketProviderTCPMedia");

			running = true;
			paused = true;

			// The thread starts at once, but it waits while paused.
			this.start();
		}

		public void pause() {
			paused = true;
			connectPending = true;
		}

		/**
		 * Acts only after pause() (a wakeUp() while paused clears connectPending). Resetting
		 * attemptCount restarts address rotation at the first server.
		 */
		public void resumeConnecting() {
			if (paused) {
				paused = false;
				connectPending = false;
				attemptCount = 0;
				connectedCount = 0;
				synchronized (this) {
					notify();
				}
			}
		}

		public void wakeUp() {
			// Clearing connectPending lets the next pass connect even if the wait returns for
			// another reason.
			connectPending = false;
			synchronized (this) {
				notify();
			}
		}

		public final void run() {
			running = true;
			connectedCount = 0;

			int index;
			Socket tcpSocket;
			while (running) {
				// This is checked once, not in a loop, so any notify lets one connect attempt run,
				// except while paused. It is checked under the lock, so no notify is lost before
				// the wait. terminate()'s interrupt ends the thread.
				synchronized(this) {
					try {
						if (paused || connectPending || SIPProvider.mediaServerAddresses.size() == 0 || socketQueue.remainingCapacity()==0) {
							wait();
						}
						while (paused) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}

				tcpSocket = null;
				try {
					// An empty address list means polling every 100 ms rather than waiting.
					if (SIPProvider.mediaServerAddresses.size() == 0) {
						Thread.sleep(100);
						continue;
					}

					tcpSocket = new Socket();
					// Round-robin is used when a media id is set or bypass is on; with 3 addresses
					// and attemptCount 4 the index is 1. Otherwise the first address is always
					// used.
					if (sipProvider.mediaId != -1 ||  SIPProvider.getConfig().enableSocialBypass == 1)
						tcpSocket.connect(SIPProvider.mediaServerAddresses.get(attemptCount%SIPProvider.mediaServerAddresses.size()), 1000);
					else {
						tcpSocket.connect(SIPProvider.mediaServerAddresses.get(0), 1000);
					}
					// Connecting may take up to 1 s; each read may block for up to 60 s.
					tcpSocket.setSoTimeout(60000);
					tcpSocket.setTcpNoDelay(true);

					if (tcpSocket.isConnected()) {
						// A failed handshake closes the socket and leaves attemptCount unchanged,
						// so the next pass retries the same address.
						if (PacketEncoder.handshake(tcpSocket)){
							if (SIPProvider.getConfig().enableSocialBypass == 0) {
								index = connectedCount%socketCount;
							} else {
								index = connectedCount%socketCount;
							}
							// put blocks while the queue is full.
							socketQueue.put(tcpSocket);
							// A put can still succeed after halt's interrupt, when halt has emptied the queue.
							if (!running) tcpSocket.close();
							lastSendTimes[index] = System.currentTimeMillis();
							// With bypass on, connectPending stays false, so the thread connects
							// again until the queue is full. Without bypass, each connection waits
							// for another wakeUp.
							if (SIPProvider.getConfig().enableSocialBypass == 1) {
								connectedCount++;
							}else{
								connectPending = true;
							}
							attemptCount++;
						} else {
							tcpSocket.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure moves the next attempt on to the next address. A socket that
					// failed before it was queued is closed.
					attemptCount++;
					try {
						if (tcpSocket != null) tcpSocket.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
			}
		}

		public final void terminate() {
			// Clearing running ends the loop; the interrupt frees a thread blocked in wait or put.
			running = false;
			this.interrupt();
		}
	}

	/**
	 * Connectors are paused but keep their threads, receivers are set idle with no media type, and
	 * the queued sockets are closed. Parked packets are kept.
	 */
	public void stop() {
		stopped = true;
		sending = false;
		sentCount = 0;

		for (TcpConnectorThread connector : connectors) {
			connector.pause();
		}

		for (int i=0; i < socketCount; i++) {
			if (mediaSenders[i] != null){
				mediaSenders[i].idle = true;
				mediaSenders[i].mediaType = -1;
			}
		}

		for (Socket tcpSocket : socketQueue) {
			if (tcpSocket != null) {
				try {
					tcpSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		socketQueue.clear();
	}

	public void resume() {
		stopped = false;
		sending = false;
		currentIndex = 0;
		// sendingLimit is read from the config again, so a changed limit applies from here on.
		sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;

		for (TcpConnectorThread connector : connectors) {
			connector.resumeConnecting();
		}

		for (int i=0; i < socketCount; i++) {
			if (mediaSenders[i] != null){
				mediaSenders[i].mediaType = -1;
			}
		}
		DebugLog.info();
	}

	/**
	 * Unlike stop(), this ends the connector threads. They are not recreated, so a later resume()
	 * only sets their flags.
	 */
	public void halt() {
		stopped = true;
		sending = false;

		for (TcpConnectorThread connector : connectors) {
			connector.terminate();
		}

		for (int i=0; i < socketCount; i++) {
			if (mediaSenders[i] != null){
				mediaSenders[i].idle = true;
				mediaSenders[i].mediaType = -1;
			}
		}

		for (Socket tcpSocket : socketQueue) {
			if (tcpSocket != null) {
				try {
					tcpSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		socketQueue.clear();
	}

	public boolean isStopped() {
		return stopped;
	}
}
