package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ByteEncoderTest {
	@Test
	public void encodeXorsWithTheLengthsLowByteThenBase64sButBase64EncodeOnlyBase64s() {
		byte[] buf = {1, 2, 3, 0, 0, 0, 0, 0};
		assertEquals(4, ByteEncoder.encode(buf, 1, 3));
		assertArrayEquals(Base64.getEncoder().encode(new byte[] {2 ^ 3, 3 ^ 3, 0 ^ 3}), Arrays.copyOfRange(buf, 1, 5));
		assertEquals(1, buf[0]);
		byte[] plain = {(byte) 0xff, 0, 0, 0};
		assertEquals(4, ByteEncoder.base64Encode(plain, 0, 2));
		assertEquals("/wA=", new String(plain));
	}

	@Test
	public void decodeUndoesEncodeForAnyLength() {
		for (int length : new int[] {0, 1, 255, 256, 300}) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (i * 31);
			}
			byte[] buf = Arrays.copyOf(data, length * 2 + 4);
			int encoded = ByteEncoder.encode(buf, 0, length);
			assertArrayEquals(data, Arrays.copyOf(buf, ByteEncoder.decode(buf, 0, encoded)));
		}
	}

	@Test
	public void decodeRejectsTextThatIsNotBase64() {
		byte[] text = "not base64!".getBytes();
		assertThrows(IllegalArgumentException.class, () -> ByteEncoder.decode(text, 0, text.length));
	}
}
