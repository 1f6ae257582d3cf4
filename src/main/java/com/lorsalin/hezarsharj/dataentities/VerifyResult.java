package com.lorsalin.hezarsharj.dataentities;

/**
 * Answer to a verification code: the password and the shop that the install code names.
 */
public class VerifyResult extends OperationResult {
	private String password;
	private String shop_name;
	private String shop_adress;
	private String shop_id;

	/**
	 * There are no setters. Built from an exception, every field stays null, so a failed verify
	 * gives no password.
	 */
	public VerifyResult(Exception ex) {
		super(ex);
	}

	public String getPassword() {
		return password;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getShop_adress() {
		return shop_adress;
	}

	public String getShop_id() {
		return shop_id;
	}
}
