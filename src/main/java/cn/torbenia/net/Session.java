package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used to manage socket connection，housekeeping buffer read/write operation.
 *
 */
public class Session
{
	/**
	 * Socket connection
	 */
	protected TSocket socket;
	/**
	 * In this class, hsmNO appears only in debug log lines.
	 */
	protected int hsmNO;

	/**
	 * 底层写socket流
	 */
	protected OutputStream ops = null;
	/**
	 * 底层读socket流
	 */
	protected InputStream ips = null;
	/**
	 * 创建当前会话的 HsmDriver 实例对象
	 */
	protected HsmDriver device = null;

	public Session(HsmDriver device, TSocket socket)
			throws IOException {
		this.device = device;
		this.socket = socket;
		//获取套接字的输入输出流
		this.ips = this.socket.getInputStream();
		this.ops = this.socket.getOutputStream();
	}

	/**
	 * 就是将要发送的报文通过socket通道发送到服务端，此处的服务是HSM
	 *
	 * @param msg
	 * @throws IOException
	 */
	private void buffWrite(byte[] msg) throws IOException {
		ops.write(msg);
		ops.flush();
	}

	/**
	 * 就是读取HSM返回的响应数据流
	 *
	 * @throws IOException
	 * @throws TAException
	 */
	private byte[] buffRead() throws IOException, TAException {
		// A response is a fixed-size length header followed by a body. The device sets the header
		// size and parses it.
		byte[] lengthHead = new byte[device.lengthHeadSize];

		int offset = 0;
		int rspLength = 0;
		//先读取HSM的lengthHead 指定长度的字节
		do {
			// read may return fewer bytes than asked for, so this loops until the header is
			// complete. A value of -1 means the peer closed the connection.
			rspLength = ips
					.read(lengthHead, offset, device.lengthHeadSize - offset);
			if (rspLength < 0) {
				throw new IOException("Connection closed while reading response length head");
			}
			offset += rspLength;
		}
		while (offset < device.lengthHeadSize);
		//解析lengthHead 得到报文体长度
		int cmdLen = device.parseRspLength(lengthHead);
		// Rejects negative lengths and lengths where cmdLen plus the header would overflow an int.
		// For example, a 2-byte header with cmdLen 10 gives a 12-byte buffer.
		if (cmdLen < 0 || cmdLen > Integer.MAX_VALUE - device.lengthHeadSize) {
			throw new IOException("Invalid response length: " + cmdLen);
		}
		//存放长度头及报文体
		byte[] ret = new byte[cmdLen + device.lengthHeadSize];
		//将lengthHead复制到ret中
		System.arraycopy(lengthHead, 0, ret, 0, device.lengthHeadSize);

		// offset already equals lengthHeadSize, so the body lands right after the copied header.
		// When cmdLen is 0, read is called with length 0, returns 0, and the loop ends.
		do {
			//读取剩余的报文体
			rspLength = ips.read(ret, offset, ret.length - offset);
			if (rspLength < 0) {
				throw new IOException("Connection closed while reading response body");
			}
			offset += rspLength;
		} while (offset < ret.length);
		return ret;
	}

	/**
	 * Writes the original bytes of the request data to the socket by encoding it.
	 * @param command original request data
	 * @throws TAException
	 */
	public void bufferWrite(byte[] command) throws TAException {
		// A null or empty command sends nothing.
		if (command == null || command.length == 0) {
			return;
		}
		// 对发送数据进行编码，具体详细操作查看指定编码逻辑处
		byte[] msg;
		Logger.appendDebug("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());


		msg = device.packageSendMsg(command);

		try {
			buffWrite(msg);
		} catch (IOException e1) {
			Logger.appendError(e1, "Failed by " + device.getHost(), ErrorCodes.FRMERR_SOCKET);
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET,
					"Failed by " + device.getHost());
		}
	}

	/**
	 * Reads the response data returned by the HSM through the socket input stream and decodes it.
	 * @return the response as parsed by the device
	 * @throws TAException
	 */
	public byte[] bufferRead() throws TAException {
		Logger.appendDebug("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());
		try {
			byte[] ret = buffRead();
			// parseRspMsg gets the header and body together.
			return device.parseRspMsg(ret);
		} catch (IOException e1) {
			Logger.appendError(e1, "Failed by " + device.getHost());
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET,
					"Failed by " + device.getHost());
		} catch (TAException e) {
			Logger.appendError(e, "Failed by " + device.getHost());
			// A parsing failure is rethrown wrapped with the host name.
			throw new TAException(e, "Failed by " + device.getHost());
		}
	}

	/**
	 * <p>Write request
	 * <p>Read response
	 *
	 * @param command
	 * @throws TAException
	 */
	public byte[] bufferSwap(byte[] command) throws TAException {
		// Returns null without touching the socket for a null or empty command.
		if (command == null || command.length == 0)
			return null;
		Logger.appendDebug("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());
		byte[] msg;
		msg = device.packageSendMsg(command);

		try {
			buffWrite(msg);
			byte[] ret = buffRead();
			return device.parseRspMsg(ret);
		} catch (IOException e1) {
			Logger.appendError(e1, "Failed by " + device.getHost());
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET,
					"Failed by " + device.getHost());
		} catch (TAException e) {
			Logger.appendError(e, "Failed by " + device.getHost());
			throw new TAException(e, "Failed by " + device.getHost());
		}
	}

	@Override
	public void finalize()
	{
		// Only the socket reference is cleared. No stream is closed in this method.
		socket = null;

		try
		{
			super.finalize();
		} catch (Throwable e)
		{
			/* not handling this error */
		}
	}
}
