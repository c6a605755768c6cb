package airport2

/**
 * The airport's planes part, the grandparent of every PlanePart (through its taxi and take-off
 * parts): AirportPlanes.
 */
typealias PlanesPart = AirportPlanes
