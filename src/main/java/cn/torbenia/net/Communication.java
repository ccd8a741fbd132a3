package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.logger.Logger;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds the configuration item names and defaults for reaching the HSM hosts, plus per-instance
 * connection and TLS state.
 */
public class Communication {

	

	/**
	 * Format pattern for a driver class name, e.g. String.format(ENGINEPACKAGE, "x") gives
	 * "cn.torbenia.x.devices.Driver".
	 */
	private static final String ENGINEPACKAGE = "cn.torbenia.%s.devices.Driver";
	/** 全局配置域 **/
	protected static final String cfgDomainGlobal = "GLOBAL";
	protected static final String cfgItemGWorkType = "workType";
	/**
	 * These codes are the values of the workType field: 0 polling, 1 master/standby, 2 weight. The
	 * field defaults to polling.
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
	private int totalLinkNum = 0;
	
	/**
	 * Public, static and mutable: one thread reference shared across all instances.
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
	 * Static, so one key manager array and one trust manager array are shared by every instance.
	 * Both stay null until assigned.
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
	 * The cursor starts at 0.
	 */
	private Integer next = 0;
	/** 工作模式 0:轮询，1:主备，2:权重 **/
	private int workType = WorkTypeBalanced;
	
	/**dns切换配置**/
	public static final String cfgNameCheckDnsTime = "checkDnsTime";
	/**
	 * 60 * 1000 = 60000, which is one minute if read as milliseconds.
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
	 * Default retry count. cfgNameRetryTime names its configuration item.
	 */
	private static int RETRY_TIME = 6;
	/** 重试次数配置项 **/
	protected static final String cfgNameRetryTime = "retryTime";

	/**加密机初始化方式配置**/
	protected static final String cfgNameInitType = "initType";
	private int  initType = 0;
	
	
	/**是否检查配置文件修改**/
	public static final String cfgNameIfCheckConfigModify = "ifCheckConfigModify";
	/**检查配置文件时间配置**/
	public static final String cfgNameCheckConfigTime = "checkConfigTime";
	/**
	 * Defaults are taken from TACryptConst once, at class load. Being static, they are shared by
	 * all instances.
	 */
	protected static int CHECK_CONFIG_TIME = TACryptConst.CHECK_CONFIG_TIME;
	public static boolean IF_CHECK_CONFIG_MODIFY = TACryptConst.IF_CHECK_CONFIG_MODIFY;
		
	/**
	 * 机构名配置项
	 */
	protected static final String cfgNameGroupName = "name";
	
	/**
	 * A static flag, while groupHsms is per instance, so one instance changing the flag changes it
	 * for all.
	 */
	protected static boolean IS_USE_GROUP_NAME = false;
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
	  * Further KMS signing parameters, grouped with appId above.
	  */
	 protected static final String CFG_NAME_KEY_KMS_AK = "ak";
	 protected static final String CFG_NAME_KEY_KMS_SK = "sk";
	 protected static final String CFG_NAME_KEY_KMS_VALIDATE_TYPE = "validateType";
	 protected static final String CFG_NAME_KEY_KMS_HMAC_ALGORITHM = "hmacAlgorithm";
	 
	 /**国密ssl相关参数**/
	 public static final String CFG_GMSSL_SIGN_PFX_PATH = "gmtlsSignPfxPath";
	 /**
	  * Separate signing and encryption PFX files, each with its own password item, plus the CA
	  * certificate path.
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
	private WeightRandom<String> weightRandom = null;
	
	/**加密服务提供者**/
	private TaGmJceProvider taGmJceProvider;
	private TaGmJsseProvider taGmJsseProvider; 
	/**
	 * The literal is interned, so every instance holds the same String object, as does any other
	 * "LOCK" literal in the JVM.
	 */
	private final String signerLocker = "LOCK";
	
	/**超时时间**/
	private static final int TIMEOUT = 6;


}
