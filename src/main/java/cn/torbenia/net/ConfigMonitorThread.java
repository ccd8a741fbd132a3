/*
 * Watches the configuration file from a daemon thread and, when its modification time moves
 * forward, rebuilds the HSM drivers held by a Communication object to match it. startCheckConfig
 * must be called first: it stores the Communication and starts the thread whose run loop waits,
 * calls checkConfigChanged, and then processes oldHsms after a pass that saw a change.
 * checkConfigChanged reads the HOST or GROUP sections into index-aligned lists and compares
 * address counts with the live drivers. It builds added drivers from an existing one and drops
 * removed ones, then swaps the result into Communication under its lock and republishes the static
 * DNS and IP lists.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * Holds its own thread and the Communication it edits, so one instance monitors one Communication.
 */
public class ConfigMonitorThread implements Runnable
{
	/**
	 * Drivers taken out of service. The list is replaced only by a pass that deletes something, so
	 * a pass with only additions still sees the previous list here and in run().
	 */
	protected List<HsmDriver> oldHsms = null;
	/**
	 * Largest readTimeout among drivers removed so far. It only ever grows, because this class
	 * never resets it.
	 */
	protected int maxTimeout = 0;
	/**
	 * Set by startCheckConfig before the thread starts. Its hsms array and groupHsms map are read
	 * and replaced during a pass.
	 */
	private Communication comm;

