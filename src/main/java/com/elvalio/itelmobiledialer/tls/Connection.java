package com.elvalio.itelmobiledialer.tls;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A TLS connection over a TCP socket, with the JDK's default SSLContext. The handshake names the
 * server (SNI). Media packets are framed here: RTP header bytes, 2-byte length, payload.
 */
public class Connection {
	private final Socket socket = new Socket();
	private volatile SSLSocket ssl;
	private InetSocketAddress address;

	/** Connects and completes the handshake naming the address's host. */
	public final void connect(InetSocketAddress address) throws IOException {
		connect(address, 2000);
		startTls(address.getHostString());
	}

	/** Connects the TCP socket only; handshake follows. */
	public final void connect(InetSocketAddress address, int timeout) throws IOException {
		this.address = address;
		socket.connect(address, timeout);
	}

	private void startTls(String serverName) throws IOException {
		try {
			SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory()
					.createSocket(socket, serverName, socket.getPort(), true);
			tls.startHandshake();
			ssl = tls;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Handshakes naming serverName; returns 1 when done, -1 when it failed (the socket is closed). */
	public final int handshake(String serverName) {
		if (ssl != null) {
			return 1;
		}
		try {
			startTls(serverName);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return -1;
		}
	}

	public final int performHandshake(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
		return handshake(address.getHostString());
	}

	public final boolean isHandshakeDone() {
		return ssl != null;
	}

	public final boolean isConnected() {
		return socket.isConnected();
	}

	public final boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * Closes the TCP socket under the TLS one: a receive thread's read fails at once, where closing
	 * the TLS socket could wait on the stream that thread is reading.
	 */
	public final void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void setSoTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	/** The receive threads' read timeout: 30 s. */
	public final void setReadTimeout() throws IOException {
		setSoTimeout(30000);
	}

	public final void enableTcpNoDelay() throws IOException {
		socket.setTcpNoDelay(true);
	}

	/** Writes the bytes as they stand. */
	public final void write(byte[] buf, int off, int len) throws IOException {
		ssl.getOutputStream().write(buf, off, len);
		ssl.getOutputStream().flush();
	}

	/** Reads what has arrived, up to len bytes; -1 at the end of the stream. */
	public final int read(byte[] buf, int off, int len) throws IOException {
		return ssl.getInputStream().read(buf, off, len);
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/** Reads one record: 2-byte length, then that many bytes into buf. Returns the length. */
	public final int readRecord(byte[] buf) throws IOException {
		InputStream in = ssl.getInputStream();
		HttpEncoder.readFully(in, buf, 0, 2);
		return HttpEncoder.readFully(in, buf, 0, ((buf[0] & 0xff) << 8) | (buf[1] & 0xff));
	}

	/** Sends an RTP packet as RTP header bytes, 2-byte payload length, payload. */
	public final void send(byte[] data, int off, int len) throws IOException {
		int header = SIPProvider.getConfig().getRtpHeaderLength();
		byte[] frame = new byte[len + 2];
		putHeader(frame, len - header);
		System.arraycopy(data, off + header, frame, header + 2, len - header);
		write(frame, 0, frame.length);
	}

	/**
	 * Sends an RTP packet with the dialer id: RTP header bytes, 2-byte length, 2-byte id, 2-byte
	 * padding length, payload, random padding.
	 */
	public final void sendDialerPacket(byte[] data, int off, int len, int dialerId, int paddingLen) throws IOException {
		int header = SIPProvider.getConfig().getRtpHeaderLength();
		int payload = len - header;
		byte[] frame = new byte[header + 6 + payload + paddingLen];
		putHeader(frame, payload + 4 + paddingLen);
		frame[header + 2] = (byte) (dialerId >> 8);
		frame[header + 3] = (byte) dialerId;
		frame[header + 4] = (byte) (paddingLen >> 8);
		frame[header + 5] = (byte) paddingLen;
		System.arraycopy(data, off + header, frame, header + 6, payload);
		for (int i = header + 6 + payload; i < frame.length; i++) {
			frame[i] = (byte) RandomUtil.nextInt();
		}
		write(frame, 0, frame.length);
	}

	/** The configured RTP header bytes (random past them), then the 2-byte length. */
	private static void putHeader(byte[] frame, int length) {
		int header = SIPProvider.getConfig().getRtpHeaderLength();
		byte[] prefix = SIPProvider.getRtpHeader();
		for (int i = 0; i < header; i++) {
			frame[i] = i < prefix.length ? prefix[i] : (byte) RandomUtil.nextInt();
		}
		frame[header] = (byte) (length >> 8);
		frame[header + 1] = (byte) length;
	}
}
