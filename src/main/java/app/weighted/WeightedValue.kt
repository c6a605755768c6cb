package app.weighted

/**
 * One choice and its weight for app.random.WeightedSelector: WeightedValue(weight, value).
 */
typealias WeightedValue<T> = Pair<Float, T>
