package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * A point asked for by id drops the "gn " prefix and refuses the unresolved "#home".
 */
public class LocationPointTest {

    @Test
    public void dropsThePrefixAndRefusesTheHomeId() {
        assertEquals("2643743", new LocationPoint("gn 2643743").getId());
        assertEquals("gn:2643743", new LocationPoint("gn:2643743").getId());
        assertThrows(RuntimeException.class, () -> new LocationPoint("#home"));
    }
}
