/*
 * Turns a selected menu index into a surprise id and finishes the fragment with code 14, passing
 * the id in the extras under "extra_surprise_id"; an index outside items throws.
 */
package app.landscape.card

import android.os.Bundle
import yo.lib.mp.gl.landscape.model.ui.LandscapeSurpriseMenuItem

internal class SurpriseSelectListener(
    private val items: List<LandscapeSurpriseMenuItem>,
    private val fragment: LandscapeCardFragment
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onItemSelected(index)
    }

    fun onItemSelected(index: Int) {
        val id = items[index].id

        val extras = Bundle()
        extras.putString("extra_surprise_id", id)
        fragment.finishWithCode(14, extras, null)
    }
}
