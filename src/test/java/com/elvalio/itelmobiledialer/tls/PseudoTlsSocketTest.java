package com.elvalio.itelmobiledialer.tls;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import standin.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class PseudoTlsSocketTest {
	@Test
	public void recordsCarryTypeVersionAndLength() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PseudoTlsSocket.writeRecord(out, PseudoTlsSocket.APPLICATION_DATA, "xabc".getBytes(), 1, 3);
		PseudoTlsSocket.writeRecord(out, PseudoTlsSocket.HANDSHAKE, new byte[300], 0, 300);
		byte[] wire = out.toByteArray();
		assertArrayEquals(new byte[] {0x17, 3, 3, 0, 3, 'a', 'b', 'c'}, Arrays.copyOf(wire, 8));
		ByteArrayInputStream in = new ByteArrayInputStream(wire);
		byte[] buf = new byte[2000];
		assertArrayEquals(new int[] {PseudoTlsSocket.APPLICATION_DATA, 3}, PseudoTlsSocket.readRecord(in, buf));
		assertArrayEquals(new int[] {PseudoTlsSocket.HANDSHAKE, 300}, PseudoTlsSocket.readRecord(in, buf));
		assertThrows(EOFException.class, () -> PseudoTlsSocket.readRecord(new ByteArrayInputStream(Arrays.copyOf(wire, 7)), buf));
	}

	@Test
	public void paddedRecordsGiveBackOnlyTheData() throws Exception {
		try (SwitchStandIn standIn = SwitchStandIn.pseudoTls()) {
			PseudoTlsSocket socket = new PseudoTlsSocket();
			socket.connect(new InetSocketAddress("127.0.0.1", standIn.port()), 2000);
			assertTrue(socket.isHandshakeDone());
			socket.sendFragmentedData("-media-".getBytes(), 1, 5, 0x1234, 9);
			byte[] body = standIn.received.poll(10, SECONDS);
			assertEquals(4 + 5 + 9, body.length);
			assertArrayEquals(new byte[] {0x12, 0x34, 0, 9, 'm', 'e', 'd', 'i', 'a'}, Arrays.copyOf(body, 9));
			byte[] buf = new byte[2000];
			assertEquals("media", new String(buf, 0, socket.readPaddedRecord(buf)));
			socket.close();
		}
	}
}
