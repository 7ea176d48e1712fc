package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Payload encoding: each byte XORed with the low byte of the payload length, then base64. The
 * buffer is rewritten in place from off, so it must have room for the longer base64 text.
 */
public final class ByteEncoder {

	/** XORs, then base64-encodes; returns the encoded length. */
	public static int encode(byte[] buf, int off, int len) {
		byte key = (byte) (len & 0xff);
		for (int i = off; i < off + len; i++) {
			buf[i] ^= key;
		}
		return base64Encode(buf, off, len);
	}

	/** Base64-decodes, then XORs with the low byte of the decoded length; returns that length. */
	public static int decode(byte[] buf, int off, int len) {
		byte[] plain = Base64.getDecoder().decode(Arrays.copyOfRange(buf, off, off + len));
		byte key = (byte) (plain.length & 0xff);
		for (int i = 0; i < plain.length; i++) {
			buf[off + i] = (byte) (plain[i] ^ key);
		}
		return plain.length;
	}

	/** Plain base64 in place; returns the encoded length. */
	public static int base64Encode(byte[] buf, int off, int len) {
		byte[] text = Base64.getEncoder().encode(Arrays.copyOfRange(buf, off, off + len));
		System.arraycopy(text, 0, buf, off, text.length);
		return text.length;
	}
}
