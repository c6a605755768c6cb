/*
 * Keeps the inspector panel's visibility and a page-changed flag under "ui/inspector" in the
 * Options JSON, with a default visibility derived from device class and screen width.
 */
package app.settings2;

import app.config2.DensityBuckets;
import app.device.DeviceInfo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class InspectorOptions {
	
	private static JSONObject getInspectorJson(boolean create) {
		JSONObject inspectorJson = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "ui/inspector", create);
		// A create access invalidates here, and each setter invalidates again after writing.
		if (create) Options.getWrite().invalidate();
		return inspectorJson;
	}
	private static boolean isScreenTooSmall() {
		float inspectorDpWidth = 271;
		float scale = DensityBuckets.INSTANCE.scaleFor(DeviceInfo.densityDpi);
		int inspectorPxWidth = (int) (inspectorDpWidth * scale);

		float screenWidth = DeviceInfo.getScreenWidth();
		// Gives the ratio of the 271 dp panel, in pixels, to the screen width. For example, scale
		// 2 gives 542 px, and on a 1440 px screen the ratio is about 0.376, which is under 0.45,
		// so the method returns true.
		float dy = inspectorPxWidth / screenWidth;
		float varDy = 0.45F;
		return dy < varDy;
	}

	public static boolean isInspectorVisible() {
		// The && binds tighter than ||, so the default is (large screen and ratio under 0.45) or
		// phone or tablet. A stored "visible" value overrides it.
		boolean inspectorVisible = DeviceInfo.isLargeScreen && isScreenTooSmall() || DeviceInfo.isPhone || DeviceInfo.isTablet;
		return JsonUtil.getBooleanOr(getInspectorJson(false), "visible", inspectorVisible);
	}

	public static void markPageChanged() {
		JsonUtil.putBoolean(getInspectorJson(true), "pageChanged", true);
		Options.getWrite().invalidate();
	}

	public static void setInspectorVisible(boolean value) {
		JsonUtil.putBoolean(getInspectorJson(true), "visible", value);
		Options.getWrite().invalidate();
	}

	public static boolean isPageChanged() {
		return JsonUtil.getBooleanOr(getInspectorJson(false), "pageChanged", false);
	}
}
