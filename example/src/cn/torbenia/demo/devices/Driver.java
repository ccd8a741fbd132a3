package cn.torbenia.demo.devices;

import java.nio.charset.StandardCharsets;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.HsmDriver;

/**
 * Example device driver for model "demo": frames are a 2-byte big-endian length head and a body;
 * replies start with a 2-character status, "00" for success.
 */
public class Driver extends HsmDriver {

	public Driver() {
		super("demo", (short) 2);
		msgHead = new byte[0];
		msgTail = new byte[0];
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
		return getSendMsg(command);
	}

	/** The reply body without the length head; a status other than "00" is an error. */
	@Override
	protected byte[] parseRspMsg(byte[] respond) throws TAException {
		byte[] body = new byte[respond.length - lengthHeadSize];
		System.arraycopy(respond, lengthHeadSize, body, 0, body.length);
		if (body.length < 2 || body[0] != '0' || body[1] != '0') {
			throw new TAException("device answered <%s>", new String(body, StandardCharsets.ISO_8859_1));
		}
		return body;
	}

	@Override
	protected byte[] packageHeartbeat() {
		return "NC".getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	protected boolean parseHeartbeat(byte[] responseHeartbeat) {
		return responseHeartbeat != null && responseHeartbeat.length >= 2;
	}

	@Override
	protected byte[] packageGetSerial() {
		return "SN".getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	protected String parseGetSerial(byte[] response) {
		return new String(response, 2, response.length - 2, StandardCharsets.ISO_8859_1);
	}
}
