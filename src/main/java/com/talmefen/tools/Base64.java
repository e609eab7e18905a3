/*
 * Both decode overloads ignore flags: the byte form returns the very same array and the String
 * form returns its bytes in the platform default charset.
 */
package com.talmefen.tools;

/**
 * Stands where the code once decoded the host names it hides. It decodes nothing: each call hands
 * its input back unchanged, so no hidden host name is ever turned into plain text.
 */
public class Base64 {
    public static byte[] decode(byte[] input, int flags) {
        return input;
    }

    public static byte[] decode(String str, int flags) {
        return str.getBytes();
    }
}
