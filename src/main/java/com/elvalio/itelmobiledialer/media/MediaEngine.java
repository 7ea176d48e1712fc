package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one media engine. As the packet sink it keeps a copy of every received media packet, in
 * order, for the audio side to take.
 */
public final class MediaEngine implements MediaPacketSink {
	private static MediaEngine instance;

	public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

	private MediaEngine() {
	}

	public static synchronized MediaEngine getInstance(SIPProvider provider) {
		if (instance == null) {
			instance = new MediaEngine();
		}
		return instance;
	}

	@Override
	public void receive(DatagramPacket packet) {
		received.add(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
	}

	/** Called by a receive loop while media is suspended: waits briefly instead of spinning. */
	public void handleSuspended() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt is a wake-up for the receive loops, which recheck their state.
		}
	}
}
