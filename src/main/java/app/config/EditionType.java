/*
 * License editions; StoreLinks and AppName branch on AppRegistry.licenseType against these.
 */
package app.config;

public enum EditionType {
    UNLIMITED,
    FREE
}
