// Stand-in media server, not a media server: the real one can't be had. It listens on 127.0.0.1,
// reads each media frame a dialer transport sends with the project's own codecs and sends the RTP
// packet back, framed the way the matching receive thread reads it. Framing follows the settings
// of SIPProvider.getInstance() (same JVM): rtpHeaderLength, mediaEncodeExtension, mediaId,
// paddingMode. A frame carrying another media id than the configured one is not echoed.
package standin;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public final class MediaServerStandIn {
	private enum Kind { TCP, PACKET_ENCODER, SSH, PSEUDO_TLS, REFUSING, REJECTING, TLS, POLLED, CUT }

	/** Connections accepted so far. */
	public final AtomicInteger connections = new AtomicInteger();
	/** For each media frame read, the number (from 1) of the connection it came on. */
	public final List<Integer> frameConnections = new CopyOnWriteArrayList<>();
	private final List<Socket> accepted = new CopyOnWriteArrayList<>();
	private final ServerSocket server;
	private final Kind kind;
	private final SSLContext tls;
	private final byte[] polled;

	/** Plain TCP media of media.socket.SocketManager: plain framing, 508 or 504 as configured. */
	public static MediaServerStandIn tcp() throws IOException {
		return new MediaServerStandIn(Kind.TCP, null, null);
	}

	/** PacketEncoder (CONNECT/CONNACK, extension 507) of TcpMediaSocketManager. */
	public static MediaServerStandIn packetEncoder() throws IOException {
		return new MediaServerStandIn(Kind.PACKET_ENCODER, null, null);
	}

	/** MediaPacketBuilder (SSH-2.0 lines, extension 505) of MediaSocketManager2. */
	public static MediaServerStandIn ssh() throws IOException {
		return new MediaServerStandIn(Kind.SSH, null, null);
	}

	/** PseudoTlsSocket records of TlsMediaSocketManager. */
	public static MediaServerStandIn pseudoTls() throws IOException {
		return new MediaServerStandIn(Kind.PSEUDO_TLS, null, null);
	}

	/**
	 * Answers each hello record with a handshake_failure alert record and hangs up: fails both a
	 * PseudoTlsSocket hello and a real TLS handshake.
	 */
	public static MediaServerStandIn refusing() throws IOException {
		return new MediaServerStandIn(Kind.REFUSING, null, null);
	}

	/** Answers CONNECT or an SSH identification with a refusing CONNACK (no SSH-2.0 line) and holds on. */
	public static MediaServerStandIn rejecting() throws IOException {
		return new MediaServerStandIn(Kind.REJECTING, null, null);
	}

	/** Real TLS with the key of context, with tls.Connection's media framing. */
	public static MediaServerStandIn tls(SSLContext context) throws IOException {
		return new MediaServerStandIn(Kind.TLS, context, null);
	}

	/** For SocketReceiverThread: each connection gets this RTP packet, ByteEncoder-framed, once. */
	public static MediaServerStandIn polled(byte[] packet) throws IOException {
		return new MediaServerStandIn(Kind.POLLED, null, packet.clone());
	}

	/** Each connection gets these bytes, a write (with TLS, a record) each, and is then hung up. */
	public static MediaServerStandIn cut(SSLContext tls, byte[] bytes) throws IOException {
		return new MediaServerStandIn(Kind.CUT, tls, bytes.clone());
	}

	private MediaServerStandIn(Kind kind, SSLContext tls, byte[] polled) throws IOException {
		this.kind = kind;
		this.tls = tls;
		this.server = new ServerSocket();
		this.polled = polled;
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		daemon(this::acceptLoop);
	}

	public int port() {
		return server.getLocalPort();
	}

	public InetSocketAddress address() {
		return new InetSocketAddress("127.0.0.1", port());
	}

	/** Connections open now. */
	public int open() {
		return accepted.size();
	}

	/** Hangs up every accepted connection; new ones are still accepted. */
	public void dropConnections() {
		for (Socket socket : accepted) {
			close(socket);
		}
		accepted.clear();
	}

	public void close() {
		close(server);
		dropConnections();
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "MediaServerStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				accepted.add(socket);
				int number = connections.incrementAndGet();
				daemon(() -> serve(socket, number));
			} catch (IOException e) {
				// Closed.
			}
		}
	}

	private void serve(Socket socket, int number) {
		try {
			Socket stream = tls == null ? socket : SwitchStandIn.serverTls(tls, socket);
			InputStream in = stream.getInputStream();
			OutputStream out = stream.getOutputStream();
			if (kind == Kind.POLLED) {
				out.write(polledReply());
				out.flush();
				return;
			}
			if (kind == Kind.CUT) {
				for (byte b : polled) {
					out.write(b);
				}
				stream.close();
				return;
			}
			if (!handshake(in, out)) {
				return;
			}
			while (true) {
				byte[] packet = readFrame(in);
				frameConnections.add(number);
				if (packet != null) {
					out.write(reply(packet));
					out.flush();
				}
			}
		} catch (IOException e) {
			// The connection ended.
		} finally {
			close(socket);
			accepted.remove(socket);
		}
	}

	private boolean handshake(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4000];
		switch (kind) {
			case PACKET_ENCODER:
				SwitchStandIn.acceptConnect(in, out);
				return true;
			case SSH:
				MediaPacketBuilder.readLine(in);
				out.write("SSH-2.0-MediaServerStandIn\r\n".getBytes());
				return true;
			case PSEUDO_TLS:
				SwitchStandIn.acceptHello(in, out);
				return true;
			case REFUSING:
				PseudoTlsSocket.readRecord(in, buf);
				PseudoTlsSocket.writeRecord(out, 0x15, new byte[] {2, 40}, 0, 2);
				return false;
			case REJECTING:
				out.write(new byte[] {0x20, 2, 0, 5, '\n'});
				while (in.read() >= 0) {
					// Held open until the client hangs up.
				}
				return false;
			default:
				return true;
		}
	}

	/** Reads one client frame; returns the RTP packet (header bytes, payload), or null for another id. */
	private byte[] readFrame(InputStream in) throws IOException {
		SIPProvider provider = SIPProvider.getInstance();
		int header = provider.getRtpHeaderLength();
		byte[] buf = new byte[4000];
		int len;
		switch (kind) {
			case SSH:
				len = new MediaPacketBuilder().readPacket(in, buf);
				return provider.mediaId == -1 ? framed(buf, header) : unpad(buf, 0, len);
			case PSEUDO_TLS:
				len = PseudoTlsSocket.readRecord(in, buf)[1];
				return provider.mediaId == -1 ? Arrays.copyOf(buf, len) : unpad(buf, 0, len);
			case PACKET_ENCODER:
				PacketEncoder.readPacket(in, buf, 0);
				break;
			default:
				if (kind == Kind.TCP && provider.mediaEncodeExtension.equals("504")) {
					HttpEncoder.readPacket(in, buf);
				} else {
					HttpEncoder.readFully(in, buf, 0, header + 2);
					HttpEncoder.readFully(in, buf, header + 2, length(buf, header));
					if (kind == Kind.TCP && provider.mediaEncodeExtension.equals("508")) {
						int plain = ByteEncoder.decode(buf, header + 2, length(buf, header));
						buf[header] = (byte) (plain >> 8);
						buf[header + 1] = (byte) plain;
					}
				}
		}
		if (provider.mediaId == -1) {
			return framed(buf, header);
		}
		byte[] payload = unpad(buf, header + 2, length(buf, header));
		if (payload == null) {
			return null;
		}
		return concat(Arrays.copyOf(buf, header), payload);
	}

	/** The packet back, framed for the receive thread of this transport. */
	private byte[] reply(byte[] packet) throws IOException {
		SIPProvider provider = SIPProvider.getInstance();
		int header = provider.getRtpHeaderLength();
		byte[] payload = Arrays.copyOfRange(packet, header, packet.length);
		switch (kind) {
			case SSH: {
				byte[] body = padded(payload, provider.paddingMode > 0);
				byte[] buf = Arrays.copyOf(body, body.length + 16);
				return Arrays.copyOf(buf, new MediaPacketBuilder().encode(buf, 0, body.length));
			}
			case PSEUDO_TLS: {
				byte[] body = padded(packet, provider.paddingMode > 0);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PseudoTlsSocket.writeRecord(out, PseudoTlsSocket.APPLICATION_DATA, body, 0, body.length);
				return out.toByteArray();
			}
			case PACKET_ENCODER: {
				ByteArray msg = new ByteArray();
				byte[] frame = lengthFramed(packet, header, padded(payload, provider.paddingMode > 0));
				msg.append(frame, 0, frame.length);
				PacketEncoder.encode(msg);
				return Arrays.copyOfRange(msg.arr, msg.offset, msg.offset + msg.length);
			}
			default:
				if (kind == Kind.TCP && provider.mediaEncodeExtension.equals("504")) {
					byte[] frame = lengthFramed(packet, header, padded(payload, true));
					byte[] buf = Arrays.copyOf(frame, frame.length + 200);
					return Arrays.copyOf(buf, HttpEncoder.encode(buf, frame.length));
				}
				byte[] body = padded(payload, provider.paddingMode > 0);
				if (kind == Kind.TCP && provider.mediaEncodeExtension.equals("508")) {
					body = encoded(body);
				}
				return lengthFramed(packet, header, body);
		}
	}

	/** [header][ByteEncoder of {0, hi, lo}][ByteEncoder of the payload], as SocketReceiverThread reads. */
	private byte[] polledReply() {
		SIPProvider provider = SIPProvider.getInstance();
		int header = provider.getRtpHeaderLength();
		byte[] body = encoded(padded(Arrays.copyOfRange(polled, header, polled.length), provider.paddingMode > 0));
		byte[] marker = encoded(new byte[] {0, (byte) (body.length >> 8), (byte) body.length});
		return concat(concat(Arrays.copyOf(polled, header), marker), body);
	}

	private static int length(byte[] buf, int at) {
		return ((buf[at] & 0xff) << 8) | (buf[at + 1] & 0xff);
	}

	/** Header bytes then the content of a [header][2-byte length][content] frame. */
	private static byte[] framed(byte[] buf, int header) {
		byte[] packet = Arrays.copyOf(buf, header + length(buf, header));
		System.arraycopy(buf, header + 2, packet, header, packet.length - header);
		return packet;
	}

	/** The data of [2-byte id][2-byte padding length][data][padding]; null when the id is not ours. */
	private static byte[] unpad(byte[] buf, int off, int len) {
		if (length(buf, off) != (SIPProvider.getInstance().mediaId & 0xffff)) {
			return null;
		}
		return Arrays.copyOfRange(buf, off + 4, off + len - length(buf, off + 2));
	}

	/** With padding: [2-byte id][2-byte padding length 3][data][3 padding bytes]. */
	private static byte[] padded(byte[] data, boolean padding) {
		if (!padding) {
			return data;
		}
		int id = SIPProvider.getInstance().mediaId;
		byte[] body = new byte[4 + data.length + 3];
		body[0] = (byte) (id >> 8);
		body[1] = (byte) id;
		body[3] = 3;
		System.arraycopy(data, 0, body, 4, data.length);
		Arrays.fill(body, 4 + data.length, body.length, (byte) 0x5a);
		return body;
	}

	/** [the packet's header bytes][2-byte length][body]. */
	private static byte[] lengthFramed(byte[] packet, int header, byte[] body) {
		byte[] frame = Arrays.copyOf(packet, header + 2 + body.length);
		frame[header] = (byte) (body.length >> 8);
		frame[header + 1] = (byte) body.length;
		System.arraycopy(body, 0, frame, header + 2, body.length);
		return frame;
	}

	private static byte[] encoded(byte[] data) {
		byte[] buf = Arrays.copyOf(data, data.length * 2 + 4);
		return Arrays.copyOf(buf, ByteEncoder.encode(buf, 0, data.length));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
