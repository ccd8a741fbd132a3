/*
 * Checks that the master secret from GmsslMasterSecretKey, through both its constructor and
 * calculateMasterKey, equals bgmprovider's GMTlsPrf output for the same premaster secret and
 * randoms.
 */
package cn.com.torbenia.security.jsse.ssl;

import static org.junit.Assert.*;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.openeuler.BGMJSSEProvider;
import org.openeuler.sun.security.internal.spec.TlsPrfParameterSpec;

public class GmsslPRFUtilTest
{
	@Test
	public void masterSecretMatchesBgmproviderGmTlsPrf() throws Exception
	{
		// Instantiated and discarded, so only the effects of its constructor matter here.
		new TassJSSE();
		byte[] preMaster = new byte[48], client = new byte[32], server = new byte[32];
		for (int i = 0; i < 48; i++)
			preMaster[i] = (byte) (i * 7);
		for (int i = 0; i < 32; i++) {
			client[i] = (byte) i;
			server[i] = (byte) (0x80 + i);
		}
		KeyGenerator prf = KeyGenerator.getInstance("GMTlsPrf", new BGMJSSEProvider());
		// Label "master secret", seed of client random then server random, 48-byte output, SM3 as
		// the PRF hash, hash length 32, block size 64.
		prf.init(new TlsPrfParameterSpec(new SecretKeySpec(preMaster, "TlsPremasterSecret"), "master secret",
				GmsslPRFUtil.concat(client, server), 48, "SM3", 32, 64));
		byte[] expected = prf.generateKey().getEncoded();
		assertArrayEquals(expected, new GmsslMasterSecretKey(preMaster, client, server).getEncoded());
		assertArrayEquals(expected, GmsslMasterSecretKey.calculateMasterKey(preMaster, client, server).getEncoded());
	}
}
