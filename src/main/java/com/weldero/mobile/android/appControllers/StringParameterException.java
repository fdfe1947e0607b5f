/*
 * A checked exception that carries only its message text.
 */
package com.weldero.mobile.android.appControllers;

public class StringParameterException extends Exception {

    public StringParameterException(String message) {
        super(message);
    }
}
