package cn.torbenia.demo.devices;

import java.nio.charset.StandardCharsets;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.HsmDriver;

/**
 * Example device driver for model "demo": over TCP and TLS a frame is a 2-byte big-endian length
 * head and a body; over HTTP(S) a command is the body of a POST (a command that already is an HTTP
 * request goes as it is). Replies start with a 2-character status, "00" for success; the
 * cluster-list command "CL" is answered with JSON.
 */
public class Driver extends HsmDriver {

	public Driver() {
		this("demo");
	}

	protected Driver(String model) {
		super(model, (short) 2);
		msgHead = new byte[0];
		msgTail = new byte[0];
	}

	private boolean http() {
		return protocol != null && protocol.toUpperCase().contains("HTTP");
	}

	@Override
	protected byte[] calcLengthHead(int cmdlength) {
		int len = cmdlength + msgHeadLength + msgTailLength;
		return new byte[] { (byte) (len >> 8), (byte) len };
	}

	@Override
	protected int parseRspLength(byte[] lengthHead) throws TAException {
		return ((lengthHead[0] & 0xFF) << 8) | (lengthHead[1] & 0xFF);
	}

	@Override
	protected byte[] packageSendMsg(byte[] command) {
		if (!http())
			return getSendMsg(command);
		String text = new String(command, StandardCharsets.ISO_8859_1);
		if (text.startsWith("POST ") || text.startsWith("GET "))
			return command;
		return ("POST / HTTP/1.1\r\nHost: " + getHost() + "\r\nContent-Length: " + command.length + "\r\n\r\n" + text)
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The reply body: without the 2-byte length head, or the 4-byte one buffRead puts before an HTTP body. */
	@Override
	protected byte[] parseRspMsg(byte[] respond) throws TAException {
		int head = http() ? 4 : lengthHeadSize;
		if (respond.length < head)
			throw new TAException("reply of %d bytes is too short", respond.length);
		byte[] body = new byte[respond.length - head];
		System.arraycopy(respond, head, body, 0, body.length);
		return body;
	}

	private static boolean ok(byte[] response) {
		return response != null && response.length >= 2 && response[0] == '0' && response[1] == '0';
	}

	@Override
	protected byte[] packageHeartbeat() {
		return "NC".getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	protected boolean parseHeartbeat(byte[] responseHeartbeat) {
		return ok(responseHeartbeat);
	}

	@Override
	protected byte[] packageGetSerial() {
		return "SN".getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	protected String parseGetSerial(byte[] response) {
		return ok(response) ? new String(response, 2, response.length - 2, StandardCharsets.ISO_8859_1) : null;
	}

	@Override
	protected byte[] packageGetClusterList() {
		return "CL".getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	protected boolean parseGetClusterList(byte[] response) {
		return response != null && response.length > 0 && response[0] == '{';
	}

	@Override
	protected byte[] getClusterListInfo(byte[] response) {
		return response;
	}
}
