package com.elvalio.itelmobiledialer;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.socket.SocketManager;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.MediaServerStandIn;
import standin.SwitchStandIn;

/**
 * The transport library in short: SIPProvider pointed at the stand-in switch and media server, one
 * packet sent through a signalling and a media socket manager, and what came back printed.
 * Run: mvn -q test -Dtest=TransportExample
 */
@RunWith(RobolectricTestRunner.class)
public class TransportExample {

	@Test
	public void run() throws Exception {
		SIPProvider provider = SIPProvider.getInstance();
		SwitchStandIn sipSwitch = SwitchStandIn.tcp();
		MediaServerStandIn mediaServer = MediaServerStandIn.tcp();
		// Signalling goes to SWITCH_PORT + 1; media to the media server addresses.
		provider.SWITCH_PORT = sipSwitch.port() - 1;
		provider.currentSignalingProtocol = new ProtocolInfo("", "127.0.0.1:" + sipSwitch.port());
		provider.rtpHeaderLength = 12;
		SIPProvider.mediaServerAddresses.add(mediaServer.address());

		SocketManager signalling = new SocketManager(provider);
		com.elvalio.itelmobiledialer.media.socket.SocketManager media = new com.elvalio.itelmobiledialer.media.socket.SocketManager(provider);
		signalling.resume();
		media.resume();
		byte[] reply = null;
		byte[] echoed = null;
		byte[] rtp = new byte[12 + 160];
		rtp[12] = 42;
		// Sends are dropped until a connection is queued, so each is repeated until its answer comes.
		for (int i = 0; i < 50 && (reply == null || echoed == null); i++) {
			if (reply == null) {
				signalling.send(new ByteArray().append("REGISTER sip:demo@127.0.0.1 SIP/2.0\r\n"));
				reply = provider.incoming.poll(100, TimeUnit.MILLISECONDS);
			}
			if (echoed == null) {
				media.send(new DatagramPacket(rtp, rtp.length));
				echoed = MediaEngine.getInstance(provider).received.poll(100, TimeUnit.MILLISECONDS);
			}
		}
		System.out.println("Signalling reply: " + (reply == null ? "none" : new String(reply).trim()));
		System.out.println("Media reply: " + (echoed == null ? "none" : echoed.length + " bytes, payload "
				+ (Arrays.equals(Arrays.copyOfRange(echoed, 12, echoed.length), Arrays.copyOfRange(rtp, 12, rtp.length)) ? "intact" : "changed")));
		signalling.stop();
		media.stop();
		sipSwitch.close();
		mediaServer.close();
	}
}
