/*
 * Links the engine to Android: building a notification from engine properties, converting between
 * Location and LocationFix, and unregistering receivers without throwing. buildNotification reads
 * the shared LocationEngineApplication instance. It resolves each text from a string resource
 * named in the properties, then from a literal property, then from the app label via getAppLabel.
 * toLocation and fromLocation copy fields in opposite directions, and fromLocation also caps times
 * at the present and computes the fix's age.
 */
package com.draradex.locationengine.apklib.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.LocationEngineApplication;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.EngineProperties;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.logging.ExceptionLog;

import java.lang.reflect.Method;
import java.util.Properties;

public final class EngineUtils
{
	/**
	 * Returns null when the application instance, its components or the engine properties are
	 * missing; tag is used only for exception logging in getAppLabel.
	 */
	public static Notification buildNotification(final String tag, final Context context, final PendingIntent contentIntent)
	{
		Notification notification = null;

		final LocationEngineApplication app = LocationEngineApplication.instance;

		final EngineComponents components = app != null ? app.components : null;
		final EngineProperties locationEngineProperties = components != null ? components.locationEngineProperties : null;
		if (locationEngineProperties != null)
		{
			final Resources resources = context.getResources();
			final String packageName = context.getPackageName();

			final Properties properties = locationEngineProperties.properties;
			// icon_name defaults to a drawable resource name that carries its own type prefix,
			// which is why getIdentifier below is called with a null type; an unresolved name
			// yields icon 0.
			String iconName = properties != null ? properties.getProperty("icon_name", "drawable/draradex") : null;
			String tickerTextName = locationEngineProperties.getString("ticker_text_name");
			String contentTitleName = locationEngineProperties.getString("content_title_name");
			String contentTextName = locationEngineProperties.getString("content_text_name");

			final int icon = resources.getIdentifier(iconName, null, packageName);
			// A null *_name property skips the lookup and leaves 0, which selects the literal
			// property fallback in the next step.
			final int tickerTextRes = tickerTextName != null ? resources.getIdentifier(tickerTextName, "string", packageName) : 0;
			final int contentTitleRes = contentTitleName != null ? resources.getIdentifier(contentTitleName, "string", packageName) : 0;
			final int contentTextRes = contentTextName != null ? resources.getIdentifier(contentTextName, "string", packageName) : 0;

			String _tickerText = tickerTextRes != 0 ? resources.getString(tickerTextRes) : locationEngineProperties.getString("ticker_text");
			String _contentTitle = contentTitleRes != 0 ? resources.getString(contentTitleRes) : locationEngineProperties.getString("content_title");
			String _contentText = contentTextRes != 0 ? resources.getString(contentTextRes) : locationEngineProperties.getString("content_text");

			// The app label is looked up only when some text is still null; for example, with no
			// title resource or property the title becomes the label while the other texts keep
			// their resolved values.
			if (_tickerText == null || _contentTitle == null || _contentText == null)
			{
				final String name = getAppLabel(tag, context);

				if (_tickerText == null)
				{
					_tickerText = name + " powered by Lumora";
				}

				if (_contentTitle == null)
				{
					_contentTitle = name;
				}

				if (_contentText == null)
				{
					_contentText = name + " powered by Lumora";
				}
			}

			// Before Honeycomb there is no Notification.Builder, so fields are set directly and
			// the content info is applied by reflection; any failure there is swallowed and the
			// notification is returned without it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				notification = new Notification();
				notification.icon = icon;
				notification.tickerText = _tickerText;
				notification.when = System.currentTimeMillis();
				try
				{
					// setLatestEventInfo is looked up reflectively for pre-Honeycomb devices
					final Method method = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
					method.invoke(notification, context, _contentTitle, _contentText, contentIntent);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				final Notification.Builder builder = new Notification.Builder(context)
						.setSmallIcon(icon)
						.setTicker(_tickerText)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(_contentTitle)
						.setContentText(_contentText)
						.setContentIntent(contentIntent);

				// On O and later the channel id and name resolve like the texts, with fixed
				// fallbacks, and a low-importance channel without a badge is created only if none
				// with that id exists, so an existing channel keeps its old name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					String notificationChannelIdName = locationEngineProperties.getString("notification_channel_id_name");
					String notificationChannelNameName = locationEngineProperties.getString("notification_channel_name_name");

					final int notificationChannelIdRes = notificationChannelIdName != null ? resources.getIdentifier(notificationChannelIdName, "string", packageName) : 0;
					final int notificationChannelNameRes = notificationChannelNameName != null ? resources.getIdentifier(notificationChannelNameName, "string", packageName) : 0;

					String _notificationChannelId = notificationChannelIdRes != 0 ? resources.getString(notificationChannelIdRes) : locationEngineProperties.getString("notification_channel_id");
					String _notificationChannelName = notificationChannelNameRes != 0 ? resources.getString(notificationChannelNameRes) : locationEngineProperties.getString("notification_channel_name");

					if (_notificationChannelId == null)
					{
						_notificationChannelId = "draradex_03022017";
					}

					if (_notificationChannelName == null)
					{
						_notificationChannelName = "Lumora";
					}

					final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					final NotificationChannel existingChannel = notificationManager.getNotificationChannel(_notificationChannelId);
					if (existingChannel == null)
					{
						NotificationChannel channel = new NotificationChannel(_notificationChannelId, _notificationChannelName, NotificationManager.IMPORTANCE_LOW);
						channel.setShowBadge(false);
						notificationManager.createNotificationChannel(channel);
					}

					builder.setChannelId(_notificationChannelId);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					builder.setPriority(Notification.PRIORITY_MIN);
				}

				notification = builder.getNotification();
			}
		}

