/*
 * Configures the pond's animated water: scaled bounds, an optional reflection clip, a perspective
 * wave sheet built on a shared core texture, and an optional moon-wave sheet derived from it. The
 * update hooks set wave density and amplitude, with main-wave density dropping to 0 when the
 * temperature rules out waves.
 */
package landscape;

import app.math.MathUtils;

import rs.lib.android.pixi.GlTexture;
import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForPond;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;
import yo.lib.mp.gl.core.CoreGlView;

public class PondWaterPart extends AnimatedWaterPart {

    /**
     * Water area in unscaled vector units. doInitWater multiplies each of the four values by the
     * vector scale, so at scale 2, 330 becomes 660 and 75 becomes 150.
     */
    private static final Rectangle bounds = new Rectangle(330.0F, 0.0F, 690.0F, 75.0F);
    private Interpolator windInterpolator;

    public PondWaterPart() {
        super("water_mc/waterPart_mc", null);
        // Maps absolute wind speed to a wave factor that rises from 0.002 at 0 to 0.008 at 8, then
        // falls to 0.001 at 15.
        this.windInterpolator = new Interpolator(new InterpolationPoint[] {
                new InterpolationPoint(0.0F, 0.002F),
                new InterpolationPoint(8.0F, 0.008F),
                new InterpolationPoint(15.0F, 0.001F)
        });

        this.setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForPond());
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        // The reflection clip is optional: a sibling named reflection_mc is looked up in the
        // parent, and only when it is found is it reflected at distance 400.
        DisplayObject reflectionClip = this.dob.parent.getChildByNameOrNull("reflection_mc");
        if (reflectionClip != null) {
            this.myWater.addClipToReflection(reflectionClip);
            this.setReflectionDistance(400.0F);
        }

    }

    @Override
    protected void doDetach() {
        super.doDetach();
    }

    @Override
    protected void doInitWater() {
        float vectorScale = this.getVectorScale();
        Rectangle tmp = bounds;
        float boundsLeft = tmp.getLeft() * vectorScale;
        float boundsTop = tmp.getTop() * vectorScale;
        float boundsWidth = tmp.getWidth() * vectorScale;
        float boundsHeight = tmp.getHeight() * vectorScale;
        this.myWater.setBounds2(new Rectangle(boundsLeft, boundsTop, boundsWidth, boundsHeight));
        this.setDistanceRange(400.0F, 1500.0F);
        // Takes the texture from the core GL view of the current thread, so this must run on a
        // thread that has one.
        Object texture = CoreGlView.getThreadInstance().getCoreTexturesRepo().getEntry().getTexture();
        WaveSheet waveSheet = new WaveSheet((GlTexture) texture);
        this.myWater.setWaveSheet(waveSheet);
        waveSheet.setWaveIdentityScale(5.0F * vectorScale);
        waveSheet.periodMs = 1800.0F;
        waveSheet.waveShiftXDiameter = 120.0F;
        waveSheet.setFocalLength(120.0F);
        waveSheet.setEyeY(210.0F * vectorScale);
        waveSheet.setX(500.0F * vectorScale);
        waveSheet.setFrontScreenWidth(700.0F * vectorScale);
        waveSheet.setFrontZ(100.0F);
        waveSheet.setBackZ(420.0F);
        // Moon waves are derived from the main sheet, so they are built after it, then narrowed to
        // a front width of 40 scaled units.
        if (this.myShowMoonWaves) {
            WaveSheet moonWaves = this.createMoonWaveSheetFromSource(waveSheet);
            moonWaves.setFrontScreenWidth(vectorScale * 40.0F);
            moonWaves.setBackZ(420.0F);
            moonWaves.waveShiftXDiameter = 20.0F;
            this.myWater.setMoonWaveSheet(moonWaves);
        }

    }

    @Override
    protected void doUpdateMoonWaveSheet(WaveSheet waveSheet) {
        float windSpeed = this.context.getWindSpeed();
        float windSpeed2 = windSpeed * windSpeed;
        double veryStrongWindSpeed2 = Math.pow(20.0, 2.0);
        float minAmplitude = 0.4F;
        float maxAmplitude = 0.7F;
        // Interpolates on squared wind speed across 0 to 400 (20 squared), so amplitude grows
        // slowly in light wind; a speed of 10 gives 100, a quarter of the span.
        float amplitude = MathUtils.interpolate(windSpeed2, 0.0F, (float) veryStrongWindSpeed2, minAmplitude, maxAmplitude);
        float minWaveShiftXDiameter = 0.01F;
        float maxWaveShiftXDiameter = 0.02F;
        float waveShiftXDiameter = MathUtils.interpolate(windSpeed2, 0.0F, (float) Math.pow(20.0, 2.0), minWaveShiftXDiameter, maxWaveShiftXDiameter);
        this.isNoWaveTemperature();
        float density = 0.003F;
        waveSheet.setDensity(density);
        waveSheet.setAmplitude(amplitude);
    }

    @Override
    protected void doUpdateWaveSheet() {
        float windSpeed = this.context.getWindSpeed();
        float windEffect = (Float) this.windInterpolator.get(Math.abs(windSpeed));
        // Main waves vanish entirely when isNoWaveTemperature reports true. Otherwise density is a
        // fixed 0.0005 and amplitude a fixed 0.5.
        float density = this.isNoWaveTemperature() ? 0 : 0.0005F;
        WaveSheet waveSheet = this.myWater.getWaveSheet();
        waveSheet.setDensity(density);
        float amplitude = 0.5F;
        waveSheet.setAmplitude(amplitude);
    }
}
