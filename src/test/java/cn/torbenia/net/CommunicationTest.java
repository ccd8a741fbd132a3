/*
 * Checks that initHsm returns the demo model's Driver and that an unknown model name fails with
 * FRMERR_DEVMODEL_INVALID.
 */
package cn.torbenia.net;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;

public class CommunicationTest
{
	@Test
	public void initHsmLoadsTheDriverOfAModel() throws Exception
	{
		assertTrue(Communication.initHsm("demo") instanceof cn.torbenia.demo.devices.Driver);
		try {
			Communication.initHsm("nosuchmodel");
			fail();
		} catch (TAException e) {
			assertEquals(ErrorCodes.FRMERR_DEVMODEL_INVALID.getCode(), e.getErrorCode());
		}
	}
}
