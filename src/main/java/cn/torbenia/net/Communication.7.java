package cn.torbenia.net;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import org.bouncycastle.util.encoders.Base64;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends commands to HSM devices or device groups and retries with another usable device
 * until a usable response arrives or the retry time is exceeded.
 */
public class Communication {
	/**
	 * HsmDriver objects array
	 */
	protected HsmDriver[] hsms;

	/**
	 *重试时间设定，超过此时间重试设备后，即抛错
	 */
	private static int RETRY_TIME = 6;

	/**
	 * HsmDriver objects array for per hsm group which means which share  a KMS meta information(sk ak kk ...) with special group name
	 */
	protected Map<String,HsmDriver[]> groupHsms = null;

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
			// Null input returns null instead of throwing, so callers must handle a null response.
			return null;
		}
		
		byte[] ret = null;
		//get a available device number
		int num = getDeviceNoByGroupName(groupName);
		
		// A bad device number is only logged here and does not throw. ret stays null, so control
		// falls into the retry loop below.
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
				sb.append(preCmd).append("|");
				if(!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
					sb.append(groupHsms.get(groupName)[num].getKmsAppId()).append("|");
				}
				sb.append(groupHsms.get(groupName)[num].getKmsAk()).append("|").append(groupHsms.get(groupName)[num].getKmsHmacAlgorithm()).append("|");
				// A validate type of "0" leaves the MAC field empty while keeping both separators
				// around it.
				if(!"0".equals(groupHsms.get(groupName)[num].getKmsValidateType())){
					// The match ignores case, so any algorithm name containing "hmac" takes the
					// keyed-hash path.
					if(groupHsms.get(groupName)[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")){
						if(TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
							// When the secret key is an empty string, the MAC field stays empty
							// but its separators remain, so the field count does not change.
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(), "BASE64") : "");
						} else {
							// preCmd must contain at least four '|'-separated fields. The fourth
							// field is the charset name used to encode the MAC, and fewer fields
							// throw ArrayIndexOutOfBoundsException, which the TAException handler
							// does not catch.
							String charsetType = (preCmd.split("\\|"))[3];
							sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent,groupHsms.get(groupName)[num].getKmsSk(), groupHsms.get(groupName)[num].getKmsHmacAlgorithm(),charsetType ) : "");
						}
					}else{
						// For algorithms whose name does not contain "hmac", the secret key is
						// Base64-decoded and passed as a String key, with no charset argument.
						sb.append(!"".equals(groupHsms.get(groupName)[num].getKmsSk()) ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(groupHsms.get(groupName)[num].getKmsSk())), groupHsms.get(groupName)[num].getKmsHmacAlgorithm()) : "");
					}
				}
                sb.append("|").append(cmdContent);
				// getBytes() encodes the frame with the platform default charset.
				ret = groupHsms.get(groupName)[num].buffSwap(sb.toString().getBytes());
			} catch (TAException e) {
				Logger.appendError(e, "Communicate with HSM<%d>[groupName is <%s>: %s] Faild.",num,groupName,groupHsms==null?"":groupHsms.get(groupName).length<=num?"":groupHsms.get(groupName)[num]);
				ret = null;
			}
		}
		// d1 marks the start of the retry budget and is read only inside the loop.
		Date d1 = new Date();
		Date d2 = null;
		SimpleDateFormat df = null;
		if(ret == null || ret.length < 4){
			//当初次请求拿到可用设备并发送失败之后，需要进行重试再次拿到可用设备并发送数据
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()));
		}
		// A response shorter than 4 bytes counts as a failure, just like null. The loop ends only
		// with at least 4 bytes or with the timeout exception.
		while (ret == null || ret.length < 4){

			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()) );
			d2 = new Date();
			// Elapsed time is counted from d1, which is taken after the first attempt, so the
			// first send's own duration is not part of the budget. The check runs only at the top
			// of each pass, so a send that starts at 5.9 s still runs to completion and the total
			// can exceed RETRY_TIME by one send's duration.
			if(  (d2.getTime()-d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
			}
			num = getDeviceNoByGroupName(groupName);

			// No pause is taken before polling again, so while no device is usable, this loop
			// calls getDeviceNoByGroupName repeatedly until the timeout.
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
				// ak, algorithm and key can differ per device.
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
                    sb.append("|").append(cmdContent);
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
		// ret is non-null and at least 4 bytes long here, because the loop exits only on such a
		// response or by throwing.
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
			return null;
		}
		
		// Only the request length is logged, not its content.
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		
		byte[] ret = null;
		int num = getDeviceNoByGroupName(groupName);
		
		// This has the same rule as the KMS variant: a failed pick or send is logged and then
		// retried within RETRY_TIME.
		if( num<0 || num>groupHsms.get(groupName).length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>,groupName is <%s>, getDeviceNo returned <%d>\uff0cstart retry\u2026\u2026\u2026\u2026.",groupHsms==null?0:groupHsms.get(groupName).length,groupName,num));
			ret = null;
		}else{
			try {
				// The command bytes go to the device unchanged, with no KMS fields added, unlike
				// buffSwapForGroupKMS.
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
		while (ret == null || ret.length < 4){
			Logger.appendWarn("Retry get usable device, groupName is "+groupName+", date is " + df.format(new Date()) );
			d2 = new Date();
			// Elapsed time is counted from d1, taken after the first attempt, and is compared in
			// fractional seconds against RETRY_TIME.
			if(  (d2.getTime()-d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry send to "+groupName+" group failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
			}
			
			num = getDeviceNoByGroupName(groupName);

			if(num < 0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, groupName is <%s>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",groupHsms==null?0:groupHsms.get(groupName).length,groupName));
				ret = null;
				continue;
			}

			try {
				Logger.appendWarn("Get an available device resource from "+groupName+" DeviceList and try to send data.");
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
		// ret is non-null and at least 4 bytes long here, because the loop exits only on such a
		// response or by throwing.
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
		
		if(command==null){
			return null;
		}

		// Only the request length is logged, not its content.
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		int num = getDeviceNo();

		// A negative device number skips the first send and goes straight to the retry loop.
		if( num<0 || num>hsms.length){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",hsms==null?0:hsms.length,num));
			ret = null;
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
			Logger.appendWarn("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()) );
			Logger.appendError("First BufferSwap Failed,Start Retry Now\u2026\u2026\u2026\u2026Start date is " + df.format(new Date()) );
		}
		while (ret == null || ret.length < 4){
			Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()) );
			d2 = new Date();
			// Elapsed time is counted from d1, taken after the first attempt, and is compared in
			// fractional seconds against RETRY_TIME.
			if(  (d2.getTime() - d1.getTime())/1000.0 > RETRY_TIME ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
			}
			num = getDeviceNo();

			if(num<0){
				Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again\u2026\u2026\u2026\u2026",hsms==null?0:hsms.length));
				ret = null;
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
			catch (ArrayIndexOutOfBoundsException e)
			{
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",num,hsms==null?"":hsms.length<=num?"":hsms[num].toString());
				ret = null;
			}
		}
		// ret is non-null and at least 4 bytes long here, because the loop exits only on such a
		// response or by throwing.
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
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp HSM", command.length);
		byte[] ret = null;
		// This behaves like buffSwap, but the timeout rule below differs, and an index outside
		// hsms during a retry is not caught here.
		int num = getDeviceNo();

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
			// This uses integer division and a literal 6 instead of RETRY_TIME. For example, 6999
			// ms gives 6, which is not greater than 6, so the timeout first fires at 7000 ms.
			if(  (d2.getTime()-d1.getTime())/1000 > 6 ){
				Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
						String.format("Timeout when select device."));
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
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
		// num is the device whose response ended the loop or the first attempt, so the host
		// matches the returned bytes.
		result.put("host", hsms[num].getHost());
		result.put("result", ret);
		return result;
	}
}
