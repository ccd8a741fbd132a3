/*
 * Checks how HsmCommonCmdParam validates and renders each value type, how ValueType is looked up
 * by letter or by number, and how ErrorCodes maps integers to constants. p builds a field named
 * "f" with the given type, length and value.
 */
package cn.torbenia.common;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.common.HsmCommonCmdParam.ValueType;

public class CommandFieldsTest
{
	private static HsmCommonCmdParam p(ValueType t, int len, Object v)
	{
		return new HsmCommonCmdParam("f", t, len, v, false);
	}

	@Test
	public void fieldsCheckAndRenderTheirValueTypes()
	{
		assertTrue(p(ValueType.VALUE_TYPE_A, 3, "abc").selfCheck());
		// Type A accepts only ASCII text here; the non-ASCII third character fails the check.
		assertFalse(p(ValueType.VALUE_TYPE_A, 3, "ab\u4e2d").selfCheck());
		assertArrayEquals("abc".getBytes(), p(ValueType.VALUE_TYPE_A, 3, "abc").getData());
		assertTrue(p(ValueType.VALUE_TYPE_H, 2, "0aFF").selfCheck());
		assertFalse(p(ValueType.VALUE_TYPE_H, 2, "").selfCheck());
		// Type H turns hex pairs into bytes regardless of case: "0a" becomes 10 and "FF" becomes
		// -1, for 2 bytes.
		assertArrayEquals(new byte[] { 10, -1 }, p(ValueType.VALUE_TYPE_H, 2, "0aFF").getData());
		assertTrue(p(ValueType.VALUE_TYPE_N, 6, "42").selfCheck());
		assertFalse(p(ValueType.VALUE_TYPE_N, 6, "4x").selfCheck());
		// Type N left-pads digits with zeros to the field length: "42" at length 6 becomes
		// "000042".
		assertArrayEquals("000042".getBytes(), p(ValueType.VALUE_TYPE_N, 6, "42").getData());
		assertTrue(p(ValueType.VALUE_TYPE_B, 1, new byte[] { 5 }).selfCheck());
		assertFalse(p(ValueType.VALUE_TYPE_B, 1, "5").selfCheck());
		// Type B needs a byte array; given a String it fails the check and renders null.
		assertNull(p(ValueType.VALUE_TYPE_B, 1, "5").getData());
		assertTrue(p(ValueType.VALUE_TYPE_K, 1, "K").selfCheck());
		assertFalse(p(ValueType.VALUE_TYPE_K, 1, "X").selfCheck());
		// Type K renders "K" whatever its value is, even though "X" fails the check.
		assertArrayEquals("K".getBytes(), p(ValueType.VALUE_TYPE_K, 1, "X").getData());
		assertSame(ValueType.VALUE_TYPE_H, ValueType.getObject("h"));
		// Lookup works by lowercase letter or by number; 9 matches no type.
		assertSame(ValueType.VALUE_TYPE_N, ValueType.getObject(2));
		assertFalse(ValueType.hasValue(9));
	}

	@Test
	public void errorCodesMapCodesAndUnknownCodes()
	{
		// Known codes map to their constants, and 0xFFFF (65535) maps too. Any unknown number,
		// such as 12345, falls back to FRMERR_UNKNOWN.
		assertSame(ErrorCodes.FRMERR_SOCKET_NODEVICE, ErrorCodes.getInstance(-508));
		assertSame(ErrorCodes.HSMERR_HOST_WHITELIST, ErrorCodes.getInstance(0xFFFF));
		assertSame(ErrorCodes.FRMERR_UNKNOWN, ErrorCodes.getInstance(12345));
	}
}
