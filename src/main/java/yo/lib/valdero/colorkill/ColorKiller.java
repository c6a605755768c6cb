/*
 * Erases a color region from a bitmap through native HSV routines. The caller sets the source and
 * result bitmaps and can narrow the HSV range with setLevel; killColorAt then runs the native pass
 * from one pixel and, if a mask exists, cuts it out of the result.
 */
package yo.lib.valdero.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import image.color.AverageColor;
import image.color.HsvRange;

public class ColorKiller {
	private Bitmap sourceBitmap;
	private Bitmap resultBitmap;
	private Bitmap maskBitmap;
	private float hueThreshold = 70.0F;
	private float saturationThreshold = 0.15F;
	private float valueThreshold = 70.0F;
	private int level = 50;
	private HsvRange thresholdHelper = new HsvRange(50);
	private final int mode;

	static {
		// Runs when the class loads, before any native method below can be called.
		System.loadLibrary("hsv");
	}

	public ColorKiller(int mode) {
		this.mode = mode;
		// Sends the default thresholds (70, 0.15, 70) to the native side.
		this.updateThresholds();
	}

	private void updateThresholds() {
		this.updateThresholdValues(this.getHueThreshold(), this.getSaturationThreshold(), this.getValueThreshold());
	}

	private native void processHsv(Bitmap source, Bitmap result, Bitmap mask, int row, int column, int mode);

	private native void updateHSVThresholds(float minHue, float maxHue, float minSaturation, float maxSaturation, float minValue, float maxValue);

	private native void updateThresholdValues(float hue, float saturation, float value);

	public boolean killColorAt(float x, float y) {
		Bitmap source = this.sourceBitmap;
		if(source == null) {
			return false;
		} else {
			int height = source.getHeight();
			int width = this.sourceBitmap.getWidth();
			// Casting truncates toward zero, so x = -0.5 becomes column 0 and passes the bounds
			// check.
			int row = (int)y;
			int column = (int)x;
			if(row >= 0 && row < height && column >= 0 && column < width) {
				// The native pass gets a null mask; the mask is applied only afterwards, on the
				// Canvas.
				this.processHsv(this.sourceBitmap, this.resultBitmap, (Bitmap)null, row, column, this.mode);
				if(this.maskBitmap != null) {
					// Cut the masked area out of the result
					Canvas canvas = new Canvas(this.resultBitmap);
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
					canvas.drawBitmap(this.maskBitmap, 0.0F, 0.0F, paint);
				}

				return true;
			} else {
				return false;
			}
		}
	}

	public float getHueThreshold() {
		return this.hueThreshold;
	}

	public float getSaturationThreshold() {
		return this.saturationThreshold;
	}

	public float getValueThreshold() {
		return this.valueThreshold;
	}

	public void recycleMask() {
		Bitmap mask = this.maskBitmap;
		if(mask != null) {
			mask.recycle();
			// Clearing the field makes killColorAt skip the mask step from then on.
			this.maskBitmap = null;
		}

	}

	public void setResultBitmap(Bitmap bitmap) {
		this.resultBitmap = bitmap;
	}

	public void setSourceBitmap(Bitmap bitmap) {
		this.sourceBitmap = bitmap;
	}

	public void setLevel(int level) {
		HsvRange range = this.thresholdHelper;
		// The range is rebuilt from level and adjusted by AverageColor; then the minimum and
		// maximum of hue, saturation and value (array slots 0, 1 and 2) go to the native side.
		range.update(level);
		AverageColor.applyHsvRange(this.thresholdHelper);
		float[] hsv = range.getMinHsv();
		float minHue = hsv[0];
		hsv = range.getMaxHsv();
		float maxHue = hsv[0];
		hsv = range.getMinHsv();
		float minSaturation = hsv[1];
		hsv = range.getMaxHsv();
		float maxSaturation = hsv[1];
		hsv = range.getMinHsv();
		float minValue = hsv[2];
		hsv = range.getMaxHsv();
		this.updateHSVThresholds(minHue, maxHue, minSaturation, maxSaturation, minValue, hsv[2]);
	}
}
