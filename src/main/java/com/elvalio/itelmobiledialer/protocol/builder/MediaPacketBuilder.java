package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * SSH-looking framing: identification lines are exchanged, then each packet is a binary packet of
 * 4-byte length, 1-byte padding length, payload and random padding to a multiple of 8 bytes.
 */
public final class MediaPacketBuilder {
	static final String IDENTIFICATION = "SSH-2.0-";

	/** Sends the client identification and reads the server's; true when it is an SSH-2.0 one. */
	public final boolean handshake(Socket socket) throws IOException {
		socket.getOutputStream().write((IDENTIFICATION + "Dialer\r\n").getBytes());
		socket.getOutputStream().flush();
		return readLine(socket.getInputStream()).startsWith(IDENTIFICATION);
	}

	/** Reads one line, without its line end. */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("Stream closed in identification line");
			}
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}

	/**
	 * Rewrites buf[off .. off + len) in place, from off, as one binary packet; returns its length.
	 * buf must have room for 5 header bytes and up to 11 padding bytes more.
	 */
	public final int encode(byte[] buf, int off, int len) {
		int padding = 8 - (len + 5) % 8;
		if (padding < 4) {
			padding += 8;
		}
		int packetLength = 1 + len + padding;
		System.arraycopy(buf, off, buf, off + 5, len);
		buf[off] = (byte) (packetLength >> 24);
		buf[off + 1] = (byte) (packetLength >> 16);
		buf[off + 2] = (byte) (packetLength >> 8);
		buf[off + 3] = (byte) packetLength;
		buf[off + 4] = (byte) padding;
		for (int i = 0; i < padding; i++) {
			buf[off + 5 + len + i] = (byte) RandomUtil.nextInt();
		}
		return 4 + packetLength;
	}

	/** Reads one binary packet and puts its payload at the start of buf; returns the payload length. */
	public final int readPacket(InputStream in, byte[] buf) throws IOException {
		byte[] head = new byte[5];
		HttpEncoder.readFully(in, head, 0, 5);
		int packetLength = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
		int padding = head[4] & 0xff;
		int len = HttpEncoder.readFully(in, buf, 0, packetLength - 1 - padding);
		HttpEncoder.readFully(in, new byte[padding], 0, padding);
		return len;
	}
}
