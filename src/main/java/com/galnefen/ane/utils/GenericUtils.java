/*
 * String and hashing helpers shared by DeviceIdUtils and FileUtils: case-insensitive substring
 * search, repeated replacement, MD5 hex of a string or file, and URL-safe base64.
 */
package com.galnefen.ane.utils;

import android.util.Base64;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GenericUtils {

    /**
     * Returns true when str contains any word as a substring, ignoring case; an empty array gives
     * false.
     */
    public static boolean stringContainsWords(String str, String[] words) {
        boolean found = false;
        str = str.toLowerCase();
        for (int i=0; i < words.length; i++) {
            if(str.contains(words[i].toLowerCase())) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static String stringReplaceAll (String str, String key, String value) {
        // Repeats the replacement until key is gone, so "a   b" with key "  " and value " "
        // shrinks to "a  b" and then "a b".
        while (str.indexOf(key) > -1) {
            str = str.replace(key, value);
        }
        return str;
    }

    /**
     * Hashes the UTF-8 bytes and returns null on failure, which callers treat as a cue to fall
     * back to base64.
     */
    public static String getMD5(String string){
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(string.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            return String.format("%032x", new BigInteger(1, messageDigest));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the file in 1024-byte chunks and returns null on any error, including a missing file.
     */
    public static String getMD5File(String filePath){
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            FileInputStream fs = new FileInputStream(filePath);

            byte[] dataBytes = new byte[1024];

            int nread = 0;

            try {
                while ((nread = fs.read(dataBytes)) != -1) {
                    digest.update(dataBytes, 0, nread);
                }
            } finally {
                fs.close();
            }
            byte messageDigest[] = digest.digest();

            // Create Hex String
            return String.format("%032x", new BigInteger(1, messageDigest));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getBase64String(String string) {
        // Uses the platform default charset; without NO_WRAP the output ends with a newline, which
        // callers strip.
        return Base64.encodeToString(string.getBytes(), Base64.URL_SAFE);
    }
    
}
