package com.elvalio.itelmobiledialer.signalling;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.TestTls;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receive.SignallingSolution;
import com.elvalio.itelmobiledialer.signalling.receive.TcpBufferedRecvThread;
import com.elvalio.itelmobiledialer.signalling.receive.TcpRecvThread3;
import com.elvalio.itelmobiledialer.signalling.socket.ConnectionSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.QuicSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.RtmpSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.SocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketManager2;
import com.elvalio.itelmobiledialer.signalling.socket.TlsSocketManager;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.SwitchStandIn;

/** Each signalling manager against the stand-in switch: a packet sent comes back to the hand-off. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignallingManagerTest {
	private final SIPProvider provider = SIPProvider.getInstance();
	private final List<byte[]> seen = new ArrayList<>();
	private SwitchStandIn standIn;
	private Runnable stop = () -> {
	};

	interface Step {
		void run() throws Exception;
	}

	@Before
	public void setUp() {
		provider.incoming.clear();
	}

	@After
	public void tearDown() {
		stop.run();
		standIn.close();
		provider.currentSignalingProtocol = new ProtocolInfo("");
		provider.SWITCH_PORT = 5060;
		provider.HEADER = new ByteArray(0);
		provider.headerLength = 0;
		provider.useXorEncoding = false;
		provider.username = "";
		provider.password = "";
		provider.enableSocialBypass = 0;
		provider.socialPacketSendingLimit = 0;
		DialerService.encodingType = 0;
		SignallingSolution.current = SignallingSolution.UDP_AND_TCP;
		SIPProvider.serverAddress = null;
		provider.incoming.clear();
	}

	/** Points the switch settings at the stand-in: the protocol's address, and SWITCH_PORT + 1. */
	private void use(SwitchStandIn switchStandIn, String extension) {
		standIn = switchStandIn;
		provider.SWITCH_PORT = standIn.port() - 1;
		provider.currentSignalingProtocol = new ProtocolInfo(extension, "127.0.0.1:" + standIn.port());
	}

	static byte[] packet(String text) {
		byte[] packet = Arrays.copyOf(text.getBytes(), text.length() + 3);
		packet[text.length()] = (byte) 0xff;
		packet[text.length() + 1] = (byte) 0x80;
		return packet;
	}

	static ByteArray buffer(byte[] packet) {
		return new ByteArray(packet.length + 2000).append(packet, 0, packet.length);
	}

	/** Runs step, then gathers the hand-off, until a packet matches; 10 s at most. */
	private byte[] await(Predicate<byte[]> match, Step step) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			step.run();
			for (byte[] got; (got = provider.incoming.poll(100, MILLISECONDS)) != null; ) {
				seen.add(got);
			}
			for (byte[] got : seen) {
				if (match.test(got)) {
					return got;
				}
			}
		}
		fail("nothing matched in " + seen.size() + " packets");
		return null;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	interface Sender {
		void send(ByteArray packet) throws Exception;
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Wakes the manager's connector (its field) while the one slot is full, until it blocks in put. */
	private static Thread blockInPut(Object manager, String connectorField, String wake) throws Exception {
		Thread connector = (Thread) field(manager, connectorField);
		Method wakeUp = connector.getClass().getDeclaredMethod(wake);
		wakeUp.setAccessible(true);
		waitUntil(() -> {
			try {
				wakeUp.invoke(connector);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			return Arrays.stream(connector.getStackTrace()).anyMatch(e -> e.getMethodName().equals("put")
					&& e.getClassName().equals(ArrayBlockingQueue.class.getName()));
		});
		return connector;
	}

	/** Sends until the echo is handed on: sends are dropped silently while no socket is queued. */
	private void assertEchoed(byte[] packet, Sender sender) throws Exception {
		await(got -> Arrays.equals(packet, got), () -> sender.send(buffer(packet)));
	}

	@Test
	public void socketManagerFramesWithHeaderOnSwitchPortPlusOne() throws Exception {
		provider.HEADER = new ByteArray(2).appendByte(0x17).appendByte(0x03);
		provider.headerLength = 5;
		use(SwitchStandIn.tcp(), "");
		provider.currentSignalingProtocol = new ProtocolInfo("", "127.0.0.1:1");
		SocketManager manager = new SocketManager(provider);
		stop = manager::stop;
		manager.resume();
		assertEchoed(packet("REGISTER sip:1"), manager::send);
	}

	@Test
	public void socketManagerWrapsInHttpOn504() throws Exception {
		use(SwitchStandIn.tcp(), "504");
		provider.SWITCH_PORT = 1;
		SocketManager manager = new SocketManager(provider);
		stop = manager::stop;
		manager.resume();
		assertEchoed(packet("REGISTER sip:504"), manager::send);
	}

	@Test
	public void oversizedReplyIsRejectedThenClosedSocketDroppedAndRedialled() throws Exception {
		use(SwitchStandIn.tcp(), "");
		SocketManager manager = new SocketManager(provider);
		stop = manager::stop;
		manager.resume();
		assertEchoed(packet("first"), manager::send);
		byte[] big = new byte[2500];
		manager.send(buffer(big));
		while (standIn.received.poll(5000, MILLISECONDS).length != big.length) {
			// the echo of "first" again
		}
		// The receive thread rejects the 2500-byte length and pauses; the next send closes and drops
		// that socket, and a later one goes out on a new connection.
		assertEchoed(packet("after"), manager::send);
		assertTrue(seen.stream().noneMatch(p -> p.length == big.length));
	}

	@Test
	public void tcpSocketManagerHandshakesAndUsesPacketEncoder() throws Exception {
		use(SwitchStandIn.mqtt(), "");
		TcpSocketManager manager = new TcpSocketManager(provider);
		stop = manager::close;
		manager.resume();
		assertEchoed(packet("INVITE sip:3"), manager::send);
		assertTrue(standIn.hellos.get() >= 1);
	}

	@Test
	public void tcpSocketManagerClosesARefusedConnectionAndRunsUntilClosed() throws Exception {
		use(SwitchStandIn.mqttRefusing(), "");
		TcpSocketManager manager = new TcpSocketManager(provider);
		stop = manager::close;
		manager.resume();
		assertTrue(manager.isRunning());
		waitUntil(() -> standIn.hellos.get() > 2);
		manager.close();
		assertFalse(manager.isRunning());
		waitUntil(() -> standIn.connected.get() == 0);
	}

	@Test
	public void tcpSocketManager2RunsUntilStoppedAndClosesEachSocketItDrops() throws Exception {
		provider.enableSocialBypass = 1;
		provider.socialPacketSendingLimit = 3;
		use(SwitchStandIn.encoded(), "");
		TcpSocketManager2 manager = new TcpSocketManager2(provider);
		stop = manager::stop;
		manager.resume();
		assertTrue(manager.isRunning());
		manager.send(buffer(packet("a")));
		// The count left from the limit of 3 meets a limit of 0.
		provider.socialPacketSendingLimit = 0;
		manager.resume();
		// Receive thread 0 takes the first; the rest go out on sockets that no thread reads.
		for (int i = 0; i < 4; i++) {
			manager.send(buffer(packet("b")));
		}
		manager.stop();
		assertFalse(manager.isRunning());
		waitUntil(() -> standIn.connected.get() == 0);
	}

	@Test
	public void tcpSocketManager2EncodesAndItsPingThreadsGetReplies() throws Exception {
		SignallingSolution.current = SignallingSolution.TCP_ONLY;
		DialerService.encodingType = 103;
		provider.username = "ann";
		provider.password = "pw";
		use(SwitchStandIn.encoded(), "");
		TcpSocketManager2 manager = new TcpSocketManager2(provider);
		stop = manager::stop;
		manager.resume();
		assertEchoed(packet("INVITE sip:4"), manager::send);
		await(got -> new String(got).startsWith("PING2U=ann\r\nP=pw\r\n"), () -> {
		});
	}

	@Test
	public void tlsSocketManagerSendsOverTlsAndFailsASendOnAConnectionTheSwitchClosed() throws Exception {
		use(SwitchStandIn.tls(TestTls.serverContext(), SwitchStandIn.Tls.FRAMED), "");
		TlsSocketManager manager = new TlsSocketManager(provider);
		stop = manager::stop;
		manager.resume();
		assertTrue(manager.isRunning());
		assertEchoed(packet("INVITE sip:5"), manager::send);
		standIn.close();
		// the receive thread closes the queued connection at the end of the stream
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof TcpRecvThread3
				&& ((TcpRecvThread3) t).connection != null && !((TcpRecvThread3) t).connection.isClosed()));
		assertThrows(IOException.class, () -> manager.send(buffer(packet("lost"))));
	}

	@Test
	public void tlsSocketManagerStoppedIsNotRunningAndDialsNoMore() throws Exception {
		use(SwitchStandIn.tls(TestTls.serverContext(), SwitchStandIn.Tls.FRAMED), "");
		TlsSocketManager manager = new TlsSocketManager(provider);
		manager.stop();
		assertFalse(manager.isRunning());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("TLSSocketProvider")) {
				thread.join(5000);
			}
		}
		assertEquals(0, standIn.connected.get());
	}

	@Test
	public void rtmpSocketManagerSendsPseudoTlsRecordsOnSwitchPortPlus22WithXor() throws Exception {
		use(SwitchStandIn.pseudoTls(), "");
		provider.useXorEncoding = true;
		provider.SWITCH_PORT = standIn.port() - 22;
		RtmpSocketManager manager = new RtmpSocketManager(provider);
		stop = manager::close;
		manager.resume();
		assertEchoed(packet("INVITE sip:6"), manager::send);
	}

	@Test
	public void rtmpSocketManagerClosedWhileItsConnectorWaitsToQueueLeavesNoConnectionOpen() throws Exception {
		use(SwitchStandIn.pseudoTls(), "");
		RtmpSocketManager manager = new RtmpSocketManager(provider);
		stop = manager::close;
		manager.resume();
		waitUntil(() -> standIn.connected.get() == 1);
		blockInPut(manager, "connectThread", "signal");
		assertEquals(2, standIn.connected.get());
		manager.close();
		waitUntil(() -> standIn.connected.get() == 0);
	}

	@Test
	public void quicSocketManagerSendsOneHelloThenFramedDatagrams() throws Exception {
		use(SwitchStandIn.quic(), "");
		QuicSocketManager manager = new QuicSocketManager(provider);
		stop = manager::close;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", standIn.port());
		assertEchoed(packet("INVITE sip:7"), p -> manager.send(p, address));
		manager.send(buffer(packet("again")), address);
		assertArrayEquals(packet("again"), await(got -> got[0] == 'a', () -> {
		}));
		assertEquals(1, standIn.hellos.get());
	}

	@Test
	public void quicSocketManagerClosedWhileItsProviderWaitsToQueueLeavesNoSocketOpen() throws Exception {
		provider.enableSocialBypass = 1;
		use(SwitchStandIn.quic(), "");
		QuicSocketManager manager = new QuicSocketManager(provider);
		stop = manager::close;
		Thread socketProvider = blockInPut(manager, "udpProvider", "wakeUp");
		manager.close();
		socketProvider.join(5000);
		for (Object socket : (ArrayBlockingQueue<?>) field(manager, "socketQueue")) {
			assertTrue(((DatagramSocket) socket).isClosed());
		}
	}

	@Test
	public void connectionSocketManagerKeepsAConnectionUntilStopped() throws Exception {
		use(SwitchStandIn.pseudoTls(), "");
		ConnectionSocketManager manager = new ConnectionSocketManager(provider);
		List<Thread> threads = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof TcpBufferedRecvThread || t.getClass().getName().endsWith("$ConnectThread"))
				.collect(Collectors.toList());
		assertEquals(2, threads.size());
		waitUntil(() -> standIn.hellos.get() > 0);
		manager.stop();
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
		waitUntil(() -> standIn.connected.get() == 0);
	}

	@Test
	public void aConnectionTheSwitchClosesHandsNothingMoreOn() throws Exception {
		provider.headerLength = 3;
		use(SwitchStandIn.tcp(), "");
		SocketManager manager = new SocketManager(provider);
		stop = manager::stop;
		manager.resume();
		assertEchoed(packet("last"), manager::send);
		standIn.close();
		Thread.sleep(500);
		assertTrue(provider.incoming.size() < 5);
	}
}
