/*
 * Parcels a single enabled flag as one byte, written as 1 or 0 and read back as true for any
 * non-zero byte.
 */
package com.landalor.android.streaming.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamingServiceConfiguration implements Parcelable {

	/**
	 * The raw Creator delegates to typed helpers for reading one configuration or allocating an
	 * array.
	 */
	public static final Parcelable.Creator<StreamingServiceConfiguration> CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel parcel) {
			return readConfiguration(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return newConfigurationArray(size);
		}

		public StreamingServiceConfiguration readConfiguration(Parcel parcel) {
			return new StreamingServiceConfiguration(parcel);
		}

		public StreamingServiceConfiguration[] newConfigurationArray(int size) {
			return new StreamingServiceConfiguration[size];
		}

	};

	private boolean enabled = false;

	public StreamingServiceConfiguration()
	{
	}

	public StreamingServiceConfiguration(Parcel parcel)
	{
		enabled = parcel.readByte() != 0;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean b)
	{
		enabled = b;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeByte((byte) (enabled ? 1 : 0));
	}
}
