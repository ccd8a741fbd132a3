package cn.torbenia.strict.devices;

import cn.torbenia.exceptions.TAException;

/**
 * Test fixture: the demo driver under the model name "strict". It rejects replies that start
 * "00BAD", and while refuseBeat is set it sends the heartbeat "99" and refuses its reply, whose
 * last two bytes then read as the device error code 99.
 */
public class Driver extends cn.torbenia.demo.devices.Driver
{
	public static volatile boolean refuseBeat;

	public Driver()
	{
		super("strict");
	}

	@Override
	protected byte[] parseRspMsg(byte[] respond) throws TAException
	{
		byte[] body = super.parseRspMsg(respond);
		if (new String(body).startsWith("00BAD"))
			throw new TAException("reply rejected");
		return body;
	}

	@Override
	protected byte[] packageHeartbeat()
	{
		return refuseBeat ? "99".getBytes() : super.packageHeartbeat();
	}

	@Override
	protected boolean parseHeartbeat(byte[] responseHeartbeat)
	{
		return !refuseBeat && super.parseHeartbeat(responseHeartbeat);
	}
}
