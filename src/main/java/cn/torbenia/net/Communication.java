/*
 * Builds a pool of HSM drivers from a Configuration and sends byte commands to them, choosing a
 * device, framing the request and retrying on failure. The constructors pick one of two modes.
 * MASTER/SLAVER cluster mode runs initAliHSMMachines: loadAliHSMinfo, then a cluster query, then a
 * per-node split of connections. HOST/GROUP mode runs initGroupHSMMachines and then loadHSMinfo.
 * Both build TLS or GMSSL key and trust managers and pass an arguments map to each
 * HsmDriver.initalize. The send methods pick a device through the getDeviceNo variants, add plain,
 * sign-server or KMS framing, and retry until a reply of at least four bytes arrives or RETRY_TIME
 * seconds pass. Much of the state is static and shared between instances, and the update and
 * finalize paths hand old drivers to DealOldDataThread with the largest read timeout.
 */
package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.CertUtils;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Utils;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.kits.encoders.DigestUtils;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.kmshmac.DataConvertUtil;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.DistributionHsmLinkNumUtil;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.naming.ConfigurationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import org.bouncycastle.util.encoders.Base64;

/**
 * Each instance keeps its own conf, hsms, groupHsms, cursor next and workType. RETRY_TIME, the key
 * and trust managers, IS_USE_GROUP_NAME, DEFAULT_PWD and the DNS and IP lists are static, so two
 * instances built from different configurations share them and the one loaded last wins.
 */
public class Communication {

	

	/**
	 * Format pattern for a driver class name, e.g. String.format(ENGINEPACKAGE, "x") gives
	 * "cn.torbenia.x.devices.Driver".
	 */
	private static final String ENGINEPACKAGE = "cn.torbenia.%s.devices.Driver";
	/** 全局配置域 **/
	protected static final String cfgDomainGlobal = "GLOBAL";
	/**
	 * The loaders read the GLOBAL workType with the literal "workType" rather than this constant,
	 * so renaming the constant does not change which key is read.
	 */
	protected static final String cfgItemGWorkType = "workType";
	/**
	 * These are the three workType values read from GLOBAL. getDeviceNo and getDeviceNoByGroupName
	 * switch on them, and any other value falls into the round-robin default branch.
	 */
	private static final int WorkTypeBalanced = 0;
	private static final int WorkTypeStandby = 1;
	private static final int WorkTypeWeight = 2;
	/**
	 * HOST域，这个作用域从加密机主机配置中获取配置值
	 */
	protected static final String cfgDomain = "HOST";
	
	/**Master 的配置**/
	protected static final String cfgMasterDomain = "MASTER";
	
	/**Slaver 的配置**/
	protected static final String cfgSlaverDomain = "SLAVER";
	
	/**
	 * 链接总数的标识符
	 */
	protected static final String cfgTotalLinkNum = "totalLinkNum";
	/**
	 * Set by loadAliHSMinfo from the domain's totalLinkNum. initAliHSMMachines reads it after that
	 * call to split the connections over the cluster nodes and to seed each query driver's
	 * totalLinkNum.
	 */
	private int totalLinkNum = 0;
	
	/**
	 * Static and shared. initAliHSMMachines creates it only while it is null and gives it the
	 * MASTER argument map, so a later update reuses the first thread object and its map.
	 */
	public static DealAddOrDelHsmThread dealAddOrDelHsmThread = null;

	/**
	 * 配置当前的加密机心跳间隔时间
	 */
	private static final String cfgNameHeartBeatInterval = "heartBeatInterval";
	/** 心跳间隔时间，默认1 **/
	protected static int HEARTBEAT_INTERVAL = 1;

	/**
	 * HOST域
	 */
	/** 设备型号 **/
	protected static final String cfgItemHsmModel = "hsmModel";
	/** IP/DNS **/
	protected static final String cfgItemHost = "host";
	/** 端口 **/
	protected static final String cfgItemPort = "port";
	/** 交易超时时间 **/
	protected static final String cfgItemTimeOut = "timeout";
	/** 连接超时时间 **/
	protected static final String cfgItemConnTimeOut = "connTimeout";
	/** 读超时时间 **/
	protected static final String cfgItemReadTimeOut = "readTimeout";
	/** 单个加密机链接数量 **/
	protected static final String cfgItemLinkNum = "linkNum";
	/** 是否使用静态链接数 **/
	protected static final String cfgItemStaticLink = "ifStaticLinkNum";
	/** 每条linkNum支持的最大并行线程 **/
	protected static final String cfgItemMaxParallel = "maxParallel";
	/** 信息首 **/
	protected static final String cfgItemMsgHead = "msgHead";
	/** 信息首长度 **/
	protected static final String cfgItemMsgHeadLen = "msgHeadLength";
	/** 信息尾 **/
	protected static final String cfgItemMsgTail = "msgTail";
	/** 信息尾长度 **/
	protected static final String cfgItemMsgTailLen = "msgTailLength";
	/** 中间数据域编码方式 **/
	protected static final String cfgItemEncodeType = "encodeType";
	/** URL路径 **/
	protected static final String cfgItemUrlPath = "UrlPath";
	/** socket协议，可取值为TCP或TLS **/
	protected static final String cfgItemSockProtocol = "socketProtocol";
	/** ssl协议 **/
	private static final String tlsProtocol = "TLS";
	/** 支持密码套件 **/
	protected static final String cfgItemCipherSuites = "cipherSuites";

	/** socket端证书配置项 **/
	private static final String clientKeyStoreFile = "keystorefile";

	/** ssl相关证书类别 **/
	/** 根证书类型 **/
	public static final String INTRootCert = "rootCert";
	/** 吊销列表证书类型 **/
	public static final String INTCrl = "crl";

	/** socket协议默认配置 **/
	protected static final String DefaultSockProtocol = "TCP";
	/** 单个加密机链接数量默认配置 **/
	protected static final int DefaultLinkNum = -10;
	/** 交易超时时间默认配置,单位毫秒 **/
	protected static final int DefaultTimeout = 6000;
	/** 每条linkNum支持的最大并行线程 **/
	protected static final int DefaultMaxParallel = 64;
	/** 是否使用静态模式 **/
	protected static final boolean DefaultIfStaticLinkNum = true;

	/**
	 * 密钥管理器与信任管理器配置项
	 */
	protected static final String cfgNameKeyManagers = "argKeyManagers";
	protected static final String cfgNameTrustManagers = "argTrustManagers";
	/**
	 * Static manager arrays that loadHSMinfo and loadAliHSMinfo overwrite per section. Each driver
	 * receives whatever they hold when its arguments map is built. A section whose protocol
	 * matches none of the TLS, GMSSL or HTTPS branches leaves them as they were.
	 */
	private static KeyManager[] KeyManagers = null;
	private static TrustManager[] TrustManagers = null;

	/** 读入的配置文件 **/
	private Configuration conf;
	
	/** 日志 **/
	@Deprecated
	private Logger log;
	
	/** 主机信息 **/
	protected HsmDriver[] hsms;
	
	/** key store **/
	private KeyStore JKSKeyStore;
	/** 密钥管理器工厂 **/
	private KeyManagerFactory kmf;
	/** 信任管理器工厂 **/
	private TrustManagerFactory tmf;
	/**
	 * Round-robin cursor into hsms, also used as the start index by getDeviceNoByGroupName. The
	 * selectors lock on it and move it, and updateConfigure and finalize reset it to 0.
	 */
	private Integer next = 0;
	/** 工作模式 0:轮询，1:主备，2:权重 **/
	private int workType = WorkTypeBalanced;
	
	/**dns切换配置**/
	public static final String cfgNameCheckDnsTime = "checkDnsTime";
	/**
	 * The configuration gives checkDnsTime in seconds and the loaders store it in milliseconds: 60
	 * becomes 60000.
	 */
	protected static int CHECK_DNS_TIME = 60 * 1000;
	/**需要监控的DNS**/
	protected static List<String> DNS_LIST = null;
	/**解析的IP地址**/
	protected static List<String> IP_LIST = null;
	/**当前需要检查DNS解析的时间**/
	public static boolean IS_CHECK_DNS_TIME = false;
	/**待检查加密机型号**/
	protected static String DRIVER_MODEL = null;
	/**DNS检查线程**/
	public static DNSMonitorThread monitorThread = null;
	/**检查加密机配置线程**/
	public static ConfigMonitorThread configMonitorThread = null;
	

	/**
	 * Seconds that the buffSwap retry loops may spend after the first failed attempt before
	 * throwing FRMERR_SOCKET_NODEVICE. It is overwritten from GLOBAL retryTime on every load.
	 */
	private static int RETRY_TIME = 6;
	/** 重试次数配置项 **/
	protected static final String cfgNameRetryTime = "retryTime";

	/**加密机初始化方式配置**/
	protected static final String cfgNameInitType = "initType";
	/**
	 * Normalised by the loaders to INIT_TYPE_LEAST_ONE_SUCCESS or INIT_TYPE_ALL_SUCCESS. It
	 * decides whether a driver whose initalize fails is kept with an error log or aborts the whole
	 * load.
	 */
	private int  initType = 0;
	
	
	/**是否检查配置文件修改**/
	public static final String cfgNameIfCheckConfigModify = "ifCheckConfigModify";
	/**检查配置文件时间配置**/
	public static final String cfgNameCheckConfigTime = "checkConfigTime";
	/**
	 * Stored in milliseconds. When ifCheckConfigModify is "true", checkConfigTime is read in
	 * minutes, so 5 becomes 5 * 60 * 1000 = 300000.
	 */
	protected static int CHECK_CONFIG_TIME = TACryptConst.CHECK_CONFIG_TIME;
	public static boolean IF_CHECK_CONFIG_MODIFY = TACryptConst.IF_CHECK_CONFIG_MODIFY;
		
	/**
	 * 机构名配置项
	 */
	protected static final String cfgNameGroupName = "name";
	
	/**
	 * Set by initGroupHSMMachines before it calls loadHSMinfo. True means loadHSMinfo reads only
	 * GROUPi sections and fills groupHsms; false means only HOSTi sections and a flat list.
	 */
	protected static boolean IS_USE_GROUP_NAME = false;
	/**
	 * Maps a group name to its drivers. It is non-null only in named-group mode, and
	 * initGroupHSMMachines must create it before loadHSMinfo puts groups into it.
	 */
	protected Map<String, HsmDriver[]> groupHsms = null;
	/**机构名配置项域**/
	protected static final String cfgGroupDomain = "GROUP";
	
	/**密钥库文件输入流**/
	private FileInputStream jks = null;
	private final String separator = "|";
	
	/**应用标识码（key分割服务使用）**/
	 protected static final String cfgNameKeySignServerAppName = "sysname";
	 /**应用授权码（key分割服务使用）**/
	 protected static final String cfgNameKeySignServerAuthKey = "signkey";
	 /**kms服务需要使用的参数 key签名公共参数**/
	 protected static final String CFG_NAME_KEY_KMS_APP_ID = "appId";
	 /**
	  * KMS credential keys, read per section when hsmModel is KMS or TASKMS. TASKMS reads only ak,
	  * sk and hmacAlgorithm, and appId is skipped while TACryptConst.IS_TENG_XUN_CLOUD_KMS is set.
	  */
	 protected static final String CFG_NAME_KEY_KMS_AK = "ak";
	 protected static final String CFG_NAME_KEY_KMS_SK = "sk";
	 protected static final String CFG_NAME_KEY_KMS_VALIDATE_TYPE = "validateType";
	 protected static final String CFG_NAME_KEY_KMS_HMAC_ALGORITHM = "hmacAlgorithm";
	 
	 /**国密ssl相关参数**/
	 public static final String CFG_GMSSL_SIGN_PFX_PATH = "gmtlsSignPfxPath";
	 /**
	  * GMSSL keys read from the TLS domain. The sign and encryption pfx paths and passwords are
	  * used in the GMSSL_DOUBLE branch, where DEFAULT_PWD is derived from the two passwords, and
	  * the CA path is also used by one-way GMSSL.
	  */
	 public static final String CFG_GMSSL_SIGN_PFX_PWD = "gmtlsSignPfxPwd";
	 public static final String CFG_GMSSL_ENC_PFX_PATH = "gmtlsEncPfxPath";
	 public static final String CFG_GMSSL_ENC_PFX_PWD = "gmtlsEncPfxPwd";
	 public static final String CFG_GMSSL_CA_PATH = "gmtlsCACertPath";
	 /**默认口令**/
	 public static String DEFAULT_PWD;
	 
	 

	/** 时间单位-ms **/
	private static final String msPattern = "^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$";
	/** 时间单位-s **/
	private static final String sPattern = "^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$";
	/** 数值 **/
	private static final String nPattern = "^(\\s)?[0-9]+(\\s+)?$";

	/** 心跳配置项 **/
	protected static final String cfgItemHeartBeat = "ifHeart";
	/** 默认心跳为yes，检测 **/
	private static final String DefaultHeartBeat = "yes";
	
	/** 权重 权重配置项 **/
	private static final String CFG_WEIGHT = "weight";
	/**
	 * Maps each driver's hsmNO to its configured weight. loadHSMinfo recreates it on every load,
	 * getDeviceNo draws from it in weight mode, and getHostByUidAndWeight reads its bound map.
	 */
	private WeightRandom<String> weightRandom = WeightRandom.create();
	
	/**加密服务提供者**/
	private TaGmJceProvider taGmJceProvider;
	/**
	 * The provider instances are kept, so that a later load that finds a provider missing
	 * re-registers the same objects instead of creating new ones.
	 */
	private TaGmJsseProvider taGmJsseProvider; 
	private final String signerLocker = "LOCK";
	
	/**超时时间**/
	private static final int TIMEOUT = 6;

