/*
 * Watches, on a daemon thread, whether the addresses behind the host names in
 * Communication.DNS_LIST have changed, and when they have, makes the Communication instance reload
 * its configuration. startCheckDNS must be called first: it stores the Communication instance and
 * creates the thread whose monitor and interrupt flag run() uses. Each cycle waits CHECK_DNS_TIME
 * ms, then checks three things in order: the monitoring flag, whether some entry is a real host
 * name, and whether the fresh addresses differ from Communication.IP_LIST.
 */
package cn.torbenia.net;

import cn.torbenia.logger.Logger;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 监测对应域名连接的 IP 地址是否有变动
 */
public class DNSMonitorThread implements Runnable
{
    /**
     * 通过 startCheckDNS 传入的 Communication 实例
     */
    private Communication comm;
    
    /**
     * 检测本地dns缓存中的对应HSM域名的IP地址与 IP的缓存是否一致
     * @throws UnknownHostException
     */
    private static boolean checkDNSChanged() throws UnknownHostException {
      // Resolves every name in list order, then compares against IP_LIST by size and then position
      // by position, so the same addresses in a new order count as a change: old [a, b] against
      // new [b, a] differs at index 0. On any difference IP_LIST is replaced by a copy, and the
      // next call compares against that copy. A name that fails to resolve throws before IP_LIST
      // is touched.
      boolean haveChanged = false;
      List<String>newIpList = new ArrayList<String>();
      //Get the IP address of the DNS
      for (String dns : Communication.DNS_LIST) {
        InetAddress[] inetAddresses = InetAddress.getAllByName(dns);
        for (InetAddress inetAddr : inetAddresses) {
          newIpList.add(inetAddr.getHostAddress());
        }
      }
      if(Communication.IP_LIST.size() != newIpList.size()) {
    	  haveChanged = true;
    	  Communication.IP_LIST = new ArrayList<String>(newIpList);
    	  return haveChanged;
      }
      for (int i=0; i<newIpList.size(); i++) {
        String oldIp = Communication.IP_LIST.get(i);
        String newIp = newIpList.get(i);
        if(!oldIp.equals(newIp)) {
          haveChanged = true;
          Communication.IP_LIST = new ArrayList<String>(newIpList);
          break;
        }
      }

      return haveChanged;
    }

    /**
     * 检测配置中的域名是否解析成功
     * @throws UnknownHostException
     */
    private static boolean haveDnsInfo() throws UnknownHostException {
      boolean haveDns = false;
      //Get the IP address of the DNS
      for (String dns : Communication.DNS_LIST) {
        InetAddress[] inetAddresses = InetAddress.getAllByName(dns);
        for (InetAddress inetAddr : inetAddresses) {
          if(!inetAddr.getHostAddress().equals(dns)) {
            haveDns = true;
          }  
        }
      }
      return haveDns;
    }
    
    @Override
    public void run()
    {
        Logger.appendError("HSM{%s}",writeLogs(""));
        Logger.appendDebug("HSM{%s}",writeLogs(""));
        while (!monitorDNSThread.isInterrupted())
        {
            try{
               synchronized(monitorDNSThread)
               {
            	   monitorDNSThread.wait(Communication.CHECK_DNS_TIME);
               }
            } catch (InterruptedException e){
               // Catching the interrupt clears the thread's flag, so setting it again lets the
               // loop test stop the loop; the DNS check below still runs once more first.
               monitorDNSThread.interrupt();
            } catch (Exception e){
               Logger.appendError(e,"Coutch exception Thread waiting...");
            }

            try {
              
              // Short-circuit order matters: checkDNSChanged, which rewrites IP_LIST, is reached
              // only when monitoring is on and a real host name exists. updateConfig then runs
              // while holding comm's monitor.
              if (Communication.IS_CHECK_DNS_TIME && haveDnsInfo() && checkDNSChanged()) {
                  Logger.appendDebug("Ips in dns have change, new hsm info is" + writeLogs("new ")+",start update config now…………");
                  Logger.appendError("Ips in dns have change, new hsm info is" + writeLogs("new ")+",start update config now…………");
                  Logger.appendWarn("Ips in dns have change, new hsm info is" + writeLogs("new ")+",start update config now…………");
                  synchronized (comm) {
                    comm.updateConfig();
                  }
              }
            } catch (Exception e) {
              Logger.appendError(e, "Coutch exception in checkDnsThread.");
            }
        }

        if (monitorDNSThread.isInterrupted())
        {
            Logger.appendDebug("%s Existing by interrupt ...", monitorDNSThread.getName());
            Logger.appendError("%s Existing by interrupt ...", monitorDNSThread.getName());
        }
        else
        {
            Logger.appendDebug("%s Existing...", monitorDNSThread.getName());
            Logger.appendError("%s Existing...", monitorDNSThread.getName());
        }
    }

    private String writeLogs(String flag) {
      StringBuffer info = new StringBuffer();
      if (Communication.DNS_LIST != null) {
        info.append("dns info = [");
        for (String dns : Communication.DNS_LIST) {
          info.append(dns + "    ");
        }
        info.append("];");
      }
      if(Communication.IP_LIST!=null) {
        info.append(flag).append("ip info = [");
        for(String ip : Communication.IP_LIST) {
          info.append(ip + "    ");
        }
      }
      info.append("]");
      return info.toString();
    }

    /**
     * 检测对应域名的解析的IP地址是否一致的Thread
     */
    private Thread monitorDNSThread = null;
    /**
     * comm is assigned before start because run() reads it. The daemon flag keeps this thread from
     * holding the JVM open.
     */
    public void startCheckDNS(Communication comm)
    {
        this.comm = comm;
        monitorDNSThread = new Thread(this, "DNSMonitorThread");
        monitorDNSThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
        monitorDNSThread.setDaemon(true);
        monitorDNSThread.start();
    }
}
