package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.MediaPacketSink;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The dialer's shared settings and state. Whoever configures the dialer sets the fields; the
 * transports read them. Received signalling packets are queued in incoming for the SIP layer.
 */
public final class SIPProvider {
	private static final SIPProvider instance = new SIPProvider();

	/** Receive loops run while this is set. */
	public static volatile boolean active = true;
	public static volatile InetSocketAddress serverAddress;
	public static final List<InetSocketAddress> mediaServerAddresses = new CopyOnWriteArrayList<>();
	public static final List<InetSocketAddress> alternateMediaAddresses = new CopyOnWriteArrayList<>();
	public static final List<Integer> indepMediaIds = new CopyOnWriteArrayList<>();

	// Signalling.
	public String SWITCH_IP = "127.0.0.1";
	public int SWITCH_PORT = 5060;
	public ProtocolInfo currentSignalingProtocol = new ProtocolInfo("");
	/** Prefix bytes of each signalling packet; headerLength bytes are sent, random past these. */
	public ByteArray HEADER = new ByteArray(0);
	public int headerLength = 0;
	public boolean useXorEncoding = false;
	public int enableSocialBypass = 0;
	public int signallingPacketSendingLimit = 0;
	public final List<InetSocketAddress> signallingReplySendingAddress = new CopyOnWriteArrayList<>();
	public String username = "";
	public String password = "";
	public String operatorCode = "";
	public String imei = "";

	// Media.
	/** Prefix bytes of each media packet; rtpHeaderLength bytes are sent, random past these. */
	public byte[] rtpHeader = new byte[0];
	public int rtpHeaderLength = 0;
	public String mediaEncodeExtension = "";
	public int paddingMode = 0;
	public int mediaId = -1;
	public int dialerMinRandomLength = 0;
	public int dialerMaxRandomLength = 0;
	public int socialMediaSocketCount = 4;
	public int socialPacketSendingLimit = 0;
	public int maxNumberOfTCPConnection = 1;
	public int maxNumberOfTLSConnection = 1;
	public final List<String> duMediaDomain = new CopyOnWriteArrayList<>();
	public volatile boolean mediaSuspended = false;
	public final MediaPacketSink mediaReceiver = MediaEngine.getInstance(this);

	// Billing.
	public String billingUrl = "";
	public boolean isVoucherPassRequired = false;

	/** Signalling packets received, in order, for the SIP layer to take. */
	public final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

	private SIPProvider() {
	}

	public static SIPProvider getInstance() {
		return instance;
	}

	public static SIPProvider getConfig() {
		return instance;
	}

	public static String getVersion() {
		return "1.0";
	}

	public final ProtocolInfo getCurrentSignalingProtocol() {
		return currentSignalingProtocol;
	}

	public final String getCurrentSignalingExtension() {
		return currentSignalingProtocol.extension;
	}

	public final int getHeaderLength() {
		return headerLength;
	}

	public final int getRtpHeaderLength() {
		return rtpHeaderLength;
	}

	public static byte[] getHeaderPrefix() {
		ByteArray header = instance.HEADER;
		return Arrays.copyOfRange(header.arr, header.offset, header.offset + header.length);
	}

	public static byte[] getRtpHeader() {
		return instance.rtpHeader;
	}

	/** Puts the 2-byte big-endian content length in front, so padding after it can be dropped. */
	public static void encodePacket(ByteArray packet) {
		ByteArray size = new ByteArray(2);
		size.appendByte(packet.length >> 8).appendByte(packet.length);
		packet.prepend(size);
	}

	/** Inverse of encodePacket: keeps only the content, without its length or any padding. */
	public static void decodePacket(ByteArray packet) {
		int size = ((packet.arr[packet.offset] & 0xff) << 8) | (packet.arr[packet.offset + 1] & 0xff);
		packet.offset += 2;
		packet.length = size;
	}

	/** Drops the headerLength prefix bytes. */
	public static void removeHeader(ByteArray packet) {
		packet.offset += instance.headerLength;
		packet.length -= instance.headerLength;
	}

	/** Hands a received signalling packet to the SIP layer (a copy, since buffers are reused). */
	public final void onPacketReceived(ByteArray packet) {
		incoming.add(Arrays.copyOfRange(packet.arr, packet.offset, packet.offset + packet.length));
	}

	public final void handleIncomingFrom(ByteArray packet, InetSocketAddress source) {
		onPacketReceived(packet);
	}
}
