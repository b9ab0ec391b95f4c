/*
 * Checked exception that carries nothing but a message string.
 */
package com.veltevex.efatura.dao;

public class NotLoggedInException extends Exception {
    public NotLoggedInException(String msg) {
        super(msg);
    }
}
