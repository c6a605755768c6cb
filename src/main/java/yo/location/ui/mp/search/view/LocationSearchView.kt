/*
 * Wraps a search field, a suggestion list and several status sections (progress, error, no
 * results, hint) in one layout, and turns user input into signals for an outside controller.
 * initialize wires the listeners and creates the ad controller; after that, callers drive the view
 * through setState, showItems and the notify-style list methods. Text edits go through the text
 * watcher into textChanged, and button taps become backClicked, voiceClicked, retryClicked and
 * currentLocationClicked. keyboardShown holds whether this view believes the soft keyboard is up,
 * and hideKeyboard checks it. release removes every signal listener, disposes the controller and
 * resets the view.
 */
package yo.location.ui.mp.search.view

import rs.lib.mp.event.Signal
import a5.StateValue
import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.timer.LocationSearchModel.ViewState
import app.banner.BannerAdapter
import app.banner.HasItems
import app.banner.ItemCallback
import app.banner.ItemFlags
import com.google.android.material.button.MaterialButton
import app.banner.BannerController2
import app.config2.DebugFlags
import app.math.Thread
import app.config2.Log2
import app.device2.Assertions
import rs.lib.mp.event.Event
import app.i18n.Localization
import xc.ViewBools
import xc.ViewDimens
import app.weather.list.ViewIds

