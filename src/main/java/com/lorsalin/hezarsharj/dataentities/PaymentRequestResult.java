package com.lorsalin.hezarsharj.dataentities;

/**
 * Answer to a payment request: the bank gateway page to open.
 */
public class PaymentRequestResult extends OperationResult {
	/**
	 * There is no setter. It stays null on the exception path.
	 */
	private String url;

	public PaymentRequestResult(Exception ex) {
		super(ex);
	}

	public String getUrl() {
		return url;
	}
}
