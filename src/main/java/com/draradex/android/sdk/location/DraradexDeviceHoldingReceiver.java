package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Use this class to receive device holding data.  Place an instance of this class in your
 * AndroidManifest.xml where it can access intents from the Draradex SDK.
 */
public abstract class DraradexDeviceHoldingReceiver extends BroadcastReceiver {
    
	/**
	 * Called with a DraradexDeviceHolding object constructed from intent extras
	 * @param context Context passed in by Android system
	 * @param deviceHolding DraradexDeviceHolding object with holding data
	 */
    protected abstract void onDeviceHolding(Context context, DraradexDeviceHolding deviceHolding);

    /**
     * Final so subclasses only implement onDeviceHolding. Broadcasts without a deviceHolding extra
     * yield null and are dropped. Exceptions from onDeviceHolding are not caught here and
     * propagate out of onReceive.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        
    	DraradexDeviceHolding deviceHolding = DraradexDeviceHolding.fromIntent(intent);
        
        if (deviceHolding != null) {
        	onDeviceHolding(context, deviceHolding);
        }
    }
}
