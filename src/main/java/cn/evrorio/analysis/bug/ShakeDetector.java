/*
 * Singleton accelerometer listener that turns sudden movement into a shake callback. register
 * attaches it to the sensor service and unregister detaches it. Each sample arriving at least 100
 * ms after the last accepted one is compared with that previous sample, and a scaled rate of
 * change is tested against BugSettings.shakeThreshold. setEnabled and the listener only gate the
 * callback, not the sensor registration.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.evrorio.analysis.data.common.utils.LogUtils;

/**
 * Accelerometer listener that calls the listener when movement exceeds a threshold.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    private static ShakeDetector instance;
    private ShakeListener listener;
    /**
     * Initial baseline, so the first accepted sample's deltas are measured from (-1, -1, -1).
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private long lastTime;
    private boolean enabled = true;
    private boolean registered;

    public static ShakeDetector getInstance() {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector();
                }
            }
        }
        return instance;
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * A null context makes getSystemService throw, which is caught and logged, so nothing
     * registers.
     */
    public void register(Context context) {
        // Prevents registering twice. The flag stays false if registration throws.
        if (registered) return;
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            registered = true;
        } catch (Throwable t){
            LogUtils.e(t);
        }
    }

    public void unregister(Context context) {
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            // The flag is cleared even if the listener was never registered, so a later register
            // call goes ahead.
            registered = false;
        } catch (Throwable t){
            LogUtils.e(t);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            long curTime = System.currentTimeMillis();
            long interval = curTime - lastTime;
            // lastTime starts at 0, so the first sample always passes.
            if (interval < 100) return; // limit update rate to 10/s
            lastTime = curTime;

            float x = event.values[0], y = event.values[1], z = event.values[2];
            // Worked example: dx=3, dy=4, dz=0 over a 200 ms interval gives sqrt(25)=5, then
            // 5/200*10000 = 250, which is compared with the threshold.
            float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;

            // calculate the moving speed
            double acceleration = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
            // BugSettings.shakeThreshold serves as the threshold. When disabled, samples still update
            // the last values.
            if (acceleration >= BugSettings.shakeThreshold && listener != null && enabled) {
                // There is no cooldown beyond the 100 ms throttle, so a sustained shake can call
                // onShake on several consecutive samples.
                listener.onShake();
            }
        } catch (Throwable t){
            LogUtils.e(t);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }

    /**
     * Leaves the sensor registered; only suppresses onShake.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
}
