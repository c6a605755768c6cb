package wind;

/**
 * Force of the wind on a swaying thing: grows with the square of the speed and keeps its sign.
 * The three names are one formula.
 */
public class WindMath {

    public static float computeForce(float windSpeed, float dragCoefficient) {
        // Speed -3 with coefficient 0.5 gives -4.5.
        return dragCoefficient * windSpeed * Math.abs(windSpeed);
    }

    public static float speedToForce(float windSpeed, float dragCoefficient) {
        return computeForce(windSpeed, dragCoefficient);
    }

    public static float scale(float windSpeed, float dragCoefficient) {
        return computeForce(windSpeed, dragCoefficient);
    }
}
