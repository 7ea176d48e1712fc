package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.media.receiver.TlsReceiverThread;
import com.elvalio.itelmobiledialer.media.receiver.UdpReceiverThread;
import com.elvalio.itelmobiledialer.media.socket.MediaSocketManager2;
import com.elvalio.itelmobiledialer.media.socket.SocketManager;
import com.elvalio.itelmobiledialer.media.socket.TcpMediaSocketManager;
import com.elvalio.itelmobiledialer.media.socket.TlsMediaSocketManager;
import com.elvalio.itelmobiledialer.media.socket.TlsMediaSocketManager2;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;

import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.MediaServerStandIn;

/** Media over TCP through SocketManager, TcpMediaSocketManager, MediaSocketManager2. */
public class MediaTcpTest extends MediaTestBase {

	/** Plain framing, 508 and 504, each without and with a media id (and padding). */
	@Test
	public void socketManagerCarriesMediaPlain508And504() throws Exception {
		serve(MediaServerStandIn.tcp());
		provider.rtpHeader = new byte[] {(byte) 0x80, 8};
		provider.rtpHeaderLength = 12;
		provider.dialerMinRandomLength = 5;
		provider.dialerMaxRandomLength = 20;
		for (String extension : new String[] {"", "508", "504"}) {
			for (int mediaId : new int[] {-1, 300}) {
				provider.mediaEncodeExtension = extension;
				provider.mediaId = mediaId;
				provider.paddingMode = mediaId == -1 ? 0 : 1;
				SocketManager manager = new SocketManager(provider);
				manager.resume();
				byte[] packet = rtp(mediaId);
				assertPayload(packet, roundTrip(manager::send, packet));
				manager.stop();
				sink.clear();
			}
		}
	}

	/** PacketEncoder framing (507), without and with a media id (and padding). */
	@Test
	public void tcpMediaSocketManagerCarriesMediaThroughPacketEncoder() throws Exception {
		serve(MediaServerStandIn.packetEncoder());
		provider.mediaEncodeExtension = "507";
		carriesWithAndWithoutMediaId();
	}

	/** MediaPacketBuilder framing (505); without a media id the packet is not sent empty. */
	@Test
	public void mediaSocketManager2CarriesMediaThroughMediaPacketBuilder() throws Exception {
		serve(MediaServerStandIn.ssh());
		provider.mediaEncodeExtension = "505";
		provider.rtpHeaderLength = 12;
		provider.dialerMaxRandomLength = 9;
		for (int mediaId : new int[] {-1, 300}) {
			provider.mediaId = mediaId;
			provider.paddingMode = mediaId == -1 ? 0 : 1;
			MediaSocketManager2 manager = new MediaSocketManager2(provider);
			manager.resume();
			byte[] packet = rtp(mediaId);
			assertPayload(packet, roundTrip(manager::sendMediaPacket, packet));
			manager.disconnect();
			sink.clear();
		}
	}

	/** 507 replies carry RTP header bytes: the receiver keeps them and copies the payload after them. */
	@Test
	public void packetEncoderRepliesKeepTheRtpHeader() throws Exception {
		serve(MediaServerStandIn.packetEncoder());
		provider.mediaEncodeExtension = "507";
		provider.rtpHeader = new byte[] {(byte) 0x80, 8};
		provider.rtpHeaderLength = 12;
		carriesWithAndWithoutMediaId();
	}

	private void carriesWithAndWithoutMediaId() throws Exception {
		provider.dialerMaxRandomLength = 9;
		for (int mediaId : new int[] {-1, 300}) {
			provider.mediaId = mediaId;
			provider.paddingMode = mediaId == -1 ? 0 : 1;
			TcpMediaSocketManager manager = new TcpMediaSocketManager(provider);
			manager.resume();
			byte[] packet = rtp(mediaId);
			byte[] received = roundTrip(manager::send, packet);
			assertPayload(packet, received);
			if (provider.rtpHeaderLength > 0) {
				assertEquals(provider.rtpHeader[1], received[1]);
			}
			manager.halt();
			sink.clear();
		}
	}

	/** socialMediaSocketCount is clamped to 4..25; SocketManager and TcpMediaSocketManager double 10 or less. */
	@Test
	public void receiverCountIsClamped() {
		int[][] counts = {{3, 8, 4}, {12, 12, 12}, {30, 25, 25}};
		for (int[] count : counts) {
			provider.socialMediaSocketCount = count[0];
			// Threads of earlier tests may still be ending, so only threads started here count.
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			stops.add(new SocketManager(provider)::stop);
			assertEquals(count[1], started(TcpReceiverThread.class, before));
			stops.add(new TcpMediaSocketManager(provider)::halt);
			assertEquals(2 * count[1], started(TcpReceiverThread.class, before));
			stops.add(new MediaSocketManager2(provider)::disconnect);
			assertEquals(2 * count[1] + count[2], started(TcpReceiverThread.class, before));
			stops.add(new TlsMediaSocketManager(provider)::halt);
			assertEquals(count[2], started(UdpReceiverThread.class, before));
			stops.add(new TlsMediaSocketManager2(provider)::disconnect);
			assertEquals(count[2], started(TlsReceiverThread.class, before));
		}
	}

