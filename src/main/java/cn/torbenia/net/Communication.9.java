package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import org.bouncycastle.util.encoders.Base64;
import cn.torbenia.kits.encoders.DigestUtils;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Sends commands to the devices in hsms. Each request is signed with the chosen device's own
 * appId, ak, secret and algorithm, so a frame is built per device and is never reused across
 * devices.
 */
public class Communication {
	protected HsmDriver[] hsms;

	/**
	 * Result for one device from bufferSwapAllForEkms. name is "host:<host> port:<port>".
	 * currentHsm is set only when the exchange succeeded.
	 */
	public class Ret {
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
	 * Sends the same command to every device in array order and returns exactly one Ret per
	 * device. An unhealthy device, or one whose exchange throws TAException, gets the single byte
	 * 0x64 as its return and a null currentHsm.
	 */
	public ArrayList<Ret> bufferSwapAllForEkms(String preCmd, String cmdContent) {
		ArrayList<Ret> hsmReturn = new ArrayList<Ret>();
		for (int i = 0; i < hsms.length; i++) {
			byte[] thisBytes = null;
			if (hsms[i].isHealthy()) {
				try {
					StringBuffer sb = new StringBuffer();
					sb.append(preCmd).append("|").append(hsms[i].getKmsAppId()).append("|")
							.append(hsms[i].getKmsAk()).append("|")
							.append(hsms[i].getKmsHmacAlgorithm()).append("|");
					// Validate type "0" leaves the signature field empty. The surrounding "|"
					// separators stay, so the content is still the sixth field.
					if (!"0".equals(hsms[i].getKmsValidateType())) {
						if (hsms[i].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
							// preCmd must have at least four "|"-separated fields, because the
							// fourth is passed to getKmsHmac as the charset/format.
							String[] split = preCmd.split("\\|");
							String charsetType = split[3] ;
							// An empty secret gives an empty signature field rather than a
							// signature over an empty key.
							sb.append(
									!"".equals(hsms[i].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
											hsms[i].getKmsSk(), hsms[i].getKmsHmacAlgorithm() ,charsetType) : "");
						} else {
							// For non-"hmac" algorithm names the configured secret is Base64 text
							// and is decoded before use.
							sb.append(!"".equals(hsms[i].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,
									new String(Base64.decode(hsms[i].getKmsSk())), hsms[i].getKmsHmacAlgorithm())
									: "");
						}
					}
					sb.append("|").append(cmdContent);

					thisBytes = hsms[i].buffSwap(sb.toString().getBytes());
					// A null reply is turned into a TAException so the catch below records the
					// 0x64 failure marker for this device.
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
					}

					Ret ret = new Ret();
					ret.setName("host:" + "" + hsms[i].getHost() + " port:" + hsms[i].getPort());
					ret.setHsmReturn(thisBytes);
					ret.setCurrentHsm(hsms[i]);

					hsmReturn.add(ret);
				} catch (TAException e1) {
					Ret ret = new Ret();
					ret.setName("host:" + "" + hsms[i].getHost() + " port:" + hsms[i].getPort());
					byte[] code = new byte[4];
					ret.setHsmReturn(new byte[] { (byte) 0x64 });
					hsmReturn.add(ret);
				}
			} else {
				Ret ret = new Ret();
				ret.setName("host:" + "" + hsms[i].getHost() + " port:" + hsms[i].getPort());
				ret.setHsmReturn(new byte[] { (byte) 0x64 });
				hsmReturn.add(ret);
			}
		}
		return hsmReturn;
	}

