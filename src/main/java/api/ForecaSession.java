/*
 * Exposes the current authentication data and service capabilities of a Foreca session.
 */
package api;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public interface ForecaSession {
    AuthenticationData getAuthentication();
    CapabilitiesData getCapabilities();
}