		return notification;
	}

	/**
	 * Maps the provider code back to a name and narrows speed, bearing and accuracy from double to
	 * float; elapsedRealtimeNanos is copied only on API 17 and above.
	 */
	public static Location toLocation(final LocationFix locationFix)
	{
		final Location location = new Location(LocationFix.providerName(locationFix.provider));
		location.setLatitude(locationFix.latitude);
		location.setLongitude(locationFix.longitude);
		location.setAltitude(locationFix.altitude);
		location.setSpeed((float)locationFix.speed);
		location.setBearing((float)locationFix.bearing);
		location.setAccuracy((float)locationFix.accuracy);
		location.setTime(locationFix.timestamp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			location.setElapsedRealtimeNanos(locationFix.elapsedRealtimeNanos);
		}
		return location;
	}

	/**
	 * Returns null for a null location; both timestamps are capped at the current clocks, so a fix
	 * stamped in the future gets age 0 rather than a negative age.
	 */
	public static LocationFix fromLocation(final Location location)
	{
		LocationFix locationFix = null;

		if (location != null)
		{
			final long systemTime = System.currentTimeMillis();

			locationFix = new LocationFix();
			locationFix.timestamp = Math.min(systemTime, location.getTime());
			locationFix.provider = LocationFix.providerCode(location.getProvider());
			locationFix.latitude = location.getLatitude();
			locationFix.longitude = location.getLongitude();
			locationFix.altitude = location.getAltitude();
			locationFix.speed = location.getSpeed();
			locationFix.bearing = location.getBearing();
			locationFix.accuracy = location.getAccuracy();

			final StringBuilder ageMessage;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
				// elapsedTime is in milliseconds: with the clock at 5,000,000,000 ns and the fix
				// at 3,000,000,000 ns, the age is 2,000,000,000 / 1,000,000 = 2000 ms.
				locationFix.elapsedRealtimeNanos = Math.min(elapsedRealtimeNanos, location.getElapsedRealtimeNanos());
				locationFix.elapsedTime = (elapsedRealtimeNanos - locationFix.elapsedRealtimeNanos) / 1000000L;
				ageMessage = new StringBuilder("age[elapsedRealtimeNanos]=");
			}
			else
			{
				// Before API 17 the age comes from wall-clock milliseconds instead, non-negative
				// because timestamp was already capped at systemTime.
				locationFix.elapsedTime = systemTime - locationFix.timestamp;
				ageMessage = new StringBuilder("age[systemTime]=");
			}
			ageMessage.append(locationFix.elapsedTime);
		}

		return locationFix;
	}

	/**
	 * Returns the application label, or the package name when the label is null or blank or the
	 * lookup throws (the exception is logged under tag), so buildNotification always has fallback
	 * text.
	 */
	private static String getAppLabel(final String tag, final Context context)
	{
		final String packageName = context.getPackageName();

		try
		{
			final PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			if (packageManager != null)
			{
				applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			}

			if (applicationInfo != null)
			{
				CharSequence charSequence = packageManager.getApplicationLabel(applicationInfo);
				String name = null;
				if (charSequence != null)
				{
					name = charSequence.toString();
					if (name.trim().length() == 0)
					{
						name = null;
					}
				}

				if (name != null)
				{
					return name;
				}
			}
		}
		catch (final Exception e)
		{
			ExceptionLog.logException(tag, e);
		}

		return packageName;
	}

	/**
	 * Any exception from unregisterReceiver, such as IllegalArgumentException for a receiver that
	 * is not registered, is printed and logged instead of reaching the caller.
	 */
	public static void unregisterSafely(final String tag, final Context context, final BroadcastReceiver broadcastReceiver)
	{
		try
		{
			context.unregisterReceiver(broadcastReceiver);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			ExceptionLog.logException(tag, e);
		}
	}
}
