package jp.dravovio.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntegerRangeTest {

	@Test
	void rangesMergeShiftAndReject() {
		IntegerRange r = new IntegerRange();
		r.addRange("7,1-3");
		r.addRange(4);
		assertEquals("1-4,7", r.toString());
		assertTrue(r.isInclude(4));
		assertFalse(r.isInclude(5));
		IntegerRange shifted = r.shift(10);
		assertEquals("11-14,17", shifted.toString());
		assertEquals("1-4,7", r.toString());
		r.addRange(shifted);
		assertEquals("1-4,7,11-14,17", r.toString());
		assertThrows(NumberFormatException.class, () -> r.addRange("5-x"));
		assertThrows(NumberFormatException.class, () -> r.addRange("9,3-2"));
		assertFalse(r.isInclude(9));
		r.clear();
		assertEquals("", r.toString());
	}

	@Test
	void bytesCountAsNumbers() {
		byte[] b = ByteArray.parseByteArrayHex("81ff");
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0xff }, b);
		ByteArray.inc(b);
		assertArrayEquals(new byte[] { (byte) 0x82, 0 }, b);
		assertTrue(ByteArray.compare(b, ByteArray.parseByteArrayHex("8140")) > 0);
		assertTrue(ByteArray.compare(ByteArray.parseByteArrayHex("ff"), b) < 0);
		assertThrows(NumberFormatException.class, () -> ByteArray.parseByteArrayHex("8g"));
		assertThrows(ArithmeticException.class, () -> ByteArray.inc(new byte[] { (byte) 0xff }));
	}

	@Test
	void replaceStringTakesTheLongestKeyOnce() {
		java.util.Map<String, Object> m = new java.util.HashMap<String, Object>();
		m.put("%a;", new StringBuffer("%ab;"));
		m.put("%ab;", 2);
		m.put("%n;", null);
		assertEquals("x%ab;-2-", ReplaceProcessor.replaceString("x%a;-%ab;-%n;", m));
		assertNull(ReplaceProcessor.replaceString(null, m));
	}
}
