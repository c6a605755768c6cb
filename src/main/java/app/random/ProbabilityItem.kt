/*
 * Pairs a weight with a task that runWeightedWithTotal picks proportionally and runs.
 */
package app.random

import app.math.ResultTask

class ProbabilityItem(val weight : Float, val code : ResultTask)
