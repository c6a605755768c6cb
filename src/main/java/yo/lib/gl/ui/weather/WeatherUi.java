/*
 * Holds display settings for weather text and tells listeners through onChange when apply is
 * called; it also formats parameter errors and decides which ones to hide.
 */
package yo.lib.gl.ui.weather;

import rs.lib.mp.event.Signal;

public class WeatherUi {
	public static final String LINE_SPACE = "  ";
	public Signal onChange = new Signal();
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;

	public void apply() {
		this.onChange.dispatch(null);
	}

	public void dispose() {
	}

	public String formatErrorText(String text, String error) {
		// No error yields null rather than the text; "notProvided" adds a question mark, and any
		// other error returns the text unchanged.
		if(error == null) {
			text = null;
		} else if("notProvided".equals(error)) {
			text = text + ":  ?";
		}

		return text;
	}

	public boolean skip(String error) {
		boolean result;
		// Same comparison as formatErrorText; other errors are never skipped.
		if("notProvided".equals(error) && !this.showNotProvidedParams) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}
}
