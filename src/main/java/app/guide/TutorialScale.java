/*
 * Gives the tutorial sprites' base scale: 0.35 on phones, 0.525 on tablets.
 */
package app.guide;

import app.device.DeviceInfo;

public class TutorialScale {
  public static float getScale() {
    float scale = DeviceInfo.isTablet ? 1.5f : 1;
    float nativeScale = 0.35f;
    return scale * nativeScale;
  }
}
