package com.draradex.locationengine.apklib.deviceservice;

import android.content.Context;

import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.controller.ControllerService;
import com.draradex.locationengine.apklib.handler.ActivityThreadServiceFactory;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.core.ServiceRunner;

/**
 * Creates the controller over the device data services: activity recognition and device holding.
 * The {@link ControllerService} runs it while a client asks for either.
 */
public class DeviceServiceFactory extends ComponentHolder {

	public DeviceServiceFactory(EngineComponents components, Context context) {
		super(components);
	}

	@Override
	public Lifecycle createController(EngineComponents components, LocationEngineService service, LocationEventHandler engine) {
		// The ControllerService is taken from the service, not created; this runner is handed to
		// it below.
		final ControllerService controller = service.getService(ControllerService.class);
		// the activity recognition pools run on threads of their own
		components.runnerManager.addSchedulerFactory(new ActivityThreadServiceFactory(service));
		// Each run gets a new processor over this holder that sends to that controller.
		ServiceRunner<ComponentHolder, ActivityRecognitionProcessor> runner = new ServiceRunner<ComponentHolder, ActivityRecognitionProcessor>(this) {
			@Override
			public ActivityRecognitionProcessor createRunner(ComponentHolder holder) {
				return new ActivityRecognitionProcessor(holder, controller);
			}
		};
		// Set before updateActivityRecognition is called, so that call sees the runner.
		controller.activityRecognition = runner;
		controller.updateActivityRecognition();
		return runner;
	}
}
