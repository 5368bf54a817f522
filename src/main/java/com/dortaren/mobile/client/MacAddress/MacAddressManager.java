/*
 * Builds an identifier string of the form MAC;<address>;DEI;<device id> for this device. The MAC
 * address comes from the Wi-Fi service first and, if that yields nothing, from the eth0 sysfs
 * file. The device id always comes from the telephony service. The two MAC lookups return null
 * when their read throws, and getMacAddressOrDeviceID treats null the same as an empty result.
 */
package com.dortaren.mobile.client.MacAddress;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dortaren.mobile.client.Log4Adr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MacAddressManager {

	private final static String ETHERNET_INTERFACE = "/sys/class/net/eth0/address";
	private final static String NO_DEVICE = "";
	private static String TYPE_MAC = "MAC";
	private static String TYPE_DEVICE = "DEI";
	
	private String TAG = "MacAddressManager"; 
	
	Context context;
	
	public MacAddressManager(Context context){
		this.context = context;

	}
	
	public String getMacAddressOrDeviceID(){
		StringBuilder sbMacAddresAndType = new StringBuilder();
		String wifiMacAddress = getMacAddressFromWifiService();
		String macAddress = NO_DEVICE;
		// Null and empty are both treated as missing, so the ethernet file is read only when Wi-Fi
		// gives no address.
		if(wifiMacAddress != null && !wifiMacAddress.equals("")){
			macAddress = wifiMacAddress;
		}else{
			String ethernetMacAddress = getMacAddressFromEthernet();
			if(ethernetMacAddress != null && !ethernetMacAddress.equals("")){
				macAddress = ethernetMacAddress;
			}else{
				macAddress = NO_DEVICE;
			}			
		}
		String strDeviceID = getDeviceID();
		// Example: Wi-Fi address aa:bb:cc:dd:ee:ff and device id 123 give
		// "MAC;aa:bb:cc:dd:ee:ff;DEI;123".
		sbMacAddresAndType.append(TYPE_MAC).append(";").append(macAddress).append(";").append(TYPE_DEVICE).append(";").append(strDeviceID);
		Log4Adr.i(TAG, sbMacAddresAndType.toString());
		return sbMacAddresAndType.toString();
	}
	
	private static String loadFileAsString(String filePath) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        // Reads in chunks of up to 1024 chars until read returns -1 at end of file, appending only
        // the numRead chars filled in each pass.
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }
	
	private String getMacAddressFromEthernet(){
		String s;
		try
		{
		  // Keeping the first 17 chars leaves exactly the colon-separated XX:XX:XX:XX:XX:XX form
		  // and drops anything after it, such as a trailing newline.
		  s = (loadFileAsString(ETHERNET_INTERFACE)).toUpperCase().substring(0, 17);
		} catch (IOException e) {
            Log4Adr.e(TAG, "getMacAddressFromEthernet() - " + e.getMessage(), e);
		  s = null;
		}
		return s;
	}
	
	private String getMacAddressFromWifiService(){
		String s;
		try{
		
		WifiManager wifiMan = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// Any failure here, including a missing service or connection info, is caught below
			// and turned into null.
			s = wifiInf.getMacAddress().toString();
		} catch (Exception e) {
            Log4Adr.e(TAG, "getMacAddressFromWifiService() - " + e.getMessage(), e);
		  s = null;
		}
		return s;
	}
	
	private String getDeviceID(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
}
