package livedata

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * MutableLiveData that may be set from any thread: on the main thread the value is set at once,
 * elsewhere it is posted to the main thread.
 */
open class AppLiveData<T> : MutableLiveData<T> {
    constructor() : super()
    constructor(value: T) : super(value)

    override fun setValue(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setValue(value)
        } else {
            postValue(value)
        }
    }
}
