/*
 * Distribution stores; StoreLinks compares AppRegistry.store against them to pick links.
 */
package app.config;

public enum StoreType {
    PLAY_STORE,
    BETA,
    SAMSUNG_APPS,
    AMAZON,
    APPLAND,
    HUAWEI,
    XIAOMI
}
