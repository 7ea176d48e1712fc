package com.elvalio.itelmobiledialer.tls;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TLS-looking records over plain TCP: a 5-byte record header (type, version 3.3, 2-byte length)
 * before each body. connect exchanges hello records: a ClientHello out, a ServerHello back.
 */
public class PseudoTlsSocket {
	public static final int HANDSHAKE = 0x16;
	public static final int APPLICATION_DATA = 0x17;
	public static final int CLIENT_HELLO = 1;
	public static final int SERVER_HELLO = 2;

	private final Socket socket = new Socket();
	private volatile boolean handshakeDone;

	/** Connects, then sends a ClientHello record and reads the server's hello record. */
	public final void connect(InetSocketAddress address, int timeout) throws IOException {
		socket.connect(address, timeout);
		int oldTimeout = socket.getSoTimeout();
		socket.setSoTimeout(timeout);
		byte[] hello = new byte[33];
		hello[0] = CLIENT_HELLO;
		for (int i = 1; i < hello.length; i++) {
			hello[i] = (byte) RandomUtil.nextInt();
		}
		writeRecord(socket.getOutputStream(), HANDSHAKE, hello, 0, hello.length);
		byte[] reply = new byte[2000];
		int type = readRecord(socket.getInputStream(), reply)[0];
		handshakeDone = type == HANDSHAKE && reply[0] == SERVER_HELLO;
		socket.setSoTimeout(oldTimeout);
	}

	/** Writes one record of the given type. */
	public static void writeRecord(OutputStream out, int type, byte[] buf, int off, int len) throws IOException {
		byte[] record = new byte[5 + len];
		record[0] = (byte) type;
		record[1] = 3;
		record[2] = 3;
		record[3] = (byte) (len >> 8);
		record[4] = (byte) len;
		System.arraycopy(buf, off, record, 5, len);
		out.write(record);
		out.flush();
	}

	/** Reads one record's body into buf; returns {type, length}. */
	public static int[] readRecord(InputStream in, byte[] buf) throws IOException {
		byte[] header = new byte[5];
		HttpEncoder.readFully(in, header, 0, 5);
		int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
		return new int[] {header[0], HttpEncoder.readFully(in, buf, 0, length)};
	}

	public final int readRecord(byte[] buf) throws IOException {
		return readRecord(socket.getInputStream(), buf)[1];
	}

	/** Reads a record sent as by sendFragmentedData; puts only the data at the start of buf. */
	public final int readPaddedRecord(byte[] buf) throws IOException {
		int length = readRecord(buf);
		int padding = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		int data = length - 4 - padding;
		System.arraycopy(buf, 4, buf, 0, data);
		return data;
	}

	public final void sendData(byte[] buf, int off, int len) throws IOException {
		writeRecord(socket.getOutputStream(), APPLICATION_DATA, buf, off, len);
	}

	/** Sends one record of 2-byte media id, 2-byte padding length, the data, random padding. */
	public final void sendFragmentedData(byte[] buf, int off, int len, int mediaId, int padLength) throws IOException {
		byte[] body = new byte[4 + len + padLength];
		body[0] = (byte) (mediaId >> 8);
		body[1] = (byte) mediaId;
		body[2] = (byte) (padLength >> 8);
		body[3] = (byte) padLength;
		System.arraycopy(buf, off, body, 4, len);
		for (int i = 4 + len; i < body.length; i++) {
			body[i] = (byte) RandomUtil.nextInt();
		}
		sendData(body, 0, body.length);
	}

	public final boolean isHandshakeDone() {
		return handshakeDone;
	}

	public final boolean isConnected() {
		return socket.isConnected();
	}

	public final boolean isClosed() {
		return socket.isClosed();
	}

	public final void close() throws IOException {
		socket.close();
	}

	public final void setSoTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	public final boolean isTcpNoDelay() throws IOException {
		return socket.getTcpNoDelay();
	}

	public final void enableTcpNoDelay() throws IOException {
		socket.setTcpNoDelay(true);
	}
}
