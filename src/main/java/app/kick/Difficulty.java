/*
 * Holds the tuning values for the current difficulty level, such as ball and kick scale, spawn
 * rate, ball count and speed factor. Each call to setLevel rebuilds every value from a fixed
 * baseline, so the result depends only on the level and not on earlier calls.
 */
package app.kick;

public class Difficulty {
    public float kickScale;
    public float baseSpeed;
    public float spawnRate;
    public float ballCount;
    public float spawnJitter;
    public float maxSpeed;
    private int level = -1;
    public float speedFactor = Float.NaN;
    public float ballScale;

    public Difficulty() {
        setLevel(1);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Resets all tuning values to a baseline and then layers overrides on top. Exact-level
     * branches and the cumulative "level >= 3" and "level >= 4" thresholds combine. For example,
     * level 5 ends with ballCount 2, spawnRate 2, kickScale 1.2 and speedFactor 2. Levels above 8
     * keep only the threshold values, with speedFactor 1.
     */
    public void setLevel(int value) {
        level = value;
        baseSpeed = 1;
        spawnRate = 0.25f;
        ballScale = 1;
        kickScale = 1;
        ballCount = 1;
        spawnJitter = 0.2f;
        maxSpeed = 1.2f;
        speedFactor = 1;
        if (level == 1) {
            ballScale = 0.5f;
            kickScale = 0.9f;
            spawnJitter = 0;
        } else if (level == 2) {
            ballCount = 1;
            spawnJitter = 0.2f;
        }

        if (level >= 3) {
           ballCount = 2;
           spawnJitter = 0.2f;
        }

        if (level >= 4) {
            ballScale = 1.0f;
            kickScale = 1.2f;
            spawnRate = 2;
        }

        if (level == 5) {
            speedFactor = 2;
        }

        // Runs after the threshold blocks, so it undoes their ballCount 2 and spawnRate 2 for this
        // level and also halves the speed.
        if (level == 6) {
            spawnRate = 0.25f;
            ballScale = 1.0f;
            kickScale = 1.0f;
            ballCount = 1;
            speedFactor = 0.5f; // slowdown
        }

        if (level == 7) {
            ballScale = 0.5f;
            kickScale = 0.75f;
            spawnRate = 2;
            speedFactor = 1;
        }

        if (level == 8) {
            ballScale = 0.5f;
            kickScale = 1.5f;
            spawnRate = 2;
            spawnJitter = 0.4f;
        }
    }
}
