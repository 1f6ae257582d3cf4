package com.lorsalin.hezarsharj.dataentities;

/**
 * Outcome of a server call; Server fills it from JSON or, when the call throws, from the exception.
 */
public class OperationResult {
	protected boolean success;
	protected String message;

	public OperationResult() {
	}

	/**
	 * success stays false. The message is whatever the exception holds, which may be null.
	 */
	public OperationResult(Exception ex) {
		success = false;
		message = ex.getMessage();
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
