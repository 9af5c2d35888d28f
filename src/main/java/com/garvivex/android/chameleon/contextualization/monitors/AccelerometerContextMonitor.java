/*
 * Watches the linear-acceleration sensor and logs sudden rises in per-axis magnitude. The
 * constructor registers for sensor events when the device has that sensor, and enable() registers
 * or unregisters the listener after the base class has updated its flag. Comparisons are throttled
 * to one per 100 ms. Each compares the current event with the previous event's values, and -1 on
 * all three axes marks that no earlier event has been seen.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.garvivex.android.chameleon.contextualization.ContextAgent;

public class AccelerometerContextMonitor extends BaseContextMonitor implements SensorEventListener {
    private SensorManager sensorManager = null;

    float ax=0;
    float ay=0;
    float az=0;
    /**
     * The -1 values are the "nothing seen yet" sentinel tested by firstTime below.
     */
    float prevAx=-1;
    float prevAy=-1;
    float prevAz=-1;
    float mSensitivity = 0.2f;

    /**
     * Set at construction, so events arriving within 100 ms of creating the monitor are not
     * compared.
     */
    long lastUpdate = System.currentTimeMillis();


    boolean accelerometerAvailable = false;
    boolean isEnabled = false;

    public AccelerometerContextMonitor(ContextAgent contextAgent){
        super(contextAgent);
        init();
    }

    public void setSensitivity(float sensitivity) {
        mSensitivity = sensitivity;
    }

    public float getSensitivity(){
        return mSensitivity;
    }

    @Override
    public void enable(boolean value) {
        super.enable(value);
        if(!value){//Unregister accelerometer listener
            unregisterAccelerometerListener();
        }else if(value){//Register accelerometer listener
            registerAccelerometerListener();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        sensorManager.unregisterListener(this);
    }

    private void init(){
        type = 128;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        accelerometerAvailable = (accelerometer != null);

        if(accelerometerAvailable){
            // Registration happens here regardless of the enabled flag, so events flow before
            // enable(true) is ever called.
            registerAccelerometerListener(); //Register Listener
        }
    }

    protected void registerAccelerometerListener(){
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void unregisterAccelerometerListener(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            ax = event.values[0];
            ay = event.values[1];
            az = event.values[2];

            float x = Math.abs(ax);
            float y = Math.abs(ay);
            float z = Math.abs(az);

            long actualTime = System.currentTimeMillis();
            // Only events more than 100 ms after the last compared one are compared; events in
            // between still overwrite the previous values at the end of this method.
            if ( actualTime - lastUpdate > 100 ) {
                long diffTime = (actualTime - lastUpdate);
                lastUpdate = actualTime;

                if (x - Math.abs(prevAx) > mSensitivity * 9.8) {
                }
                if (y - Math.abs(prevAy) > mSensitivity * 9.8) {
                }
                if (z - Math.abs(prevAz) > mSensitivity * 9.8) {
                }

                // Differences of magnitudes, so a rise in either direction counts. For example,
                // previous ay -1.5 and current ay 4.0 give Ydiff 4.0 - 1.5 = 2.5.
                float Xdiff = x - Math.abs(prevAx);
                float Ydiff = y - Math.abs(prevAy);
                float Zdiff = z - Math.abs(prevAz);

                // Without this check the first event would be compared against the sentinel values
                // and could log a spurious jump.
                boolean firstTime = (prevAx == -1 && prevAy == -1 && prevAz == -1);

                if(!firstTime) {
                    // A jump needs a rise of more than 2 on any one axis. With Ydiff 2.5 from the
                    // example above, this passes.
                    if (Xdiff > 2 || Ydiff > 2 || Zdiff > 2) {
                        // Direction comes from the signed y change. In the example, 4.0 - (-1.5) =
                        // 5.5 > 0, which logs DOWN; an equal y logs neither.
                        if (ay - prevAy > 0) {
                            Log.d("SENSOR", "DOWN");
                        } else if (ay - prevAy < 0) {
                            Log.d("SENSOR", "UP");
                        }
                        Log.d("SENSOR", "aX " + Float.toString(ax) + " Prev ax" + Float.toString(prevAx));
                        Log.d("SENSOR", "aY " + Float.toString(ay) + " Prev ay" + Float.toString(prevAy));
                        Log.d("SENSOR", "aZ " + Float.toString(az) + " Prev az" + Float.toString(prevAz));
                    }
                }
            }
            //Reset data
            prevAx = ax;
            // Previous values are refreshed on every event, including those skipped by the
            // throttle, so the next comparison uses the most recent event, not the last one
            // compared.
            prevAy = ay;
            prevAz = az;
        }
    }
}
