/*
 * Holds eight string fields that can be passed between Android components inside a Parcel.
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an object through the
 * private Parcel constructor, which reads them back in that same order.
 */
package com.lorsalin.hezarsharj.dataentities;

import android.os.Parcel;
import android.os.Parcelable;

public class OperatorService implements Parcelable {
	public String title;
	public String category;
	public String code;
	public String link;
	public String description;
	public String operator;
	public String price;
	public String days;

	/**
	 * Android finds this public static CREATOR field by name when it rebuilds objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<OperatorService> CREATOR
    		= new Parcelable.Creator<OperatorService>() {
        		public OperatorService createFromParcel(Parcel in) {
            			return new OperatorService(in);
        		}
	
        		public OperatorService[] newArray(int size) {
            			return new OperatorService[size];
        		}
	};

	/**
	 * Lets callers create an empty object and fill the public fields one by one.
	 */
	public OperatorService() {

	}

	@Override
	public int describeContents() {
		// Returning 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(category);
		dest.writeString(code);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeString(operator);
		dest.writeString(price);
		dest.writeString(days);
		
	}

	/**
	 * The reads must match the write order in writeToParcel exactly; a field added to one method
	 * must go at the same position in the other.
	 */
	private OperatorService(Parcel in) {
		title = in.readString();
		category = in.readString();
		code = in.readString();
		link = in.readString();		
		description = in.readString();
		operator = in.readString();
		price = in.readString();
		days = in.readString();
	}

}
