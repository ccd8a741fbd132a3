/*
 * Carries a format string with its arguments instead of a finished message, plus an integer error
 * code and an optional cause. Every constructor funnels into the four-argument one, which falls
 * back to FRMERR_FAILED when the code is null. getMessage formats on each call, and returns the
 * raw format when there are no arguments or they do not fit it.
 */
package cn.torbenia.exceptions;

import java.util.IllegalFormatException;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * The library's checked exception: a message format with its arguments, an error code
 * (FRMERR_FAILED when none is given) and an optional cause.
 */
public class TAException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	private final Object[] args;

	public TAException(String fmt, Object... args)
	{
		// The cast stops null from matching the (String, Object...) constructor, which would take
		// all the other values as format arguments.
		this((Throwable) null, ErrorCodes.FRMERR_FAILED, fmt, args);
	}

	public TAException(String msg, Throwable cause)
	{
		// No arguments are passed, so getMessage returns msg verbatim even if it contains '%'.
		this(cause, ErrorCodes.FRMERR_FAILED, msg);
	}

	public TAException(Throwable cause, String fmt, Object... args)
	{
		this(cause, ErrorCodes.FRMERR_FAILED, fmt, args);
	}

	public TAException(ErrorCodesInf code, String fmt, Object... args)
	{
		this((Throwable) null, code, fmt, args);
	}

	public TAException(Throwable cause, ErrorCodesInf code, String fmt, Object... args)
	{
		super(fmt, cause);
		this.errorCode = code == null ? ErrorCodes.FRMERR_FAILED.getCode() : code.getCode();
		this.args = args;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getMessage()
	{
		String fmt = super.getMessage();
		if (fmt == null || args == null || args.length == 0)
			return fmt;
		try {
			// For example, "code %d" with {7} gives "code 7", while "%d" with {"x"} throws an
			// IllegalFormatException and the raw "%d" comes back.
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt;
		}
	}
}