	 // the time of retry select device
	 private static int RETRY_TIME = 6;
	/**
	 * Returns null for empty content. Otherwise it returns a reply of at least 4 bytes, or throws
	 * FRMERR_SOCKET_NODEVICE once retries have run longer than RETRY_TIME seconds. Frame:
	 * Action|Version|timestamp|ak|signMethod|SignatureVersion|signature[|Format]|content.
	 */
	public byte[] buffSwapTCPFor_TASKMS(String cmdContent, Map<String, String> map) throws TAException {
		if (Strings.isNull(cmdContent)) {
			return null;
		}

		int num = getDeviceNo();
		byte[] ret = null;

		if (num >= 0 && num <= hsms.length) {
			try {
				// Only devices whose model contains "taskms" are sent to. For any other model ret
				// stays null, which falls into the retry loop.
				if (hsms[num].getModel().contains("taskms")) {
					// The same millisecond timestamp goes into both the frame and the string to
					// sign, so both must be built from this one value.
					String timestamp = System.currentTimeMillis() + "";
					StringBuffer sb = new StringBuffer();
					sb.append(map.get("Action")).append("|").append(map.get("Version")).append("|").append(timestamp)
							.append("|").append(hsms[num].getKmsAk()).append("|");
					// The sign method and the signature are both filled only when the algorithm
					// and the secret are non-empty. Otherwise the fields stay empty and keep their
					// positions.
					if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
						sb.append("HMAC-").append(hsms[num].getKmsHmacAlgorithm().toUpperCase());
					}
					sb.append("|").append(map.get("SignatureVersion")).append("|");
					if(hsms[num].getKmsHmacAlgorithm() != null && hsms[num].getKmsHmacAlgorithm().length()>0 && hsms[num].getKmsSk() !=null && hsms[num].getKmsSk().length()>0){
						StringBuffer temp = new StringBuffer();
						// String to sign:
						// Action&Version&timestamp&ak&HMAC-<ALG>&SignatureVersion&digest. The
						// digest is the lowercased hash of the content, using the same algorithm
						// name.
						temp.append(map.get("Action")).append("&").append(map.get("Version")).append("&")
								.append(timestamp).append("&").append(hsms[num].getKmsAk()).append("&")
								.append("HMAC-"+hsms[num].getKmsHmacAlgorithm().toUpperCase()).append("&").append(map.get("SignatureVersion")).append("&");
						// The content is hashed and sent with the platform default charset, so the
						// digest matches the bytes actually sent.
						String digest = DigestUtils.basicDigest(cmdContent.getBytes(), hsms[num].getKmsHmacAlgorithm()).toLowerCase();
						temp.append(digest);
						// These two models also sign with Format (empty when absent) and carry
						// Format as an extra field before the content.
						if(hsms[num].getModel().equalsIgnoreCase("taskmsencanddec") || hsms[num].getModel().equalsIgnoreCase("taskmskeymanager")){
							String format=map.get("Format");
							sb.append(
									!"".equals(hsms[num].getKmsSk()) ? MACUtils.getKmsHmac(temp.toString(),
											hsms[num].getKmsSk(), hsms[num].getKmsHmacAlgorithm(),(format==null?"":format) ) : "");
						}else{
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
					ret = hsms[num].buffSwap(sb.toString().getBytes());

				}

			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num, hsms[num].toString() });
				ret = null;
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms.length, num),
					new Object[] {});
		}
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;

		// A reply shorter than 4 bytes counts as a failure, just like null. df is created only
		// here, and the loop runs under the same condition.
		if (ret == null || ret.length < 4) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

			Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
		}

		// Polls without sleeping, picking a device afresh each pass. With RETRY_TIME 6, a pass at
		// 6.001 s after d1 throws.
		while (ret == null || ret.length < 4) {
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
			d2 = new Date();
			double between = (d2.getTime() - d1.getTime()) / (double) 1000;

			if (between > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()+", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
								String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),
						new Object[] {});
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
			}

			num = getDeviceNo();

			// A negative device number means no device is available on this pass.
			if (num < 0) {
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………", hsms.length));
				ret = null;
			} else {
				try {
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
						ret = hsms[num].buffSwap(sb.toString().getBytes());
						if(null != ret && ret.length >= 4){
							Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
							Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
						}
					}
				} catch (TAException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num, hsms[num].toString() });
					ret = null;
				}
			}
		}
		// Reached only with a reply of at least 4 bytes.
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}
	

	
	
	/**
	 * Appends HTTP-style "name:value" CRLF header lines to the caller's StringBuffer in place,
	 * then a blank line and the body. Returns null when either argument is empty.
	 */
	public byte[] buffSwapForKMS_HTTP(StringBuffer header, String cmdContent) throws TAException {
		if (Strings.isNull(header) || Strings.isNull(cmdContent)) {
			return null;
		}

		int num = getDeviceNo();
		
		byte[] ret = null;

		if (num >= 0 && num <= hsms.length) {
			try {
				header.append("appId").append(":").append(hsms[num].getKmsAppId()).append('\r').append('\n');
				if (!"0".equals(hsms[num].getKmsValidateType())) {
					header.append("ak").append(":").append(hsms[num].getKmsAk()).append('\r').append('\n');
					if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
						header.append("signAlgorithm").append(":").append(hsms[num].getKmsHmacAlgorithm()).append('\r')
								.append('\n');
						header.append("signature").append(":");
						// The charset for the signature comes from a "format:" line the caller
						// already put in header. It defaults to BASE64, and for example "format:
						// hex" becomes "HEX".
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
				// The empty CRLF line ends the headers. Everything after it is the body.
				header.append('\r').append('\n');
				header.append(cmdContent);
				ret = hsms[num].buffSwap(header.toString().getBytes());

			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num, hsms[num].toString() });
				ret = null;
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms.length, num),
					new Object[] {});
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
			double between = (d2.getTime() - d1.getTime()) / (double) 1000;

			if (between > RETRY_TIME) {
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()+", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),
						new Object[] {});
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
			}

			num = getDeviceNo();

			if (num < 0) {
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………", hsms.length));
				ret = null;
			} else {
				try {
					Logger.appendWarn("Get an available device resource from DeviceList and try to send data.");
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
					ret = hsms[num].buffSwap(header.toString().getBytes());
					if(null != ret && ret.length >= 4){
						Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
						Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())  + "  and cost time is " + ((new Date().getTime()-d1.getTime())/1000) + "s.");
					}
				} catch (TAException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num, hsms[num].toString() });
					ret = null;
				}
			}
			
			
		}
		Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}

}