    /**
     * Reads HOSTi or GROUPi sections in order, from i = 1, and builds one driver per resolved
     * address. Every driver gets its message framing and an initalize call with the section's
     * arguments. In flat mode it returns every driver built. In group mode it stores each group in
     * groupHsms and returns only the last group's list. Any TAException finalizes what was built
     * before it is rethrown.
     */
    public ArrayList<HsmDriver> loadHSMinfo(String driverModel, String password) throws TAException,
            ConfigurationException {
        // Recreated so that weights from an earlier load do not stay mixed with those of this
        // load.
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

        // Used only in group mode, where host and port hold comma-separated lists matched by
        // position.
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

        // Default port, overwritten per section from port with the same default.
        int port = 8018;
        //连接超时
        int conntimeout = DefaultTimeout;
        //读取超时
        int readtimeout = DefaultTimeout;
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
            // A null password means no keystore. The JKS store and the factories are created only
            // for a non-null password, and the later branches treat "" as no keystore.
            password = "";
        } else {
            try {
                // "SUN" and "SunJSSE" are the JDK's built-in providers. Requesting them by name
                // makes the JKS store and the default-algorithm factories come from them even when
                // other providers are registered.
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

        // workType is read on every load, so a configuration change can switch between round
        // robin, standby and weight mode.
        workType = conf.getValueInt("GLOBAL", "workType", WorkTypeBalanced);
        initType = conf.getValueInt("GLOBAL", "initType", 0);
        // Any value other than INIT_TYPE_LEAST_ONE_SUCCESS, including 0, is treated as
        // all-must-succeed. The result is also published to the static TACryptConst.INIT_TYPE.
        if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
            initType = TACryptConst.INIT_TYPE_ALL_SUCCESS;
        }
        TACryptConst.INIT_TYPE = initType;
        // Default 6 seconds. The retry loops compare elapsed seconds against this value.
        RETRY_TIME = conf.getValueInt("GLOBAL", "retryTime", 6);
        // Converts seconds to milliseconds: the default 60 becomes 60000.
        CHECK_DNS_TIME = conf.getValueInt("GLOBAL", "checkDnsTime", 60) * 1000;
        // Both lists restart empty on each load. The section loop adds each configured host name
        // to DNS_LIST and each resolved address to IP_LIST.
        DNS_LIST = new ArrayList<String>();
        IP_LIST = new ArrayList<String>();
        // Only the exact string "true" turns config checking on; "TRUE" or "yes" leave it off.
        IF_CHECK_CONFIG_MODIFY = conf.getValue("GLOBAL", "ifCheckConfigModify", "false").equals("true");
        if (IF_CHECK_CONFIG_MODIFY) {
            // Converts minutes to milliseconds, for example 2 becomes 120000.
            CHECK_CONFIG_TIME = conf.getValueInt("GLOBAL", "checkConfigTime", TACryptConst.CHECK_CONFIG_TIME) * 60
                    * 1000;
        }
        // Heartbeat interval read from GLOBAL, default 1, stored statically for all drivers.
        HEARTBEAT_INTERVAL = conf.getValueInt("GLOBAL", "heartBeatInterval", 1);

        // Section counter, starting at 1. The loop has no fixed bound and ends at the first
        // section number whose hsmModel comes back null.
        int i = 1;
        try {

            while (true) {

                // Counts the drivers created for this section. It becomes the last part of hsmNO
                // and is not reset between the hosts of one group.
                int number = 1;

                // 在配置文件中获取各个参数
                try {
                    // In group mode only GROUPi is read, otherwise only HOSTi, so a file that
                    // mixes them stops at the first number missing in the chosen prefix.
                    if (IS_USE_GROUP_NAME) {
                        hsmModel = conf.getValue("GROUP" + i, "hsmModel");
                    } else {
                        hsmModel = conf.getValue("HOST" + i, "hsmModel");
                    }
                    if (hsmModel == null) {
                        break;
                    }
                    // Loads credentials that depend on the model. The credential variables are
                    // declared outside the loop, so a section with another model keeps the values
                    // of the last section that set them.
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
                        // A group lists hosts separated by commas. They are paired by position
                        // with the comma-separated ports read below.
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
                    // In group mode ports stay strings here and are parsed per host later, with
                    // "8018" as the default for the whole list.
                    ports = conf.getValue("GROUP" + i, "port", "8018").split(",");
                } else {
                    port = conf.getValueInt("HOST" + i, "port", 8018);
                }

                // Accepts three timeout forms after upper-casing: "500ms" becomes 500, "3s"
                // becomes 3000, and a bare "3" is taken as seconds, giving 3000. A value that
                // matches none of the patterns, or a failed read, leaves the current values, which
                // carry over from the previous section.
                String strTimeout = null;
                try {
                    if (IS_USE_GROUP_NAME) {
                        strTimeout = conf.getValue("GROUP" + i, "timeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "timeout").toUpperCase();
                    }

                    if (Pattern.matches(msPattern, strTimeout)) {
                        // Milliseconds form: the digits before "MS" are used as they are, for both
                        // the connect and the read timeout.
                        readtimeout = conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
                    } else if (Pattern.matches(sPattern, strTimeout)) {
                        // Seconds form: the digits before "S" are multiplied by 1000 and the
                        // result is copied into the read timeout.
                        conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
                        readtimeout = conntimeout *= 1000;
                    } else if (Pattern.matches(nPattern, strTimeout)) {
                        // Bare digits are taken as seconds: "4" becomes 4000 for both timeouts.
                        readtimeout = conntimeout = Integer.parseInt(strTimeout);
                        readtimeout = conntimeout *= 1000;
                    }
                } catch (ConfigurationException e) {

                }

                // 连接超时时间
                try {
                    if (IS_USE_GROUP_NAME) {
                        // connTimeout is read after timeout, so when both are set connTimeout
                        // decides the connect value.
                        strTimeout = conf.getValue("GROUP" + i, "connTimeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "connTimeout").toUpperCase();
                    }
                    if (Pattern.matches(msPattern, strTimeout)) {
                        conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
                    } else if (Pattern.matches(sPattern, strTimeout)) {
                        conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
                        conntimeout *= 1000;
                    } else if (Pattern.matches(nPattern, strTimeout)) {
                        conntimeout = Integer.parseInt(strTimeout);
                        conntimeout *= 1000;
                    }
                } catch (ConfigurationException e) {

                }

                // 读取超时时间
                try {
                    if (IS_USE_GROUP_NAME) {
                        // readTimeout likewise overrides the read value that timeout set. For
                        // example timeout "5" with readTimeout "800ms" gives connect 5000 and read
                        // 800.
                        strTimeout = conf.getValue("GROUP" + i, "readTimeout").toUpperCase();
                    } else {
                        strTimeout = conf.getValue("HOST" + i, "readTimeout").toUpperCase();
                    }
                    if (Pattern.matches(msPattern, strTimeout)) {
                        readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
                    } else if (Pattern.matches(sPattern, strTimeout)) {
                        readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
                        readtimeout *= 1000;
                    } else if (Pattern.matches(nPattern, strTimeout)) {
                        readtimeout = Integer.parseInt(strTimeout);
                        readtimeout *= 1000;
                    }
                } catch (ConfigurationException e) {

                }

                if (IS_USE_GROUP_NAME) {
                    // When linkNum is absent the default -10 is used, and the sign flip below
                    // turns it into 10.
                    linkNum = conf.getValueInt("GROUP" + i, "linkNum", DefaultLinkNum);
                } else {
                    linkNum = conf.getValueInt("HOST" + i, "linkNum", DefaultLinkNum);
                }
                // linkNum 为 0 时无效，负值取其绝对值
                ifStaticLinkNum = true;
                // Zero is rejected. A negative count is made positive, so -3 becomes 3, and
                // ifStaticLinkNum is always passed as true.
                if (linkNum == 0) {
                    Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                            linkNum);
                    throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                            linkNum);
                } else if (linkNum < 0) {
                    linkNum *= (-1);
                }
                if (IS_USE_GROUP_NAME) {
                    // maxParallel defaults to the linkNum just computed; with no linkNum
                    // configured both become 10.
                    maxParallel = conf.getValueInt("GROUP" + i, "maxParallel", linkNum == 0 ? DefaultMaxParallel : linkNum);
                    socketProtocol = conf.getValue("GROUP" + i, "socketProtocol", "TCP");
                } else {
                    maxParallel = conf.getValueInt("HOST" + i, "maxParallel", linkNum == 0 ? DefaultMaxParallel : linkNum);
                    socketProtocol = conf.getValue("HOST" + i, "socketProtocol", "TCP");
                }

                // Guards against a null protocol value so that the equals checks below can run.
                if (socketProtocol == null) { // 未配置SSL协议时，使用明文
                    socketProtocol = "TCP";
                }

                // For either GM protocol, both providers are registered when either is missing,
                // and the kept instances are reused. Security.addProvider returns -1 and changes
                // nothing for a provider name that is already installed.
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
                    // ifHeart defaults to "yes"; an empty value is also turned into "yes" below.
                    ifHeart = conf.getValue("GROUP" + i, "ifHeart", "yes");
                } else {
                    ifHeart = conf.getValue("HOST" + i, "ifHeart", "yes");
                }
                if (ifHeart == null || "".equals(ifHeart)) {
                    ifHeart = "yes";
                }
                // Only yes or no are accepted, in any case; anything else aborts the load with
                // FRMERR_CONFIG_PARAMETER.
                if (!("yes".equalsIgnoreCase(ifHeart)) && !("no".equalsIgnoreCase(ifHeart))) {
                    Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
                    throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
                }

                // Two-way TLS: with a password the client keystore from the TLS domain is
                // required, and rootCert and crl are optional.
                if ("TLSv1.2".equals(socketProtocol) && !"".equals(password)) { // 有密钥库口令时加载客户端密钥库
                    clientKeyStore = conf.getValue("TLS", "keystorefile");
                    rootCert = conf.getValue("TLS", "rootCert", "");
                    crl = conf.getValue("TLS", "crl", "");

                    if (clientKeyStore == null) {
                        Logger.appendError("TLS communication keyStoreFile can'not be null", clientKeyStore);
                        throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
                    }

                    try {
                        // All three paths are made absolute through Utils.getAbsolutePath before
                        // they are opened.
                        clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
                        rootCert = Utils.getAbsolutePath(rootCert);
                        crl = Utils.getAbsolutePath(crl);
                        // The password serves as both the store password and the key password.
                        jks = new FileInputStream(clientKeyStore);
                        JKSKeyStore.load(jks, password.toCharArray());
                        kmf.init(JKSKeyStore, password.toCharArray());
                        // The trust factory is initialised from the same keystore, so without a
                        // rootCert the certificates in the client keystore are the trusted set.
                        tmf.init(JKSKeyStore);

                        KeyManagers = kmf.getKeyManagers();
                        TrustManagers = tmf.getTrustManagers();

                        if (Strings.isNull(rootCert)) {
                            Logger.appendDebug("No rootCert, trust the certificates in keystore <%s>.", clientKeyStore);
                        } else {
                            // The root chain file must yield at least one certificate, otherwise
                            // the load aborts.
                            X509Certificate[] trustCertificate = CertUtils.getCertChain(rootCert);
                            if (null == trustCertificate || trustCertificate.length <= 0) {
                                Logger.appendError(
                                        "An error occurred while parsing and validating the root certificate chain.");
                                throw new TAException(
                                        "An error occurred while parsing and validating the root certificate chain.");
                            }
                            // The root chain and the CRL from the crl path replace the factory's
                            // trust managers with a single MyX509TrustManager.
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
                    // One-way TLS without a password: no client key managers. No rootCert gives
                    // null trust managers, which are passed to the driver as they are.
                    Logger.appendDebug("Create null keyManagers & trustList for null password");
                    rootCert = conf.getValue("TLS", "rootCert", "");
                    crl = conf.getValue("TLS", "crl", "");
                    KeyManagers = null;
                    if (Strings.isNull(rootCert)) {
                        TrustManagers = null;
                    } else {
                        rootCert = Utils.getAbsolutePath(rootCert);
                        crl = Utils.getAbsolutePath(crl);
                        X509Certificate[] trustCertificate = CertUtils.getCertChain(rootCert);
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
                    // Two-way GMSSL reads the sign and encryption pfx files, their passwords, the
                    // CA path and the CRL, all from the TLS domain.
                    try {
                        gmtlsSignPfxPath = conf.getValue("TLS", "gmtlsSignPfxPath", "");
                        gmtlsSignPfxPwd = conf.getValue("TLS", "gmtlsSignPfxPwd", "");
                        gmtlsEncPfxPath = conf.getValue("TLS", "gmtlsEncPfxPath", "");
                        gmtlsEncPfxPwd = conf.getValue("TLS", "gmtlsEncPfxPwd", "");
                        gmtlsCACertPath = conf.getValue("TLS", "gmtlsCACertPath", "");
                        crl = conf.getValue("TLS", "crl", "");
                        // An empty sign-certificate password aborts the load before any file is
                        // opened.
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
                        // In this branch an unparsable CA chain is only logged; the trust manager
                        // below is built with whatever array came back.
                        if (!Strings.isNull(gmtlsCACertPath)) {
                            trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);
                            if (null == trustCertificate || trustCertificate.length <= 0) {
                                Logger.appendError(
                                        "An error occurred while parsing and validating the root certificate chain.");
                            }
                        }
                        // Uses the TPKCS12 store from Ta_GmJce, which the provider registration
                        // above must already have installed.
                        JKSKeyStore = KeyStore.getInstance("TPKCS12", Security.getProvider("Ta_GmJce"));
                        // With no encryption pfx path, only the sign pfx is loaded and a single
                        // certificate is used.
                        if (Strings.isNull(gmtlsEncPfxPath) && !Strings.isNull(gmtlsSignPfxPath)) {
                            jks = new FileInputStream(gmtlsSignPfxPath);
                            JKSKeyStore.load(jks, gmtlsSignPfxPwd.toCharArray());
                            jks.close();
                        } else {
                            // DEFAULT_PWD is the sign password, or the sign password followed by
                            // the encryption password: "abc" and "xyz" give "abcxyz". It must be
                            // set before mergeGMCert, which stores the merged keystore under it.
                            if (Strings.isNull(gmtlsEncPfxPwd)) {
                                DEFAULT_PWD = gmtlsSignPfxPwd;
                            } else {
                                DEFAULT_PWD = gmtlsSignPfxPwd.concat(gmtlsEncPfxPwd);
                            }
                            ByteArrayOutputStream tmp = mergeGMCert(gmtlsSignPfxPath, gmtlsSignPfxPwd, gmtlsEncPfxPath,
                                    gmtlsEncPfxPwd);
                            // The merged PKCS12 bytes are read back through an in-memory stream,
                            // with the same DEFAULT_PWD.
                            InputStream tmpIps = new ByteArrayInputStream(tmp.toByteArray());
                            JKSKeyStore.load(tmpIps, DEFAULT_PWD.toCharArray());
                            tmp.close();
                            tmpIps.close();
                        }

                        // The kmf created for the JKS path is replaced by a TX509 factory from
                        // Ta_GmJsse. It is initialised with the password that matches how the
                        // store was loaded: the sign password in single-certificate mode,
                        // DEFAULT_PWD after a merge.
                        kmf = KeyManagerFactory.getInstance("TX509", Security.getProvider("Ta_GmJsse"));
                        kmf.init(JKSKeyStore, (Strings.isNull(gmtlsEncPfxPath) ? gmtlsSignPfxPwd : DEFAULT_PWD).toCharArray());

                        KeyManagers = kmf.getKeyManagers();
                        // With a CA chain the trust manager checks the server chain against it and
                        // the CRL. Without one it only checks revocation against the CRL.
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
                    // One-way GMSSL: no client keys, and the trust manager is built from the
                    // optional CA chain and the CRL.
                    gmtlsCACertPath = conf.getValue("TLS", "gmtlsCACertPath", "");
                    crl = conf.getValue("TLS", "crl", "");
                    gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
                    crl = Utils.getAbsolutePath(crl);
                    KeyManagers = null;
                    if (Strings.isNull(gmtlsCACertPath)) {
                        // With no CA path only revocation is checked, through the CRL-only
                        // constructor.
                        TrustManagers = new TrustManager[] { new MyX509TrustManager(loadX509CRL(crl)) };
                    } else {
                        X509Certificate[] trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);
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
                    // HTTPS passes null for both manager arrays.
                    KeyManagers = null;
                    TrustManagers = null;
                } else if (TSocket.PROTOCOL.HTTPS_DOUBLE.name.equals(socketProtocol)) {
                    // Two-way HTTPS needs both the keystore path and a password.
                    clientKeyStore = conf.getValue("TLS", "keystorefile");
                    crl = conf.getValue("TLS", "crl", "");
                    if (clientKeyStore == null) {
                        Logger.appendError("TLS communication keyStoreFile can'not be null", clientKeyStore);

                        throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
                    }
                    // This check comes before JKSKeyStore is loaded. A null caller password became
                    // "" above and never created JKSKeyStore, so it stops here.
                    if ("".equals(password)) {
                        Logger.appendError("HTTPS-DOUBLE communication needs the keyStore password.");
                        throw new TAException("HTTPS-DOUBLE communication needs the keyStore password.");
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
                        // A keystore with at most one entry, for example only the client key pair,
                        // has no extra trust entries, so the trust managers are set to null.
                        if (JKSKeyStore.size() <= 1) {
                            Logger.appendDebug("Length of TrustManagers is %d, use the default TrustManagers.",
                                    TrustManagers.length);
                            TrustManagers = null;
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
                    // Flat mode: every address the host name resolves to becomes its own driver.
                    InetAddress[] inetAddresses = null;
                    try {
                        // getAllByName returns every address of a name, or the literal address
                        // itself for an IP.
                        inetAddresses = InetAddress.getAllByName(host);
                    } catch (UnknownHostException e) {
                        Logger.appendError("parse HOST[%d]'s host<%s> Failed.", i, host);
                        throw new TAException("parse HOST[%d]'s host<%s> Failed.", i, host);
                    }
                    // DNS_LIST keeps the configured name and IP_LIST each resolved address, so a
                    // name with two addresses adds one entry to DNS_LIST and two to IP_LIST.
                    DNS_LIST.add(host);
                    for (InetAddress inetAddress : inetAddresses) {
                        if (!(host.equals(inetAddress.getHostAddress()))) {
                            // Set when a resolved address differs from the text currently held in
                            // host. Configuring a DNS name therefore switches on DNS re-checking.
                            IS_CHECK_DNS_TIME = true;
                        }
                        host = inetAddress.getHostAddress();
                        IP_LIST.add(host);
                        try {
                            // A driver whose class cannot be created ends address processing for
                            // this section, and the remaining addresses are skipped.
                            hsm = initHsm(driverModel);
                            // hsmNO is section_address, for example "1_2" for the second address
                            // of HOST1. It is also the key used in weightRandom.
                            hsm.hsmNO = i + "_" + (number);
                            number++;
                            weightRandom.add(hsm.hsmNO, weight);
                        } catch (TAException e) {
                            Logger.appendError(e.getMessage());
                            break;
                        }

                        // cipherSuites defaults to null, which is passed to the driver as it is.
                        cipherSuites = conf.getValue("HOST" + i, "cipherSuites", null);
                        // 密码机通讯头+长度
                        try {
                            msg = conf.getValue("HOST" + i, "msgHead");
                            hsm.setMsgHead(msg);
                        } catch (ConfigurationException e) {

                            // When reading msgHead raises ConfigurationException, the header is
                            // given by length through msgHeadLength, default 0.
                            int msgLength = conf.getValueInt("HOST" + i, "msgHeadLength", 0);
                            try {
                                hsm.setMsgHead(msgLength);
                            } catch (TAException e1) {
                                Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host, port);
                                // A framing error skips this address: continue moves on without
                                // adding the driver to alHsms.
                                continue;
                            }
                        } catch (TAException e) {
                            Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host, port);
                            continue;
                        }
                        // 密码机通讯尾+长度
                        try {
                            msg = conf.getValue("HOST" + i, "msgTail");
                            // The trailer follows the same rule as the header: an explicit value
                            // first, msgTailLength as the fallback.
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
                            // appId is left out of the map entirely while
                            // TACryptConst.IS_TENG_XUN_CLOUD_KMS is set, rather than put as empty.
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
                            // initalize receives all connection settings; its failure is handled
                            // by initType below.
                            hsm.initalize(arguments);
                            Logger.appendDebug("loadHSMinfo of hsm.init :<%s>",
                                    "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                        } catch (TAException e) {
                            // Under all-must-succeed, a failure aborts the load. In the SF
                            // version, codes in SF_ERROR_CODE_LIST are rethrown as they are; every
                            // other failure is wrapped as FRMERR_SOCKET_NODEVICE.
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
                        // Under at-least-one-success a driver whose initalize failed is still
                        // added, so the pool can contain devices that start unhealthy.
                        alHsms.add(hsm);
                    }
                    // In flat mode alHsms accumulates across sections, so this fails only when no
                    // driver at all has been added yet.
                    if (alHsms.isEmpty()) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    }
                } else {
                    // In group mode each group gets a fresh list, which is stored under its name
                    // below.
                    alHsms = new ArrayList<HsmDriver>();
                    // SSL协议套件
                    cipherSuites = conf.getValue("GROUP" + i, "cipherSuites", null);

                    String groupName = "";

                    // host and port lists must have the same length: "a,b" with "8018" is
                    // rejected.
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
                        // Ports are parsed per position, so a non-numeric entry raises
                        // NumberFormatException instead of a TAException.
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
                                // hsmNO is group_host_counter, and the counter runs across the
                                // whole group. If host 1 of GROUP2 resolves to two addresses, they
                                // get "2_1_1" and "2_1_2", and host 2 gets "2_2_3".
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
                    // Every group must produce at least one driver.
                    if (alHsms.isEmpty()) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    } else {
                        HsmDriver[] grouphsm = new HsmDriver[alHsms.size()];
                        alHsms.toArray(grouphsm);
                        // A later group with the same name replaces the earlier entry in
                        // groupHsms.
                        groupHsms.put(groupName, grouphsm);
                    }

                }

                // The next section number; the loop ends through the null hsmModel break above.
                i++;
            }
        } catch (TAException e) {
            // 出错回收已创建资源
            if (!alHsms.isEmpty()) {
                // Finalizes the drivers of the current list. In group mode that is only the group
                // being built; the groups finished earlier are finalized through groupHsms below.
                for (HsmDriver tempHsm : alHsms) {
                    tempHsm.finalize();
                }
            }
            // Earlier groups are finalized and the map is dropped, so a failed group load leaves
            // groupHsms null.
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
        // The weight check runs only after every section has loaded.
        if (workType == WorkTypeWeight) {
            // 工作模式为2时，要求各路IP的权重和为100.
            int totalWeight = 0;
            // The check uses the key of the last entry the iterator yields from
            // getHostNoAndWeight; getHostByUidAndWeight treats these keys as range bounds.
            Map<Integer, String> map = weightRandom.getHostNoAndWeight();
            Iterator<Map.Entry<Integer, String>> iterator = map.entrySet().iterator();
            int index = 0;
            // index counts up to size - 1 without advancing the iterator, then each next()
            // consumes one entry, so totalWeight ends as the last entry's key. An empty map leaves
            // it 0 and the check fails.
            while (iterator.hasNext()) {
                if (index == map.size() - 1) {
                    Map.Entry<Integer, String> entry = iterator.next();
                    totalWeight = entry.getKey();
                } else {
                    index++;
                }
            }
            // Anything but exactly 100 aborts, for example a last key of 90.
            if (totalWeight != 100) {
                Logger.appendError("this workType = 2 and the sum of the weights of all IPS must be 100.");
                throw new TAException("this workType = 2 and the sum of the weights of all IPS must be 100.");
            }
        }
        // Flat mode uses this list. initGroupHSMMachines ignores it in group mode, where groupHsms
        // holds the result.
        return alHsms;
    }




    /**
     * Loads the TLS keystorefile with separate store and key passwords, then fills the static key
     * and trust managers. JKSKeyStore, kmf and tmf must already exist, and loadHSMinfo creates
     * them only for a non-null password.
     */
    private void loadKeyStore(String storePassword, String keyPassword) throws TAException, ConfigurationException {
        // 1.Load Client Certificate
        String clientKeyStore = null;

        // The path is used as configured, without the Utils.getAbsolutePath step that loadHSMinfo
        // applies.
        clientKeyStore = conf.getValue("TLS", "keystorefile");
        if (clientKeyStore == null) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_INFO_NULL, "needs parameter '%s'.", "keystorefile");
            throw new TAException(ErrorCodes.FRMERR_CONFIG_INFO_NULL, "needs parameter '%s'.", "keystorefile");
        }

        try {
            // 2.Read certificate file from java keystore
            jks = new FileInputStream(clientKeyStore);
            JKSKeyStore.load(jks, storePassword.toCharArray());
            jks.close();

            // 3.Init KeyManager
            kmf.init(JKSKeyStore, keyPassword.toCharArray());
            tmf.init(JKSKeyStore);



            KeyManagers = kmf.getKeyManagers();

            TrustManagers = tmf.getTrustManagers();

            // As in the HTTPS-DOUBLE branch, a store with at most one entry leaves no separate
            // trust entries, so null trust managers are used.
            if (JKSKeyStore.size() <= 1) {
                Logger.appendDebug("Length of TrustManagers is %d, use the default TrustManagers.",TrustManagers.length);
                TrustManagers = null;
            }

        } catch (FileNotFoundException e) {
            Logger.appendError(e, "Failed loading keyStore <%s>", clientKeyStore);
            throw new TAException(e, "Failed loading keyStore <%s>", clientKeyStore);
        } catch (NoSuchAlgorithmException e) {
            Logger.appendError(e, "Failed loading keyStore.", e);
            throw new TAException(e, "Failed loading keyStore.", e);
        } catch (CertificateException e) {
            Logger.appendError(e, "Failed loading keyStore.", e);
            throw new TAException(e, "Failed loading keyStore.", e);
        } catch (IOException e) {
            Logger.appendError(e, "Failed loading keyStore.", e);
            throw new TAException(e, "Failed loading keyStore.", e);
        } catch (KeyStoreException e) {
            Logger.appendError(e, "Failed loading keyStore.", e);
            throw new TAException(e, "Failed loading keyStore.", e);
        } catch (UnrecoverableKeyException e) {
            Logger.appendError(e, "Failed loading keyStore.", e);
            throw new TAException(e, "Failed loading keyStore.", e);
        }
    }

    /**
     * Create a new TA Agent base on parameters in Configuration.
     *
     */
    public Communication(String driverModel,Configuration conf) throws TAException, ConfigurationException
    {
        // The default constructor passes a null password, so no JKS store is prepared and two-way
        // TLS or HTTPS cannot load a keystore.
        this.conf = conf;
        // Reset before the mode choice, because only loadAliHSMinfo sets it.
        this.totalLinkNum = 0;
        // DRIVER_MODEL is static, so the last instance built decides what updateConfig later
        // passes.
        Communication.DRIVER_MODEL = driverModel;
        String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
        String slaverHost = this.conf.getValue("SLAVER", "host");
        // Cluster mode needs both MASTER hsmModel and SLAVER host; with either missing the
        // HOST/GROUP sections are used.
        if (!Strings.isNull(masterHostModel) && !Strings.isNull(slaverHost)) {
            // A static flag that nothing in this class clears. Once set, buffSwapToPrimary and the
            // AllOrPrimary methods route to the primary node for every instance.
            TACryptConst.IS_ALI_BASLIB_VERSION = true;
            initAliHSMMachines(driverModel, null);
        }else{
            initGroupHSMMachines(driverModel,null);
        }
    }

    /**
     * Builds the pool from the cluster's own node list. First it asks each MASTER address for its
     * cluster list, and on any failure it asks the SLAVER addresses. Then it parses the JSON,
     * splits totalLinkNum over the nodes and creates one driver per node that receives
     * connections.
     */
    private void initAliHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
        // Must come first: it sets totalLinkNum, resets the DNS and IP lists, installs the
        // managers and returns the shared argument map.
        Map<String,Object> masterConfig = loadAliHSMinfo(password,"MASTER");

        //获取配置文件中的IP列表
        String masterHosts = "";
        String[] masterHostList = null;
        String slaverHosts = "";
        String[] slaverHostList = null;
        try {
            masterHosts = this.conf.getValue("MASTER", "host");
        } catch (ConfigurationException e) {
            Logger.appendError("Get configuration [host] Failed.");
            throw new TAException("Get configuration [host] Failed.");
        }
        // Master hosts are comma-separated and compared with node IPs in their configured text
        // form below.
        masterHostList = masterHosts.split(",");
        if (masterHostList.length < 1) {
            Logger.appendError("[MASTER] HSM IP must be configured.");
            throw new TAException("[MASTER] HSM IP must be configured.");
        }
        try {
            slaverHosts = this.conf.getValue("SLAVER", "host");
        } catch (ConfigurationException e) {
            Logger.appendError("Get configuration [host] Failed.");
            throw new TAException("Get configuration [host] Failed.");
        }
        slaverHostList = slaverHosts.split(",");
        if (slaverHostList.length < 1) {
            Logger.appendError("[SLAVER] HSM IP must be configured.");
            throw new TAException("[SLAVER] HSM IP must be configured.");
        }
        List<String> hsmInfoList = new ArrayList<>();
        boolean isUseMaster = true;
        // Any TAException from a master address, including one address among several, drops every
        // master result and switches to the slaver list.
        try {
            for(String host : masterHostList) {
                InetAddress[] inetAddresses = null;
                try {
                    inetAddresses = InetAddress.getAllByName(host);
                } catch (UnknownHostException e1) {
                    Logger.appendError("parse <%s>'s host<%s> Failed.","MASTER",host);
                    throw new TAException("parse <%s>'s host<%s> Failed.","MASTER",host);
                }
                for(InetAddress inetAddress :inetAddresses) {
                    if(!host.equals(inetAddress.getHostAddress())) {
                        IS_CHECK_DNS_TIME = true;
                    }
                    host = inetAddress.getHostAddress();
                    masterConfig.put("host", host);
                    // A temporary driver per address, created only to fetch the cluster list.
                    // masterConfig's host is overwritten for each address.
                    HsmDriver hsmDriver = Communication.initHsm((String) masterConfig.get("hsmModel"));
                    hsmDriver.totalLinkNum = totalLinkNum;
                    // Returns a JSON string whose clusterList array is parsed below.
                    String hostInfo = hsmDriver.initAndGetClusterList(masterConfig);
                    hsmInfoList.add(hostInfo);
                }
            }
            Logger.appendError("Successfully obtained cluster information from the configured [MASTER] host. The specific cluster information is ["+hsmInfoList.toString()+"].");
        } catch (TAException e) {
            Logger.appendError("Failed to obtain cluster information from the configured [MASTER] host. Now start to obtain cluster information from the configured [SLAVER] host.");
            isUseMaster = false;
            hsmInfoList.clear();
            // The slaver query reuses the MASTER argument map, so SLAVER contributes only its host
            // list. Failures here are not caught and end construction.
            for(String host : slaverHostList) {
                InetAddress[] inetAddresses = null;
                try {
                    inetAddresses = InetAddress.getAllByName(host);
                } catch (UnknownHostException e1) {
                    Logger.appendError("parse <%s>'s host<%s> Failed.","SLAVER",host);
                    throw new TAException("parse <%s>'s host<%s> Failed.","SLAVER",host);
                }
                for(InetAddress inetAddress :inetAddresses) {
                    if(!host.equals(inetAddress.getHostAddress())) {
                        IS_CHECK_DNS_TIME = true;
                    }
                    host = inetAddress.getHostAddress();
                    masterConfig.put("host", host);
                    HsmDriver hsmDriver = Communication.initHsm((String) masterConfig.get("hsmModel"));
                    hsmDriver.totalLinkNum = totalLinkNum;
                    String hostInfo = hsmDriver.initAndGetClusterList(masterConfig);
                    hsmInfoList.add(hostInfo);
                }
            }
            Logger.appendError("Successfully obtained cluster information from the configured [SLAVER] host. The specific cluster information is ["+hsmInfoList.toString()+"].");
        }
        //处理获取的集群数据，将各个集群数据放到List<HsmNodeList> hsmInfo = new ArrayList<>();中
        List<HsmNodeList> hsmInfo = new ArrayList<HsmNodeList>();
        if (hsmInfoList.size() < 1) {
            Logger.appendError("No valid cluster information was obtained.");
            throw new TAException("No valid cluster information was obtained.");
        } else {
            try {
                // Every returned string becomes one HsmNodeList. A string without clusterList
                // gives a list with no nodes set.
                for (String s : hsmInfoList) {
                    HsmNodeList hsmNodeList = new HsmNodeList();
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    JSONArray node = jsonObject.getJSONArray("clusterList");
                    if (node != null) {
                        List<HsmNode> hsmNodes = node.toJavaList(HsmNode.class);
                        // A node whose IP equals a configured host and has curConnect above 0 is
                        // lowered by one: 3 becomes 2 and 0 stays 0. The lists consulted are those
                        // of the side whose query succeeded.
                        if (isUseMaster) {
                            for (String host : masterHostList) {
                                for (HsmNode hsmNode : hsmNodes) {
                                    if (host.equals(hsmNode.getIp()) && hsmNode.getCurConnect() > 0) {
                                        hsmNode.setCurConnect(hsmNode.getCurConnect() - 1);
                                    }
                                }
                            }
                        } else {
                            for (String host : slaverHostList) {
                                for (HsmNode hsmNode : hsmNodes) {
                                    if (host.equals(hsmNode.getIp()) && hsmNode.getCurConnect() > 0) {
                                        hsmNode.setCurConnect(hsmNode.getCurConnect() - 1);
                                    }
                                }
                            }
                        }
                        hsmNodeList.setNodeList(hsmNodes);
                    }
                    hsmInfo.add(hsmNodeList);
                }
            } catch (Exception e) {
                Logger.appendError("Cluster information parsing exception.");
                throw new TAException(" Cluster information parsing exception.");
            }
        }

        List<HsmDriver> allHsm = new ArrayList<HsmDriver>();
        try {
            //List<HsmNodeList> => List<HsmNode>
            if (hsmInfo.size()  < 1) {
                Logger.appendError("No valid cluster information was obtained.");
                throw new TAException("No valid cluster information was obtained.");
            } else {
                // Returns one long[] per cluster list, in the same order as hsmInfo. Index k of an
                // array holds the connections for node k + 1.
                List<long[]> eachHsmLinkNumList = DistributionHsmLinkNumUtil.getEachHsmLinkNum(this.totalLinkNum,hsmInfo);
                //初始化主机
                int listNo = 1;
                for (HsmNodeList hsmNodeList : hsmInfo) {
                    long[] eachHsmLinkNum = eachHsmLinkNumList.get(listNo - 1);
                    // The same allocation line is written at warn, debug and error level.
                    Logger.appendWarn("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    Logger.appendDebug("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    Logger.appendError("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    int nodeNo = 1;
                    for (HsmNode hsmNode :hsmNodeList.getNodeList()) {
                        // Nodes allocated 0 connections get no driver, but nodeNo still advances,
                        // so hsmNO keeps the node's position: when the second node is skipped, the
                        // third is "1_3".
                        if (eachHsmLinkNum[nodeNo - 1] > 0) {
                            // linkNum and maxParallel both take the allocated count. The shared
                            // map keeps the last node's values, and the background thread receives
                            // those values.
                            masterConfig.put("linkNum", (int)eachHsmLinkNum[nodeNo - 1]);
                            masterConfig.put("maxParallel", (int)eachHsmLinkNum[nodeNo - 1]);
                            masterConfig.put("host", hsmNode.getIp());
                            // DNS_LIST and IP_LIST both receive the node IP, since these are
                            // addresses reported by the cluster.
                            Communication.DNS_LIST.add(hsmNode.getIp());
                            Communication.IP_LIST.add(hsmNode.getIp());
                            HsmDriver hsm = Communication.initHsm((String) masterConfig.get("hsmModel"));
                            hsm.hsmNO = listNo+"_"+nodeNo;
                            // The primary node's driver gets totalLinkNum 0 before initalize; the
                            // others keep the field's default.
                            if (hsmNode.getRole() == TACryptConst.TA_HSM_ROLE_PRIMARY) {
                                hsm.totalLinkNum = 0;
                            }
                            initHsmDriver(masterConfig, hsm);
                            // setPrimary is set after initalize succeeds, and getPrimaryHost later
                            // finds the primary through it.
                            if (hsmNode.getRole() == TACryptConst.TA_HSM_ROLE_PRIMARY) {
                                hsm.setPrimary(true);
                            }
                            allHsm.add(hsm);
                        }
                        nodeNo ++;
                    }
                    listNo ++;
                }

                if (allHsm.isEmpty()) {
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                }
            }
        } catch (TAException e) {
            // Drivers built in this call are finalized before the error is rethrown. The temporary
            // query drivers are not in this list.
            if (!allHsm.isEmpty()) {
                for (HsmDriver tempHsm : allHsm) {
                    tempHsm.finalize();
                }
            }
            throw e;
        }
        // hsms is replaced only after every driver is built, so senders see either the old array
        // or the complete new one.
        hsms = new HsmDriver[allHsm.size()];
        allHsm.toArray(hsms);

        if (dealAddOrDelHsmThread == null) {
            dealAddOrDelHsmThread = new DealAddOrDelHsmThread();
            dealAddOrDelHsmThread.setArgumentConfig(masterConfig);
            // When the master query failed, the master hosts are handed to the thread; when it
            // succeeded they are not.
            if(!isUseMaster) {
                dealAddOrDelHsmThread.setMasterHosts(masterHosts);
            }
        }
    }

    /**
     * Rebuilds the cluster pool and retires the old one. The old array is copied first,
     * initAliHSMMachines builds and installs a new hsms, and then the old drivers are finalized
     * and handed to a DealOldDataThread.
     */
    public void updateAliHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
        List<HsmDriver> oldHsms = new ArrayList<HsmDriver>();
        int maxTimeout = 0;
        HsmDriver[] tmpHsms = null;

        //将原来的设备复制到临时数组中
        synchronized (hsms) {
            // The copy is taken while holding the lock on the current array. The rebuild below
            // replaces the field, so the copy is the only handle left on the old drivers.
            tmpHsms = new HsmDriver[hsms.length];
            System.arraycopy(hsms, 0, tmpHsms, 0, hsms.length);
        }

        //加载新的设备列表
        initAliHSMMachines(driverModel,password);

        // Old drivers are finalized only after the new pool is in place. If the rebuild throws,
        // this loop never runs.
        for (int i = 0; i < tmpHsms.length; i++) {
            // The longest read timeout among the old drivers is recorded for the cleanup thread.
            if (maxTimeout <= tmpHsms[i].readTimeout) {
                maxTimeout = tmpHsms[i].readTimeout;
            }
            tmpHsms[i].finalize();
            oldHsms.add(tmpHsms[i]);
            tmpHsms[i] = null;
        }


        // The cleanup thread receives the finalized drivers and that longest timeout.
        DealOldDataThread dealOldData = new DealOldDataThread();
        dealOldData.unDealOldHsms = oldHsms;
        dealOldData.maxTimeout = maxTimeout;
        dealOldData.start();
    }


    /**
     * 根据配置，向所有主机发送数据
     * @param command 待执行密码指令字
     * @return 密码运算结果
     */
    public ArrayList<Ret> buffSwapToAllOrPrimary(byte[] command) throws TAException {
        // Cluster mode sends only to the first primary node and returns a one-element list. Other
        // modes send to every device through bufferSwapAll.
        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            List<Object> ipAndPort = getPrimaryHost();
            if (ipAndPort.size() > 0) {
                ArrayList<Ret> result = new ArrayList<Ret>();
                byte[] thisBytes = null;
                try{
                    // Sends through the host-pinned buffSwap, which keeps retrying that host until
                    // RETRY_TIME passes.
                    thisBytes = buffSwap((String)ipAndPort.get(0),command);
                    // A null reply is turned into a TAException, which the catch below records as
                    // a failed Ret.
                    if (thisBytes == null) {
                        Logger.appendError("message of hsmReturn is null");
                        throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
                    }
                    Ret ret  = new Ret();
                    ret.setName("host:" + ipAndPort.get(0)+" port:"+ipAndPort.get(1));
                    ret.setHsmReturn(thisBytes);
                    result.add(ret);
                }catch (TAException e1){
                    // A failure is reported as a Ret whose reply is the single byte 100, not as an
                    // exception.
                    Ret ret  = new Ret();
                    ret.setName("host:" + ipAndPort.get(0)+" port:"+ipAndPort.get(1));
                    ret.setHsmReturn(new byte[]{100});
                    result.add(ret);
                }
                return result;
            } else {
                Logger.appendError("No host was found when storing the key in this mode.");
                throw new TAException("No host was found when storing the key in this mode.");
            }
        } else {
            return this.bufferSwapAll(command);
        }
    }

