package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.CertUtils;
import cn.torbenia.kits.Utils;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.Iterator;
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
 * TCP/TLSv1.2/GMSSL/HTTPS通讯模块
 */
public class Communication {
    // 连接通道保活间隔时间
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
    public static boolean IS_CHECK_DNS_TIME = false;
    // 重连接次数
    private static int RETRY_TIME = 6;

    private int initType = 0;

    // 配置读取间隔
    protected static int CHECK_CONFIG_TIME = TACryptConst.CHECK_CONFIG_TIME;

    // 是否检查配置修改标志位
    public static boolean IF_CHECK_CONFIG_MODIFY = TACryptConst.IF_CHECK_CONFIG_MODIFY;

    // 集群是否启用分组名称参数
    protected static boolean IS_USE_GROUP_NAME = false;

    protected Map<String, HsmDriver[]> groupHsms = null;

    private FileInputStream jks = null;

    // 加密密码容器
    public static String DEFAULT_PWD;
    // 按权重随机选择设备
    private WeightRandom<String> weightRandom = null;

    private TaGmJceProvider taGmJceProvider;
    private TaGmJsseProvider taGmJsseProvider;

    // 不校验任何证书的信任管理器
    private static class NullX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public ArrayList<HsmDriver> loadHSMinfo(String driverModel, String password) throws TAException,
            ConfigurationException {
        weightRandom = WeightRandom.create();
        String host = null;
        String msg = null;
        String hsmModel = null;
        String socketProtocol = null;
        // SSL协议套件
        String cipherSuites = null;

        // 签名服务系统名
        String signServerName = "";
        // 签名服务认证密钥
        String signServerAuthKey = "";

        String[] hosts = {};
        String[] ports = {};
        // KMS 配置
        String kmsAppId = "";
        String kmsAk = "";
        String kmsSk = "";
        String kmsValidateType = "";
        String kmsHmacAlgorithm = "";

        // 国密双证书配置（KeyStoreFile）
        String gmtlsSignPfxPath = "";
        String gmtlsSignPfxPwd = "";
        String gmtlsEncPfxPath = "";
        String gmtlsEncPfxPwd = "";

        //GMSSL证书配置参数
        String gmtlsCACertPath = "";

        int port = 8018;
        //连接超时
        int conntimeout = 6000;
        //读取超时
        int readtimeout = 6000;
        //连接数来源
        boolean ifStaticLinkNum = true;
        //通道数
        int linkNum;
        //最大连接数
        int maxParallel;
        // 根证书
        String rootCert = null;
        // crl证书撤销列表
        String crl = null;
        String clientKeyStore = null;

        // 连接通道保活开关
        String ifHeart = null;

        // 仅用于TLS和HTTPS-DOUBLE
        if (password == null) {
            password = "";
        } else {
            try {
                JKSKeyStore = KeyStore.getInstance("JKS", "SUN");
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
            } catch (KeyStoreException e2) {
                Logger.appendError("When keyStore.getInstance Faild.", e2);
                throw new TAException("When keyStore.getInstance Faild.", e2);
            } catch (NoSuchProviderException e2) {
                Logger.appendError("When keyStore.getInstance get Provider Faild.", "SUN");
                throw new TAException("When keyStore.getInstance get Provider Faild.", "SUN");
            } catch (NoSuchAlgorithmException e) {
                Logger.appendError("When ManagerFactory.getInstance  DefaultAlgorithm Faild.",
                        KeyManagerFactory.getDefaultAlgorithm());
                throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",
                        KeyManagerFactory.getDefaultAlgorithm());
            }
        }

        ArrayList<HsmDriver> alHsms = new ArrayList<HsmDriver>();
        // 密码机设备类
        HsmDriver hsm = null;

