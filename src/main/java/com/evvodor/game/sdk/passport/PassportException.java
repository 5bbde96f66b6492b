/*
 * Unchecked exception that carries an integer code along with the usual message and cause. A
 * canceled code gets a fixed message in place of the stored one, and toString returns only that
 * message.
 */
package com.evvodor.game.sdk.passport;

/**
 * 登录异常
 */
public class PassportException extends RuntimeException  {
	static final long serialVersionUID = 1L;

	public static int CODE_CANCELED = 100;
	public static int CODE_ERROR = 110;
	
	private int code;
	
	public PassportException(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	@Override
	public String getMessage() {
		// CODE_CANCELED (100) always gets this text. Any other code set through the int-only
		// constructor has no stored message, so super returns null.
		if(code == CODE_CANCELED) {
			return "Canceled by user.";
		}		
		else {
			return super.getMessage();
		}
	}
	
	@Override
	public String toString() {
        return getMessage();
    }
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public PassportException() {
	}
	
	public PassportException(String message) {
		super(message);
	}
	
	/**
	 * A call with a single String argument resolves to the String constructor, not to this one, so
	 * that text is never run through String.format.
	 */
	public PassportException(String format, Object... args) {
		this(String.format(format, args));
	}

	public PassportException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PassportException(Throwable throwable) {
		super(throwable);
	}
	
}
