package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a packet as the body of an HTTP request, and reads the body of an HTTP message back.
 */
public final class HttpEncoder {

	/**
	 * Rewrites buf[0 .. len) in place as an HTTP POST with that body; returns the new length. buf
	 * must have room for the request line and headers.
	 */
	public static int encode(byte[] buf, int len) {
		byte[] head = ("POST / HTTP/1.1\r\nContent-Type: application/octet-stream\r\nContent-Length: " + len + "\r\n\r\n").getBytes();
		System.arraycopy(buf, 0, buf, head.length, len);
		System.arraycopy(head, 0, buf, 0, head.length);
		return head.length + len;
	}

	/**
	 * Reads one HTTP message: its headers, then Content-Length body bytes into buf. Returns the
	 * body length.
	 */
	public static int readPacket(InputStream in, byte[] buf) throws IOException {
		int contentLength = 0;
		StringBuilder line = new StringBuilder();
		while (true) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("Stream closed in HTTP headers");
			}
			if (b != '\n') {
				if (b != '\r') {
					line.append((char) b);
				}
				continue;
			}
			if (line.length() == 0) {
				break;
			}
			String header = line.toString();
			if (header.toLowerCase().startsWith("content-length:")) {
				contentLength = Integer.parseInt(header.substring(15).trim());
			}
			line.setLength(0);
		}
		return readFully(in, buf, 0, contentLength);
	}

	/** Reads exactly len bytes into buf at off; returns len. */
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		for (int n = 0; n < len; ) {
			int r = in.read(buf, off + n, len - n);
			if (r < 0) {
				throw new EOFException("Stream closed after " + n + " of " + len + " bytes");
			}
			n += r;
		}
		return len;
	}
}
