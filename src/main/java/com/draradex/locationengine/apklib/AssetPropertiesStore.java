package com.draradex.locationengine.apklib;

import android.content.Context;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.EngineProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Encapsulates {@link Properties} as a {@link EngineProperties} implementation.
 */
public final class AssetPropertiesStore extends EngineProperties<ComponentAccessor> {
	public AssetPropertiesStore(Context context) {
		super(new Properties());

		// Reads draradex.properties from the app assets. A missing file leaves the properties
		// empty.
		try (InputStream is = context.getAssets().open("draradex.properties")) {
			properties.load(is);
		} catch (IOException e) {
			// property resource not found
		}
	}
}
