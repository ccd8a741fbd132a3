package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Session;
import standin.StandInHsm;

/**
 * Suppresses the warnings from extending and calling the deprecated base.
 */
@SuppressWarnings("deprecation")
public class HardDefineTest
{
	/** A caller's library on the deprecated base; its device operations are not used here. */
	static class DemoDefine extends HardDefine
	{
		/**
		 * Sets the inherited log field, since nothing else in this class assigns it before
		 * initialize runs.
		 */
		DemoDefine()
		{
			log = Logger.getInstance();
		}

		/**
		 * Names the model "demo", the same value the hosts() sections give as hsmModel.
		 */
		protected void setDriverModel()
		{
			driverModel = "demo";
		}

		/**
		 * Each device operation from here down has an empty body or returns null, false or 0, so
		 * the test keeps to session traffic.
		 */
		public void getManagerRight(String scope) { }
		public void releaseManaerRight() { }
		public byte[] hashInit(int hashalg, byte[] data, byte[] key) { return null; }
		public byte[] hashUpdate(byte[] def_hash_context, byte[] data) { return null; }
		public byte[] hashFinal(byte[] def_hash_context) { return null; }
		public ArrayList<byte[]> genRSAKeyPair(int len, int keyType, int keyUsage, int keyIndex, int isActive, String password) { return null; }
		public Object[] enumInternalKeys() { return null; }
		public byte[] getRsaPublicKey(int keyindex) { return null; }
		public ArrayList<byte[]> generateSm2KeyPair(int keyType, int keyUsage, String password) { return null; }
		public ArrayList<byte[]> getKey(int user, int num) { return null; }
		public boolean importKey(int user, int num, ArrayList<byte[]> keyPair) { return false; }
		public byte[] rsaGenerateSignature(Object digest, int def_pad_none, int def_hash_md5, byte[] privKey) { return null; }
		public byte[] rsaGenerateSignature(int def_pad_none,int def_hash_sha1,int keyIndex,byte[] inData,byte[] digest,char pri,Object mode) { return null; }
		public boolean rsaVerifySignature(Object digest, int def_pad_none, int def_hash_md5, byte[] pubKey, byte[] inSig) { return false; }
		public boolean rsaVerifySignature(int def_pad_none,int def_hash_sha1,int keyIndex,byte[] inData,byte[] inSig,byte[] digest,char pub,Object mode) { return false; }
		public byte[] getSM2PublicKey(int i) { return null; }
		public byte[] genSM2Signature(byte[] data, byte[] did, int keyIndex, byte[] iKey, byte[] IV, int prefix) { return null; }
		public int verifySM2Signature(byte[] data, int keyL, byte[] pubKey, byte[] did, int keyIndex, byte[] iKey) { return 0; }
		public byte[] genEccSignature(int len,byte[] inData,Object digest,int keyType) { return null; }
		public boolean verifyEccSignature(int len,int keyType,byte[] inData,byte[] inSig,Object digest) { return false; }
		public ArrayList<byte[]> genOutSM2KeyPair() { return null; }
		public ArrayList<byte[]> genOutRSAKeyPair(int len, int exp) { return null; }
		public Object generateSymmKey(int symmAlg, int keyLen, String scope) { return null; }
		public byte[] symmEncrypt(Object symmKey, String paddingMode, byte[] plainText, byte[] iv) { return null; }
		public byte[] symmDecrypt(Object symmKey, String paddingMode, byte[] cipherText, byte[] iv) { return null; }
		public byte[] asymmEncrypt(Object rsaPubKey, String paddingMode, byte[] plainText) { return null; }
		public byte[] asymmDecrypt(Object rsaPriKey, String paddingMode, byte[] cipherText) { return null; }
		public byte[] generateRandom(int length) { return null; }
		public boolean removeKey(int keyIndex, int keyType) { return false; }
		public boolean ResumeFactory() { return false; }
		public boolean makeBootUp(String scope) { return false; }
		public boolean makeAdministrators(String scope) { return false; }
		public boolean makeAdministratorsFinish() { return false; }
		public boolean modifyPassword(String oldPassword, String newPassword) { return false; }
		public byte[] rsaSignWithHashResult(Object privKey, int i, byte[] digest) { return null; }
		public boolean rsaVerifyWithHashResult(Object pubKey, int i, byte[] digest, byte[] signature) { return false; }
	}

	@Test
	public void initializeStartsThePoolAndRefusesAConfigurationItCannotUse() throws Exception
	{
		try (StandInHsm a = new StandInHsm(0, "SERIAL-A")) {
			DemoDefine lib = new DemoDefine();
			lib.initialize(Configuration.getInstance(hosts("linkNum = 1", a)));
			Session s = lib.openSession();
			assertEquals("00S1", new String(s.bufferSwap("S1".getBytes())));
			lib.closeSession(s);
			lib.finalize();

			try {
				// HTTPS-DOUBLE with an empty crl entry is the unusable case; any TAException
				// passes, whatever its code.
				new DemoDefine().initialize(Configuration.getInstance(hosts("socketProtocol = HTTPS-DOUBLE", a) + "[TLS]\ncrl =\n"));
				fail("a configuration Communication cannot use is refused");
			} catch (TAException expected) {
			}
		}
	}
}