	/**
	 * Returns true when the file changed, after the live drivers have been updated. A TAException
	 * for a zero linkNum escapes after LAST_MODIFIED_TIME has already been advanced, so that file
	 * version is not read again until it is modified again.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkConfigChanged() throws ConfigurationException, TAException {
		boolean haveChanged = false;
		// With no configured path nothing is read and false is returned. File.lastModified gives 0
		// for a missing file, so a missing file counts as a change only if the stored time is
		// below zero.
		if(TACryptConst.CONFIG_PATH != null && TACryptConst.CONFIG_PATH.length() > 0){
			long newModifyTime = new File(TACryptConst.CONFIG_PATH).lastModified();

			if (newModifyTime > TACryptConst.LAST_MODIFIED_TIME) {
				TACryptConst.LAST_MODIFIED_TIME = newModifyTime;
				haveChanged = true;
			} else {
				haveChanged = false;
			}
		}

		if (haveChanged) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.appendError("The config file under this path <" + TACryptConst.CONFIG_PATH
					+ "> has detected changes,now date is "+df.format(new Date())+", start to detect whether the host domain configuration is added or deleted.");
			// The new file is parsed into a separate Configuration, and the live drivers stay
			// untouched until the swap near the end.
			Configuration tmpConf = new Configuration(TACryptConst.CONFIG_PATH);
			List<String> numberList = new ArrayList<String>();
			List<String> ipList = new ArrayList<String>();
			List<String> groupNameList = new ArrayList<String>();
			List<Integer> portList = new ArrayList<Integer>();
			List<Integer> timeOutList = new ArrayList<Integer>();
			List<Integer> linkNumList = new ArrayList<Integer>();

			List<String> appIdList = new ArrayList<String>();
			List<String> akList = new ArrayList<String>();
			List<String> skList = new ArrayList<String>();
			List<String> validateTypeList = new ArrayList<String>();
			List<String> hmacAlgorithmList = new ArrayList<String>();

			List<String> sysNameList = new ArrayList<String>();
			List<String> signKeyList = new ArrayList<String>();

			String hsmModel = "";
			String model = "";

			List<String> dnsList = new ArrayList<String>();

			// Sections are numbered from 1, and the first section with no hsmModel ends the scan.
			// hsmModel keeps the last section's model, and every model test after this loop uses
			// that one value.
			for (int i = 1;; i++) {
				int number = 1;
				if(Communication.IS_USE_GROUP_NAME){
					model = tmpConf.getValue("GROUP" + i, "hsmModel");
				}else{
					model = tmpConf.getValue("HOST" + i, "hsmModel");
				}

				if (model == null) {
					break;
				} else {
					hsmModel = model;
				}

				String host = "";
				int port = 0;
				String[] hosts = null;
				String[] ports = null;
				int linkNum = 0;
				int timeOut = 0;

				if(Communication.IS_USE_GROUP_NAME){
					try{
						// The host and port values are comma lists matched by position. For
						// example host "a,b" with port "8018,8019" gives a:8018 and b:8019, and a
						// missing port key gives the single port 8018.
						hosts = tmpConf.getValue("GROUP" + i, "host").split(",");
						ports = tmpConf.getValue("GROUP" + i, "port", "8018").split(",");
						String groupName = tmpConf.getValue("GROUP" + i, "name", "");
						linkNum = tmpConf.getValueInt("GROUP" + i, "linkNum", Communication.DefaultLinkNum);
						// Zero is rejected by throwing out of the whole pass, because the catch
						// below only takes ConfigurationException. A negative value is used as its
						// absolute value, so -4 becomes 4.
						if(linkNum == 0){
							Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,  "the value of linkNum = %d is invalid", linkNum);
							throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,  "the value of linkNum = %d is invalid", linkNum);
						}
						if(linkNum < 0){
							linkNum = linkNum*(-1);
						}
						// The timeout is given in seconds and stored in milliseconds: the default
						// 6 becomes 6000.
						timeOut = tmpConf.getValueInt("GROUP" + i, "timeout", 6) * 1000;

						String kmsAppId = "";
						String kmsAk = "";
						String kmsSk = "";
						String kmsValidateType = "";
						String kmsHmacAlgorithm = "";
						// appId is read only outside the cloud KMS mode and otherwise stays empty.
						if("KMS".equals(hsmModel)){
							if(!TACryptConst.IS_TENG_XUN_CLOUD_KMS){
								kmsAppId = tmpConf.getValue("GROUP" + i, "appId");
							}
							kmsAk = tmpConf.getValue("GROUP" + i, "ak");
							kmsSk = tmpConf.getValue("GROUP" + i, "sk");
							kmsValidateType = tmpConf.getValue("GROUP" + i, "validateType");
							kmsHmacAlgorithm = tmpConf.getValue("GROUP" + i, "hmacAlgorithm");
						}

						String signServerName = "";
						String signServerAuthKey = "";
						// Sign-server models are SRJ1933, SHSM, SVSM or any model name containing
						// 1933, and only these read sysname and signkey.
						if ("SRJ1933".equals(hsmModel) || "SHSM" .equals(hsmModel) || "SVSM".equals(hsmModel) || hsmModel.contains("1933")) {
							signServerName = tmpConf.getValue("GROUP" + i, "sysname");
							signServerAuthKey = tmpConf.getValue("GROUP" + i, "signkey");
						}

						// The host name is added to dnsList before it is resolved, so in group
						// mode a name that fails to resolve is still published in DNS_LIST.
						for(int j = 0; j < hosts.length; j++){
							host = hosts[j];
							dnsList.add(host);
							port = Integer.parseInt(ports[j]);
							InetAddress[] inetAddresses = null;
							try {
								// A name may resolve to several addresses, and each one becomes
								// its own list entry. A failed lookup stops this group's remaining
								// hosts but not the later sections.
								inetAddresses = InetAddress.getAllByName(host);
							} catch (UnknownHostException e) {
								Logger.appendError("parse HOST[%d]'s host Failed.", i);
								break;
							}
							for (InetAddress inetAddress : inetAddresses) {
								host = inetAddress.getHostAddress();
								groupNameList.add(groupName);
								ipList.add(groupName+"_"+host);
								portList.add(port);
								timeOutList.add(timeOut);
								linkNumList.add(linkNum);
								// The number is section_host_running-count, and the count runs
								// across all hosts of the section. For example, GROUP2 with two
								// hosts of one address each gives 2_1_1 and 2_2_2. The same index
								// in every list describes the same address.
								numberList.add(i + "_" + (j+1) + "_" + number);

								if("KMS".equals(hsmModel)){
									// In the cloud KMS mode the appId stays empty, but the entry
									// keeps appIdList aligned with the other lists.
									appIdList.add(kmsAppId);
									akList.add(kmsAk);
									skList.add(kmsSk);
									validateTypeList.add(kmsValidateType);
									hmacAlgorithmList.add(kmsHmacAlgorithm);
								}

								if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) ||  "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
									sysNameList.add(signServerName);
									signKeyList.add(signServerAuthKey);
								}

								number++;
							}
						}
					} catch (ConfigurationException e) {
						Logger.appendError("Get configuration [hosts] Failed.");
						break;
					}
				}else{
					try {
						// Host mode reads one host per section, with the port as an integer
						// defaulting to 8018. Its list key is the bare address, without a group
						// prefix.
						host = tmpConf.getValue("HOST" + i, "host");
						port = tmpConf.getValueInt("HOST" + i, "port", 8018);
						linkNum = tmpConf.getValueInt("HOST" + i, "linkNum", Communication.DefaultLinkNum);
						if(linkNum == 0){
							Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,  "the value of linkNum = %d is invalid", linkNum);
							throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,  "the value of linkNum = %d is invalid", linkNum);
						}
						if(linkNum < 0){
							linkNum = linkNum*(-1);
						}

						String kmsAppId = "";
						String kmsAk = "";
						String kmsSk = "";
						String kmsValidateType = "";
						String kmsHmacAlgorithm = "";
						if("KMS".equals(hsmModel)){
							kmsAppId = tmpConf.getValue("HOST" + i, "appId");
							kmsAk = tmpConf.getValue("HOST" + i, "ak");
							kmsSk = tmpConf.getValue("HOST" + i, "sk");
							kmsValidateType = tmpConf.getValue("HOST" + i, "validateType");
							kmsHmacAlgorithm = tmpConf.getValue("HOST" + i, "hmacAlgorithm");
						}

						String signServerName = "";
						String signServerAuthKey = "";
						if ("SRJ1933".equals(hsmModel) || "SHSM" .equals(hsmModel) || "SVSM".equals(hsmModel) || hsmModel.contains("1933")) {
							signServerName = tmpConf.getValue("HOST" + i, "sysname");
							signServerAuthKey = tmpConf.getValue("HOST" + i, "signkey");
						}

						timeOut = tmpConf.getValueInt("HOST" + i, "timeout", 6) * 1000;

						InetAddress[] inetAddresses = null;

						try {
							inetAddresses = InetAddress.getAllByName(host);
						} catch (UnknownHostException e) {
							Logger.appendError("parse HOST[%d]'s host Failed.", i);
							// Unlike group mode, a host that fails to resolve skips only this
							// section and is left out of dnsList.
							continue;
						}
						dnsList.add(host);
						for (InetAddress inetAddress : inetAddresses) {
							host = inetAddress.getHostAddress();
							ipList.add(host);
							portList.add(port);
							timeOutList.add(timeOut);
							linkNumList.add(linkNum);
							// The number here is section_running-count, for example 3_1 and 3_2
							// for a host that resolves to two addresses.
							numberList.add(i + "_" + number);
							if("KMS".equals(hsmModel)){
								appIdList.add(kmsAppId);
								akList.add(kmsAk);
								skList.add(kmsSk);
								validateTypeList.add(kmsValidateType);
								hmacAlgorithmList.add(kmsHmacAlgorithm);
							}
							if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) ||  "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
								sysNameList.add(signServerName);
								signKeyList.add(signServerAuthKey);
							}
							number++;
						}
					} catch (ConfigurationException e) {
						// A configuration read failure stops the scan, and the sections read so
						// far are still applied.
						Logger.appendError("Get configuration [hosts] Failed.");
						break;
					}
				}
			}

			// commAllIpList holds group_address keys of the live drivers. The count maps give how
			// often each key appears live and in the new file, and duplicates count as separate
			// drivers.
			List<String> commAllIpList = new ArrayList<String>();
			Map<String, Integer> ipListCount = new HashMap<String, Integer>();
			Map<String, Integer> commIpListCount = new HashMap<String, Integer>();
			HsmDriver[] tmpHsms = null;
			Map<String, HsmDriver[]> tmpGroupHsm = null;

			// Group mode is chosen by whether live groups exist. tmpGroupHsm then maps each group
			// to a cloned array, and it stays null in host mode.
			if(comm.groupHsms != null && comm.groupHsms.size() > 0){
				synchronized (comm.groupHsms) {
					tmpGroupHsm = new HashMap<String, HsmDriver[]>(comm.groupHsms.size());
					Iterator<Map.Entry<String, HsmDriver[]>> iter = comm.groupHsms.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, HsmDriver[]> entry = iter.next();
						String key = entry.getKey();
						HsmDriver[] val = entry.getValue();
						// a copy, so the delete pass below leaves the live arrays alone
						tmpGroupHsm.put(key, val.clone());
						for(HsmDriver hsmDriver : val){
							commAllIpList.add(key+"_"+hsmDriver.getHost());
						}
						// tmpHsms ends up as the live array of whichever group is iterated last.
						// The group branches below reassign it for each deleted group before
						// reading it.
						tmpHsms = val;
					}
				}
			}else{
				// In host mode tmpHsms is a copy of the live array taken under its lock, so later
				// edits to it do not reach comm.hsms.
				synchronized (comm.hsms) {
					tmpHsms = new HsmDriver[comm.hsms.length];
					System.arraycopy(comm.hsms, 0, tmpHsms, 0, comm.hsms.length);
				}
			}

			// The live list is commAllIpList in group mode, or else the IP_LIST published by the
			// previous pass.
			for(String host : Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST){
				if(commIpListCount.get(host) == null){
					commIpListCount.put(host, 1);
				}else{
					int val = commIpListCount.get(host);
					commIpListCount.remove(host);
					commIpListCount.put(host, val+1);
				}
			}

			for(String host : ipList){
				if(ipListCount.get(host) == null){
					ipListCount.put(host, 1);
				}else{
					int val = ipListCount.get(host);
					ipListCount.remove(host);
					ipListCount.put(host, val+1);
				}
			}

			Map<String, String> addMapList = new HashMap<String, String>();
			List<String> addUpdateIp = new ArrayList<String>();
			// Walking from the end means that when an address gains extra copies, the surplus is
			// taken from its last occurrences, and their numbers become the new drivers' hsmNO.
			for(int index = ipList.size()-1; index >= 0; index--){
				if(!(Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).contains(ipList.get(index))){
					StringBuffer tempStr = new StringBuffer();
					addUpdateIp.add(ipList.get(index));
					// The record is
					// number,group,address,port,timeout,linkNum,sysname,signkey,appId,ak,sk,validateType,hmacAlgorithm,
					// with empty fields where a model has no such value. The add step reads it
					// back by position.
					tempStr.append(numberList.get(index)).append(",");
					if(Communication.IS_USE_GROUP_NAME){
						tempStr.append(groupNameList.get(index));
					}
					tempStr.append(",").append(ipList.get(index)).append(",").append(portList.get(index)).append(",")
							.append(timeOutList.get(index)).append(",").append(linkNumList.get(index)).append(",");

					if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) ||  "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
						tempStr.append(sysNameList.get(index)).append(",").append(signKeyList.get(index))
								.append(",");
					}else{
						tempStr.append(",").append(",");
					}

					if("KMS".equals(hsmModel)){
						tempStr.append(appIdList.get(index)).append(",").append(akList.get(index))
								.append(",").append(skList.get(index)).append(",").append(validateTypeList.get(index))
								.append(",").append(hmacAlgorithmList.get(index)).append(",");
					}else{
						tempStr.append(",").append(",").append(",").append(",").append(",");
					}
					addMapList.put(numberList.get(index), tempStr.toString());
				} else if(commIpListCount.get(ipList.get(index)).intValue() != ipListCount.get(ipList.get(index)).intValue() && (getHostRepeatNum(ipList, ipList.get(index))
						- getHostRepeatNum(Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST, ipList.get(index))) > getHostRepeatNum(addUpdateIp, ipList.get(index))){
					StringBuffer tempStr = new StringBuffer();
					addUpdateIp.add(ipList.get(index));
					tempStr.append(numberList.get(index)).append(",");
					if(Communication.IS_USE_GROUP_NAME){
						tempStr.append(groupNameList.get(index));
					}
					tempStr.append(",").append(ipList.get(index)).append(",").append(portList.get(index)).append(",")
							.append(timeOutList.get(index)).append(",").append(linkNumList.get(index)).append(",");

					if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) ||  "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
						tempStr.append(sysNameList.get(index)).append(",").append(signKeyList.get(index))
								.append(",");
					}else{
						tempStr.append(",").append(",");
					}

					if("KMS".equals(hsmModel)){
						if(!TACryptConst.IS_TENG_XUN_CLOUD_KMS){
							tempStr.append(appIdList.get(index)).append(",").append(akList.get(index))
									.append(",").append(skList.get(index)).append(",").append(validateTypeList.get(index))
									.append(",").append(hmacAlgorithmList.get(index)).append(",");
						}else{
							tempStr.append(",").append(akList.get(index))
									.append(",").append(skList.get(index)).append(",").append(validateTypeList.get(index))
									.append(",").append(hmacAlgorithmList.get(index)).append(",");
						}
					}else{
						tempStr.append(",").append(",").append(",").append(",").append(",");
					}
					addMapList.put(numberList.get(index), tempStr.toString());
				}
			}

			// The delete pass walks the live list forward. An entry missing from the new file is
			// always queued.
			List<String> deleteUpdateIp = new ArrayList<String>();
			for(int index = 0; index < (Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).size(); index++){
				if(!ipList.contains((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index))){
					deleteUpdateIp.add((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index));
				} else if(commIpListCount.get((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index)).intValue() != ipListCount.get((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index)).intValue()){
					Integer liveCount = commIpListCount.get((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index));
					Integer configCount = ipListCount.get((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index));
					// When both sides list the address but with different counts, num is live
					// minus config. For example, 2 live and 1 configured gives 1: the first
					// occurrence is queued (0 queued so far) and the second is not. With 1 live
					// and 3 configured, |−2| is not above the 2 adds already queued, so nothing is
					// deleted.
					int num = (liveCount == null ? 0 : liveCount) - (configCount == null ? 0 : configCount);
					if(Math.abs(num) > (getHostRepeatNum(deleteUpdateIp, (Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index))
							+ getHostRepeatNum(addUpdateIp, (Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index)))){
						deleteUpdateIp.add((Communication.IS_USE_GROUP_NAME ? commAllIpList : Communication.IP_LIST).get(index));
					}
				}
			}

			Map<String, List<HsmDriver>> allDeleteGroupHsmResult = new HashMap<String, List<HsmDriver>>();
			Map<String, List<HsmDriver>> allAddGroupHsmResult = new HashMap<String, List<HsmDriver>>();
			List<HsmDriver> allDeleteHsmResult = new ArrayList<HsmDriver>();
			List<HsmDriver> allAddHsmResult = new ArrayList<HsmDriver>();

			// The adds are built before any swap, so a driver that fails to initialize is only
			// logged and the rest still go live.
			if(addMapList.size() > 0){
				Logger.appendError("start processing add device now…………,now date is "+df.format(new Date())+".");
				if(tmpGroupHsm != null){
					HsmDriver hsmDriver = null;
					Collection<String> values = addMapList.values();
					for(String value : values){
						// split drops trailing empty strings, so a plain record yields only fields
						// 0 to 5, which is all the plain branch reads.
						String[] fields = value.split(",");
						HsmDriver hsm = Communication.initHsm(hsmModel);
						hsm.hsmNO = fields[0];

						// The group_address key is split at its last underscore into the group
						// name and the address.
						String[] hostGroup = getHostAndGroupName(fields[2].split("_"));
						// Only groups that are already live can grow, so a group that appears only
						// in the new file is logged and skipped here.
						if (tmpGroupHsm.get(hostGroup[0]) == null) {
							Logger.appendError("add host = ["+hostGroup[hostGroup.length-1]+"] failed,error msg = [group "+hostGroup[0]+" is not among the live groups].");
							continue;
						}
						// The group's first cloned driver serves as a template. In group mode the
						// KMS and sign credentials come from that driver, not from the new file.
						hsmDriver = tmpGroupHsm.get(hostGroup[0])[0];
						try {
							if ("KMS".equals(hsmModel)) {
								hsm.initalize(hostGroup[hostGroup.length-1], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, "", "" , hsmDriver.getKmsAppId(), hsmDriver.getKmsAk(), hsmDriver.getKmsSk(), hsmDriver.getKmsValidateType(), hsmDriver.getKmsHmacAlgorithm(), hsmModel);
							}else if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) || "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
								hsm.initalize(hostGroup[hostGroup.length-1], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, hsmDriver.getSignAppName(), hsmDriver.getSignSignKey(), "", "", "", "", "", hsmModel);
							}else{
								hsm.initalize(hostGroup[hostGroup.length-1], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, "", "","" , "", "", "", "", hsmModel);
							}
							// The new drivers are collected per group name and merged into that
							// group's array when the new map is built.
							List<HsmDriver> allHsms = allAddGroupHsmResult
									.get(fields[1]);

							if (allHsms == null) {
								allHsms = new ArrayList<HsmDriver>();
							}

							allHsms.add(hsm);

							allAddGroupHsmResult.put(fields[1], allHsms);
						} catch (TAException e) {
							Logger.appendError("add host = ["+hostGroup[hostGroup.length-1]+"] failed,error msg = ["+e
									.toString()+"].");
						}
					}
				}else{
					// In host mode the first live driver is the template, but the credentials come
					// from the record fields in the file.
					HsmDriver hsmDriver = tmpHsms[0];
					Collection<String> values = addMapList.values();
					for(String value : values){
						String[] fields = value.split(",");
						HsmDriver hsm = Communication.initHsm(hsmModel);
						hsm.hsmNO = fields[0];
						try {
							if ("KMS".equals(hsmModel)) {
								hsm.initalize(fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, "", "", fields[8], fields[9], fields[10], fields[11], fields[12], hsmModel);
							}else if ("SRJ1933".equals(hsmModel) || "SHSM".equals(hsmModel) || "SVSM" .equals(hsmModel) || hsmModel.contains("1933")) {
								hsm.initalize(fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, fields[6], fields[7], "", "", "", "", "", hsmModel);
							}else{
								hsm.initalize(fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), hsmDriver, "", "", "", "", "", "", "", hsmModel);
							}
							allAddHsmResult.add(hsm);
						} catch (TAException e) {
							Logger.appendError("add host = ["+fields[2]+"] failed,error msg = ["+e.toString()+"].");
						}
					}
					Logger.appendError("success end processing add device,"+writeLogs("added", addUpdateIp)+"…………,now date is "+df.format(new Date())+".");
				}
			}

			if(deleteUpdateIp.size() >0){
				// Drivers removed in this pass are collected here, and run() acts on them after
				// the pass returns.
				oldHsms = new ArrayList<HsmDriver>();

				Logger.appendError("start processing delete device now…………,now date is "+df.format(new Date())+".");

				if(tmpGroupHsm != null){
					// Each queued key names a group. A group already present in
					// allDeleteGroupHsmResult is skipped, so each group is walked once.
					for(int index = 0; index < deleteUpdateIp.size(); index++){
						Map<String, Integer> deleteAllHost = new HashMap<String, Integer>();
						List<HsmDriver> hsmResult = new ArrayList<HsmDriver>();
						String[] deleteIpAndGroupName = getHostAndGroupName(deleteUpdateIp.get(index).split("_"));
						tmpHsms = tmpGroupHsm.get(deleteIpAndGroupName[0]);
						// one walk over a group removes all of its queued hosts
						if(tmpHsms != null && tmpHsms.length > 0 && !allDeleteGroupHsmResult.containsKey(deleteIpAndGroupName[0])){
							// The walk goes from the end of the cloned array. deleteAllHost counts
							// the removals per address in this walk, so an address queued twice
							// loses at most two of its drivers.
							for ( int p = tmpHsms.length - 1 ; p >= 0 ; p-- ) {
								try {
									Integer deletedCount = deleteAllHost.get(tmpHsms[p].getHost());
									if ( deleteUpdateIp.contains(deleteIpAndGroupName[0]+"_"+tmpHsms[p].getHost()) && (deletedCount == null ? 0 : deletedCount) < getHostRepeatNum(deleteUpdateIp,deleteIpAndGroupName[0]+"_"+tmpHsms[p].getHost() )){
										if(deletedCount != null){
											int value = deleteAllHost.get(tmpHsms[p].getHost());
											deleteAllHost.remove(tmpHsms[p].getHost());
											deleteAllHost.put(tmpHsms[p].getHost(), value+1);
										}else{
											deleteAllHost.put(tmpHsms[p].getHost(), 1);
										}
										// maxTimeout is raised before the driver is set aside, so
										// it covers the slowest read of any removed driver.
										if(maxTimeout <= tmpHsms[p].readTimeout){
											maxTimeout = tmpHsms[p].readTimeout;
										}
										// The driver serves on until the swap. It is kept in
										// oldHsms, which run() hands to DealOldDataThread after this
										// pass, and that finalizes it after the longest read timeout.
										oldHsms.add(tmpHsms[p]);
										// The slot is cleared only in the clone, and the live
										// array keeps serving until the swap.
										tmpHsms[p] = null;
									}else{
										// Kept drivers are gathered in reverse of their live
										// order, because the walk runs backwards.
										hsmResult.add(tmpHsms[p]);
									}
								} catch (Exception e) {
									Logger.appendError("delete host = ["+tmpHsms[p].getHost()+"] failed,error msg = ["+e.toString()+"].");
								}
							}

							// The guard above means this group has no earlier result, so the
							// survivors are exactly hsmResult.
							HsmDriver[] survivors = new HsmDriver[(allDeleteGroupHsmResult.get(deleteIpAndGroupName[0]) == null ? 0 : allDeleteGroupHsmResult.get(deleteIpAndGroupName[0]).size()) + (hsmResult == null ? 0 : hsmResult.size())];
							int m = 0;
							if(allDeleteGroupHsmResult.get(deleteIpAndGroupName[0]) != null){
								for(HsmDriver hsmDriver : allDeleteGroupHsmResult.get(deleteIpAndGroupName[0])){
									survivors[m++] = hsmDriver;
								}
							}
							if(hsmResult != null){
								for(HsmDriver hsmDriver : hsmResult){
									survivors[m++] = hsmDriver;
								}
							}
							allDeleteGroupHsmResult.put(deleteIpAndGroupName[0], Arrays.asList(survivors));
						}
					}
				}else{
					// Host mode does a single walk over the copied array with the same per-address
					// removal count. The kept drivers, in reverse order, form allDeleteHsmResult.
					Map<String, Integer> deleteAllHost = new HashMap<String, Integer>();
					for ( int p = tmpHsms.length - 1 ; p >= 0 ; p-- ) {
						try {
							Integer deletedCount = deleteAllHost.get(tmpHsms[p].getHost());
							if ( deleteUpdateIp.contains(tmpHsms[p].getHost()) &&
									(deletedCount == null ? 0 : deletedCount) < getHostRepeatNum(deleteUpdateIp,tmpHsms[p].getHost() )){
								if(deletedCount != null){
									int value = deleteAllHost.get(tmpHsms[p].getHost());
									deleteAllHost.remove(tmpHsms[p].getHost());
									deleteAllHost.put(tmpHsms[p].getHost(), value+1);
								}else{
									deleteAllHost.put(tmpHsms[p].getHost(), 1);
								}

								if(maxTimeout <= tmpHsms[p].readTimeout){
									maxTimeout = tmpHsms[p].readTimeout;
								}
								oldHsms.add(tmpHsms[p]);
								tmpHsms[p] = null;
							} else {
								allDeleteHsmResult.add(tmpHsms[p]);
							}
						} catch (Exception e) {
							Logger.appendError("delete host = ["+tmpHsms[p].getHost()+"] failed,error msg = ["+e.toString()+"].");
						}
					}
				}

				Logger.appendError("success end processing delete device,"+writeLogs("deleted", deleteUpdateIp)+"…………,now date is "+df.format(new Date())+".");
			}

			// The new collection is fully built before the lock is taken, so the lock is held only
			// for the swap itself.
			if(Communication.IS_USE_GROUP_NAME){
				Map<String, HsmDriver[]> groupHsms = new HashMap<String, HsmDriver[]>();
				// Without deletions each live group keeps its cloned array, and any group with
				// additions gets its drivers followed by the new ones.
				if(deleteUpdateIp.size() == 0){
					Iterator<Map.Entry<String, HsmDriver[]>> iterator = tmpGroupHsm.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, HsmDriver[]> group = iterator.next();
						if(allAddGroupHsmResult.size() > 0){
							Iterator<Map.Entry<String, List<HsmDriver>>> changedIterator = allAddGroupHsmResult.entrySet().iterator();
							while(changedIterator.hasNext()){
								Map.Entry<String, List<HsmDriver>> changed = changedIterator.next();
								if(group.getKey().equals(changed.getKey())){
									List<HsmDriver> hsmDriverList = new ArrayList<HsmDriver>();
									hsmDriverList.addAll(Arrays.asList(group.getValue()));
									for(HsmDriver hsmDriver : changed.getValue()){
										hsmDriverList.add(hsmDriver);
									}
									HsmDriver[] result = new HsmDriver[hsmDriverList.size()];
									int index = 0;
									for(HsmDriver hsmDriver : hsmDriverList){
										result[index++] = hsmDriver;
									}
									groupHsms.put(group.getKey(), result);
								}else if(!allAddGroupHsmResult.containsKey(group.getKey())){
									List<HsmDriver> hsmDriverList = new ArrayList<HsmDriver>();
									for(HsmDriver hsmDriver : group.getValue()){
										hsmDriverList.add(hsmDriver);
									}
									HsmDriver[] result = new HsmDriver[hsmDriverList.size()];
									int index = 0;
									for(HsmDriver hsmDriver : hsmDriverList){
										result[index++] = hsmDriver;
									}
									groupHsms.put(group.getKey(), result);
								}
							}
						}else{
							groupHsms.put(group.getKey(), group.getValue());
						}
					}
				}else{
					// With deletions, a group walked by the delete pass takes its survivor list,
					// and every other group keeps its cloned array.
					Iterator<Map.Entry<String, HsmDriver[]>> tmpGroupHsmIterator = tmpGroupHsm.entrySet().iterator();
					while (tmpGroupHsmIterator.hasNext()) {
						Iterator<Map.Entry<String, List<HsmDriver>>> allDeleteGroupHsmResultIterator = allDeleteGroupHsmResult.entrySet().iterator();
						Map.Entry<String, HsmDriver[]> group = tmpGroupHsmIterator.next();
						while(allDeleteGroupHsmResultIterator.hasNext()){
							Map.Entry<String, List<HsmDriver>> changed = allDeleteGroupHsmResultIterator.next();
							if(group.getKey().equals(changed.getKey())){
								List<HsmDriver> hsmDriverList = new ArrayList<HsmDriver>();
								for(HsmDriver hsmDriver : changed.getValue()){
									hsmDriverList.add(hsmDriver);
								}
								HsmDriver[] result = new HsmDriver[hsmDriverList.size()];
								int index = 0;
								for(HsmDriver hsmDriver : hsmDriverList){
									result[index++] = hsmDriver;
								}
								groupHsms.put(changed.getKey(), result);
							}else if(!allDeleteGroupHsmResult.containsKey(group.getKey())){
								List<HsmDriver> hsmDriverList = new ArrayList<HsmDriver>();
								for(HsmDriver hsmDriver : group.getValue()){
									hsmDriverList.add(hsmDriver);
								}
								HsmDriver[] result = new HsmDriver[hsmDriverList.size()];
								int index = 0;
								for(HsmDriver hsmDriver : hsmDriverList){
									result[index++] = hsmDriver;
								}
								groupHsms.put(group.getKey(), result);
							}
						}
					}

					// Additions are then appended to the matching groups in the map just built.
					// Replacing values of existing keys does not disturb this iteration.
					Iterator<Map.Entry<String, HsmDriver[]>> iterator = groupHsms.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, HsmDriver[]> group = iterator.next();
						if(allAddGroupHsmResult.size() > 0){
							Iterator<Map.Entry<String, List<HsmDriver>>> changedIterator = allAddGroupHsmResult.entrySet().iterator();
							while(changedIterator.hasNext()){
								Map.Entry<String, List<HsmDriver>> changed = changedIterator.next();
								if(group.getKey().equals(changed.getKey())){
									List<HsmDriver> hsmDriverList = new ArrayList<HsmDriver>();
									for(HsmDriver hsmDriver : group.getValue()){
										hsmDriverList.add(hsmDriver);
									}
									for(HsmDriver hsmDriver : changed.getValue()){
										hsmDriverList.add(hsmDriver);
									}
									HsmDriver[] result = new HsmDriver[hsmDriverList.size()];
									int index = 0;
									for(HsmDriver hsmDriver : hsmDriverList){
										result[index++] = hsmDriver;
									}
									groupHsms.put(group.getKey(), result);
								}
							}
						}else{
							HsmDriver[] result = new HsmDriver[group.getValue().length];
							int index = 0;
							for(HsmDriver hsmDriver : group.getValue()){
								result[index++] = hsmDriver;
							}
							groupHsms.put(group.getKey(), result);
						}
					}
				}

				// The previous live map is saved before comm.groupHsms is pointed at the new one.
				synchronized (comm.groupHsms) {
					tmpGroupHsm = new HashMap<String, HsmDriver[]>(comm.groupHsms.size());
					Iterator<Map.Entry<String, HsmDriver[]>> iter = comm.groupHsms.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, HsmDriver[]> entry = iter.next();
						String key = entry.getKey();
						HsmDriver[] val = entry.getValue();
						tmpGroupHsm.put(key, val);
					}

					comm.groupHsms = groupHsms;

					// After a deleting pass, any previous driver whose linkNum is 0 and whose host
					// is null is finalized and added to oldHsms.
					if(oldHsms!=null && oldHsms.size() != 0){
						for(Map.Entry<String, HsmDriver[]> entry : tmpGroupHsm.entrySet()){
							for(HsmDriver hsmDriver : entry.getValue()){
								if(hsmDriver.linkNum == 0 && hsmDriver.getHost() == null) {
									hsmDriver.finalize();
									oldHsms.add(hsmDriver);
								}
							}
						}
					}
				}
			}else{
				HsmDriver[] hsms = null;
				int index = 0;
				// Without deletions the new array is the copied live array followed by the
				// additions; otherwise it is the survivors followed by the additions.
				if(deleteUpdateIp.size() == 0){
					hsms = new HsmDriver[allAddHsmResult.size()+tmpHsms.length];
					for (; index < tmpHsms.length; index++) {
						hsms[index] = tmpHsms[index];
					}

					for (int j = 0; j < allAddHsmResult.size(); j++) {
						hsms[index++] = allAddHsmResult.get(j);
					}
				}else{
					hsms = new HsmDriver[allAddHsmResult.size()+allDeleteHsmResult.size()];
					for(;index < allDeleteHsmResult.size(); index++){
						hsms[index] = allDeleteHsmResult.get(index);
					}

					for (int j = 0; j < allAddHsmResult.size(); j++) {
						hsms[index++] = allAddHsmResult.get(j);
					}
				}

				// The old array is copied out before comm.hsms is replaced, so the finalize scan
				// below looks at the drivers that were live until now.
				synchronized (comm.hsms) {
					tmpHsms = new HsmDriver[comm.hsms.length];
					System.arraycopy(comm.hsms, 0, tmpHsms, 0, comm.hsms.length);

					comm.hsms = new HsmDriver[hsms.length];
					System.arraycopy(hsms, 0, comm.hsms, 0, hsms.length);

					if(oldHsms!=null && oldHsms.size() != 0) { //释放tmpHsms变量中的旧节点的套接字
						for(HsmDriver hsmDriver : tmpHsms){
							if(hsmDriver.linkNum == 0 && hsmDriver.getHost() == null) {
								hsmDriver.finalize();
								oldHsms.add(hsmDriver);
							}
						}
					}
				}
			}

			// The host names that were read replace DNS_LIST, including in group mode names that
			// failed to resolve.
			Communication.DNS_LIST = dnsList;

			if(Communication.IS_USE_GROUP_NAME){
				List<String> newIpList = new ArrayList<String>();
				for(String ip : ipList){
					String[] hostGroup = getHostAndGroupName(ip.split("_"));
					newIpList.add(hostGroup[hostGroup.length-1]);
				}
				Communication.IP_LIST = newIpList;
			}else{

				Communication.IP_LIST = ipList;
			}
			Logger.appendError("The config is updated, and the latest "+writeLogs("",
					Communication.IP_LIST )+"…………,now date is "+df.format(new Date())+".");

		}

		// False also when no path is configured or the file time has not advanced.
		return haveChanged;
	}

	/**
	 * Each cycle waits, checks the file, and then acts on oldHsms. The loop runs until the
	 * thread's interrupt flag is set.
	 */
	@Override
	public void run()
	{
		while (!configMonitorThread.isInterrupted())
		{
			try
			{
				synchronized(configMonitorThread)
				{
					// The wait uses this thread object's monitor, so a notify on it starts a check
					// early. A CHECK_CONFIG_TIME of 0 waits until notified.
					configMonitorThread.wait(Communication.CHECK_CONFIG_TIME);
				}
			}
			catch (InterruptedException e)
			{
				// Catching InterruptedException clears the flag, so it is set again here to end
				// the loop once the check below has run one last time.
				configMonitorThread.interrupt();
			}
			catch (Exception e)
			{
				Logger.appendError(e, "Coutch exception Thread waiting...");
			}

			try
			{
				// With IF_CHECK_CONFIG_MODIFY off the thread keeps waking but does nothing.
				if (Communication.IF_CHECK_CONFIG_MODIFY)
					{
					boolean haveChanged = checkConfigChanged();
						// Any exception from the pass, such as the zero linkNum TAException, is
						// logged by the catch below, and monitoring continues.
						if (haveChanged && oldHsms!=null && oldHsms.size() != 0) {
							DealOldDataThread dealOldData = new DealOldDataThread();
							// run() is called directly, so the work runs on this thread and the
							// next wait starts only after it returns.
							dealOldData.run();
						}
					}
			}
			catch (Exception e)
			{
				Logger.appendError(e, "Coutch exception in configMonitorThread ");
			}
		}

		// The exit is logged at both the debug and the error level.
		if(configMonitorThread.isInterrupted())
		{
			Logger.appendDebug("%s Existing by interrupt ...", configMonitorThread.getName());
			Logger.appendError("%s Existing by interrupt ...", configMonitorThread.getName());
		}
		else
		{
			Logger.appendDebug("%s Existing...", configMonitorThread.getName());
			Logger.appendError("%s Existing...", configMonitorThread.getName());
		}
	}

