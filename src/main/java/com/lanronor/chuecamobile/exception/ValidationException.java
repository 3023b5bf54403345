/*
 * Checked exception whose only content is its message text, passed to Exception.
 */
package com.lanronor.chuecamobile.exception;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 6951535205062761539L;


    public ValidationException(String message) {
        super(message);
    }

}
