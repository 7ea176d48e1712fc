package com.elvalio.itelmobiledialer.media;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestTls;
import com.elvalio.itelmobiledialer.media.receiver.TlsReceiverThread;
import com.elvalio.itelmobiledialer.media.socket.TlsMediaSocketManager;
import com.elvalio.itelmobiledialer.media.socket.TlsMediaSocketManager2;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import standin.MediaServerStandIn;

/** Media over pseudo-TLS (TlsMediaSocketManager) and TLS (TlsMediaSocketManager2). */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaTlsTest extends MediaTestBase {
	private MediaServerStandIn tls;

	@Before
	public void setUp() throws Exception {
		tls = MediaServerStandIn.tls(TestTls.serverContext());
		standIns.add(tls);
		provider.duMediaDomain.add("localhost");
	}

	/** PseudoTlsSocket records to UdpReceiverThread, without and with a media id (padded). */
	@Test
	public void tlsMediaSocketManagerCarriesMediaOverPseudoTls() throws Exception {
		serve(MediaServerStandIn.pseudoTls());
		provider.rtpHeaderLength = 12;
		provider.dialerMaxRandomLength = 9;
		for (int mediaId : new int[] {-1, 300}) {
			provider.mediaId = mediaId;
			provider.paddingMode = mediaId == -1 ? 0 : 1;
			TlsMediaSocketManager manager = new TlsMediaSocketManager(provider);
			manager.resume();
			byte[] packet = rtp(mediaId);
			assertPayload(packet, roundTrip(manager::send, packet));
			manager.halt();
			sink.clear();
		}
	}

	/** Tls.Connection framing to TlsReceiverThread, without and with a media id (padded). */
	@Test
	public void tlsMediaSocketManager2CarriesMediaOverTls() throws Exception {
		serve(tls);
		provider.rtpHeader = new byte[] {(byte) 0x80, 8};
		provider.rtpHeaderLength = 12;
		provider.dialerMaxRandomLength = 9;
		for (int mediaId : new int[] {-1, 300}) {
			provider.mediaId = mediaId;
			provider.paddingMode = mediaId == -1 ? 0 : 1;
			TlsMediaSocketManager2 manager = new TlsMediaSocketManager2(provider);
			manager.resume();
			byte[] packet = rtp(mediaId);
			byte[] received = roundTrip(manager::sendMediaPacket, packet);
			assertPayload(packet, received);
			assertEquals(8, received[1]);
			manager.disconnect();
			sink.clear();
		}
	}

	/** A refused hello leaves nothing queued: once a server answers, packets flow at once. */
	@Test
	public void connectionThatFailsItsHandshakeIsNotQueued() throws Exception {
		MediaServerStandIn refusing = serve(MediaServerStandIn.refusing());
		TlsMediaSocketManager pseudoTls = new TlsMediaSocketManager(provider);
		stops.add(pseudoTls::halt);
		pseudoTls.resume();
		assertNotQueued(refusing, pseudoTls::send, MediaServerStandIn.pseudoTls());

		refusing = serve(MediaServerStandIn.refusing());
		TlsMediaSocketManager2 manager2 = new TlsMediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		manager2.resume();
		assertNotQueued(refusing, manager2::sendMediaPacket, tls);
	}

	private void assertNotQueued(MediaServerStandIn refusing, Sender sender, MediaServerStandIn answering)
			throws Exception {
		byte[] packet = rtp(6);
		long end = System.currentTimeMillis() + 5000;
		while (refusing.connections.get() < 2 && System.currentTimeMillis() < end) {
			send(sender, packet);
			Thread.sleep(20);
		}
		assertTrue("hellos refused", refusing.connections.get() >= 2);
		assertEquals(0, sink.size());
		serve(answering);
		assertPayload(packet, roundTrip(sender, packet));
	}

	/**
	 * The server hangs up: the closed connection is dropped, the packet parked and sent first on a
	 * new one, with its own bytes though the caller reuses its buffer and sends from an offset.
	 */
	@Test
	public void closedConnectionIsDroppedAndItsPacketParked() throws Exception {
		MediaServerStandIn pseudoTlsServer = serve(MediaServerStandIn.pseudoTls());
		TlsMediaSocketManager pseudoTls = new TlsMediaSocketManager(provider);
		stops.add(pseudoTls::halt);
		pseudoTls.resume();
		assertRedial(pseudoTlsServer, reusingBuffer(pseudoTls::send), true);

		serve(tls);
		TlsMediaSocketManager2 manager2 = new TlsMediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		manager2.resume();
		assertRedial(tls, reusingBuffer(manager2::sendMediaPacket), true);
	}

	/**
	 * With a sending limit of one, a rotation while parked packets go out finds no connection, as
	 * the other server refuses: the rest stay parked and go out first once a server answers.
	 */
	@Test
	public void rotationToNoConnectionKeepsTheParkedPackets() throws Exception {
		provider.socialPacketSendingLimit = 1;
		MediaServerStandIn refusing = MediaServerStandIn.refusing();
		standIns.add(refusing);
		// TlsMediaSocketManager parks a packet when the server hangs up, then dials again.
		MediaServerStandIn pseudoTlsServer = serve(MediaServerStandIn.pseudoTls());
		TlsMediaSocketManager pseudoTls = new TlsMediaSocketManager(provider);
		stops.add(pseudoTls::halt);
		pseudoTls.resume();
		assertPayload(rtp(1), roundTrip(pseudoTls::send, rtp(1)));
		pseudoTlsServer.dropConnections();
		Thread.sleep(300);
		// Parked at the closed socket; the next, dropped for want of a socket, has a new one dialled.
		send(pseudoTls::send, rtp(2));
		send(pseudoTls::send, rtp(2));
		for (long end = System.currentTimeMillis() + 5000; pseudoTlsServer.connections.get() < 2
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		provider.enableSocialBypass = 1;
		SIPProvider.mediaServerAddresses.set(0, refusing.address());
		SIPProvider.mediaServerAddresses.add(refusing.address());
		send(pseudoTls::send, rtp(3));
		assertPayload(rtp(2), sink.poll(5, SECONDS));
		assertSentFirst(3, pseudoTlsServer, pseudoTls::send);
		pseudoTls.halt();
		Thread.sleep(100);
		sink.clear();

		// TlsMediaSocketManager2 parks the packets sent before any connection.
		SIPProvider.mediaServerAddresses.replaceAll(address -> refusing.address());
		TlsMediaSocketManager2 manager2 = new TlsMediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		manager2.resume();
		for (int tag = 1; tag <= 3; tag++) {
			send(manager2::sendMediaPacket, rtp(tag));
		}
		SIPProvider.mediaServerAddresses.set(0, tls.address());
		assertPayload(rtp(1), roundTrip(manager2::sendMediaPacket, rtp(4)));
		assertSentFirst(2, tls, manager2::sendMediaPacket);
	}

	/** Lets the connector reach server: the oldest parked packet comes back first. */
	private void assertSentFirst(int tag, MediaServerStandIn server, Sender sender) throws Exception {
		SIPProvider.mediaServerAddresses.replaceAll(address -> server.address());
		assertPayload(rtp(tag), roundTrip(sender, rtp(9)));
	}

	/** A server that accepts but never answers: each socket whose set-up fails is closed. */
	@Test
	public void socketWhoseSetUpFailsIsClosed() throws Exception {
		TlsMediaSocketManager pseudoTls = new TlsMediaSocketManager(provider);
		stops.add(pseudoTls::halt);
		// The hello gets no answer in its second.
		assertClosedByClient(pseudoTls::resume, pseudoTls::send);
		pseudoTls.halt();

		// No media domain to name in the handshake.
		provider.duMediaDomain.clear();
		TlsMediaSocketManager2 manager2 = new TlsMediaSocketManager2(provider);
		stops.add(manager2::disconnect);
		assertClosedByClient(manager2::resume, manager2::sendMediaPacket);
	}

	private static void assertClosedByClient(Runnable resume, Sender sender) throws IOException {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			SIPProvider.mediaServerAddresses.clear();
			SIPProvider.mediaServerAddresses.add(new InetSocketAddress("127.0.0.1", silent.getLocalPort()));
			resume.run();
			send(sender, rtp(1));
			try (Socket socket = silent.accept()) {
				socket.setSoTimeout(5000);
				while (socket.getInputStream().read() != -1) {
					// The hello, if any; a socket left open ends in SocketTimeoutException.
				}
			}
		}
	}

	private static Sender reusingBuffer(Sender sender) {
		byte[] buffer = new byte[400];
		return packet -> {
			System.arraycopy(packet.getData(), 0, buffer, 5, packet.getLength());
			sender.send(new DatagramPacket(buffer, 5, packet.getLength()));
		};
	}

	/** While network logs are shared TlsMediaSocketManager2 drops packets: none is parked for later. */
	@Test
	public void packetsAreDroppedWhileLogsAreShared() throws Exception {
		serve(tls);
		TlsMediaSocketManager2 manager = new TlsMediaSocketManager2(provider);
		stops.add(manager::disconnect);
		manager.resume();
		byte[] dropped = rtp(7), sent = rtp(8);
		assertPayload(dropped, roundTrip(manager::sendMediaPacket, dropped));
		Thread.sleep(100);
		sink.clear();
		int frames = tls.frameConnections.size();
		NetworkLogSharingManager.sharing = true;
		send(manager::sendMediaPacket, dropped);
		NetworkLogSharingManager.sharing = false;
		send(manager::sendMediaPacket, sent);
		assertPayload(sent, sink.poll(5, SECONDS));
		Thread.sleep(100);
		assertEquals(frames + 1, tls.frameConnections.size());
		assertEquals(0, sink.size());
	}

	/** Sent a record a byte, a frame reaches the sink whole: a read may bring one of its two length bytes. */
	@Test
	public void tlsReceiverReadsAFrameSentARecordAByte() throws Exception {
		provider.rtpHeaderLength = 12;
		byte[] packet = rtp(9);
		ByteBuffer frame = ByteBuffer.allocate(174).put(packet, 0, 12).putShort((short) 160).put(packet, 12, 160);
		MediaServerStandIn cut = serve(MediaServerStandIn.cut(TestTls.serverContext(), frame.array()));
		TlsReceiverThread receiver = new TlsReceiverThread(provider, MediaEngine.getInstance(provider), provider.mediaReceiver);
		receiver.start();
		Connection connection = new Connection();
		connection.connect(cut.address());
		receiver.setConnection(connection, 0);
		assertArrayEquals(packet, sink.poll(5, SECONDS));
		receiver.shutdown();
	}
}
