/*
 * Exercises Ta_GmJce end to end: SM2 key generation, SM3withSM2 signatures, SM2 encryption and its
 * DER layout, key factories, certificate parsing and TPKCS12 key stores. Keys and certificates
 * come from GmCerts. Some tests register the provider and look services up by its name, while
 * others pass a new instance, so both lookup paths are used. The name-based tests register the
 * provider only when it is missing, so test order does not matter.
 */
package cn.com.torbenia.security.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Test;

import cn.com.torbenia.security.jce.asymmetric.sm2.SM2CipherCore;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PrivateKey;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PublicKey;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

public class TaGmJceProviderTest
{
	/** Found by trial: with it the engine's C1 x coordinate starts 00 7x. */
	private static final long SEED = 329;

	@Test
	public void generatesSm2KeyPairs() throws Exception
	{
		// Security.addProvider ignores a second provider with the same name and returns -1, so
		// registering only when absent is enough.
		if (Security.getProvider("Ta_GmJce") == null)
			Security.addProvider(new TaGmJceProvider());
		KeyPair kp = KeyPairGenerator.getInstance("SM2", "Ta_GmJce").generateKeyPair();
		assertTrue(kp.getPublic() instanceof SM2PublicKey);
		assertTrue(kp.getPrivate() instanceof SM2PrivateKey);
		// The public point must equal d·G on the key's own curve parameters; normalizing gives
		// affine coordinates that compare equal to Q.
		assertEquals(((SM2PrivateKey) kp.getPrivate()).getParameters().getG().multiply(((SM2PrivateKey) kp.getPrivate()).getD()).normalize(),
				((SM2PublicKey) kp.getPublic()).getQ());
	}

	@Test
	public void signsAndVerifiesSm3WithSm2() throws Exception
	{
		KeyPair kp = GmCerts.sm2KeyPair();
		Signature s = Signature.getInstance("SM3WITHSM2", new TaGmJceProvider());
		s.initSign(kp.getPrivate());
		s.update("message".getBytes());
		byte[] sig = s.sign();
		// The signature is DER: a SEQUENCE of the two integers r and s.
		assertEquals(2, ASN1Sequence.getInstance(sig).size());

		// The verifier is looked up by the SM3withSM2 OID rather than its name, which checks the
		// alias too.
		Signature v = Signature.getInstance("1.2.156.10197.1.501", new TaGmJceProvider());
		v.initVerify(kp.getPublic());
		v.update("message".getBytes());
		assertTrue(v.verify(sig));
		// initVerify resets the verifier; the message that differs by one letter must then fail.
		v.initVerify(kp.getPublic());
		v.update("messagf".getBytes());
		assertFalse(v.verify(sig));
	}

	@Test
	public void encryptsToDerLayoutAndDecrypts() throws Exception
	{
		KeyPair kp = GmCerts.sm2KeyPair();
		Cipher c = Cipher.getInstance("SM2", new TaGmJceProvider());
		c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		byte[] plain = "sixteen byte msg".getBytes();
		byte[] enc = c.doFinal(plain);
		// The ciphertext is a DER SEQUENCE of four items. The first is C1's x as an INTEGER; index
		// 2 holds the 32-byte SM3 hash C3; index 3 holds C2, as long as the plaintext (16 bytes
		// here).
		ASN1Sequence seq = ASN1Sequence.getInstance(enc);
		assertEquals(4, seq.size());
		assertTrue(seq.getObjectAt(0) instanceof ASN1Integer);
		assertEquals(32, ((ASN1OctetString) seq.getObjectAt(2)).getOctets().length);
		assertEquals(plain.length, ((ASN1OctetString) seq.getObjectAt(3)).getOctets().length);
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(plain, c.doFinal(enc));
	}

	@Test
	public void encryptsWhenC1CoordinateHasALeadingZeroByte() throws Exception
	{
		// A fixed scalar and a SHA1PRNG seeded before first use make the ephemeral point
		// repeatable, so the run reaches the C1 described by SEED.
		SM2PrivateKey priv = new SM2PrivateKey(new SM2PrivateKeySpec(java.math.BigInteger.valueOf(12345)));
		SM2PublicKey pub = new SM2PublicKey(new SM2PublicKeySpec(priv.getParameters().getG().multiply(priv.getD()).normalize()));
		SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
		r.setSeed(SEED);
		SM2CipherCore core = new SM2CipherCore();
		// Modes 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE. Decryption takes no
		// random source, hence null.
		core.engineInit(1, pub, r);
		// An x that starts 00 7x has a minimal DER INTEGER of 31 bytes, with the zero byte
		// dropped. Decryption must widen it back to 32 bytes to recover "x".
		byte[] enc = core.engineDoFinal("x".getBytes(), 0, 1);
		core.engineInit(2, priv, null);
		assertArrayEquals("x".getBytes(), core.engineDoFinal(enc, 0, enc.length));
	}


