package com.lorsalin.hezarsharj.dataentities;

/**
 * Outcome of a finished payment.
 */
public class PaymentResult extends OperationResult {

	/**
	 * Failure built from an exception. success stays false.
	 */
	public PaymentResult(Exception ex) {
		super(ex);
	}
}
