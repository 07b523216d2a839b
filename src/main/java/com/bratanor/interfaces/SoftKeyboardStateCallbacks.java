/*
 * Declares an empty interface; implementing it adds no methods to a class.
 */
package com.bratanor.interfaces;

public interface SoftKeyboardStateCallbacks {
}
