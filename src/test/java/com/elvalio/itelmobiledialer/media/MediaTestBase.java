package com.elvalio.itelmobiledialer.media;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import standin.MediaServerStandIn;

/** Shared set-up of the media transport tests: the sink, the settings they change, clean-up. */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaTestBase {
	protected final SIPProvider provider = SIPProvider.getInstance();
	protected final LinkedBlockingQueue<byte[]> sink = MediaEngine.getInstance(null).received;
	/** Run first in tearDown: stop the managers before the stand-ins hang up. */
	protected final List<Runnable> stops = new ArrayList<>();
	protected final List<MediaServerStandIn> standIns = new ArrayList<>();

	protected interface Sender {
		void send(DatagramPacket packet) throws IOException;
	}

	@Before
	public void clearSink() {
		sink.clear();
	}

	@After
	public void tearDown() {
		stops.forEach(Runnable::run);
		// Receivers of sockets rotated out of a queue keep them open: end them before the hang-up.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TcpReceiverThread) {
				((TcpReceiverThread) thread).shutdown();
			}
		}
		standIns.forEach(MediaServerStandIn::close);
		SIPProvider.mediaServerAddresses.clear();
		provider.rtpHeader = new byte[0];
		provider.rtpHeaderLength = 0;
		provider.mediaEncodeExtension = "";
		provider.paddingMode = 0;
		provider.mediaId = -1;
		provider.dialerMinRandomLength = 0;
		provider.dialerMaxRandomLength = 0;
		provider.socialMediaSocketCount = 4;
		provider.socialPacketSendingLimit = 0;
		provider.maxNumberOfTCPConnection = 1;
		provider.maxNumberOfTLSConnection = 1;
		provider.enableSocialBypass = 0;
		provider.duMediaDomain.clear();
		NetworkLogSharingManager.sharing = false;
	}

	/** Makes the stand-in the one media server. */
	protected MediaServerStandIn serve(MediaServerStandIn standIn) {
		standIns.add(standIn);
		SIPProvider.mediaServerAddresses.clear();
		SIPProvider.mediaServerAddresses.add(standIn.address());
		return standIn;
	}

	/** A 172-byte RTP packet: version byte, then bytes tag, tag + 1, ... */
	protected static byte[] rtp(int tag) {
		byte[] packet = new byte[172];
		for (int i = 1; i < packet.length; i++) {
			packet[i] = (byte) (tag + i);
		}
		packet[0] = (byte) 0x80;
		return packet;
	}

	/** Sends copies of packet (one each 50 ms) until a packet reaches the sink; returns that one. */
	protected byte[] roundTrip(Sender sender, byte[] packet) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			send(sender, packet);
			byte[] received = sink.poll(50, MILLISECONDS);
			if (received != null) {
				return received;
			}
		}
		fail("nothing came back");
		return null;
	}

	/** Sends a copy of packet; a failed write is the manager's to handle, as its callers' is. */
	protected static void send(Sender sender, byte[] packet) {
		try {
			sender.send(new DatagramPacket(packet.clone(), packet.length));
		} catch (IOException e) {
			// Dropped or parked by the manager.
		}
	}

	/** The received packet carries the sent packet's payload, past the RTP header bytes. */
	protected void assertPayload(byte[] sent, byte[] received) {
		int header = provider.rtpHeaderLength;
		assertArrayEquals(Arrays.copyOfRange(sent, header, sent.length),
				Arrays.copyOfRange(received, header, received.length));
	}

	/**
	 * The stand-in hangs up: no packet reaches the sink, the next packet finds the socket closed
	 * and is parked (or dropped), a new connection is dialled, the receiver follows it and a parked
	 * packet goes out before the next one.
	 */
	protected void assertRedial(MediaServerStandIn standIn, Sender sender, boolean parks) throws Exception {
		byte[] first = rtp(1), parked = rtp(2), next = rtp(3);
		assertPayload(first, roundTrip(sender, first));
		Thread.sleep(100);
		sink.clear();
		standIn.dropConnections();
		Thread.sleep(300);
		assertEquals("packets after the hang-up", 0, sink.size());
		send(sender, parked);
		byte[] received = roundTrip(sender, next);
		if (parks) {
			assertPayload(parked, received);
			received = sink.poll(5, SECONDS);
		}
		assertPayload(next, received);
		assertTrue("redialled", standIn.connections.get() >= 2);
	}
}
