package cn.torbenia.net;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.DistributionHsmLinkNumUtil;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Communication
{

    private int totalLinkNum;

    public static DealAddOrDelHsmThread dealAddOrDelHsmThread = null;

    private static KeyManager[] KeyManagers = null;

    private static TrustManager[] TrustManagers = null;


    private Configuration conf;

    protected HsmDriver[] hsms;

    private KeyStore	JKSKeyStore;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;

    protected static List<String> DNS_LIST = null;
    protected static List<String> IP_LIST = null;

    public static boolean IS_CHECK_DNS_TIME = false;

    protected static String DRIVER_MODEL= null;

    private FileInputStream jks = null;

    public static String DEFAULT_PWD;




    private void loadKeyStore(String storePassword, String keyPassword) throws TAException, ConfigurationException {
        // 1.Load Client Certificate
        String clientKeyStore = null;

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

            if (JKSKeyStore.size() <= 1) {
                Logger.appendDebug("Length of TrustManagers is %d, use NullX509TrustManager.",TrustManagers.length);
                TrustManagers = new TrustManager[]{new NullX509TrustManager()};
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
        this.conf = conf;
        this.totalLinkNum = 0;
        Communication.DRIVER_MODEL = driverModel;
        String masterHostModel = this.conf.getValue("MASTER", "hsmModel");
        String slaverHost = this.conf.getValue("SLAVER", "host");
        if (!Strings.isNull(masterHostModel) && !Strings.isNull(slaverHost)) {
            TACryptConst.IS_ALI_BASLIB_VERSION = true;
            initAliHSMMachines(driverModel, null);
        }else{
            initGroupHSMMachines(driverModel,null);
        }
    }

    private void initAliHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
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
                    Map<String, Object> tempArgument = masterConfig;
                    tempArgument.put("host", host);
                    HsmDriver hsmDriver = Communication.initHsm((String) tempArgument.get("hsmModel"));
                    hsmDriver.totalLinkNum = totalLinkNum;
                    String hostInfo = hsmDriver.initAndGetClusterList(tempArgument);
                    hsmInfoList.add(hostInfo);
                }
            }
            Logger.appendError("Successfully obtained cluster information from the configured [MASTER] host. The specific cluster information is ["+hsmInfoList.toString()+"].");
        } catch (TAException e) {
            Logger.appendError("Failed to obtain cluster information from the configured [MASTER] host. Now start to obtain cluster information from the configured [SLAVER] host.");
            isUseMaster = false;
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
                    Map<String, Object> tempArgument = masterConfig;
                    tempArgument.put("host", host);
                    HsmDriver hsmDriver = Communication.initHsm((String) tempArgument.get("hsmModel"));
                    hsmDriver.totalLinkNum = totalLinkNum;
                    String hostInfo = hsmDriver.initAndGetClusterList(tempArgument);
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
                for (String s : hsmInfoList) {
                    HsmNodeList hsmNodeList = new HsmNodeList();
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    JSONArray node = jsonObject.getJSONArray("clusterList");
                    if (node != null) {
                        List<HsmNode> hsmNodes = node.toJavaList(HsmNode.class);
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

        Map<String,Object> argument = masterConfig;
        List<HsmDriver> allHsm = new ArrayList<HsmDriver>();
        try {
            //List<HsmNodeList> => List<HsmNode>
            if (hsmInfo.size()  < 1) {
                Logger.appendError("No valid cluster information was obtained.");
                throw new TAException("No valid cluster information was obtained.");
            } else {
                Map<String, Object> tempArgument = argument;
                List<long[]> eachHsmLinkNumList = DistributionHsmLinkNumUtil.getEachHsmLinkNum(this.totalLinkNum,hsmInfo);
                //初始化主机
                int number1 = 1;
                for (HsmNodeList hsmNodeList : hsmInfo) {
                    long[] eachHsmLinkNum = eachHsmLinkNumList.get(number1 - 1);
                    Logger.appendWarn("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    Logger.appendDebug("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    Logger.appendError("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",hsmNodeList.toString(),Arrays.toString(eachHsmLinkNum));
                    int number2 = 1;
                    for (HsmNode hsmNode :hsmNodeList.getNodeList()) {
                        if ((int)eachHsmLinkNum[number2 - 1] > 0) {
                            tempArgument.put("linkNum", (int)eachHsmLinkNum[number2 - 1]);
                            tempArgument.put("maxParallel", (int)eachHsmLinkNum[number2 - 1]);
                            tempArgument.put("host", hsmNode.getIp());
                            Communication.DNS_LIST.add(hsmNode.getIp());
                            Communication.IP_LIST.add(hsmNode.getIp());
                            HsmDriver hsm = Communication.initHsm((String) tempArgument.get("hsmModel"));
                            hsm.hsmNO = number1+"_"+number2;
                            if (hsmNode.getRole() == 1) {
                                hsm.totalLinkNum = 0;
                            }
                            initHsmDriver(tempArgument, hsm);
                            if (hsmNode.getRole() == 1) {
                                hsm.setPrimary(true);
                            }
                            allHsm.add(hsm);
                            number2 ++;
                        }
                    }
                    number1 ++;
                }

                if (allHsm.isEmpty()) {
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                }
            }
        } catch (TAException e) {
            if (!allHsm.isEmpty()) {
                for (HsmDriver tempHsm : allHsm) {
                    tempHsm.finalize();
                }
            }
            throw e;
        }
        hsms = new HsmDriver[allHsm.size()];
        allHsm.toArray(hsms);

        if (dealAddOrDelHsmThread == null) {
            dealAddOrDelHsmThread = new DealAddOrDelHsmThread();
            dealAddOrDelHsmThread.setArgumentConfig(argument);
            if(!isUseMaster) {
                dealAddOrDelHsmThread.setMasterHosts(masterHosts);
            }
        }
    }

    public void updateAliHSMMachines(String driverModel, String password) throws TAException, ConfigurationException {
        List<HsmDriver> oldHsms = new ArrayList<HsmDriver>();
        int maxTimeout = 0;
        HsmDriver[] tmpHsms = null;

        //将原来的设备复制到临时数组中
        synchronized (hsms) {
            tmpHsms = new HsmDriver[hsms.length];
            System.arraycopy(hsms, 0, tmpHsms, 0, hsms.length);
        }

        //加载新的设备列表
        initAliHSMMachines(driverModel,password);

        for (int i = 0; i < tmpHsms.length; i++) {
            if (maxTimeout <= tmpHsms[i].readTimeout) {
                maxTimeout = tmpHsms[i].readTimeout;
            }
            tmpHsms[i].finalize();
            oldHsms.add(tmpHsms[i]);
            tmpHsms[i] = null;
        }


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
        if (TACryptConst.IS_ALI_BASLIB_VERSION) {
            List<Object> ipAndPort = getPrimaryHost();
            if (ipAndPort.size() > 0) {
                ArrayList<Ret> result = new ArrayList<Ret>();
                byte[] thisBytes = null;
                try{
                    thisBytes = buffSwap((String)ipAndPort.get(0),command);
                    if (thisBytes == null) {
                        Logger.appendError("message of hsmReturn is null");
                        throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
                    }
                    Ret ret  = new Ret();
                    ret.setName("host:" + "" + ipAndPort.get(0)+" port:"+ipAndPort.get(1));
                    ret.setHsmReturn(thisBytes);
                    result.add(ret);
                }catch (TAException e1){
                    Ret ret  = new Ret();
                    ret.setName("host:" + "" + ipAndPort.get(0)+" port:"+ipAndPort.get(1));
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
            return this.bufferSwapAll(command);
        }
    }

    /**
     * 向主机节点发送数据
     * @param command 待执行密码指令字
     * @return 密码运算结果
     */
    public byte[] buffSwapToPrimary(byte[] command) throws TAException {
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
        List<Object> primaryHost = new ArrayList<Object>();
        for (HsmDriver hsmDriver : hsms) {
            if (hsmDriver.isPrimary()) {
                primaryHost.add(hsmDriver.getHost());
                primaryHost.add(hsmDriver.getPort());
            }
        }
        return primaryHost;
    }



    private static class NullX509TrustManager implements X509TrustManager{
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }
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

    /*
     * 读取证书撤销列表
     * 根据路径生成证书撤销列表对象
     */
    private static X509CRL loadX509CRL(String crlFilePath) throws TAException {
        X509CRL crl = null;
        try {
            if (null == crlFilePath) {
                return null;
            }
            FileInputStream in = new FileInputStream(crlFilePath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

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
        FileInputStream sign = null;
        KeyStore newKeyStore = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            newKeyStore = KeyStore.getInstance("TPKCS12");
            newKeyStore.load(null, null);

            sign = new FileInputStream(gmtlsSignPfxPath);

            KeyStore keyStore = KeyStore.getInstance("TPKCS12");
            keyStore.load(sign, gmtlsSignPfxPwd.toCharArray());

            Enumeration<String> signAliases = keyStore.aliases();
            if (signAliases.hasMoreElements()) {
                String element = (String) signAliases.nextElement();
                Key signPrivateKey = keyStore.getKey(element,  gmtlsSignPfxPwd.toCharArray());
                Certificate signCert = keyStore.getCertificate(element);
                newKeyStore.setKeyEntry("SM2_SIGN", signPrivateKey, null, new Certificate[]{signCert});
            }

            sign = new FileInputStream(gmtlsEncPfxPath);
            keyStore.load(sign, gmtlsEncPfxPwd.toCharArray());
            signAliases = keyStore.aliases();
            if (signAliases.hasMoreElements()) {
                String element = (String) signAliases.nextElement();
                Key signPrivateKey = keyStore.getKey(element,  gmtlsEncPfxPwd.toCharArray());
                Certificate signCert = keyStore.getCertificate(element);
                newKeyStore.setKeyEntry("SM2_ENC", signPrivateKey, null, new Certificate[]{signCert});
            }

            newKeyStore.store(out, DEFAULT_PWD.toCharArray());

        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Logger.appendError("An error occurred while merging client certificates.", e);
            throw new TAException("An error occurred while merging client certificates.", e);
        } finally {
            if (null != sign) {
                try {
                    sign.close();
                } catch (IOException e) {}
            }
        }

        return out;
    }


    class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;//ignore verify
        }
    }

}
