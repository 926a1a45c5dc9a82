/*
 * Immutable pair of type and packageName used as a client identity; equality and hash come from
 * the toString text, so two keys match when both fields print the same.
 */
package com.draradex.locationengine.apklib.client;

import java.io.Serializable;

public final class ClientKey
	implements Serializable
{
	public final String type;
	public final String packageName;

	/**
	 *
	 * @param type must be non-null
	 * @param packageName must be non-null, non-empty
	 */
	public ClientKey(final String type, final String packageName)
	{
		this.type = type;
		this.packageName = packageName;
	}

	@Override
	public boolean equals(final Object o)
	{
		boolean equal = false;
		if (o instanceof ClientKey)
		{
			final ClientKey clientKey = (ClientKey)o;
			equal = toString().equals(clientKey.toString());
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
		return "ClientKey{" + "type=" + type + ", packageName='" + packageName + '\'' + '}';
	}
}
