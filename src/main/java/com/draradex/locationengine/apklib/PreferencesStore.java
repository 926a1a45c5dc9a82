/*
 * Stores string properties in a private shared preferences file. Each set is committed
 * synchronously. After onReset drops the preferences, getProperty returns null and setProperty
 * does nothing.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.content.SharedPreferences;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.PropertyStore;

/**
 * Encapsulates {@link SharedPreferences} as a {@link PropertyStore} implementation.
 */
public final class PreferencesStore extends PropertyStore<ComponentAccessor> {
	SharedPreferences preferences;

	public PreferencesStore(Context context) {
		preferences = context.getSharedPreferences("Draradex", Context.MODE_PRIVATE);
	}

	@Override
	public final String getProperty(String key) {
		return preferences != null ? preferences.getString(key, null) : null;
	}

	@Override
	public final void setProperty(String key, String value) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			// commit writes synchronously, so a value such as processKilled is saved before
			// setProperty returns.
			editor.commit();
		}
	}

	@Override
	protected final void onReset() {
		preferences = null;
	}
}
