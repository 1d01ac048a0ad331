/*
 * Static helpers that read device identifiers, network state and manifest meta-data. Each method
 * is independent and keeps no state. Most of them return a fallback value ("" or null) when a
 * lookup fails instead of throwing. The exception is the telephony getters, which pass on whatever
 * TelephonyManager returns or throws.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备信息管理器
 */
public class DeviceInfo {
	public static String getLocalIpAddress()
	  {
	    try
	    {
	      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	      while (interfaces.hasMoreElements())
	      {
	        Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
	        while (addresses.hasMoreElements())
	        {
	          InetAddress address = addresses.nextElement();
	          if ((address.isLoopbackAddress()) || (!(address instanceof Inet4Address)))
	            continue;
	          return address.getHostAddress();
	        }
	      }
	    }
	    catch (Exception e)
	    {
	    }
	    return "";
	  }
	/**
	 * Formats the hardware address of every interface but keeps only the one named wlan0, so it
	 * returns null when no such interface exists. For example, the bytes 0A 1B become "0A:1B:" and
	 * then "0A:1B" once the trailing colon is removed.
	 */
	public static String getWifiMacAddress(Context context)
	  {
	    String mac = null;
	    try
	    {
	      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	      while (interfaces.hasMoreElements())
	      {
	        NetworkInterface networkInterface = interfaces.nextElement();
	        byte[] hardwareAddress = networkInterface.getHardwareAddress();
	        if ((hardwareAddress == null) || (hardwareAddress.length == 0))
	          continue;
	        StringBuilder builder = new StringBuilder();
	        for (int i = 0; i < hardwareAddress.length; i++)
	        {
	          // For a Byte, %02X prints the unsigned value, so a negative byte such as -85 becomes
	          // "AB".
	          builder.append(String.format("%02X:", hardwareAddress[i]));
	        }
	        if (builder.length() > 0)
	          builder.deleteCharAt(builder.length() - 1);
	        if (networkInterface.getName().equals("wlan0"))
	          mac = builder.toString();
	      }
	    }
	    catch (SocketException e)
	    {
	      e.printStackTrace();
	    }
	    return mac;
	  }
	public static String getMetaData(Context context, String key)
	  {
	    try
	    {
	      // If the key is missing, String.valueOf turns it into "null". If there is no meta-data at
	      // all, a NullPointerException escapes, since only NameNotFoundException is caught.
	      return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key));
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    }
	    // Reached only when the package itself cannot be found.
	    return "";
	  }
	public static String getSerial()
	  {
	    return Build.SERIAL;
	  }

	public static String getAndroidId(Context context)
	  {
	    return Settings.System.getString(context.getContentResolver(), "android_id");
	  }
	 public static String getDeviceUuid()
	  {
	    // Builds "35" followed by seven digits, each the length of a Build field modulo 10. For
	    // example, a BOARD of length 7 contributes "7" and a BRAND of length 12 contributes "2".
	    String buildDigits = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
	    try
	    {
	      // Reflection failures, or a null SERIAL whose toString throws, fall through to the fixed
	      // fallback string below.
	      String serial = Build.class.getField("SERIAL").get(null).toString();
	      return new UUID(buildDigits.hashCode(), serial.hashCode()).toString();
	    }
	    catch (Exception e)
	    {
	    }
	    // In the fallback the low half of the UUID is the same on every device, so only the build
	    // digits tell devices apart.
	    return new UUID(buildDigits.hashCode(), "serial".hashCode()).toString();
	  }
	 /**
	  * Returns false for a null context or when there is no active network.
	  */
	 public static boolean isNetworkAvailable(Context context)
	  {
	    if (context != null)
	    {
	      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	      if (networkInfo != null)
	        return networkInfo.isAvailable();
	    }
	    return false;
	  }	
	    public static String getDeviceId(Context context) {
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	                return tm.getDeviceId();
	    }
	    
	    public static String getSubscriberId(Context context) {
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	                return tm.getSubscriberId();
	    }
	    
	public static long getCurrentTimeSeconds()
	  {
	    // Integer division truncates, so 1999 ms becomes 1 second.
	    return new Date().getTime() / 1000L;
	  }
}
