/*
 * Shows Firebase Cloud Messaging notices on the news channel, and only while that channel can
 * actually display them. sync creates the channel and switches Firebase auto-init on or off to
 * match the channel's state. onNewToken subscribes each new token to the fixed topic.
 * onMessageReceived checks the same enabled conditions again before posting, so incoming notices
 * are dropped whenever the user has turned news off.
 */
package com.bribetix.mobile.ts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bribetix.mobile.R;

public final class NewsService extends FirebaseMessagingService {
	private static final String TOPIC = "bribetix-avisos";

	static void sync(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		String channelId = context.getString(R.string.news_channel_id);
		// Creating a channel that already exists does not reset the importance the user chose, so
		// reading the channel back below reflects the user's setting.
		manager.createNotificationChannel(new NotificationChannel(channelId,
				PilotRouteService.tr("Novidades do BribeTix", "BribeTix news", "Novedades de BribeTix"),
				NotificationManager.IMPORTANCE_DEFAULT));
		NotificationChannel channel = manager.getNotificationChannel(channelId);
		boolean enabled = manager.areNotificationsEnabled()
				&& channel != null
				&& channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
		// Firebase auto-init follows whether the news channel can show anything.
		FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		if (messaging.isAutoInitEnabled() != enabled) {
			messaging.setAutoInitEnabled(enabled);
		}
	}

	@Override
	public void onNewToken(String token) {
		FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		RemoteMessage.Notification notice = message.getNotification();
		if (notice == null) return;
		String title = notice.getTitle();
		String body = notice.getBody();
		// A notice with a blank title but some body text is shown under the app name. A notice
		// with both title and body blank is ignored.
		if (title == null || title.trim().isEmpty()) {
			if (body == null || body.trim().isEmpty()) return;
			title = "BribeTix Mobile";
		}
		NotificationManager manager = getSystemService(NotificationManager.class);
		String channelId = getString(R.string.news_channel_id);
		NotificationChannel channel = manager.getNotificationChannel(channelId);
		if (!manager.areNotificationsEnabled()
				|| channel == null
				|| channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
			return;
		}

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch == null) return;
		// Request code 45 keeps this PendingIntent separate from the route service's codes 42 to
		// 44.
		PendingIntent tap = PendingIntent.getActivity(this, 45, launch, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder displayed = new Notification.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_news)
				.setColor(getColor(R.color.news_gold))
				.setContentTitle(title)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.setCategory(Notification.CATEGORY_EVENT);
		if (body != null) {
			displayed.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
		}

		// A sender tag replaces earlier notices with the same tag; otherwise the
		// message id keeps each notice separate.
		String tag = notice.getTag();
		// When neither a tag nor a message id is present, the tag is null, and all such notices
		// replace one another under id 7232.
		String sourceId = tag != null && !tag.isEmpty() ? tag : message.getMessageId();
		try {
			manager.notify(sourceId, 7232, displayed.build());
		} catch (SecurityException ignored) {
			// Permission may have been revoked; the notice is dropped.
		}
	}
}
