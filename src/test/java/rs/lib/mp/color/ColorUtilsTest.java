/*
 * Checks the int color helpers of ColorUtils and ColorUtil, HSL and HSV round trips through
 * ColorConverter, and color transforms kept as float arrays. The assertions fix the array layout:
 * index 0 is the red multiplier and index 4 the red offset.
 */
package rs.lib.mp.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorUtilsTest {
    @Test
    public void intColorConversion() {
        // Halfway from black to white, each channel goes from 0 to 255 at 0.5, which gives 0x80;
        // the mask drops the alpha byte, which these checks ignore.
        assertEquals(0x808080, ColorUtils.interpolate(0x000000, 0xffffff, 0.5f) & 0xffffff);
        assertEquals(0xff0000, ColorUtils.interpolate(0xff0000, 0x0000ff, 0f) & 0xffffff);
        // The expected value fits a per-channel product over 255: red is 255*128/255 = 128, green
        // is 128*0 = 0 and blue is 0*128 = 0.
        assertEquals(0x800000, ColorUtils.multiplyAlpha(0xff8000, 0x800080));
        assertEquals(0x80ffffff, ColorUtils.applyAlpha(0xffffff, 0.5f));
        assertEquals(255, ColorUtil.red(0xff8000));
        assertEquals(0x80, ColorUtil.green(0xff8000));
        assertEquals(1f, ColorUtil.brightness(0xffffff), 1e-4f);
    }

    @Test
    public void hslRoundTrip() {
        HslColor hsl = ColorConverter.toHsl(0xff0000, new HslColor());
        assertEquals(0f, hsl.h, 1e-4f);
        assertEquals(1f, hsl.s, 1e-4f);
        assertEquals(0.5f, hsl.l, 1e-4f);
        assertEquals(0xff0000, ColorConverter.toRgb(hsl));
        assertEquals(0x336699, ColorConverter.toRgb(ColorConverter.toHsl(0x336699, new HslColor())));
        HsvColor hsv = ColorConverter.rgbToHsv(0x00ff00, new HsvColor());
        assertEquals(120f, hsv.getH(), 1e-4f);
        assertEquals(0x00ff00, ColorConverter.hsvToRgb(hsv));
    }

    @Test
    public void transformsCompose() {
        float[] a = ColorUtils.identity();
        ColorUtils.setTint(a, 0xff0000, 1f);
        // A full tint paints red: multipliers 0, red offset 1.
        assertEquals(0f, a[0], 1e-6f);
        assertEquals(1f, a[4], 1e-6f);
        float[] b = ColorUtils.identity();
        ColorUtils.setColor(b, 0x808080);
        float[] out = ColorUtils.multiply(a, b, ColorUtils.identity());
        assertEquals(128f / 255f, out[4], 1e-4f);
        // A half red tint on white keeps red at 255 and moves green and blue halfway to 0, so
        // 127.5 is expected as 0x80; setTint returns the array it filled, so it can be passed
        // straight to tint.
        assertEquals(0xff8080, ColorUtils.tint(0xffffff, ColorUtils.setTint(ColorUtils.identity(), 0xff0000, 0.5f)) & 0xffffff);
    }
}
