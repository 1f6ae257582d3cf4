package com.lorsalin.hezarsharj.dataentities;

/**
 * One bought charge: the operator code and name, the target number and, for cards, the pin.
 */
public class Order {
	/**
	 * The field names match the keys of the saved order list JSON. pin is null when the JSON has
	 * none.
	 */
	private String card;
	private String cardName;
	private String date;
	private int amount;
	private String targetMobile;
	private String pin;

	public String getCard() {
		return card;
	}

	public String getCardName() {
		return cardName;
	}

	public String getDate() {
		return date;
	}

	public int getAmount() {
		return amount;
	}

	public String getTargetMobile() {
		return targetMobile;
	}

	public String getPin() {
		return pin;
	}
}
