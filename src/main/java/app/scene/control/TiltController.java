/*
 * Listens to the accelerometer to raise shakeSignal on quick shakes and, when tilt is enabled,
 * turns device orientation into a smoothed pivot that raises angleChangedSignal. setActive and
 * setTiltEnabled both end in updateSensorRegistration, which keeps the listener registered only
 * while active, at a faster rate when tilt is on. Each sensor event runs shake detection first. If
 * tilt is enabled, it then maps the axes to the display rotation, filters them and converts them
 * to clamped pitch and roll written into pivot.
 */
package app.scene.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.mp.event.Signal;

import core.AppContext;

import rs.lib.mp.pixi.Matrix2;

public class TiltController {
	private SensorManager sensorManager;
	private Sensor sensor;
	private boolean active = false;
	private boolean registered = false;
	private SensorEventListener sensorListener;
	private float[] lastValues = new float[3];
	private boolean tiltEnabled = false;
	private Display display;
	private long lastShakeTime;
	private long lastSampleTime;
	private Matrix2 pivot = new Matrix2();
	private long lastTriggerTime;
	private float smoothedX = Float.NaN;
	private float smoothedY = Float.NaN;
	private int shakeCount;
	private float pitchThreshold = 0.01f;
	private float rollThreshold = 0.05f;
	/**
	 * The shake speed a sample must exceed, 350 at sensitivity 1.
	 */
	private float shakeThreshold = 350;

	public TiltController() {
		sensorListener = new SensorEventListener() {

			private void detectShake(float[] values) {
				long now = System.currentTimeMillis();

				// Shakes more than 500 ms apart don't accumulate. Two qualifying samples inside
				// that window fire the signal, unless the last trigger was within 1000 ms.
				if (now - lastShakeTime > 500) {
					shakeCount = 0;
				}

				if ((now - lastSampleTime) > 100) {
					long diffTime = (now - lastSampleTime);
					// Example: if y+z changes by 5 over 125 ms, speed is 5 / 125 * 10000 = 400,
					// above the default threshold of 350.
					float speed = Math.abs(values[1] + values[2] - lastValues[1] - lastValues[2]) / diffTime * 10000;
					if (speed > shakeThreshold) {
						shakeCount++;
						if (shakeCount >= 2) {
							if (now - lastTriggerTime > 1000) {
								lastTriggerTime = now;
								shakeCount = 0;
								shakeSignal.dispatch(null);
							}
						}
						lastShakeTime = now;
					}
					lastSampleTime = now;
					// Previous values are stored only with each gated sample,
					// so speed compares against the sample at least 100 ms earlier.
					lastValues[0] = values[0];
					lastValues[1] = values[1];
					lastValues[2] = values[2];
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				float[] values = event.values;

				detectShake(values);
				if (!tiltEnabled) return;
				// map accelerometer axes to the current display rotation

				float x = values[0];
				float y = values[1];
				float z = values[2];
				float u = x;
				float v = z;
				
				switch (display.getRotation()) {
				case Surface.ROTATION_90: {
					u = -y;
					v = z;
					break;
				}
				
				case Surface.ROTATION_270: {
					u = y;
					v = z;
					break;
				}
				}

				// Dividing by 9.8 gives each axis in units of gravity, the sine asin needs below;
				// values beyond ±1 make asin NaN, which is replaced by ±PI/2 according to sign.
				u /= 9.8f;
				v /= 9.8f;
				
				// low-pass filter
				if (!Float.isNaN(smoothedX)) {
					// Each new sample weighs 5%; the first sample after activation, when smoothedX
					// is NaN, seeds the filter unchanged.
					u = u * 0.05f + smoothedX * 0.95f;
					v = v * 0.05f + 0.95f * smoothedY;
				}

				smoothedX = u;
				smoothedY = v;

				float pitch = (float) Math.asin(-u);
				if (Float.isNaN(pitch)) {
					pitch = (u < 0) ? (float)Math.PI / 2 : -(float)Math.PI / 2;
				}
				float roll = (float) Math.asin(v);
				if (Float.isNaN(roll)) {
					roll = (v < 0) ? -(float)Math.PI / 2 : (float)Math.PI / 2;
				}
				
				// Pitch under 45 degrees is doubled and steeper pitch saturates; after the clamp
				// it is rescaled to [-PI/2, PI/2]. Example: u = -0.2 gives 0.201, doubled 0.403,
				// divided by 0.873 is 0.461, times PI/2 about 0.725.
				if (Math.abs(pitch) < Math.PI / 4) {
					pitch *= 2;
				}
				else {
					pitch = pitch > 0 ? (float)Math.PI / 2 : -(float)Math.PI / 2;
				}
				
				// 50 degrees
				float maxPitch = 0.87266463f;
				if (pitch > maxPitch) {
					pitch = maxPitch;
				} else if (pitch < -maxPitch) {
					pitch = -maxPitch;
				}
				pitch /= maxPitch;
				pitch *= Math.PI / 2;
				
				// 20 degrees
				float maxRoll = 0.34906584f;
				// Roll below 20 degrees counts as 20, so the result runs from -PI/4 up to about
				// PI/3. Example: v = 0.5 gives 0.524 - 0.349 = 0.175, / 1.047 = 0.167, then (0.167
				// - 0.5) * PI/2 about -0.524.
				if (roll < maxRoll) {
					roll = maxRoll;
				}
				roll -= maxRoll;
				// 60 degrees
				roll /= 1.0471976f;
				roll = (float) ((roll - 0.5) * Math.PI / 2);
				
				updatePivot(pitch, roll);
			}
			
		};

		WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	private synchronized void updatePivot(float newX, float newY) {
		// Changes below both thresholds are dropped, so listeners are not notified for jitter;
		// synchronized with getPivot, which returns this same mutable object.
		if (Math.abs(pivot.getA() - newX) < pitchThreshold && Math.abs(pivot.getB() - newY) < rollThreshold) return;
		
		pivot.setA(newX);
		pivot.setB(newY);
		angleChangedSignal.dispatch(null);
	}
	
	private void updateSensorRegistration() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) AppContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    	boolean shouldActivate = active;

        // Unregistering first lets a change of tiltEnabled re-register at the new rate.
        if (registered) {
            sensorManager.unregisterListener(sensorListener, sensor);
            registered = false;
        }

        if (!shouldActivate) return;

        int delay = tiltEnabled ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;
        sensorManager.registerListener(sensorListener, sensor,  delay);
        registered = true;
	}

	public Signal shakeSignal = new Signal<>();
	public Signal angleChangedSignal = new Signal<>();
	
	public synchronized Matrix2 getPivot() {
		return pivot;
	}
    
    public void setTiltEnabled(boolean value) {
        if (tiltEnabled == value) return;
        
        tiltEnabled = value;

        if (!value) {
        	// Turning tilt off returns the pivot to zero, notifying listeners if it moved past the
        	// thresholds.
        	updatePivot(0, 0);
        }
        
        updateSensorRegistration();
    }
    
    /**
     * Shake sensitivity: 1 is the default, 2 fires on a shake half as fast; 0 or less is ignored.
     */
    public void setSensitivity(float sensitivity) {
        if (sensitivity <= 0) {
            return;
        }
        shakeThreshold = 350 / sensitivity;
    }

    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        if (active) {
        	// Cleared so the first sample after activation seeds the low-pass filter instead of
        	// blending with stale values.
        	smoothedX = Float.NaN;
        	smoothedY = Float.NaN;
        }
        
        updateSensorRegistration();        
    }
}
