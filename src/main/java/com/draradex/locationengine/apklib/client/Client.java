/*
 * Holds a client's package name, type, receiver class and string tags, and carries them across
 * Android parcels and Java serialization. The parcel writer and the private parcel constructor
 * must keep the same field order. Each field is led by an int flag, 1 for present and 0 for null.
 * Numeric tag helpers fall back to a default on missing or unparsable text, and getKey builds and
 * caches a ClientKey.
 */
package com.draradex.locationengine.apklib.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Client
	implements Parcelable, Serializable
{
	/**
	 * Rebuilds a Client through the private parcel constructor; newArray supplies a typed array so
	 * the framework can unparcel arrays of clients.
	 */
	public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator()
	{
		@Override
		public Object createFromParcel(final Parcel parcel)
		{
			return new Client(parcel);
		}

		@Override
		public Object[] newArray(final int size)
		{
			return new Client[size];
		}
	};
	public String packageName;
	public String type;
	public String receiverClass;
	public Map<String, String> tags;
	/**
	 * Filled lazily by getKey and never cleared, so later changes to type or packageName do not
	 * change the key already returned.
	 */
	ClientKey cachedKey;

	public Client()
	{
	}

	/**
	 * Reads in the exact order writeToParcel writes: packageName, type, receiverClass, tags; a
	 * field whose flag is not 1 stays null.
	 */
	private Client(final Parcel parcel)
	{
		if (parcel.readInt() == 1)
		{
			packageName = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			type = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			receiverClass = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			tags = new HashMap<String, String>();

			// tag pairs run up to a null key
			String key;
			while ((key = parcel.readString()) != null)
			{
				// Each key is followed by exactly one value string; blank-valued tags were skipped
				// on write, so they come back missing rather than empty.
				tags.put(key, parcel.readString());
			}
		}
	}

	/**
	 * A missing, blank or unparsable tag keeps defaultValue, so "2.5" gives 2.5 while "abc" gives
	 * the default.
	 */
	public double getDouble(final String key, final double defaultValue)
	{
		double value = defaultValue;

		final String valueString = getTag(key);
		if (valueString != null && valueString.trim().length() > 0)
		{
			try
			{
				value = Double.parseDouble(valueString);
			}
			catch (final NumberFormatException e)
			{
				// default to default
			}
		}

		return value;
	}

	/**
	 * Integer.parseInt rejects surrounding spaces, so " 42" fails and returns defaultValue while
	 * "42" gives 42.
	 */
	public int getInt(final String key, final int defaultValue)
	{
		int value = defaultValue;

		final String valueString = getTag(key);
		if (valueString != null && valueString.trim().length() > 0)
		{
			try
			{
				value = Integer.parseInt(valueString);
			}
			catch (final NumberFormatException e)
			{
				// default to default
			}
		}

		return value;
	}

	/**
	 * Throws NullPointerException when type is null or packageName is null or blank such as "  ",
	 * so both must be set before the first call.
	 */
	public ClientKey getKey()
	{
		if (cachedKey == null)
		{
			if (type == null)
			{
				throw new NullPointerException("type");
			}

			if (packageName == null || packageName.trim().length() == 0)
			{
				throw new NullPointerException("packageName");
			}

			cachedKey = new ClientKey(type, packageName);
		}

		return cachedKey;
	}

	public String getTag(final String key)
	{
		String value = null;

		if (tags != null)
		{
			value = tags.get(key);
		}

		return value;
	}

	public void putTag(final String key, final String value)
	{
		if (tags == null)
		{
			tags = new HashMap<String, String>();
		}

		tags.put(key, value);
	}

	/**
	 * The tag is removed even when its value fails to parse, and 0 is returned for a missing,
	 * blank or non-numeric value.
	 */
	public double removeDouble(final String key)
	{
		double value = 0;

		final String valueString = removeTag(key);
		if (valueString != null && valueString.trim().length() > 0)
		{
			try
			{
				value = Double.parseDouble(valueString);
			}
			catch (final NumberFormatException e)
			{
				// default to default ( 0 )
			}
		}

		return value;
	}

	public int removeInt(final String key)
	{
		int value = 0;

		final String valueString = removeTag(key);
		if (valueString != null && valueString.trim().length() > 0)
		{
			try
			{
				value = Integer.parseInt(valueString);
			}
			catch (final NumberFormatException e)
			{
				// default to default ( 0 )
			}
		}

		return value;
	}

	public String removeTag(final String key)
	{
		String value = null;

		if (tags != null)
		{
			value = tags.remove(key);
		}

		return value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Compares toString forms, which include packageName, receiverClass and tags but not type or
	 * cachedKey, so clients that differ only in type compare equal and hash alike.
	 */
	@Override
	public boolean equals(final Object o)
	{
		boolean equal = false;
		if (o instanceof Client)
		{
			final Client client = (Client)o;
			equal = toString().equals(client.toString());
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return "Client{packageName='" + packageName + '\'' + ", receiverClass='" + receiverClass + '\'' + ", tags=" + tags + '}';
	}

	/**
	 * Tags are written as key/value pairs ending with a null string, and pairs whose value is null
	 * or blank are left out.
	 */
	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		if (packageName != null)
		{
			parcel.writeInt(1);
			parcel.writeString(packageName);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (type != null)
		{
			parcel.writeInt(1);
			parcel.writeString(type);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (receiverClass != null)
		{
			parcel.writeInt(1);
			parcel.writeString(receiverClass);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (tags != null)
		{
			parcel.writeInt(1);
			for (final String key : tags.keySet())
			{
				final String value = tags.get(key);
				if (value != null && value.trim().length() > 0)
				{
					parcel.writeString(key);
					parcel.writeString(value);
				}
			}
			parcel.writeString(null);
		}
		else
		{
			parcel.writeInt(0);
		}
	}
}
