/*
 * Checks that the app's Firebase messaging service, run under Robolectric and given a hand-built
 * RemoteMessage, posts a notification only when the data payload has all three of id, type and
 * description. The helper receber turns key/value pairs into that message, delivers it, and
 * returns the application's NotificationManager so the tests can count and inspect what was
 * posted.
 */
package com.example.androidstarter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firebase's servers can't be had: the test hands the service the RemoteMessage as they would. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    static NotificationManager receber(String... chavesValores) {
        Bundle b = new Bundle();
        // Arguments alternate key, value: ("id", "7", "type", "os") stores id=7 at i=0 and type=os
        // at i=2; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < chavesValores.length; i += 2) b.putString(chavesValores[i], chavesValores[i + 1]);
        // setupService runs the service's lifecycle first, so any state it sets up in onCreate
        // exists before the message arrives.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dataMessagePostsANotificationThatOpensMain() {
        NotificationManager nm = receber("id", "7", "type", "os", "description", "OS 7 aberta");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.notification_channel_id), n.getChannelId());
        // Besides the id matching, the channel must actually have been registered with the
        // manager, or getNotificationChannel returns null.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("OS 7 aberta", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(c.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        // The content intent is a PendingIntent; getSavedIntent recovers the Intent it wraps so
        // its target component can be checked.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
    }

    @Test
    public void messageMissingAKeyPostsNone() {
        // Only the first manager is kept: every call reads the same application's
        // NotificationManager, so the zero count covers all three messages.
        NotificationManager nm = receber("type", "os", "description", "sem id");
        receber("id", "7", "description", "sem tipo");
        receber("id", "7", "type", "os");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
