package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Communication  {

	protected HsmDriver[] hsms;

	/**
	 * @Fields retry_time : 内部循环的重试时间
	 */
	private static int RETRY_TIME = 6;


	public ArrayList<byte[]> buffSwapForSignServer(String preCmd, String cmdContent)
			throws TAException {
		if (Strings.isNull(preCmd) || Strings.isNull(cmdContent))
			return null;
		int num = getDeviceNo();
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
							(hsms == null ? 0 : hsms.length), num),
					new Object[0]);
			ret = null;
		} else {
			try {
				StringBuffer sb = new StringBuffer();
				// The frame is preCmd|appName|hmac|cmdContent. When the device's sign key is the
				// empty string, the HMAC field stays empty but both separators remain, so the
				// frame always has four fields.
				sb.append(preCmd).append("|").append(hsms[num].getSignAppName())
						.append("|")
						.append("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[num]
								.getSignSignKey())).append("|")
						.append(cmdContent);
				// Index 0 holds the device reply and index 1 holds the bytes of the sign key used
				// for that device, so the caller can tie the reply to the key.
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
		// The retry clock starts only after the first attempt, so time spent in that attempt is
		// not counted against RETRY_TIME.
		Date d1 = new Date();
		Date d2 = null;
		
		SimpleDateFormat df = null ;
		// 重试发送指令
		if (ret == null || ret.get(0).length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));			
			Logger.appendError("First BufferSwap Failed,Start Retry Now………………"
					+ "Start date is " + df.format(new Date()));	
			
		}
		// Any reply shorter than 4 bytes counts as a failure just like an exception. Each pass
		// picks a device again through getDeviceNo, and there is no pause between passes.
		while (ret == null || ret.get(0).length < 4) {
			Logger.appendWarn("Retry get usable device, date is "
					+ df.format(new Date()));
			d2 = new Date();	
			
			// RETRY_TIME is in seconds and the elapsed time is divided by 1000.0, so fractions
			// count: after 6.001 s of retrying, the next pass throws FRMERR_SOCKET_NODEVICE
			// instead of trying again.
			if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe() ,
						String.format("Timeout when select device."));
				Logger.appendError(
						ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Timeout when select device."),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Timeout when select device."));
			}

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

					// A fresh list is used on every pass, so a failed pass leaves no stale entries
					// behind.
					ret = new ArrayList<byte[]>();
					StringBuffer sb = new StringBuffer();
					sb.append(preCmd).append("|")
							.append(hsms[num].getSignAppName()).append("|")
							.append(("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent,
									hsms[num].getSignSignKey())))
							.append("|").append(cmdContent);
					ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
					ret.add(1, hsms[num].getSignSignKey().getBytes());

					if (null != ret && ret.get(0).length >= 4) {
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
		// The loop above only exits with a reply of at least 4 bytes, so ret is non-null here.
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.get(0).length);
		return ret;
	}
	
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
	
	/**
	 * Returns one entry per device, in hsms order. Unhealthy devices and devices whose exchange
	 * failed or returned null get a one-byte reply holding 100 and no currentHsm.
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
					thisBytes = hsms[i].buffSwap(sb.toString().getBytes());
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL,
								"message of hsmReturn is null");
					} else {
						Ret ret = new Ret();
						ret.setName("host:" + ("") + hsms[i].getHost()
								+ " port:" + hsms[i].getPort());
						// 构造返回的handler
						ret.setHsmReturn(thisBytes);
						ret.setCurrentHsm(hsms[i]);
						hsmReturn.add(ret);
					}
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + ("") + hsms[i].getHost()
							+ " port:" + hsms[i].getPort());
					// 构造返回的handler
					byte[] code = new byte[4];
					ret.setHsmReturn(new byte[]{(byte) 100});
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + ("") + hsms[i].getHost() + " port:"
						+ hsms[i].getPort());
				// 构造返回的handler
				ret.setHsmReturn(new byte[]{(byte) 100});
				hsmReturn.add(ret);
			
			}
		}
		return hsmReturn;
	}

	/**
	 * Devices are chosen by getDeviceNo(hostName) both on the first try and on every retry. A
	 * reply shorter than 4 bytes triggers the same timed retry as buffSwapForSignServer.
	 */
	public byte[] buffSwap(String hostName, byte[] command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		int num = getDeviceNo(hostName);
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
							(hsms == null ? 0 : hsms.length), num),
					new Object[0]);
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
		while (ret == null || ret.length < 4) {
			Logger.appendWarn("Retry get usable device, date is "
					+ df.format(new Date()));
			d2 = new Date();	
			
			if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe() ,
						String.format("Timeout when select device."));
				Logger.appendError(
						ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Timeout when select device."),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Timeout when select device."));
			}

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
	 * hostNo is 1-based, because hostNo - 1 is passed to getDeviceNo. There is no retry. A failed
	 * exchange returns null instead of throwing, but an out-of-range device throws.
	 */
	public byte[] buffSwap(int hostNo, byte[] command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);

		int num = getDeviceNo(hostNo - 1);
		if (num < 0 || num > hsms.length) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format(
							"Length fo DeviceList <%d>, hostNo <%d> abnormal <%d>.",
							(hsms == null ? 0 : hsms.length), hostNo, num),
					new Object[0]);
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
			ret = null;
		}
		return ret;
	}

	/**
	 * There is no retry here. An empty device list, no usable device, and a null result all throw.
	 */
	public String Execute(String command) throws TAException {
		if (command == null)
			return null;
		Logger.appendDebug("MessageLength[%d] send tp SignService", command.length());

		if (hsms == null || hsms.length == 0) {
			Logger.appendError("loadSignServices Faild.");
			throw new TAException("loadSignServices Faild.");
		}

		int num = getDeviceNo();
		if (num < 0) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
		}

		String ret = null;
		ret = hsms[num].Execute(command);
		if (ret == null) {
			Logger.appendError("Execute With signService Faild");
			throw new TAException("Execute With signService Faild");
		}
		return ret;
	}

	/**
	 * Works like bufferSwapForSignServer but sends the raw command unframed, and never sets
	 * currentHsm on any entry.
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
						ret.setName("host:" + ("") + hsms[i].getHost()
								+ " port:" + hsms[i].getPort());
						// 构造返回的handler
						ret.setHsmReturn(thisBytes);
						hsmReturn.add(ret);
					}
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + ("") + hsms[i].getHost()
							+ " port:" + hsms[i].getPort());
					// 构造返回的handler
					byte[] code = new byte[4];
					ret.setHsmReturn(new byte[]{(byte) 100});
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + ("") + hsms[i].getHost() + " port:"
						+ hsms[i].getPort());
				// 构造返回的handler
				ret.setHsmReturn(new byte[]{(byte) 100});
				hsmReturn.add(ret);
			
			}
		}
		return hsmReturn;
	}

	/**
	 * Position i of the result always matches hsms[i]. A null entry means the device was
	 * unhealthy, threw, or returned null. This method never throws TAException.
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
		int num = getDeviceNo();
		if (num < 0) {
			Logger.appendError(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.",
							hsms.length));
		}
		Logger.appendDebug("Got DeviceNo=<%d>", num);
			
			Session thisDialog = hsms[num].openSession();
			// The device index is stored in the session so that closeSession hands it back to the
			// same device.
			thisDialog.hsmNO = num;
			return thisDialog;
	}

	public void closeSession(Session s) {
		// This relies on s.hsmNO as set by openSession. A session created elsewhere must carry a
		// valid index into hsms.
		hsms[s.hsmNO].closeSession(s);

	}

	/**
	 * 获取加密机管理
	 */
	public HsmDriver[] getHsms() {
		// This never returns null. When no devices are set, callers get an empty array.
		return null == hsms ? new HsmDriver[0] : hsms;
	}

}
