/*
 * Posts the reminder under the receiver's NOTIFICATION_ID and a second notification under id 7,
 * then calls onReceive directly with a plain "cancel" intent instead of sending a broadcast.
 * Exactly one notification must remain afterwards, and none under the reminder's id.
 */
package yo.notification.rain

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Umbrella reminder (job 52): the cancel broadcast removes the reminder (id 32) and leaves other
 * notifications.
 */
@RunWith(RobolectricTestRunner::class)
class CancelNotificationReceiverTest {
    @Test
    fun removesOnlyTheReminder() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Built with channel id "test"; a small icon is set because a notification is built with
        // one.
        val notification = Notification.Builder(context, "test").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        manager.notify(CancelNotificationReceiver.NOTIFICATION_ID, notification)
        manager.notify(7, notification)
        CancelNotificationReceiver().onReceive(context, Intent("cancel"))
        val shadow = shadowOf(manager)
        assertEquals(1, shadow.size())
        assertEquals(null, shadow.getNotification(CancelNotificationReceiver.NOTIFICATION_ID))
    }
}
