/*
 * Returns a raw digest of data. SM3 is computed directly with Bouncy Castle's SM3Digest, needing
 * no registered provider; any other name goes through MessageDigest, and an unknown name becomes a
 * TAException.
 */
package cn.torbenia.kits.kmshmac;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SM3Digest;

import cn.torbenia.exceptions.TAException;

public class DataConvertUtil
{
	/**
	 * Raw digest of data: SM3 through Bouncy Castle, any other name through the JCA.
	 */
	public static byte[] getDigest(byte[] data, String alg) throws TAException
	{
		// The match ignores case, so "sm3" also takes this path.
		if ("SM3".equalsIgnoreCase(alg)) {
			SM3Digest sm3 = new SM3Digest();
			byte[] out = new byte[sm3.getDigestSize()];
			sm3.update(data, 0, data.length);
			sm3.doFinal(out, 0);
			return out;
		}
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new TAException("unsupported digest algorithm.", e);
		}
	}
}
