/*
 * Defines the fixed catalogue of error codes, each with an English description, and implements
 * ErrorCodesInf so callers can read the number and the text through getCode and getDescribe.
 * Framework errors use negative codes grouped by hundreds: -1xx general, -2xx queue, -3xx
 * configuration, -4xx log, -5xx socket and -6xx parameter. Device-reported errors use positive
 * values. getInstance maps a raw integer back to its constant by scanning every entry, and
 * toString renders both parts for messages or logs.
 */
package cn.torbenia.common;

import cn.torbenia.common.inf.ErrorCodesInf;

//错误码枚举
public enum
ErrorCodes implements ErrorCodesInf
{
	/**
	 * Zero is the only success code; every other entry describes a failure.
	 */
	FRMERR_OK("No error", 0),

	FRMERR_FAILED("Operation failed", -100),

	FRMERR_THREAD_FAILED("Thread creation failed", -101),

	FRMERR_MEM_NULL("Abnormal null data", -102),

	FRMERR_UNINITIALIZED("API initialization exception", -103),

	FRMERR_QUEUE("Queue operation failed", -200),

	FRMERR_QUEUE_EMPTY("The current operation queue is empty", -201),

	FRMERR_QUEUE_FIND("Failed to find the queue", -202),

	FRMERR_CONFIG("Configuration information processing failed", -300),

	FRMERR_CONFIG_HANDLE("Configuration information object error", -301),

	FRMERR_CONFIG_INFO_NULL("Unable to obtain configuration information", -302),

	FRMERR_CONFIG_FILE_READ("Failed to read configuration file", -303),

	FRMERR_CONFIG_FILE_NAME("The configuration file name is invalid", -304),

	FRMERR_DEVMODEL_INVALID("Unsupported device model", -305),

	FRMERR_CONFIG_PARAMETER("Invalid configuration parameter", -306),

	FRMERR_LOG("Log processing failed", -400),

	FRMERR_LOG_INFO_NULL("The log information is empty", -401),

	FRMERR_LOG_INFO_FAILED("Failed to record log information", -402),

	FRMERR_LOG_LEVEL("Unrecognized log category", -403),

	FRMERR_SOCKET("Socket operation failed", -500),

	FRMERR_SOCKET_CREATE("Socket creation failed", -501),

	FRMERR_SOCKET_CONNECT("Socket connection failed", -502),

	FRMERR_SOCKET_TIMEOUT("Socket connection timeout", -503),

	FRMERR_SOCKET_CONFIGERR("Error reading configuration information", -504),

	FRMERR_SOCKET_SET("Socket connection is not ready", -505),

	FRMERR_SOCKET_SEND("Socket write error", -506),

	FRMERR_SOCKET_RECEIVE("Socket read error", -507),

	FRMERR_SOCKET_NODEVICE("No device available", -508),

	FRMERR_SOCKET_SERVERPORT("The specified host port is unreachable", -509),

	FRMERR_SOCKET_OVERTHRESHOLD("The number of connections exceeds " +
			"the configured threshold", -510),

	FRMERR_SOCKET_RETRY("Socket sending message returned error, try " +
			"sending again", -511),

	FRMERR_SOCKET_RETRY_FAIL("Socket sends an error message after " +
			"sending a message. After retrying sending, an " +
			"error is returned", -512),

	FRMERR_PARAMETER("Parameter abnormality", -600),

	FRMERR_PARAMETER_NULL("Illegal empty parameter", -601),

	FRMERR_PARAMETER_VALUE("Parameter values are not allowed", -602),

	FRMERR_PARAMETER_LENGTH("Parameter data length is not allowed", -603),

	FRMERR_ALGORITHM_INVALID("Unsupported algorithm type", -604),

	FRMERR_RESPONSE_ABNORMAL("Abnormal response data", -605),

	FRMERR_CHECK("Data verification failed", -610),

	/**
	 * These device codes are positive 16-bit values, e.g. 0xFFFF is 65535, so a reply code parsed
	 * as a signed short (-1) will not match them in getInstance.
	 */
	HSMERR_HOST_WHITELIST("Untrusted client.", 0xFFFF),

	HSMERR_HOST_TOKENFMT("Illegal TOKEN format.", 0xFFFE),

	HSMERR_HOST_NOTEXITDMK("DMK does not exist, please initialize before operation.", 0xFFFD),

	HSMERR_HOST_TOKENILLEGAL("TOKEN verification failed.", 0xFFFC),

	HSMERR_HOST_TOKENINVALID("TOKEN not effective.", 0xFFFB),

	HSMERR_HOST_TOKENEXPIRED("TOKEN has expired.", 0xFFFA),

	HSMERR_HOST_CMDNOTAUTH("The function command is not authorized by TOKEN.", 0xFFF9),

	HSMERR_HOST_SYSID("Illegal sysid.", 0xFFF8),

	HSMERR_HOST_TOKENNOTEXIT("TOKEN-ID does not exist.", 0xFFF7),

	TOKEN_LINK_OVERRUN("TOKEN link overrun.", 0xFFF6),

	/**
	 * Small positive device codes, where 0x0f is 15, 0x29 is 41 and 0x50 is 80, so they cannot
	 * collide with the negative framework codes.
	 */
	INVALIDATE_DATA("Invalid input data (invalid format/characters or wrong length).", 0x0f),

	NO_MASTER_KEY_OR_WRONG_OPERATION_UNIT_OF_ENC_CARD("No master key or wrong operation unit of encryption card.", 0x29),

	INVALIDATE_DATA_LENGTH("Illegal data length.", 0x50),

	/**
	 * Fallback that getInstance returns for any code without its own entry, and also for -999
	 * itself.
	 */
	FRMERR_UNKNOWN("Unknown error", -999);

	/**
	 * Assigned only in the constructor, so each constant keeps the code it was declared with.
	 */
	private int errorCode; //错误码
	private String describe; //错误码描述

	/**
	 * 操作错误码与其描述的枚举方法
	 * @param describe 错误描述
	 * @param errorCode  错误码
	 */
	ErrorCodes(String describe, int errorCode)
	{
		this.describe = describe;
		this.errorCode = errorCode;
	}

	/**
	 * 用错误码来获取一个错误码枚举对象
	 * @param errorcode 错误码
	 * @return 错误码枚举对象
	 */
	public static ErrorCodes getInstance(int errorcode)
	{
		// Linear scan over all constants; the codes are distinct, so the first match is the only
		// one, e.g. -503 yields FRMERR_SOCKET_TIMEOUT.
		for (ErrorCodes er : ErrorCodes.values())
		{
			if (er.errorCode == errorcode)
			{
				return er;
			}
		}
		// An unmatched code never yields null, e.g. 1 and -700 both return FRMERR_UNKNOWN, so the
		// raw value is lost unless the caller keeps it.
		return FRMERR_UNKNOWN;
	}

	/**
	 * 以String值的形式返回错误码及其错误描述
	 * @return 错误码及错误描述
	 */
	public String toString()
	{
		// For FRMERR_OK this gives "Error code is [0], Error information is [No error].".
		return "Error code is [" + errorCode + "], Error information is ["
				+ describe + "].";
	}

	public int getCode()
	{
		return errorCode;
	}

	public String getDescribe()
	{
		return describe;
	}
}
