package com.elvalio.itelmobiledialer.signalling;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestTls;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.signalling.receive.DelayedTcpRecvThread;
import com.elvalio.itelmobiledialer.signalling.receive.DnsOverHttpsThread;
import com.elvalio.itelmobiledialer.signalling.receive.SslRecvThread;
import com.elvalio.itelmobiledialer.signalling.receive.TcpSipRecvThread;
import com.elvalio.itelmobiledialer.tls.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import standin.SwitchStandIn;

/** The receivers a caller hands a connection: each reads what the stand-in sends and hands it on. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AttachedReceiverTest {
	private final SIPProvider provider = SIPProvider.getInstance();
	private final byte[] packet = SignallingManagerTest.packet("SIP/2.0 200 OK");
	private SwitchStandIn standIn;
	private Thread thread;

	@Before
	public void setUp() {
		provider.incoming.clear();
	}

	@After
	public void tearDown() {
		standIn.close();
		provider.incoming.clear();
	}

	private Connection tls(SwitchStandIn.Tls reply) throws Exception {
		standIn = SwitchStandIn.tls(TestTls.serverContext(), reply);
		Connection connection = new Connection();
		connection.connect(new InetSocketAddress("127.0.0.1", standIn.port()));
		return connection;
	}

	/** Writes the packet as TlsSocketManager frames it (no header bytes). */
	private void send(Connection connection) throws Exception {
		byte[] frame = new byte[packet.length + 2];
		frame[1] = (byte) packet.length;
		System.arraycopy(packet, 0, frame, 2, packet.length);
		connection.write(frame, 0, frame.length);
	}

	private void assertHandedOnThenEnds(Runnable end) throws Exception {
		assertArrayEquals(packet, provider.incoming.poll(10, SECONDS));
		assertEnds(end);
	}

	private void assertEnds(Runnable end) throws Exception {
		end.run();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void sslRecvThreadReadsConnectionRecords() throws Exception {
		Connection connection = tls(SwitchStandIn.Tls.RECORDS);
		SslRecvThread receiver = new SslRecvThread(provider, "ssl");
		thread = receiver;
		receiver.start();
		receiver.setConnection(connection, 1);
		send(connection);
		assertHandedOnThenEnds(receiver::shutdown);
	}

	@Test
	public void tcpSipRecvThreadReadsWhatArrives() throws Exception {
		Connection connection = tls(SwitchStandIn.Tls.PLAIN);
		TcpSipRecvThread receiver = new TcpSipRecvThread(provider, "sip");
		thread = receiver;
		receiver.start();
		receiver.attach(connection, 1);
		send(connection);
		assertHandedOnThenEnds(receiver::halt);
	}

	@Test
	public void delayedTcpRecvThreadReadsMediaPacketBuilderFrames() throws Exception {
		standIn = SwitchStandIn.ssh();
		Socket socket = new Socket("127.0.0.1", standIn.port());
		MediaPacketBuilder builder = new MediaPacketBuilder();
		assertTrue(builder.handshake(socket));
		DelayedTcpRecvThread receiver = new DelayedTcpRecvThread(provider, "delayed");
		thread = receiver;
		receiver.start();
		receiver.connect(socket, 1);
		byte[] frame = Arrays.copyOf(packet, packet.length + 16);
		socket.getOutputStream().write(frame, 0, builder.encode(frame, 0, packet.length));
		assertHandedOnThenEnds(receiver::shutdown);
	}

	@Test
	public void dnsOverHttpsDeliversTheAnswerAndDropsAShortOne() throws Exception {
		SSLContext server = TestTls.serverContext();
		standIn = SwitchStandIn.dnsOverHttps(server);
		DnsOverHttpsThread receiver = new DnsOverHttpsThread(provider, "doh");
		thread = receiver;
		receiver.start();
		byte[] large = new byte[400];
		large[399] = 7;
		byte[][] answers = {packet, new byte[10], large};
		for (int i = 0; i < answers.length; i++) {
			// attach() only wakes a thread that waits for it, so the previous answer must be done
			int asked = i;
			SignallingManagerTest.waitUntil(() -> standIn.received.size() == asked && receiver.getState() == Thread.State.WAITING);
			HttpsURLConnection query = (HttpsURLConnection) new URL("https://127.0.0.1:" + standIn.port()
					+ "/dns-query?type=TXT&name=" + Base64.getUrlEncoder().encodeToString(answers[i])).openConnection();
			query.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
			receiver.attach(query);
		}
		assertArrayEquals(packet, provider.incoming.poll(10, SECONDS));
		// the 10-byte answer was dropped: the next one handed on is the 400-byte answer, in 3 chunks
		assertArrayEquals(large, provider.incoming.poll(10, SECONDS));
		assertEnds(receiver::halt);
	}
}
