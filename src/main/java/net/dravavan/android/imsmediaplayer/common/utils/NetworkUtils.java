/*
 * Reports and controls the device's network state. Most queries start from getNetworkInfo, the
 * active network from ConnectivityManager, and branch on its type. Wi-Fi values come from
 * DhcpInfo, Ethernet values come from dhcp.eth0 system properties through SystemPropertiesProxy,
 * and any other type yields UNAVAILABLE. IP addresses are found by scanning network interfaces and
 * cached in two static fields that setters can replace. enableWifi and enableLAN switch
 * interfaces, the second by reflection, and attemptReset uses them on a background thread to cycle
 * an available interface when nothing is connected.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {

    // Public constants

    public static final String UNAVAILABLE = "Unavailable";

    // Private constructor

    private NetworkUtils() {
    }

    // Public static methods

    public static String getNetworkTypeName(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);
        // Null when there is no active network.
        return (networkInfo != null) ? networkInfo.getTypeName() : null;
    }

    public static int getNetworkType(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);
        // TYPE_DUMMY stands in for "no active network", which the switch statements below treat as
        // doing nothing.
        return (networkInfo != null) ? networkInfo.getType() : ConnectivityManager.TYPE_DUMMY;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isConnected();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active. Every caller in this class checks for that.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns the colon-separated uppercase MAC of the named interface, matched without regard to
     * case. A null name takes the first enumerated interface. Returns "" when the match has no
     * hardware address, nothing matches, or enumeration fails.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (interfaceName != null) {
                    if (!networkInterface.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // %02X on a Byte prints the unsigned value, so -1 gives "FF". The bytes 0x00 and
                // 0x1A give "00:1A:" before the trailing colon is removed.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            L.e("Error", ex);
        }

        return "";
    }

    /**
     * Once a cached value is non-empty, getIPAddress returns it without scanning again. Setting an
     * empty string or null makes the next call rescan.
     */
    private static String ipAddress4;
    private static String ipAddress6;

    public static String getIPAddress(boolean useIPv4) {
        String ipaddress;
        // An address is looked up only when the cache for the requested family is empty.
        if ( useIPv4 && !TextUtils.isEmpty(ipAddress4) ) {
            ipaddress = ipAddress4;
        }else if( !useIPv4 && !TextUtils.isEmpty(ipAddress6) ) {
            ipaddress = ipAddress6;
        } else {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                            if (useIPv4) {
                                // Every matching non-loopback address overwrites the cache, so the
                                // last one in enumeration order is kept.
                                if (isIPv4) ipAddress4 = sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                    // The zone suffix is removed, so "FE80::1%WLAN0" is cached as
                                    // "FE80::1".
                                    ipAddress6 = delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                L.e("Error", ex);
            }
            // Gives "" when the scan found no address of the requested family.
            ipaddress = (useIPv4 && !TextUtils.isEmpty(ipAddress4)) ? ipAddress4 :
                    (!useIPv4 && !TextUtils.isEmpty(ipAddress6)) ? ipAddress6 : "";
        }

        return ipaddress;
    }

    public static String getMask(Context context){
        String mask = UNAVAILABLE;
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        if (networkInfo != null) {
            int networkType = networkInfo.getType();

            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI: {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        // DhcpInfo holds the netmask as an int, which formatIpAddress turns into
                        // dotted-quad text.
                        if (dhcpInfo != null) mask = Formatter.formatIpAddress(dhcpInfo.netmask);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_ETHERNET: {
                    // UNAVAILABLE is also the fallback when the property is not set.
                    mask = SystemPropertiesProxy.get(context, "dhcp.eth0.mask", UNAVAILABLE);
                    break;
                }
                case ConnectivityManager.TYPE_DUMMY: {
                    break;
                }
            }
        }

        return mask;
    }

    public static String getGateway(Context context){
        String gateway = UNAVAILABLE;
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        if (networkInfo != null) {
            int networkType = networkInfo.getType();

            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI: {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo != null) gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_ETHERNET: {
                    gateway = SystemPropertiesProxy.get(context, "dhcp.eth0.gateway", UNAVAILABLE);
                    break;
                }
                case ConnectivityManager.TYPE_DUMMY: {
                    break;
                }
            }
        }

        return gateway;
    }

    /**
     * first selects dns1, or the dhcp.eth0.dns1 property on Ethernet. Otherwise dns2 is used.
     */
    public static String getDns(Context context, boolean first){
        String dns = UNAVAILABLE;
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        if (networkInfo != null) {
            int networkType = networkInfo.getType();

            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI: {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo != null) dns = Formatter.formatIpAddress(first ? dhcpInfo.dns1 : dhcpInfo.dns2);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_ETHERNET: {
                    dns = SystemPropertiesProxy.get(context, String.format("dhcp.eth0.dns%d", first ? 1 : 2), UNAVAILABLE);
                    break;
                }
                case ConnectivityManager.TYPE_DUMMY: {
                    break;
                }
            }
        }

        return dns;
    }


    public static void enableWifi(Context context, boolean enable) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // setWifiEnabled is called only when the current state differs from the requested one.
            // Failures, including a null WifiManager, are only logged.
            if (enable && !wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(true);
            if (!enable && wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(false);
        } catch (Exception ex) {
            L.e("Error", ex);
        }
    }

    /**
     * Uses reflection on the EthernetManager class and the "ethernet" system service. An interface
     * state of 1 is taken as enabled, and the setter is invoked only when the state must change.
     */
    public static void enableLAN(Context context, boolean enable){
        try {
            Class emClass = null;
            boolean isEthernetEnabled = false;

            try {
                emClass = Class.forName("android.net.ethernet.EthernetManager");
            } catch (ClassNotFoundException e) {
                // If the class lookup fails, emClass stays null, the next getMethod throws, and
                // the outer catch logs it, so nothing is changed.
                L.e("enableLAN: "+e.getMessage());
            }

            Object emInstance = context.getSystemService("ethernet");

            //Get ethernet status
            Method getEthernetIfaceState = emClass.getMethod("getEthernetIfaceState");
            Integer ret = (Integer)getEthernetIfaceState.invoke(emInstance);
            isEthernetEnabled = ret.intValue() == 1;

            //set ethernet enable
            Method methodSetEthEnabled = null;
            try {
                methodSetEthEnabled = emClass.getMethod("setEthernetEnabled", Boolean.TYPE);
            } catch (NoSuchMethodException e) {
                L.e("enableLAN: "+e.getMessage());
            }
            methodSetEthEnabled.setAccessible(true);

            try {
                if( enable && !isEthernetEnabled ) {
                    methodSetEthEnabled.invoke(emInstance, new Boolean(true));
                }
                if( !enable && isEthernetEnabled ) {
                    methodSetEthEnabled.invoke(emInstance, new Boolean(false));
                }
            } catch (IllegalArgumentException e) {
                L.e("enableLAN: "+e.getMessage());
            } catch (IllegalAccessException e) {
                L.e("enableLAN: "+e.getMessage());
            } catch (InvocationTargetException e) {
                L.e("enableLAN: "+e.getMessage());
            }
        }catch( Exception ex ) {
            Log.e("enableLAN: ",ex.getMessage());
        }
    }

    public static boolean isWifi( Context context ) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Same test as getNetworkType(context) == TYPE_WIFI, written inline.
        return (networkInfo != null) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isLanOn() {
        boolean isEthOn = false;
        try {
            // netcfg prints one line per interface. Each line mentioning eth0 sets the flag by
            // whether it contains "UP", so the last such line decides the result.
            Process p = Runtime.getRuntime().exec("netcfg");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                if (line.contains("eth0")) {
                    if (line.contains("UP")) {
                        isEthOn = true;
                        continue;
                    }
                    isEthOn = false;
                }
            }
            input.close();
            L.e("isEthOn: " + isEthOn);
        } catch (Exception e) {
            L.e("Runtime Error: " + e);
            // Any failure to run or read netcfg reports the LAN as off.
            isEthOn = false;
        }

        return isEthOn;
    }

    public static boolean isIPPrivate() {
        // Not implemented; always reports false.
        return false;
    }

    /**
     * Returns at once; the work runs on a new thread. After delaySeconds, if no active network is
     * connected, the thread switches Wi-Fi off and on, or Ethernet if Wi-Fi is not available,
     * waiting delaySeconds between the two steps. With a delay of 5, the check happens after 5 s
     * and the interface is turned back on after 10 s.
     */
    public static void attemptReset(final Context context, final int delaySeconds) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(delaySeconds * 1000);

                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (networkInfo != null && networkInfo.isAvailable()) {
                            L.v("attemptReset.Thread: WIFI found, disabling.");
                            enableWifi(context, false);
                            sleep(delaySeconds * 1000);
                            L.v("attemptReset.Thread: WIFI found, enabling.");
                            enableWifi(context, true);

                        }else {
                            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                            if (networkInfo != null && networkInfo.isAvailable()) {
                                L.v("attemptReset.Thread: ETHERNET found, disabling.");
                                enableLAN(context, false);
                                sleep(delaySeconds * 1000);
                                L.v("attemptReset.Thread: ETHERNET found, enabling.");
                                enableLAN(context, true);
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt between disabling and enabling leaves that interface off.
                    L.e("attemptReset.Thread: ", ex);
                }
            }
        };

        thread.start();
    }

    /**
     * Replaces the cached IPv6 address that getIPAddress(false) returns without scanning.
     */
    public static void setIpAddress6(String ipAddress6) {
        NetworkUtils.ipAddress6 = ipAddress6;
    }

    /**
     * Replaces the cached IPv4 address that getIPAddress(true) returns without scanning.
     */
    public static void setIpAddress4(String ipAddress4) {
        NetworkUtils.ipAddress4 = ipAddress4;
    }
}
