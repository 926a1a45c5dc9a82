/*
 * Gives access to three shared engine parts: the error data service, the provider registry and the
 * service tracker returned as the wake lock service.
 */
package com.draradex.locationengine.core;

import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.threading.ProviderRegistry;

/**
 * Represents component access.
 */
public interface ComponentAccessor {
    ErrorDataService getErrorDataService();

    ProviderRegistry getRunnerManager();

    ServiceTracker getWakeLockDataService();
}