	@Test
	public void keyFactoryRoundTrips() throws Exception
	{
		KeyPair kp = GmCerts.sm2KeyPair();
		KeyFactory sm2 = KeyFactory.getInstance("SM2", new TaGmJceProvider());
		// Keys rebuilt from their SM2 specs must be equal to the originals, so equals compares key
		// material.
		SM2PublicKeySpec pubSpec = sm2.getKeySpec(kp.getPublic(), SM2PublicKeySpec.class);
		assertEquals(kp.getPublic(), sm2.generatePublic(pubSpec));
		SM2PrivateKeySpec privSpec = sm2.getKeySpec(kp.getPrivate(), SM2PrivateKeySpec.class);
		assertEquals(kp.getPrivate(), sm2.generatePrivate(privSpec));

		// This factory takes the standard encodings the keys produce: X.509 SubjectPublicKeyInfo
		// for the public key and PKCS#8 for the private key.
		KeyFactory x509 = KeyFactory.getInstance("X.509", new TaGmJceProvider());
		PublicKey pub = x509.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
		assertEquals(kp.getPublic(), pub);
		PrivateKey priv = x509.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
		assertEquals(kp.getPrivate(), priv);
		// A parsed key must re-encode to exactly the bytes of the generated one.
		assertArrayEquals(kp.getPrivate().getEncoded(), SM2PrivateKey.parsePkcs8Key(priv.getEncoded()).getEncoded());

		// the SM2 factory takes the encoded specs too, and the converter registered under sm2p256v1 takes keys so tagged
		assertEquals(kp.getPublic(), sm2.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())));
		assertEquals(kp.getPrivate(), sm2.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())));
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());
		// The key info is rebuilt with a bare sm2p256v1 algorithm identifier and no parameters,
		// reusing the key's point bytes; the converter must return the same public key.
		assertEquals(kp.getPublic(), new TaGmJceProvider().getKeyInfoConverter(GMObjectIdentifiers.sm2p256v1)
				.generatePublic(new SubjectPublicKeyInfo(new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1), info.getPublicKeyData().getBytes())));
		// a key on another curve is refused, and a private key does not show its scalar
		KeyPairGenerator p256 = KeyPairGenerator.getInstance("EC", "SunEC");
		// SunEC supplies a standard P-256 key, whose encoding the X.509 factory must reject with
		// InvalidKeySpecException.
		p256.initialize(256);
		try {
			x509.generatePublic(new X509EncodedKeySpec(p256.generateKeyPair().getPublic().getEncoded()));
			fail("a P-256 key is no SM2 key");
		} catch (InvalidKeySpecException expected) {
		}
		// The hex form of the private scalar d must not appear in toString.
		assertFalse(kp.getPrivate().toString().contains(((SM2PrivateKey) kp.getPrivate()).getD().toString(16)));
	}

	@Test
	public void parsesAndVerifiesSm2Certificates() throws Exception
	{
		if (Security.getProvider("Ta_GmJce") == null)
			Security.addProvider(new TaGmJceProvider());
		KeyPair ca = GmCerts.sm2KeyPair();
		KeyPair other = GmCerts.sm2KeyPair();
		// A self-signed CA certificate (keyUsage 0). It is parsed again from its DER bytes by the
		// factory registered as Ta_GmJce.
		X509Certificate made = GmCerts.cert("ca", ca.getPublic(), "ca", ca.getPrivate(), 0);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "Ta_GmJce")
				.generateCertificate(new ByteArrayInputStream(made.getEncoded()));
		assertEquals("1.2.156.10197.1.501", cert.getSigAlgOID());
		// verify reports failure by throwing rather than by a return value, so this call passing
		// is the success check. The other key must raise SignatureException.
		cert.verify(ca.getPublic(), new TaGmJceProvider());
		try {
			cert.verify(other.getPublic(), new TaGmJceProvider());
			fail();
		} catch (java.security.SignatureException expected) {
		}
	}

	@Test
	public void storesAndReloadsSm2EntriesInTpkcs12() throws Exception
	{
		KeyPair kp = GmCerts.sm2KeyPair();
		X509Certificate cert = GmCerts.cert("me", kp.getPublic(), "me", kp.getPrivate(), 0);
		KeyStore ks = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		// load(null, null) initializes an empty store; entries cannot be set before a load.
		ks.load(null, null);
		ks.setKeyEntry("sign", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());

		KeyStore back = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		back.load(new ByteArrayInputStream(out.toByteArray()), "pw".toCharArray());
		// The reloaded key is read through the standard ECPrivateKey interface and compared by its
		// scalar.
		assertEquals(((SM2PrivateKey) kp.getPrivate()).getS(),
				((java.security.interfaces.ECPrivateKey) back.getKey("sign", "pw".toCharArray())).getS());
		// The stored certificate must come back byte for byte.
		assertArrayEquals(cert.getEncoded(), back.getCertificate("sign").getEncoded());
	}
}
