// Stand-in signalling switch, not a switch: a real one can't be had here. It listens on 127.0.0.1
// (an ephemeral port), reads each client packet with the project's own codecs and echoes its
// content, framed the way the matching receive thread reads it. Header bytes follow SIPProvider's
// settings, read live. One stand-in speaks one transport; pick it with the static factory.
package standin;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class SwitchStandIn implements Closeable {
	/** The reply framing of the TLS stand-in, by the receive thread that reads it. */
	public enum Tls {
		/** TcpRecvThread3: header bytes, 2-byte length, payload. */
		FRAMED,
		/** SslRecvThread: Connection records, 2-byte length and body. */
		RECORDS,
		/** TcpSipRecvThread: header bytes and content, one write. */
		PLAIN
	}

	private interface Session {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	/** The content of each client packet read, in arrival order. */
	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	/** Hellos answered: CONNECT, ClientHello, QUIC Initial, SSH identification. */
	public final AtomicInteger hellos = new AtomicInteger();
	/** TCP connections open now: accepted and not yet ended by either side. */
	public final AtomicInteger connected = new AtomicInteger();
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final AtomicBoolean pingAnswered = new AtomicBoolean();
	private int port;

	private SwitchStandIn() {
	}

	public int port() {
		return port;
	}

	/** Stops listening and closes every connection. */
	@Override
	public void close() {
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** SocketManager's framing: header, 2-byte length, payload; an HTTP message while the extension is 504. */
	public static SwitchStandIn tcp() throws IOException {
		return listen(null, s -> (in, out) -> {
			while (true) {
				if ("504".equals(SIPProvider.getConfig().getCurrentSignalingExtension())) {
					byte[] buf = new byte[65536];
					byte[] reply = sized(s.got(Arrays.copyOf(buf, HttpEncoder.readPacket(in, buf))));
					buf = Arrays.copyOf(reply, reply.length + 200);
					out.write(buf, 0, HttpEncoder.encode(buf, reply.length));
				} else {
					out.write(frame(true, sized(s.got(readFramed(in)))));
				}
			}
		});
	}

	/** PacketEncoder: CONNECT answered with CONNACK, then PUBLISH packets. */
	public static SwitchStandIn mqtt() throws IOException {
		return listen(null, s -> (in, out) -> {
			acceptConnect(in, out);
			s.hellos.incrementAndGet();
			byte[] buf = new byte[65536];
			while (true) {
				ByteArray reply = new ByteArray(0);
				reply.copy(headed(s.got(Arrays.copyOf(buf, PacketEncoder.readPacket(in, buf, 0)))));
				int length = PacketEncoder.encode(reply);
				out.write(reply.arr, reply.offset, length);
			}
		});
	}

	/** CONNECT refused with CONNACK return code 5; the connection stays open until the client ends it. */
	public static SwitchStandIn mqttRefusing() throws IOException {
		return listen(null, s -> (in, out) -> {
			acceptConnect(in, OutputStream.nullOutputStream());
			s.hellos.incrementAndGet();
			out.write(new byte[] {0x20, 2, 0, 5});
			while (in.read() >= 0) {
			}
		});
	}

	/**
	 * TcpSocketManager2's framing: header, 2-byte length, ByteEncoder-encoded payload; so are the
	 * replies. The first PING2U ping is answered; later ones are held open, as a switch holds a
	 * long poll until it has something to send.
	 */
	public static SwitchStandIn encoded() throws IOException {
		return listen(null, s -> (in, out) -> {
			while (true) {
				byte[] packet = readFramed(in);
				byte[] content = s.got(Arrays.copyOf(packet, ByteEncoder.decode(packet, 0, packet.length)));
				if (new String(content, StandardCharsets.ISO_8859_1).contains("PING2U=") && s.pingAnswered.getAndSet(true)) {
					continue;
				}
				byte[] reply = sized(content);
				byte[] buf = Arrays.copyOf(reply, reply.length * 4 / 3 + 4);
				out.write(frame(true, Arrays.copyOf(buf, ByteEncoder.encode(buf, 0, reply.length))));
			}
		});
	}

	/** MediaPacketBuilder: SSH identification lines, then binary packets (DelayedTcpRecvThread). */
	public static SwitchStandIn ssh() throws IOException {
		return listen(null, s -> (in, out) -> {
			MediaPacketBuilder builder = new MediaPacketBuilder();
			MediaPacketBuilder.readLine(in);
			s.hellos.incrementAndGet();
			out.write("SSH-2.0-Switch\r\n".getBytes());
			byte[] buf = new byte[65536];
			while (true) {
				byte[] reply = headed(s.got(Arrays.copyOf(buf, builder.readPacket(in, buf))));
				byte[] packet = Arrays.copyOf(reply, reply.length + 16);
				out.write(packet, 0, builder.encode(packet, 0, reply.length));
			}
		});
	}

	/** TLS with the given server context; reads TlsSocketManager's framing, replies as reply says. */
	public static SwitchStandIn tls(SSLContext context, Tls reply) throws IOException {
		return listen(context, s -> (in, out) -> {
			while (true) {
				byte[] content = s.got(readFramed(in));
				out.write(reply == Tls.PLAIN ? headed(content) : frame(reply == Tls.FRAMED, sized(content)));
			}
		});
	}

	/** PseudoTlsSocket records: the ClientHello answered with a ServerHello, then data records. */
	public static SwitchStandIn pseudoTls() throws IOException {
		return listen(null, s -> (in, out) -> {
			acceptHello(in, out);
			s.hellos.incrementAndGet();
			byte[] buf = new byte[65536];
			while (true) {
				byte[] reply = headed(s.got(Arrays.copyOf(buf, PseudoTlsSocket.readRecord(in, buf)[1])));
				PseudoTlsSocket.writeRecord(out, PseudoTlsSocket.APPLICATION_DATA, reply, 0, reply.length);
			}
		});
	}

	/** QUIC-framed UDP: long-header Initials are counted and skipped, short-header packets echoed. */
	public static SwitchStandIn quic() throws IOException {
		SwitchStandIn s = new SwitchStandIn();
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		s.port = socket.getLocalPort();
		s.open.add(socket);
		PacketBuilder builder = new PacketBuilder();
		builder.reset();
		start(() -> {
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if ((buf[0] & 0x80) != 0) {
					s.hellos.incrementAndGet();
					continue;
				}
				int length = s.got(Arrays.copyOf(buf, builder.decode(buf, 0, packet.getLength()))).length;
				packet.setLength(builder.encode(buf, 0, length));
				socket.send(packet);
			}
		});
		return s;
	}

	/**
	 * DNS-over-HTTPS: a GET whose query is name=(packet in URL-safe base64) is answered with JSON
	 * Answer records whose joined data is ByteEncoder.encode of header bytes and packet.
	 */
	public static SwitchStandIn dnsOverHttps(SSLContext context) throws IOException {
		SwitchStandIn s = new SwitchStandIn();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getRawQuery().replaceAll(".*name=([^&]*).*", "$1");
			byte[] packet = headed(s.got(Base64.getUrlDecoder().decode(name)));
			byte[] buf = Arrays.copyOf(packet, packet.length * 4 / 3 + 4);
			String text = new String(buf, 0, ByteEncoder.encode(buf, 0, packet.length), StandardCharsets.US_ASCII);
			StringBuilder json = new StringBuilder("{\"Status\":0,\"Answer\":[");
			for (int i = 0; i < text.length(); i += 255) {
				json.append(i > 0 ? "," : "").append("{\"type\":16,\"data\":\"\\\"")
						.append(text, i, Math.min(text.length(), i + 255)).append("\\\"\"}");
			}
			byte[] body = json.append("]}").toString().getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		s.port = server.getAddress().getPort();
		s.open.add(() -> server.stop(0));
		return s;
	}

	private interface Loop {
		void run() throws IOException;
	}

	private static void start(Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException ended) {
				// closed by either side
			}
		}, "SwitchStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Accepts connections, over TLS with context unless it is null, each served on its own thread
	 * by the session made for s.
	 */
	private static SwitchStandIn listen(SSLContext context, Function<SwitchStandIn, Session> session) throws IOException {
		SwitchStandIn s = new SwitchStandIn();
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		s.port = server.getLocalPort();
		s.open.add(server);
		Session serve = session.apply(s);
		start(() -> {
			while (true) {
				Socket client = server.accept();
				s.open.add(client);
				s.connected.incrementAndGet();
				start(() -> {
					try (Socket c = client) {
						Socket stream = context == null ? c : serverTls(context, c);
						serve.serve(stream.getInputStream(), stream.getOutputStream());
					} finally {
						s.connected.decrementAndGet();
					}
				});
			}
		});
		return s;
	}

	/**
	 * Server-side TLS over an accepted socket. Closing the plain socket ends it at once, where
	 * closing the TLS socket waits on a peer that another thread is reading from.
	 */
	static Socket serverTls(SSLContext context, Socket plain) throws IOException {
		SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), false);
		tls.setUseClientMode(false);
		return tls;
	}

	/** Reads a CONNECT packet and answers it with CONNACK. */
	static void acceptConnect(InputStream in, OutputStream out) throws IOException {
		byte[] head = new byte[2];
		HttpEncoder.readFully(in, head, 0, 2);
		HttpEncoder.readFully(in, new byte[head[1]], 0, head[1]);
		out.write(PacketEncoder.CONNACK);
	}

	/** Reads a ClientHello record and answers it with a ServerHello record. */
	static void acceptHello(InputStream in, OutputStream out) throws IOException {
		PseudoTlsSocket.readRecord(in, new byte[2000]);
		byte[] hello = new byte[33];
		hello[0] = PseudoTlsSocket.SERVER_HELLO;
		PseudoTlsSocket.writeRecord(out, PseudoTlsSocket.HANDSHAKE, hello, 0, hello.length);
	}

	private byte[] got(byte[] content) {
		received.add(content);
		return content;
	}

	/** Skips headerLength bytes, then reads a 2-byte length and that many bytes. */
	private static byte[] readFramed(InputStream in) throws IOException {
		int headerLength = SIPProvider.getConfig().getHeaderLength();
		byte[] head = new byte[headerLength + 2];
		HttpEncoder.readFully(in, head, 0, head.length);
		byte[] payload = new byte[((head[headerLength] & 0xff) << 8) | (head[headerLength + 1] & 0xff)];
		return Arrays.copyOf(payload, HttpEncoder.readFully(in, payload, 0, payload.length));
	}

	/** The configured header bytes, random past the prefix, as the senders make them. */
	private static byte[] header() {
		byte[] header = Arrays.copyOf(SIPProvider.getHeaderPrefix(), SIPProvider.getConfig().getHeaderLength());
		for (int i = SIPProvider.getHeaderPrefix().length; i < header.length; i++) {
			header[i] = (byte) RandomUtil.nextInt();
		}
		return header;
	}

	/** [header bytes if withHeader][2-byte length][payload] */
	private static byte[] frame(boolean withHeader, byte[] payload) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.writeBytes(withHeader ? header() : new byte[0]);
		frame.write(payload.length >> 8);
		frame.write(payload.length);
		frame.writeBytes(payload);
		return frame.toByteArray();
	}

	/** For receivers that apply SIPProvider.decodePacket when headerLength > 0. */
	private static byte[] sized(byte[] content) {
		if (SIPProvider.getConfig().getHeaderLength() == 0) {
			return content;
		}
		ByteArray packet = new ByteArray(0);
		packet.copy(content);
		SIPProvider.encodePacket(packet);
		return Arrays.copyOfRange(packet.arr, packet.offset, packet.offset + packet.length);
	}

	/** For receivers that apply SIPProvider.removeHeader: the header bytes in front. */
	private static byte[] headed(byte[] content) {
		byte[] header = header();
		byte[] packet = Arrays.copyOf(header, header.length + content.length);
		System.arraycopy(content, 0, packet, header.length, content.length);
		return packet;
	}
}