	/**
	 * For example flag "added" and list [a, b] give "added ip info = [a    b    ]". A null list
	 * gives just "]".
	 */
	private String writeLogs(String flag, List<String> list){
		StringBuffer info = new StringBuffer();
		if(list != null){
			info.append(flag).append(" ip info = [");
			for(String ip : list){
				info.append(ip+"    ");
			}
		}

		info.append("]");

		return info.toString();
	}

	/**
	 * Counts the entries of list equal to host by building a count for every entry, and returns 0
	 * when host is absent. For example [x, y, x] and x give 2.
	 */
	private int getHostRepeatNum(List<String> list, String host){
		Map<String, Integer> listCount = new HashMap<String, Integer>();
		for(String temp : list){
			if(listCount.get(temp) == null){
				listCount.put(temp, 1);
			}else{
				int val = listCount.get(temp);
				listCount.remove(temp);
				listCount.put(temp, val+1);
			}
		}
		Integer temp = listCount.get(host);
		return temp == null ? 0 : temp;
	}

	private String[] getHostAndGroupName(String[] hostWithGroupName){
		String[] result = new String[2];
		StringBuffer temp = new StringBuffer();
		for(int i = 0; i < hostWithGroupName.length; i++){
			if(i == (hostWithGroupName.length - 1)){
				result[1] = hostWithGroupName[i];
			}else if(i == (hostWithGroupName.length -2)){
				temp.append(hostWithGroupName[i]);
			}else{
				temp.append(hostWithGroupName[i]).append("_");
			}
		}
		result[0] = temp.toString();
		return result;
	}

	/**
	 * Created by startCheckConfig. run() waits on it and checks its interrupt flag.
	 */
	private Thread configMonitorThread = null;

	/**
	 * 开始检测配置文件变化
	 */
	public void startCheckConfig(Communication communication) {
		// comm must be set before the thread starts, because every pass reads it.
		comm = communication;

		// Each call creates and starts a new thread and replaces this field, so run() then uses
		// the newest thread.
		configMonitorThread = new Thread(this, "ConfigMonitorThread");
		configMonitorThread.setUncaughtExceptionHandler(DeadThreadWacther
				.getInstance(null));
		// As a daemon the thread does not keep the JVM running.
		configMonitorThread.setDaemon(true);
		configMonitorThread.start();
	}
}
