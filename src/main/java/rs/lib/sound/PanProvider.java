package rs.lib.sound;

/**
 * Gives the stereo pan (-1 left .. 1 right) at the moment a sound starts.
 */
public interface PanProvider {
    float run();
}
