package com.elvalio.itelmobiledialer.media;

import java.net.DatagramPacket;

/**
 * Takes the media packets that the receive threads read.
 */
public interface MediaPacketSink {
	void receive(DatagramPacket packet);
}
