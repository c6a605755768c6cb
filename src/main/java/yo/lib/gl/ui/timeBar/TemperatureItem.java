package yo.lib.gl.ui.timeBar;

/**
 * A temperature label of the time bar: the temperature in Celsius (NaN for none) and the x where
 * the label is centred.
 */
public class TemperatureItem {
	public float temperature;
	public float x;

	public TemperatureItem(float temperature, float x) {
		this.temperature = temperature;
		this.x = x;
	}
}
