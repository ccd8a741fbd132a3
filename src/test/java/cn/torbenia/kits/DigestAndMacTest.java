/*
 * Checks digests and HMACs against known answers. It also checks which spellings of algorithm
 * names are accepted, the hex and Base64 output forms, and that unsupported algorithms raise
 * TAException.
 */
package cn.torbenia.kits;

import static org.junit.Assert.*;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.encoders.DigestUtils;
import cn.torbenia.kits.encoders.MACUtils;

public class DigestAndMacTest
{
	/**
	 * Paired with the key "Jefe" as in a widely used HMAC test case.
	 */
	private static final String JEFE_DATA = "what do ya want for nothing?";

	@Test
	public void digestsMatchKnownVectors() throws Exception
	{
		byte[] abc = "abc".getBytes();
		// Names are matched without regard to case, and results come back as upper-case hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", DigestUtils.basicDigest(abc, "md5"));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", DigestUtils.basicDigest(abc, "SHA1"));
		assertEquals("23097D223405D8228642A477BDA255B32AADBCE4BDA0B3F7E36C9DA7", DigestUtils.basicDigest(abc, "sha224"));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", DigestUtils.basicDigest(abc, "sha256"));
		// Only the leading 16 bytes of the longer digests are compared.
		assertTrue(DigestUtils.basicDigest(abc, "sha384").startsWith("CB00753F45A35E8BB5A03D699AC65007"));
		assertTrue(DigestUtils.basicDigest(abc, "sha512").startsWith("DDAF35A193617ABACC417349AE204131"));
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", DigestUtils.basicDigest(abc, "sm3"));
		try {
			DigestUtils.basicDigest(abc, "sha3");
			fail();
		} catch (TAException expected) {
		}
	}

	@Test
	public void hmacsMatchKnownVectorsInEachOutputForm() throws Exception
	{
		String sha256 = "5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843";
		// getHmac takes no algorithm and gives HMAC-SHA256 in Base64, the hex value above decoded
		// and re-encoded.
		assertEquals(Base64.toBase64String(Hex.decode(sha256)), MACUtils.getHmac(JEFE_DATA, "Jefe"));
		assertEquals(sha256, MACUtils.getKmsHmac(JEFE_DATA, "Jefe", "HmacSHA256", "hex"));
		// The three-argument form accepts a bare "SHA256" and returns Base64.
		assertEquals(Base64.toBase64String(Hex.decode(sha256)), MACUtils.getKmsHmac(JEFE_DATA, "Jefe", "SHA256"));
		assertEquals(Base64.toBase64String(Hex.decode("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79")),
				MACUtils.getKmsHmac(JEFE_DATA, "Jefe", "hmacSha1", "BASE64"));
		assertEquals(Base64.toBase64String(Hex.decode("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737")),
				MACUtils.KmsHmac(JEFE_DATA, "Jefe", "SHA512"));
		// The SM3 result is only checked for its 32-byte size (64 hex digits) and for agreeing
		// with the Base64 form.
		String sm3Hex = MACUtils.getKmsHmac(JEFE_DATA, "Jefe", "HmacSM3", "HEX");
		assertEquals(64, sm3Hex.length());
		assertEquals(Base64.toBase64String(Hex.decode(sm3Hex)), MACUtils.getKmsHmac(JEFE_DATA, "Jefe", "SM3"));
		// MD5 is refused under both spellings.
		for (String alg : new String[] { "MD5", "HmacMD5" }) {
			try {
				MACUtils.getKmsHmac(JEFE_DATA, "Jefe", alg);
				fail(alg);
			} catch (TAException expected) {
			}
		}
	}
}
