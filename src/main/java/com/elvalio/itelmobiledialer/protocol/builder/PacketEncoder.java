package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * MQTT-looking framing: a CONNECT/CONNACK handshake, then each packet is the payload of a
 * PUBLISH on a one-letter topic.
 */
public final class PacketEncoder {
	static final byte[] CONNECT = {0x10, 12, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 0};
	public static final byte[] CONNACK = {0x20, 2, 0, 0};
	private static final byte PUBLISH = 0x30;
	private static final byte[] TOPIC = {0, 1, 's'};

	/** Sends CONNECT and reads CONNACK; true when the server accepted. */
	public static boolean handshake(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(CONNECT);
		out.flush();
		byte[] ack = new byte[CONNACK.length];
		HttpEncoder.readFully(socket.getInputStream(), ack, 0, ack.length);
		return ack[0] == CONNACK[0] && ack[3] == 0;
	}

	/** Rewrites msg in place as a PUBLISH packet; returns the new length. */
	public static int encode(ByteArray msg) {
		int remaining = TOPIC.length + msg.length;
		ByteArray head = new ByteArray(8);
		head.appendByte(PUBLISH);
		do {
			int digit = remaining & 0x7f;
			remaining >>= 7;
			head.appendByte(remaining > 0 ? digit | 0x80 : digit);
		} while (remaining > 0);
		head.append(TOPIC, 0, TOPIC.length);
		msg.prepend(head);
		return msg.length;
	}

	/** Reads one PUBLISH packet and puts its payload into buf at off; returns the payload length. */
	public static int readPacket(InputStream in, byte[] buf, int off) throws IOException {
		byte[] one = new byte[1];
		HttpEncoder.readFully(in, one, 0, 1);
		int remaining = 0;
		int shift = 0;
		int digit;
		do {
			HttpEncoder.readFully(in, one, 0, 1);
			digit = one[0] & 0xff;
			remaining |= (digit & 0x7f) << shift;
			shift += 7;
		} while ((digit & 0x80) != 0);
		byte[] topicLength = new byte[2];
		HttpEncoder.readFully(in, topicLength, 0, 2);
		int topic = ((topicLength[0] & 0xff) << 8) | (topicLength[1] & 0xff);
		HttpEncoder.readFully(in, new byte[topic], 0, topic);
		return HttpEncoder.readFully(in, buf, off, remaining - 2 - topic);
	}
}
