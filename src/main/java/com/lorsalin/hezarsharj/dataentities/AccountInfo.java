/*
 * Carries an operation result together with the balance, score, notification and new-version notes
 * between components as a Parcelable. CREATOR rebuilds it through the private Parcel constructor,
 * which must read the fields in exactly the order that writeToParcel writes them.
 */
package com.lorsalin.hezarsharj.dataentities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Balance (in rials), score and notices of an account; travels from AccountLoaderService in an
 * Intent.
 */
public class AccountInfo extends OperationResult implements Parcelable {
	private int balance;
	private int score;
	private String notification;
	private String newVersionNotes;

	public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
		public AccountInfo createFromParcel(Parcel in) {
			return new AccountInfo(in);
		}

		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};

	public AccountInfo() {
	}

	/**
	 * A failed result: success is false and message comes from the exception, while the numbers
	 * stay 0 and the texts stay null.
	 */
	public AccountInfo(Exception ex) {
		super(ex);
	}

	private AccountInfo(Parcel in) {
		// success travels as an int, 1 for true and 0 for false, because writeToParcel stores it
		// that way.
		success = in.readInt() != 0;
		message = in.readString();
		balance = in.readInt();
		score = in.readInt();
		notification = in.readString();
		newVersionNotes = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must be written here and read in the Parcel constructor at the same
		// position, or every field after it is read into the wrong member.
		dest.writeInt(success ? 1 : 0);
		dest.writeString(message);
		dest.writeInt(balance);
		dest.writeInt(score);
		dest.writeString(notification);
		dest.writeString(newVersionNotes);
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getNotification() {
		return notification;
	}

	public String getNewVersionNotes() {
		return newVersionNotes;
	}
}
