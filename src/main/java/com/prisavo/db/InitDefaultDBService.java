/*
 * Holds one static, mutable default that any class in the process can read or replace at runtime.
 */
package com.prisavo.db;

/**
 * Default values of the app's data. mDefaultServerUrl is the server used when no "mainhosturl" is
 * set; it stays null until something sets it, and then callers fall back to R.string.init_url.
 */
public class InitDefaultDBService {
    public static String mDefaultServerUrl;
}
