/*
 * Saves each new messaging token and turns every incoming message into an owner alert through
 * Notices.ownerAlert.
 */
package com.quamera.haazri

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM: keeps the current token for the page and shows the owner alerts pushed to this device. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Store.setFcmToken(this, token)

    /** Title, text and tag come from the data, else from the notification part. */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val note = message.notification
        // For example, a message with no data and only a notification body of "Late" gets the app
        // name as title, "Late" as text and an empty tag.
        Notices.ownerAlert(
            this,
            data["title"] ?: note?.title ?: getString(R.string.app_name),
            data["text"] ?: note?.body ?: "",
            data["tag"] ?: note?.tag ?: "",
        )
    }
}
