package app.device

/**
 * A resource that is drawn on the device rather than read from a file (see [ResourceLocator]).
 */
abstract class DeviceBase : ResourceLocator()
