/*
 * Pairs the raw showcase JSON text with its parsed server model.
 */
package yo.lib.model.landscape

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel

data class ShowcaseResponseWrapper(
    val json: String,
    val serverShowcase: ServerShowcaseModel
)
