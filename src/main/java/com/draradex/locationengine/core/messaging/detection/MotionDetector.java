package com.draradex.locationengine.core.messaging.detection;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.service.MotionSensorService;

/**
 * Armed under CHECK_SIGNIFICANT_MOTION_WAKEUP, it wakes its node, with no payload, on the
 * significant-motion trigger. Armed under any other tag, it measures once whether the device
 * moves and hands on the verdict as a Boolean.
 */
public final class MotionDetector extends DetectionNode
        implements MotionSensorService.MotionStartListener, MotionSensorService.MotionStopListener {

    final MotionSensorService sensor;

    public MotionDetector(ComponentHolder holder) {
        super(holder);
        sensor = holder.components.significantMotionDataService;
    }

    @Override
    void start() {
        if ("CHECK_SIGNIFICANT_MOTION_WAKEUP".equals(parentTag)) {
            sensor.addStartListener(this);
        } else {
            sensor.addStopListener(this);
        }
    }

    @Override
    void stop() {
        // Both listeners are removed, so this covers either kind of arming.
        sensor.removeStartListener(this);
        sensor.removeStopListener(this);
    }

    @Override
    public void onMotionStarted() {
        // No payload; the start listener stays registered, so the wakeup repeats until disarmed.
        notifyParent();
    }

    @Override
    public void onMotionChanged(boolean isMoving) {
        // one verdict for each arming
        sensor.removeStopListener(this);
        emit(isMoving);
    }
}
