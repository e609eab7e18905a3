/*
 * Gives MD5 hashing an entry point in the tools package by delegating to Activator.
 */
package com.prisavo.tools;

import com.prisavo.wae.jsobject.Activator;

public class MD5Util {
    /** Lower-case, zero-padded 32-character hex MD5 of str (Activator.stringToMD5 does the work). */
    public static String getMD5Str(String str) {
        return Activator.stringToMD5(str);
    }
}
