/*
 * Animates the river surface. A fixed water rectangle, scaled by the vector scale, sets the water
 * bounds and wave-sheet placement. Wave density follows the absolute wind speed through an
 * interpolator and drops to zero when the temperature is too cold for waves. A second moon wave
 * sheet is derived from the main one only when moon waves are shown.
 */
package app.landscape.parts;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;
import rs.lib.mp.pixi.Rectangle;

import app.math.MathUtils;
import rs.lib.android.pixi.GlTexture;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForRiver;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;
import yo.lib.mp.gl.core.CoreGlView;

public class RiverPart extends AnimatedWaterPart {
    /**
     * These bounds are in vector units and are scaled field by field in doInitWater. At a vector
     * scale of 2 they become left 0, top -4, width 830 and height 130.
     */
    private static final Rectangle waterBounds = new Rectangle(0.0F, -2.0F, 415.0F, 65.0F);
    /**
     * The interpolator maps wind speed to wave density. Density rises from 0.002 at 0 to its peak
     * of 0.008 at 8, then falls to 0.001 at 15.
     */
    private Interpolator waveInterpolator = new Interpolator(new InterpolationPoint[]{new InterpolationPoint(0.0F, 0.002F), new InterpolationPoint(8.0F, 0.008F), new InterpolationPoint(15.0F, 0.001F)});

    public RiverPart() {
        super("river/waterPart_mc", null);
        this.setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForRiver());
    }

    @Override
    protected void doAttach() {
        super.doAttach();
    }

    @Override
    protected void doDetach() {
        super.doDetach();
    }

    @Override
    protected void doInitWater() {
        float vs = this.getVectorScale();
        Rectangle source = waterBounds;
        Rectangle bounds = new Rectangle(source.getLeft() * vs, source.getTop() * vs, source.getWidth() * vs, source.getHeight() * vs);
        this.myWater.setBounds2(bounds);
        this.setDistanceRange(1000.0F, 2000.0F);
        // The wave texture comes from the CoreGlView instance of the current thread.
        GlTexture texture = (GlTexture) CoreGlView.getThreadInstance().getCoreTexturesRepo().getWaveTexture().getTexture();
        WaveSheet waveSheet = new WaveSheet(texture);
        this.myWater.setWaveSheet(waveSheet);
        // Values multiplied by vs are screen-space lengths that grow with the vector scale. The
        // period, focal length and Z values are used unscaled.
        waveSheet.setWaveIdentityScale(1.5F * vs);
        waveSheet.periodMs = 800.0F;
        waveSheet.waveShiftXDiameter = 120.0F;
        waveSheet.setFocalLength(120.0F);
        waveSheet.setEyeY(140.0F * vs);
        waveSheet.setX(230.0F * vs);
        waveSheet.setFrontScreenWidth(150.0F * vs);
        waveSheet.setFrontZ(100.0F);
        waveSheet.setBackZ(420.0F);
        // The moon sheet starts as a copy of the main sheet and is then narrowed: its front width
        // is 20*vs instead of 150*vs, and its shift diameter is 20 instead of 120.
        if (this.myShowMoonWaves) {
            WaveSheet moonWps = this.createMoonWaveSheetFromSource(waveSheet);
            moonWps.setFrontScreenWidth(20.0F * vs);
            moonWps.setBackZ(420.0F);
            moonWps.waveShiftXDiameter = 20.0F;
            this.myWater.setMoonWaveSheet(moonWps);
        }

    }

    @Override
    protected void doUpdateMoonWaveSheet(WaveSheet ws) {
        float windSpeed = this.context.getWindSpeed();
        float windSpeedSquared = windSpeed * windSpeed;
        // Squared wind speed is mapped over 0 to 400 onto amplitude 0.4 to 0.7. A wind of 10 gives
        // 100, a quarter of that input range.
        final double maxRangeSquared = Math.pow(20.0, 2);
        float amplitude = MathUtils.interpolate(windSpeedSquared, 0.0F, (float) maxRangeSquared, 0.4F, 0.7F);
        float x0 = MathUtils.interpolate(windSpeedSquared, 0.0F, (float) maxRangeSquared, 0.01F, 0.02F);
        boolean frozen = this.isNoWaveTemperature();
        // The moon sheet's density is fixed at 0.003 and does not depend on wind speed.
        float density = 0.003F;
        ws.setDensity(density);
        ws.setAmplitude(amplitude);
    }

    @Override
    protected void doUpdateWaveSheet() {
        float windSpeed = this.context.getWindSpeed();
        // The absolute value makes a negative wind speed give the same density as a positive one.
        float x = Math.abs(windSpeed);
        float wDensity = (Float) this.waveInterpolator.get(x);
        float density = 0.0F;
        boolean frozen = this.isNoWaveTemperature();
        // When the water is too cold for waves, density stays at 0, so the waves vanish while
        // amplitude stays at 0.5.
        if (!frozen) {
            density = wDensity;
        }

        WaveSheet waveSheet = this.myWater.getWaveSheet();
        waveSheet.setDensity(density);
        waveSheet.setAmplitude(0.5F);
    }
}
