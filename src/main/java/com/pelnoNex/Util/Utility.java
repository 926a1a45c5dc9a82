/*
 * Static helpers the screens share: tinting the status bar, setting a bundled font, and checking
 * whether GPS is on and, when it is not, offering the location settings.
 */
package com.pelnoNex.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnoNex.R;

public class Utility {

    public static void status_bar_color_change(Activity activity) {
        // The status bar colour can be set only from Lollipop on; on older versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window must draw the system bar background and must not be translucent, or
            // setStatusBarColor has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.color_background));
        }
    }

    public static void text_font_helvetica(Context context, TextView textView) {
        // The typeface is read from assets on each call; the path must match a file under
        // assets/fonts.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/helvetica.ttf"));
    }

    /**
     * True when the GPS location provider is on.
     */
    public static boolean checkGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a network-only location setting reads false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void showGpsDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(activity.getString(R.string.gps_network_not_enabled));
        dialog.setPositiveButton(activity.getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // With a null listener, Cancel only closes the dialog.
        dialog.setNegativeButton(activity.getString(R.string.cccancel), null);
        dialog.show();
    }
}
