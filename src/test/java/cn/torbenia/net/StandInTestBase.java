package cn.torbenia.net;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import cn.torbenia.configuration.Configuration;
import standin.StandInHsm;

/** Test base: the stand-ins a test starts and the Communication it builds, all stopped after it. */
public abstract class StandInTestBase
{
	private final List<StandInHsm> standIns = new ArrayList<StandInHsm>();
	protected Communication comm;

	protected StandInHsm keep(StandInHsm h)
	{
		standIns.add(h);
		return h;
	}

	protected Communication comm(String model, String conf) throws Exception
	{
		comm = new Communication(model, Configuration.getInstance(conf));
		return comm;
	}

	protected static String text(byte[] b)
	{
		// A null reply passes through as null; other bytes are decoded with the platform's default
		// charset.
		return b == null ? null : new String(b);
	}

	@After
	public void stop() throws Exception
	{
		// comm stays null when a test never called comm.
		if (comm != null)
			comm.finalize();
		for (StandInHsm h : standIns)
			h.close();
	}
}
