package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class Communication {
	private Configuration conf;
	@Deprecated
	private Logger log;

	protected HsmDriver[] hsms;

	private Integer next = 0;
	private int workType = 0;

	protected static String DRIVER_MODEL = null;

	protected static boolean IS_USE_GROUP_NAME = false;

	/** k-groupName,v-HsmDriver[] */
	protected Map<String, HsmDriver[]> groupHsms = null;

	private WeightRandom<String> weightRandom = null;

	/**
	 * 非热注主备初始化设备
	 * 
	 * @param driverModel
	 * @param password
	 * @throws TAException
	 * @throws ConfigurationException
	 */
	public void initGroupHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
		int hsmNum = 0;
		int totalGroupNum = 0;
		for (int i = 1;; i++) {
			String hsmModelInHOST = conf.getValue("HOST" + i, "hsmModel");
			String hsmModelInGROUP = conf.getValue("GROUP" + i, "hsmModel");
			if (hsmModelInHOST == null && hsmModelInGROUP == null) {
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
					ArrayList<HsmDriver> allHsms = loadHSMinfo(driverModel, password);
					hsms = new HsmDriver[allHsms.size()];
					allHsms.toArray(hsms);
				}
				return;
			} else {
				String groupName = conf.getValue("GROUP" + i, "name", "");
				if (groupName != null && groupName.length() != 0) {
					IS_USE_GROUP_NAME = true;
					totalGroupNum++;
				}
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
		DRIVER_MODEL = driverModel;

		String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
		String slaverHost = this.conf.getValue("SLAVER", "host");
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

	/**
	 * 信任所有的证书
	 * 
	 */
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

	/** 自定义证书验证实现 */
	private class MyX509TrustManager extends X509ExtendedTrustManager implements X509TrustManager {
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
				try {
					int verifyCount = 0;
					for (X509Certificate certificate : chain) {
						/** 检查证书有效时间 */
						certificate.checkValidity();
						/** 校验证书链 */
						String[] idn = certificate.getIssuerDN().toString().trim().split(",");
						for (X509Certificate rootCert : this.rootCert) {
							String[] sdn = rootCert.getSubjectDN().toString().trim().split(",");
							StringBuffer idnTemp = new StringBuffer();
							StringBuffer sdnTemp = new StringBuffer();
							if (idn.length == sdn.length) {
								for (int k = 0; k < idn.length; k++) {
									idnTemp.append(idn[k].trim());
									sdnTemp.append(sdn[k].trim());
								}
								byte[] issurDn = idnTemp.toString().getBytes();
								byte[] subjectDn = sdnTemp.toString().getBytes();
								Arrays.sort(issurDn);
								Arrays.sort(subjectDn);
								if (Arrays.equals(issurDn, subjectDn)) {
									/** 验证签名 */
									certificate.verify(rootCert.getPublicKey(), new TaGmJceProvider());
									verifyCount++;
									break;
								}
							}
						}
					}
					if (verifyCount != chain.length) {
						Logger.appendError(
								"[checkServerTrusted] There are %d certificates in total, and only %d pass the verification.",
								chain.length, verifyCount);
						throw new CertificateException("[checkServerTrusted] There are " + chain.length
								+ " certificates in total, and only " + verifyCount + " pass the verification.");
					}
				} catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
					Logger.appendError("[checkServerTrusted] verify server certificates failed.", e);
					throw new CertificateException(e);
				}
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkServerTrusted(chain, authType, (Socket) null);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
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
		Logger.appendDebug("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");
		Logger.appendError("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");
		Logger.appendWarn("Start updating the config and reconstructing the Connection pool\u2026\u2026\u2026\u2026");

		List<HsmDriver> oldHsms = new ArrayList<>();
		int maxTimeout = 0;
		HsmDriver[] tmpHsms = null;
		Map<String, HsmDriver[]> tmpGroupHsm = null;

		if (groupHsms != null && groupHsms.size() > 0) {
			synchronized (groupHsms) {
				tmpGroupHsm = new HashMap<>(groupHsms.size());
				Iterator iter = groupHsms.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HsmDriver[]> entry = (Map.Entry) iter.next();
					String key = entry.getKey();
					HsmDriver[] val = entry.getValue();
					tmpGroupHsm.put(key, val); // 引用，删除groupHsms不影响tmpHsm
				}
			}
		} else {
			synchronized (hsms) {
				tmpHsms = new HsmDriver[hsms.length];
				System.arraycopy(hsms, 0, tmpHsms, 0, hsms.length);
			}
		}

		// 创建新的连接
		this.initGroupHSMMachines(driverModel, password);

		Logger.appendDebug("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");
		Logger.appendError("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");
		Logger.appendWarn("The new Connection pool has been created successfully, and the old Connection pool is being released\u2026\u2026\u2026\u2026");

		// 删除旧的连接数据
		if (tmpGroupHsm != null) {
			Iterator iter = tmpGroupHsm.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, HsmDriver[]> temp = (Map.Entry) iter.next();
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
			for (int i = 0; i < tmpHsms.length; i++) {
				if (maxTimeout <= tmpHsms[i].readTimeout) {
					maxTimeout = tmpHsms[i].readTimeout;
				}
				tmpHsms[i].finalize();
				oldHsms.add(tmpHsms[i]);
				tmpHsms[i] = null;
			}
		}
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
			updateAliHSMMachines(driverModel, password);
		} else {
			updateGroupHSMMachines(driverModel, password);
		}
	}

	@Override
	public void finalize() {
		next = 0;
		List<HsmDriver> oldHsms = new ArrayList<>();
		int maxTimeout = 0;
		if (groupHsms != null && groupHsms.size() > 0) {
			synchronized (groupHsms) {
				Iterator iter = groupHsms.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HsmDriver[]> entry = (Map.Entry) iter.next();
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

		try {
			String handledModel = handleDevicesModel(hsmModel);
			String className = String.format("cn.torbenia.%s.devices.Driver", handledModel);
			@SuppressWarnings("rawtypes")
			Class driver = Class.forName(className);
			return (HsmDriver) driver.newInstance();
		} catch (InstantiationException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (IllegalAccessException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (ClassNotFoundException e) {
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		}
	}

	private static String handleDevicesModel(String hsmModel) {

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
		int num = next.intValue();
		for (int i = 0; i < hsms.length; i++) {
			if (hsms[num].isHealthy() && ipAddr.equalsIgnoreCase(hsms[num].getHost())) {
				return num;
			}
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
		int num = next.intValue();
		try {
			HsmDriver[] hsmDrivers = groupHsms.get(groupName);
			for (int i = 0; i < hsmDrivers.length; i++) {
				if (hsmDrivers[num].isHealthy()) {
					synchronized (this.next) {
						switch (workType) {
						case 1:// 永远返回队列的第一个
							break;
						case 2:// 按权重随机分配
						{
							String randomKey = weightRandom.next();
							for (int j = 0; j < hsmDrivers.length; j++) {
								if (hsmDrivers[num].isHealthy() && (randomKey.equals(hsmDrivers[num].hsmNO))) {
									this.next = (num + 1) % hsmDrivers.length;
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
							return num;
						}
						default: // 轮询分配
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
				hsmDrivers[num].repaireStatusCheck();
				num = (num + 1) % hsmDrivers.length;
			}
			return -1;
		} catch (Exception e) {
			if (num > 0) {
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
		int num = next.intValue();
		try {
			for (int i = 0; i < hsms.length; i++) {
				if (hsms[num].isHealthy()) {
					synchronized (this.next) {
						switch (workType) {
						case 1:// 永远返回队列的第一个
							break;
						case 2:// 按权重随机分配
						{
							String randomKey = weightRandom.next();
							for (int j = 0; j < hsms.length; j++) {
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
							return num;
						}
						default: // 轮询分配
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
				hsms[num].repaireStatusCheck();
				num = (num + 1) % hsms.length;
			}
			return -1;
		} catch (Exception e) {
			if (num > 0) {
				this.next = num - 1;// 归位
			}
			return -1;
		}
	}
}
