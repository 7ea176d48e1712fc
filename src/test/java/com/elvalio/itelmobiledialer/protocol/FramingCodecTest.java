package com.elvalio.itelmobiledialer.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

/** The stream and datagram framings the transports write and their receive threads read back. */
@RunWith(RobolectricTestRunner.class)
public class FramingCodecTest {
	private static byte[] payload(int length) {
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++) {
			payload[i] = (byte) (i * 7 + 0x80);
		}
		return payload;
	}

	@Test
	public void httpMessagesAreReadByContentLength() throws Exception {
		byte[] buf = Arrays.copyOf(payload(300), 500);
		int length = HttpEncoder.encode(buf, 300);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(buf, 0, length);
		stream.write("HTTP/1.1 200 OK\r\nServer: x\r\ncontent-length: 2\r\n\r\nok".getBytes());
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		byte[] body = new byte[2000];
		assertArrayEquals(payload(300), Arrays.copyOf(body, HttpEncoder.readPacket(in, body)));
		assertEquals("ok", new String(body, 0, HttpEncoder.readPacket(in, body)));
	}

	@Test
	public void httpMessageCutShortThrows() {
		byte[] body = new byte[2000];
		assertThrows(EOFException.class, () -> HttpEncoder.readPacket(new ByteArrayInputStream("POST / HTTP/1.1\r\nContent-Le".getBytes()), body));
		assertThrows(EOFException.class, () -> HttpEncoder.readPacket(new ByteArrayInputStream("X\r\nContent-Length: 5\r\n\r\nab".getBytes()), body));
	}

	@Test
	public void publishPacketsRoundTripWithOneAndTwoByteLengths() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int length : new int[] {5, 200}) {
			ByteArray msg = new ByteArray(10).append(payload(length), 0, length);
			int encoded = PacketEncoder.encode(msg);
			// type, remaining length (1 or 2 bytes), 2-byte topic length, 1-letter topic, payload
			assertEquals(length + (length > 127 ? 6 : 5), encoded);
			assertEquals(0x30, msg.arr[msg.offset]);
			stream.write(msg.arr, msg.offset, encoded);
		}
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		byte[] buf = new byte[2000];
		assertArrayEquals(payload(5), Arrays.copyOfRange(buf, 3, 3 + PacketEncoder.readPacket(in, buf, 3)));
		assertArrayEquals(payload(200), Arrays.copyOf(buf, PacketEncoder.readPacket(in, buf, 0)));
		assertThrows(EOFException.class, () -> PacketEncoder.readPacket(new ByteArrayInputStream(new byte[] {0x30, 9, 0, 1, 's', 1}), buf, 0));
	}

	@Test
	public void binaryPacketsArePaddedToEightAndReadBack() throws Exception {
		MediaPacketBuilder builder = new MediaPacketBuilder();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int length = 0; length < 20; length++) {
			byte[] buf = Arrays.copyOf(payload(length), length + 16);
			int encoded = builder.encode(buf, 0, length);
			int padding = buf[4];
			assertEquals(0, encoded % 8);
			assertTrue(padding >= 4 && padding < 12);
			assertEquals(encoded - 4, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
			stream.write(buf, 0, encoded);
		}
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		byte[] buf = new byte[2000];
		for (int length = 0; length < 20; length++) {
			assertArrayEquals(payload(length), Arrays.copyOf(buf, builder.readPacket(in, buf)));
		}
		assertThrows(EOFException.class, () -> builder.readPacket(in, buf));
	}

	@Test
	public void quicPacketsShareTheHelloConnectionIdAndCount() {
		PacketBuilder client = new PacketBuilder();
		client.reset();
		byte[] hello = new byte[4096];
		assertEquals(1200, client.buildClientHello(hello));
		assertEquals(0xc0, hello[0] & 0xc0);
		byte[] first = Arrays.copyOf(payload(30), 60);
		byte[] second = Arrays.copyOf(payload(30), 60);
		assertEquals(41, client.encode(first, 0, 30));
		client.encode(second, 0, 30);
		assertEquals(0x40, first[0] & 0xc0);
		assertArrayEquals(Arrays.copyOfRange(hello, 6, 14), Arrays.copyOfRange(first, 1, 9));
		assertEquals(0, first[10]);
		assertEquals(1, second[10]);
		// decode keeps no state: any builder strips the short header
		assertEquals(30, new PacketBuilder().decode(second, 0, 41));
		assertArrayEquals(payload(30), Arrays.copyOf(second, 30));
		client.reset();
		byte[] third = new byte[60];
		client.encode(third, 0, 10);
		assertEquals(0, third[10]);
	}
}
