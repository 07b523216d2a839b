/*
 * Declares an empty public class with no members or behavior.
 */
package com.bratanor.utils;

public class ActivityRecognitionUtils {
}
