package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SIPProvider's header codec, which the receive threads apply when headerLength > 0. */
@RunWith(RobolectricTestRunner.class)
public class HeaderCodecTest {
	@After
	public void tearDown() {
		SIPProvider.getInstance().headerLength = 0;
	}

	@Test
	public void decodePacketKeepsTheContentWithoutLengthOrPadding() {
		ByteArray packet = new ByteArray(4).append("x".repeat(300));
		SIPProvider.encodePacket(packet);
		assertEquals(302, packet.length);
		assertEquals(1, packet.arr[0]);
		assertEquals(44, packet.arr[1]);
		packet.append("padding");
		SIPProvider.decodePacket(packet);
		assertEquals("x".repeat(300), packet.toString());
	}

	@Test
	public void removeHeaderDropsHeaderLengthBytes() {
		SIPProvider.getInstance().headerLength = 3;
		ByteArray packet = new ByteArray(10).append("HDRSIP/2.0");
		SIPProvider.removeHeader(packet);
		assertEquals("SIP/2.0", packet.toString());
	}
}
