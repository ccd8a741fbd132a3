/*
 * Checks how TAException builds messages from format patterns, its default error code, how it
 * keeps causes and its code-based constructors.
 */
package cn.torbenia.exceptions;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;

public class TAExceptionTest
{
	@Test
	public void formatsMessagesAndKeepsCodesAndCauses()
	{
		assertEquals("host 1.2.3.4 port 8018", new TAException("host %s port %d", "1.2.3.4", 8018).getMessage());
		// The pattern cannot take the String argument, so the message is left exactly as written.
		assertEquals("100% of %d", new TAException("100% of %d", "x").getMessage());
		// Without a code, FRMERR_FAILED is used.
		assertEquals(ErrorCodes.FRMERR_FAILED.getCode(), new TAException("plain").getErrorCode());

		IOException io = new IOException("down");
		TAException withCause = new TAException("msg", io);
		assertSame(io, withCause.getCause());
		assertEquals("msg", withCause.getMessage());

		TAException coded = new TAException(io, ErrorCodes.FRMERR_SOCKET_CONNECT, "connect %s", "h");
		assertEquals(-502, coded.getErrorCode());
		// getInstance maps the numeric code back to the same ErrorCodes constant.
		assertSame(ErrorCodes.FRMERR_SOCKET_CONNECT, ErrorCodes.getInstance(coded.getErrorCode()));
		assertSame(io, coded.getCause());
		assertEquals("connect h", coded.getMessage());
		assertEquals(-508, new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "none").getErrorCode());
	}
}
