/*
 * Reports network connectivity and looks up the device's Wi-Fi MAC address, choosing the lookup by
 * Android API level. isWifiConnected and isNetworkAvailable query the connectivity service
 * directly. getMacAddress is the entry point for the address: below API 23 it reads WifiInfo from
 * getWifiInfo, at API 23 it uses getMacAddr6 (network interface, then a sysfs file), and above
 * that getDeviceMac6Plus asks an active device admin. The result is cached in the static
 * DEVICE_MAC_ADDRESS, shared by all callers.
 */
package com.galnefen.ane.utils;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.galnefen.ane.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtils {
    /**
     * Read by getMacAddr6 only when the wlan0 interface yields no address.
     */
    private static final String fileAddressMac = "/sys/class/net/wlan0/address";
    /**
     * Cache for getMacAddress; an empty string means nothing has been found yet, so an empty
     * lookup is retried on the next call.
     */
    private static String DEVICE_MAC_ADDRESS = "";
    private static final String LOG_TAG = NetUtils.class.getSimpleName();

    /**
     * True only when Wi-Fi is enabled and the active network is a CONNECTED Wi-Fi network. Any
     * exception gives false.
     */
    public static boolean isWifiConnected(Context context)
    {
        boolean isConnected = false;

        try {
            WifiManager wimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wimanager.isWifiEnabled()) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                // Requires both type WIFI and state CONNECTED, so a Wi-Fi network that is still
                // connecting gives false.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.CONNECTED)
                    isConnected = true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return isConnected;
    }

    /**
     * True when an active network of any type reports connected; a null active network gives
     * false, and unlike isWifiConnected exceptions are not caught here.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Temporarily enables Wi-Fi to read the connection info, then restores the previous state
    private static WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = null;
        try {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            // The original state is saved so it can be written back after reading; when Wi-Fi was
            // already on, the later call simply sets it on again.
            boolean wifiState = manager.isWifiEnabled();
            if (!wifiState)
                manager.setWifiEnabled(true);

            wifiInfo = manager.getConnectionInfo();

            manager.setWifiEnabled(wifiState);
        }
        catch (Exception ex) {
            // Any exception, including one from the enable call, gives null; the restore call is
            // then not reached.
            wifiInfo = null;
        }

        return wifiInfo;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static String getMacAddress(Context context) {

        // Fetched on every call, even when the cached address is returned, although only the
        // pre-API-23 branch reads it.
        WifiInfo wInfo = getWifiInfo(context.getApplicationContext());

        // Only an empty cache triggers a lookup; once a non-empty address is stored, later calls
        // reuse it.
        if (DEVICE_MAC_ADDRESS.length() == 0)
        {
            // Below API 23 the address comes from WifiInfo; a null info or a null address leaves
            // the cache empty.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (wInfo != null && wInfo.getMacAddress() != null)
                    DEVICE_MAC_ADDRESS = wInfo.getMacAddress();
                else
                    DEVICE_MAC_ADDRESS = "";
            }
            else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            {
                DEVICE_MAC_ADDRESS = getMacAddr6();
            }
            else //starting from API24
            {
                DEVICE_MAC_ADDRESS = getDeviceMac6Plus(context.getApplicationContext());
            }

            // Each branch's result, for example the colon-separated "AB:CD:EF:01:23:45" built by
            // getMacAddr6, is passed to stringReplaceAll with ":" and "" before caching.
            DEVICE_MAC_ADDRESS = GenericUtils.stringReplaceAll(DEVICE_MAC_ADDRESS, ":", "");
        }

        // Logged on every call, whether the value was just looked up or taken from the cache.
        Logger.Write(LOG_TAG, "API Level: " + String.valueOf(android.os.Build.VERSION.SDK_INT) + ", MAC Address: " + DEVICE_MAC_ADDRESS);

        return DEVICE_MAC_ADDRESS;
    }

    /**
     * Reads the hardware address of the interface named wlan0 and formats it as colon-separated
     * hex; if that gives nothing, returns the raw contents of the sysfs address file, and any
     * exception gives an empty string.
     */
    private static String getMacAddr6() {
        try
        {
            String ret = "";
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {

                    // Matches the interface name case-insensitively and skips all others.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    if (!nif.isLoopback()) {
                        byte[] macBytes = nif.getHardwareAddress();

                        // A null hardware address returns immediately, so the sysfs fallback is
                        // not tried in this case.
                        if (macBytes == null) {
                            return "";
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon, e.g. byte
                            // -1 gives "FF:"; six bytes give 18 characters, trimmed to 17 by
                            // removing the last colon.
                            res1.append(String.format("%02X:", b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }

                        ret = res1.toString();
                       }
            }

            if(ret.length() == 0) {

                int ch;
                File fl = new File(fileAddressMac);
                FileInputStream fin = new FileInputStream(fl);
                StringBuilder builder = new StringBuilder();
                while ((ch = fin.read()) != -1) {
                    // Each byte is appended as a char, so the whole file content, including any
                    // line ending, is returned unchanged.
                    builder.append((char) ch);
                }

                ret = builder.toString();
                fin.close();
            }

            return ret;
        } catch (Exception ex){
            Logger.Write(LOG_TAG, ex);
        }
        return "";
    }

    /**
     * Finds broadcast receivers for ACTION_DEVICE_ADMIN_ENABLED and returns the Wi-Fi MAC reported
     * through the first one that is an active device admin and gives a non-empty address;
     * otherwise returns an empty string.
     */
    private static String getDeviceMac6Plus(Context context)
    {
        try {

        DevicePolicyManager policyManager =  (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Intent deviceAdmin= new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,null);
        List<ResolveInfo> pkgAppsList =  context.getPackageManager().queryBroadcastReceivers(deviceAdmin,0);
            for (ResolveInfo aResolveInfo : pkgAppsList)
            {
                String pkg = aResolveInfo.activityInfo.applicationInfo.packageName;
                String name = aResolveInfo.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                ComponentName c = new ComponentName(aResolveInfo.activityInfo.applicationInfo.packageName, aResolveInfo.activityInfo.name);
                // Receivers whose component is not an active admin are skipped.
                boolean active = c != null && policyManager.isAdminActive(c);

                if (!active) continue;

                // getWifiMacAddress needs API 24, so the call is guarded here as well as by the
                // caller's API check.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    String mac = policyManager.getWifiMacAddress(c);
                    Logger.Write(LOG_TAG, "Package :: " + pkg + ", Name :: " + name + ",  MAC " + mac);
                    if (mac != null && mac.length() > 0)
                        return mac;
                }

            }
        }
        catch (Exception ex)
        {
            // Any failure while querying is logged and the method falls through to the empty
            // result.
            Logger.Write(LOG_TAG, ex);
        }

        return "";
    }

}