class LocationSearchView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    // Set by initialize and never cleared here; isStarted exposes it.
    private var started = false
    // Created in initialize; showItems fails its checkNotNull if it is called before that.
    private var controller: BannerController2? = null
    // Starts as STATE_NOT_SET, so the first setState call always applies its branch.
    private var currentState: ViewState = ViewState.STATE_NOT_SET
    val state: ViewState
        get() = currentState
    // Kept so that updateVoiceAndClearButtons restores the voice button only when voice input is
    // enabled.
    private var voiceEnabled = false
    private var touchHelper: ItemTouchHelper? = null
    @JvmField
    val backClicked = Signal<Any>()
    @JvmField
    val textChanged = Signal<String>()
    @JvmField
    val voiceClicked = Signal<Any>()
    @JvmField
    val resetRequested = Signal<Any>()
    @JvmField
    val retryClicked = Signal<Event>()

    /**
     * Signals when the "Use current location" button is clicked.
     * The button disables itself when clicked.
     */
    @JvmField
    val currentLocationClicked = Signal<Any>()


    // Tracked by this view alone: it becomes true on an editor click and in showSoftKeyboard, and
    // false on IME back and in hideKeyboard.
    val keyboardShown = StateValue(false)

    private val itemCallback = ItemCallback()
    // Read only when initialize builds the ad controller, so setPersonalizedAdsEnabled must come
    // before initialize to have any effect.
    private var personalizedAdsEnabled = false

    fun isStarted() = this.started

    /** Scrolls the suggestion list so the row at position is shown. */
    fun scrollToItem(position: Int) {
        mySuggestionList.scrollToPosition(position)
    }

    fun setDefaultHint() {
        myEditor.setHint(Localization.translate("Location Search"))
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            // Non-empty text swaps the voice button for the clear button; text emptied to zero
            // length swaps them back.
            if (text.isNotEmpty()) {
                showClearButton()
            } else {
                showVoiceButton()
            }
            // Any edit hides the hint section that showHint may have opened.
            myHintSection.visibility = GONE
            // setText, clearEditor and reset change the editor text too, so they also reach this
            // line and dispatch textChanged.
            textChanged.dispatch((text.toString()))
        }

        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(edit: Editable) {}
    }
    private val imeBackListener = object : EditTextWithBackListener.EditTextImeBackListener {
        override fun onImeBack(listener: EditTextWithBackListener?, text: String?): Boolean {
            keyboardShown.set(false)
            // Returning false leaves the back key to the editor's normal handling; only the flag
            // is updated.
            return false
        }
    }

    /**
     * Handles RecyclerView scroll events. Hides the keyboard when the user starts dragging the list.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    // Dragging while the keyboard is already hidden does nothing; hideKeyboard
                    // checks the same flag, so it would skip anyway.
                    if (!keyboardShown.get()) {
                        return
                    }
                    hideKeyboard(true)
                }
            }
        }
    }

    // Each of these getters runs findViewById on every access rather than caching. myButton and
    // myNoResultsMessage search only inside their own section.
    private val myBackButton: ImageButton
        get() = findViewById(ViewIds.back_button)
    private val myButton: Button
        get() = mySuggestionsSection.findViewById(ViewIds.button)
    private val myClearButton: View
        get() = findViewById(ViewIds.clear_button)
    private val myEditor: EditTextWithBackListener
        get() = findViewById(ViewIds.editor)
    private val myErrorMessage: TextView
        get() = findViewById(ViewIds.erro_message)
    private val myErrorSection: View
        get() = findViewById(ViewIds.error_section)
    private val myHintSection: View
        get() = findViewById(ViewIds.hint_section)
    private val myNoResultsMessage: TextView
        get() = myNoResultsSection.findViewById(ViewIds.message)
    private val myNoResultsSection: View
        get() = findViewById(ViewIds.no_results_section)
    private val myProgressSection: View
        get() = findViewById(ViewIds.progress_section)
    private val mySeparator: View
        get() = findViewById(ViewIds.separator)
    private val mySuggestionList: RecyclerView
        get() = findViewById(ViewIds.suggestion_list)
    private val mySuggestionsSection: View
        get() = findViewById(ViewIds.suggestions_section)
    private val myVoiceButton: View
        get() = findViewById(ViewIds.voice_button)

    /**
     * Number of items in the suggestion list, or -1 when no adapter is set.
     */
    val itemCount: Int
        get() {
            // The inner return leaves the getter with the adapter's count, and a null adapter
            // falls through to -1. For example, after showItems with three rows this yields 3;
            // before any showItems it yields -1.
            return mySuggestionList.adapter?.let {
                return it.itemCount
            } ?: -1
        }

    fun showKeyboard() {
        Thread.flushQueue()
        Log2.log("LocationSearchView", "showKeyboard:")
        // The runnable is posted on the editor's queue with a 100 ms delay instead of showing the
        // keyboard at once.
        myEditor.postDelayed(showKeyboardRunnable, 100)
    }

    val searchViewItemCallback: ItemCallback
        get() = itemCallback

    fun focusEditor(show: Boolean) {
        Thread.flushQueue()
        myEditor.requestFocus()
    }

    fun setTouchHelper(helper: ItemTouchHelper) {
        // The helper is kept so the row listener set up in showItems can start drags.
        helper.attachToRecyclerView(mySuggestionList)
        touchHelper = helper
    }

    // The editor is cleared before resetRequested fires, so listeners see an empty field and have
    // already received textChanged with an empty string.
    fun resetAll() {
        setState(ViewState.STATE_DEFAULT)
        clearEditor()
        setDefaultHint()
        resetRequested.dispatch(null)
    }

    // Holders and signal listeners are dropped first, so the textChanged that reset's setText("")
    // fires reaches no listener.
    fun release() {
        (mySuggestionList.adapter as? BannerAdapter)?.clearHolders()
        currentLocationClicked.removeAll()
        backClicked.removeAll()
        resetRequested.removeAll()
        textChanged.removeAll()
        voiceClicked.removeAll()
        retryClicked.removeAll()
        itemCallback.clearAll()
        keyboardShown.removeAll()
        controller?.dispose()
        reset()
    }

    fun hideKeyboard(cancelFocus: Boolean) {
        Log2.logFormat("LocationSearchView", "hideKeyboard: force=%b", cancelFocus)
        // Both conditions must hold: when cancelFocus is false, or when the flag already says
        // hidden, the call only logs.
        if (cancelFocus && keyboardShown.get()) {
            myEditor.clearFocus()
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(myEditor.windowToken, 0)
            keyboardShown.set(false)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initialize() {
        started = true
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Consuming every touch keeps taps on empty parts of this layout from reaching views
        // behind it.
        setOnTouchListener { _, _ -> true }
        val editor: EditTextWithBackListener = myEditor
        setDefaultHint()
        editor.setOnEditTextImeBackListener(imeBackListener)
        editor.setOnClickListener { keyboardShown.set(true) }
        editor.addTextChangedListener(textWatcher)
        editor.onFocusChangeListener = editor.onFocusChangeListener
        myBackButton.setOnClickListener { backClicked.dispatch(null) }
        // On right-to-left layouts the back arrow is mirrored by flipping it about its vertical
        // axis.
        if (context.resources.getBoolean(ViewBools.RTL)) {
            myBackButton.rotationY = 180f
        }
        myVoiceButton.setOnClickListener { voiceClicked.dispatch(null) }
        myClearButton.setOnClickListener { resetAll() }
        myButton.text = Localization.translate("Use current location")
        // The button disables itself before dispatching, so repeated taps send one signal until
        // STATE_HOME_SEARCH enables it again.
        myButton.setOnClickListener { v ->
            v.isEnabled = false
            currentLocationClicked.dispatch()
        }
        (myButton as MaterialButton).iconPadding =
            context.resources.getDimensionPixelSize(ViewDimens.MATERIAL_ICON_PADDING)
        val suggestionsManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mySuggestionList.layoutManager = suggestionsManager
        mySuggestionList.addOnScrollListener(scrollListener)
        val retry = findViewById<Button>(ViewIds.retry_button)
        retry.text = Localization.translate("Retry")
        retry.setOnClickListener { v: View? -> retryClicked.dispatch(null) }
        myErrorMessage.text = Localization.translate("Error")
        setState(ViewState.STATE_DEFAULT)
        // The controller takes the personalized-ads flag as it stands at this moment; later calls
        // to setPersonalizedAdsEnabled do not reach it.
        controller = BannerController2(personalizedAdsEnabled)
        controller!!.setPlacement("locations")
        controller!!.setDebug(DebugFlags.isDebug)
    }

    fun setEditorHint(value: String?) {
        myEditor.hint = value
    }

    fun setPersonalizedAdsEnabled(value: Boolean) {
        personalizedAdsEnabled = value
    }

    // The four full branches set the visibility of all seven sections, so their result does not
    // depend on the previous state. The two home-search branches only add to what is already
    // shown.
    fun setState(stateValue: ViewState) {
        Thread.flushQueue()
        // STATE_NOT_SET may not be requested; it marks only the view before its first state.
        Assertions.assertTrue(stateValue != ViewState.STATE_NOT_SET, "Invalid state")
        // Asking for the current state again is a no-op, so callers that need sections hidden
        // again, as reset does, must hide them themselves.
        if (state == stateValue) return
        when (stateValue) {
            ViewState.STATE_DEFAULT -> {
                myErrorSection.visibility = GONE
                myProgressSection.visibility = GONE
                myNoResultsSection.visibility = GONE
                mySuggestionsSection.visibility = GONE
                myHintSection.visibility = GONE
                mySeparator.visibility = GONE
                myButton.visibility = GONE
            }
            // Only reveals the location button and leaves every other section as it was.
            ViewState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
                myButton.visibility = VISIBLE
            }
            // Sets the editor hint to the translated Home text and replaces the list with an empty
            // adapter, which makes the suggestions section and the separator visible. It also
            // re-enables the location button.
            ViewState.STATE_HOME_SEARCH -> {
                setEditorHint(Localization.translate("Home"))
                showItems(listOf())
                myButton.isEnabled = true
                myButton.visibility = VISIBLE
            }
            ViewState.STATE_NO_RESULTS -> {
                myErrorSection.visibility = GONE
                myProgressSection.visibility = GONE
                myNoResultsSection.visibility = VISIBLE
                mySuggestionsSection.visibility = GONE
                myHintSection.visibility = GONE
                mySeparator.visibility = VISIBLE
                myButton.visibility = GONE
            }
            ViewState.STATE_ERROR -> {
                myErrorSection.visibility = VISIBLE
                myProgressSection.visibility = GONE
                myNoResultsSection.visibility = GONE
                mySuggestionsSection.visibility = GONE
                myHintSection.visibility = GONE
                mySeparator.visibility = VISIBLE
                myButton.visibility = GONE
            }
            ViewState.STATE_PROGRESS -> {
                myErrorSection.visibility = GONE
                myProgressSection.visibility = VISIBLE
                myNoResultsSection.visibility = GONE
                mySuggestionsSection.visibility = GONE
                myHintSection.visibility = GONE
                mySeparator.visibility = VISIBLE
                myButton.visibility = GONE
            }
            else -> throw IllegalArgumentException("Unknown state $stateValue")
        }
        // Saved only after a branch has run; an unknown state throws first and leaves the old
        // state recorded.
        currentState = stateValue
    }

    fun setText(text: String) {
        Thread.flushQueue()
        myEditor.setText(text)
        val length = text.length
        // The caret moves to the end of the text; after "Paris", for example, it sits at offset 5.
        // Empty text skips this.
        if (length > 0) {
            myEditor.setSelection(myEditor.text?.length ?: 0)
        }
    }

    fun setVoiceEnabled(value: Boolean) {
        Thread.flushQueue()
        voiceEnabled = value
        myVoiceButton.visibility = if (value) VISIBLE else GONE
    }

    fun showError(message: String?) {
        Thread.flushQueue()
        myErrorMessage.text = message
        setState(ViewState.STATE_ERROR)
    }

    fun showHint(value: String?) {
        // The hint stays until the next edit or until a state change hides it.
        myHintSection.visibility = VISIBLE
        myHintSection.findViewById<TextView>(ViewIds.hint_text).text = value
    }

    // Each call builds a new adapter over the given list instead of updating the old one. The list
    // is wrapped, not copied, so the notify methods below report changes that the caller makes to
    // that same list.
    fun showItems(items: List<ItemFlags>) {
        Log2.logFormat("LocationSearchView", "showItems: count=%d", items.size)
        Thread.flushQueue()
        val source = ItemListSource(items)
        mySuggestionList.adapter = BannerAdapter(itemCallback, checkNotNull(controller), source).also {
            // When a row raises this event, a drag starts through the touch helper if one was set,
            // and the row is made active 100 ms later.
            it.itemListener = { holder ->
                touchHelper?.startDrag(holder)
                handler.postDelayed({ holder.setActive(true) }, 100)
            }
        }
        // Showing items does not change currentState, so the sections that setState manages keep
        // the visibility they had.
        mySuggestionsSection.visibility = VISIBLE
        mySeparator.visibility = VISIBLE
    }

    fun updateItemView(position: Int) {
        Log2.logFormat("LocationSearchView", "updateItemView: %d", position)
        Thread.flushQueue()
        mySuggestionList.adapter?.notifyItemChanged(position)
    }

    // Only tells the adapter about a move; the caller must already have reordered the list given
    // to showItems.
    fun swapItems(item1: Int, item2: Int) {
        Log2.logFormat("LocationSearchView", "swapItems: %d -> %d", item1, item2)
        mySuggestionList.adapter?.notifyItemMoved(item1, item2)
    }

    // Same notification as swapItems, with a flushQueue call before it and no log line.
    fun moveItem(fromAdapterPosition: Int, toAdapterPosition: Int) {
        Thread.flushQueue()
        mySuggestionList.adapter?.notifyItemMoved(fromAdapterPosition, toAdapterPosition)
    }

    // Like the moves, this reports a removal that must already have been applied to the list.
    fun removeItem(toRemove: Int) {
        Log2.logFormat("LocationSearchView", "removeItem: %d", toRemove)
        mySuggestionList.adapter?.notifyItemRemoved(toRemove)
    }

    fun showNoResults(message: String?) {
        Thread.flushQueue()
        myNoResultsMessage.text = message
        setState(ViewState.STATE_NO_RESULTS)
    }

    private fun showClearButton() {
        myVoiceButton.visibility = GONE
        myClearButton.visibility = VISIBLE
    }

    private fun updateVoiceAndClearButtons() {
        myVoiceButton.visibility = if (voiceEnabled) VISIBLE else GONE
        myClearButton.visibility = GONE
    }

    private fun showVoiceButton() {
        myVoiceButton.visibility = VISIBLE
        myClearButton.visibility = GONE
    }

    fun insertItem(position: Int) {
        // A negative position, such as -1, asks for a full refresh; 0 or above animates one
        // inserted row.
        if (position < 0) {
            mySuggestionList.adapter?.notifyDataSetChanged()
        } else {
            mySuggestionList.adapter?.notifyItemInserted(position)
        }
    }

    // Hands the adapter the very list that was passed to showItems.
    class ItemListSource(val list: List<ItemFlags>) : HasItems {
        override fun getItems(): List<ItemFlags> {
            return list
        }
    }

    // Clearing the text also dispatches an empty textChanged before the view returns to the
    // default state.
    fun reset() {
        Thread.flushQueue()
        hideKeyboard(true)
        myEditor.setText("")
        setState(ViewState.STATE_DEFAULT)
        // Needed because setState returns early when the state is already DEFAULT, and showItems
        // may still have left these two visible.
        mySuggestionsSection.visibility = GONE
        mySeparator.visibility = GONE
        updateVoiceAndClearButtons()
    }

    // Unlike reset, leaves the current state and the keyboard alone; only the text and the voice
    // and clear buttons change.
    private fun clearEditor() {
        myEditor.setText("")
        updateVoiceAndClearButtons()
    }

    private fun showSoftKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(myEditor, InputMethodManager.SHOW_IMPLICIT)
        // The flag is set as soon as the request is made to the input method manager.
        keyboardShown.set(true)
    }

    // Posted by showKeyboard; every request reuses this one instance.
    private val showKeyboardRunnable: Runnable = Runnable { showSoftKeyboard() }

    companion object
}
