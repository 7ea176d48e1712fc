package com.elvalio.itelmobiledialer.util;

/**
 * Growable byte buffer. The data is arr[offset .. offset + length).
 */
public final class ByteArray {
	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray() {
		this(2000);
	}

	public ByteArray(int capacity) {
		arr = new byte[capacity];
	}

	public final void reset() {
		offset = 0;
		length = 0;
	}

	public final int getLength() {
		return length;
	}

	/**
	 * Replaces the contents with a copy of src.
	 */
	public final void copy(byte[] src) {
		if (src.length > arr.length) {
			arr = new byte[src.length];
		}
		System.arraycopy(src, 0, arr, 0, src.length);
		offset = 0;
		length = src.length;
	}

	public final ByteArray append(byte[] src, int off, int len) {
		ensure(len);
		System.arraycopy(src, off, arr, offset + length, len);
		length += len;
		return this;
	}

	public final ByteArray append(String text) {
		byte[] bytes = text.getBytes();
		return append(bytes, 0, bytes.length);
	}

	public final ByteArray appendByte(int b) {
		ensure(1);
		arr[offset + length++] = (byte) b;
		return this;
	}

	/**
	 * Puts the bytes of head in front of the current contents.
	 */
	public final ByteArray prepend(ByteArray head) {
		ensure(head.length);
		System.arraycopy(arr, offset, arr, offset + head.length, length);
		System.arraycopy(head.arr, head.offset, arr, offset, head.length);
		length += head.length;
		return this;
	}

	private void ensure(int extra) {
		if (offset + length + extra > arr.length) {
			byte[] grown = new byte[(offset + length + extra) * 2];
			System.arraycopy(arr, 0, grown, 0, offset + length);
			arr = grown;
		}
	}

	@Override
	public String toString() {
		return new String(arr, offset, length);
	}
}
