package com.raltalix.quavovel.exceptions;

/**
 * The backend could not be reached, which is not a refusal.
 */
public class InternetConnectionException extends Exception {
    public InternetConnectionException(Throwable cause) {
        super(cause);
    }
}
