package com.elvalio.itelmobiledialer.media;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.media.receiver.SocketReceiverThread;

import org.junit.Test;

import standin.MediaServerStandIn;

/** Media polled a connection per packet. */
public class SocketReceiverThreadTest extends MediaTestBase {

	/**
	 * Idle until a caller clears finished and notifies it; then each pass connects, reads one
	 * ByteEncoder-framed packet (RTP header kept; padded form in padding mode) and hands it on.
	 */
	@Test
	public void pollsOnePacketPerConnectionOnceNotified() throws Exception {
		provider.rtpHeaderLength = 12;
		for (int paddingMode : new int[] {0, 1}) {
			provider.paddingMode = paddingMode;
			byte[] packet = rtp(paddingMode);
			MediaServerStandIn standIn = serve(MediaServerStandIn.polled(packet));
			SocketReceiverThread receiver =
					new SocketReceiverThread(provider, MediaEngine.getInstance(provider), provider.mediaReceiver);
			receiver.start();
			Thread.sleep(100);
			assertEquals(0, standIn.connections.get());
			synchronized (receiver) {
				receiver.finished = false;
				receiver.notify();
			}
			byte[] received = sink.poll(5, SECONDS);
			receiver.finished = true;
			assertArrayEquals(packet, received);
			Thread.sleep(100);
			standIn.close();
			sink.clear();
		}
	}
}
