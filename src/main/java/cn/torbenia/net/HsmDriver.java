/*
 * Keeps a pool of sockets to one device at host:port and exchanges framed binary commands over
 * them. An initalize overload opens linkNum sockets, adds each to q only after a heartbeat round
 * trip succeeds, reads the device serial through buffSwap, then runs a first heartBeat and can
 * start a daemon thread that beats again every interval. buffSwap takes the oldest free socket,
 * writes the packageSendMsg output, reads a length-prefixed or HTTP reply and puts the socket
 * back. Subclasses define the wire format through the abstract package and parse methods, and
 * static flags in TACryptConst pick version-specific branches for every instance at once.
 */
package cn.torbenia.net;

import cn.torbenia.VERSION;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Utils;
import cn.torbenia.logger.Logger;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import cn.torbenia.net.ali.HsmClusterListInfo;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public abstract class HsmDriver implements Runnable {
    /**
     * Filled by setSerial from the device's reply to packageGetSerial; finalize resets it to null,
     * and getSerial then tries to fetch it again.
     */
    public String serial;
    public String model;
    private String host;
    private int port;
    protected int connTimeout;
    protected int readTimeout;
    protected int linkNum;
    protected int maxParallel;
    protected String protocol;
    protected String cipherSuites;
    protected String hsmNO;
    /**
     * Bytes placed between the length head and the command by getSendMsg; only the first
     * msgHeadLength bytes are copied, so the array must be non-null and hold at least that many
     * bytes.
     */
    public byte[] msgHead;
    public byte[] msgTail;
    public short msgHeadLength;
    public short msgTailLength;
    /**
     * Number of bytes buffRead reads as the length head of a non-HTTP reply before asking
     * parseRspLength for the body length; stays 2 unless a constructor passes another size.
     */
    protected short lengthHeadSize = 2;
    /**
     * Set true by every initalize whose linkNum is nonzero; toString prints linkNum negated while
     * it is true.
     */
    private boolean ifLockNum = false;
    /**
     * Set by setEncodeType, which turns negatives into 0, or by getArguments from a Short value
     * under IS_ALI_BASLIB_VERSION.
     */
    public short encodeType = 0;
    /**
     * Command built by packageHeartbeat and rebuilt on each sendHeartBeatAfterCreateSocket call;
     * the heartbeat paths treat null or empty as no heartbeat at all and mark the socket valid
     * without any I/O.
     */
    private byte[] heartbeatPackage;
    public Logger log;

    /**
     * The monitor loop in run continues while this is false; finalize sets it true, which ends the
     * loop after the current wait, and each fully successful initalize sets it back to false.
     */
    private boolean isExist = false;
    protected String keyStorePWD;

    /**
     * Sixty-four characters (upper and lower case letters, digits, '+' and '/') from which
     * setMsgHead(int) and setMsgTail(int) pick random head and tail bytes.
     */
    private static final char[] charTable = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "+/").toCharArray();

    /**
     * Handed to every new TSocket by getNewSocket; set from the argument map, the ten-argument
     * initalize, or copied from another driver.
     */
    private KeyManager[] KeyManagers = null;
    private TrustManager[] TrustManagers = null;
    /**
     * Pool of idle sockets: getSocket removes from index 0 and putSocket appends, so sockets are
     * reused oldest first. It stays null when no initalize has created it, and getSocket then
     * fails at once.
     */
    protected TAVector<TSocket> q = null;

    /**
     * Result of the latest heartBeat, returned by isHealthy; heartBeat writes it inside a block
     * synchronized on this field.
     */
    private Boolean status = true;
    private boolean ifHeart = true;
    private static final int minSleepmillisWhenGetSocket = 10;

    /*签名服务及KMS相关*/
    public String signAppName;
    public String signSignKey;
    /**
     * Each KMS default equals its own key name, and getArguments restores that default whenever
     * the map lacks a String value for the key.
     */
    public String kmsAppId = "appId";
    public String kmsAk = "ak";
    public String kmsSk = "sk";
    public String kmsProtocolType = "protocolType";
    public String kmsValidateType = "validateType";
    public String kmsHmacAlgorithm = "hmacAlgorithm";
    /**
     * Device run state used only when TACryptConst.ALL_WAITING_TIMES is positive; heartBeat moves
     * it between HSM_RUNNING, HSM_OFF_LINE and HSM_WAITING from the parsed heartbeat fields.
     */
    private int runStatus = 1;
    /**
     * Time taken from the heartbeat's onlineTime on entering HSM_WAITING; heartBeat counts
     * ALL_WAITING_TIMES milliseconds from it before going back to HSM_RUNNING.
     */
    private long startWaitingTimes = 0;
    /**
     * False after a failed heartbeat parse; when the next beat succeeds while it is false,
     * heartBeat first sends the packageClearAll command.
     */
    private boolean lastHSMStatus = true;

    /**
     * 设置指令长度字段区大小.
     *
     * @param model          设备型号
     * @param log            日志记录类
     * @param lengthHeadSize 长度头字节数
     */
    @Deprecated
    public HsmDriver(String model, Logger log, short lengthHeadSize) {
        this.model = model;
        // A null logger falls back to the shared Logger.getInstance(); the two-argument
        // constructor does no such fallback.
        if (log != null) {
            this.log = log;
        } else {
            this.log = Logger.getInstance();
        }
        // Sets how many bytes buffRead reads before the reply body on non-HTTP sockets, so it must
        // match what parseRspLength expects.
        this.lengthHeadSize = lengthHeadSize;
    }

    /**
     * @param model          设备型号
     * @param lengthHeadSize 长度头字节数
     */
    public HsmDriver(String model, short lengthHeadSize) {
        // This constructor leaves log unset, so it stays null unless assigned later;
        // startStatusCheck passes that value to DeadThreadWacther.getInstance.
        this.model = model;
        this.lengthHeadSize = lengthHeadSize;
    }

    @Deprecated
    public HsmDriver(String model, Logger log) {
        this.model = model;
        if (log != null) {
            this.log = log;
        } else {
            this.log = Logger.getInstance();
        }
        // The logger constructor always uses a two-byte length head.
        this.lengthHeadSize = 2;
    }

    /**
     * 使用指定参数初始化加密机连接池.
     * linkNum为负数时取其绝对值.
     *
     * @param host           加密机IP地址
     * @param port           加密机端口
     * @param socketProtocol 连接协议
     * @param cipherSuites   密钥套件
     * @param timeout        连接及读超时参数
     * @param linkNum        连接数
     * @param ifHeart        为"yes"时启动单独的线程发送heartbeat
     * @throws TAException 初始化不能成功
     */
    public void initalize(String host, int port, String socketProtocol, String cipherSuites,
                          int timeout, int linkNum, String ifHeart) throws TAException {

        //Validate IP
        try {
            // Resolves host only to check it; an unknown host is logged and thrown as
            // FRMERR_SOCKET_SERVERPORT before any field changes, whereas the ten-argument overload
            // only logs this case.
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Logger.appendError(e, "Cannot find host [" + host + "].", ErrorCodes.FRMERR_SOCKET_SERVERPORT);
            throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host + "].");
        }

        this.host = host;
        this.port = port;
        this.protocol = socketProtocol;
        this.cipherSuites = cipherSuites;
        // One timeout value serves as both the connect timeout and the read timeout, and buffSwap
        // later uses readTimeout as its wait for a free socket.
        this.connTimeout = timeout;
        this.readTimeout = timeout;
        this.linkNum = linkNum;
        // Only "yes", in any letter case, enables the monitor thread; any other text disables it,
        // and a null argument throws NullPointerException here.
        this.ifHeart = ifHeart.equalsIgnoreCase("yes");

        // A positive and a negative linkNum both give a pool sized to the magnitude, for example
        // -4 gives linkNum 4 and a pool of 4; zero leaves q as it was, so the fill loop and the
        // pool work in finally are skipped when q is null.
        if (this.linkNum > 0) {
            this.ifLockNum = true;
            q = new TAVector<TSocket>(this.linkNum);
        } else if (this.linkNum < 0) {
            this.linkNum *= -1;
            this.ifLockNum = true;
            q = new TAVector<TSocket>(this.linkNum);
        }


        TSocket s = null;
        try {
            // Each pass opens one socket, and sendHeartBeatAfterCreateSocket adds it to q only
            // when its heartbeat reply parses; any failure throws out of the loop, leaving the
            // sockets added so far in q.
            while (q != null && q.size() < this.linkNum) {
                s = getNewSocket();
                sendHeartBeatAfterCreateSocket(s);
            }
            // setSerial borrows a pooled socket through buffSwap, so it has to run after the fill
            // loop has put at least one socket in q.
            setSerial();
            isExist = false;

        } catch (TAException e1) {
            // Under INIT_TYPE_ALL_SUCCESS one failed socket tears the driver down: finalize closes
            // the pooled sockets and clears the fields, and q becomes null so finally starts
            // neither a beat nor the monitor.
            if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_ALL_SUCCESS) {
                this.finalize();
                q = null;
            }
            // In the IS_SF_VERSION build, error codes listed in SF_ERROR_CODE_LIST are rethrown
            // unchanged so callers see the device code; every other failure is wrapped as
            // FRMERR_SOCKET.
            if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e1.getErrorCode())) {
                Logger.appendError(e1, e1.getMessage(), ErrorCodes.getInstance(e1.getErrorCode()));
                throw e1;
            }
            Logger.appendError(e1, "CreateSocket Failed.", ErrorCodes.FRMERR_SOCKET);
            throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed.");
        } finally {
            // finally runs after success and after failure, logging the security provider and the
            // TLS suites of the last socket that was created.
            if (TSocket.pvd != null) {
                Logger.appendDebug("Using provider <%s>", TSocket.pvd.getInfo());
            }

            if (s != null && s.tlsSuite != null) {
                Logger.appendDebug("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
                for (String str : s.tlsSuite) {
                    Logger.appendDebug(str);
                }
            }
            if (q != null) {
                // Under INIT_TYPE_LEAST_ONE_SUCCESS an empty pool gets repairCount set to linkNum,
                // so the heartBeat below and later beats try to open the full set of sockets again
                // through repairSockets.
                if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                    if (q.isEmpty()) {
                        q.repairCount.set(this.linkNum);
                    }
                }
                // The first beat runs on the calling thread before the monitor starts, so
                // isHealthy already reflects the pool when initalize returns or throws.
                heartBeat();
                if (this.ifHeart) {
                    startStatusCheck();
                }
            }
        }
    }

    private URL url = null;
    private String httpMethod;
    private String ConnectionType;
    private int timeoutConn;
    private int timeoutSo;
    private String charset;

    public void initSignService(URL url, String method, String ConnectionType, int timeoutConn, int timeoutSo,
                                String charset) {
        // Stores the settings used by Execute; nothing connects here, and a null charset becomes
        // UTF-8.
        this.url = url;
        this.httpMethod = method;
        this.ConnectionType = ConnectionType;
        this.timeoutConn = timeoutConn;
        this.timeoutSo = timeoutSo;
        this.charset = charset;
        if (this.charset == null) {
            this.charset = "UTF-8";
        }
    }

    /**
     * Reads the argument map into fields by checking each value's type with instanceof, so for
     * example a port given as a Long or a String counts as missing. A missing host or port and an
     * unresolvable host are only logged, never thrown, so the driver keeps its earlier values and
     * the problem surfaces when getNewSocket connects.
     */
    private void getArguments(Map<String, Object> arguments) throws TAException {
        Object arg = arguments.get("host");
        if (!(arg instanceof String)) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find argument [host].");
        } else {
            host = (String) arg;
        }

        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find host [" + host + "].", e);
        }

        arg = arguments.get("port");
        if (!(arg instanceof Integer)) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find argument [port].");
        } else {
            port = (Integer) arg;
        }

        arg = arguments.get("sysname");
        if (!(arg instanceof String)) {
            // Missing sign-service values default to their own key names, in the same way as the
            // KMS fields below.
            signAppName = "sysname";
        } else {
            signAppName = (String) arg;
        }

        arg = arguments.get("signkey");
        if (!(arg instanceof String)) {
            signSignKey = "signkey";
        } else {
            signSignKey = (String) arg;
        }

        arg = arguments.get("appId");
        if (!(arg instanceof String)) {
            kmsAppId = "appId";
        } else {
            kmsAppId = (String) arg;
        }

        arg = arguments.get("ak");
        if (!(arg instanceof String)) {
            kmsAk = "ak";
        } else {
            kmsAk = (String) arg;
        }

        arg = arguments.get("sk");
        if (!(arg instanceof String)) {
            kmsSk = "sk";
        } else {
            kmsSk = (String) arg;
        }

        arg = arguments.get("validateType");
        if (!(arg instanceof String)) {
            kmsValidateType = "validateType";
        } else {
            kmsValidateType = (String) arg;
        }

        arg = arguments.get("hmacAlgorithm");
        if (!(arg instanceof String)) {
            kmsHmacAlgorithm = "hmacAlgorithm";
        } else {
            kmsHmacAlgorithm = (String) arg;
        }

        // A null value, a String other than "yes" in any case, a Boolean, or any other type: null
        // and every unrecognised type end up as true, a String gives true only for "yes", and a
        // Boolean is used as given.
        arg = arguments.get("ifHeart");
        if (arg == null) {
            ifHeart = true;
        }

        if (arg instanceof String) {
            ifHeart = ((String) arg).equalsIgnoreCase("yes");
        } else if (arg instanceof Boolean) {
            ifHeart = (Boolean) arg;
        } else {
            ifHeart = true;
        }

        arg = arguments.get("socketProtocol");
        if (!(arg instanceof String)) {
            // With no String under socketProtocol the protocol is plain "TCP"; cipherSuites,
            // below, keeps its previous value when absent.
            protocol = "TCP";
        } else {
            protocol = (String) arg;
        }

        arg = arguments.get("cipherSuites");
        if ((arg instanceof String)) {
            cipherSuites = (String) arg;
        }

        arg = arguments.get("connTimeout");
        if (!(arg instanceof Integer)) {
            // Each timeout that is missing or not an Integer takes Communication.DefaultTimeout on
            // its own, so the two can differ.
            connTimeout = Communication.DefaultTimeout;
        } else {
            connTimeout = (Integer) arg;
        }

        arg = arguments.get("readTimeout");
        if (!(arg instanceof Integer)) {
            readTimeout = Communication.DefaultTimeout;
        } else {
            readTimeout = (Integer) arg;
        }

        arg = arguments.get("linkNum");
        if (!(arg instanceof Integer)) {
            linkNum = Communication.DefaultLinkNum;
        } else {
            linkNum = (Integer) arg;
        }

        arg = arguments.get("ifStaticLinkNum");
        if (!(arg instanceof Boolean)) {
            // A missing or non-Boolean ifStaticLinkNum counts as true, and initalize(Map) sets
            // ifLockNum true anyway whenever linkNum is nonzero.
            ifLockNum = true;
        } else {
            ifLockNum = (Boolean) arg;
        }

        arg = arguments.get("maxParallel");
        if (!(arg instanceof Integer)) {
            maxParallel = Communication.DefaultMaxParallel;
        } else {
            maxParallel = (Integer) arg;
        }
        arg = arguments.get("argKeyManagers");
        // Key and trust managers change only when the value is an array of the matching type;
        // otherwise the previous arrays stay.
        if ((arg instanceof KeyManager[])) {
            KeyManagers = (KeyManager[]) arg;
        }
        arg = arguments.get("argTrustManagers");
        if ((arg instanceof TrustManager[])) {
            TrustManagers = (TrustManager[]) arg;
        }
        // Framing options are read only in the IS_ALI_BASLIB_VERSION build, in this order: a
        // String msgHead sets bytes and length, and a later Short msgHeadLength replaces them with
        // that many random bytes, because the Short unboxes and widens to the setMsgHead(int)
        // overload.
        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            arg = arguments.get("encodeType");
            if ((arg instanceof Short)) {
                encodeType = (Short) arg;
            }
            arg = arguments.get("msgHead");
            if ((arg instanceof String)) {
                setMsgHead((String) arg);
            }
            arg = arguments.get("msgTail");
            if ((arg instanceof String)) {
                setMsgTail((String) arg);
            }
            arg = arguments.get("msgHeadLength");
            if ((arg instanceof Short)) {
                setMsgHead((Short) arg);
            }
            arg = arguments.get("msgTailLength");
            if ((arg instanceof Short)) {
                setMsgTail((Short) arg);
            }
        }
    }

    /**
     * 按指定地址初始化加密机连接池.
     * <h2>以下属性取自hsmDriver对应属性</h2>
     * <li>protocol</li>
     * <li>cipherSuites</li>
     * <li>keyManagers </li>
     * <li>trustManagers</li>
     * <li>ifHeart</li>
     * <li>kmsProtocolType</li>
     * <li>ifLockNum</li>
     * <li>msgHead / msgTail</li>
     */
    public TAVector<TSocket> initalize(String host, int port, int timeout, int linkNum,
                                       HsmDriver hsmDriver, String signAppName, String signSignKey,
                                       String kmsAppId, String kmsAk, String kmsSk, String kmsValidateType,
                                       String kmsHmacAlgorithm, String hsmModel) throws TAException {

        // Builds a pool to a different address that reuses hsmDriver's transport, TLS managers,
        // heartbeat switch, lock flag, KMS protocol type and framing, while the sign and other KMS
        // values come from the arguments. maxParallel is set equal to linkNum.
        this.host = host;
        this.port = port;
        this.readTimeout = timeout;
        this.connTimeout = timeout;
        this.linkNum = linkNum;
        this.protocol = hsmDriver.protocol;
        this.cipherSuites = hsmDriver.cipherSuites;
        this.KeyManagers = hsmDriver.KeyManagers;
        this.TrustManagers = hsmDriver.TrustManagers;
        this.maxParallel = linkNum;
        this.ifHeart = hsmDriver.ifHeart;//使用原加密机参数

        /* 签名服务及KMS属性*/
        this.signAppName = signAppName;
        this.signSignKey = signSignKey;
        this.kmsAppId = kmsAppId;
        this.kmsAk = kmsAk;
        this.kmsSk = kmsSk;
        this.kmsProtocolType = hsmDriver.kmsProtocolType;
        this.kmsValidateType = kmsValidateType;
        this.kmsHmacAlgorithm = kmsHmacAlgorithm;
        this.ifLockNum = hsmDriver.ifLockNum;
        // The pool is always created here, unlike the other overloads, so the fill loop runs even
        // for linkNum zero and simply adds nothing.
        this.q = new TAVector<TSocket>(linkNum);
        // Plain reference assignment, so both drivers share the same head and tail arrays.
        this.msgHead = hsmDriver.msgHead;
        this.msgHeadLength = hsmDriver.msgHeadLength;
        this.msgTail = hsmDriver.msgTail;
        this.msgTailLength = hsmDriver.msgTailLength;

        TSocket s = null;
        try {
            // The heartbeat package is set before the loop; sendHeartBeatAfterCreateSocket rebuilds
            // it for every socket anyway.
            this.heartbeatPackage = packageHeartbeat();
            while (q != null && q.size() < linkNum) {
                s = getNewSocket();
                sendHeartBeatAfterCreateSocket(s);
            }
            setSerial();
            isExist = false;
        } catch (TAException e1) {
            if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_ALL_SUCCESS) {
                this.finalize();
                q = null;
            }
            if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e1.getErrorCode())) {
                Logger.appendError(e1, e1.getMessage(), ErrorCodes.getInstance(e1.getErrorCode()));
                throw e1;
            }
            Logger.appendError(e1, "CreateSocket Failed.", ErrorCodes.FRMERR_SOCKET);
            throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed.");
        } finally {
            if (TSocket.pvd != null) {
                Logger.appendDebug("Using provider <%s>", TSocket.pvd.getInfo());
            }

            if (s != null && s.tlsSuite != null) {
                Logger.appendDebug("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
                for (String str : s.tlsSuite) {
                    Logger.appendDebug(str);
                }
            }
            if (q != null) {
                if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                    if (q.isEmpty()) {
                        q.repairCount.set(this.linkNum);
                    }
                }
                heartBeat();
                if (this.ifHeart) {
                    startStatusCheck();
                }
            }
        }
        // Reached only after a full success, because every failure path in the catch block throws.
        return q;
    }

    /**
     * 发送心跳包 , 并把Socket放到池里
     */
    private void sendHeartBeatAfterCreateSocket(TSocket s) throws TAException {
        // The heartbeat command is rebuilt for every new socket and framed with packageSendMsg; a
        // failed write or read throws with the command in hex.
        heartbeatPackage = packageHeartbeat();
        byte[] sendmsg = packageSendMsg(heartbeatPackage);
        byte[] response = null;
        try {
            buffWrite(s, sendmsg);
            response = buffRead(s);
        } catch (Exception e1) {
            Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
            throw new TAException(e1, "socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
        }
        try {
            // A null reply skips unwrapping and is passed as null to parseHeartbeat.
            if (response != null)
                response = parseRspMsg(response);
        } catch (Exception e1) {
            Logger.appendError(e1, "socket <%s> is abnormal, response of heartbeat<%s>",
                    s.toString(), Forms.byteToHexString(response));
            throw new TAException(e1, "socket <%s> is abnormal, response of heartbeat<%s>",
                    s.toString(), Forms.byteToHexString(response));
        }
        // The success branch at the end is the only place a new socket joins q, so every pooled
        // socket has passed one heartbeat round trip.
        if (!parseHeartbeat(response)) {
            if (TACryptConst.VERSION != TACryptConst.IS_SF_VERSION) {
                Logger.appendError("socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
                throw new TAException("socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
            } else {
                // In the IS_SF_VERSION build a missing reply, or one of two bytes or fewer, has no
                // room for an error code and is reported as FRMERR_SOCKET_NODEVICE.
                if (null == response || response.length <= 2) {
                    Logger.appendError("socket <%s> response <%s> abnormal.",
                            s.toString(), Forms.byteToHexString(response));
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "send heart beat failed:host[" + host + "] port[" + port + "].");
                }
                // The last two reply bytes hold the device error code. If the first byte is
                // positive they are read as two ASCII decimal digits, for example '1','2' gives
                // 12; otherwise they go through Forms.byteToHexString and are parsed base 16, so
                // hex text "000A" gives 10. Bytes 0x80 to 0xFF are negative in Java and take the
                // hex branch.
                byte[] errCode = new byte[2];
                System.arraycopy(response, response.length - 2, errCode, 0, errCode.length);
                int errorCode = -1;
                if (errCode[0] > 0) {
                    errorCode = Integer.parseInt(new String(errCode));
                } else {
                    errorCode = Integer.parseInt(Forms.byteToHexString(errCode), 16);
                }
                // A code outside SF_ERROR_CODE_LIST fails the beat as in the other versions.
                if (TACryptConst.SF_ERROR_CODE_LIST.contains(errorCode)) {
                    Logger.appendError(ErrorCodes.getInstance(errorCode), "socket <%s> response <%s> abnormal.",
                            s.toString(), Forms.byteToHexString(response));
                    throw new TAException(ErrorCodes.getInstance(errorCode), "send heart beat failed:host[" + host + "] port[" + port + "].");
                }
                Logger.appendError("socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
                throw new TAException("socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
            }
        } else {
            q.addElement(s);
        }
    }

    /**
     * Chooses the branch in aliHeartBeat: true sends the cluster-list query, false sends the
     * ordinary heartbeat.
     */
    private boolean isPrimary = false; //默认为非主地址
    protected int totalLinkNum = 0;

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    /**
     * Created on the first successful primary beat in aliHeartBeat and refreshed on each later
     * one.
     */
    protected HsmClusterListInfo hsmClusterListInfo = null;

    /**
     * 设置数据包头
     *
     * @param msgHead 包头内容, 不改变msgHeadLength
     */
    public void setMsgHead(byte[] msgHead) {
        // Because msgHeadLength does not change here, getSendMsg copies only that many bytes: a
        // longer array is cut short, and a shorter one makes System.arraycopy throw
        // IndexOutOfBoundsException.
        this.msgHead = msgHead;
    }

    /**
     * 设置数据包尾
     *
     * @param msgTail 包尾内容, 不改变msgTailLength
     */
    public void setMsgTail(byte[] msgTail) {
        // Same rule as setMsgHead(byte[]): getSendMsg copies msgTailLength bytes from this array.
        this.msgTail = msgTail;
    }

    /**
     * Reads the argument map without building a pool, opens one socket, sends the cluster-list
     * query, and turns the bytes from getClusterListInfo into text with the platform default
     * charset.
     */
    public String initAndGetClusterList(Map<String, Object> arguments) throws TAException {
        //解析参数
        getArguments(arguments);
        TSocket s = getNewSocket();
        return new String(sendGetClusterListAfterCreateSocket(s));
    }

    /**
     * 发送获取集群信息指令, 完成后关闭Socket
     */
    private byte[] sendGetClusterListAfterCreateSocket(TSocket s) throws TAException {
        // The socket is closed right after the read, and in the catch on failure, so this path
        // never returns it to q.
        byte[] msg = packageGetClusterList();
        byte[] sendmsg = packageSendMsg(msg);
        byte[] response = null;
        try {
            buffWrite(s, sendmsg);
            response = buffRead(s);
            s.close();
        } catch (Exception e1) {
            s.close();
            Logger.appendError(e1, "[getClusterList]socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
            throw new TAException(e1, "[getClusterList]socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
        }
        try {
            if (response != null)
                response = parseRspMsg(response);
        } catch (Exception e1) {
            Logger.appendError(e1, "[getClusterList]socket <%s> is abnormal, response of heartbeat<%s>",
                    s.toString(), Forms.byteToHexString(response));
            throw new TAException(e1, "[getClusterList]socket <%s> is abnormal, response of heartbeat<%s>",
                    s.toString(), Forms.byteToHexString(response));
        }
        // Non-SF builds throw on a rejected reply; in the SF build a short reply or a listed error
        // code throws, while any other code falls through to getClusterListInfo.
        if (!parseGetClusterList(response)) {
            if (TACryptConst.VERSION != TACryptConst.IS_SF_VERSION) {
                Logger.appendError("[getClusterList]socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
                throw new TAException("[getClusterList]socket <%s> response <%s> abnormal.",
                        s.toString(), Forms.byteToHexString(response));
            } else {
                if (null == response || response.length <= 2) {
                    Logger.appendError("[getClusterList]socket <%s> response <%s> abnormal.",
                            s.toString(), Forms.byteToHexString(response));
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "[getClusterList]send heart beat failed:host[" + host + "] port[" + port + "].");
                }

                byte[] errCode = new byte[2];
                System.arraycopy(response, response.length - 2, errCode, 0, errCode.length);
                int errorCode = -1;
                if (errCode[0] > 0) {
                    errorCode = Integer.parseInt(new String(errCode));
                } else {
                    errorCode = Integer.parseInt(Forms.byteToHexString(errCode), 16);
                }
                if (TACryptConst.SF_ERROR_CODE_LIST.contains(errorCode)) {
                    s.close();
                    Logger.appendError(ErrorCodes.getInstance(errorCode), "[getClusterList]socket <%s> response <%s> abnormal.",
                            s.toString(), Forms.byteToHexString(response));
                    throw new TAException(ErrorCodes.getInstance(errorCode), "[getClusterList]send heart beat failed:host[" + host + "] port[" + port + "].");
                }
            }
        }
        return getClusterListInfo(response);
    }

    /**
     * Heartbeat used in IS_ALI_BASLIB_VERSION builds. In both branches an empty command marks the
     * socket valid with no I/O, an already invalid socket returns at once (heartBeat then leaves
     * it out of q), and a failed exchange or parse marks it invalid and puts it back in q.
     */
    private void aliHeartBeat(TSocket s) {
        if (isPrimary) {
            byte[] msg = packageGetClusterList();
            if (msg == null || msg.length == 0) {
                s.setValid();
                return;
            }
            if (!s.getStatus()) {
                return;
            }
            byte[] response = null;
            byte[] sendmsg = packageSendMsg(msg);
            try {
                buffWrite(s, sendmsg);
                response = buffRead(s);
            } catch (Exception e1) {
                Logger.appendError(e1, "[ali]socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
                s.setInvalid();
            }

            try {
                if (response != null)
                    response = parseRspMsg(response);
            } catch (Exception e1) {
                Logger.appendError(e1, "[ali]socket <%s> is abnormal, response of heartbeat<%s>",
                        s.toString(), Forms.byteToHexString(response));
                // A reply that fails to unwrap is treated as no reply, so parseGetClusterList
                // receives null.
                response = null;
            }
            if (!parseGetClusterList(response)) {
                s.setInvalid();
                Logger.appendError("[ali]socket <%s> response <%s> abnormal", s.toString(), Forms.byteToHexString(response));
                putSocket(s);
            } else {
                s.setValid();
                // A good reply records this host as the current master and turns the JSON array
                // under "clusterList" into HsmNode entries; a reply without that array leaves the
                // node list unset.
                if (null != response && response.length > 0) {
                    if (null == hsmClusterListInfo) {
                        hsmClusterListInfo = new HsmClusterListInfo();
                    }
                    hsmClusterListInfo.setCurrentMasterHost(host);
                    HsmNodeList hsmNodeList = new HsmNodeList();
                    String hsmJsonInfo = new String(response);
                    // The unwrapped reply is decoded with the platform default charset before JSON
                    // parsing.
                    JSONObject jsonObject = JSONObject.parseObject(hsmJsonInfo);
                    //读取子节点信息
                    JSONArray node = jsonObject.getJSONArray("clusterList");
                    //操作hsmClusterListInfo
                    if (node != null) {
                        List<HsmNode> secondaryNodes = node.toJavaList(HsmNode.class);
                        hsmNodeList.setNodeList(secondaryNodes);
                    }
                    // srcHsmData holds the string that Utils.createLinkString builds from the node
                    // list.
                    String hostInfo = Utils.createLinkString(hsmNodeList);
                    hsmClusterListInfo.setHsmNodeList(hsmNodeList);
                    hsmClusterListInfo.setSrcHsmData(hostInfo);
                    //将解析到的集群信息传给通讯类
                    //在集群信息变更线程为空的情况下不进行操作
                    if (null != Communication.dealAddOrDelHsmThread) {
                        Communication.dealAddOrDelHsmThread.setHsmClusterListInfoList(hsmClusterListInfo);
                    }
                }
                // After a good beat, repairSockets opens the repairCount sockets.
                repairSockets();
            }
        } else {
            if (heartbeatPackage == null || heartbeatPackage.length == 0) {
                s.setValid();
                return;
            }
            if (!s.getStatus()) {
                return;
            }
            byte[] response = null;
            byte[] sendmsg = packageSendMsg(heartbeatPackage);
            try {
                buffWrite(s, sendmsg);
                response = buffRead(s);
            } catch (Exception e1) {
                Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
                s.setInvalid();
            }
            try {
                if (response != null)
                    response = parseRspMsg(response);
            } catch (Exception e1) {
                Logger.appendError(e1, "socket <%s> is abnormal, response of heartbeat<%s>", s.toString(), Forms.byteToHexString(response));
                response = null;
            }
            if (!parseHeartbeat(response)) {
                s.setInvalid();
                Logger.appendError("socket <%s> response <%s> abnormal", s.toString(), Forms.byteToHexString(response));
                putSocket(s);
            } else {
                s.setValid();
                repairSockets();
            }
        }
    }

    /**
     * @return 获取集群信息指令(阿里专用)
     */
    protected byte[] packageGetClusterList() {
        // Base version returns null, so a primary aliHeartBeat marks the socket valid without
        // sending anything; subclasses override it to send the query.
        return null;
    }

    /**
     * 解析获取集群信息的返回数据
     *
     * @param response 返回数据(阿里专用)
     */
    protected boolean parseGetClusterList(byte[] response) {
        // Base version rejects every reply, so initAndGetClusterList and the primary aliHeartBeat
        // both fail unless a subclass overrides it.
        return false;
    }

    /**
     * @param response 返回数据包(阿里专用)
     */
    protected byte[] getClusterListInfo(byte[] response) {
        // Base version returns null; initAndGetClusterList passes this result to new String.
        return null;
    }

    /**
     * 使用参数表初始化加密机连接池.
     * linkNum为负数时取其绝对值.
     *
     * @param arguments 参数表, 缺省参数使用默认值
     * @throws TAException 不能解析参数, 不能连接服务器
     */
    public void initalize(Map<String, Object> arguments) throws TAException {

        //解析参数
        getArguments(arguments);

        // linkNum comes from the map, or Communication.DefaultLinkNum, and is made positive as in
        // the other overloads; the rest of the steps match the first initalize.
        if (linkNum > 0) {
            ifLockNum = true;
            q = new TAVector<TSocket>(linkNum);
        } else if (linkNum < 0) {
            linkNum *= -1;
            ifLockNum = true;
            q = new TAVector<TSocket>(linkNum);
        }

        TSocket s = null;
        try {
            while (q != null && q.size() < linkNum) {
                s = getNewSocket();
                sendHeartBeatAfterCreateSocket(s);
            }
            setSerial();
            isExist = false;

        } catch (TAException e1) {
            if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_ALL_SUCCESS) {
                this.finalize();
                q = null;
            }
            if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e1.getErrorCode())) {
                Logger.appendError(e1, e1.getMessage(), ErrorCodes.getInstance(e1.getErrorCode()));
                throw e1;
            }
            Logger.appendError(e1, "CreateSocket Failed.", ErrorCodes.FRMERR_SOCKET);
            throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed.");
        } finally {
            if (TSocket.pvd != null) {
                Logger.appendDebug("Using provider <%s>", TSocket.pvd.getInfo());
            }

            if (s != null && s.tlsSuite != null) {
                Logger.appendDebug("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
                for (String str : s.tlsSuite) {
                    Logger.appendDebug(str);
                }
            }
            if (q != null) {
                if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                    if (q.isEmpty()) {
                        q.repairCount.set(linkNum);
                    }
                }
                heartBeat();
                if (this.ifHeart) {
                    startStatusCheck();
                }
            }
        }
    }

    /**
     * 使用指定参数初始化加密机连接池.
     * linkNum为负数时取其绝对值.
     *
     * @param ifHeart 为"yes"时启动单独的线程发送heartbeat
     * @throws TAException 初始化不能成功
     */
    public void initalize(String host, int port, String socketProtocol, String cipherSuites, int connTimeout, int readTimeout, int linkNum,
                          KeyManager[] KeyManagers, TrustManager[] TrustManagers, String ifHeart) throws TAException {
        // Fields are set before the host check, and an unknown host is only logged here, so the
        // failure shows up when getNewSocket tries to connect.
        this.host = host;
        this.port = port;
        this.protocol = socketProtocol;
        this.cipherSuites = cipherSuites;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.linkNum = linkNum;
        this.KeyManagers = KeyManagers;
        this.TrustManagers = TrustManagers;

        //Validate IP
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host + "].", e);
        }

        this.ifHeart = ifHeart.equalsIgnoreCase("yes");

        if (this.linkNum > 0) {
            this.ifLockNum = true;
            q = new TAVector<TSocket>(this.linkNum);
        } else if (this.linkNum < 0) {
            this.linkNum *= -1;
            this.ifLockNum = true;
            q = new TAVector<TSocket>(this.linkNum);
        }


        TSocket s = null;
        try {
            while (q != null && q.size() < this.linkNum) {
                s = getNewSocket();
                sendHeartBeatAfterCreateSocket(s);
            }
            setSerial();
            isExist = false;

        } catch (TAException e1) {
            if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_ALL_SUCCESS) {
                this.finalize();
                q = null;
            }
            if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e1.getErrorCode())) {
                Logger.appendError(e1, e1.getMessage(), ErrorCodes.getInstance(e1.getErrorCode()));
                throw e1;
            }
            Logger.appendError(e1, "CreateSocket Failed.", ErrorCodes.FRMERR_SOCKET);
            throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed.");
        } finally {
            if (TSocket.pvd != null) {
                Logger.appendDebug("Using provider <%s>", TSocket.pvd.getInfo());
            }

            if (s != null && s.tlsSuite != null) {
                Logger.appendDebug("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
                for (String str : s.tlsSuite) {
                    Logger.appendDebug(str);
                }
            }
            if (q != null) {
                if (TACryptConst.INIT_TYPE == TACryptConst.INIT_TYPE_LEAST_ONE_SUCCESS) {
                    if (q.isEmpty()) {
                        q.repairCount.set(this.linkNum);
                    }
                }
                heartBeat();
                if (this.ifHeart) {
                    startStatusCheck();
                }
            }
        }
    }

    /**
     * 设置数据包头
     *
     * @param msgHead 包头字符串, 最长256
     */
    public void setMsgHead(String msgHead) throws TAException {
        // A null head clears the head: an empty array and length 0, so getSendMsg adds no head
        // bytes.
        if (msgHead == null) {
            this.msgHead = new byte[0];
            this.msgHeadLength = 0;
            return;
        } else {
            this.msgHead = msgHead.getBytes();
        }

        // The 256 limit counts characters of the string, while msgHead holds its bytes in the
        // platform default charset.
        if (msgHead.length() > 256) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHead [" + msgHead + "] is much too long, MaxLength is 256.");
            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHead [" + msgHead + "] is much too long, MaxLength is 256.");
        }

        this.msgHeadLength = (short) msgHead.length();
    }

    /**
     * 设置数据包尾
     *
     * @param msgTail 包尾字符串, 最长64
     */
    public void setMsgTail(String msgTail) throws TAException {
        if (msgTail == null) {
            this.msgTail = new byte[0];
            this.msgTailLength = 0;
            return;
        } else {
            this.msgTail = msgTail.getBytes();
        }

        if (msgTail.length() > 64) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTail [" + msgTail + "] is much too long, MaxLength is 64.");
            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTail [" + msgTail + "] is much too long, MaxLength is 64.");
        }

        this.msgTailLength = (short) msgTail.length();
    }

    /**
     * 设置数据包头长度(生成头随机码)
     *
     * @param msgHeadLength 数据包头长度, 最大64
     */
    public void setMsgHead(int msgHeadLength) throws TAException {
        // Fills the head with random characters from charTable, for example length 8 gives eight
        // such characters. A negative length throws NegativeArraySizeException at the allocation,
        // before the size check.
        this.msgHead = new byte[msgHeadLength];
        Random r = new Random();

        if (msgHeadLength > 64) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHeadLength [" + msgHeadLength + "] is much too large, MaxLength is 64.");
            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHeadLength [" + msgHeadLength + "] is much too large, MaxLength is 64.");
        }

        for (int i = 0; i < msgHeadLength; i++) {
            // Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 64, so
            // the remainder is 0 and the index stays in range.
            msgHead[i] = (byte) charTable[Math.abs(r.nextInt()) % charTable.length];
        }

        this.msgHeadLength = (short) msgHeadLength;
    }

    /**
     * 设置数据包尾长度(生成尾随机码)
     *
     * @param msgTailLength 数据包尾长度, 最大64
     */
    public void setMsgTail(int msgTailLength) throws TAException {
        // Same scheme as setMsgHead(int): random characters from charTable, 64 at most.
        this.msgTail = new byte[msgTailLength];
        Random r = new Random();

        if (msgTailLength > 64) {
            Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTailLength [" + msgTailLength + "] is much too large, MaxLength is 64.");
            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTailLength [" + msgTailLength + "] is much too large, MaxLength is 64.");
        }

        for (int i = 0; i < msgTailLength; i++) {
            msgTail[i] = (byte) charTable[Math.abs(r.nextInt()) % charTable.length];
        }

        this.msgTailLength = (short) msgTailLength;
    }

    /**
     * 设置数据编码类型
     *
     * @param encodeType 数据编码类型, 负数时取0
     */
    public void setEncodeType(int encodeType) {
        // Negative values become 0; others are cast to short.
        if (encodeType < 0) {
            this.encodeType = 0;
        } else {
            this.encodeType = (short) encodeType;
        }
    }

    /**
     * Marks the driver as ended so the monitor loop stops, closes each socket still in q while
     * ignoring close errors, and resets the settings. Sockets lent out at that moment are not in q
     * and are not closed here. The initalize overloads also call it directly after a failure under
     * INIT_TYPE_ALL_SUCCESS. model and log are cleared too, and no method shown here sets model
     * again.
     */
    @Override
    public void finalize() {
        isExist = true;

        TSocket s = null;
        while (null != q && q.size() != 0) {
            try {
                s = q.remove(0);
                s.close();
            } catch (Exception e) {
                //do nothing
            }
        }

        this.serial = null;
        this.model = null;
        this.host = null;
        this.port = 0;
        this.connTimeout = 0;
        this.readTimeout = 0;
        this.linkNum = 0;
        this.hsmNO = "";
        this.msgHead = null;
        this.msgTail = null;
        this.msgHeadLength = 0;
        this.msgTailLength = 0;
        this.heartbeatPackage = null;
        this.protocol = null;
        this.cipherSuites = null;
        this.msgHead = null;
        this.msgTail = null;
        this.msgHeadLength = 0;
        this.msgTailLength = 0;
        this.ifLockNum = false;
        this.encodeType = 0;
        this.heartbeatPackage = null;
        this.log = null;

        KeyManagers = null;
        TrustManagers = null;
        this.status = true;
        this.ifHeart = true;
        this.runStatus = 1;
        this.startWaitingTimes = 0;
        this.lastHSMStatus = true;
        try {
            super.finalize();
        } catch (Throwable e1) {
            //do nothing
        }
    }

    /**
     * Returns the length prefix for a command of the given length; getSendMsg passes only the
     * command length, not the head or tail length.
     */
    protected abstract byte[] calcLengthHead(int cmdlength);

    protected void setSerial() throws TAException {
        // Sends packageGetSerial through buffSwap, which waits up to readTimeout for a pooled
        // socket. A null or empty command makes buffSwap return null, and an empty reply gives an
        // empty serial; a null result from parseGetSerial is logged at debug with the command and
        // the reply.
        byte[] cmd = packageGetSerial();
        byte[] rsp = buffSwap(cmd);
        if (rsp == null || rsp.length == 0) {
            this.serial = new String();
        } else {
            this.serial = parseGetSerial(rsp);
        }
        if (this.serial == null) {
            Logger.appendDebug("Message %s", cmd);
            Logger.appendDebug("Response %s", rsp);
        }
    }

    protected abstract byte[] packageGetSerial();

    protected abstract String parseGetSerial(byte[] response);

    public String getSerial() {
        // Fetches the serial lazily when it is null; a failure is swallowed, so the result can
        // still be null.
        if (this.serial == null) {
            try {
                setSerial();
            } catch (TAException e) {
                // do nothing
            }
        }

        return this.serial;
    }

    public String getModel() {
        return this.model;
    }

    /**
     * One heartbeat round. It first reopens sockets through repairSockets, then takes one free
     * socket without waiting, checks it, and sets status from that socket. It is called by
     * initalize and by the monitor thread.
     */
    private boolean heartBeat() {
        repairSockets();

        TSocket s = null;
        try {
            // With timeout 0, getSocket tries once, sleeps about 1 ms, logs a warning and throws;
            // the exception is dropped here and s stays null.
            s = getSocket(0);
        } catch (TAException e1) {
            //do nothing
        }
        // With every socket busy or missing, health depends only on whether repairs succeed; for
        // example a repairCount of 0 makes repairSockets return true, so the driver still counts
        // as healthy.
        if (s == null) {
            boolean status = repairSockets();
            synchronized (this.status) {
                this.status = status;
                return this.status;
            }
        }
        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            aliHeartBeat(s);
        } else {
            // A positive ALL_WAITING_TIMES selects the branch that tracks offline and waiting
            // states through parseHeartbeatForGsKms.
            if (TACryptConst.ALL_WAITING_TIMES > 0) {
                if (heartbeatPackage != null && heartbeatPackage.length != 0) {
                    if (s.getStatus()) {
                        byte[] response = null;
                        byte[] sendmsg = packageSendMsg(heartbeatPackage);
                        try {
                            this.buffWrite(s, sendmsg);
                            response = buffRead(s);
                        } catch (Exception e1) {
                            Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
                            s.setInvalid();
                        }
                        boolean parseResult = false;
                        boolean isOffline = false;
                        try {
                            if (response != null) {

                                // The raw reply, length head included, is given to
                                // parseHeartbeatForGsKms, whose map must hold Boolean
                                // "parseResult" and "isOffline" and, on leaving HSM_OFF_LINE, a
                                // Long "onlineTime". The base method returns null, which raises
                                // NullPointerException here; the outer catch logs it and the
                                // socket is treated as a failed beat.
                                Map<String, Object> resultMap = parseHeartbeatForGsKms(response);

                                parseResult = (Boolean) resultMap.get("parseResult");
                                isOffline = (Boolean) resultMap.get("isOffline");
                                if (parseResult) {
                                    //加密机恢复后清空缓存
                                    if (!lastHSMStatus) {
                                        sendmsg = packageSendMsg(packageClearAll());
                                        try {
                                            buffWrite(s, sendmsg);
                                            response = buffRead(s);
                                        } catch (Exception e1) {
                                            Logger.appendError(e1, "clear cache request socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
                                            s.setInvalid();
                                        }
                                        try {
                                            if (response != null)
                                                response = parseRspMsg(response);
                                        } catch (Exception e1) {
                                            Logger.appendError(e1, "clear cache request socket <%s> is abnormal, response <%s>",
                                                    s.toString(), Forms.byteToHexString(response));
                                            response = null;
                                        }
                                        // lastHSMStatus still becomes true just below, so a failed
                                        // clear is not sent again on the next beat.
                                        if (!parseClearAll(response)) {
                                            s.setInvalid();
                                            Logger.appendError("clear cache request socket <%s> response <%s> abnormal", s.toString(), Forms.byteToHexString(response));
                                            // handed back once, below, as a failed beat
                                            parseResult = false;
                                        } else {
                                            s.setValid();
                                            repairSockets();
                                        }
                                    }

                                    lastHSMStatus = true;
                                    // Example: RUNNING with isOffline true moves to OFF_LINE. The
                                    // next good beat in OFF_LINE moves to WAITING, whatever
                                    // isOffline reports, with startWaitingTimes set to onlineTime.
                                    // Later beats in WAITING move back to RUNNING once now minus
                                    // onlineTime reaches ALL_WAITING_TIMES, for example 30000 ms.
                                    if ((isOffline) && (runStatus == TACryptConst.HSM_RUNNING)) {
                                        runStatus = TACryptConst.HSM_OFF_LINE;
                                    } else if (runStatus == TACryptConst.HSM_OFF_LINE) {
                                        runStatus = TACryptConst.HSM_WAITING;
                                        startWaitingTimes = (Long) resultMap.get("onlineTime");
                                    } else if (runStatus == TACryptConst.HSM_WAITING) {
                                        if (System.currentTimeMillis() - startWaitingTimes >= TACryptConst.ALL_WAITING_TIMES) {
                                            runStatus = TACryptConst.HSM_RUNNING;
                                            startWaitingTimes = 0;
                                        }
                                    }

                                } else {
                                    lastHSMStatus = false;
                                }
                            } else {
                                lastHSMStatus = false;
                            }
                        } catch (Exception e1) {
                            Logger.appendError(e1, "socket <%s> is abnormal, response of heartbeat<%s>", s.toString(), Forms.byteToHexString(response));
                            response = null;
                        }
                        // The socket counts as good only when the parse succeeded and the device
                        // did not report offline; an offline report fails the beat for this
                        // socket.
                        if (!(parseResult && !isOffline)) {
                            s.setInvalid();
                            Logger.appendError("socket <%s> response <%s> abnormal", s.toString(), Forms.byteToHexString(response));
                            putSocket(s);
                        } else {
                            s.setValid();
                            repairSockets();
                        }
                    }
                } else {
                    // With no heartbeat command the socket is marked valid without any exchange.
                    s.setValid();
                }
            } else {
                // Default branch: send the heartbeat, unwrap the reply with parseRspMsg, and judge
                // it with parseHeartbeat.
                if (heartbeatPackage != null && heartbeatPackage.length != 0) {
                    if (s.getStatus()) {
                        byte[] response = null;
                        byte[] sendmsg = packageSendMsg(heartbeatPackage);
                        try {
                            buffWrite(s, sendmsg);
                            response = buffRead(s);
                        } catch (Exception e1) {
                            Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>", s.toString(), Forms.byteToHexString(sendmsg));
                            s.setInvalid();
                        }
                        try {
                            if (response != null)
                                response = parseRspMsg(response);
                        } catch (Exception e1) {
                            Logger.appendError(e1, "socket <%s> is abnormal, response of heartbeat<%s>", s.toString(), Forms.byteToHexString(response));
                            response = null;
                        }
                        if (!parseHeartbeat(response)) {
                            s.setInvalid();
                            Logger.appendError("socket <%s> response <%s> abnormal", s.toString(), Forms.byteToHexString(response));
                            putSocket(s);
                        } else {
                            s.setValid();
                            repairSockets();
                        }
                    }
                } else {
                    s.setValid();
                }
            }
        }
        // Health follows the checked socket. A valid one goes back to q here; a failed one was
        // already put back by the failure branch; one that was invalid before the beat skips both
        // places and leaves the pool.
        synchronized (this.status) {
            this.status = s.getStatus();
            if (this.status) {
                putSocket(s);
            }
            return this.status;
        }
    }

    /**
     * @return 心跳包/Ping包
     */
    protected abstract byte[] packageHeartbeat();

    /**
     * 解析心跳返回数据
     *
     * @param responseHeartbeat 心跳包/Ping包返回数据
     */
    protected abstract boolean parseHeartbeat(byte[] responseHeartbeat);

    /**
     * Base version returns null; see the note in heartBeat on what that leads to.
     */
    protected Map<String, Object> parseHeartbeatForGsKms(byte[] responseHeartbeat) {
        return null;
    }

    /**
     * Base version returns null, and this value goes straight to packageSendMsg in heartBeat.
     */
    protected byte[] packageClearAll() {
        return null;
    }

    /**
     * Base version rejects every reply, so the clear step in heartBeat fails unless a subclass
     * overrides this.
     */
    protected boolean parseClearAll(byte[] response) {
        return false;
    }

    /**
     * Frames a command as length head, then msgHeadLength head bytes, then the command, then
     * msgTailLength tail bytes. For example a 2-byte head, a 4-byte msgHead, a 10-byte command and
     * no tail give 16 bytes. msgHead and msgTail must be non-null even when their lengths are 0,
     * because System.arraycopy throws NullPointerException for a null array.
     */
    protected byte[] getSendMsg(byte[] command) {
        if (command == null)
            return null;
        byte[] lengthHead = calcLengthHead(command.length);
        byte[] msg = new byte[(lengthHead.length + msgHeadLength + command.length + msgTailLength)];

        int offset = 0;
        System.arraycopy(lengthHead, 0, msg, offset, lengthHead.length);

        offset += lengthHead.length;
        System.arraycopy(msgHead, 0, msg, offset, msgHeadLength);

        offset += msgHeadLength;
        System.arraycopy(command, 0, msg, offset, command.length);

        offset += command.length;
        System.arraycopy(msgTail, 0, msg, offset, msgTailLength);

        offset += msgTailLength;

        return msg;
    }

    /**
     * 生成发送数据
     *
     * @param command 指令原文
     * @return 待发送数据
     */
    protected abstract byte[] packageSendMsg(byte[] command);

    /**
     * 解析响应数据
     *
     * @param respond 响应数据
     * @return 响应内容
     * @throws TAException 解析过程失败
     */
    protected abstract byte[] parseRspMsg(byte[] respond) throws TAException;

    /**
     * 解析响应长度头
     *
     * @param lengthHead 长度头
     * @return 长度
     * @throws TAException 非法响应数据
     */
    protected abstract int parseRspLength(byte[] lengthHead) throws TAException;

    /**
     * Writes the whole framed message and flushes; a null stream is reported as IOException, which
     * buffSwap treats as a socket failure.
     */
    private void buffWrite(TSocket s, byte[] msg) throws IOException {
        OutputStream ops = s.getOutputStream();

        if (ops == null)
            throw new IOException("Faild to get OutputStream.");
        ops.write(msg);
        ops.flush();
    }

    /**
     * Reads one reply and returns it with a length prefix. HTTP-family sockets parse an HTTP
     * response; all others read lengthHeadSize bytes, then the body length given by
     * parseRspLength.
     */
    private byte[] buffRead(TSocket s) throws IOException, TAException {
        // Any protocol name that contains the HTTP name, in any letter case, takes the HTTP
        // branch.
        if (s.getProtocol().toUpperCase().contains(TSocket.PROTOCOL.HTTP.name.toUpperCase())) {
            HttpResponse response;
            try {
                response = s.httpResponseParser.parse();
            } catch (HttpException e) {
                throw new IOException("Parse http response failed.", e);
            }
            try {
                HttpEntity httpEntity = s.prepareInput(response);
                byte[] data = EntityUtils.toByteArray(httpEntity);

                if (null == data) {
                    return null;
                }

                // The HTTP body is given a 4-byte big-endian length prefix, for example a 300-byte
                // body gets 00 00 01 2C, so callers always receive a prefixed reply; this prefix
                // is 4 bytes whatever lengthHeadSize is.
                byte[] ret = new byte[4 + data.length];
                ret[3] = (byte) (data.length & 0xFF);
                ret[2] = (byte) ((data.length >> 8) & 0xFF);
                ret[1] = (byte) ((data.length >> 16) & 0xFF);
                ret[0] = (byte) ((data.length >> 24) & 0xFF);
                System.arraycopy(data, 0, ret, 4, data.length);
                return ret;
            } catch (Exception e) {
                // Failures while reading the entity come out as TAException rather than
                // IOException, so buffSwap handles them in its TAException branch.
                Logger.appendError(e.getMessage(), e);
                throw new TAException(e.getMessage(), e);
            }
        } else {
            InputStream ips = s.getInputStream();
            byte[] lengthHead = new byte[lengthHeadSize];

            int offset = 0;
            int rspLength = 0;
            // read may return fewer bytes than requested, so the head is collected in a loop; end
            // of stream (-1) stops early and the size check below reports it. For example, with a
            // 2-byte head, two reads of 1 byte each give offset 2.
            do {
                rspLength = ips.read(lengthHead, offset, lengthHeadSize - offset);
                if (rspLength < 0)
                    break;
                offset += rspLength;
            } while (offset < lengthHeadSize);

            if (offset != lengthHeadSize) {
                Logger.appendError("An exception occurred while reading the length of the cmd header.[%s]", s);
                throw new TAException("An exception occurred while reading the length of the cmd header.[%s]", s);
            }

            // The buffer holds the head and the body; offset already equals lengthHeadSize, so the
            // body loop fills the bytes right after the copied head.
            int cmdLen = parseRspLength(lengthHead);
            byte[] ret = new byte[cmdLen + lengthHeadSize];

            System.arraycopy(lengthHead, 0, ret, 0, lengthHeadSize);

            do {
                rspLength = ips.read(ret, offset, ret.length - offset);
                if (rspLength < 0)
                    break;
                offset += rspLength;
            } while (offset < ret.length);

            if (offset != ret.length) {
                Logger.appendError("An exception occurred while reading the length of the cmd body and read cmd len = " + cmdLen + ".[%s]", s);
                throw new TAException("An exception occurred while reading the length of the cmd body and read cmd len = " + cmdLen + ".[%s]", s);
            }
            // The result still starts with the length head, and parseRspMsg receives it in that
            // form.
            return ret;
        }
    }

    /**
     * Null or empty commands return null without taking a socket. Otherwise it waits up to
     * readTimeout ms for a free socket, exchanges one framed message and unwraps the reply.
     */
    public byte[] buffSwap(byte[] command) throws TAException {
        if (command == null || command.length == 0) {
            return null;
        }

        byte[] msg = packageSendMsg(command);

        TSocket s = this.getSocket(this.readTimeout);
        boolean pooled = false;
        try {
            buffWrite(s, msg);
            byte[] ret = buffRead(s);
            // The socket goes back to the pool as soon as the reply is read, before it is parsed,
            // and a reply the parse rejects leaves it there.
            this.putSocket(s);
            pooled = true;
            // With IS_TENG_XUN_CLOUD_KMS set, the reply goes through
            // parseRspMsgAndReturnErrorCode, and a result whose text equals UNDEFINED_ERROR is
            // raised as a TAException; the socket is already back in q by then.
            if (TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                byte[] result = parseRspMsgAndReturnErrorCode(ret);
                if (null != result && TACryptConst.UNDEFINED_ERROR.equalsIgnoreCase(new String(result))) {
                    throw new TAException(TACryptConst.UNDEFINED_ERROR);
                }
                return result;
            }
            return parseRspMsg(ret);
        } catch (IOException e) {
            // An I/O failure marks the socket invalid but still puts it back in q, and the error
            // is raised as FRMERR_SOCKET.
            String ermsg = String.format("Failed by {%s}", s.toString());
            s.setInvalid();
            this.putSocket(s);
            Logger.appendError(e, ermsg);
            Logger.appendError(e, "error cmd [" + Forms.byteToHexString(msg) + "]");
            throw new TAException(e, ErrorCodes.FRMERR_SOCKET, ermsg);
        } catch (TAException e) {
            String ermsg = String.format("BufferSwap Failed by [%s]", s.toString());
            // pooled keeps a socket that was already returned from being added to q a second time
            // when parsing fails after the read.
            if (!pooled) {
                s.setInvalid();
                this.putSocket(s);
            }
            Logger.appendError(e, ermsg);
            Logger.appendError(e, "error cmd [" + Forms.byteToHexString(msg) + "]");
            throw new TAException(e, ermsg);
        }
    }

    /**
     * Exchanges one command over a socket supplied by the caller; that socket is never taken from
     * or put into q and is not closed here, and failures only mark the wrapper invalid.
     */
    public byte[] buffSwap(Socket socket, byte[] command) throws TAException {
        if (command == null || command.length == 0) {
            return null;
        }

        byte[] msg = packageSendMsg(command);
        TSocket s;
        try {
            s = new TSocket(socket);
        } catch (SocketException e) {
            Logger.appendError(e, e.getMessage(), ErrorCodes.FRMERR_SOCKET);
            throw new TAException(e, ErrorCodes.FRMERR_SOCKET, e.getMessage());
        }
        try {
            // The hex dump of the exchange is logged only when the second dash-separated part of
            // VERSION.VALUE equals this fixed text.
            if ("1.4.3.1".equals(VERSION.VALUE.split("-")[1])) {
                Logger.appendDebug("The send msg : [%s]", Forms.byteToHexString(msg));
            }

            buffWrite(s, msg);
            byte[] ret = buffRead(s);

            if ("1.4.3.1".equals(VERSION.VALUE.split("-")[1])) {
                Logger.appendDebug("The receive msg : [%s]", Forms.byteToHexString(ret));
            }

            return parseRspMsg(ret);
        } catch (IOException e) {
            String ermsg = String.format("Failed by {%s}", s.toString());
            s.setInvalid();
            Logger.appendError(e, ermsg);
            throw new TAException(e, ErrorCodes.FRMERR_SOCKET, ermsg);
        } catch (TAException e) {
            String ermsg = String.format("BufferSwap Failed by [%s]", s.toString());
            s.setInvalid();
            Logger.appendError(e, ermsg);
            throw new TAException(e, ermsg);
        }
    }

    /**
     * Sends the command text, encoded in charset, as the body of an HttpURLConnection request to
     * the URL from initSignService and returns the reply decoded in the same charset. A null
     * command returns null, and a URL not yet set throws.
     */
    public String Execute(String command) throws TAException {

        if (command == null) {
            return null;
        }

        if (url == null) {
            Logger.appendError("URL create Faild.");
            throw new TAException("URL create Faild.");
        }

        HttpURLConnection httpurlconnection = null;
        // These are JVM-wide properties, so the values also become the defaults for other URL
        // connections in the same process.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(this.timeoutConn));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(this.timeoutSo));

        byte[] cmd = null;
        try {
            cmd = command.getBytes(this.charset);
        } catch (UnsupportedEncodingException e1) {
            Logger.appendError(e1, "Get cmd buffer Failed.", ErrorCodes.FRMERR_FAILED);
            throw new TAException(e1, ErrorCodes.FRMERR_FAILED, "Get cmd buffer Failed.");
        }
        try {
            Logger.appendDebug("value of set RequestMethod Faild.<%s>", "POST");
            // Failures while opening or connecting are only printed to standard error here; the
            // write and read below then report their own IOException as FRMERR_SOCKET_CONNECT.
            httpurlconnection = (HttpURLConnection) url.openConnection();
            httpurlconnection.setConnectTimeout(this.timeoutConn);
            httpurlconnection.setReadTimeout(this.timeoutSo);
            httpurlconnection.setRequestProperty("Version", " HTTP/1.1");
            httpurlconnection.setRequestProperty("Connection", ConnectionType);
            httpurlconnection.setRequestMethod(this.httpMethod);
            httpurlconnection.setDoOutput(true);
            httpurlconnection.setUseCaches(false);
            httpurlconnection.connect();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String result = null;
        OutputStream outputstream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Logger.appendDebug("connection with signService <%s>", httpurlconnection.getURL().toString());
        try {
            outputstream = httpurlconnection.getOutputStream();
            outputstream.write(cmd);
            outputstream.flush();
            inputStream = httpurlconnection.getInputStream();
            byte[] content = new byte[1024];
            int length = -1;
            // Reads in 1024-byte chunks until read returns 0 or -1.
            while ((length = inputStream.read(content)) > 0) {
                bout.write(content, 0, length);
            }
            content = bout.toByteArray();
            bout.close();

            result = new String(content, this.charset);
        } catch (IOException e) {
            Logger.appendError(e, "httpURLConnection getOutputStream Faild.");
            throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT, "httpURLConnection getOutputStream Faild.");
        } finally {
            if (outputstream != null) {
                try {
                    outputstream.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //do nothing
                }
            }

            // Disconnecting in finally releases the connection whether or not the exchange
            // succeeded.
            if (httpurlconnection != null) {
                httpurlconnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Borrows a socket for a multi-step Session, waiting up to readTimeout; returns null when none
     * frees up in time or the Session cannot be built. The caller gives the socket back through
     * closeSession.
     */
    public Session openSession() {

        TSocket s = null;
        try {
            s = getSocket(this.readTimeout);
        } catch (TAException e1) {
            //do nothing
        }

        if (s == null) {
            return null;
        }

        try {
            return new Session(this, s);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isHealthy() {
        return status;
    }

    /**
     * The socket goes back to q before the session is finalized.
     */
    public void closeSession(Session s) {
        this.putSocket(s.socket);
        s.finalize();
    }

    private Thread monitorThread = null;

    /**
     * Each call creates and starts a new daemon thread running run() and replaces monitorThread;
     * it does not stop an earlier thread.
     */
    private void startStatusCheck() {
        this.monitorThread = new Thread(this, "monitorThread-" + this.hsmNO);

        monitorThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(this.log));
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    @Override
    public String toString() {
        // linkNum prints negated while ifLockNum is set, for example a locked pool of 4 prints
        // linkNum=<-4>.
        return String.format("host=<%s:%d> linkNum=<%d> maxParallel=<%d> connTimeout=<%d> readTimeout=<%d> ifHeart=<%b> monitorThread=<%s>",
                this.host, this.port, (ifLockNum) ? (this.linkNum * -1) : (this.linkNum), this.maxParallel, this.connTimeout,
                this.readTimeout, this.ifHeart, (monitorThread == null) ? ("null") : (monitorThread.getName()));
    }

    /**
     * Starts a new monitor thread only when heartbeats are enabled and the current thread is
     * missing or has ended; otherwise it only logs.
     */
    protected void repaireStatusCheck() {
        if (this.ifHeart) {
            if (this.monitorThread == null || !this.monitorThread.isAlive()) {
                this.startStatusCheck();
                Logger.appendError("%s Restarted", this.monitorThread.getName());
            }
        } else {
            Logger.appendError("Device[%s] HeartBeat not setted", this.hsmNO);
        }
    }

    /**
     * Monitor loop: one wait of HEARTBEAT_INTERVAL seconds on start, then each pass waits again
     * before beating, so with an interval of 30 the thread's first beat comes about 60 s after it
     * starts. It ends when finalize sets isExist or the thread reports interruption, and heartBeat
     * exceptions are logged and do not stop it.
     */
    @Override
    public void run() {
        Logger.appendError("HSM[%s UseCount=<%d>]", this.toString(), q.usedCount.get());

        try {
            synchronized (this.monitorThread) {
                this.monitorThread.wait(Communication.HEARTBEAT_INTERVAL * 1000);
            }
        } catch (Exception e) {
            Logger.appendError(e, "Coutch exception Thread starting...");
        }

        while (!isExist && !monitorThread.isInterrupted()) {
            try {
                synchronized (this.monitorThread) {
                    this.monitorThread.wait(Communication.HEARTBEAT_INTERVAL * 1000);
                }
            } catch (Exception e) {
                Logger.appendError(e, "Coutch exception Thread waiting...");
            }

            try {
                this.heartBeat();
            } catch (Exception e) {
                Logger.appendError(e, "Coutch exception in heartBeat.");
            }
        }

        if (monitorThread.isInterrupted()) {
            Logger.appendDebug("%s Existing by interrupt ...", this.monitorThread.getName());
            Logger.appendError("%s Existing by interrupt ...", this.monitorThread.getName());
        } else {
            Logger.appendDebug("%s Existing...", this.monitorThread.getName());
            Logger.appendError("%s Existing...", this.monitorThread.getName());
        }
    }

    /**
     * Appends at the end while getSocket removes from the front, so idle sockets are reused in the
     * order they came back; null is ignored.
     */
    private void putSocket(TSocket s) {
        if (s == null)
            return;
        q.add(s);
    }

    /**
     * Polls q until a socket is free or timeout ms pass. The sleep between tries is 1 ms for
     * timeouts up to 100; above that it is timeout/10 capped at 10, for example 105 gives 10 and
     * 3000 also gives 10.
     */
    private TSocket getSocket(int timeout) throws TAException {
        int sleepmillis = 1;
        if (timeout > 100) {
            sleepmillis = (timeout / 10 > 10) ? 10 : (timeout / 10);
        }

        TSocket s = null;
        if (q != null) {
            long d1 = System.currentTimeMillis();
            while (s == null) {
                try {
                    // An empty pool shows up as ArrayIndexOutOfBoundsException from remove(0),
                    // which starts the sleep and retry.
                    s = q.remove(0);
                } catch (ArrayIndexOutOfBoundsException e) {
                    try {
                        Thread.sleep(sleepmillis);
                    } catch (InterruptedException e1) {
                        //do nothing
                    }
                    s = null;
                    // Timeout 0 comes from heartBeat and logs a warning; longer timeouts log an
                    // error. Both stop polling, and the exception below is thrown.
                    if (System.currentTimeMillis() - d1 > timeout) {
                        if (timeout == 0) {
                            Logger.appendWarn("Time out when waiting for free socket in HSM[%s UseCount=<%d>]",
                                    this.toString(), q.usedCount.get());
                            break;
                        } else {
                            Logger.appendError("Time out when waiting for free socket in HSM[%s UseCount=<%d>]",
                                    this.toString(), q.usedCount.get());
                            break;
                        }
                    }
                }
            }
        }

        if (s != null) {
            return s;
        } else {
            if (s == null) {
                // Reached when the wait timed out or q was null; raised as FRMERR_SOCKET_TIMEOUT
                // with the device number and address.
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_TIMEOUT,
                        "Failed waiting for free socket in HSM<%s %s:%d>", this.hsmNO, this.host, this.port);
                throw new TAException(ErrorCodes.FRMERR_SOCKET_TIMEOUT, "Failed waiting for free socket in HSM<%s %s:%d>",
                        this.hsmNO, this.host, this.port);
            }
            return s;
        }
    }

    /**
     * Opens as many sockets as repairCount held when the method started, each joining q only after
     * its heartbeat handshake. It returns true when all succeed, including a count of 0; the first
     * failure closes a socket that was never pooled and returns false.
     */
    private boolean repairSockets() {
        TSocket s = null;
        try {
            int count = q.repairCount.get();
            while (count > 0) {
                Logger.appendError("Remain count=%d", count);
                s = getNewSocket();
                sendHeartBeatAfterCreateSocket(s);
                // pooled now, so a later failure must not close it
                s = null;
                count--;
            }
            return true;
        } catch (TAException e1) {
            if (null != s)
                s.close();
            Logger.appendError(e1, "CreateSocket Failed: ");
            return false;
        }
    }

    /**
     * Opens a TSocket with the stored settings. In the IS_SF_VERSION build a failure caused by
     * IOException is checked further: an unreachable host throws "ping also failed", a reachable
     * host whose port refuses a plain TCP connect throws FRMERR_SOCKET_SERVERPORT, and a port that
     * accepts the plain connect rethrows the first error. That rethrow is a TAException, so the
     * IOException catch below does not intercept it.
     */
    private TSocket getNewSocket() throws TAException {
        try {
            return new TSocket(protocol, cipherSuites, host, port, connTimeout, readTimeout, KeyManagers, TrustManagers);
        } catch (TAException e) {
            if (e.getCause() instanceof IOException) {
                if (TACryptConst.VERSION == TACryptConst.IS_SF_VERSION) {
                    boolean pingStatus = false;
                    try {
                        pingStatus = InetAddress.getByName(host).isReachable(connTimeout);
                    } catch (UnknownHostException e1) {
                        Logger.appendError("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e1);
                        throw new TAException("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e1);
                    } catch (IOException e1) {
                        Logger.appendError("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e1);
                        throw new TAException("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e1);
                    }
                    if (pingStatus) {
                        Socket socket = new Socket();
                        try {
                            socket.connect(new InetSocketAddress(host, port), connTimeout);
                            socket.isConnected();
                            socket.close();
                            throw e;
                        } catch (IOException e1) {
                            Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT, "The specified host port [ip = " + host + ",port = " + port + "]is unreachable.");
                            throw new TAException(ErrorCodes.FRMERR_SOCKET_SERVERPORT, "The specified host port [ip = " + host + ",port = " + port + "]is unreachable.");
                        }
                    } else {
                        Logger.appendError("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e);
                        throw new TAException("[ip = " + host + ",port = " + port + "] Create socket failed and ping also failed.", e);
                    }
                }
            }
            throw e;
        }
    }

    public String getHost() {
        return host;
    }

    public String getSignAppName() {
        return signAppName;
    }

    public String getSignSignKey() {
        return signSignKey;
    }

    public int getPort() {
        return port;
    }

    public String getKmsAppId() {
        return kmsAppId;
    }

    public String getKmsAk() {
        return kmsAk;
    }

    public String getKmsSk() {
        return kmsSk;
    }

    public String getKmsProtocolType() {
        return kmsProtocolType;
    }

    public String getKmsValidateType() {
        return kmsValidateType;
    }

    public String getKmsHmacAlgorithm() {
        return kmsHmacAlgorithm;
    }

    /**
     * 设置全局等待时长, 仅正数生效.
     * 参考{@link TACryptConst#ALL_WAITING_TIMES}
     *
     * @param times 毫秒
     */
    protected void setAllWaitingTimes(int times) {
        // Writes a static field, so the change reaches every driver: once it is positive, each
        // heartBeat uses the branch built on parseHeartbeatForGsKms.
        if (times > 0)
            TACryptConst.ALL_WAITING_TIMES = times;
    }

    /**
     * 设置日志输出方式
     *
     * @param logOutputType LOG_OUTPUT_TO_CONSOLE 输出到控制台, 其他值输出到日志文件
     */
    protected void setLogOutputMethod(int logOutputType) {
        // Static setting shared by every driver; any value other than LOG_OUTPUT_TO_CONSOLE
        // selects the log file.
        if (logOutputType == TACryptConst.LOG_OUTPUT_TO_CONSOLE) {
            TACryptConst.LOG_OUTPUT_TYPE = TACryptConst.LOG_OUTPUT_TO_CONSOLE;
        } else {
            TACryptConst.LOG_OUTPUT_TYPE = TACryptConst.LOG_OUTPUT_TO_LOG_FILE;
        }
    }

    /**
     * 设置KMS类型
     *
     * @param kmsType TENG_XUN_CLOUD_KMS
     */
    protected void setKMSType(int kmsType) {
        // Only turns the static flag on; no method shown here turns it off, and buffSwap of every
        // driver then uses parseRspMsgAndReturnErrorCode.
        if (kmsType == TACryptConst.TENG_XUN_CLOUD_KMS) {
            TACryptConst.IS_TENG_XUN_CLOUD_KMS = true;
        }
    }

    /**
     * 解析返回数据并且返回错误码
     *
     * @param response 返回数据
     */
    protected byte[] parseRspMsgAndReturnErrorCode(byte[] response) throws TAException {
        // Base version returns null, which buffSwap returns to its caller when
        // IS_TENG_XUN_CLOUD_KMS is set.
        return null;
    }

    /**
     * 设置版本
     *
     * @param version 版本标识
     */
    protected void setVersion(int version) {
        // Only IS_SF_VERSION is stored, in a static field; any other value leaves
        // TACryptConst.VERSION unchanged.
        if (version == TACryptConst.IS_SF_VERSION) {
            TACryptConst.VERSION = TACryptConst.IS_SF_VERSION;
        }
    }

}
