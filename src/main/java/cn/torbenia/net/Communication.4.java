package cn.torbenia.net;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.encoders.MACUtils;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Communication {
    protected HsmDriver[] hsms;
    /**
     * Seconds the retry loop in buffSwapForSignServer may run before it throws.
     */
    private static int RETRY_TIME = 6;
    private int initType = 0;

    /**
     * Holds one host's reply, labeled by host and port, for the calls that may talk to several
     * hosts.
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

    public ArrayList<Ret> buffSwapForSignServerToAllOrPrimary(String preCmd, String cmdContent) throws TAException {

        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            // Element 0 is used as the host and element 1 as the port. Only the primary host is
            // contacted in this mode.
            List<Object> ipAndPort = getPrimaryHost();
            if (ipAndPort.size() > 0) {
                ArrayList<Ret> result = new ArrayList<Ret>();
                byte[] thisBytes = null;
                try {
                    ArrayList<byte[]> tempResult = buffSwapForSignServer((String) ipAndPort.get(0), preCmd, cmdContent);
                    thisBytes = tempResult.get(0);
                    if (thisBytes != null) {
                        Ret ret = new Ret();
                        ret.setName("host:" + "" + ipAndPort.get(0) + " port:" + ipAndPort.get(1));
                        ret.setHsmReturn(thisBytes);
                        result.add(ret);
                    } else {
                        Logger.appendError("message of hsmReturn is null");
                        throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
                    }
                } catch (TAException te) {
                    Ret ret = new Ret();
                    ret.setName("host:" + "" + ipAndPort.get(0) + " port:" + ipAndPort.get(1));
                    byte[] code = new byte[4];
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
     * Sends preCmd|appName|HMAC|cmdContent to the device chosen for host. Returns a two-entry
     * list: [0] is the device reply and [1] is the bytes of that device's sign key. Returns null
     * without sending when Strings.isNull flags either input.
     */
    public ArrayList<byte[]> buffSwapForSignServer(String host, String preCmd, String cmdContent) throws TAException {
        ArrayList<byte[]> ret = null;
        if (Strings.isNull(preCmd) || Strings.isNull(cmdContent)) {
            return null;
        }
        int num = getDeviceNo(host);
        ret = new ArrayList<byte[]>();
        if (num < 0 || num > hsms.length) {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.", hsms == null ? 0 : hsms.length, num));
            ret = null;
        } else {
            try {
                StringBuffer sb = new StringBuffer();
                // When the device has no sign key, the HMAC field is left empty rather than
                // dropped, so the message always has four fields.
                sb.append(preCmd).append("|").append(hsms[num].getSignAppName()).append("|").append("".equals(hsms[num].getSignSignKey()) ? "" : MACUtils.getHmac(cmdContent, hsms[num].getSignSignKey())).append("|").append(cmdContent);
                ret.add(0, hsms[num].buffSwap(sb.toString().getBytes()));
                ret.add(1, hsms[num].getSignSignKey().getBytes());
            } catch (TAException e) {
                Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms == null ? "" : hsms.length <= num ? "" : hsms[num].toString());
                ret = null;
            }
        }

        // The timeout clock starts after the first attempt, so the time that attempt took does not
        // count toward RETRY_TIME.
        Date d1 = new Date();
        Date d2 = null;
        SimpleDateFormat df = null;
        // A reply shorter than 4 bytes counts as a failure, the same as no reply.
        if (ret == null || ret.get(0).length < 4) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendWarn("First BufferSwap Failed,Start Retry Now………………Start date is " + df.format(new Date()));
            Logger.appendError("First BufferSwap Failed,Start Retry Now………………Start date is " + df.format(new Date()));
        }
        // df is set only when the first attempt failed, which is also the only way into this loop.
        // There is no pause between tries. While no device is free, getDeviceNo is polled
        // continuously until RETRY_TIME runs out.
        while (ret == null || ret.get(0).length < 4) {
            Logger.appendWarn("Retry get usable device, date is " + df.format(new Date()));
            d2 = new Date();
            // Elapsed time is measured in fractional seconds. With RETRY_TIME at 6, a try that
            // starts at 6.001 s throws.
            if ((d2.getTime() - d1.getTime()) / 1000.0 > RETRY_TIME) {
                Logger.appendWarn("Retry failed, Error Code = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode() + ", Error Msg = " + ErrorCodes.FRMERR_SOCKET_NODEVICE.getDescribe(), String.format("Timeout when select device."));
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
                throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
            }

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
                if (null != ret && ret.get(0).length >= 4) {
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
     * In least-one-success mode a failed device is only logged, so the other devices can still
     * start. In any other mode the failure aborts initialization.
     */
    protected void initHsmDriver(Map<String, Object> tempArgument, HsmDriver hsm) throws TAException {
        try {
            hsm.initalize(tempArgument);
        } catch (TAException e) {
            if (this.initType == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                Logger.appendError("hsm.init :<%s> error.", "host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port") + ",socketProtocol:" + tempArgument.get("socketProtocol"));
            } else {
                // The SF build keeps error codes found in its list unchanged. Any other code is
                // wrapped as FRMERR_SOCKET_NODEVICE, with the original exception as its cause.
                if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION) {
                    if (TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())) {
                        Logger.appendError(ErrorCodes.getInstance(e.getErrorCode()), "Init <%s> error,caused by <%s>", "host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port"), e);
                        throw e;
                    } else {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init <%s> error,caused by <%s>", "host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port"), e);
                        throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port") + ".");
                    }
                } else {
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init <%s> error,caused by <%s>", "host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port"), e);
                    throw new TAException(e, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + tempArgument.get("host") + ",port:" + tempArgument.get("port") + ".");
                }
            }
        }
    }
}
