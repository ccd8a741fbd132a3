/*
 * Sends KMS requests through two named groups whose servers expect different appId, ak and sk
 * values and different validate types. Each reply must echo the data after 00, which shows the
 * request was signed with that group's own credentials.
 */
package cn.torbenia.net;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.StandInHsm;

/** Group configurations turn on a process-wide flag, so they get a JVM of their own. */
public class KmsGroupTest extends StandInTestBase
{
	@Test
	public void groupKmsRequestsUseTheGroupsCredentials() throws Exception
	{
		StandInHsm a = keep(new StandInHsm("127.0.0.2", 0, "HSM-A").kms("gapp1", "gak1", "group-secret"));
		StandInHsm b = keep(new StandInHsm("127.0.0.3", 0, "HSM-B").kms("gapp2", "gak2", "Z3JvdXAtdHdv"));
		comm("demo", 
				"[GROUP1]\nhsmModel = KMS\nname = plain\nhost = 127.0.0.2\nport = " + a.getPort()
						+ "\nlinkNum = 1\nappId = gapp1\nak = gak1\nsk = group-secret\nvalidateType = 0\nhmacAlgorithm = HmacSHA256\n"
						+ "[GROUP2]\nhsmModel = KMS\nname = signed\nhost = 127.0.0.3\nport = " + b.getPort()
						+ "\nlinkNum = 1\nappId = gapp2\nak = gak2\nsk = Z3JvdXAtdHdv\nvalidateType = 1\nhmacAlgorithm = SHA512\n");
		// The group name, not a host address, decides which credentials sign the request.
		assertEquals("00one", new String(comm.buffSwapForGroupKMS("plain", "KG|01|02|HEX", "one")));
		assertEquals("00two", new String(comm.buffSwapForGroupKMS("signed", "KG|01|02|HEX", "two")));
	}
}