    /**
     * 向主机节点发送数据
     * @param command 待执行密码指令字
     * @return 密码运算结果
     */
    public byte[] buffSwapToPrimary(byte[] command) throws TAException {
        // Cluster mode pins the send to the primary node; other modes use round-robin buffSwap.
        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            List<Object> ipAndPort = getPrimaryHost();
            if (ipAndPort.size() > 0) {
                return buffSwap((String)ipAndPort.get(0),command);
            } else {
                Logger.appendError("No host was found when storing the key in this mode.");
                throw new TAException("No host was found when storing the key in this mode.");
            }
        } else {
            return buffSwap(command);
        }
    }

    /**
     * 获取主机信息
     */
    private List<Object> getPrimaryHost() {
        // Returns a flat list of alternating host and port entries, one pair per primary driver.
        // Callers read only the first pair, and an empty list means no primary.
        List<Object> primaryHost = new ArrayList<Object>();
        for (HsmDriver hsmDriver : hsms) {
            if (hsmDriver.isPrimary()) {
                primaryHost.add(hsmDriver.getHost());
                primaryHost.add(hsmDriver.getPort());
            }
        }
        return primaryHost;
    }


    /**
     * One device's result from the send-to-all methods. name is "host:<host> port:<port>", and
     * currentHsm is filled only by bufferSwapAllForEkms and bufferSwapAllForSignServer.
     */
    public class Ret{
        HsmDriver currentHsm;
        String name;
        byte[] hsmReturn;

        public HsmDriver getCurrentHsm() {
            return currentHsm;
        }

        public void setCurrentHsm(HsmDriver currentHsm) {
            this.currentHsm = currentHsm;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public byte[] getHsmReturn() {
            return hsmReturn;
        }

        public void setHsmReturn(byte[] hsmReturn) {
            this.hsmReturn = hsmReturn;
        }
    }

    /*
     * 读取证书撤销列表
     * 根据路径生成证书撤销列表对象
     */
    private static X509CRL loadX509CRL(String crlFilePath) throws TAException {
        // Parses a CRL file with the JDK X.509 CertificateFactory. A null path gives null, which
        // the trust manager treats as no revocation check. Any error, such as a missing file,
        // becomes a TAException.
        X509CRL crl = null;
        try {
            if (null == crlFilePath) {
                return null;
            }
            FileInputStream in = new FileInputStream(crlFilePath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // generateCRL reads one CRL from the stream; the cast fits an X.509 factory.
            crl = (X509CRL) cf.generateCRL(in);
            in.close();
        } catch (Exception e) {
            Logger.appendError("loadX509Crl failed.", e);
            throw new TAException("loadX509Crl failed.", e);
        }

        return crl;
    }

    /*
     * merge GMTLS certificate
     */
    private ByteArrayOutputStream mergeGMCert(String gmtlsSignPfxPath,String gmtlsSignPfxPwd,String gmtlsEncPfxPath,String gmtlsEncPfxPwd) throws TAException {
        // Builds one in-memory TPKCS12 keystore that holds the sign key under alias SM2_SIGN and
        // the encryption key under alias SM2_ENC, and returns its bytes. The caller must set
        // DEFAULT_PWD first, because the store is written with it. TPKCS12 must come from the
        // registered Ta_GmJce provider.
        FileInputStream sign = null;
        KeyStore newKeyStore = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            newKeyStore = KeyStore.getInstance("TPKCS12");
            // load(null, null) initialises an empty keystore, as KeyStore requires before entries
            // can be added.
            newKeyStore.load(null, null);

            sign = new FileInputStream(gmtlsSignPfxPath);

            KeyStore keyStore = KeyStore.getInstance("TPKCS12");
            keyStore.load(sign, gmtlsSignPfxPwd.toCharArray());

            Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias of each pfx is copied. A file with several entries contributes
            // its first alias only.
            if (aliases.hasMoreElements()) {
                String element = aliases.nextElement();
                Key privateKey = keyStore.getKey(element,  gmtlsSignPfxPwd.toCharArray());
                Certificate cert = keyStore.getCertificate(element);
                // The private key is stored with a null entry password, together with its one
                // certificate as the chain.
                newKeyStore.setKeyEntry("SM2_SIGN", privateKey, null, new Certificate[]{cert});
            }

            // The same KeyStore object is reloaded from the encryption pfx, replacing the sign
            // entries read above.
            sign = new FileInputStream(gmtlsEncPfxPath);
            keyStore.load(sign, gmtlsEncPfxPwd.toCharArray());
            aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                String element = aliases.nextElement();
                Key privateKey = keyStore.getKey(element,  gmtlsEncPfxPwd.toCharArray());
                Certificate cert = keyStore.getCertificate(element);
                newKeyStore.setKeyEntry("SM2_ENC", privateKey, null, new Certificate[]{cert});
            }

            // Writes the merged store, protected by DEFAULT_PWD, which the caller then uses to
            // load it.
            newKeyStore.store(out, DEFAULT_PWD.toCharArray());

        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Logger.appendError("An error occurred while merging client certificates.", e);
            throw new TAException("An error occurred while merging client certificates.", e);
        } finally {
            // Closes the stream in the variable, which is the encryption file's stream once both
            // loads have run.
            if (null != sign) {
                try {
                    sign.close();
                } catch (IOException e) {}
            }
        }

        return out;
    }


    /**
     * Returns true for every hostname, whatever the session.
     */
    class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;//ignore verify
        }
    }

    /**
     * The sign-server form of buffSwapToAllOrPrimary: in cluster mode it sends only to the primary
     * host, otherwise to every device through bufferSwapAllForSignServer.
     */
    public ArrayList<Ret> buffSwapForSignServerToAllOrPrimary(String preCmd, String cmdContent) throws TAException {

        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            List<Object> ipAndPort = getPrimaryHost();
            if (ipAndPort.size() > 0) {
                ArrayList<Ret> result = new ArrayList<Ret>();
                byte[] thisBytes = null;
                try {
                    ArrayList<byte[]> tempResult = buffSwapForSignServer((String) ipAndPort.get(0), preCmd, cmdContent);
                    // Only the reply element, index 0, of the host-pinned result is used; the key
                    // bytes at index 1 are ignored.
                    thisBytes = tempResult.get(0);
                    if (thisBytes != null) {
                        Ret ret = new Ret();
                        ret.setName("host:" + ipAndPort.get(0) + " port:" + ipAndPort.get(1));
                        ret.setHsmReturn(thisBytes);
                        result.add(ret);
                    } else {
                        Logger.appendError("message of hsmReturn is null");
                        throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
                    }
                } catch (TAException te) {
                    Ret ret = new Ret();
                    ret.setName("host:" + ipAndPort.get(0) + " port:" + ipAndPort.get(1));
                    ret.setHsmReturn(new byte[]{100});
                    result.add(ret);
                }
                return result;
            } else {
                Logger.appendError("No host was found when storing the key in this mode.");
                throw new TAException("No host was found when storing the key in this mode.");
            }
        } else {
            return bufferSwapAllForSignServer(preCmd, cmdContent);
        }
    }

    /**
     * Sends a sign-server frame to a healthy device whose host matches. It returns a list with the
     * reply at index 0 and the sign key bytes at index 1, and returns null when either input is
     * empty.
     */
    public ArrayList<byte[]> buffSwapForSignServer(String host, String preCmd, String cmdContent) throws TAException {
        ArrayList<byte[]> ret = null;
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        // Selection by host keeps the cursor where it is and returns the first healthy match from
        // next onward.
        int num = getDeviceNo(host);
        ret = new ArrayList<byte[]>();
        if (num < 0 || num > hsms.length) {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms == null ? 0 : hsms.length, num));
            ret = null;
        } else {
            try {
                StringBuffer sb = new StringBuffer();
                // The frame is preCmd|appName|hmac|content, and the HMAC is left empty when the
                // sign key is "". For example preCmd "P", app "A", empty key and content "C" give
                // "P|A||C".
                sb.append(preCmd).append("|").append(hsms[num].getSignAppName()).append("|").append("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[num].getSignSignKey())).append("|").append(cmdContent);
                ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
                ret.add(1, hsms[num].getSignSignKey().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms == null ? "" : hsms.length <= num ? "" : hsms[num].toString());
                ret = null;
            }
        }

        // The retry window starts after the first attempt, so the first send's own duration is not
        // counted against RETRY_TIME.
        Date d1 = new Date();
        Date d2 = null;
        SimpleDateFormat df = null;
        // A null list, a null reply or a reply under 4 bytes counts as a failure and starts the
        // retry loop.
        if (ret == null || ret.get(0) == null || ret.get(0).length < 4) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendWarn("First BufferSwap Failed,Start Retry Now………………Start date is " + df.format(new Date()));
            Logger.appendError("First BufferSwap Failed,Start Retry Now………………Start date is " + df.format(new Date()));
        }
        while (ret == null || ret.get(0) == null || ret.get(0).length < 4) {
            Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
            d2 = new Date();
            // Elapsed time is measured in fractional seconds: with RETRY_TIME 6, 6.001 s throws
            // and 5.9 s tries once more. The next attempt starts at once, with no pause.
            if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(), "Timeout when select device.");
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
                throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
            }

            // Each retry looks for a healthy device on the same host again.
            num = getDeviceNo(host);
            if (num < 0) {
                Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again………………", hsms == null ? 0 : hsms.length));
                ret = null;
                continue;
            }
            try {
                Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
                ret = new ArrayList<byte[]>();
                StringBuffer sb = new StringBuffer();
                sb.append(preCmd).append("|").append(hsms[num].getSignAppName()).append("|").append("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[num].getSignSignKey())).append("|").append(cmdContent);
                ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
                ret.add(1, hsms[num].getSignSignKey().getBytes());
                if (null != ret && null != ret.get(0) && ret.get(0).length >= 4) {
                    Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is " + (new Date().getTime() - d1.getTime()) / 1000 + "s.");
                    Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is " + (new Date().getTime() - d1.getTime()) / 1000 + "s.");
                }
            } catch (TAException e) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", num, hsms == null ? "" : hsms.length <= num ? "" : hsms[num].toString());
                ret = null;
            }
        }

        Logger.appendDebug("MessageLength[%d] return from HSM", ret.get(0).length);
        return ret;
    }

    /**
     * Initialises one driver and applies the initType rule. At-least-one-success logs the failure
     * and returns normally. Otherwise it throws: in the SF version, codes in SF_ERROR_CODE_LIST
     * are kept and every other code is wrapped as FRMERR_SOCKET_NODEVICE.
     */
    protected void initHsmDriver(Map<String, Object> arguments, HsmDriver hsm) throws TAException {
        try {
            hsm.initalize(arguments);
        } catch (TAException e) {
            if (this.initType == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                Logger.appendError("hsm.init :<%s> error.", "host:" + arguments.get("host") + ",port:" + arguments.get("port") + ",socketProtocol:" + arguments.get("socketProtocol"));
            } else {
                if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION) {
                    if (TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())) {
                        Logger.appendError(ErrorCodes.getInstance(e.getErrorCode()), "Init <%s> error,caused by <%s>", "host:" + arguments.get("host") + ",port:" + arguments.get("port"), e);
                        throw e;
                    } else {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init <%s> error,caused by <%s>", "host:" + arguments.get("host") + ",port:" + arguments.get("port"), e);
                        throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + arguments.get("host") + ",port:" + arguments.get("port") + ".");
                    }
                } else {
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init <%s> error,caused by <%s>", "host:" + arguments.get("host") + ",port:" + arguments.get("port"), e);
                    throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + arguments.get("host") + ",port:" + arguments.get("port") + ".");
                }
            }
        }
    }

	/** 配置参数无效时抛出错误码FRMERR_CONFIG_PARAMETER */
	private Map<String, Object> loadAliHSMinfo(String password, String cfgDomain) throws TAException, ConfigurationException {
		// Reads the GLOBAL settings and one domain, in practice MASTER, into the argument map
		// shared by every cluster driver. host, linkNum and maxParallel are left for the caller to
		// fill in per node. It also sets totalLinkNum and the static key and trust managers.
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
		int conntimeout = DefaultTimeout;
		int readtimeout = DefaultTimeout;
		int linkNum = 0;
		boolean ifStaticLinkNum = true;

		String rootCert = null;
		String crl = null;
		String clientKeyStore = null;
		String ifHeart = null;

		// Same password rule as loadHSMinfo: null means no keystore, and only a non-null password
		// creates the JKS store and the factories.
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
				Logger.appendError("When keyStore.getInstance get Provider Faild.", "SUN");
				throw new TAException("When keyStore.getInstance get Provider Faild.", "SUN");
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When ManagerFactory.getInstance  DefaultAlgorithm Faild.",
						KeyManagerFactory.getDefaultAlgorithm());
				throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",
						KeyManagerFactory.getDefaultAlgorithm());
			}
		}

		// 取值共通配置
		workType = conf.getValueInt("GLOBAL", "workType", WorkTypeBalanced);
		// Same normalisation as loadHSMinfo: any value but least-one-success becomes all-success.
		initType = conf.getValueInt("GLOBAL", "initType", 0);
		if (initType != TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS)
			initType = TACryptConst.INIT_TYPE_ALL_SUCCESS;
		TACryptConst.INIT_TYPE = initType;

		// Read again here, so a cluster update also refreshes the retry window.
		RETRY_TIME = conf.getValueInt("GLOBAL", "retryTime", 6);

		CHECK_DNS_TIME = conf.getValueInt("GLOBAL", "checkDnsTime", 60) * 1000; // 配置项单位秒,转为毫秒

		DNS_LIST = new ArrayList<String>();
		IP_LIST = new ArrayList<String>();

		IF_CHECK_CONFIG_MODIFY = conf.getValue("GLOBAL", "ifCheckConfigModify", "false").equals("true");
		if (IF_CHECK_CONFIG_MODIFY)
			CHECK_CONFIG_TIME = conf.getValueInt("GLOBAL", "checkConfigTime", TACryptConst.CHECK_CONFIG_TIME) * 60
					* 1000; // 配置项单位分钟,转为毫秒

		HEARTBEAT_INTERVAL = conf.getValueInt("GLOBAL", "heartBeatInterval", 1);

		// 取连接所需的配置值
		linkNum = totalLinkNum = conf.getValueInt(cfgDomain, "totalLinkNum", 0);

		ifStaticLinkNum = true;

		// Zero or negative totals are rejected. Unlike linkNum in loadHSMinfo, -4 is not flipped
		// to 4.
		if (linkNum <= 0) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of totalLinkNum = %d is invalid",
					linkNum);
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of totalLinkNum = %d is invalid",
					linkNum);
		}

		try {
			// Reads the same model-specific credentials as loadHSMinfo, but from the single domain
			// given.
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

		// 端口
		port = conf.getValueInt(cfgDomain, "port", 8018);

		// The timeout parsing below matches loadHSMinfo: "500ms" gives 500, and "3s" or "3" give
		// 3000, with connTimeout and readTimeout overriding.
		String strTimeout = null;
		// 超时时间
		try {
			strTimeout = conf.getValue(cfgDomain, "timeout").toUpperCase();

			if (Pattern.matches(msPattern, strTimeout)) {
				// Milliseconds form sets both timeouts from the digits before "MS".
				conntimeout = readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches(sPattern, strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				readtimeout = conntimeout *= 1000;
			} else if (Pattern.matches(nPattern, strTimeout)) {
				conntimeout = readtimeout = Integer.parseInt(strTimeout);
				readtimeout = conntimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 超时时间/连接超时时间
		try {
			// connTimeout overrides only the connect value set from timeout.
			strTimeout = conf.getValue(cfgDomain, "connTimeout").toUpperCase();

			if (Pattern.matches(msPattern, strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches(sPattern, strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				conntimeout *= 1000;
			} else if (Pattern.matches(nPattern, strTimeout)) {
				conntimeout = Integer.parseInt(strTimeout);
				conntimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 超时时间/读取超时时间
		try {
			// readTimeout overrides only the read value set from timeout.
			strTimeout = conf.getValue(cfgDomain, "readTimeout").toUpperCase();

			if (Pattern.matches(msPattern, strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("MS")));
			} else if (Pattern.matches(sPattern, strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout.substring(0, strTimeout.indexOf("S")));
				readtimeout *= 1000;
			} else if (Pattern.matches(nPattern, strTimeout)) {
				readtimeout = Integer.parseInt(strTimeout);
				readtimeout *= 1000;
			}
		} catch (ConfigurationException e) {

		}

		// 数据传输安全协议(无安全控制(缺省)/基于单向SSL/基于双向SSL/国密单向/国密双向)
		socketProtocol = conf.getValue(cfgDomain, "socketProtocol", "TCP");
		// Guards against a null protocol, as in loadHSMinfo.
		if (socketProtocol == null) {
			socketProtocol = "TCP";
		}
		// The GM providers are registered only when either one is missing; the kept instances are
		// reused.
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

		// Heartbeat flag: empty means yes, and values other than yes or no abort with
		// FRMERR_CONFIG_PARAMETER.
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
			// Two-way TLS needs the keystorefile; rootCert and crl are optional, as in
			// loadHSMinfo.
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
				// 加载密钥存储器并初始化密钥工厂
				jks = new FileInputStream(clientKeyStore);

				// The same password opens the store and its keys.
				JKSKeyStore.load(jks, password.toCharArray());
				kmf.init(JKSKeyStore, password.toCharArray());
				tmf.init(JKSKeyStore);

				KeyManagers = kmf.getKeyManagers();
				// 如果仅配置了密钥存储器而未配置根证书，则信任密钥存储器中的证书
				TrustManagers = tmf.getTrustManagers();

				if (Strings.isNull(rootCert)) {
					Logger.appendDebug("No rootCert, trust the certificates in keystore <%s>.", clientKeyStore);
				} else {
					// A configured root chain must yield at least one certificate; the chain and
					// the CRL then replace the factory's trust managers.
					X509Certificate[] trustCertificate = CertUtils.getCertChain(rootCert);

					if (null == trustCertificate || trustCertificate.length <= 0) {
						Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
						throw new TAException(
								"An error occurred while parsing and validating the root certificate chain.");
					}

					TrustManagers = new TrustManager[] { new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };
				}

				jks.close();
			} catch (FileNotFoundException e) {
				Logger.appendError("load KeyStoreFile Faild.<%s>", clientKeyStore);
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
			// One-way TLS: null key managers, and trust managers are null unless a root chain is
			// configured.
			Logger.appendDebug("Create null keyManagers & trustList for null password");
			rootCert = conf.getValue("TLS", "rootCert", "");
			crl = conf.getValue("TLS", "crl", "");

			KeyManagers = null;

			if (Strings.isNull(rootCert)) {
				TrustManagers = null;
			} else {
				rootCert = Utils.getAbsolutePath(rootCert);
				crl = Utils.getAbsolutePath(crl);
				X509Certificate[] trustCertificate = CertUtils.getCertChain(rootCert);

				if (null == trustCertificate || trustCertificate.length <= 0) {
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

				// An empty sign-certificate password aborts the GMSSL_DOUBLE load.
				if (Strings.isNull(gmtlsSignPfxPwd)) {
					Logger.appendError("GMSSL communication gmtlsSignPfxPath can'not be null.",
							gmtlsSignPfxPath, gmtlsSignPfxPwd);
					throw new TAException("GMSSL communication gmtlsSignPfxPath can'not be null.", gmtlsSignPfxPath,
							gmtlsSignPfxPwd);
				}

				gmtlsSignPfxPath = Utils.getAbsolutePath(gmtlsSignPfxPath);
				gmtlsEncPfxPath = Utils.getAbsolutePath(gmtlsEncPfxPath);
				gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
				crl = Utils.getAbsolutePath(crl);

				X509Certificate[] trustCertificate = null;
				// As in loadHSMinfo, an empty CA chain is only logged here.
				if (!Strings.isNull(gmtlsCACertPath)) {
					trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);
					if (null == trustCertificate || trustCertificate.length <= 0) {
						Logger.appendError(
								"An error occurred while parsing and validating the root certificate chain.");
					}
				}

				// 密钥库管理器，信任管理器
				JKSKeyStore = KeyStore.getInstance("TPKCS12", Security.getProvider("Ta_GmJce"));

				// 未配置加密证书时按单证模式加载签名证书
				if (Strings.isNull(gmtlsEncPfxPath) && !Strings.isNull(gmtlsSignPfxPath)) {
					// With no encryption pfx path the sign pfx is loaded directly under its own
					// password.
					jks = new FileInputStream(gmtlsSignPfxPath);
					// 加载密钥存储器
					JKSKeyStore.load(jks, gmtlsSignPfxPwd.toCharArray());
					jks.close();
				} else {
					// 加载前的密钥合并
					if (Strings.isNull(gmtlsEncPfxPwd)) {
						// DEFAULT_PWD is the sign password, or the two passwords joined together,
						// and must be set before mergeGMCert runs.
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
				kmf = KeyManagerFactory.getInstance("TX509", Security.getProvider("Ta_GmJsse"));
				// The factory password matches the load: the sign password in single-certificate
				// mode, DEFAULT_PWD after a merge.
				kmf.init(JKSKeyStore, (Strings.isNull(gmtlsEncPfxPath) ? gmtlsSignPfxPwd : DEFAULT_PWD).toCharArray());
				KeyManagers = kmf.getKeyManagers();

				// With a CA chain the trust manager checks the chain and revocation; without one
				// it checks revocation only.
				TrustManagers = new X509TrustManager[] { null != trustCertificate
						? new MyX509TrustManager(trustCertificate, loadX509CRL(crl))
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
			// One-way GMSSL: the optional CA chain and the CRL decide the trust manager, and no
			// client keys are used.
			gmtlsCACertPath = conf.getValue("TLS", "gmtlsCACertPath", "");
			crl = conf.getValue("TLS", "crl", "");

			gmtlsCACertPath = Utils.getAbsolutePath(gmtlsCACertPath);
			crl = Utils.getAbsolutePath(crl);

			KeyManagers = null;
			if (Strings.isNull(gmtlsCACertPath)) {
				TrustManagers = new TrustManager[] { new MyX509TrustManager(loadX509CRL(crl)) };
			} else {
				X509Certificate[] trustCertificate = CertUtils.getCertChain(gmtlsCACertPath);

				if (null == trustCertificate || trustCertificate.length <= 0) {
					Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
					throw new TAException("An error occurred while parsing and validating the root certificate chain.");
				}

				TrustManagers = new TrustManager[] { new MyX509TrustManager(trustCertificate, loadX509CRL(crl)) };

			}
		} else if (TSocket.PROTOCOL.HTTPS.name.equals(socketProtocol)) {
			// HTTPS clears both manager arrays.
			KeyManagers = null;
			TrustManagers = null;
		} else if (TSocket.PROTOCOL.HTTPS_DOUBLE.name.equals(socketProtocol)) {
			clientKeyStore = conf.getValue("TLS", "keystorefile");
			crl = conf.getValue("TLS", "crl", "");

			if (clientKeyStore == null) {
				Logger.appendError("TLS communication keyStoreFile can'not be null", clientKeyStore);
				throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
			}
			// Two-way HTTPS requires the password, which also blocks use of the JKS store that is
			// not created for a null password.
			if ("".equals(password)) {
				Logger.appendError("HTTPS-DOUBLE communication needs the keyStore password.");
				throw new TAException("HTTPS-DOUBLE communication needs the keyStore password.");
			}

			try {
				clientKeyStore = Utils.getAbsolutePath(clientKeyStore);
				crl = Utils.getAbsolutePath(crl);
				// 加载密钥存储器并初始化密钥工厂
				jks = new FileInputStream(clientKeyStore);

				JKSKeyStore.load(jks, password.toCharArray());
				kmf.init(JKSKeyStore, password.toCharArray());
				tmf.init(JKSKeyStore);

				KeyManagers = kmf.getKeyManagers();
				// 如果密钥存储器中没有其他信任条目，则使用默认的信任管理器
				TrustManagers = tmf.getTrustManagers();

				// At most one keystore entry means null trust managers, as in loadHSMinfo.
				if (JKSKeyStore.size() <= 1) {
					Logger.appendDebug("Length of TrustManagers is %d, use the default TrustManagers.",
							TrustManagers.length);
					TrustManagers = null;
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
				Logger.appendError("When HTTPS-DOUBLE at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
				throw new TAException("When HTTPS-DOUBLE at KeyStore.load() KeyManagerFactory.init() Faild.", e);
			}
		}

		// cipherSuites defaults to null.
		cipherSuites = conf.getValue(cfgDomain, "cipherSuites", null);

		short msgLength = 0;
		// encodeType goes into the map as a short rather than the int used in loadHSMinfo.
		short encodeTypes = (short) conf.getValueInt(cfgDomain, "encodeType", 0);

		Map<String, Object> arguments = new HashMap<>();
		arguments.put("encodeType", encodeTypes);

		try {
			// Unlike loadHSMinfo, the header is stored in the map, as msgHead or as msgHeadLength,
			// for the driver to read during initalize.
			msg = conf.getValue(cfgDomain, "msgHead");
			arguments.put("msgHead", msg);
		} catch (ConfigurationException e) {
			msgLength = (short) conf.getValueInt(cfgDomain, "msgHeadLength", 0);
			arguments.put("msgHeadLength", msgLength);
		}

		try {
			// The trailer follows the same rule: msgTail if it reads, otherwise msgTailLength as a
			// short.
			msg = conf.getValue(cfgDomain, "msgTail");
			arguments.put("msgTail", msg);
		} catch (ConfigurationException e) {
			msgLength = (short) conf.getValueInt(cfgDomain, "msgTailLength", 0);
			arguments.put("msgTailLength", msgLength);
		}

		// No host is put here. initAliHSMMachines writes it before every query and every driver
		// creation.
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
		// totalLinkNum travels in the map as well as in the field, so cluster drivers can read it
		// from their arguments.
		arguments.put("totalLinkNum", totalLinkNum);

		return arguments;
	}

	/**
	 * 非热注主备初始化设备
	 * 
	 * @param driverModel
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	public void initGroupHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
		// Scans HOSTi and GROUPi together to decide between flat and named-group loading, then
		// calls loadHSMinfo. For example GROUP1 named "a" and GROUP2 named "b" give hsmNum 2 and
		// totalGroupNum 2, so the groups are loaded by name.
		int hsmNum = 0;
		int totalGroupNum = 0;
		// Reset first, so that a previous grouped load does not force group mode on this one.
		IS_USE_GROUP_NAME = false;
		// The scan has no fixed bound and stops at the first number where neither HOSTi nor GROUPi
		// has an hsmModel.
		for (int i = 1;; i++) {
			String hsmModelInHOST = conf.getValue("HOST" + i, "hsmModel");
			String hsmModelInGROUP = conf.getValue("GROUP" + i, "hsmModel");
			if (hsmModelInHOST == null && hsmModelInGROUP == null) {
				// No section found at all is an error.
				if (hsmNum == 0 && totalGroupNum == 0) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
					throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
				} else if (IS_USE_GROUP_NAME && (totalGroupNum != hsmNum)) {
					Logger.appendError(
							"If the groupName configuration item is set for a GROUP in the config, it is required for each GROUP.",
							"If the groupName configuration item is set for a GROUP in the config, it is required for each GROUP.");
					throw new TAException(
							"If the groupName configuration item is set for a GROUP in the config, it is required for each GROUP.",
							"If the groupName configuration item is set for a GROUP in the config, it is required for each GROUP.");
				}
				if (IS_USE_GROUP_NAME) {
					// 如果设置groupName则按照分组逻辑取
					this.groupHsms = new HashMap<String, HsmDriver[]>(hsmNum);
					loadHSMinfo(driverModel, password);
				} else {// 未设置groupName则按照编号取
					// Flat mode copies the returned list into hsms and clears groupHsms.
					ArrayList<HsmDriver> allHsms = loadHSMinfo(driverModel, password);
					hsms = new HsmDriver[allHsms.size()];
					allHsms.toArray(hsms);
					groupHsms = null;
				}
				return;
			} else {
				String groupName = conf.getValue("GROUP" + i, "name", "");
				// A non-empty name in a GROUP section switches on group mode.
				if (groupName != null && groupName.length() != 0) {
					IS_USE_GROUP_NAME = true;
					totalGroupNum++;
				}
				// Counts every section found, HOST or GROUP, named or not.
				hsmNum++;
			}
		}
	}

	/**
	 * 非热注主备初始化设备
	 * 
	 * @param driverModel
	 * @param conf
	 * @param log
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	@Deprecated
	public Communication(String driverModel, Configuration conf, Logger log) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		// Same mode choice as the main constructor, with a null password.
		DRIVER_MODEL = driverModel;

		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		// Cluster mode needs both the MASTER hsmModel and the SLAVER host to be non-empty.
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			initAliHSMMachines(driverModel, null);
		} else {
			initGroupHSMMachines(driverModel, null);
		}
	}

	/**
	 * 热注
	 * 
	 * @param driverModel
	 * @param conf
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	@Deprecated
	public Communication(String driverModel, Configuration conf, Logger log, String password)
			throws TAException, ConfigurationException {
		this.conf = conf;
		// The password is passed on, so two-way TLS and HTTPS can load the keystore.
		this.log = log;

		DRIVER_MODEL = driverModel;
		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			initAliHSMMachines(driverModel, password);
		} else {
			initGroupHSMMachines(driverModel, password);
		}
	}

	/**
	 * 热注
	 * 
	 * @param driverModel
	 * @param conf
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	public Communication(String driverModel, Configuration conf, String password)
			throws TAException, ConfigurationException {
		// Same as the deprecated password constructor, without the Logger.
		this.conf = conf;

		DRIVER_MODEL = driverModel;
		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			initAliHSMMachines(driverModel, password);
		} else {
			initGroupHSMMachines(driverModel, password);
		}
	}

	/** 自定义证书验证实现 */
	private class MyX509TrustManager extends X509ExtendedTrustManager implements X509TrustManager {
		/**
		 * Optional root chain and CRL. A null CRL skips revocation checks, and a null root chain
		 * skips chain verification, leaving only the CRL check.
		 */
		private X509Certificate[] rootCert;
		private X509CRL x509CRL;

		/** 构造方法 */
		public MyX509TrustManager() {
		}

		public MyX509TrustManager(X509CRL x509CRL) {
			this.x509CRL = x509CRL;
		}

		public MyX509TrustManager(X509Certificate[] certificate, X509CRL x509CRL) {
			this.rootCert = certificate;
			this.x509CRL = x509CRL;
		}

		public MyX509TrustManager(X509Certificate[] certificate) {
			this.rootCert = certificate;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			/** 判断证书是否吊销 */
			if (null != x509CRL) {
				// Revocation check: every configured root and every certificate the server sent
				// must be absent from the CRL.
				if (null != this.rootCert) {
					for (X509Certificate certificate : this.rootCert) {
						if (x509CRL.isRevoked(certificate)) {
							Logger.appendError("root certificate revoked.");
							throw new CertificateException("root certificate revoked.");
						}
					}
				}
				for (X509Certificate certificate : chain) {
					if (x509CRL.isRevoked(certificate)) {
						Logger.appendError("server certificate revoked.");
						throw new CertificateException("server certificate revoked.");
					}
				}
			}

			/** 校验证书链 */
			if (null != this.rootCert) {
				// Every certificate in the server chain must be signed directly by one of the
				// configured roots, matched by issuer and subject name. verifyCount must therefore
				// reach chain.length.
				try {
					int verifyCount = 0;
					for (X509Certificate certificate : chain) {
						/** 检查证书有效时间 */
						certificate.checkValidity();
						/** 校验证书链 */
						String[] idn = certificate.getIssuerDN().toString().trim().split(",");
						// Each chain certificate's issuer name is compared with each root's
						// subject name until one matches.
						for (X509Certificate rootCert : this.rootCert) {
							String[] sdn = rootCert.getSubjectDN().toString().trim().split(",");
							StringBuffer idnTemp = new StringBuffer();
							StringBuffer sdnTemp = new StringBuffer();
							// Names are compared only when they split into the same number of
							// comma-separated parts.
							if (idn.length == sdn.length) {
								for (int k = 0; k < idn.length; k++) {
									idnTemp.append(idn[k].trim());
									sdnTemp.append(sdn[k].trim());
								}
								byte[] issuerDn = idnTemp.toString().getBytes();
								byte[] subjectDn = sdnTemp.toString().getBytes();
								// The parts are trimmed and joined, and their bytes are sorted, so
								// component order does not matter. "CN=A,O=B" and "O=B, CN=A" both
								// become "CN=AO=B" or "O=BCN=A", whose sorted bytes are equal.
								Arrays.sort(issuerDn);
								Arrays.sort(subjectDn);
								if (Arrays.equals(issuerDn, subjectDn)) {
									/** 验证签名 */
									certificate.verify(rootCert.getPublicKey(), new TaGmJceProvider());
									// After a match the signature is verified with the root's
									// public key through TaGmJceProvider, and the search moves on
									// to the next chain certificate.
									verifyCount++;
									break;
								}
							}
						}
					}
					// For example a chain of 2 where only the leaf matched a root gives 1 of 2 and
					// is rejected.
					if (verifyCount != chain.length) {
						Logger.appendError(
								"[checkServerTrusted] There are %d certificates in total, and only %d pass the verification.",
								chain.length, verifyCount);
						throw new CertificateException("[checkServerTrusted] There are " + chain.length
								+ " certificates in total, and only " + verifyCount + " pass the verification.");
					}
				} catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
					// Signature and key errors are rethrown as CertificateException, which the TLS
					// layer treats as an untrusted server.
					Logger.appendError("[checkServerTrusted] verify server certificates failed.", e);
					throw new CertificateException(e);
				}
			}
		}

		/**
		 * Client certificates are not checked; all three client check methods return without doing
		 * anything.
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The two-argument form runs the same checks as the socket form.
			checkServerTrusted(chain, authType, (Socket) null);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns null rather than the configured roots.
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
			// The engine form also delegates to the socket form, so all three server checks behave
			// the same.
			checkServerTrusted(chain, authType, (Socket) null);
		}
	}

	/**
	 * 非热主备更新设备
	 * 
	 * @param driverModel
	 * @param conf
	 * @param log
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	@Deprecated
	public synchronized void updateConfigure(String driverModel, Configuration conf, Logger log)
			throws TAException, ConfigurationException {
		// Holds this instance's lock. It re-reads the mode from the new conf and resets the cursor
		// before rebuilding.
		this.conf = conf;
		this.log = log;
		next = 0;

		DRIVER_MODEL = driverModel;
		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			updateAliHSMMachines(driverModel, null);
		} else {
			updateGroupHSMMachines(driverModel, null);
		}
	}

	/**
	 * 根据config中的配置更新链接
	 */
	public void updateConfig() throws TAException, ConfigurationException {
		// Uses the static DRIVER_MODEL and this instance's current conf object with a null
		// password.
		this.updateConfigure(DRIVER_MODEL, conf);
	}

	/**
	 * 非热主备更新设备
	 * 
	 * @param driverModel
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	public void updateGroupHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
		// Rebuilds the HOST/GROUP pool and retires the old drivers. The old drivers are finalized
		// only after initGroupHSMMachines returns, so a failed rebuild leaves them unfinalized.
		Logger.appendDebug("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");
		Logger.appendError("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");
		Logger.appendWarn("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");

		List<HsmDriver> oldHsms = new ArrayList<>();
		int maxTimeout = 0;
		HsmDriver[] tmpHsms = null;
		Map<String, HsmDriver[]> tmpGroupHsm = null;

		// The old groups are captured while holding the lock on the map. The arrays are kept by
		// reference and stay reachable after groupHsms is replaced.
		if (groupHsms != null && groupHsms.size() > 0) {
			synchronized (groupHsms) {
				tmpGroupHsm = new HashMap<>(groupHsms.size());
				Iterator<Map.Entry<String, HsmDriver[]>> iter = groupHsms.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HsmDriver[]> entry = iter.next();
					String key = entry.getKey();
					HsmDriver[] val = entry.getValue();
					tmpGroupHsm.put(key, val); // 引用，删除groupHsms不影响tmpHsm
				}
			}
		} else {
			synchronized (hsms) {
				// In flat mode the old array is copied while holding its lock, because the rebuild
				// replaces the field.
				tmpHsms = new HsmDriver[hsms.length];
				System.arraycopy(hsms, 0, tmpHsms, 0, hsms.length);
			}
		}

		// 创建新的连接
		this.initGroupHSMMachines(driverModel, password);

		// Reached only when the rebuild succeeded.
		Logger.appendDebug("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");
		Logger.appendError("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");
		Logger.appendWarn("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");

		// 删除旧的连接数据
		if (tmpGroupHsm != null) {
			// Every old group's drivers are finalized and collected, and the longest read timeout
			// is tracked across all groups.
			Iterator<Map.Entry<String, HsmDriver[]>> iter = tmpGroupHsm.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, HsmDriver[]> temp = iter.next();
				tmpHsms = temp.getValue();
				for (int i = 0; i < tmpHsms.length; i++) {
					if (maxTimeout <= tmpHsms[i].readTimeout) {
						maxTimeout = tmpHsms[i].readTimeout;
					}
					tmpHsms[i].finalize();
					oldHsms.add(tmpHsms[i]);
					tmpHsms[i] = null;
				}
			}
		} else {
			// Flat-mode old drivers are finalized the same way.
			for (int i = 0; i < tmpHsms.length; i++) {
				if (maxTimeout <= tmpHsms[i].readTimeout) {
					maxTimeout = tmpHsms[i].readTimeout;
				}
				tmpHsms[i].finalize();
				oldHsms.add(tmpHsms[i]);
				tmpHsms[i] = null;
			}
		}
		// The old drivers and the longest timeout go to a new cleanup thread, which is started
		// here.
		DealOldDataThread dealOldData = new DealOldDataThread();
		dealOldData.unDealOldHsms = oldHsms;
		dealOldData.maxTimeout = maxTimeout;
		dealOldData.start();
	}

	/**
	 * 主备更新设备
	 * 
	 * @param driverModel
	 *            加密仪器具型号
	 * @param conf
	 *            加密仪相关参数
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	public synchronized void updateConfigure(String driverModel, Configuration conf)
			throws TAException, ConfigurationException {
		this.conf = conf;
		// Resetting next keeps the round-robin cursor from pointing past the end of a smaller new
		// pool.
		next = 0;

		DRIVER_MODEL = driverModel;
		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			// A cluster update passes a null password, so the keystore-based TLS modes cannot
			// reload.
			updateAliHSMMachines(driverModel, null);
		} else {
			updateGroupHSMMachines(driverModel, null);
		}
	}

	/**
	 * 主备更新设备
	 * 
	 * @param driverModel
	 * @param conf
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	@Deprecated
	public synchronized void updateConfigure(String driverModel, Configuration conf, Logger log, String password)
			throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		next = 0;

		DRIVER_MODEL = driverModel;
		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
		if (!(Strings.isNull(masterHostModel) || Strings.isNull(slaverHost))) {
			TACryptConst.IS_ALI_BASLIB_VERSION = true;
			// The password form lets two-way TLS or HTTPS reload the keystore during an update.
			updateAliHSMMachines(driverModel, password);
		} else {
			updateGroupHSMMachines(driverModel, password);
		}
	}

	@Override
	public void finalize() {
		// Finalizes every driver, in groups or flat, nulls the collections and hands the drivers
		// to a cleanup thread with the longest read timeout. Afterwards getHsms returns an empty
		// array.
		next = 0;
		List<HsmDriver> oldHsms = new ArrayList<>();
		int maxTimeout = 0;
		if (groupHsms != null && groupHsms.size() > 0) {
			synchronized (groupHsms) {
				Iterator<Map.Entry<String, HsmDriver[]>> iter = groupHsms.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HsmDriver[]> entry = iter.next();
					HsmDriver[] val = entry.getValue();
					for (int i = 0; i < val.length; i++) {
						if (maxTimeout <= val[i].readTimeout) {
							maxTimeout = val[i].readTimeout;
						}
						val[i].finalize();
						oldHsms.add(val[i]);
					}
				}
				groupHsms = null;
			}
		} else {
			synchronized (hsms) {
				for (int i = 0; i < hsms.length; i++) {
					if (maxTimeout <= hsms[i].readTimeout) {
						maxTimeout = hsms[i].readTimeout;
					}
					hsms[i].finalize();
					oldHsms.add(hsms[i]);
				}
				hsms = null;
			}
		}
		DealOldDataThread dealOldData = new DealOldDataThread();
		dealOldData.unDealOldHsms = oldHsms;
		dealOldData.maxTimeout = maxTimeout;
		dealOldData.start();
	}

	/**
	 * 获取全部加密仪的序列号，序列号是按照所在<code>hsms</code>的位置排序，未取到序列号则为<code>null</code>。
	 * 
	 * @return
	 */
	public String[] getDeviceSerial() {
		// Index i of the result corresponds to hsms[i]; a device without a serial leaves null.
		String[] ret = new String[hsms.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = hsms[i].getSerial();
		}
		return ret;
	}

	/**
	 * 根据指定加密仪类型，返回实现加密仪驱动的对象。
	 * 
	 * @param hsmModel
	 *            加密仪类型
	 * @return 实现加密仪驱动的对象，不会返回<code>null</code>。
	 * @throws TAException
	 */
	public static HsmDriver initHsm(String hsmModel) throws TAException {

		// Maps the model to a package segment and loads "cn.torbenia.<segment>.devices.Driver" by
		// reflection. For example "EHSM" maps to SJJ1310 and loads
		// cn.torbenia.SJJ1310.devices.Driver.
		try {
			String handledModel = handleDevicesModel(hsmModel);
			String className = String.format(ENGINEPACKAGE, handledModel);
			@SuppressWarnings("rawtypes")
			Class driver = Class.forName(className);
			// newInstance requires an accessible no-argument constructor in the driver class.
			return (HsmDriver) driver.newInstance();
		} catch (InstantiationException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (IllegalAccessException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (ClassNotFoundException e) {
			// A missing class is reported as FRMERR_DEVMODEL_INVALID. Instantiation and access
			// errors are reported as FRMERR_FAILED.
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		}
	}

	private static String handleDevicesModel(String hsmModel) {

		// Tests run in order, so a model containing both "1310" and "1933" maps to SJJ1310.
		// "XYZ1988" maps to SJJ1507, and "SVSM" to SRJ1933.
		if ("SJJ1310".equals(hsmModel) || "SJJ19151".equals(hsmModel) || "EHSM".equals(hsmModel)
				|| "EVSM".equals(hsmModel) || hsmModel.contains("1310") || hsmModel.contains("19151")) {
			return "SJJ1310";
		} else if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) || "SVSM".equals(hsmModel)
				|| hsmModel.contains("1933")) {
			return "SRJ1933";
		} else if ("SJJ1507".equals(hsmModel) || "GHSM".equals(hsmModel) || "GVSM".equals(hsmModel)
				|| hsmModel.contains("1507") || hsmModel.contains("1988")) {
			return "SJJ1507";
		} else if ("KMS".equals(hsmModel)) {
			// KMS, taskms models and every unmatched model keep the name as given, so their driver
			// package uses the model text itself.
			return "KMS";
		} else if (hsmModel.toLowerCase().contains("taskms")) {
			return hsmModel;
		}
		return hsmModel;
	}

	public static String[] getModelList() {
		return null;
	}

	private int getDeviceNo(String ipAddr) {
		// Starts at the round-robin cursor without moving it, and returns the first healthy device
		// whose host equals ipAddr, ignoring case.
		int num = next.intValue();
		for (int i = 0; i < hsms.length; i++) {
			if (hsms[num].isHealthy() && ipAddr.equalsIgnoreCase(hsms[num].getHost())) {
				return num;
			}
			// Every device passed over, whether unhealthy or on another host, gets
			// repaireStatusCheck.
			hsms[num].repaireStatusCheck();
			num = (num + 1) % hsms.length;
		}
		return -1;
	}

	/**
	 * 该方法提供指定hsmNo号加密仪的服务，hsmNo号设备故障时，该方法执行故障检测操作。
	 * 
	 * @param hsmNo
	 *            从0开始编号
	 * @return 健康状态则返回值与传入参数相同，否则返回<code>-1</code>
	 */
	private int getDeviceNo(int hsmNo) {
		// Takes a 0-based index with no search or fallback: the device is returned only if it is
		// healthy. Otherwise it gets a status check and -1 is returned.
		if (hsms[hsmNo].isHealthy())
			return hsmNo;
		hsms[hsmNo].repaireStatusCheck();
		return -1;
	}

	/**
	 * 该方法轮询所有设备，筛选并返回一台健康且可用的设备。设备故障时, 执行故障检测操作。
	 * 
	 * @return 最终确定的设备编号，轮询到所有设备均不可用时，返回<code>-1</code>。
	 */
	private int getDeviceNoByGroupName(String groupName) {
		// The same selection as getDeviceNo, inside one named group's array, with the same cursor
		// next used for the flat pool.
		int num = next.intValue();
		try {
			// An unknown group name gives null, and the failure ends in the catch below, which
			// returns -1.
			HsmDriver[] hsmDrivers = groupHsms.get(groupName);
			for (int i = 0; i < hsmDrivers.length; i++) {
				if (hsmDrivers[num].isHealthy()) {
					// Locking on the cursor keeps concurrent callers from moving it at the same
					// time.
					synchronized (this.next) {
						switch (workType) {
						case WorkTypeStandby:// 永远返回队列的第一个
							break;
						case WorkTypeWeight:// 按权重随机分配
						{
							// Weight mode draws a random hsmNO and walks the group until it finds
							// a healthy device with that key, drawing again at each step.
							String randomKey = weightRandom.next();
							for (int j = 0; j < hsmDrivers.length; j++) {
								if (hsmDrivers[num].isHealthy() && (randomKey.equals(hsmDrivers[num].hsmNO))) {
									this.next = (num + 1) % hsmDrivers.length;
									// Moves the cursor to the first later device that is healthy
									// or carries the drawn key, so the next call starts there.
									while (this.next != num) {
										if (hsmDrivers[this.next].isHealthy()
												|| randomKey.equals(hsmDrivers[this.next].hsmNO)) {
											break;
										}
										this.next = (this.next + 1) % hsmDrivers.length;
									}
									return num;
								}
								num = (num + 1) % hsmDrivers.length;
								randomKey = weightRandom.next();
							}
							// After a full pass with no match, num is back at the start index,
							// which was healthy, so that device is returned.
							return num;
						}
						default: // 轮询分配
							// Round robin returns num and moves the cursor to the next healthy
							// device after it. When no other device is healthy the cursor wraps
							// back to num.
							this.next = (num + 1) % hsmDrivers.length;
							while (this.next != num) {
								if (hsmDrivers[this.next].isHealthy()) {
									break;
								}
								this.next = (this.next + 1) % hsmDrivers.length;
							}
							break;
						}
						return num;
					}
				}
				// An unhealthy device is given a status check and the scan moves on; one full pass
				// without a healthy device returns -1.
				hsmDrivers[num].repaireStatusCheck();
				num = (num + 1) % hsmDrivers.length;
			}
			return -1;
		} catch (Exception e) {
			if (num > 0) {
				// When an exception occurs, the cursor is set one below num if num is positive.
				this.next = num - 1;// 归位
			}
			return -1;
		}
	}

	/**
	 * 该方法轮询所有设备，筛选并返回一台健康且可用的设备。设备故障时, 执行故障检测操作。
	 * 
	 * @return 最终确定的设备编号，轮询到所有设备均不可用时，返回<code>-1</code>。
	 */
	private int getDeviceNo() {
		// Selects a device from the flat pool starting at the cursor. Round robin advances the
		// cursor, standby leaves it, and weight mode follows the weighted draw. Unhealthy devices
		// get a status check, and -1 means none is healthy.
		int num = next.intValue();
		try {
			for (int i = 0; i < hsms.length; i++) {
				if (hsms[num].isHealthy()) {
					synchronized (this.next) {
						switch (workType) {
						case WorkTypeStandby:// 永远返回队列的第一个
							// In standby the cursor does not move, so every call returns the first
							// healthy device from the same start. With next 0, device 0 down and
							// device 1 up, each call returns 1 until device 0 recovers.
							break;
						case WorkTypeWeight:// 按权重随机分配
						{
							// The drawn key is a hsmNO string from weightRandom. A device is
							// chosen when it is healthy and its hsmNO equals the current draw.
							String randomKey = weightRandom.next();
							for (int j = 0; j < hsms.length; j++) {
								// Trace with weights "1_1":70 and "2_1":30 and num 0. A draw of
								// "2_1" misses at index 0, so num becomes 1 and a new key is
								// drawn; that key must match "2_1" for index 1 to be chosen.
								if (hsms[num].isHealthy() && (randomKey.equals(hsms[num].hsmNO))) {
									this.next = (num + 1) % hsms.length;
									while (this.next != num) {
										if (hsms[this.next].isHealthy() || randomKey.equals(hsms[this.next].hsmNO)) {
											break;
										}
										this.next = (this.next + 1) % hsms.length;
									}
									return num;
								}
								num = (num + 1) % hsms.length;
								randomKey = weightRandom.next();
							}
							// After hsms.length steps num has wrapped back to its start, which was
							// healthy on entry.
							return num;
						}
						default: // 轮询分配
							// Trace with 3 healthy devices and next 0: the call returns 0 and sets
							// next to 1. With device 1 unhealthy it returns 0 and next skips to 2.
							this.next = (num + 1) % hsms.length;
							while (this.next != num) {
								if (hsms[this.next].isHealthy()) {
									break;
								}
								this.next = (this.next + 1) % hsms.length;
							}
							break;
						}
						return num;
					}
				}
				// Unhealthy devices are given a status check before the scan moves to the next
				// index.
				hsms[num].repaireStatusCheck();
				num = (num + 1) % hsms.length;
			}
			return -1;
		} catch (Exception e) {
			if (num > 0) {
				// When an exception occurs, the cursor is set one below num if num is positive.
				this.next = num - 1;// 归位
			}
			return -1;
		}
	}

	/**
	 * send a request and receive a response which combining with KMS meta information
	 * @param preCmd a command code plus some authentication data
	 * @param cmdContent the request content will be sent to HSM device
	 * @return response of HSM device for cmdContent request
	 * @throws TAException
	 */
	public byte[] buffSwapForGroupKMS(String groupName,String preCmd,String cmdContent) throws TAException{
		// command is null
		if(Strings.isNull(preCmd)||Strings.isNull(cmdContent)){
			// Returns null at once when either part of the command is empty.
			return null;
		}
		
		byte[] ret = null;
		//get a available device number
		int num = getDeviceNoByGroupName(groupName);
		
		// A negative result means no healthy device in the group; no send is made and the retry
		// loop below takes over.
		if( num<0 || num>groupHsms.get(groupName).length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>,groupName is <%s>, getDeviceNo returned <%d>\uff0cstart retry\u2026\u2026\u2026\u2026.",groupHsms==null?0:groupHsms.get(groupName).length,groupName,num));
			ret = null;
		}else{
			try {
				/**
				 * format KMS meta information :
				 * preCmd + | + appId + | + ak + | + hmacAlgorithm + | + mac + | +cmdContent
				 * (appId is left out for Tencent Cloud KMS)
				 */
                StringBuffer sb = new StringBuffer();
				// The frame is preCmd|appId|ak|hmacAlgorithm|mac|cmdContent; appId and its
				// separator are left out while IS_TENG_XUN_CLOUD_KMS is set.
				sb.append(preCmd).append("|");
				if(!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
					sb.append(groupHsms.get(groupName)[num].getKmsAppId()).append("|");
				}
				sb.append(groupHsms.get(groupName)[num].getKmsAk()).append("|").append(groupHsms.get(groupName)[num].getKmsHmacAlgorithm()).append("|");
				// A validate type of "0" leaves the mac field empty, though its separators remain.
				if(!"0".equals(groupHsms.get(groupName)[num].getKmsValidateType())){
					// For HMAC algorithms the raw sk is the key. The output format is "BASE64"
					// when the flag is set, otherwise the fourth '|' field of preCmd.
					if(groupHsms.get(groupName)[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")){
						if(TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(), "BASE64") : "");
						} else {
							// preCmd must have at least four '|' fields: "A|B|C|HEX" gives charset
							// "HEX".
							String charsetType = (preCmd.split("\\|"))[3];
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(),charsetType ) : "");
						}
					}else{
						// For other algorithms sk is Base64-decoded into a string key. An empty sk
						// leaves the mac field empty.
						sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(groupHsms.get(groupName)[num].getKmsSk())), groupHsms.get(groupName)[num].getKmsHmacAlgorithm()) : "");
					}
				}
                sb.append("|").append(cmdContent);
				// The frame is sent as the platform's default-charset bytes.
				ret = groupHsms.get(groupName)[num].buffSwap(sb.toString().getBytes());
			} catch (TAException e) {
				Logger.appendError(e, "Communicate with HSM<%d>[groupName is <%s>: %s] Faild.",num,groupName,groupHsms==null?"":groupHsms.get(groupName).length<=num?"":groupHsms.get(groupName)[num]);
				ret = null;
			}
		}
		// The retry window starts now, after the first attempt.
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		// A null reply or one under 4 bytes is a failure.
		if(ret == null || ret.length < 4){
			//当初次请求拿到可用设备并发送失败之后，需要进行重试再次拿到可用设备并发送数据
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
		}
		// Retries until a reply of 4 bytes or more arrives or the window passes.
		while (ret == null || ret.length < 4){

			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()) );
			d2 = new Date();
			// Time is measured in seconds as a double against RETRY_TIME, and the next try starts
			// immediately.
			if(  (d2.getTime()-d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,"Timeout when select device.");
			}
			// Each retry draws a fresh device from the group.
			num = getDeviceNoByGroupName(groupName);

			if(num < 0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, groupName is <%s>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",groupHsms==null?0:groupHsms.get(groupName).length,groupName));
				ret = null;
				continue;
			}

			try {
				Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
				/**
				 * format KMS meta information :
				 * preCmd + | + appId + | + ak + | + hmacAlgorithm + | + mac + | +cmdContent
				 * (appId is left out for Tencent Cloud KMS)
				 */
                StringBuffer sb = new StringBuffer();
				sb.append(preCmd).append("|");
				if(!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
					sb.append(groupHsms.get(groupName)[num].getKmsAppId()).append("|");
				}
				sb.append(groupHsms.get(groupName)[num].getKmsAk()).append("|").append(groupHsms.get(groupName)[num].getKmsHmacAlgorithm()).append("|");
				// The retry rebuilds the whole frame for the newly picked device, because appId,
				// ak, algorithm, key and validate type can differ per device.
				if(!"0".equals(groupHsms.get(groupName)[num].getKmsValidateType())){
					if(groupHsms.get(groupName)[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")){
						if(TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(), "BASE64") : "");
						} else {
							String charsetType = (preCmd.split("\\|"))[3];
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(),charsetType ) : "");
						}
					}else{
						sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(groupHsms.get(groupName)[num].getKmsSk())), groupHsms.get(groupName)[num].getKmsHmacAlgorithm()) : "");
					}
				}
                    sb.append("|").append(cmdContent);
				// The frame rebuilt for this device is sent; a reply under 4 bytes keeps the loop
				// going.
				ret = groupHsms.get(groupName)[num].buffSwap(sb.toString().getBytes());
				if(null != ret && ret.length >= 4){
					Logger.appendError("Retry send to "+groupName+" group HSM succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
					Logger.appendWarn("Retry send to "+groupName+" group HSM succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
				}
			} catch (TAException e) {
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicate with HSM<%d>[%s] Faild.",num,groupHsms==null?"":groupHsms.get(groupName).length<=num?"":groupHsms.get(groupName)[num]);
				ret = null;
			}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
		
	}

	/**
	 * send a request and received a response for with special group name
	 * @param groupName special group name
	 * @param command a request will be sent to HSM device
	 * @return response of HSM device for command request
	 * @throws TAException
	 */
	public byte[] buffSwapForGroupHSM(String groupName, byte[] command) throws TAException {
		
		// command is null
		if(command==null){
			// A null command returns null without selecting a device.
			return null;
		}
		
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		
		byte[] ret = null;
		// Picks a device from the named group; the send and retry logic matches buffSwap.
		int num = getDeviceNoByGroupName(groupName);
		
		// A negative index skips the first send and goes straight to the retry loop.
		if( num<0 || num>groupHsms.get(groupName).length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>,groupName is <%s>, getDeviceNo returned <%d>\uff0cstart retry\u2026\u2026\u2026\u2026.",groupHsms==null?0:groupHsms.get(groupName).length,groupName,num));
			ret = null;
		}else{
			try {
				// The command bytes are sent unchanged, with no framing added.
				ret = groupHsms.get(groupName)[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicate with HSM<%d>[groupName is <%s>: %s] Faild.",num,groupName,groupHsms==null?"":groupHsms.get(groupName).length<=num?"":groupHsms.get(groupName)[num]);
				ret = null;
			}
		}
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		if(ret == null || ret.length < 4){
			//当初次请求拿到可用设备并发送失败之后，需要进行重试再次拿到可用设备并发送数据
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
		}
		// Retries on the same group until a reply of 4 or more bytes arrives or RETRY_TIME passes.
		while (ret == null || ret.length < 4){
			Logger.appendWarn("Retry get usable device, groupName is "+groupName+", date is " + df.format(new Date()) );
			d2 = new Date();
			if(  (d2.getTime()-d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry send to "+groupName+" group failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,"Timeout when select device.");
			}
			
			// Each retry draws a fresh device from the group.
			num = getDeviceNoByGroupName(groupName);

			if(num < 0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, groupName is <%s>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",groupHsms==null?0:groupHsms.get(groupName).length,groupName));
				ret = null;
				continue;
			}

			try {
				Logger.appendWarn("Get an available device resource from "+groupName+" DeviceList and try to send data.");
				// Sends the same command to the newly chosen device.
				ret = groupHsms.get(groupName)[num].buffSwap(command);
				if(null != ret && ret.length >= 4){
					Logger.appendError("Retry send to "+groupName+" group HSM succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
					Logger.appendWarn("Retry send to "+groupName+" group HSM succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
				}
			} catch (TAException e) {
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicate with HSM<%d>[%s] Faild.",num,groupHsms==null?"":groupHsms.get(groupName).length<=num?"":groupHsms.get(groupName)[num]);
				ret = null;
			}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
		
	}

	/**
	 * send a request and received a response for common device group
	 * @param command a request will be sent to HSM device
	 * @return response of HSM device for command request
	 * @throws TAException
	 */
	public byte[] buffSwap(byte[] command) throws TAException {	
		
		// The main send path. It picks a device from the flat pool, sends once, and on failure
		// retries with fresh picks until a reply of at least 4 bytes arrives. If RETRY_TIME
		// seconds pass after the first attempt, it throws FRMERR_SOCKET_NODEVICE.
		if(command==null){
			return null;
		}

		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		// The device choice follows workType through getDeviceNo.
		int num = getDeviceNo();

		// -1 means no device is healthy; the first send is skipped and the retry loop takes over.
		if( num<0 || num>hsms.length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",hsms==null?0:hsms.length,num));
			ret = null;
		}else{
			try {
				// The command bytes go to the chosen driver unchanged.
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
		}

		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		// A reply under 4 bytes counts as a failed attempt.
		if(ret == null || ret.length < 4){
			//当初次请求拿到可用设备并发送失败之后，需要进行重试再次拿到可用设备并发送数据
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()) );
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()) );
		}
		// Loops until a reply of 4 or more bytes arrives.
		while (ret == null || ret.length < 4){
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()) );
			d2 = new Date();
			// With RETRY_TIME 6, a check at 5.9 s allows another attempt and a check at 6.001 s
			// throws.
			if(  (d2.getTime() - d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,"Timeout when select device.");
			}
			// Each retry draws a fresh device.
			num = getDeviceNo();

			if(num<0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",hsms==null?0:hsms.length));
				ret = null;
				continue;
			}

			try {
				Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
				// A reply under 4 bytes keeps the loop going.
				ret = hsms[num].buffSwap(command);
				if(null != ret && ret.length >= 4){
					Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
					Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
				}
			} catch (TAException e) {
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// An index error during a retry is handled like a send failure, and the loop goes
				// on.
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
		}
		// Only a reply of 4 or more bytes reaches here.
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}

	/**
	 * send a request and received a response for common device group with host information
	 * @param command a request will be sent to HSM device
	 * @return response of HSM device for command request with host information
	 * @throws TAException
	 */
	public Map<String,Object> buffSwapReturnWithHost(byte[] command) throws TAException {	
		
		// command is null
		if(command==null){
			// Like buffSwap, but returns a map holding the replying device's host under "host" and
			// the reply under "result".
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		int num = getDeviceNo();

		// A negative index skips the first send and goes straight to the retry loop.
		if( num<0 || num>hsms.length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",hsms==null?0:hsms.length,num));
		}else{
			try {
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
		}

		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		if(ret == null || ret.length < 4){
			//当初次请求拿到可用设备并发送失败之后，需要进行重试再次拿到可用设备并发送数据
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
		}
		while (ret == null || ret.length < 4){
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()) );
			d2 = new Date();
			// This uses integer division and the fixed TIMEOUT instead of RETRY_TIME. For example,
			// 6999 ms gives 6, which is not greater than 6, so the timeout first fires at 7000 ms.
			if(  (d2.getTime()-d1.getTime())/1000 > TIMEOUT ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,"Timeout when select device.");
			}
			num = getDeviceNo();
			if(num<0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",hsms==null?0:hsms.length));
				ret =null;
				continue;
			}
			try {
				Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
				ret = hsms[num].buffSwap(command);
				if(null != ret && ret.length >= 4){
					Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
					Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date()) + "  and cost time is "+(new Date().getTime()-d1.getTime())/1000l+"s.");
				}
			} catch (TAException e) {
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		Map<String,Object> result = new HashMap<String,Object>();
		// num holds the index of the device that produced the reply, so "host" names that device.
		result.put("host", hsms[num].getHost());
		result.put("result", ret);
		return result;
	}

    /**
     * 基于uid访问hsm
     *
     * @param command  上送指令
     * @param otherData 存放uid
     * @return 加密机返回数据
     *
     * @throws TAException exception
     */
    public Map<String, Object> buffSwapWithUid(byte[] command, Map<String, String> otherData) throws TAException {
        // With a uid, the device is chosen from the uid's hash, and the other devices are tried in
        // turn if that one fails. Without a uid this is buffSwap with the reply under "result".
        if (command == null) {
            return null;
        }
        /** 基于uid发送数量 **/
        if (otherData != null && otherData.get("uid") != null) {
            String uid = otherData.get("uid");
            // The uid must be a hex string: it is hex-decoded and hashed with SHA256, and the
            // digest is hex-encoded again.
            String uidDigest = Forms.byteToHexString(DataConvertUtil
                    .getDigest(Forms.hexStringToByte(uid), "SHA256"));
            // The last hex digit selects the device: a digest ending "c" gives 12, and with 5
            // devices 12 % 5 = 2.
            String[] uids = uidDigest.split("");
            int cuid = Integer.parseInt(uids[uids.length - 1], 16);
            // A last digit of 0 means getHostByUid(0, 0), which returns index 1, or 0 when there
            // is one device.
            int num = getHostByUid(0, cuid);
            String host = hsms[num].getHost();
            try {
                Map<String, Object> resultList = new HashMap<String, Object>();
                resultList.put("host", host);
                // The host-pinned buffSwap retries that host for up to RETRY_TIME before throwing
                // into the catch below.
                resultList.put("result", buffSwap(host, command));
                return resultList;
            } catch (TAException e) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Logger.appendError("send to " + host
                        + " failed, try to send other hsm, now date is " + df.format(new Date()) + ".");
                byte[]  result = null;
                int tempTotal = 0;
                int tempNum = num;
                Map<String, Object> resultList = new HashMap<String, Object>();
                // There are at most hsms.length passes. Only the first pass resends to the first
                // selected device, and only while it reports healthy; later passes step to the
                // other devices.
                for (int i = 0; i < this.hsms.length; i++) {

                    if (i == 0 && hsms[num].isHealthy()) {
                        try {
                            Logger.appendError("the " + host + " health is true, retry to send "
                                    + host + " again, now date is " + df.format(new Date()) + ".");
                            result = buffSwap(host, command);
                            resultList.put("host", host);
                            resultList.put("result", result);
                            Logger.appendError("retry to send " + host + " again succeed, now date is "
                                    + df.format(new Date()) + ".");
                            return resultList;
                        } catch (TAException e1) {

                        }
                    } else {
                        tempTotal ++;
                        // Steps to the next index with wrap-around: from 3 with 4 devices the next
                        // is 0.
                        int newNum = getHostByUid(tempNum, 0);
                        tempNum =  newNum;
                        host = hsms[newNum].getHost();
                        try {
                            result = buffSwap(host, command);
                            resultList.put("host", host);
                            resultList.put("result", result);
                            Logger.appendError("send to new host " + host
                                    + " succeed, now date is " + df.format(new Date()) + ".");
                            return resultList;
                        } catch (Exception ex) {
                            // tempTotal counts the other devices tried. When it reaches
                            // hsms.length - 1 every other device has failed, and this failure is
                            // thrown.
                            if (tempTotal == (this.hsms.length - 1)) {
                                Logger.appendError(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                                throw new TAException(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                            }
                        }
                    }
                }
                // This is reached when no pass succeeds and the throw was never hit, as with a
                // single device.
                Logger.appendError(e, "send to " + host + " failed, no other hsm can be used.");
                throw new TAException(e, "send to " + host + " failed, no other hsm can be used.");
            }
        } else {
            // Without a uid the reply goes under "result" only, with no "host" entry.
            Map<String, Object> resultList = new HashMap<String, Object>();
            resultList.put("result", buffSwap(command));
            return resultList;
        }
    }

    /**
     * KMS send pinned to one host. The frame always includes appId here, regardless of
     * IS_TENG_XUN_CLOUD_KMS, and the call retries on that host until RETRY_TIME passes.
     */
    public byte[] buffSwapForKms(String hostName, String preCmd, String cmdContent) throws TAException {
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        // Only a healthy device whose host matches hostName can be chosen.
        int num = getDeviceNo(hostName);

        byte[] ret = null;
        /** when gets a available device **/
        if (num >= 0 && num <= hsms.length) {
            try {

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                // The frame is preCmd|appId|ak|hmacAlgorithm|mac|cmdContent.
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|").append(hsms[num].getKmsAk())
                        .append("|").append(hsms[num].getKmsHmacAlgorithm()).append("|");
                // A validate type of "0" leaves the mac field empty.
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        // The HMAC output format comes from preCmd's fourth '|' field, so preCmd
                        // needs at least four fields.
                        String charsetType = preCmd.split("\\|")[3];
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, hsms[num].getKmsSk(),
                                hsms[num].getKmsHmacAlgorithm(),charsetType) : "");
                    } else {
                        // Algorithms without "hmac" in their name use the Base64-decoded sk as the
                        // key.
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
                                hsms[num].getKmsHmacAlgorithm()) : "");
                    }
                }
                sb.append("|").append(cmdContent);

                // The frame is sent as default-charset bytes.
                ret = hsms[num].buffSwap(sb.toString().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num,
                        hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()));
                ret = null;
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
                    hsms == null ? 0 : hsms.length, num));
            ret = null;
        }

        // The retry window starts after the first attempt.
        Date d1 = new Date();
        Date d2 = null;
        SimpleDateFormat df = null;

        if ((ret == null || ret.length < 4)) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
            Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
        }

        // The loop breaks on a reply of 4 or more bytes and throws once the window has passed.
        while (true) {
            if (ret == null || ret.length < 4) {
                Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
                d2 = new Date();
                if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                    Logger.appendWarn(
                            "Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()
                                    + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
                            "Timeout when select device.");
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                            "Timeout when select device.");
                }
            } else {
                break;
            }

            // Each retry searches again for a healthy device on the same host.
            num = getDeviceNo(hostName);
            if (num < 0) {
                Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………",
                        hsms == null ? 0 : hsms.length));
                ret = null;
                continue;
            }

            try {
                Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|")
                        .append(hsms[num].getKmsAk()).append("|").append(hsms[num].getKmsHmacAlgorithm())
                        .append("|");
                // As on the first attempt, a validate type of "0" leaves the signature empty.
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        String charsetType = preCmd.split("\\|")[3];
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, hsms[num].getKmsSk(),
                                hsms[num].getKmsHmacAlgorithm(),charsetType) : "");
                    } else {
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
                                hsms[num].getKmsHmacAlgorithm()) : "");
                    }
                }
                sb.append("|").append(cmdContent);

                // The frame is rebuilt for this driver and sent; a reply under 4 bytes keeps the
                // loop going.
                ret = hsms[num].buffSwap(sb.toString().getBytes());
                if (null != ret && ret.length >= 4) {
                    Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                    Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                }
            } catch (TAException e) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",
                        num, hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()));
                ret = null;
            }
        }

        Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
        return ret;
    }

    public byte[] buffSwapWithUidForGsbankKms(String preCmd, String cmdContent, String uid)
            throws TAException {
        /** 基于uid发送数量 **/
        if (uid == null || uid.length() == 0) {
            // An empty uid is rejected before any device is chosen.
            Logger.appendError("the uid must be set not null.");
            throw new TAException("the uid must be set not null.");
        } else {
            /** 由uid的SM3摘要按权重选取设备 **/
            String uidDigest = Forms.byteToHexString(DataConvertUtil.getDigest(uid.getBytes(), "SM3"));
            // The last three hex digits of the SM3 digest give a value from 0 to 4095. For example
            // "…a3f" is 2623, and 2623 % 100 = 23 is the position in the weight ranges.
            int cuid = Integer.parseInt(uidDigest.substring(uidDigest.length() - 3, uidDigest.length()), 16);
            // The value from 0 to 99 is mapped to a device through the weight bounds.
            int num = getHostByUidAndWeight(cuid % 100);

            String host = hsms[num].getHost();
            try {
                // An unhealthy chosen device is not tried; the fallback loop starts at once.
                if (hsms[num].isHealthy()) {
                    return buffSwapForKms(host, preCmd, cmdContent);
                } else {
                    Logger.appendError(host + " is not health, try to send other hsm.");
                    throw new TAException(host + " is not health, try to send other hsm.");
                }
            } catch (TAException e) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                if (hsms[num].isHealthy()) {
                    Logger.appendError("send to " + host
                            + " failed, try to send other hsm, now date is " + df.format(new Date()) + ".");
                } else {
                    Logger.appendError(host
                            + " is not health, try to send other hsm, now date is " + df.format(new Date()) + ".");
                }
                byte[] result = null;
                int tempTotal = 0;
                int tempNum = num;
                // This is the same fallback as in buffSwapWithUid. Each buffSwapForKms call here
                // can itself retry for up to RETRY_TIME seconds. If the loop ends without success
                // or a throw, the first failure is thrown.
                for (int i = 0; i < this.hsms.length; i++) {
                    // On the first pass a device that is healthy again gets one more try before
                    // the others.
                    if (i == 0 && hsms[num].isHealthy()) {
                        try {
                            Logger.appendError("the " + host + " health is true, retry to send "
                                    + host + " again, now date is " + df.format(new Date()) + ".");
                            result = buffSwapForKms(host, preCmd, cmdContent);
                            Logger.appendError("retry to send " + host + " again succeed, now date is "
                                            + df.format(new Date()) + ".");
                            break;
                        } catch (TAException e1) {

                        }
                    } else {
                        tempTotal ++;
                        // Later passes step through the other devices in index order, wrapping at
                        // the end.
                        int newNum = getHostByUid(tempNum, 0);
                        tempNum = newNum;
                        host = hsms[newNum].getHost();
                        try {
                            result = buffSwapForKms(host, preCmd, cmdContent);
                            Logger.appendError("send to new host " + host
                                    + " succeed, now date is " + df.format(new Date()) + ".");
                            break;
                        } catch (Exception ex) {
                            if (tempTotal == (this.hsms.length - 1)) {
                                Logger.appendError(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                                throw new TAException(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                            }
                        }
                    }

                }
                // No success, and the throw above not reached, as with a single device, ends with
                // the original failure.
                if (result == null) {
                    Logger.appendError(e, "send to " + host + " failed, no other hsm can be used.");
                    throw new TAException(e, "send to " + host + " failed, no other hsm can be used.");
                }
                return result;
            }
        }
    }

    /**
     * Maps a value from 0 to 100 to a device through cumulative bounds. The bound list is 0
     * followed by the map's keys, each range's device is the key's host number, and the result is
     * that device's index in hsms, or 0.
     */
    private int getHostByUidAndWeight(int cuid) {
        Map<Integer, String> map = weightRandom.getHostNoAndWeight();
        /** 设备标识号 **/
        List<String> hostNoList = new ArrayList<String>();
        /** 权重 **/
        List<Integer> weightList = new ArrayList<Integer>();
        /** 初始从0开始 **/
        weightList.add(0);
        /** 遍历map获取List **/
        Iterator<Map.Entry<Integer, String>> iterator = map.entrySet().iterator();
        // Keys become range bounds and values become host numbers, in the order the map iterates.
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();

            weightList.add(entry.getKey());
            hostNoList.add(entry.getValue());
        }

        int num = 0;
        // A single weighted host always gives index 0.
        if (hostNoList.size() != 1) {
            // Range i is [bound i, bound i+1), and the last range also includes its upper bound.
            // With keys 30 and 100, a value of 45 falls in range 1 and 100 still falls in the last
            // range.
            for (int i = 0; i < weightList.size() - 1; i++) {
                if (cuid >= weightList.get(i) && ((i == weightList.size() - 2
                        && cuid <= weightList.get(i + 1)) || cuid < weightList.get(i + 1))) {
                    // The host number is looked up in hsms by hsmNO to turn it into an array
                    // index.
                    for (int j = 0; j < this.hsms.length; j++) {
                        if (hostNoList.get(i).equals(this.hsms[j].hsmNO)) {
                            /** 更新num **/
                            num = j;
                            break;
                        }
                    }
                }
            }
        }
        // A value that falls in no range, or a host number not found, leaves 0.
        return num;
    }

    /**
     * 当currentNum为0，将UID取模作为下次请求的EU序号
     * 当currentNum大于0，currentNum不等于EU序号的长度 currentNum 属于[0, hsms.length)，将currentNum + 1作为下次请求的EU序号
     * 当currentNum大于0，currentNum等于EU序号的长度，currentNum为整个序号，将序号重置为0
     * @param currentNum 当前序号
     * @param data 交易数据
     * @return 下次请求的EU序号
     */
    private int getHostByUid(int currentNum, int data) {
        /** 当前不大于0，重新取数 **/
        if (currentNum == 0 && data != 0) {
            // currentNum 0 with non-zero data starts from data % length: 13 with 4 devices gives
            // 1.
            return data % this.hsms.length;
        }
        // Otherwise it steps to the next index and wraps: 3 with 4 devices gives 0 and 1 gives 2;
        // (0, 0) also steps, giving 1.
        if (currentNum >= this.hsms.length - 1) {
            return 0;
        } else {
            return currentNum + 1;
        }
    }

    /**
     * The round-robin form of buffSwapForKms(host, …): the same frame and retry rules, with the
     * device chosen by getDeviceNo.
     */
    public byte[] buffSwapForKms(String preCmd, String cmdContent) throws TAException {
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        // The device choice follows workType.
        int num = getDeviceNo();

        byte[] ret = null;
        /** when gets a available device **/
        if (num >= 0 && num <= hsms.length) {
            try {

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                // The frame always includes appId, then ak, algorithm, mac and content, separated
                // by '|'.
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|").append(hsms[num].getKmsAk())
                        .append("|").append(hsms[num].getKmsHmacAlgorithm()).append("|");
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        String charsetType = preCmd.split("\\|")[3];
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, hsms[num].getKmsSk(),
                                hsms[num].getKmsHmacAlgorithm(),charsetType) : "");
                    } else {
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
                                hsms[num].getKmsHmacAlgorithm()) : "");
                    }
                }
                sb.append("|").append(cmdContent);

                // The frame is sent; a reply under 4 bytes triggers the retry loop.
                ret = hsms[num].buffSwap(sb.toString().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num,
                        hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()));
                ret = null;
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
                    hsms == null ? 0 : hsms.length, num));
            ret = null;
        }

        Date d1 = new Date();
        Date d2 = null;
        SimpleDateFormat df = null;

        if ((ret == null || ret.length < 4)) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
            Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
        }

        // The loop breaks on a reply of 4 or more bytes and throws once RETRY_TIME has passed.
        while (true) {
            if (ret == null || ret.length < 4) {
                Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
                d2 = new Date();
                if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                    Logger.appendWarn(
                            "Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()
                                    + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
                            "Timeout when select device.");
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                            "Timeout when select device.");
                }
            } else {
                break;
            }

            // Each retry draws a fresh device.
            num = getDeviceNo();
            if (num < 0) {
                Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………",
                        hsms == null ? 0 : hsms.length));
                ret = null;
                continue;
            }

            try {
                Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|")
                        .append(hsms[num].getKmsAk()).append("|").append(hsms[num].getKmsHmacAlgorithm())
                        .append("|");

                // As on the first attempt, a validate type of "0" leaves the signature empty.
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        String charsetType = preCmd.split("\\|")[3];
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, hsms[num].getKmsSk(),
                                hsms[num].getKmsHmacAlgorithm(),charsetType) : "");
                    } else {
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
                                hsms[num].getKmsHmacAlgorithm()) : "");
                    }
                }
                sb.append("|").append(cmdContent);

                // The frame is rebuilt and sent to the new device.
                ret = hsms[num].buffSwap(sb.toString().getBytes());
                if (null != ret && ret.length >= 4) {
                    Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                    Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                }
            } catch (TAException e) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",
                        num, hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()));
                ret = null;
            }
        }

        Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
        return ret;
    }

	/**
	 * Sends the KMS frame to every device in order, even after failures. The result has one Ret
	 * per device, in hsms order. A successful Ret carries currentHsm, and an unhealthy or failing
	 * device gets the byte 0x64, which is 100.
	 */
	public ArrayList<Ret> bufferSwapAllForEkms(String preCmd, String cmdContent) {
		ArrayList<Ret> hsmReturn = new ArrayList<Ret>();
		for (int i = 0; i < hsms.length; i++) {
			byte[] thisBytes = null;
			// Unhealthy devices are not contacted, but still get a Ret.
			if (hsms[i].isHealthy()) {
				try {
					StringBuffer sb = new StringBuffer();
					sb.append(preCmd).append("|").append(hsms[i].getKmsAppId()).append("|")
							.append(hsms[i].getKmsAk()).append("|")
							.append(hsms[i].getKmsHmacAlgorithm()).append("|");
					if (!"0".equals(hsms[i].getKmsValidateType())) {
						if (hsms[i].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
							// The charset comes from preCmd's fourth '|' field, as in the other
							// KMS senders.
							String[] split = preCmd.split("\\|");
							String charsetType = split[3] ;
							sb.append(
									!"".equals(hsms[i].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
											hsms[i].getKmsSk(), hsms[i].getKmsHmacAlgorithm() ,charsetType) : "");
						} else {
							sb.append(!"".equals(hsms[i].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
									new String(Base64.decode(hsms[i].getKmsSk())), hsms[i].getKmsHmacAlgorithm())
									: "");
						}
					}
					sb.append("|").append(cmdContent);

					// Each device's frame uses its own credentials, so replies can differ per
					// device.
					thisBytes = hsms[i].buffSwap(sb.toString().getBytes());
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
					}

					// Only successful results carry the driver in currentHsm.
					Ret ret = new Ret();
					ret.setName("host:" + hsms[i].getHost() + " port:" + hsms[i].getPort());
					ret.setHsmReturn(thisBytes);
					ret.setCurrentHsm(hsms[i]);

					hsmReturn.add(ret);
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + hsms[i].getHost() + " port:" + hsms[i].getPort());
					ret.setHsmReturn(new byte[] { 0x64 });
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + hsms[i].getHost() + " port:" + hsms[i].getPort());
				ret.setHsmReturn(new byte[] { 0x64 });
				hsmReturn.add(ret);
			}
		}
		return hsmReturn;
	}
	/**
	 * Sends a signed request to a device whose model name contains "taskms". The frame is
	 * Action|Version|timestamp|ak|HMAC-<ALG>|SignatureVersion|signature|[Format|]content, and the
	 * call retries until RETRY_TIME passes.
	 */
	public byte[] buffSwapTCPFor_TASKMS(String cmdContent, Map<String, String> map) throws TAException {
		if (Strings.isNull(cmdContent)) {
			return null;
		}

		// The device choice follows workType. A device whose model lacks "taskms" is not sent to
		// and leaves ret null, which starts the retry.
		int num = getDeviceNo();
		byte[] ret = null;

		if (num >= 0 && num <= hsms.length) {
			try {
				// contains is case-sensitive, so the model name must include "taskms" in lower
				// case.
				if (hsms[num].getModel().contains("taskms")) {
					// The timestamp is the current time in milliseconds as text. It is part of
					// both the frame and the signed string, so each attempt signs anew.
					String timestamp = System.currentTimeMillis() + "";
					StringBuffer sb = new StringBuffer();
					// Action, Version and SignatureVersion come from the caller's map; a missing
					// key is appended as "null".
					sb.append(map.get("Action")).append("|").append(map.get("Version")).append("|").append(timestamp)
							.append("|").append(hsms[num].getKmsAk()).append("|");
					// The algorithm field is filled only when both the algorithm and sk are
					// non-empty: "sha256" becomes "HMAC-SHA256".
					if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
						sb.append("HMAC-").append(hsms[num].getKmsHmacAlgorithm().toUpperCase());
					}
					sb.append("|").append(map.get("SignatureVersion")).append("|");
					// The same condition decides whether a signature is computed; otherwise the
					// field stays empty.
					if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
						StringBuffer temp = new StringBuffer();
						// String to sign:
						// Action&Version&timestamp&ak&HMAC-<ALG>&SignatureVersion&digest. The
						// digest is the lowercased hash of the content, using the same algorithm
						// name.
						temp.append(map.get("Action")).append("&").append(map.get("Version")).append("&")
								.append(timestamp).append("&").append(hsms[num].getKmsAk()).append("&")
								.append("HMAC-"+hsms[num].getKmsHmacAlgorithm().toUpperCase()).append("&").append(map.get("SignatureVersion")).append("&");
						String digest = DigestUtils.basicDigest(cmdContent.getBytes(), hsms[num].getKmsHmacAlgorithm()).toLowerCase();
						temp.append(digest);
						// For the taskmsencanddec and taskmskeymanager models the signature uses
						// the caller's Format as its output format, "" when absent, and Format is
						// added as its own frame field.
						if(hsms[num].getModel().equalsIgnoreCase("taskmsencanddec") || hsms[num].getModel().equalsIgnoreCase("taskmskeymanager")){
							String format=map.get("Format");
							sb.append(
									!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(temp.toString(),
											hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm(),(format==null?"":format) ) : "");
						}else{
							// Other taskms models sign with the three-argument getKmsHmac.
							sb.append(!"".equals(hsms[num].getKmsSk())
									? MACUtils.getKmsHmac(temp.toString(), hsms[num].getKmsSk(),
											hsms[num].getKmsHmacAlgorithm())
									: "");
						}
					}
					if(hsms[num].getModel().equalsIgnoreCase("taskmsencanddec")||hsms[num].getModel().equalsIgnoreCase("taskmskeymanager")){
						sb.append("|").append(map.get("Format"));
					}
					sb.append("|").append(cmdContent);
					// The frame is sent as default-charset bytes.
					ret = hsms[num].buffSwap(sb.toString().getBytes());

				}

			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
				ret = null;
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms.length, num));
		}
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;

		if (ret == null || ret.length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

			Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
		}

		// Retries until a reply of at least 4 bytes arrives or RETRY_TIME passes.
		while (ret == null || ret.length < 4) {
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
			d2 = new Date();
			double between = (d2.getTime() - d1.getTime()) / 1000.0;

			if (between > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()+", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
								"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
			}

			// Each retry draws a fresh device.
			num = getDeviceNo();

			if (num < 0) {
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………", hsms.length));
				ret = null;
			} else {
				try {
					// Retries build the same frame, with a new timestamp and signature for the
					// device just chosen.
					if (hsms[num].getModel().contains("taskms")) {
						Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
						String timestamp = System.currentTimeMillis() + "";
						StringBuffer sb = new StringBuffer();
						sb.append(map.get("Action")).append("|").append(map.get("Version")).append("|").append(timestamp)
								.append("|").append(hsms[num].getKmsAk()).append("|");
						if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
							sb.append("HMAC-").append(hsms[num].getKmsHmacAlgorithm().toUpperCase());
						}
						sb.append("|").append(map.get("SignatureVersion")).append("|");
						if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
							StringBuffer temp = new StringBuffer();
							temp.append(map.get("Action")).append("&").append(map.get("Version")).append("&")
									.append(timestamp).append("&").append(hsms[num].getKmsAk()).append("&")
									.append("HMAC-"+hsms[num].getKmsHmacAlgorithm().toUpperCase()).append("&").append(map.get("SignatureVersion")).append("&");

							String digest = DigestUtils.basicDigest(cmdContent.getBytes(), hsms[num].getKmsHmacAlgorithm()).toLowerCase();
							temp.append(digest);
							if(hsms[num].getModel().equalsIgnoreCase("taskmsencanddec") || hsms[num].getModel().equalsIgnoreCase("taskmskeymanager")){
								String format=map.get("Format");
								sb.append(
										!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(temp.toString(),
												hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm(),(format==null?"":format)) : "");
							}else{
								sb.append(
										!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(temp.toString(),
												hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm()) : "");
							}
						}
						if(hsms[num].getModel().equalsIgnoreCase("taskmsencanddec")||hsms[num].getModel().equalsIgnoreCase("taskmskeymanager")){
							sb.append("|").append(map.get("Format"));
						}
						sb.append("|").append(cmdContent);
						// The frame is sent to the newly chosen device.
						ret = hsms[num].buffSwap(sb.toString().getBytes());
						if(null != ret && ret.length >= 4){
							Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
							Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
						}
					}
				} catch (TAException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
					ret = null;
				}
			}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}
	

	
	
	/**
	 * Sends an HTTP-style request. The caller's header buffer gets the KMS credential header
	 * lines, a blank line and the body appended, and the buffer is left holding the full request
	 * after the call.
	 */
	public byte[] buffSwapForKMS_HTTP(StringBuffer header, String cmdContent) throws TAException {
		if (Strings.isNull(header) || Strings.isNull(cmdContent)) {
			return null;
		}

		int num = getDeviceNo();
		// The caller's header length is saved so each retry can cut the buffer back and append
		// fresh lines for the new device.
		int headerLength = header.length();
		
		byte[] ret = null;

		if (num >= 0 && num <= hsms.length) {
			try {
				// Header lines have the form name:value followed by CRLF. appId is always sent.
				header.append("appId").append(":").append(hsms[num].getKmsAppId()).append('\r').append('\n');
				// A validate type of "0" sends only appId, with no ak or signature lines.
				if (!"0".equals(hsms[num].getKmsValidateType())) {
					header.append("ak").append(":").append(hsms[num].getKmsAk()).append('\r').append('\n');
					// HMAC algorithms add signAlgorithm and signature lines. Other algorithms add
					// hmacAlgorithm and mac lines, using the Base64-decoded sk.
					if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
						header.append("signAlgorithm").append(":").append(hsms[num].getKmsHmacAlgorithm()).append('\r')
								.append('\n');
						header.append("signature").append(":");
						// The output format is taken from any header line beginning "format", so
						// "format:hex" gives "HEX". Without such a line it is "BASE64".
						String[] split = header.toString().split(String.valueOf('\r') + String.valueOf('\n'));
						String charsetType = "BASE64";
						for (String format : split) {
							if(format.startsWith("format")){
								charsetType = format.replace("format:", "").trim().toUpperCase();
								break;
							}
						}
						header.append(!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
								hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm(),charsetType) : "").append('\r').append('\n');
					} else {
						header.append("hmacAlgorithm").append(":").append(hsms[num].getKmsHmacAlgorithm())
								.append('\r').append('\n');
						header.append("mac").append(":");

						header.append(!"".equals(hsms[num].getKmsSk())
								? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
										hsms[num].getKmsHmacAlgorithm())
								: "").append('\r').append('\n');
					}
				}
				// The blank line ends the headers, and cmdContent follows as the body.
				header.append('\r').append('\n');
				header.append(cmdContent);
				// The whole request is sent as default-charset bytes.
				ret = hsms[num].buffSwap(header.toString().getBytes());

			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
				ret = null;
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms.length, num));
			ret = null;
		}
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;

		if (ret == null || ret.length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

			Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
		}

		while (ret == null || ret.length < 4) {
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
			d2 = new Date();
			double between = (d2.getTime() - d1.getTime()) / 1000.0;

			if (between > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()+", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						"Timeout when select device.");
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Timeout when select device.");
			}

			num = getDeviceNo();

			if (num < 0) {
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………", hsms.length));
				ret = null;
			} else {
				try {
					Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
					// Truncates to the caller's original header before the new device's lines are
					// appended.
					header.setLength(headerLength);
					header.append("appId").append(":").append(hsms[num].getKmsAppId()).append('\r').append('\n');
					if (!"0".equals(hsms[num].getKmsValidateType())) {
						header.append("ak").append(":").append(hsms[num].getKmsAk()).append('\r').append('\n');
						if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
							header.append("signAlgorithm").append(":").append(hsms[num].getKmsHmacAlgorithm())
									.append('\r').append('\n');
							header.append("signature").append(":");
							String[] split = header.toString().split(String.valueOf('\r') + String.valueOf('\n'));
							String charsetType = "BASE64";
							for (String format : split) {
								if(format.startsWith("format")){
									charsetType = format.replace("format:", "").trim().toUpperCase();
									break;
								}
							}
							header.append(!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
									hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm(),charsetType) : "").append('\r')
									.append('\n');
						} else {
							header.append("hmacAlgorithm").append(":").append(hsms[num].getKmsHmacAlgorithm())
									.append('\r').append('\n');
							header.append("mac").append(":");
							header.append(!"".equals(hsms[num].getKmsSk())
									? MACUtils.getKmsHmac(cmdContent,
											new String(Base64.decode(hsms[num].getKmsSk())),
											hsms[num].getKmsHmacAlgorithm())
									: "").append('\r').append('\n');
						}
					}
					header.append('\r').append('\n');
					header.append(cmdContent);
					// The rebuilt request is sent; a reply under 4 bytes keeps the loop going.
					ret = hsms[num].buffSwap(header.toString().getBytes());
					if(null != ret && ret.length >= 4){
						Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
						Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
					}
				} catch (TAException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
					ret = null;
				}
			}
			
			
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}


	/**
	 * The round-robin form of the sign-server send. It uses the same preCmd|appName|hmac|content
	 * frame and returns a list with the reply at index 0 and the sign key bytes at index 1.
	 */
	public ArrayList<byte[]> buffSwapForSignServer(String preCmd, String cmdContent)
			throws TAException {
		if (Strings.isNull(preCmd) || Strings.isNull(cmdContent))
			return null;
		// The device choice follows workType.
		int num = getDeviceNo();
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
							(hsms == null ? 0 : hsms.length), num));
			ret = null;
		} else {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(preCmd).append("|").append(hsms[num].getSignAppName())
						.append("|")
						.append("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[num]
								.getSignSignKey())).append("|")
						.append(cmdContent);
				// The reply goes at index 0 and the key bytes at index 1.
				ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
				ret.add(1, hsms[num].getSignSignKey().getBytes());

			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.",
						num,
						(hsms == null ? "" : (hsms.length <= num ? "" : hsms[num]
								.toString())));
				ret = null;
			}
		}
		Date d1 = new Date();
		Date d2 = null;
		
		SimpleDateFormat df = null ;
		// 重试发送指令
		if (ret == null || ret.get(0) == null || ret.get(0).length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));			
			Logger.appendError("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));	
			
		}
		// The list, its reply element and the reply's length are all checked, and a reply under 4
		// bytes is retried.
		while (ret == null || ret.get(0) == null || ret.get(0).length < 4) {
			Logger.appendWarn("Retry get usable device, date is "
					+ df.format(new Date()));
			d2 = new Date();	
			
			if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe() ,
						"Timeout when select device.");
				Logger.appendError(
						ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
			}

			// Each retry draws a fresh device.
			num = getDeviceNo();
			if (num < 0) {
				Logger.appendWarn(String
						.format("Length fo DeviceList <%d>, No Device Can Use, retrying again………………",
								(hsms == null ? 0 : hsms.length)));
				ret = null;
			} else
				try {
					Logger
							.appendWarn("Get an available device resource from DeviceList and try to send data.");

					ret = new ArrayList<byte[]>();
					StringBuffer sb = new StringBuffer();
					sb.append(preCmd).append("|")
							.append(hsms[num].getSignAppName()).append("|")
							.append(("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent,
									hsms[num].getSignSignKey())))
							.append("|").append(cmdContent);
					// The frame is rebuilt with this device's app name and key, then sent.
					ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
					ret.add(1, hsms[num].getSignSignKey().getBytes());

					if (null != ret && null != ret.get(0) && ret.get(0).length >= 4) {
						Logger.appendWarn("Retry succeed and end retry, now date is "
								+ df.format(new Date()) + "  and cost time is "
								+ ((new Date()).getTime() - d1.getTime()) / 1000
								+ "s.");						
						
						Logger.appendError("Retry succeed and end retry, now date is "
								+ df.format(new Date()) + "  and cost time is "
								+ ((new Date()).getTime() - d1.getTime()) / 1000
								+ "s.");
						
					}
				} catch (TAException e) {
					Logger
							.appendError(
									ErrorCodes.FRMERR_SOCKET_RETRY_FAIL,
									"Communicat with HSM<%d>[%s] Faild.",
									num,
									(hsms == null ? ""
											: (hsms.length <= num ? "" : hsms[num]
													.toString())));
					ret = null;
				}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.get(0).length);
		return ret;
	}
	
	/**
	 * Sends the sign-server frame to every device and returns one Ret per device in hsms order.
	 * Successes carry currentHsm, and failures or unhealthy devices carry the byte 100.
	 */
	public ArrayList<Ret> bufferSwapAllForSignServer(String preCmd, String cmdContent) {
		ArrayList<Ret> hsmReturn = new ArrayList<Ret>();
		for (int i = 0; i < hsms.length; i++) {
			byte[] thisBytes = null;
			if (hsms[i].isHealthy()) {
				try {
					StringBuffer sb = new StringBuffer();
					sb.append(preCmd).append("|").append(hsms[i].getSignAppName())
							.append("|")
							.append("".equals(hsms[i].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[i]
									.getSignSignKey())).append("|")
							.append(cmdContent);
					// A null reply is turned into a TAException, so it is recorded like a send
					// failure.
					thisBytes = hsms[i].buffSwap(sb.toString().getBytes());
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL,
								"message of hsmReturn is null");
					} else {
						Ret ret = new Ret();
						ret.setName("host:" + hsms[i].getHost()
								+ " port:" + hsms[i].getPort());
						// 构造返回的handler
						ret.setHsmReturn(thisBytes);
						ret.setCurrentHsm(hsms[i]);
						hsmReturn.add(ret);
					}
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + hsms[i].getHost()
							+ " port:" + hsms[i].getPort());
					// 构造返回的handler
					ret.setHsmReturn(new byte[]{100});
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + hsms[i].getHost() + " port:"
						+ hsms[i].getPort());
				// 构造返回的handler
				ret.setHsmReturn(new byte[]{100});
				hsmReturn.add(ret);
			
			}
		}
		return hsmReturn;
	}

	/**
	 * Sends to a healthy device on the given host and retries only on that host until RETRY_TIME
	 * passes after the first attempt.
	 */
	public byte[] buffSwap(String hostName, byte[] command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		// The cursor is not moved; the search starts at next and matches the host ignoring case.
		int num = getDeviceNo(hostName);
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
							(hsms == null ? 0 : hsms.length), num));
		} else {
			try {
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.",
						num,
						(hsms == null ? "" : (hsms.length <= num ? "" : hsms[num]
								.toString())));
				ret = null;
			}
		}
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		// 重试发送指令
		if (ret == null || ret.length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));			
			Logger.appendError("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));	
			
		}
		// A reply under 4 bytes is retried on the same host.
		while (ret == null || ret.length < 4) {
			Logger.appendWarn("Retry get usable device, date is "
					+ df.format(new Date()));
			d2 = new Date();	
			
			if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe() ,
						"Timeout when select device.");
				Logger.appendError(
						ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
			}

			// Each retry searches again for a healthy device on the host.
			num = getDeviceNo(hostName);
			if (num < 0) {
				Logger.appendWarn(String
						.format("Length fo DeviceList <%d>, No Device Can Use, retrying again………………",
								(hsms == null ? 0 : hsms.length)));
				ret = null;
			} else
				try {
					Logger
							.appendWarn("Get an available device resource from DeviceList and try to send data.");

					ret = hsms[num].buffSwap(command);
					if (null != ret && ret.length >= 4) {
						Logger.appendWarn(
								"Retry succeed and end retry, now date is "
								+ df.format(new Date()) + "  and cost time is "
								+ ((new Date()).getTime() - d1.getTime()) / 1000
								+ "s.");
						
						Logger.appendError(
								"Retry succeed and end retry, now date is "
								+ df.format(new Date()) + "  and cost time is "
								+ ((new Date()).getTime() - d1.getTime()) / 1000
								+ "s.");
						
					}

				} catch (TAException e) {
					Logger
							.appendError(
									ErrorCodes.FRMERR_SOCKET_RETRY_FAIL,
									"Communicat with HSM<%d>[%s] Faild.",
									num,
									(hsms == null ? ""
											: (hsms.length <= num ? "" : hsms[num]
													.toString())));
					ret = null;
				}
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}

	/**
	 * Sends once to a device chosen by its 1-based number, with no retry or fallback. hostNo 1
	 * means hsms[0].
	 */
	public byte[] buffSwap(int hostNo, byte[] command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);

		// The number is turned into an array index; an unhealthy device gives -1 and a status
		// check.
		int num = getDeviceNo(hostNo - 1);
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, hostNo <%d> abnormal <%d>.",
							(hsms == null ? 0 : hsms.length), hostNo, num));
			// An unhealthy target throws instead of trying another device.
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, hostNo <%d> abnormal <%d>.",
							(hsms == null ? 0 : hsms.length), hostNo, num));
		}
		byte[] ret = null;
		try {
			ret = hsms[num].buffSwap(command);
		} catch (TAException e) {
			Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.",
					num,
					(hsms == null ? "" : (hsms.length <= num ? "" : hsms[num]
							.toString())));
			// A send failure returns null here instead of throwing.
			ret = null;
		}
		return ret;
	}

	/**
	 * Passes a string command to one round-robin device's Execute, without retry. Both an empty
	 * pool and a null result throw.
	 */
	public String Execute(String command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp SignService", command.length());

		if (hsms == null || hsms.length == 0) {
			Logger.appendError("loadSignServices Faild.");
			throw new TAException("loadSignServices Faild.");
		}

		// The device choice follows workType; -1 means no device is healthy and the call throws.
		int num = getDeviceNo();
		if (num < 0) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
		}

		// Only the chosen device is asked; its null result is turned into an exception.
		String ret = hsms[num].Execute(command);
		if (ret == null) {
			Logger.appendError("Execute With signService Faild");
			throw new TAException("Execute With signService Faild");
		}
		return ret;
	}

	/**
	 * Sends one command to every device and returns one Ret per device in hsms order. Failures and
	 * unhealthy devices carry the byte 100, and no Ret here sets currentHsm.
	 */
	public ArrayList<Ret> bufferSwapAll(byte[] command) {
		if (command == null)
			return null;
		ArrayList<Ret> hsmReturn = new ArrayList<Ret>();
		for (int i = 0; i < hsms.length; i++) {
			byte[] thisBytes = null;
			if (hsms[i].isHealthy()) {
				try {
					thisBytes = hsms[i].buffSwap(command);
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL,
								"message of hsmReturn is null");
					} else {
						Ret ret = new Ret();
						ret.setName("host:" + hsms[i].getHost()
								+ " port:" + hsms[i].getPort());
						// 构造返回的handler
						ret.setHsmReturn(thisBytes);
						hsmReturn.add(ret);
					}
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + hsms[i].getHost()
							+ " port:" + hsms[i].getPort());
					// 构造返回的handler
					ret.setHsmReturn(new byte[]{100});
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + hsms[i].getHost() + " port:"
						+ hsms[i].getPort());
				// 构造返回的handler
				ret.setHsmReturn(new byte[]{100});
				hsmReturn.add(ret);
			
			}
		}
		return hsmReturn;
	}

	/**
	 * Sends one command to every device. Position i of the result holds hsms[i]'s reply, or null
	 * when that device was unhealthy, failed or returned null.
	 */
	public ArrayList<byte[]> bufferSwap2All(byte[] command) {
		if (command == null)
			return null;
		ArrayList<byte[]> bytes = new ArrayList<byte[]>();

		for (int i = 0; i < hsms.length; i++) {
			byte[] thisBytes = null;
			if (hsms[i].isHealthy()) {
				try {
					thisBytes = hsms[i].buffSwap(command);
				} catch (TAException e) {
					bytes.add(null);
					continue;
				}

				if (thisBytes == null) {
					bytes.add(null);
				} else {
					bytes.add(thisBytes);
				}
			} else {
				bytes.add(null);
			}
		}

		return bytes;
	}
	
	
	/**
	 * 获取一个可用的dialog，用来执行一个连续操作<br>
	 * 返回一个连接对象，这个连接对象可以用来向加密机发送关联命令
	 *
	 */
	public Session openSession() throws TAException {
		// Binds a session to one device picked by getDeviceNo, so that related commands go to the
		// same device.
		int num = getDeviceNo();
		if (num < 0) {
			Logger.appendError(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
		}
		Logger.appendDebug("Got DeviceNo=<%d>", num);
			
			// The driver creates the session, and its hsmNO is then set to the array index.
			Session thisDialog = hsms[num].openSession();
			// closeSession uses this index to find the owning driver.
			thisDialog.hsmNO = num;
			return thisDialog;
	}

	/**
	 * Looks up the driver by the stored index in the current hsms array, so the session should be
	 * closed before an update replaces the array.
	 */
	public void closeSession(Session s) {
		hsms[s.hsmNO].closeSession(s);

	}

	/**
	 * 获取加密机管理
	 */
	public HsmDriver[] getHsms() {
		// After finalize, hsms is null and an empty array is returned, so callers can iterate
		// without a null check.
		return null == hsms ? new HsmDriver[0] : hsms;
	}


}
