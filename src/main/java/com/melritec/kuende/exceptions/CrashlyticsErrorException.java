package com.melritec.kuende.exceptions;

/**
 * Carries an error message to Crashlytics as a non-fatal exception.
 */
public class CrashlyticsErrorException extends Exception {

    public CrashlyticsErrorException(String message) {
        super(message);
    }
}
