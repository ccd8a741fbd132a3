/*
 * Collects the library's shared constants and switches: digest, HMAC, charset and encoding names,
 * device object states, log output modes, initialization modes and device error codes. Most
 * settings are public static fields that are not final, so any code can change them at run time,
 * and every user of the class sees the same values. The static block builds SF_ERROR_CODE_LIST
 * from the device error codes declared above it, together with one framework socket code taken
 * from ErrorCodes.
 */
package cn.torbenia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares only static members and is used through the class name.
 */
public class
TACryptConst
{
	//摘要算法MD5
	public final static String TA_DIGEST_MD5 = "MD5";

	//摘要算法SHA1
	public final static String TA_DIGEST_SHA1 = "SHA1";

	//摘要算法SHA224
	public final static String TA_DIGEST_SHA224 = "SHA224";

	//摘要算法SHA256
	public final static String TA_DIGEST_SHA256 = "SHA256";

	//摘要算法SHA384
	public final static String TA_DIGEST_SHA384 = "SHA384";

	//摘要算法SHA512
	public final static String TA_DIGEST_SHA512 = "SHA512";

	//摘要算法SM3
	public final static String TA_DIGEST_SM3 = "SM3";

	//字符集类型_UTF8
	public final static String TA_CHARACTER_UTF8 = "UTF-8";

	//字符集类型_GBK
	public final static String TA_CHARACTER_GBK = "GBK";

	//HMAC_SHA1
	public final static String TA_HMAC_SHA1 = "HmacSHA1";

	//HMAC_SHA224
	public final static String TA_HMAC_SHA224 = "HmacSHA224";

	//HMAC_SHA384
	public final static String TA_HMAC_SHA384 = "HmacSHA384";

	//HMAC_SHA256
	public final static String TA_HMAC_SHA256 = "HmacSHA256";

	//HMAC_SHA512
	public final static String TA_HMAC_SHA512 = "HmacSHA512";

	//HMAC_SM3
	public final static String TA_HMAC_SM3 = "HmacSM3";

	//字符集类型_BASE64
	public final static String TA_CHARSET_BASE64 ="BASE64";

	//字符集类型_HEX
	public final static String TA_CHARSET_HEX ="HEX";

	//密码机对象的状态_不可用的等待状态
	public static int  ALL_WAITING_TIMES         = 0;

	//密码机对象的状态_正常运行状态
	public static int  HSM_RUNNING         = 1;

	//密码机对象的状态_可用的等待状态
	public static int  HSM_WAITING         = 2;

	//密码机对象的状态_脱机状态
	public static int  HSM_OFF_LINE        = 3;

	//密码机对象的状态_异常状态
	public static int  HSM_EXCEPTION = 4;

	//密码机操作日志的输出方式   日志文件
	public static int  LOG_OUTPUT_TO_LOG_FILE         = 0;

	//密码机操作日志的输出方式   控制台
	public static int  LOG_OUTPUT_TO_CONSOLE         = 1;

	//日志输出方式
	public static int LOG_OUTPUT_TYPE = LOG_OUTPUT_TO_LOG_FILE;

	//标准KMS
	public static int  STAND_KMS         = 0;

	//腾讯云KMS
	public static int  TENG_XUN_CLOUD_KMS         = 1;

	//是否是腾讯云的KMS应用
	public static boolean  IS_TENG_XUN_CLOUD_KMS = false;

	//密码机返回的错误醒不明
	public static String  UNDEFINED_ERROR = "Undefined error";

	//是否检查配置文件的最后修改时间的开关
	public static boolean IF_CHECK_CONFIG_MODIFY = false;

	//检查密码机配置文件的周期
	public static int CHECK_CONFIG_TIME = 10;

	//配置文件的路径
	public static String CONFIG_PATH = "";

	//配置文件的最后的修改时间
	public static long LAST_MODIFIED_TIME = 0L;

	//初始化方式：_初始化全部成功
	public static int INIT_TYPE_ALL_SUCCESS = 0;

	//初始化方式：_至少初始化成功一个
	public static int INIT_TYPE_LEAST_ONE_SUCCESS = 1;

	//设置密码机的初始化方式
	public static int INIT_TYPE = INIT_TYPE_ALL_SUCCESS;


	//SF版本
	public static int IS_SF_VERSION = 1;

	//通用版本
	public static int IS_GENERAL_VERSION = 0;

	//设置当前是通用版本还是SF版本
	public static int VERSION = IS_GENERAL_VERSION;

	//信任客户端白名单返回值
	public static int HSMERR_HOST_WHITELIST = 0xFFFF;

	//Token格式错误
	public static int HSMERR_HOST_TOKENFMT = 0xFFFE;

	//DMK不存在
	public static int HSMERR_HOST_NOTEXITDMK = 0xFFFD;
	//Token验证错误
	public static int HSMERR_HOST_TOKENILLEGAL = 0xFFFC;
	//Token不生效
	public static int HSMERR_HOST_TOKENINVALID = 0xFFFB;
	//Token已过期
	public static int HSMERR_HOST_TOKENEXPIRED = 0xFFFA;
	//命令未授权
	public static int HSMERR_HOST_CMDNOTAUTH = 0xFFF9;

	//非法的SysId
	public static int HSMERR_HOST_SYSID = 0xFFF8;

	//Token-ID不存在
	public static int HSMERR_HOST_TOKENNOTEXIT = 0xFFF7;

	//TOKEN连接数超限
	public static int TOKEN_LINK_OVERRUN = 0xFFF6;

	//无效的输入数据
	public static int INVALIDATE_DATA = 0x000f;

	//没有主密钥或加密卡的操作单位错误
	public static int NO_MASTER_KEY_OR_WRONG_OPERATION_UNIT_OF_ENC_CARD = 0x0029;

	//非法的数据长度
	public static int INVALIDATE_DATA_LENGTH = 0x0050;

	/**
	 * Shared mutable list that is filled during class initialization; any caller can add or remove
	 * entries later.
	 */
	public static List<Integer> SF_ERROR_CODE_LIST = new ArrayList<>();
	/**
	 * Static initializers run in textual order, so the code fields this block reads are already
	 * assigned when it runs.
	 */
	static
	{
		// Taking the value from ErrorCodes adds -509, the only negative framework code in the
		// list, and initializes ErrorCodes if that has not happened yet.
		SF_ERROR_CODE_LIST.add(ErrorCodes.FRMERR_SOCKET_SERVERPORT.getCode());
		// These copy the field values current at class initialization, so changing a field later
		// does not update the list.
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_WHITELIST);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_TOKENFMT);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_NOTEXITDMK);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_TOKENILLEGAL);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_TOKENINVALID);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_TOKENEXPIRED);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_CMDNOTAUTH);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_SYSID);
		SF_ERROR_CODE_LIST.add(HSMERR_HOST_TOKENNOTEXIT);
		// The list ends up with 14 codes; contains boxes an int argument and compares by value,
		// e.g. contains(0x29) finds the entry for 41.
		SF_ERROR_CODE_LIST.add(INVALIDATE_DATA);
		SF_ERROR_CODE_LIST.add(NO_MASTER_KEY_OR_WRONG_OPERATION_UNIT_OF_ENC_CARD);
		SF_ERROR_CODE_LIST.add(INVALIDATE_DATA_LENGTH);
		// Added after the three small codes, so list order differs from declaration order; the
		// order has no effect on contains lookups.
		SF_ERROR_CODE_LIST.add(TOKEN_LINK_OVERRUN);
	}

	//阿里版本标识
	public static boolean IS_ALI_BASLIB_VERSION = false;

	//密码机的角色---主密码机
	public static final int TA_HSM_ROLE_PRIMARY = 1;

	//密码机的状态---sync
	public static final String TA_HSM_STATUS_SYNC = "sync";

	//分隔符
	public static final String SEPARATOR = "-";

	//检查阿里版本的时间
	public final static  int TA_ALI_VERSION_CHECK_TIME = 3000;
}
