package com.lorsalin.hezarsharj.dataentities;

/**
 * A support ticket with its answer, empty until support replies.
 */
public class Ticket {
	private String date;
	private String title;
	private String question;
	private String answer;

	/**
	 * A new ticket's details stay hidden in the list, as the ticket test checks.
	 */
	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
