/*
 * Replaces the "sock_mc" placeholder in a display container with a wind sock movie clip, then
 * drives the clip's lean angle and animation speed from a dynamic wind speed generator.
 * setWindSpeed re-centres the generator on the new speed, and every generator change event calls
 * reflectWind, which reads the generator value and updates rotation and player fps. The player's
 * timer runs only while the generator is playing, and dispose unsubscribes before disposing the
 * generator and the player.
 */
package yo.lib.gl.effects.windSock;

import app.config2.Log2;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.mp.pixi.SubTextureMovieClip;

import app.math.MathUtils;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    /**
     * Held in a field so dispose can remove this exact listener instance.
     */
    private EventListener onWindGeneratorChange = event -> {
        this.reflectWind();
    };
    private DynamicWindSpeedGenerator myWindGenerator;
    private MovieClipPlayer myPlayer;
    private float myWindSpeed = 0.0F;
    private SubTextureMovieClip mySockMc;

    public WindSock(DisplayObjectContainer root, SubTextureMovieClip sockMc) {
        this.mySockMc = sockMc;
        this.myWindGenerator = new DynamicWindSpeedGenerator();
        this.myWindGenerator.setFps(25.0F);
        this.myWindGenerator.onChange.add(this.onWindGeneratorChange);
        DisplayObject placeHolder = root.getChildByNameOrNull("sock_mc");
        if (placeHolder != null) {
            // The index is read before removal so the sock takes the placeholder's place in
            // drawing order; renaming it keeps later lookups by "sock_mc" working.
            int i = root.getChildren().indexOf(placeHolder);
            root.removeChild(placeHolder);
            root.addChildAt(sockMc, i);
            sockMc.name = "sock_mc";
        }

        if (this.mySockMc != null) {
            this.mySockMc.stop();
        }

        this.myPlayer = new MovieClipPlayer(sockMc);
        this.myPlayer.setLoopPlayback(true);
        this.myPlayer.setFps((int)(20.0F / Log2.speedFactor));
        // The generator is configured first because reflectWind reads its value straight away.
        this.updateWindGenerator();
        this.reflectWind();
        this.validateSockPlay();
    }

    private void reflectWind() {
        float windFactor = this.myWindGenerator.getValue();
        // Lean grows with the square of the wind, capped at 90 degrees
        float r = windFactor * windFactor * 1.7F;
        r = Math.min(90.0F, r);
        // Squaring drops the sign, so it is restored here: a value of -4 gives 16 * 1.7 = 27.2,
        // then -27.2, and a rotation of 117.2 degrees converted to radians; a value of 8 gives
        // 108.8, capped to 90, and a rotation of 0.
        if (windFactor < 0.0F) {
            r = -r;
        }

        this.mySockMc.setRotation((float)((double)(90.0F - r) * 3.141592653589793D / 180.0D));
        // The fps depends only on the base wind speed, not on the generator's current value; a
        // result of 0 keeps the previous fps.
        int fps = (int)MathUtils.interpolate(Math.abs(this.myWindSpeed), 2.0F, 12.0F, 0.0F, 100.0F);
        if (fps != 0) {
            this.myPlayer.setFps((int)((float)fps / Log2.speedFactor));
        }

        this.validateSockPlay();
    }

    private void updateWindGenerator() {
        DynamicWindSpeedGenerator g = this.myWindGenerator;
        float s = Math.abs(this.myWindSpeed);
        // Example for speed -10: base -10, radius 2, s becomes 1.5, functor (0.375, 1.5); for
        // speed 0: radius 0, functor (0.125, 0.5).
        g.setBaseValue(this.myWindSpeed);
        g.setRadius(s / 5.0F);
        s = Math.abs((s + 5.0F) / 10.0F);
        g.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(s / 4.0F, s));
    }

    private void validateSockPlay() {
        boolean play = this.myWindGenerator.isPlay();
        this.myPlayer.setTimerActive(play);
    }

    public void dispose() {
        this.myWindGenerator.onChange.remove(this.onWindGeneratorChange);
        this.myWindGenerator.dispose();
        this.myPlayer.dispose();
    }

    public void setPlay(boolean b) {
        this.myWindGenerator.setPlay(b);
        this.validateSockPlay();
    }

    public void setWindSpeed(float windSpeed) {
        // A NaN speed is logged and ignored, and an unchanged speed is skipped, so the generator
        // is only reconfigured on real changes.
        if (Float.isNaN(windSpeed)) {
            Log2.log("Smoke.setWindSpeed(), windSpeed is Float.NaN");
        } else if (this.myWindSpeed != windSpeed) {
            this.myWindSpeed = windSpeed;
            this.updateWindGenerator();
            this.reflectWind();
        }
    }
}
