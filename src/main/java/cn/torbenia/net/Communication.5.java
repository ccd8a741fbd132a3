package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.CertUtils;
import cn.torbenia.kits.Utils;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 处理底层网络通讯，和TSocket完成网络间的数据交换 <br>
 * Table of configuration items： <br>
 * (Values in the global domain) workType, initType, retryTime <br>
 * checkDnsTime 60 is seconds <br>
 * (Value in the sub-domain connector) totalLinkNum <br>
 * (Values in the global domain) ifCheckConfigModify false <br>
 * checkConfigTime is minutes <br>
 * heartBeatInterval 1 <br>
 */
public class Communication {

	/** Total number of connections. */
	private int totalLinkNum = 0;
	/** Client heartbeat interval, default 1. */
	protected static int HEARTBEAT_INTERVAL = 1;

	private static KeyManager[] KeyManagers = null;
	private static TrustManager[] TrustManagers = null;

	private Configuration conf;

	private KeyStore JKSKeyStore;
	private KeyManagerFactory kmf;
	private TrustManagerFactory tmf;

	private int workType = 0;

	protected static int CHECK_DNS_TIME = 60000;
	protected static List<String> DNS_LIST = null;
	protected static List<String> IP_LIST = null;

	private static int RETRY_TIME = 6;

	private int initType = 0;
	protected static int CHECK_CONFIG_TIME = TACryptConst.CHECK_CONFIG_TIME;

	public static boolean IF_CHECK_CONFIG_MODIFY = TACryptConst.IF_CHECK_CONFIG_MODIFY;

	private FileInputStream jks = null;
	/** 国密双证合并密码 */
	public static String DEFAULT_PWD;

	/** 私有化国密算法集接口 */
	private TaGmJceProvider taGmJceProvider;

	private TaGmJsseProvider taGmJsseProvider;

	private static  class NullX509TrustManager implements X509TrustManager {
		
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/** 配置参数无效时抛出错误码FRMERR_CONFIG_PARAMETER */
	private Map<String, Object> loadAliHSMinfo(String password, String cfgDomain) throws TAException, ConfigurationException {
		String msg = null;
		String hsmModel = null;
		String socketProtocol = null;
		String cipherSuites = null;

		String signServerName = "";
		String signServerAuthKey = "";
		String kmsAppId = "";
		String kmsAk = "";
		String kmsSk = "";
		String kmsValidateType = "";
		String kmsHmacAlgorithm = "";
		String gmtlsSignPfxPath = "";
		String gmtlsSignPfxPwd = "";
		String gmtlsEncPfxPath = "";
		String gmtlsEncPfxPwd = "";
		String gmtlsCACertPath = "";

		int port = 8018;
		int conntimeout = 6000;
		int readtimeout = 6000;
		int linkNum = 0;
		boolean ifStaticLinkNum = true;

		String rootCert = null;
		String crl = null;
		String clientKeyStore = null;
		String ifHeart = null;

		if (password == null) {
			password = "";
		} else {

			try {

				// 密码不为空时始终使用Sun的Provider
				JKSKeyStore = KeyStore.getInstance("JKS", "SUN");
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
			} catch (KeyStoreException e2) {
				Logger.appendError("When keyStore.getInstance Faild.", e2);
				throw new TAException("When keyStore.getInstance Faild.", e2);
			} catch (NoSuchProviderException e2) {
				Logger.appendError("When keyStore.getInstance get Provider Faild.", new Object[]{"SUN"});
				throw new TAException("When keyStore.getInstance get Provider Faild.", "SUN");
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When ManagerFactory.getInstance  DefaultAlgorithm Faild.",
						new Object[] { KeyManagerFactory.getDefaultAlgorithm() });
				throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",
						KeyManagerFactory.getDefaultAlgorithm());
			}
		}

