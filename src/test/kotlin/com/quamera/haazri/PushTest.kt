/*
 * Checks the push path: a token given to PushService must come back to the page through the
 * bridge's fcmToken. Owner messages must all land on the owner channel, where a later message with
 * an earlier tag replaces that notice, so three messages tagged late, away, late leave the two
 * titles Late again and Away.
 */
package com.quamera.haazri

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Builds a data-only message with title, text and tag entries, sent from the same sender
     * address that Start's push action uses.
     */
    private fun message(title: String, tag: String) =
        RemoteMessage.Builder("owner@fcm.googleapis.com").addData("title", title).addData("text", "t").addData("tag", tag).build()

    @Test fun `a new token reaches the page and owner alerts stack by tag`() {
        Host.grantAll()
        val service = Robolectric.setupService(PushService::class.java)
        service.onNewToken("tok-1")
        assertEquals("tok-1", Host.bridge(Host.launch()).fcmToken())

        service.onMessageReceived(message("Late", "late"))
        service.onMessageReceived(message("Away", "away"))
        service.onMessageReceived(message("Late again", "late"))
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(setOf(Notices.CH_OWNER), shown.map { it.channelId }.toSet())
        assertEquals(setOf("Late again", "Away"), shown.map { it.extras.getString("android.title") }.toSet())
    }
}
