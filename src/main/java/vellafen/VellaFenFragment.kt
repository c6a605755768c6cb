/*
 * Shows weather from the activity-scoped StationsMapViewModel as a progress indicator, an optional
 * text and an icon. The observer is attached when the view is created and detached when it is
 * destroyed. Loading starts in onStart and is cancelled in onStop. Each state update first hides
 * the text and the icon, then bindWeather shows them again from whatever data is present.
 */
package vellafen

import base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.request.AsyncResult
import app.stations.StationsMapViewModel
import app.stations.WeatherData
import ui.setVisibleOrGone
import yo.app.R
import app.widget.icons.WidgetIconHelper
import app.config2.Log2

class VellaFenFragment : BaseFragment() {
    /**
     * A null state fails checkNotNull and throws.
     */
    private val stateObserver = {
            state: AsyncResult<WeatherData>? -> renderState(checkNotNull(state))
    }
    private lateinit var viewModel: StationsMapViewModel
    private lateinit var rootView: ViewGroup
    /**
     * These views are looked up on every access, so they are usable only after doCreateView has
     * set rootView.
     */
    private val progressView: View get() = rootView.findViewById(R.id.progress)
    private val textView: TextView get() = rootView.findViewById(R.id.text)
    private val iconView: ImageView get() = (rootView.findViewById<ImageView>(R.id.icon))

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log2.log("VellaFenFragment", "doCreateView")
        rootView = inflater.inflate(R.layout.vellaFen, container, false) as ViewGroup
        // The view model is scoped to the activity and outlives this view, which is why
        // onDestroyView must remove the observer.
        viewModel = ViewModelProviders.of(requireActivity()).get(StationsMapViewModel::class.java)

        viewModel.getWeatherResult().addObserver(stateObserver)

        return rootView
    }

    override fun onDestroyView() {
        Log2.log("VellaFenFragment", "onDestroyView")
        viewModel.getWeatherResult().removeObserver(stateObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.requestWeather()
    }

    override fun onStop() {
        viewModel.cancelLoad()
        super.onStop()
    }

    private fun renderState(state: AsyncResult<WeatherData>) {
        progressView.setVisibleOrGone(state.isLoading())
        textView.setVisibleOrGone(false)
        iconView.setVisibleOrGone(false)
        state.data?.let { bindWeather(it) }
    }

    private fun bindWeather(weather: WeatherData) {
        // Both null and empty text keep the text view hidden.
        val isTextVisible = weather.text?.isNotEmpty() ?: false
        textView.setVisibleOrGone(isTextVisible)
        if (isTextVisible) {
            textView.text = weather.text
        }

        val icon = weather.icon
        iconView.setVisibleOrGone(true)
        // The resource id is the id from getDefaultIcon plus the weather's icon value.
        iconView.setImageResource(WidgetIconHelper.getDefaultIcon() + icon)
    }
}
