/*
 * Loops one ambient track chosen by the page. select starts the service with the track, or stops
 * it for null; a new track replaces the playing one. A service may only be started while the app
 * is on screen, so a track chosen while hidden waits for GameActivity.onStart to select it again.
 */
package com.bribetix.mobile.ts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.bribetix.mobile.R;

public final class AmbientPlaybackService extends Service {
  private static final String TRACK = "track";
  private MediaPlayer player;
  private String playing;

  static void select(Context context, String track, boolean visible) {
    Intent intent = new Intent(context, AmbientPlaybackService.class);
    if (track == null) context.stopService(intent);
    else if (visible) context.startService(intent.putExtra(TRACK, track));
  }

  @Override public int onStartCommand(Intent intent, int flags, int start) {
    String track = intent == null ? null : intent.getStringExtra(TRACK);
    if (track == null || track.equals(playing)) return START_NOT_STICKY;
    release();
    player = MediaPlayer.create(this, "cave".equals(track) ? R.raw.cave : R.raw.forest);
    if (player == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    playing = track;
    player.setLooping(true);
    player.start();
    return START_NOT_STICKY;
  }

  private void release() {
    if (player != null) player.release();
    player = null;
    playing = null;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onDestroy() {
    release();
    super.onDestroy();
  }
}
