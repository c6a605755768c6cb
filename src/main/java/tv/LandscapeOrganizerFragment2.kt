/*
 * Fragment shell for the TV organizer that inflates a container layout and, once its view exists,
 * places a LandscapeOrganizerBrowseFragment into it.
 */
package tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import base.BaseFragment
import rs.lib.mp.event.Signal
import yo.app.R

/** The TV organizer: hosts the leanback rows ([LandscapeOrganizerBrowseFragment]); [onCreated] fires in onCreate. */
class LandscapeOrganizerFragment2 : BaseFragment() {
  val onCreated = Signal<LandscapeOrganizerFragment2>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Listeners receive the fragment after base setup and before any view exists.
    onCreated.dispatch(this)
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val fragment: Fragment = LandscapeOrganizerBrowseFragment()
    // This fragment's arguments pass on unchanged, because the browse fragment reads them with
    // requireArguments in onCreate.
    fragment.arguments = arguments

    // replace swaps out whatever already sits in the container instead of stacking a second browse
    // fragment on top.
    childFragmentManager.beginTransaction()
      .replace(R.id.fragment_container, fragment)
      .commit()
  }

}
