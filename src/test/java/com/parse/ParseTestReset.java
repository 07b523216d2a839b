package com.parse;

/** Test helper: lets each test initialise Parse anew (Parse.initialize runs once per process otherwise). */
public class ParseTestReset {

    public static void destroy() {
        Parse.destroy();
    }
}
