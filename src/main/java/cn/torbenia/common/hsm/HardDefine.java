/*
 * Deprecated abstract base for a hardware library that declares the management and crypto
 * operations subclasses must supply: hashing, RSA, SM2 and ECC signing, symmetric and asymmetric
 * encryption, random bytes and key management. The shared code sets up a Configuration, Logger and
 * Communication in initialize, replaces comm with a fresh Communication in updateConfigure, passes
 * sessions to comm, and checks public methods by reflection. setDriverModel must assign
 * driverModel before any Communication is built, and no monitor threads are started. Padding names
 * and symmetric mode codes are public constants for callers.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.VERSION;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.Session;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

@Deprecated
public abstract class HardDefine {
	
	protected String driverModel = null;
	
	protected Communication comm;
	
	public Logger log;
	
	protected Configuration conf;
	
	public static final int SYMM_ENCMODE_ECB 	= 	0x00;
	public static final int SYMM_ENCMODE_CBC 	= 	0x10;

	/**
	 * Each name is upper-cased once at class load, so callers must compare against the upper-case
	 * form, e.g. "PKCS5PADDING", not "PKCS5Padding".
	 */
	public static final String  PADDING_PBOCENC			= 	"PBOCEncPadding".toUpperCase();
	public static final String  PADDING_PBOCMAC 		= 	"PBOCMacPadding".toUpperCase();
	public static final String  PADDING_ISO9797_2 		= 	"ISO9797PaddingMethod2".toUpperCase();
	public static final String  PADDING_ISO9797_1 		= 	"ISO9797PaddingMethod1".toUpperCase();
	public static final String  PADDING_ANSIX923 	 	= 	"ANSIX923Padding".toUpperCase();
	public static final String  PADDING_PKCS5			= 	"PKCS5Padding".toUpperCase();
	
	/**
	 * Declared as a non-static inner class, so any subclass instance needs an enclosing
	 * HardDefine.
	 */
	public abstract class SessionKey {
	}
	
	/**
	 * This class never assigns log, so a subclass must set it before calling here or TAException
	 * is thrown. A Communication failure is thrown as a TAException.
	 */
	public void initialize(Configuration conf) throws TAException {
		this.conf = conf;
		Logger.initialize(this.conf);
		if (log == null) {
			throw new TAException("Failed to Create Logger Object.");
		}
		// The result of the earlier call is discarded; only this second call's result can abort.
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties(VERSION.VALUE);
		
		// driverModel has to be set here because the Communication built next receives it.
		setDriverModel();
		
		try {
			comm = new Communication(driverModel,this.conf);
			
		} catch (ConfigurationException e) {
			Logger.appendError("Communication Failed.", e);
			throw new TAException("Communication Failed.", e);
		}
	}
	
	/**
	 * Synchronized; a config that fails to load returns false and keeps the old conf, otherwise a
	 * new Communication built with the current log replaces comm.
	 */
	public synchronized boolean  updateConfigure(String configure) throws TAException{
		
		try{
			conf = Configuration.getInstance(configure);
		} catch (ConfigurationException e){
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		Logger.initialize(conf);
		try {
			comm=new Communication(driverModel,conf,log);
			
		} catch (ConfigurationException e) {
			// The wrapped cause and the FRMERR_SOCKET_CREATE code are what reach both the log and
			// the thrown TAException, with an empty message.
			Logger.appendError(e.getCause(), "", ErrorCodes.FRMERR_SOCKET_CREATE);
			throw new TAException(e.getCause(),ErrorCodes.FRMERR_SOCKET_CREATE,"");
			
		}
		
		return true;
	}
	
	public Logger getLogInstance() {
		return log;
	}
	
	/**
	 * Reports only public methods with exactly matching parameter types; a missing method or a
	 * security denial returns false.
	 */
	public boolean hasMethod(String methodName, java.lang.Class...args){
		try{
			this.getClass().getMethod(methodName, args);
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
		
		return true;
	}
	
	public Session openSession() throws TAException {
		return comm.openSession();
	}
	
	
	public void closeSession(Session s){
		comm.closeSession(s);
	}
	
	protected abstract void setDriverModel();
	
	/**
	 * No null checks here, so comm and log must both be set before this runs.
	 */
	@Override
	public void finalize(){
		comm.finalize();
		log.finalize();
	}

	//管理相关的通用接口
	public abstract void getManagerRight(String scope) throws TAException;
	
	public abstract void releaseManaerRight() throws TAException ;

	/**
	 * Hash state is carried in a byte-array parameter to hashUpdate and hashFinal, not in a field
	 * of this class.
	 */
	public abstract byte[] hashInit(int hashalg, byte[] data, byte[] key) throws TAException;
	
	public abstract byte[] hashUpdate(byte[] def_hash_context, byte[] data) throws TAException;
	
	public abstract byte[] hashFinal(byte[] def_hash_context) throws TAException;
	
	public abstract ArrayList<byte[]> genRSAKeyPair(int len, int keyType, int keyUsage, int keyIndex, int isActive, String password) throws TAException ;
	
	public abstract Object[] enumInternalKeys() throws TAException;
	
	public abstract byte[] getRsaPublicKey(int keyindex) throws TAException;
	
	public abstract ArrayList<byte[]> generateSm2KeyPair(int keyType, int keyUsage, String password) throws TAException ;
	
	public abstract ArrayList<byte[]> getKey(int user, int num) throws TAException ;
	
	public abstract boolean importKey(int user, int num, ArrayList<byte[]> keyPair) throws TAException;
	
	/**
	 * One overload takes the private key as bytes, the other a key index plus input data and a
	 * digest.
	 */
	public abstract byte[] rsaGenerateSignature(Object digest, int def_pad_none, int def_hash_md5, byte[]  privKey) throws TAException;
	
	public abstract byte[] rsaGenerateSignature(int def_pad_none,int def_hash_sha1,int keyIndex,byte[] inData,byte[] digest,char pri,Object mode)throws TAException;
	
	public abstract boolean rsaVerifySignature(Object digest, int def_pad_none, int def_hash_md5, byte[] pubKey, byte[] inSig) throws TAException;
	
	public abstract boolean rsaVerifySignature(int def_pad_none,int def_hash_sha1,int keyIndex,byte[] inData,byte[] inSig,byte[] digest,char pub,Object mode)throws TAException;
	
	public abstract byte[] getSM2PublicKey(int i) throws TAException;
	
	public abstract byte[] genSM2Signature(byte[] data, byte[] did, int keyIndex, byte[] iKey, byte[] IV, int prefix) throws TAException;
	
	public abstract int verifySM2Signature(byte[] data, int keyL, byte[] pubKey, byte[] did, int keyIndex, byte[] iKey) throws TAException;
	
	public abstract byte[] genEccSignature(int len,byte[] inData,Object digest,int keyType) throws TAException ;
	
	public abstract boolean verifyEccSignature(int len,int keyType,byte[] inData,byte[] inSig,Object digest) throws TAException ;
	
	public abstract ArrayList<byte[]> genOutSM2KeyPair() throws TAException;
	
	public abstract ArrayList<byte[]> genOutRSAKeyPair(int len, int exp) throws TAException;
	
	public abstract Object generateSymmKey(int symmAlg, int keyLen, String scope) throws TAException ;
	
	public abstract byte[] symmEncrypt(Object symmKey, String paddingMode, byte[]  plainText, byte[]  iv) throws TAException;
	
	public abstract byte[] symmDecrypt(Object symmKey, String paddingMode, byte[]  cipherText, byte[]  iv) throws TAException;
	
	public abstract byte[] asymmEncrypt(Object rsaPubKey, String paddingMode, byte[]  plainText) throws TAException;
	
	public abstract byte[] asymmDecrypt(Object rsaPriKey, String paddingMode, byte[]  cipherText) throws TAException;
	
	public abstract byte[] generateRandom(int length) throws TAException ;
	
	public abstract boolean removeKey(int keyIndex, int keyType) throws TAException;

	public abstract boolean ResumeFactory() throws TAException;

	public abstract boolean makeBootUp(String scope) throws TAException;

	public abstract boolean makeAdministrators(String scope) throws TAException;

	public abstract boolean makeAdministratorsFinish()throws TAException;
	
	public abstract boolean modifyPassword(String oldPassword, String newPassword) throws TAException;
	
	/**
	 * Codes 0 to 6 and 9, with 7 and 8 unused; has does a linear scan over values(), so has(9) is
	 * true and has(7) is false.
	 */
	protected enum TransformAlg {
		TA_SM3						(0),
		TA_SHA1						(1),
		TA_SHA256					(2),

		TA_HMAC_SM3					(3),
		TA_HMAC_SHA1				(4),
		TA_HMAC_SHA256				(5),

		TA_SM4_CBC_MAC				(6),
		TA_NOTRANSFORM				(9);

		int value;

		TransformAlg(int v) {
			value = v;
		}

		static boolean has(int v){
			for(TransformAlg alg : values()){
				if(v == alg.value){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Both are public, static and non-final, start at 0xFFF, and can be reassigned by any code.
	 */
	public static int MQ_group = 0xFFF;
	public static int MU_group = 0xFFF;
	
	/**
	 * Takes an already computed digest, so no hashing step is declared for this pair.
	 */
	public abstract byte[] rsaSignWithHashResult(Object privKey, int i, byte[] digest)throws TAException;

	public abstract boolean rsaVerifyWithHashResult(Object pubKey, int i, byte[] digest, byte[] signature)throws TAException; 
	
}
