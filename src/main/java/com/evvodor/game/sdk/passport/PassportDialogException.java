package com.evvodor.game.sdk.passport;

/**
 * Passport error carrying an error code and the failing URL.
 */

public class PassportDialogException extends PassportException {

    static final long SERIAL_VERSION = 1;


    private int errorCode;
    private String failingUrl;

    /**
     * Constructor.
     * @param message   The error message
     * @param errorCode The error code
     * @param failingUrl The URL that failed, may be null
     */
    public PassportDialogException(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    /**
     * Returns the error code for the error.
     * @return The error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the URL that failed.
     * @return The URL or null if not available
     */
    public String getFailingUrl() {
        return failingUrl;
    }


    /**
     * Final, so subclasses keep this exact format.
     */
    @Override
    public final String toString() {
        return new StringBuilder()
                .append("{PassportDialogException: ")
                .append("errorCode: ")
                .append(getErrorCode())
                .append(", message: ")
                .append(getMessage())
                .append(", url: ")
                .append(getFailingUrl())
                .append("}")
                .toString();
    }


}
