/*
 * Checked exception that carries an integer error code and its own message field. getMessage
 * returns that field instead of the superclass message, and toString prints it as message[code].
 */
package com.soltato.exception;

public class DVException extends Exception {
	
	private int errorCode = 0;
	private String message = "";
	
	public DVException(int ec, String msg)	{
		this.errorCode = ec;
		this.message = msg;
	}
	
	public DVException(String message) {
		super();
		this.errorCode = -1;
		this.message = message;
	}
	
	
	/**
	 * Replaces the recorded stack trace with the given frames, so the trace shows them instead of
	 * this constructor's call site.
	 */
	public DVException(int ec, String msg, StackTraceElement[] stack) {
		super();
		this.errorCode = ec;
		this.message = msg;
		setStackTrace(stack);
	}
	
	public int getLastError() {
		return this.errorCode;
	}
	
	public String getMessage()	{
		return this.message;
	}

	public final String toString() {
		StringBuffer logMsg = new StringBuffer();
		logMsg.append(this.message);
		logMsg.append("[");
		logMsg.append(this.errorCode);
		logMsg.append("]");
		
		return logMsg.toString();
	}

}
