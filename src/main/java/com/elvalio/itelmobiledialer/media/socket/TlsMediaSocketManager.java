/*
 * Sends outgoing RTP datagrams over a rotating queue of PseudoTlsSocket connections that one
 * connector thread opens and fills. Framing and padding are left to the socket's sendData and
 * sendFragmentedData. send() drains parked packets before the current one and parks packets while
 * the head socket has not finished its handshake or is closed. A failed write also parks its
 * packet. As in the TCP manager, reaching sendingLimit removes the head socket, advances
 * currentIndex and wakes the connector, and prepareSender binds the head socket to receiver slot
 * currentIndex % socketCount.
 */
package com.elvalio.itelmobiledialer.media.socket;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.receiver.UdpReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class TlsMediaSocketManager {
	private SIPProvider sipProvider = null;
	private ArrayBlockingQueue<PseudoTlsSocket> socketQueue = null;
	private long[] lastSendTimes = null;
	private int socketCount;
	private TlsConnectorThread connector;
	private UdpReceiverThread receivers[] = null;
	private int sendingLimit;
	/**
	 * sentCount is counted only with bypass on, a positive sendingLimit and more than one server
	 * address; currentIndex picks the receiver slot.
	 */
	private volatile int currentIndex, sentCount;

	private HashSet<DatagramPacket> pendingPackets;
	byte[] buffer;

	private volatile boolean stopped;
	private MediaEngine mediaHelper;

	private List<Integer> indexList;

	public TlsMediaSocketManager(SIPProvider sipProvider) {
		// A LinkedHashSet, so parked packets are resent in the order they were parked.
		pendingPackets = new LinkedHashSet<DatagramPacket>(100);
		buffer = new byte[2000];
		indexList = new ArrayList<Integer>();

		this.sipProvider = sipProvider;
		socketCount = SIPProvider.getConfig().socialMediaSocketCount;
		// Clamped to 4..25 with no doubling, for example 2 becomes 4 and 40 becomes 25.
		if (socketCount < 4) {
			socketCount = 4;
		}
		if (socketCount > 25) {
			socketCount = 25;
		}

		sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
		socketQueue = new ArrayBlockingQueue<PseudoTlsSocket>(SIPProvider.getConfig().maxNumberOfTLSConnection);

		lastSendTimes = new long[socketCount];
		receivers = new UdpReceiverThread[socketCount];
		mediaHelper = MediaEngine.getInstance(this.sipProvider);
		for (int i = 0; i < socketCount; i++) {
			receivers[i] = new UdpReceiverThread(this.sipProvider, mediaHelper, this.sipProvider.mediaReceiver);
			receivers[i].start();
		}
		currentIndex = 0;
		sentCount = 0;

		// A single connector thread, created paused.
		connector = new TlsConnectorThread();
		stopped = true;
	}

	public final void send(DatagramPacket dgPacket) throws IOException {

		// Packets are dropped only when there are no server addresses; there is no first-send gate
		// here.
		if (SIPProvider.mediaServerAddresses.size() == 0) {
			return;
		}


		PseudoTlsSocket tcpSocket = socketQueue.peek();

		prepareSender(tcpSocket, currentIndex);


		if (tcpSocket != null) {
			// While the head socket's handshake is unfinished, the connector is woken and the
			// packet parked.
			if (tcpSocket.isHandshakeDone() == false) {
				connector.wakeUp();
				pendingPackets.add(copyPacket(dgPacket));
				return;
			} else if (tcpSocket.isClosed()) {
				socketQueue.remove(tcpSocket);
				pendingPackets.add(copyPacket(dgPacket));
				return;
			} else {
				DatagramPacket[] parked;
				if (pendingPackets.size() > 0) {
					parked = pendingPackets.toArray(new DatagramPacket[0]);

					for (DatagramPacket dg : parked) {
						pendingPackets.remove(dg);
						sendPacket(tcpSocket, dg);
						// With sendingLimit 50, the 50th counted write sets sentCount back to 0
						// and rotates to the next socket, still inside the drain.
						if (sentCount > 0 && sentCount % sendingLimit == 0) {

							sentCount = 0;
							connector.wakeUp();

							currentIndex++;

							if (tcpSocket != null) {
								socketQueue.remove(tcpSocket);
							}

							tcpSocket = socketQueue.peek();

							prepareSender(tcpSocket, currentIndex);

							if (tcpSocket != null) {
								if (tcpSocket.isHandshakeDone() == false) {
									connector.wakeUp();
									pendingPackets.add(copyPacket(dgPacket));
									return;
								} else if (tcpSocket.isClosed()) {
									socketQueue.remove(tcpSocket);
									pendingPackets.add(copyPacket(dgPacket));
									return;
								}
							} else {
								// A missing next socket parks the packet here, while a missing
								// head socket at the top of send drops it.
								pendingPackets.add(copyPacket(dgPacket));
								return;
							}
						}
					}
				}

				// This call's packet goes after all parked packets.
				sendPacket(tcpSocket, dgPacket);
			}
		} else {
			// With no socket queued, this packet is dropped and the connector woken.
			connector.wakeUp();
		}

		if (sentCount > 0 && sentCount % sendingLimit == 0) {

			sentCount = 0;
			connector.wakeUp();


			currentIndex++;

			if (tcpSocket != null) {
				socketQueue.remove(tcpSocket);
			}

		}
	}

	private static DatagramPacket copyPacket(DatagramPacket old){
		// Only the packet's own bytes, from its offset, are copied into a new array, so later
		// changes to the source array don't reach the parked packet.
		return new DatagramPacket(Arrays.copyOfRange(old.getData(), old.getOffset(), old.getOffset() + old.getLength()), old.getLength());
	}

	private void prepareSender(PseudoTlsSocket tcpSocket, int index) {
		if (SIPProvider.alternateMediaAddresses.size() > 0 && sipProvider.mediaId != -1) {
			return;
		}
		// For example, socketCount 4 and index 6 give slot 2.
		int slot = index%socketCount;
		if (receivers[slot] != null && tcpSocket != null) {
			// Leave the sender alone when it already serves this index or the socket is unusable
			if (((SIPProvider.getConfig().enableSocialBypass != 0 && (SIPProvider.getConfig().enableSocialBypass != 1 || sentCount != 0))
					|| receivers[slot].paused == false)
					&& (receivers[slot].streamId == index || tcpSocket == null || tcpSocket.isClosed())) {
				return;
			}
			try {
				// The receiver is shut down first, then bound to the new socket and index.
				receivers[slot].shutdown();
				receivers[slot].setConnection(tcpSocket, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendPacket(PseudoTlsSocket socket, DatagramPacket rtpPacket) throws IOException  {
		try {
			int padLength;
			// Padding length is min + nextInt() % (max - min) when max exceeds min, else min; for
			// example min 8 and max 16 give 8 + r % 8.
			padLength = SIPProvider.getConfig().dialerMaxRandomLength >SIPProvider.getConfig().dialerMinRandomLength? 
					SIPProvider.getConfig().dialerMinRandomLength+RandomUtil.nextInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength):SIPProvider.getConfig().dialerMinRandomLength;

			// With a media id, padLength and the id go into sendFragmentedData; otherwise sendData
			// gets only the bytes.
			if (sipProvider.mediaId != -1) {
				socket.sendFragmentedData(rtpPacket.getData(), rtpPacket.getOffset(), rtpPacket.getLength(), sipProvider.mediaId, padLength);
			} else {
				socket.sendData(rtpPacket.getData(), rtpPacket.getOffset(), rtpPacket.getLength());
			}

			if (SIPProvider.getConfig().enableSocialBypass == 1 && sendingLimit > 0 && SIPProvider.mediaServerAddresses.size() > 1) {
				this.sentCount++;
			}

		} catch (Exception e) {
			// The failed socket is dropped and closed and the packet parked, so it is resent on a
			// later successful send even though the exception is rethrown.
			try {
				socketQueue.remove(socket);
				socket.close();
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}

			connector.wakeUp();
			pendingPackets.add(copyPacket(rtpPacket));

			throw e;
		}

	}


	/**
	 * Opens one PseudoTlsSocket per released wait, queues it when the handshake is done, and
	 * rotates server addresses with attemptCount.
	 */
	private final class TlsConnectorThread extends Thread {

		private boolean running = false;
		private boolean paused = true;
		private boolean connectPending = true;

		int maxSockets = SIPProvider.getConfig().socialMediaSocketCount;
		int connectedCount = 0;
		private int attemptCount = 0;

		public TlsConnectorThread(){
			super("SocketProviderTLS");

			running = true;
			paused = true;

			this.start();
		}

		public void pause() {
			paused = true;
			connectPending = true;
		}

		/** Acts only after pause() (a wakeUp() while paused clears connectPending). */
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
			connectPending = false;
			synchronized (this) {
				notify();
			}
		}

		public final void run() {
			running = true;
			connectedCount = 0;

			int index;
			PseudoTlsSocket tcpSocket;
			while (running) {
				tcpSocket = null;
				// There is no capacity check here, so a full queue blocks in put() instead. It is
				// checked under the lock, so no notify is lost before the wait.
				synchronized(this) {
					if (paused || connectPending || SIPProvider.mediaServerAddresses.size() == 0) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt from terminate() ends the thread.
							break;
						}
					}
				}

				try {
					if (SIPProvider.mediaServerAddresses.size() == 0) {
						Thread.sleep(100);
						continue;
					}


					tcpSocket = new PseudoTlsSocket();
					// Without a media id and with bypass off, the first address is always used;
					// otherwise attemptCount % size picks one, so 2 addresses and attemptCount 3
					// give index 1.
					if (sipProvider.mediaId == -1 &&  SIPProvider.getConfig().enableSocialBypass != 1) {
						tcpSocket.connect(SIPProvider.mediaServerAddresses.get(0), 1000);
					} else {
						tcpSocket.connect(SIPProvider.mediaServerAddresses.get(attemptCount%SIPProvider.mediaServerAddresses.size()), 1000);
					}
					tcpSocket.setSoTimeout(60000);
					tcpSocket.enableTcpNoDelay();

					// Sockets that fail the handshake are closed, not queued, and attemptCount is not
					// advanced.
					if (tcpSocket.isHandshakeDone()) {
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
						// With bypass on, the thread keeps connecting until put blocks. Without
						// bypass, it waits for the next wakeUp.
						if (SIPProvider.getConfig().enableSocialBypass == 1) {

							connectedCount++;
						}else{
							connectPending = true;
						}
						attemptCount++;
					} else {
						tcpSocket.close();
					}


				} catch (Exception e) {
					e.printStackTrace();
					attemptCount++;
					if (tcpSocket != null) {
						try {
							tcpSocket.close();
						} catch (Exception closeError) {
							closeError.printStackTrace();
						}
					}
				}
			}
		}

		public final void terminate() {
			running = false;
			this.interrupt();
		}
	}

	/**
	 * The connector is paused, receivers are shut down with no stream id, and the queued sockets
	 * are closed.
	 */
	public void stop() {
		stopped = true;
		sentCount = 0;

		connector.pause();

		for (int i=0; i < socketCount; i++) {
			if (receivers[i] != null){
				receivers[i].shutdown();
				receivers[i].streamId = -1;
			}
		}

		for (PseudoTlsSocket tcpSocket : socketQueue) {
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
		// Parked packets from before the stop are discarded, so they are never sent on the new
		// sockets.
		pendingPackets.clear();
		currentIndex = 0;
		sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;

		connector.resumeConnecting();

		for (int i=0; i < socketCount; i++) {
			if (receivers[i] != null){
				receivers[i].streamId = -1;
			}
		}
		DebugLog.info();
	}

	/**
	 * The connector thread ends for good, so a later resume() only changes its flags.
	 */
	public void halt() {
		stopped = true;
		connector.terminate();

		for (int i=0; i < socketCount; i++) {
			if (receivers[i] != null){
				receivers[i].shutdown();
				receivers[i].streamId = -1;
			}
		}

		for (PseudoTlsSocket tcpSocket : socketQueue) {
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
