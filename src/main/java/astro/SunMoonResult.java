package astro;

/**
 * Sun and moon state for one place and time. moonPhase runs 0..1 (0 new, 0.5 full);
 * moonGrows is true while the moon waxes.
 */
public class SunMoonResult {
    public final SkyPosition sun = new SkyPosition();
    public final SkyPosition moon = new SkyPosition();
    public double moonPhase = Double.NaN;
    /**
     * Lit fraction of the moon disk, 0..1.
     */
    public double moonIllumination = Double.NaN;
    public boolean moonGrows;

    @Override
    public String toString() {
        return "sun\n" + sun + "\nmoon\n" + moon + "\nphase " + moonPhase + "\ngrows " + moonGrows;
    }
}
