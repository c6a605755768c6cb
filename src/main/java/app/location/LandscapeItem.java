package app.location;

/**
 * The change delta the location manager dispatches (a ValueEvent value): home, selection and
 * recents flags, and a flag that asks listeners to refresh even without a change (after loading).
 */
public class LandscapeItem extends LocationChange {
    public boolean home;
    public boolean selection;
    public boolean recents;
    public boolean flag;

    public void markHome() {
        home = true;
        homeChanged = true;
        isHomeUpdate = true;
    }

    public void markSelection() {
        selection = true;
        isLocationSwitch = true;
    }

    public void markRecents() {
        recents = true;
        recentsChanged = true;
    }

    public boolean changed() {
        return home || selection || recents;
    }

    @Override
    public String toString() {
        return "home=" + home + ", selection=" + selection + ", recents=" + recents + ", flag=" + flag;
    }
}
