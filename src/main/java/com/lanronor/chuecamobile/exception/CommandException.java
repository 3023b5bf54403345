/*
 * Checked failure for chat commands carrying a user-facing message; it extends Throwable directly,
 * not Exception.
 */
package com.lanronor.chuecamobile.exception;

public class CommandException extends Throwable {

    private static final long serialVersionUID = -8317993941455253288L;

    public CommandException(String message) {
        super(message);
    }

}