        workType = conf.getValueInt("GLOBAL", "workType", 0);
        initType = conf.getValueInt("GLOBAL", "initType", 0);
        if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
            initType = TACryptConst.INIT_TYPE_ALL_SUCCESS;
        }
        TACryptConst.INIT_TYPE = initType;
        RETRY_TIME = conf.getValueInt("GLOBAL", "retryTime", 6);
        CHECK_DNS_TIME = conf.getValueInt("GLOBAL", "checkDnsTime", 60) * 1000;
        DNS_LIST = new ArrayList<String>();
        IP_LIST = new ArrayList<String>();
        IF_CHECK_CONFIG_MODIFY = conf.getValue("GLOBAL", "ifCheckConfigModify", "false").equals("true");
        if (IF_CHECK_CONFIG_MODIFY) {
            CHECK_CONFIG_TIME = conf.getValueInt("GLOBAL", "checkConfigTime", TACryptConst.CHECK_CONFIG_TIME) * 60
                    * 1000;
        }
        HEARTBEAT_INTERVAL = conf.getValueInt("GLOBAL", "heartBeatInterval", 1);

        int i = 1;
        try {

            while (true) {

                int number = 1;

                // 在配置文件中获取各个参数
                try {
                    if (IS_USE_GROUP_NAME) {
                        hsmModel = conf.getValue("GROUP" + i, "hsmModel");
                    } else {
                        hsmModel = conf.getValue("HOST" + i, "hsmModel");
                    }
                    if (hsmModel == null) {
                        break;
                    }
                    switch (hsmModel) {
                        case "TASKMS":
                            if (IS_USE_GROUP_NAME) {
                                kmsAk = conf.getValue("GROUP" + i, "ak");
                                kmsSk = conf.getValue("GROUP" + i, "sk");
                                kmsHmacAlgorithm = conf.getValue("GROUP" + i, "hmacAlgorithm");
                            } else {
                                kmsAk = conf.getValue("HOST" + i, "ak");
                                kmsSk = conf.getValue("HOST" + i, "sk");
                                kmsHmacAlgorithm = conf.getValue("HOST" + i, "hmacAlgorithm");
                            }
                            break;
                        case "KMS":
                            if (IS_USE_GROUP_NAME) {
                                if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS)
                                    kmsAppId = conf.getValue("GROUP" + i, "appId");
                                kmsAk = conf.getValue("GROUP" + i, "ak");
                                kmsSk = conf.getValue("GROUP" + i, "sk");
                                kmsValidateType = conf.getValue("GROUP" + i, "validateType");
                                kmsHmacAlgorithm = conf.getValue("GROUP" + i, "hmacAlgorithm");
                            } else {
                                if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS)
                                    kmsAppId = conf.getValue("HOST" + i, "appId");
                                kmsAk = conf.getValue("HOST" + i, "ak");
                                kmsSk = conf.getValue("HOST" + i, "sk");
                                kmsValidateType = conf.getValue("HOST" + i, "validateType");
                                kmsHmacAlgorithm = conf.getValue("HOST" + i, "hmacAlgorithm");
                            }
                            break;
                        case "SRJ1933":
                        case "SHSM":
                        case "SVSM":
                        case "1933":
                            if (IS_USE_GROUP_NAME) {
                                signServerName = conf.getValue("GROUP" + i, "sysname");
                                signServerAuthKey = conf.getValue("GROUP" + i, "signkey");
                            } else {
                                signServerName = conf.getValue("HOST" + i, "sysname");
                                signServerAuthKey = conf.getValue("HOST" + i, "signkey");
                            }
                            break;
                        default:
                            break;
                    }
                } catch (ConfigurationException e) {
                    Logger.appendError("HOST[%d] Get configuration [hsmModel] Failed.", i);
                    throw new TAException("HOST[%d] Get configuration [hsmModel] Failed.", i);
                }

                // 设备的IP或域名
                // 权重
                int weight = 0;
                if (IS_USE_GROUP_NAME) {
                    try {
                        hosts = conf.getValue("GROUP" + i, "host").split(",");
                        weight = conf.getValueInt("GROUP" + i, "weight", 0);
                    } catch (ConfigurationException e) {
                        Logger.appendError("Get configuration [host] Failed.");
                        throw new TAException("Get configuration [host] Failed.");
                    }
                } else {
                    try {
                        host = conf.getValue("HOST" + i, "host");
                        weight = conf.getValueInt("HOST" + i, "weight", 0);
                    } catch (ConfigurationException e) {
                        Logger.appendError("Get configuration [host] Failed.");
                        throw new TAException("Get configuration [host] Failed.");
                    }
                }

                // 密码机服务端口
                if (IS_USE_GROUP_NAME) {
                    ports = conf.getValue("GROUP" + i, "port", "8018").split(",");
                } else {
                    port = conf.getValueInt("HOST" + i, "port", 8018);
                }

                String strTimeout = null;
                try {
                    if (IS_USE_GROUP_NAME) {
                        strTimeout = conf.getValue("GROUP" + i, "timeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "timeout").toUpperCase();
                    }

                    if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", strTimeout)) {
                        readtimeout = conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
                    } else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", strTimeout)) {
                        conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
                        readtimeout = conntimeout *= 1000;
                    } else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", strTimeout)) {
                        readtimeout = conntimeout = Integer.parseInt(strTimeout);
                        readtimeout = conntimeout *= 1000;
                    }
                } catch (ConfigurationException e) {

                }

                // 连接超时时间
                try {
                    if (IS_USE_GROUP_NAME) {
                        strTimeout = conf.getValue("GROUP" + i, "connTimeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "connTimeout").toUpperCase();
                    }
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

                // 读取超时时间
                try {
                    if (IS_USE_GROUP_NAME) {
                        strTimeout = conf.getValue("GROUP" + i, "readTimeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "readTimeout").toUpperCase();
                    }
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

                if (IS_USE_GROUP_NAME) {
                    linkNum = conf.getValueInt("GROUP" + i, "linkNum", -10);
                } else {
                    linkNum = conf.getValueInt("HOST" + i, "linkNum", -10);
                }
                // linkNum 为 0 时无效，负值取其绝对值
                ifStaticLinkNum = true;
                if (linkNum == 0) {
                    Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                            linkNum);
                    throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                            linkNum);
                } else if (linkNum < 0) {
                    linkNum *= (-1);
                }
                if (IS_USE_GROUP_NAME) {
                    maxParallel = conf.getValueInt("GROUP" + i, "maxParallel", linkNum == 0 ? 64 : linkNum);
                    socketProtocol = conf.getValue("GROUP" + i, "socketProtocol", "TCP");
                } else {
                    maxParallel = conf.getValueInt("HOST" + i, "maxParallel", linkNum == 0 ? 64 : linkNum);
                    socketProtocol = conf.getValue("HOST" + i, "socketProtocol", "TCP");
                }

                if (socketProtocol == null) { // 未配置SSL协议时，使用明文
                    socketProtocol = "TCP";
                }

                if (socketProtocol.equals(TSocket.PROTOCOL.GMSSL.name())
                        || socketProtocol.equals(TSocket.PROTOCOL.GMSSL_DOUBLE.name)) {
                    if (null == Security.getProvider("Ta_GmJce") || null == Security.getProvider("Ta_GmJsse")) {
                        if (null == taGmJceProvider)
                            taGmJceProvider = new TaGmJceProvider();
                        Security.addProvider(taGmJceProvider);
                        if (null == taGmJsseProvider)
                            taGmJsseProvider = new TaGmJsseProvider();
                        Security.addProvider(taGmJsseProvider);
                    }
                }

                if (IS_USE_GROUP_NAME) {
                    ifHeart = conf.getValue("GROUP" + i, "ifHeart", "yes");
                } else {
                    ifHeart = conf.getValue("HOST" + i, "ifHeart", "yes");
                }
                if (ifHeart == null || "".equals(ifHeart)) {
                    ifHeart = "yes";
                }
                if (!("yes".equalsIgnoreCase(ifHeart)) && !("no".equalsIgnoreCase(ifHeart))) {
                    Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
                    throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
                }

                if ("TLSv1.2".equals(socketProtocol) && !"".equals(password)) { // 有密钥库口令时加载客户端密钥库
                    clientKeyStore = conf.getValue("TLS", "keystorefile");
                    rootCert = conf.getValue("TLS", "rootCert", "");
                    crl = conf.getValue("TLS", "crl", "");

                    if (clientKeyStore == null) {
                        Logger.appendError("TLS communication keyStoreFile can'not be null", clientKeyStore);
                        throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
                    }

                    try {
                        clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
                        rootCert = Utils.getAbsolutePath(rootCert);
                        crl = Utils.getAbsolutePath(crl);
                        jks = new FileInputStream(clientKeyStore);
                        JKSKeyStore.load(jks, password.toCharArray());
                        kmf.init(JKSKeyStore, password.toCharArray());
                        tmf.init(JKSKeyStore);

                        KeyManagers = kmf.getKeyManagers();
                        TrustManagers = tmf.getTrustManagers();

                        if (Strings.isNull(rootCert)) {
                            TrustManagers = new TrustManager[] { new NullX509TrustManager() };
                        } else {
                            X509Certificate[] trustCertificate = null;
                            trustCertificate = CertUtils.getCertChain(rootCert);
                            if (null == trustCertificate || trustCertificate.length <= 0) {
                                Logger.appendError(
                                        "An error occurred while parsing and validating the root certificate chain.");
                                throw new TAException(
                                        "An error occurred while parsing and validating the root certificate chain.");
                            }
                            TrustManagers = new TrustManager[] {
                                    new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };
                        }
                        jks.close();
                    } catch (FileNotFoundException e) {
                        Logger.appendError("load KeyStoreFile Faild.<%s>", clientKeyStore);
                        throw new TAException("load KeyStoreFile Faild.<%s>", clientKeyStore);
                    } catch (KeyStoreException e) {
                        Logger.appendError("Key/Trust ManagerFactory.init Faild.", e);
                        throw new TAException("Key/Trust ManagerFactory.init Faild.>", e);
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
                } else if ("TLSv1.2".equals(socketProtocol)) { // 无密钥库口令时，仅根据根证书决定是否验证服务端证书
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
                        if (null == trustCertificate || trustCertificate.length <= 0) {
                            Logger.appendError(
                                    "An error occurred while parsing and validating the root certificate chain.");
                            throw new TAException(
                                    "An error occurred while parsing and validating the root certificate chain.");
                        }
                        TrustManagers = new TrustManager[] {
                                new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };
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
                                    gmtlsSignPfxPath, gmtlsSignPfxPwd);
                            throw new TAException("GMSSL communication gmtlsSignPfxPath can'not be null.",
                                    gmtlsSignPfxPath, gmtlsSignPfxPwd);
                        }

                        gmtlsSignPfxPath = Utils.getAbsolutePath(gmtlsSignPfxPath);
                        gmtlsEncPfxPath = Utils.getAbsolutePath(gmtlsEncPfxPath);
                        gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
                        crl = Utils.getAbsolutePath(crl);
                        X509Certificate[] trustCertificate = null;
                        if (!Strings.isNull(gmtlsCACertPath)) {
                            trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);
                            if (null == trustCertificate || trustCertificate.length <= 0) {
                                Logger.appendError(
                                        "An error occurred while parsing and validating the root certificate chain.");
                            }
                        }
                        JKSKeyStore = KeyStore.getInstance("TPKCS12", taGmJceProvider);
                        if (Strings.isNull(gmtlsEncPfxPath) && !Strings.isNull(gmtlsSignPfxPath)) {
                            jks = new FileInputStream(gmtlsSignPfxPath);
                            JKSKeyStore.load(jks, gmtlsSignPfxPwd.toCharArray());
                            jks.close();
                        } else {
                            if (Strings.isNull(gmtlsEncPfxPwd)) {
                                DEFAULT_PWD = gmtlsSignPfxPwd;
                            } else {
                                DEFAULT_PWD = gmtlsSignPfxPwd.concat(gmtlsEncPfxPwd);
                            }
                            ByteArrayOutputStream tmp = mergeGMCert(gmtlsSignPfxPath, gmtlsSignPfxPwd, gmtlsEncPfxPath,
                                    gmtlsEncPfxPwd);
                            InputStream tmpIps = new ByteArrayInputStream(tmp.toByteArray());
                            JKSKeyStore.load(tmpIps, DEFAULT_PWD.toCharArray());
                            tmp.close();
                            tmpIps.close();
                        }

                        kmf = KeyManagerFactory.getInstance("TX509", taGmJsseProvider);
                        kmf.init(JKSKeyStore, password.toCharArray());

                        KeyManagers = kmf.getKeyManagers();
                        TrustManagers = new X509TrustManager[] {
                                null != trustCertificate ? new MyX509TrustManager(trustCertificate, loadX509CRL(crl))
                                        : new MyX509TrustManager(loadX509CRL(crl)) };
                    } catch (FileNotFoundException e) {
                        Logger.appendError("load KeyStoreFile Faild.<%s>", clientKeyStore);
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
                        if (null == trustCertificate || trustCertificate.length <= 0) {
                            Logger.appendError(
                                    "An error occurred while parsing and validating the root certificate chain.");
                            throw new TAException(
                                    "An error occurred while parsing and validating the root certificate chain.");
                        }
                        TrustManagers = new TrustManager[] {
                                new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };
                    }
                } else if (TSocket.PROTOCOL.HTTPS.name.equals(socketProtocol)) {// https通讯信任
                    KeyManagers = null;
                    TrustManagers = new TrustManager[] { new NullX509TrustManager() };
                } else if (TSocket.PROTOCOL.HTTPS_DOUBLE.name.equals(socketProtocol)) {
                    clientKeyStore = conf.getValue("TLS", "keystorefile");
                    crl = conf.getValue("TLS", "crl", "");
                    if (clientKeyStore == null) {
                        Logger.appendError("TLS communication keyStoreFile can'not be null", clientKeyStore);

                        throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
                    }
                    try {
                        clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
                        crl = Utils.getAbsolutePath(crl);
                        jks = new FileInputStream(clientKeyStore);
                        JKSKeyStore.load(jks, password.toCharArray());
                        kmf.init(JKSKeyStore, password.toCharArray());
                        tmf.init(JKSKeyStore);

                        KeyManagers = kmf.getKeyManagers();
                        TrustManagers = tmf.getTrustManagers();
                        if (JKSKeyStore.size() <= 1) {
                            Logger.appendDebug("Length of TrustManagers is %d, use NullX509TrustManager.",
                                    TrustManagers.length);
                            TrustManagers = new TrustManager[] { new NullX509TrustManager() };
                        }
                        jks.close();
                    } catch (FileNotFoundException e) {
                        Logger.appendError("Load KeyStoreFile Faild.<%s>", clientKeyStore);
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
                        Logger.appendError("When HTTPS-DOUBLE at KeyStore.load() or KeyManagerFactory.init() Faild.",
                                e);
                        throw new TAException("When HTTPS-DOUBLE at KeyStore.load() KeyManagerFactory.init() Faild.", e);
                    }
                }

                if (!IS_USE_GROUP_NAME) {
                    InetAddress[] inetAddresses = null;
                    try {
                        inetAddresses = InetAddress.getAllByName(host);
                    } catch (UnknownHostException e) {
                        Logger.appendError("parse HOST[%d]'s host<%s> Failed.", i, host);
                        throw new TAException("parse HOST[%d]'s host<%s> Failed.", i, host);
                    }
                    DNS_LIST.add(host);
                    for (InetAddress inetAddress : inetAddresses) {
                        if (!(host.equals(inetAddress.getHostAddress()))) {
                            IS_CHECK_DNS_TIME = true;
                        }
                        host = inetAddress.getHostAddress();
                        IP_LIST.add(host);
                        try {
                            hsm = initHsm(driverModel);
                            hsm.hsmNO = i + "_" + (number);
                            number++;
                            weightRandom.add(hsm.hsmNO, weight);
                        } catch (TAException e) {
                            Logger.appendError(e.getMessage());
                            break;
                        }

                        cipherSuites = conf.getValue("HOST" + i, "cipherSuites", null);
                        // 密码机通讯头+长度
                        try {
                            msg = conf.getValue("HOST" + i, "msgHead");
                            hsm.setMsgHead(msg);
                        } catch (ConfigurationException e) {

                            int msgLength = conf.getValueInt("HOST" + i, "msgHeadLength", 0);
                            try {
                                hsm.setMsgHead(msgLength);
                            } catch (TAException e1) {
                                Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                        } catch (TAException e) {
                            Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host, port);
                            continue;
                        }
                        // 密码机通讯尾+长度
                        try {
                            msg = conf.getValue("HOST" + i, "msgTail");
                            hsm.setMsgTail(msg);
                        } catch (ConfigurationException e) {
                            int msgLength = conf.getValueInt("HOST" + i, "msgTailLength", 0);
                            try {
                                hsm.setMsgTail(msgLength);
                            } catch (TAException e1) {
                                Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                        } catch (TAException e) {
                            Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host, port);
                            continue;
                        }

                        // 密码机通讯报文编码方式
                        int encodeType = conf.getValueInt("HOST" + i, "encodeType", 0);
                        hsm.setEncodeType(encodeType);

                        try {
                            // 数据初始化
                            Map<String, Object> arguments = new HashMap<String, Object>();
                            arguments.put("host", host);
                            arguments.put("port", port);
                            arguments.put("hsmModel", hsmModel);
                            arguments.put("ifHeart", ifHeart);
                            arguments.put("socketProtocol", socketProtocol);
                            arguments.put("cipherSuites", cipherSuites);

                            arguments.put("connTimeout", conntimeout);
                            arguments.put("readTimeout", readtimeout);
                            arguments.put("ifStaticLinkNum", ifStaticLinkNum);
                            arguments.put("linkNum", linkNum);
                            arguments.put("maxParallel", maxParallel);

                            arguments.put("argKeyManagers", KeyManagers);
                            arguments.put("argTrustManagers", TrustManagers);
                            arguments.put("sysname", signServerName);
                            arguments.put("signkey", signServerAuthKey);
                            if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS)
                                arguments.put("appId", kmsAppId);
                            arguments.put("ak", kmsAk);
                            arguments.put("sk", kmsSk);
                            arguments.put("validateType", kmsValidateType);
                            arguments.put("hmacAlgorithm", kmsHmacAlgorithm);
                            // 国密双证书信息
                            arguments.put("gmtlsSignPfxPath", gmtlsSignPfxPath);
                            arguments.put("gmtlsEncPfxPwd", gmtlsEncPfxPwd);
                            arguments.put("gmtlsEncPfxPath", gmtlsEncPfxPath);
                            arguments.put("gmtlsSignPfxPwd", gmtlsSignPfxPwd);
                            arguments.put("gmtlsCACertPath", gmtlsCACertPath);
                            hsm.initalize(arguments);
                            Logger.appendDebug("loadHSMinfo of hsm.init :<%s>",
                                    "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                        } catch (TAException e) {
                            if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                                if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION) {
                                    if (TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())) {
                                        Logger.appendError(ErrorCodes.getInstance(e.getErrorCode()),
                                                "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port, e);
                                        throw e;
                                    } else {
                                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port, e);
                                        throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                "Init error  host:" + host + ",port:" + port + ".");
                                    }
                                } else {
                                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                            "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port, e);
                                    throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                            "Init error  host:" + host + ",port:" + port + ".");
                                }
                            } else
                                Logger.appendError("hsm.init :<%s> error.",
                                        "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                        }
                        alHsms.add(hsm);
                    }
                    if (alHsms.isEmpty()) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    }
                } else {
                    alHsms = new ArrayList<HsmDriver>();
                    // SSL协议套件
                    cipherSuites = conf.getValue("GROUP" + i, "cipherSuites", null);

                    String groupName = "";

                    if (hosts.length != ports.length) {
                        Logger.appendError("host's length must be equals port's length, but now host's length is "
                                + hosts.length + " ,port's length is " + ports.length + ".");
                        throw new TAException("host's length must be equals port's length, but now host's length is "
                                + hosts.length + " ,port's length is " + ports.length + ".");
                    }

                    // 分组名称
                    groupName = conf.getValue("GROUP" + i, "name", "");

                    for (int j = 0; j < hosts.length; j++) {
                        host = hosts[j];
                        port = Integer.parseInt(ports[j]);
                        InetAddress[] inetAddresses = null;
                        try {
                            inetAddresses = InetAddress.getAllByName(host);
                        } catch (UnknownHostException e) {
                            Logger.appendError("parse HOST[%d]'s host<%s> Failed.", i, host);
                            throw new TAException("parse HOST[%d]'s host<%s> Failed.", i, host);
                        }
                        DNS_LIST.add(host);

                        for (InetAddress inetAddress : inetAddresses) {

                            if (!(host.equals(inetAddress.getHostAddress()))) {
                                IS_CHECK_DNS_TIME = true;
                            }
                            host = inetAddress.getHostAddress();
                            IP_LIST.add(host);
                            try {
                                hsm = initHsm(driverModel);
                                hsm.hsmNO = i + "_" + (j + 1) + "_" + (number);
                                number++;
                                weightRandom.add(hsm.hsmNO, weight);

                            } catch (TAException e) {
                                Logger.appendError(e.getMessage());
                                break;
                            }

                            // 密码机通讯头+长度
                            try {
                                msg = conf.getValue("GROUP" + i, "msgHead");
                                hsm.setMsgHead(msg);
                            } catch (ConfigurationException e) {

                                int msgLength = conf.getValueInt("GROUP" + i, "msgHeadLength", 0);
                                try {
                                    hsm.setMsgHead(msgLength);
                                } catch (TAException e1) {
                                    Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host, port);
                                    continue;
                                }
                            } catch (TAException e) {
                                Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                            // 密码机通讯尾+长度
                            try {
                                msg = conf.getValue("GROUP" + i, "msgTail");
                                hsm.setMsgTail(msg);
                            } catch (ConfigurationException e) {
                                int msgLength = conf.getValueInt("GROUP" + i, "msgTailLength", 0);
                                try {
                                    hsm.setMsgTail(msgLength);
                                } catch (TAException e1) {
                                    Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host, port);
                                    continue;
                                }
                            } catch (TAException e) {
                                Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }

                            // 密码机通讯报文编码方式
                            int encodeType = conf.getValueInt("GROUP" + i, "encodeType", 0);
                            hsm.setEncodeType(encodeType);

                            try {
                                // 数据初始化
                                Map<String, Object> arguments = new HashMap<String, Object>();
                                arguments.put("host", host);
                                arguments.put("port", port);
                                arguments.put("hsmModel", hsmModel);
                                arguments.put("ifHeart", ifHeart);
                                arguments.put("socketProtocol", socketProtocol);
                                arguments.put("cipherSuites", cipherSuites);

                                arguments.put("connTimeout", conntimeout);
                                arguments.put("readTimeout", readtimeout);
                                arguments.put("ifStaticLinkNum", ifStaticLinkNum);
                                arguments.put("linkNum", linkNum);
                                arguments.put("maxParallel", maxParallel);

                                arguments.put("argKeyManagers", KeyManagers);
                                arguments.put("argTrustManagers", TrustManagers);
                                arguments.put("sysname", signServerName);
                                arguments.put("signkey", signServerAuthKey);
                                if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS)
                                    arguments.put("appId", kmsAppId);
                                arguments.put("ak", kmsAk);
                                arguments.put("sk", kmsSk);
                                arguments.put("validateType", kmsValidateType);
                                arguments.put("hmacAlgorithm", kmsHmacAlgorithm);

                                // 国密双证书信息
                                arguments.put("gmtlsSignPfxPath", gmtlsSignPfxPath);
                                arguments.put("gmtlsEncPfxPwd", gmtlsEncPfxPwd);
                                arguments.put("gmtlsEncPfxPath", gmtlsEncPfxPath);
                                arguments.put("gmtlsSignPfxPwd", gmtlsSignPfxPwd);
                                arguments.put("gmtlsCACertPath", gmtlsCACertPath);

                                hsm.initalize(arguments);
                                Logger.appendDebug("loadHSMinfo of hsm.init :<%s>",
                                        "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                            } catch (TAException e) {
                                if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {

                                    if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION) {
                                        if (TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())) {
                                            Logger.appendError(ErrorCodes.getInstance(e.getErrorCode()),
                                                    "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port,
                                                    e);
                                            throw e;
                                        } else {
                                            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                    "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port,
                                                    e);
                                            throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                    "Init error  host:" + host + ",port:" + port + ".");
                                        }
                                    } else {
                                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                "Init <%s> error,caused by <%s>", "host:" + host + ",port:" + port, e);
                                        throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                "Init error  host:" + host + ",port:" + port + ".");
                                    }
                                } else
                                    Logger.appendError("hsm.init :<%s> error.",
                                            "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                            }
                            alHsms.add(hsm);
                        }
                    }
                    if (alHsms.isEmpty()) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    } else {
                        HsmDriver[] grouphsm = new HsmDriver[alHsms.size()];
                        alHsms.toArray(grouphsm);
                        groupHsms.put(groupName, grouphsm);
                    }

                }

                i++;
            }
        } catch (TAException e) {
            // 出错回收已创建资源
            if (!alHsms.isEmpty()) {
                for (HsmDriver tempHsm : alHsms) {
                    tempHsm.finalize();
                }
            }
            if (groupHsms != null && groupHsms.size() > 0) {
                for (Map.Entry<String, HsmDriver[]> entry : groupHsms.entrySet()) {
                    for (HsmDriver tempHsm : entry.getValue()) {
                        tempHsm.finalize();
                    }
                }
                groupHsms = null;
            }
            throw e;
        }
        if (workType == 2) {
            // 工作模式为2时，要求各路IP的权重和为100.
            int totalWeight = 0;
            Map<Integer, String> map = weightRandom.getHostNoAndWeight();
            Iterator iterator = map.entrySet().iterator();
            int i1 = 0;
            while (iterator.hasNext()) {
                if (i1 == map.size() - 1) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    totalWeight = (Integer) entry.getKey();
                } else {
                    i1++;
                }
            }
            if (totalWeight != 100) {
                Logger.appendError("this workType = 2 and the sum of the weights of all IPS must be 100.");
                throw new TAException("this workType = 2 and the sum of the weights of all IPS must be 100.");
            }
        }
        return alHsms;
    }

}