	private static int started(Class<? extends Thread> type, Set<Thread> before) {
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> type.isInstance(t) && !before.contains(t)).count();
	}

	/** In bypass mode a connection carries sendingLimit packets, then the next one takes over. */
	@Test
	public void bypassRotatesConnectionsAfterTheSendingLimit() throws Exception {
		provider.enableSocialBypass = 1;
		provider.socialPacketSendingLimit = 2;
		MediaServerStandIn tcp = serve(MediaServerStandIn.tcp());
		SocketManager socketManager = new SocketManager(provider);
		stops.add(socketManager::stop);
		assertRotates(tcp, socketManager::send, socketManager::resume);

		MediaServerStandIn packetEncoder = serve(MediaServerStandIn.packetEncoder());
		provider.mediaEncodeExtension = "507";
		TcpMediaSocketManager tcpManager = new TcpMediaSocketManager(provider);
		stops.add(tcpManager::halt);
		assertRotates(packetEncoder, tcpManager::send, tcpManager::resume);

		// MediaSocketManager2 counts packets only with more than one media server.
		MediaServerStandIn ssh = serve(MediaServerStandIn.ssh());
		SIPProvider.mediaServerAddresses.add(ssh.address());
		provider.mediaEncodeExtension = "505";
		MediaSocketManager2 manager2 = new MediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		assertRotates(ssh, manager2::sendMediaPacket, manager2::resume);
	}

	private void assertRotates(MediaServerStandIn standIn, Sender sender, Runnable resume) throws Exception {
		resume.run();
		byte[] packet = rtp(5);
		for (int i = 0; i < 6; i++) {
			assertPayload(packet, roundTrip(sender, packet));
		}
		Map<Integer, Integer> perConnection = new HashMap<>();
		standIn.frameConnections.forEach(connection -> perConnection.merge(connection, 1, Integer::sum));
		assertTrue(perConnection.toString(), perConnection.size() >= 3);
		assertTrue(perConnection.toString(), perConnection.values().stream().allMatch(frames -> frames <= 2));
	}

	/**
	 * The server hangs up: no empty packets reach the sink, the closed socket is dropped, a new one
	 * is dialled and the receiver follows it; the others send their parked packet first.
	 */
	@Test
	public void closedSocketIsDroppedAndRedialled() throws Exception {
		MediaServerStandIn tcp = serve(MediaServerStandIn.tcp());
		SocketManager socketManager = new SocketManager(provider);
		stops.add(socketManager::stop);
		socketManager.resume();
		assertRedial(tcp, socketManager::send, false);

		MediaServerStandIn packetEncoder = serve(MediaServerStandIn.packetEncoder());
		provider.mediaEncodeExtension = "507";
		TcpMediaSocketManager tcpManager = new TcpMediaSocketManager(provider);
		stops.add(tcpManager::halt);
		tcpManager.resume();
		assertRedial(packetEncoder, tcpManager::send, true);

		MediaServerStandIn ssh = serve(MediaServerStandIn.ssh());
		provider.mediaEncodeExtension = "505";
		MediaSocketManager2 manager2 = new MediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		manager2.resume();
		assertRedial(ssh, manager2::sendMediaPacket, true);
	}

	/** SocketManager dials nothing while paused, whatever wakes it, and none after stop(). */
	@Test
	public void socketManagerDialsNothingWhilePausedOrStopped() throws Exception {
		MediaServerStandIn tcp = serve(MediaServerStandIn.tcp());
		SocketManager manager = new SocketManager(provider);
		stops.add(manager::stop);
		byte[] packet = rtp(1);
		manager.resume();
		assertPayload(packet, roundTrip(manager::send, packet));
		int dialled = settled(tcp);
		manager.pause();
		send(manager::send, packet);
		assertEquals(dialled, settled(tcp));
		manager.resume();
		assertPayload(packet, roundTrip(manager::send, packet));
		dialled = settled(tcp);
		manager.stop();
		assertEquals(dialled, settled(tcp));
	}

	private static int settled(MediaServerStandIn standIn) throws InterruptedException {
		Thread.sleep(300);
		return standIn.connections.get();
	}

	/** A failed handshake's connection is closed; MediaSocketManager2 then tries the next server. */
	@Test
	public void failedHandshakeIsClosedAndRetried() throws Exception {
		MediaServerStandIn rejecting = serve(MediaServerStandIn.rejecting());
		provider.mediaEncodeExtension = "507";
		TcpMediaSocketManager tcpManager = new TcpMediaSocketManager(provider);
		stops.add(tcpManager::halt);
		tcpManager.resume();
		while (rejecting.connections.get() < 3) {
			Thread.sleep(10);
		}
		tcpManager.halt();
		for (int i = 0; i < 100 && rejecting.open() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, rejecting.open());

		serve(MediaServerStandIn.ssh());
		SIPProvider.mediaServerAddresses.add(0, rejecting.address());
		provider.mediaEncodeExtension = "505";
		provider.mediaId = 300;
		provider.paddingMode = 1;
		MediaSocketManager2 manager2 = new MediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		manager2.resume();
		byte[] packet = rtp(300);
		assertPayload(packet, roundTrip(manager2::sendMediaPacket, packet));
	}

	/** The server hangs up inside a frame too long for the buffer: the receiver stops skipping it and idles. */
	@Test
	public void hangUpInsideALongFrameIdlesTheReceiver() throws Exception {
		MediaServerStandIn cut = serve(MediaServerStandIn.cut(null, new byte[] {7, (byte) 208, 1, 2, 3}));
		TcpReceiverThread receiver = new TcpReceiverThread(provider, MediaEngine.getInstance(provider), provider.mediaReceiver);
		receiver.start();
		Socket socket = new Socket();
		socket.connect(cut.address());
		receiver.setSocket(socket, 0);
		for (int i = 0; i < 100 && !receiver.idle; i++) {
			Thread.sleep(20);
		}
		assertTrue("idle", receiver.idle);
	}
}
