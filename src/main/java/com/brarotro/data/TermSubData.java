/*
 * Holds an integer ID, defaulting to -1, and a name, and lets Android carry them in a Parcel:
 * writeToParcel writes both fields, and CREATOR rebuilds an instance through the private parcel
 * constructor.
 */
package com.brarotro.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TermSubData implements Parcelable {
	public int mID = -1;
	public String mName = null;
	
	public static final Parcelable.Creator<TermSubData> CREATOR
        = new Parcelable.Creator<TermSubData>() {
		
		@Override
		public TermSubData createFromParcel(Parcel in) {
			return new TermSubData(in);
		}

		@Override
		public TermSubData[] newArray(int size) {
			return new TermSubData[size];
		}
    };
	
	public TermSubData() { }

	private TermSubData(Parcel parcel) { // From parcels
		// Reads must follow the write order in writeToParcel, int then string, or the fields come
		// back mismatched.
		mID = parcel.readInt();
		mName = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mID);
		dest.writeString(mName);
	}

}
