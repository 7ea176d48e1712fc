package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomUtil;

/**
 * QUIC-looking framing over UDP. A connection opens with a long-header Initial packet padded to
 * 1200 bytes; each data packet gets a short header: flags, 8-byte connection id and a 2-byte
 * packet number.
 */
public final class PacketBuilder {
	static final int CID_LENGTH = 8;
	static final int INITIAL_SIZE = 1200;
	private final byte[] connectionId = new byte[CID_LENGTH];
	private int packetNumber;

	public final void init() {
		reset();
	}

	/** Starts a new connection: a fresh connection id, packet numbers from 0. */
	public final void reset() {
		for (int i = 0; i < CID_LENGTH; i++) {
			connectionId[i] = (byte) RandomUtil.nextInt();
		}
		packetNumber = 0;
	}

	/** Writes the Initial packet into buf; returns its length. */
	public final int buildClientHello(byte[] buf) {
		int n = 0;
		buf[n++] = (byte) 0xc1;
		buf[n++] = 0;
		buf[n++] = 0;
		buf[n++] = 0;
		buf[n++] = 1;
		buf[n++] = CID_LENGTH;
		System.arraycopy(connectionId, 0, buf, n, CID_LENGTH);
		n += CID_LENGTH;
		buf[n++] = 0;
		buf[n++] = 0;
		while (n < INITIAL_SIZE) {
			buf[n++] = (byte) RandomUtil.nextInt();
		}
		return n;
	}

	/** Rewrites buf[off .. off + len) in place behind a short header; returns the new length. */
	public final int encode(byte[] buf, int off, int len) {
		int header = 1 + CID_LENGTH + 2;
		System.arraycopy(buf, off, buf, off + header, len);
		buf[off] = 0x41;
		System.arraycopy(connectionId, 0, buf, off + 1, CID_LENGTH);
		buf[off + 1 + CID_LENGTH] = (byte) (packetNumber >> 8);
		buf[off + 2 + CID_LENGTH] = (byte) packetNumber;
		packetNumber++;
		return header + len;
	}

	/** Drops the short header of buf[off .. off + len), moving the payload to off; returns its length. */
	public final int decode(byte[] buf, int off, int len) {
		int header = 1 + CID_LENGTH + (buf[off] & 0x03) + 1;
		System.arraycopy(buf, off + header, buf, off, len - header);
		return len - header;
	}
}
