/*
 * Holds the login result values, 0 for success and 1 for failure, as non-final static fields.
 */
package com.bratanor.utils;

public class IResultsCodes {

    public static int LOGIN_RESULT_SUCCESS = 0;
    public static int LOGIN_RESULT_FAILED = 1;
}
