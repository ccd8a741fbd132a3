/*
 * Rebuilds the connection pool when an HSM cluster reports a different node set. This runs on a
 * daemon thread started by startCheck, after setArgumentConfig and setMasterHosts. On the first
 * cycle with master hosts set, masterHostCheck queries each master for its cluster list, and
 * setHsmClusterListInfoList queues any list that differs from Communication.IP_LIST.
 * checkHaveChanged then turns each queued list into new drivers and swaps them into comm.hsms. The
 * replaced drivers, together with the largest read timeout among them, go to a DealOldDataThread
 * for delayed closing.
 */
package cn.torbenia.net;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Utils;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.DistributionHsmLinkNumUtil;
import cn.torbenia.net.ali.HsmClusterListInfo;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DealAddOrDelHsmThread extends Thread {
    /**
     * The setter stores the caller's map itself, so the puts of "host", "linkNum" and
     * "maxParallel" below are seen by the caller as well.
     */
    private Map<String,Object> argumentConfig = null;
    /**
     * Comma-separated master host list. It is set to null once a primary node is found, so run()
     * stops calling masterHostCheck.
     */
    private String masterHosts = null;
    private List<HsmDriver> oldHsmList = null;
    /**
     * Largest readTimeout among the replaced drivers. It is only ever raised here, never lowered,
     * so it carries over across switches.
     */
    private int maxTimeout = 0;
    private Communication comm;
    /**
     * Cluster lists waiting to be applied. The copy-on-write list lets checkHaveChanged remove
     * entries while iterating over it.
     */
    private List<HsmClusterListInfo> hsmClusterListInfoList =new CopyOnWriteArrayList<HsmClusterListInfo>();

    private void masterHostCheck() throws TAException {
        List<String> hsmInfoList = new ArrayList<>();
        // Each name is resolved and recorded in DNS_LIST, and each address in IP_LIST, with no
        // duplicates. Every address is then asked for its cluster list through a fresh driver. An
        // unresolvable name is logged and ends the check with a TAException.
        String[] masterHostList = masterHosts.split(",");
        for (String host : masterHostList) {
            InetAddress[] inetAddresses = null;
            try {
                inetAddresses = InetAddress.getAllByName(host);
            } catch (UnknownHostException e1) {
                Logger.appendError("parse <%s>'s host<%s> Failed.", "MASTER", host);
                throw new TAException("parse <%s>'s host<%s> Failed.", "MASTER", host);
            }
            if (!Communication.DNS_LIST.contains(host)) {
                Communication.DNS_LIST.add(host);
            }
            for (InetAddress inetAddress : inetAddresses) {
                if (!host.equals(inetAddress.getHostAddress())) {
                    Communication.IS_CHECK_DNS_TIME = true;
                }
                host = inetAddress.getHostAddress();
                if (!Communication.IP_LIST.contains(host)) {
                    Communication.IP_LIST.add(host);
                }
                // argumentConfig itself takes the address, not a copy, so its "host" entry keeps
                // the last address used.
                argumentConfig.put("host", host);
                HsmDriver hsmDriver = Communication.initHsm((String) argumentConfig.get("hsmModel"));
                hsmDriver.totalLinkNum = 0;

                String hostInfo = hsmDriver.initAndGetClusterList(argumentConfig);
                hsmInfoList.add(hostInfo);
            }
        }

        for (String s : hsmInfoList) {
            HsmNodeList hsmNodeList = new HsmNodeList();
            JSONObject jsonObject = JSONObject.parseObject(s);
            JSONArray node = jsonObject.getJSONArray("clusterList");
            // A reply without "clusterList" leaves the node list at whatever HsmNodeList starts
            // with.
            if (node != null) {
                List<HsmNode> secondaryNodes = node.toJavaList(HsmNode.class);
                hsmNodeList.setNodeList(secondaryNodes);
            }
            for (HsmNode hsmNode : hsmNodeList.getNodeList()) {
                // Only a primary node creates a queue entry, keyed by that node's address; its
                // srcHsmData is the link string of the whole node list.
                if (hsmNode.getRole() == TACryptConst.TA_HSM_ROLE_PRIMARY) {
                    HsmClusterListInfo hsmClusterListInfo = new HsmClusterListInfo();
                    hsmClusterListInfo.setCurrentMasterHost(hsmNode.getIp());
                    hsmClusterListInfo.setSrcHsmData(Utils.createLinkString(hsmNodeList));
                    hsmClusterListInfo.setHsmNodeList(hsmNodeList);
                    setHsmClusterListInfoList(hsmClusterListInfo);
                    masterHosts = null;
                }
            }
        }
    }

    private boolean checkHaveChanged() throws TAException {
        // Nothing is queued, so the pool stays as it is.
        if (hsmClusterListInfoList.size() < 1) {
            return false;
        }
        int haveChangeTotal = 0;
        SimpleDateFormat df = null;
        List<HsmDriver> allHsm = new ArrayList<>();
        for (HsmClusterListInfo clusterInfo : hsmClusterListInfoList) {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Logger.appendError("The cluster list has detected changes,now date is " + df.format(new Date()) + ", start cluster switching.");
            List<HsmNodeList> hsmInfo = new ArrayList<>();
            // Each entry is wrapped in a one-element list, so listNo below is always 1 and hsmNO
            // reads "1_" plus the node's position.
            hsmInfo.add(clusterInfo.getHsmNodeList());
            try {
                for (HsmNodeList hsmNodeList : hsmInfo) {
                    for (HsmNode hsmNode : hsmNodeList.getNodeList()) {
                        // The current master's connection count is reduced by one before links are
                        // shared out, but never below zero.
                        if (clusterInfo.getCurrentMasterHost().equals(hsmNode.getIp())) {
                            if (hsmNode.getCurConnect() > 0) {
                                hsmNode.setCurConnect(hsmNode.getCurConnect() - 1);
                            }
                        }
                    }
                }

                // The shared address lists are rebuilt from scratch: only nodes that receive at
                // least one link are added back.
                Communication.DNS_LIST.clear();
                Communication.IP_LIST.clear();

                // argumentConfig must hold an Integer under "totalLinkNum"; otherwise the cast
                // fails with an exception that is not a TAException and reaches run()'s catch.
                int totalLinkNum = (Integer) argumentConfig.get("totalLinkNum");
                // The result holds one long[] per HsmNodeList with one entry per node, read by
                // listNo - 1 and nodeNo - 1; nodeNo counts every node, linked or not.
                List<long[]> eachHsmLinkNumList = DistributionHsmLinkNumUtil.getEachHsmLinkNum(totalLinkNum, hsmInfo);
                int listNo = 1;
                for (HsmNodeList hsmNodeList : hsmInfo) {
                    long[] eachHsmLinkNum = eachHsmLinkNumList.get(listNo - 1);
                    Logger.appendWarn("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",
                            hsmNodeList.toString(), Arrays.toString(eachHsmLinkNum));
                    Logger.appendDebug("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",
                            hsmNodeList.toString(), Arrays.toString(eachHsmLinkNum));
                    Logger.appendError("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>",
                            hsmNodeList.toString(), Arrays.toString(eachHsmLinkNum));
                    int nodeNo = 1;
                    for (HsmNode hsmNode : hsmNodeList.getNodeList()) {
                        // A node with a zero share gets no driver, but nodeNo still advances,
                        // keeping index nodeNo - 1 aligned with the node list. For example, shares
                        // [2, 0, 3] create drivers "1_1" and "1_3".
                        if (eachHsmLinkNum[nodeNo - 1] > 0) {
                            argumentConfig.put("linkNum", (int) eachHsmLinkNum[nodeNo - 1]);
                            argumentConfig.put("maxParallel", (int) eachHsmLinkNum[nodeNo - 1]);
                            argumentConfig.put("host", hsmNode.getIp());

                            Communication.DNS_LIST.add(hsmNode.getIp());
                            Communication.IP_LIST.add(hsmNode.getIp());

                            HsmDriver hsm = Communication.initHsm((String) argumentConfig.get("hsmModel"));
                            hsm.hsmNO = listNo + "_" + nodeNo;
                            // A primary driver has totalLinkNum zeroed before initHsmDriver and is
                            // marked primary only after initialization succeeds.
                            if (hsmNode.getRole() == TACryptConst.TA_HSM_ROLE_PRIMARY) {
                                hsm.totalLinkNum = 0;
                            }
                            comm.initHsmDriver(argumentConfig, hsm);
                            if (hsmNode.getRole() == TACryptConst.TA_HSM_ROLE_PRIMARY) {
                                hsm.setPrimary(true);
                            }
                            allHsm.add(hsm);
                        }
                        nodeNo++;
                    }
                    listNo++;
                }
                haveChangeTotal++;
                // The entry is removed only after all its drivers are built. A failing entry stays
                // queued and is tried again on the next cycle.
                hsmClusterListInfoList.remove(clusterInfo);
            } catch (TAException e) {
                //Residue is closed
                if (!allHsm.isEmpty()) {
                    // Every driver built so far in this call is closed, including those of entries
                    // already processed, before the error is rethrown.
                    for (HsmDriver tempHsm : allHsm) {
                        tempHsm.finalize();
                    }
                }
                throw e;
            }
        }
        if (haveChangeTotal > 0) {
            oldHsmList = new ArrayList<>();
            HsmDriver[] hsms = new HsmDriver[allHsm.size()];
            for (int i = 0; i < allHsm.size(); i++) {
                hsms[i] = allHsm.get(i);
            }
            System.out.println("update success, result info = " + Arrays.toString(hsms));
            // The old array is copied before comm.hsms is replaced. Each old driver is then closed
            // and kept in oldHsmList, which run() hands to DealOldDataThread.
            synchronized (comm.hsms) {
                HsmDriver[] tmpHsms = new HsmDriver[comm.hsms.length];
                System.arraycopy(comm.hsms, 0, tmpHsms, 0, comm.hsms.length);
                comm.hsms = new HsmDriver[hsms.length];
                System.arraycopy(hsms, 0, comm.hsms, 0, hsms.length);
                for (HsmDriver hsmDriver : tmpHsms) {
                    if (maxTimeout <= hsmDriver.readTimeout) {
                        maxTimeout = hsmDriver.readTimeout;
                    }
                    hsmDriver.finalize();
                    oldHsmList.add(hsmDriver);
                }
            }
            Logger.appendError("The cluster hsm switches successfully, and the specific hsm host ware " + writeLogs("", Communication.IP_LIST) + "…………,now date is " + df.format(new Date()) + ".");
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // The loop and the wait use dealAddOrDelHsmMonitorThread, so this object must be started
        // through startCheck; that field is null until then.
        while (!(dealAddOrDelHsmMonitorThread.isInterrupted())) {
            try
            {
                synchronized (dealAddOrDelHsmMonitorThread)
                {
                	dealAddOrDelHsmMonitorThread.wait(TACryptConst.TA_ALI_VERSION_CHECK_TIME);
                }
            } catch (InterruptedException e) {
                // Catching the interrupt cleared the flag; setting it again ends the loop after
                // this cycle's checks.
                dealAddOrDelHsmMonitorThread.interrupt();
            } catch (Exception e) {
                Logger.appendError(e, "Coutch exception Thread waiting...");
            }
            try {
                if (null != argumentConfig && null != masterHosts && argumentConfig.size() > 0 && masterHosts.length() > 0) {
                    masterHostCheck();
                }
                boolean haveChanged = checkHaveChanged();
                // oldHsmList and maxTimeout go to a new cleanup thread. oldHsmList is replaced on
                // the next switch, so the cleanup thread keeps the list it was given.
                if (haveChanged && null != oldHsmList && oldHsmList.size() != 0) {
                    DealOldDataThread dealOldData = new DealOldDataThread();
                    dealOldData.unDealOldHsms = oldHsmList;
                    dealOldData.maxTimeout = maxTimeout;
                    dealOldData.start();
                }
            }catch (Exception e){
                Logger.appendError(e, "Coutch exception in dealAddOrDelHsmMonitorThread ");
            }
        }
        if (dealAddOrDelHsmMonitorThread.isInterrupted()) {
            Logger.appendDebug("%s Existing by interrupt ...", dealAddOrDelHsmMonitorThread.getName());
            Logger.appendError("%s Existing by interrupt ...", dealAddOrDelHsmMonitorThread.getName());
        } else {
            Logger.appendDebug("%s Existing...", dealAddOrDelHsmMonitorThread.getName());
            Logger.appendError("%s Existing...", dealAddOrDelHsmMonitorThread.getName());
        }
    }

    public void setHsmClusterListInfoList(HsmClusterListInfo hsmClusterListInfo) {
        Collections.sort(Communication.IP_LIST);
        StringBuffer result = new StringBuffer();
        for (int i = 0;i<Communication.IP_LIST.size(); i++) {
            if (i == Communication.IP_LIST.size() - 1) {
                result.append(Communication.IP_LIST.get(i));
            } else {
                result.append(Communication.IP_LIST.get(i) + "&");
            }
        }
        if (hsmClusterListInfo.getSrcHsmData().equals(result.toString())) {
            return;
        }
        synchronized (hsmClusterListInfoList) {
            // An entry with the same master host is replaced. Otherwise the new entry is added.
            if (hsmClusterListInfoList.size() >= 1) {
                for (HsmClusterListInfo temp : hsmClusterListInfoList) {
                    if (hsmClusterListInfo.getCurrentMasterHost().equals(temp.getCurrentMasterHost())) {
                        hsmClusterListInfoList.remove(temp);
                        hsmClusterListInfoList.add(hsmClusterListInfo);
                        break;
                    }
                }
            }
            // After a replacement the entry is already present, so this check adds only entries
            // with a new master host.
            if (!hsmClusterListInfoList.contains(hsmClusterListInfo)) {
                hsmClusterListInfoList.add(hsmClusterListInfo);
            }
        }
    }

    public void setArgumentConfig(Map<String, Object> argumentConfig) {
        this.argumentConfig = argumentConfig;
    }

    public void setMasterHosts(String masterHosts) {
        this.masterHosts = masterHosts;
    }

    private String writeLogs(String flag, List<String> list) {
        StringBuffer info = new StringBuffer();
        if(list !=null) {
            info.append(flag).append(" ip info = [");
            for(String ip : list) {
                info.append(ip.split("-")[0] + "    ");
            }
        }
        info.append("]");
        return info.toString();
    }

    private Thread dealAddOrDelHsmMonitorThread = null;
    /**
     * comm is stored before the daemon thread starts, because checkHaveChanged reads comm.hsms.
     */
    public void startCheck(Communication comm) {
        this.comm = comm;
        dealAddOrDelHsmMonitorThread = new Thread(this, "dealAddOrDelHsmMonitorThread");
        dealAddOrDelHsmMonitorThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
        dealAddOrDelHsmMonitorThread.setDaemon(true);
        dealAddOrDelHsmMonitorThread.start();
    }
}
