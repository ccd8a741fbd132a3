/*
 * Joins node IP addresses from an HsmNodeList into one sorted '&'-separated string, and expands a
 * leading $VARIABLE in a path from the process environment.
 */
package cn.torbenia.kits;

import cn.torbenia.net.ali.HsmNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
		public static String createLinkString(HsmNodeList hsmNodeList){
			List<String> ipList= new ArrayList<String>();
			
			if (hsmNodeList.getNodeList().size() > 0) {
				for (int i = 0; i < hsmNodeList.getNodeList().size(); i++) {
					ipList.add(hsmNodeList.getNodeList().get(i).getIp());
				}
			} else {
				return null;
			}
			
			Collections.sort(ipList);
			
	        StringBuffer result=new StringBuffer();
	       
	        for (int i = 0; i < ipList.size(); i++) {
				
			    	if (i == ipList.size()-1) {
						result.append(ipList.get(i));
					} else {
						result.append(ipList.get(i) + "&");
					}
				
			}
		        
		    
	        return result.toString();
	       
		}
		// resolves a leading "$ENV" segment against the environment
		public static String getAbsolutePath(String relativePath) {
			// "$HOME/conf" becomes the value of HOME followed by "/conf", and "$HOME" alone
			// becomes just that value; null or blank input gives null.
			if (null == relativePath || relativePath.trim().length() == 0) {
				return null;
			}
			
			if (relativePath.indexOf("$") == 0) {
				int envPathIndex = relativePath.indexOf("/");
				String env = "";
				String lastPath = "";
				if (envPathIndex == -1) {
					env = relativePath.substring(1);
				}else {
					env = relativePath.substring(1, envPathIndex);
					lastPath = relativePath.substring(envPathIndex);
				}
				
				String envPath = System.getenv(env);
				
				return envPath + lastPath;
			}else {
				return relativePath;
			}
		}
}
