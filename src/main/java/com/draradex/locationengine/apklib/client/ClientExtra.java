/*
 * Carries an int code, a label and a Serializable value across Android parcels, writing each field
 * after a 1 or 0 presence flag and reading them back in the same order.
 */
package com.draradex.locationengine.apklib.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class ClientExtra
	implements Parcelable, Serializable
{
	public static final Parcelable.Creator<ClientExtra> CREATOR = new Parcelable.Creator()
	{
		@Override
		public Object createFromParcel(final Parcel parcel)
		{
			return new ClientExtra(parcel);
		}

		@Override
		public Object[] newArray(final int size)
		{
			return new ClientExtra[size];
		}
	};
	public int code;
	public String label;
	public Serializable value;

	public ClientExtra()
	{
		// -1 marks an unset code: writeToParcel writes only the 0 flag for it and the parcel
		// constructor restores -1, so the unset state round-trips.
		code = -1;
	}

	private ClientExtra(final Parcel parcel)
	{
		code = -1;

		if (parcel.readInt() == 1)
		{
			code = parcel.readInt();
		}

		if (parcel.readInt() == 1)
		{
			label = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			// Uses Java serialization inside the parcel, so value's class must be serializable and
			// available on the reading side.
			value = parcel.readSerializable();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		if (code != -1)
		{
			parcel.writeInt(1);
			parcel.writeInt(code);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (label != null)
		{
			parcel.writeInt(1);
			parcel.writeString(label);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (value != null)
		{
			parcel.writeInt(1);
			parcel.writeSerializable(value);
		}
		else
		{
			parcel.writeInt(0);
		}
	}
}