		// 取值共通配置
		workType = conf.getValueInt("GLOBAL", "workType", 0);
		initType = conf.getValueInt("GLOBAL", "initType", 0);
		if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS)
			initType = TACryptConst.INIT_TYPE_ALL_SUCCESS;
		TACryptConst.INIT_TYPE = initType;

		RETRY_TIME = conf.getValueInt("GLOBAL", "retryTime", 6);

		CHECK_DNS_TIME = conf.getValueInt("GLOBAL", "checkDnsTime", 60) * 1000; // 配置项单位秒,转为毫秒

		DNS_LIST = new ArrayList<String>();
		IP_LIST = new ArrayList<String>();

		IF_CHECK_CONFIG_MODIFY = conf.getValue("GLOBAL", "ifCheckConfigModify", "false").equals("true") ? true : false;
		if (IF_CHECK_CONFIG_MODIFY)
			CHECK_CONFIG_TIME = conf.getValueInt("GLOBAL", "checkConfigTime", TACryptConst.CHECK_CONFIG_TIME) * 60
					* 1000; // 配置项单位分钟,转为毫秒

		HEARTBEAT_INTERVAL = conf.getValueInt("GLOBAL", "heartBeatInterval", 1);

		// 取连接所需的配置值
		linkNum = totalLinkNum = conf.getValueInt(cfgDomain, "totalLinkNum", 0);

		ifStaticLinkNum = true;

		if (linkNum <= 0) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of totalLinkNum = %d is invalid",
					linkNum);
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of totalLinkNum = %d is invalid",
					linkNum);
		}

		try {
			hsmModel = conf.getValue(cfgDomain, "hsmModel");
			switch (hsmModel) {
			case "SRJ1933":
			case "SHSM":
			case "SVSM":
			case "1933":
				signServerName = conf.getValue(cfgDomain, "sysname");
				signServerAuthKey = conf.getValue(cfgDomain, "signkey");
				break;
			case "KMS":
				// KMS-secretkey
				if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
					kmsAppId = conf.getValue(cfgDomain, "appId");
				}
				kmsAk = conf.getValue(cfgDomain, "ak");
				kmsSk = conf.getValue(cfgDomain, "sk");
				kmsValidateType = conf.getValue(cfgDomain, "validateType");
				kmsHmacAlgorithm = conf.getValue(cfgDomain, "hmacAlgorithm");
				break;
			case "TASKMS":
				kmsAk = conf.getValue(cfgDomain, "ak");
				kmsSk = conf.getValue(cfgDomain, "sk");
				kmsHmacAlgorithm = conf.getValue(cfgDomain, "hmacAlgorithm");
				break;
			default:
				break;
			}
		} catch (ConfigurationException e) {
			Logger.appendError(cfgDomain + " Get configuration [hsmModel] Failed.");
			throw new TAException(cfgDomain + " Get configuration [hsmModel] Failed.");
		}

		int weight = 0;

		// 端口
		port = conf.getValueInt(cfgDomain, "port", 8018);

		String strTimeout = null;
		// 超时时间
		try {
			strTimeout = conf.getValue(cfgDomain, "timeout").toUpperCase();

			if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", strTimeout)) {
				conntimeout = readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				readtimeout = conntimeout *= 1000;
			} else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", strTimeout)) {
				conntimeout = readtimeout = Integer.parseInt(strTimeout);
				readtimeout = conntimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 超时时间/连接超时时间
		try {
			strTimeout = conf.getValue(cfgDomain, "connTimeout").toUpperCase();

			if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				conntimeout *= 1000;
			} else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout);
				conntimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 超时时间/读取超时时间
		try {
			strTimeout = conf.getValue(cfgDomain, "readTimeout").toUpperCase();

			if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				readtimeout *= 1000;
			} else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout);
				readtimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 数据传输安全协议(无安全控制(缺省)/基于单向SSL/基于双向SSL/国密单向/国密双向)
		socketProtocol = conf.getValue(cfgDomain, "socketProtocol", "TCP");
		if (socketProtocol == null) {
			socketProtocol = "TCP";
		}
		if ((socketProtocol.equals(TSocket.PROTOCOL.GMSSL.name())||socketProtocol.equals(TSocket.PROTOCOL.GMSSL_DOUBLE.name))
				&& (null == Security.getProvider("Ta_GmJce") || null == Security.getProvider("Ta_GmJsse"))) {
			// 实例化国密JCE Provider
			if (null == taGmJceProvider)
				taGmJceProvider = new TaGmJceProvider();
			Security.addProvider(taGmJceProvider);
			// 实例化国密SSL
			if (null == taGmJsseProvider)
				taGmJsseProvider = new TaGmJsseProvider();
			Security.addProvider(taGmJsseProvider);
		}

		ifHeart = conf.getValue(cfgDomain, "ifHeart", "yes");

		// "no"表示不开心跳
		if (ifHeart == null || "".equals(ifHeart))
			ifHeart = "yes";

		// 只允许配置yes/no
		if (!("yes".equalsIgnoreCase(ifHeart) || "no".equalsIgnoreCase(ifHeart))) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
		}

		// 如果双向SSL

		if ("TLSv1.2".equals(socketProtocol) && (!"".equals(password))) {
			clientKeyStore = conf.getValue("TLS", "keystorefile");
			rootCert = conf.getValue("TLS", "rootCert", "");
			crl = conf.getValue("TLS", "crl", "");

			if (clientKeyStore == null) {
				Logger.appendError("TLS communication keyStoreFile can'not be null", new Object[] { clientKeyStore });
				throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
			}

			try {
				clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
				rootCert = Utils.getAbsolutePath(rootCert);
				crl = Utils.getAbsolutePath(crl);
				// 加载密钥存储器并初始化密钥工厂
				jks = new FileInputStream(clientKeyStore);

				JKSKeyStore.load(jks, password.toCharArray());
				kmf.init(JKSKeyStore, password.toCharArray());
				tmf.init(JKSKeyStore);

				KeyManagers = (KeyManager[]) kmf.getKeyManagers();
				// 如果仅配置了密钥存储器而未配置根证书，则创建空的信任管理器
				TrustManagers = (TrustManager[]) tmf.getTrustManagers();

				if (Strings.isNull(rootCert)) {
					TrustManagers = new TrustManager[] { new NullX509TrustManager() };
				} else {
					X509Certificate[] trustCertificate = null;
					trustCertificate = CertUtils.getCertChain(rootCert);

					if (null != trustCertificate && trustCertificate.length > 0) {

					} else {
						Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
						throw new TAException(
								"An error occurred while parsing and validating the root certificate chain.");
					}

					TrustManagers = new TrustManager[] { new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };
				}

				jks.close();
			} catch (FileNotFoundException e) {
				Logger.appendError("load KeyStoreFile Faild.<%s>", new Object[] { clientKeyStore });
				throw new TAException("load KeyStoreFile Faild.<%s>", clientKeyStore);
			} catch (KeyStoreException e) {
				Logger.appendError("Key/Trust ManagerFactory.init Faild.", e);
				throw new TAException("Key/Trust ManagerFactory.init Faild.", e);
			} catch (CertificateException e) {
				Logger.appendError("keyStore.load Faild.", e);
				throw new TAException("keyStore.load Faild.", e);
			} catch (UnrecoverableKeyException e) {
				Logger.appendError("KeyManagerFactory.init Faild.", e);
				throw new TAException("KeyManagerFactory.init Faild.", e);
			} catch (IOException e) {
				Logger.appendError("FileInputStream reader Faild.", e);
				throw new TAException("FileInputStream reader Faild.", e);
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When TLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
				throw new TAException("When TLSsocket at KeyStore.load() KeyManagerFactory.init() Faild.", e);
			}
		} else if ("TLSv1.2".equals(socketProtocol)) // 如果仅单向SSL
		{
			Logger.appendDebug("Create null keyManagers & trustList for null password");
			rootCert = conf.getValue("TLS", "rootCert", "");
			crl = conf.getValue("TLS", "crl", "");

			KeyManagers = null;

			if (Strings.isNull(rootCert)) {
				TrustManagers = new TrustManager[] { new NullX509TrustManager() };
			} else {
				rootCert = Utils.getAbsolutePath(rootCert);
				crl = Utils.getAbsolutePath(crl);
				X509Certificate[] trustCertificate = null;
				trustCertificate = CertUtils.getCertChain(rootCert);

				if (null != trustCertificate && trustCertificate.length > 0) {

				} else {
					Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
					throw new TAException("An error occurred while parsing and validating the root certificate chain.");
				}

				TrustManagers = new TrustManager[] { new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };

			}
		} else if (TSocket.PROTOCOL.GMSSL_DOUBLE.name.equals(socketProtocol)) {

			try {
				gmtlsSignPfxPath = conf.getValue("TLS", "gmtlsSignPfxPath", "");
				gmtlsSignPfxPwd = conf.getValue("TLS", "gmtlsSignPfxPwd", "");
				gmtlsEncPfxPath = conf.getValue("TLS", "gmtlsEncPfxPath", "");
				gmtlsEncPfxPwd = conf.getValue("TLS", "gmtlsEncPfxPwd", "");
				gmtlsCACertPath = conf.getValue("TLS", "gmtlsCACertPath", "");
				crl = conf.getValue("TLS", "crl", "");

				if (Strings.isNull(gmtlsSignPfxPwd)) {
					Logger.appendError("GMSSL communication gmtlsSignPfxPath can'not be null.",
							new Object[] { gmtlsSignPfxPath, gmtlsSignPfxPwd });
					throw new TAException("GMSSL communication gmtlsSignPfxPath can'not be null.", gmtlsSignPfxPath,
							gmtlsSignPfxPwd);
				}

				gmtlsSignPfxPath = Utils.getAbsolutePath(gmtlsSignPfxPath);
				gmtlsEncPfxPath = Utils.getAbsolutePath(gmtlsEncPfxPath);
				gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
				crl = Utils.getAbsolutePath(crl);

				X509Certificate[] trustCertificate = null;
				if (!Strings.isNull(gmtlsCACertPath)) {
					trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);
					if (null != trustCertificate && trustCertificate.length > 0) {

					} else {
						Logger.appendError(
								"An error occurred while parsing and validating the root certificate chain.");
					}
				}

				// 密钥库管理器，信任管理器
				JKSKeyStore = KeyStore.getInstance("TPKCS12", taGmJceProvider);

				// 未配置加密证书时按单证模式加载签名证书
				if (Strings.isNull(gmtlsEncPfxPath) && !Strings.isNull(gmtlsSignPfxPath)) {
					jks = new FileInputStream(gmtlsSignPfxPath);
					// 加载密钥存储器
					JKSKeyStore.load(jks, gmtlsSignPfxPwd.toCharArray());
					jks.close();
				} else {
					// 加载前的密钥合并
					if (Strings.isNull(gmtlsEncPfxPwd)) {
						DEFAULT_PWD = gmtlsSignPfxPwd;
					} else {
						DEFAULT_PWD = gmtlsSignPfxPwd + gmtlsEncPfxPwd;
					}
					ByteArrayOutputStream tmp = mergeGMCert(gmtlsSignPfxPath, gmtlsSignPfxPwd, gmtlsEncPfxPath,
							gmtlsEncPfxPwd);
					InputStream tmpIps = new ByteArrayInputStream(tmp.toByteArray());
					JKSKeyStore.load(tmpIps, DEFAULT_PWD.toCharArray());
					tmp.close();
					tmpIps.close();
				}

				// 密钥管理器初始化
				kmf = KeyManagerFactory.getInstance("TX509", taGmJsseProvider);
				kmf.init(JKSKeyStore, password.toCharArray());
				KeyManagers = (KeyManager[]) kmf.getKeyManagers();

				TrustManagers = new X509TrustManager[] { null != trustCertificate
						? new MyX509TrustManager(trustCertificate, loadX509CRL(crl))
						: new MyX509TrustManager(loadX509CRL(crl)) };

			} catch (FileNotFoundException e) {
				Logger.appendError("load KeyStoreFile Faild.<%s>", new Object[] { clientKeyStore });
				throw new TAException("load KeyStoreFile Faild.<%s>", clientKeyStore);
			} catch (CertificateException e) {
				Logger.appendError("keyStore.load Faild.", e);
				throw new TAException("keyStore.load Faild.", e);
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When GMSSLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
				throw new TAException("When GMSSLsocket at KeyStore.load() KeyManagerFactory.init() Faild.", e);
			} catch (UnrecoverableKeyException e) {
				Logger.appendError("KeyManagerFactory.init Faild.", e);
				throw new TAException("KeyManagerFactory.init Faild.", e);
			} catch (IOException e) {
				Logger.appendError("FileInputStream reader Faild.", e);
				throw new TAException("FileInputStream reader Faild.", e);
			} catch (KeyStoreException e) {
				Logger.appendError("KeyStore operation Faild.", e);
				throw new TAException("KeyStore operation Faild.", e);
			}
		} else if (TSocket.PROTOCOL.GMSSL.name.equals(socketProtocol)) {
			gmtlsCACertPath = conf.getValue("TLS", "gmtlsCACertPath", "");
			crl = conf.getValue("TLS", "crl", "");

			gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
			crl = Utils.getAbsolutePath(crl);

			KeyManagers = null;
			if (Strings.isNull(gmtlsCACertPath)) {
				TrustManagers = new TrustManager[] { new MyX509TrustManager(loadX509CRL(crl)) };
			} else {
				X509Certificate[] trustCertificate = null;
				trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);

				if (null != trustCertificate && trustCertificate.length > 0) {

				} else {
					Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
					throw new TAException("An error occurred while parsing and validating the root certificate chain.");
				}

				TrustManagers = new TrustManager[] { new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };

			}
		} else if (TSocket.PROTOCOL.HTTPS.name.equals(socketProtocol)) {
			KeyManagers = null;
			TrustManagers = new TrustManager[] { new NullX509TrustManager() };
		} else if (TSocket.PROTOCOL.HTTPS_DOUBLE.name.equals(socketProtocol)) {
			clientKeyStore = conf.getValue("TLS", "keystorefile");
			crl = conf.getValue("TLS", "crl", "");

			if (clientKeyStore == null) {
				Logger.appendError("TLS communication keyStoreFile can'not be null", new Object[] { clientKeyStore });
				throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
			}

			try {
				clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
				crl = Utils.getAbsolutePath(crl);
				// 加载密钥存储器并初始化密钥工厂
				jks = new FileInputStream(clientKeyStore);

				JKSKeyStore.load(jks, password.toCharArray());
				kmf.init(JKSKeyStore, password.toCharArray());
				tmf.init(JKSKeyStore);

				KeyManagers = (KeyManager[]) kmf.getKeyManagers();
				// 如果密钥存储器中没有其他信任条目，则创建空的信任管理器
				TrustManagers = (TrustManager[]) tmf.getTrustManagers();

				if (JKSKeyStore.size() > 1) {

				} else {
					Logger.appendDebug("Length of TrustManagers is %d, use NullX509TrustManager.",
							TrustManagers.length);
					TrustManagers = new TrustManager[] { new NullX509TrustManager() };
				}

				jks.close();
			} catch (FileNotFoundException e) {
				Logger.appendError("Load KeyStoreFile Faild.<%s>", new Object[] { clientKeyStore });
				throw new TAException("Load KeyStoreFile Faild.<%s>", clientKeyStore);
			} catch (KeyStoreException e) {
				Logger.appendError("Key/Trust ManagerFactory.init Faild.", e);
				throw new TAException("Key/Trust ManagerFactory.init Faild.", e);
			} catch (CertificateException e) {
				Logger.appendError("keyStore.load Faild.", e);
				throw new TAException("keyStore.load Faild.", e);
			} catch (UnrecoverableKeyException e) {
				Logger.appendError("KeyManagerFactory.init Faild.", e);
				throw new TAException("KeyManagerFactory.init Faild.", e);
			} catch (IOException e) {
				Logger.appendError("FileInputStream reader Faild.", e);
				throw new TAException("FileInputStream reader Faild.", e);
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When HTTPS-DOUBLE at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
				throw new TAException("When HTTPS-DOUBLE at KeyStore.load() KeyManagerFactory.init() Faild.", e);
			}
		}

		cipherSuites = conf.getValue(cfgDomain, "cipherSuites", null);

		short msgLength = 0;
		short encodeTypes = (short) conf.getValueInt(cfgDomain, "encodeType", 0);

		Map<String, Object> arguments = new HashMap<>();
		arguments.put("encodeType", encodeTypes);

		try {
			msg = conf.getValue(cfgDomain, "msgHead");
			arguments.put("msgHead", msg);
		} catch (ConfigurationException e) {
			msgLength = (short) conf.getValueInt(cfgDomain, "msgHeadLength", 0);
			arguments.put("msgHeadLength", msgLength);
		}

		try {
			msg = conf.getValue(cfgDomain, "msgTail");
			arguments.put("msgTail", msg);
		} catch (ConfigurationException e) {
			msgLength = (short) conf.getValueInt(cfgDomain, "msgTailLength", 0);
			arguments.put("msgTailLength", msgLength);
		}

		arguments.put("port", port);

		arguments.put("hsmModel", hsmModel);

		arguments.put("ifHeart", ifHeart);
		arguments.put("socketProtocol", socketProtocol);
		arguments.put("cipherSuites", cipherSuites);

		arguments.put("connTimeout", conntimeout);
		arguments.put("readTimeout", readtimeout);
		arguments.put("ifStaticLinkNum", ifStaticLinkNum);

		arguments.put("argKeyManagers", KeyManagers);
		arguments.put("argTrustManagers", TrustManagers);
		arguments.put("sysname", signServerName);
		arguments.put("signkey", signServerAuthKey);
		if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
			arguments.put("appId", kmsAppId);
		}
		arguments.put("ak", kmsAk);
		arguments.put("sk", kmsSk);
		arguments.put("validateType", kmsValidateType);
		arguments.put("hmacAlgorithm", kmsHmacAlgorithm);
		arguments.put("gmtlsSignPfxPath", gmtlsSignPfxPath);
		arguments.put("gmtlsEncPfxPwd", gmtlsEncPfxPwd);
		arguments.put("gmtlsEncPfxPath", gmtlsEncPfxPath);
		arguments.put("gmtlsSignPfxPwd", gmtlsSignPfxPwd);
		arguments.put("gmtlsCACertPath", gmtlsCACertPath);
		arguments.put("totalLinkNum", totalLinkNum);

		return arguments;
	}

}
