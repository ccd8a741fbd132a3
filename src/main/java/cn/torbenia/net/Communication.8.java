package cn.torbenia.net;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.WeightRandom;
import org.bouncycastle.util.encoders.Base64;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.kmshmac.DataConvertUtil;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Sends commands to the HSM devices: selecting a host by UID or weight, and sending
// KMS requests with HMAC signing and retry handling.
public class Communication {
    protected HsmDriver[] hsms;

    /** 客户端发送数据时，尝试取HsmDevie时控制超时的时间 */
    private static int RETRY_TIME = 6;

    private WeightRandom<String> weightRandom = null;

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
        if (command == null) {
            return null;
        }
        /** 基于uid发送数量 **/
        if (otherData != null && otherData.get("uid") != null) {
            String uid = otherData.get("uid");
            String uidDigest = Forms.byteToHexString(DataConvertUtil
                    .getDigest(Forms.hexStringToByte(uid), "SHA256"));
            String[] uids = uidDigest.split("");
            // The uid must be a hex string. Only the last hex digit of its SHA-256 digest is used,
            // giving 0 to 15. For example, a digest ending in "b" gives 11, which with three
            // devices selects index 11 % 3 = 2.
            int cuid = Integer.parseInt(uids[uids.length - 1], 16);
            // A digit of 0 does not take the modulo path in getHostByUid. It maps to index 1 when
            // there are several devices, and to 0 when there is one.
            int num = getHostByUid(0, cuid);
            String host = hsms[num].getHost();
            try {
                Map<String, Object> resultList = new HashMap<String, Object>();
                resultList.put("host", host);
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
                // There are at most hsms.length passes. Each pass tests the health of the first
                // selected device, hsms[num], not the device last tried. While that device reports
                // healthy, the pass resends to the current host.
                for (int i = 0; i < this.hsms.length; i++) {

                    if (hsms[num].isHealthy()) {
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
                        // With data 0, getHostByUid steps round-robin from the last tried index
                        // and wraps to 0 after the end.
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
                            // The error is raised only once every other device has failed one
                            // send. Earlier failures fall through to the next pass.
                            if (tempTotal == (this.hsms.length - 1)) {
                                Logger.appendError(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".", new Object[]{});
                                throw new TAException(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                            }
                        }
                    }
                }
                // This is reached when no pass succeeds and the throw was never hit. The map is
                // then empty, with no "host" or "result" key.
                return resultList;
            }
        } else {
            // Without a uid, the map carries only "result" and no "host" key.
            Map<String, Object> resultList = new HashMap<String, Object>();
            resultList.put("result", buffSwap(command));
            return resultList;
        }
    }

    /**
     * Returns null instead of throwing when Strings.isNull holds for preCmd or cmdContent.
     */
    public byte[] buffSwapForKms(String hostName, String preCmd, String cmdContent) throws TAException {
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        int num = getDeviceNo(hostName);

        byte[] ret = null;
        /** when gets a available device **/
        if (num >= 0 && num <= hsms.length) {
            try {

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                // The request is preCmd|appId|ak|algorithm|signature|cmdContent. When the validate
                // type is "0", the signature field is left empty but both delimiters stay:
                // preCmd|appId|ak|algorithm||cmdContent.
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|").append(hsms[num].getKmsAk())
                        .append("|").append(hsms[num].getKmsHmacAlgorithm()).append("|");
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        // preCmd must have at least four '|'-separated fields, and the fourth is
                        // the charset. Fewer fields raise ArrayIndexOutOfBoundsException, which
                        // the TAException handler below does not catch.
                        String charsetType = preCmd.split("\\|")[3];
                        // An empty secret key yields an empty signature field.
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, hsms[num].getKmsSk(),
                                hsms[num].getKmsHmacAlgorithm(),charsetType) : "");
                    } else {
                        // Algorithms whose name lacks "hmac" get the secret key Base64-decoded
                        // first. HMAC ones use it as stored.
                        sb.append(!"".equals(hsms[num].getKmsSk())
                                ? MACUtils.getKmsHmac(cmdContent, new String(Base64.decode(hsms[num].getKmsSk())),
                                hsms[num].getKmsHmacAlgorithm()) : "");
                    }
                }
                sb.append("|").append(cmdContent);

                // The request is encoded with the platform default charset.
                ret = hsms[num].buffSwap(sb.toString().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num,
                        hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString())});
                ret = null;
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
                    new Object[] { hsms == null ? 0 : hsms.length, num }), new Object[0]);
            ret = null;
        }

        Date d1 = new Date();
        Date d2 = null;
        SimpleDateFormat df = null;

        // A reply shorter than 4 bytes is treated as a failure, the same as null.
        if ((ret == null || ret.length < 4)) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendWarn("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
            Logger.appendError("First BufferSwap Failed,Start Retry Now…………Start date is " + df.format(new Date()));
        }

        // Retries until a reply of at least 4 bytes arrives. The clock starts after the first
        // attempt. The timeout is checked only before each attempt, so a slow send can run past
        // RETRY_TIME. There is no pause between attempts. df is set only when the first attempt
        // failed, and the loop reaches its uses only in that case.
        while (true) {
            if (ret == null || ret.length < 4) {
                Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
                d2 = new Date();
                if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                    Logger.appendWarn(
                            "Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()
                                    + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
                            String.format("Timeout when select device."));
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),
                            new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                            String.format("Timeout when select device."));
                }
            } else {
                break;
            }

            num = getDeviceNo(hostName);
            // A negative number means no device is available. The loop goes straight back to the
            // timeout check.
            if (num < 0) {
                Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………",
                        new Object[] { hsms == null ? 0 : hsms.length }));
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
                // Unlike the first attempt, the retry appends a signature whatever
                // getKmsValidateType returns.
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
                sb.append("|").append(cmdContent);

                ret = hsms[num].buffSwap(sb.toString().getBytes());
                if (null != ret && ret.length >= 4) {
                    Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                    Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                }
            } catch (TAException e) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",
                        new Object[] { num, hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()) });
                ret = null;
            }
        }

        // ret is non-null here, because the loop only breaks on a reply of at least 4 bytes.
        Logger.appendDebug("MessageLength[%d] return from HSM", new Object[] { ret.length });
        return ret;
    }

    public byte[] buffSwapWithUidForGsbankKms(String preCmd, String cmdContent, String uid)
            throws TAException {
        /** 基于uid发送数量 **/
        if (uid == null || uid.length() == 0) {
            Logger.appendError("the uid must be set not null.");
            throw new TAException("the uid must be set not null.");
        } else {
            /** 由uid的SM3摘要按权重选取设备 **/
            String uidDigest = Forms.byteToHexString(DataConvertUtil.getDigest(uid.getBytes(), "SM3"));
            // The last three hex digits of the SM3 digest give 0 to 4095. Reduced mod 100 this
            // gives the weight point, so "2a7" = 679 gives 79.
            int cuid = Integer.parseInt(uidDigest.substring(uidDigest.length() - 3, uidDigest.length()), 16);
            int num = getHostByUidAndWeight(cuid % 100);

            String host = hsms[num].getHost();
            try {
                // An unhealthy device is turned into an exception so that it reaches the same
                // fallback as a failed send.
                if (hsms[num].isHealthy()) {
                    return buffSwapForKms(host, preCmd, cmdContent);
                } else {
                    Logger.appendError(host + " is not health, try to send other hsm.");
                    throw new TAException(host + " is not health, try to send other hsm.");
                }
            } catch (TAException e) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                // Health is checked again here only to choose the log message.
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
                // or a throw, null is returned.
                for (int i = 0; i < this.hsms.length; i++) {
                    if (hsms[num].isHealthy()) {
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
                                        + " failed, now date is " + df.format(new Date()) + ".", new Object[]{});
                                throw new TAException(ex,"send to new host " + host
                                        + " failed, now date is " + df.format(new Date()) + ".");
                            }
                        }
                    }

                }
                return result;
            }
        }
    }

    /**
     * Maps a point from 0 to 99 to a device index through weight intervals. Each map key is an
     * interval's upper bound, and 0 is prepended as the first lower bound. With keys 30 and 100,
     * the first host takes 0 to 29 and the second takes 30 to 100; only the last interval includes
     * its upper bound. The intervals are contiguous only if the map yields its keys in ascending
     * order.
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
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry) iterator.next();

            weightList.add(entry.getKey());
            hostNoList.add(entry.getValue());
        }

        int num = 0;
        // With a single host, index 0 is returned without a lookup.
        if (hostNoList.size() != 1) {
            for (int i = 0; i < weightList.size() - 1; i++) {
                if (cuid >= weightList.get(i) && ((i == weightList.size() - 2
                        && cuid <= weightList.get(i + 1)) || cuid < weightList.get(i + 1))) {
                    for (int j = 0; j < this.hsms.length; j++) {
                        // The host number is matched against hsmNO. If no interval matches, or no
                        // device has that number, the result stays 0.
                        if (hostNoList.get(i).equals(this.hsms[j].hsmNO)) {
                            /** 更新num **/
                            num = j;
                            break;
                        }
                    }
                }
            }
        }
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
            return data % this.hsms.length;
        }
        // Round-robin step: with three devices, 0 becomes 1, 1 becomes 2 and 2 wraps to 0.
        if (currentNum >= this.hsms.length - 1) {
            return 0;
        } else {
            return currentNum + 1;
        }
    }

    /**
     * Same flow as the hostName variant, but the device comes from getDeviceNo() with no host
     * preference.
     */
    public byte[] buffSwapForKms(String preCmd, String cmdContent) throws TAException {
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        int num = getDeviceNo();

        byte[] ret = null;
        /** when gets a available device **/
        if (num >= 0 && num <= hsms.length) {
            try {

                /** 加密机KMS请求参数 **/
                StringBuffer sb = new StringBuffer();
                sb.append(preCmd).append("|").append(hsms[num].getKmsAppId()).append("|").append(hsms[num].getKmsAk())
                        .append("|").append(hsms[num].getKmsHmacAlgorithm()).append("|");
                // The same request layout applies, with the signature field left empty when the
                // validate type is "0".
                if (!"0".equals(hsms[num].getKmsValidateType())) {
                    if (hsms[num].getKmsHmacAlgorithm().toLowerCase().contains("hmac")) {
                        // preCmd needs at least four '|'-separated fields. The fourth is the
                        // charset.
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

                ret = hsms[num].buffSwap(sb.toString().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", new Object[] { num,
                        hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString())});
                ret = null;
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",
                    new Object[] { hsms == null ? 0 : hsms.length, num }), new Object[0]);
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

        // Retries until a reply of at least 4 bytes arrives, or until more than RETRY_TIME seconds
        // have passed since the first attempt. There is no pause between attempts.
        while (true) {
            if (ret == null || ret.length < 4) {
                Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
                d2 = new Date();
                if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                    Logger.appendWarn(
                            "Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode()
                                    + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(),
                            String.format("Timeout when select device."));
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."),
                            new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                            String.format("Timeout when select device."));
                }
            } else {
                break;
            }

            num = getDeviceNo();
            if (num < 0) {
                Logger.appendWarn(String.format("Length fo DeviceList <%d>, No Device Can Use, retrying again…………",
                        new Object[] { hsms == null ? 0 : hsms.length }));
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

                // On retry, the signature is appended whatever the validate type.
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
                sb.append("|").append(cmdContent);

                ret = hsms[num].buffSwap(sb.toString().getBytes());
                if (null != ret && ret.length >= 4) {
                    Logger.appendWarn("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                    Logger.appendError("Retry succeed and end retry, now date is " + df.format(new Date())
                            + "  and cost time is " + ((new Date().getTime() - d1.getTime()) / 1000) + "s.");
                }
            } catch (TAException e) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.",
                        new Object[] { num, hsms == null ? "" : (hsms.length <= num ? "" : hsms[num].toString()) });
                ret = null;
            }
        }

        // ret is non-null here, because the loop only breaks on a reply of at least 4 bytes.
        Logger.appendDebug("MessageLength[%d] return from HSM", new Object[] { ret.length });
        return ret;
    }
}
