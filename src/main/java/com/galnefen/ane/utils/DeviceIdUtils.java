/*
 * Builds a per-install device identifier and caches it in the "SCRBSTR_STNGS" preferences.
 * getDeviceUUID returns the stored "UUID" when present. Otherwise it joins the Android ID cached
 * by getEncryptionKey, the MAC address and a build-property hash, uppercases the result,
 * base64-encodes it and stores it, so later calls return the same value.
 */
package com.galnefen.ane.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.galnefen.ane.Logger;

public class DeviceIdUtils {

    @SuppressLint("HardwareIds")
    public static String getDeviceUUID(Context context) {
        String DevUID = "";
        String key = "";
        String fingerprint = "";
        String mac = "";
        StringBuilder sb = new StringBuilder();
        try {
            SharedPreferences sp = context.getSharedPreferences("SCRBSTR_STNGS", Context.MODE_PRIVATE);
            DevUID = sp.getString("UUID", null);
            if (DevUID != null) {
                // Android Base64 with URL_SAFE alone still wraps lines and ends with a newline, so
                // the stored value keeps line breaks, and they are stripped on every read.
                DevUID = DevUID.replaceAll("\\r?\\n", "");
            } else {
                key = getEncryptionKey(context, sp);

                mac = NetUtils.getMacAddress(context);
                fingerprint = GetHardwareFingerPrint2();

                // Each part is added only when non-empty, so an empty key gives a leading
                // separator, e.g. key "", mac "m" produce "|m|<hash>".
                if(key.length() > 0) sb.append(key);
                if(mac.length() > 0) sb.append("|").append(mac);
                if(fingerprint.length() > 0) sb.append("|").append(fingerprint);

                DevUID = sb.toString().replaceAll("\\r?\\n", "").toUpperCase();
                DevUID = GenericUtils.getBase64String(DevUID);

                SharedPreferences.Editor se = sp.edit();
                se.putString("UUID", DevUID);
                se.apply();
                DevUID = DevUID.replaceAll("\\r?\\n", "");
            }
        } catch (Exception ex) {
            // Any exception returns "" and stores nothing, so the next call computes the value
            // again.
            Logger.Write("DeviceIdUtils", ex);
            DevUID = "";
        }
        return DevUID;
    }

    private static String GetHardwareFingerPrint1(){
        String fps = "";
        String m = "";
        fps =
                Build.BOARD +
                        Build.DEVICE +
                        Build.MANUFACTURER +
                        Build.MODEL +
                        Build.HARDWARE;
        m = GenericUtils.getMD5(fps);
        if (m == null){
            m = GenericUtils.getBase64String(fps);
        }
        return m;
    }

    /**
     * Hashes radio version, build ID, build fingerprint, build time and serial to 32 hex
     * characters, falling back to base64 of the raw string if MD5 returns null.
     */
    private static String GetHardwareFingerPrint2(){
        String fps = "";
        String m = "";
        String SERIAL = "";
        try {
            SERIAL = Build.SERIAL;
        }catch (Exception e){}

        fps =
                Build.getRadioVersion() +
                        Build.ID +
                        Build.FINGERPRINT +
                        Build.TIME +
                        SERIAL
        ;
        m = GenericUtils.getMD5(fps);
        if (m == null){
            m = GenericUtils.getBase64String(fps);
        }
        return m;
    }

    /**
     * Reads "DATAKEY", and on first use fills it with ANDROID_ID using a synchronous commit(). A
     * null sp opens the same preferences file, and any exception yields "".
     */
    public static String getEncryptionKey(Context context, SharedPreferences sp) {
        String EncKey = "";
        try {
            if (sp == null) {
                sp = context.getSharedPreferences("SCRBSTR_STNGS", Context.MODE_PRIVATE);
            }
            EncKey = sp.getString("DATAKEY", null);
            if(EncKey == null){
                EncKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                SharedPreferences.Editor se = sp.edit();
                se.putString("DATAKEY", EncKey);
                se.commit();
            }
        } catch (Exception ex) {
            EncKey = "";
        }
        return EncKey;
    }
}
