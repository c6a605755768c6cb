/*
 * Quadratic drag that keeps the wind's direction. Example: speed -3 and coefficient 0.5 give 0.5 ×
 * -3 × 3 = -4.5.
 */
package app.physics;

public class WindMath {

    public static float computeForce(float windSpeed, float dragCoefficient) {
        return dragCoefficient * windSpeed * Math.abs(windSpeed);
    }
}
