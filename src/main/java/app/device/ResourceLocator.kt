package app.device

/**
 * Where a resource (a bitmap, a sprite sheet...) comes from: a file path ([FilePath]) or
 * something that draws it ([DeviceBase]).
 */
abstract class ResourceLocator
