/*
 * Asks the store for an in-app review in two asynchronous steps: requestReview fetches review
 * info, and once that task succeeds the flow is launched over the given activity. The manager is
 * the injected reviewManager when set, else a new one built from the application context on each
 * call. Both completions are logged, and a failed info request ends the chain.
 */
package app.review

import android.app.Activity
import app.config2.AppContextHolder
import app.config2.Log2
import app.rating.ReviewPrompt
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task

class ReviewPrompter : ReviewPrompt {
    override fun requestReview(activity: Activity) {
        val manager = reviewManager ?: ReviewManagerFactory.create(AppContextHolder.context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            onReviewRequestComplete(request, manager, activity, task)
        }
    }

    private fun onReviewRequestComplete(
        request: Task<ReviewInfo>,
        manager: ReviewManager,
        activity: Activity,
        it: Task<ReviewInfo>,
    ) {
        Log2.info("reviewFlow success=${request.isSuccessful}")
        // request.result is read only after this check, as a failed Task throws when its result is
        // asked for.
        if (!request.isSuccessful) return
        val reviewInfo = request.result
        val task = manager.launchReviewFlow(activity, reviewInfo)
        task.addOnCompleteListener { flowTask ->
            onReviewFlowComplete(flowTask)
        }
    }

    private fun onReviewFlowComplete(it: Task<Void>) {
        Log2.info("AppReview flow complete")
    }

    companion object {
        /**
         * The store's review manager; null: the Play store's own. A host without the Play store
         * hands in another (the start launcher: the Play library's FakeReviewManager).
         */
        @JvmStatic
        var reviewManager: ReviewManager? = null
    }
}
