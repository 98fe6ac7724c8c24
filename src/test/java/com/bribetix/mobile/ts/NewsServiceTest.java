/*
 * Checks the push-notice service against Robolectric's notification manager and Firebase
 * Messaging. sync creates the news channel and turns Firebase auto-init on or off to match whether
 * notices can show. A new token queues a topic subscription, and received messages post on the
 * news channel unless that channel is off.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.bribetix.mobile.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest {
  private Context context;
  private NotificationManager manager;

  /**
   * Firebase is started before each test because sync and the service both reach
   * FirebaseMessaging.getInstance().
   */
  @Before public void start() {
    AppHost.startFirebase();
    context = AppHost.context();
    manager = context.getSystemService(NotificationManager.class);
  }

  private NotificationChannel channel() {
    return manager.getNotificationChannel(context.getString(R.string.news_channel_id));
  }

  @Test public void syncMakesTheChannelAndAutoInitFollowsIt() {
    NewsService.sync(context);
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel().getImportance());
    assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());

    // Disabling notifications for the whole app turns auto-init off, and enabling them again turns
    // it back on at the next sync.
    shadowOf(manager).setNotificationsEnabled(false);
    NewsService.sync(context);
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    shadowOf(manager).setNotificationsEnabled(true);
    NewsService.sync(context);
    assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());

    // A channel set to IMPORTANCE_NONE also turns auto-init off while app notifications stay
    // enabled; the channel is registered again to apply the change.
    NotificationChannel off = channel();
    off.setImportance(NotificationManager.IMPORTANCE_NONE);
    manager.createNotificationChannel(off);
    NewsService.sync(context);
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
  }

  @Test public void aNewTokenSubscribesToTheTopic() throws Exception {
    Robolectric.buildService(NewsService.class).create().get().onNewToken("token");
    // The subscription shows up in the topic operation queue that Firebase keeps in its shared
    // preferences, which is polled until the topic appears.
    AppHost.await(() -> context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        .getString("topic_operation_queue", "").contains("bribetix-avisos"));
  }

  /**
   * Builds a notification-style message whose id joins title and body, so each call gets its own
   * id.
   */
  private static RemoteMessage message(String title, String body) {
    Bundle data = new Bundle();
    data.putString("gcm.n.e", "1");
    data.putString("gcm.n.title", title);
    data.putString("gcm.n.body", body);
    data.putString("google.message_id", "m-" + title + body);
    return new RemoteMessage(data);
  }

  @Test public void noticesPostOnTheNewsChannel() {
    NewsService.sync(context);
    NewsService service = Robolectric.buildService(NewsService.class).create().get();
    service.onMessageReceived(message("Festival", "Double loot tonight"));
    // A blank title still posts, but a blank title with a blank body posts nothing, so three
    // messages yield two notifications.
    service.onMessageReceived(message(" ", "Servers restart at noon"));
    service.onMessageReceived(message(" ", " "));

    assertEquals(2, shadowOf(manager).getAllNotifications().size());
    // Notifications are looked up with the message id as tag and the fixed id 7232.
    Notification first = shadowOf(manager).getNotification("m-FestivalDouble loot tonight", 7232);
    assertEquals(context.getString(R.string.news_channel_id), first.getChannelId());
    assertEquals("Festival", first.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(R.drawable.ic_news, first.getSmallIcon().getResId());
    assertEquals(context.getColor(R.color.news_gold), first.color);
    Notification untitled = shadowOf(manager).getNotification("m- Servers restart at noon", 7232);
    // A blank title falls back to the app's name.
    assertEquals("BribeTix Mobile", untitled.extras.getString(Notification.EXTRA_TITLE));
  }

  /**
   * Messages are dropped while the news channel's importance is NONE.
   */
  @Test public void nothingPostsWhileTheChannelIsOff() {
    NewsService.sync(context);
    NotificationChannel off = channel();
    off.setImportance(NotificationManager.IMPORTANCE_NONE);
    manager.createNotificationChannel(off);
    Robolectric.buildService(NewsService.class).create().get().onMessageReceived(message("Festival", "Tonight"));
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }
}
