/*
 * Coordinates one foreground service with the Link that owns it through two static fields:
 * instance, the running service, and target, the current owner. request sets target and starts the
 * service. onStartCommand promotes the service to the foreground, records instance and passes the
 * intent's action to target. ready(link) is true only while the service runs and that link still
 * owns it, and syncWake, refresh and transfer do nothing otherwise. release clears target and
 * stops the service. onDestroy reports to any remaining target through serviceFailed.
 */
package com.bribetix.mobile.ts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Foreground service that keeps route automation running, holds a bounded
 * wake lock while needed and shows the automation notification.
 */
public final class PilotRouteService extends Service {
	static final String CHANNEL = "bribetix-ts-route-pilot";
	private static final int ID = 7231;
	private static final String PAUSE = "com.bribetix.mobile.ts.PAUSE_ROUTE";
	private static final String PAUSE_ALL = "com.bribetix.mobile.ts.PAUSE_AUTOMATION";
	private PowerManager.WakeLock lock;
	/**
	 * Elapsed-realtime time after which the held lock is renewed; it is reset to 0 when the lock
	 * is released.
	 */
	private long renewAt;
	private static PilotRouteService instance;
	private static PilotRouteActivity.Link target;

	static void syncWake(PilotRouteActivity.Link link) {
		if (!ready(link)) return;
		if (!link.needsWake()) {
			if (instance.lock != null && instance.lock.isHeld()) instance.lock.release();
			instance.renewAt = 0L;
			return;
		}

		// Renew the timed lock a minute before it would expire.
		long now = SystemClock.elapsedRealtime();
		if (instance.lock == null) {
			instance.lock = instance.getSystemService(PowerManager.class)
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BribeTix:TsRoute");
			// The lock is not reference-counted, so repeated acquire calls only extend the timeout
			// and a single release frees it.
			instance.lock.setReferenceCounted(false);
		}
		if (!instance.lock.isHeld() || now >= instance.renewAt) {
			// Each acquire lasts 10 minutes and renewal is due after 9 minutes. For example, an
			// acquire at 1,000,000 ms sets renewAt to 1,540,000, while the lock would lapse at
			// 1,600,000. Renewal only happens if syncWake is called again within that window.
			instance.lock.acquire(600_000L);
			instance.renewAt = now + 540_000L;
		}
	}

	static String tr(String pt, String en, String es) {
		// Only the language code is compared, so every language other than pt or es falls back to
		// English.
		String code = Locale.getDefault().getLanguage();
		if ("pt".equals(code)) return pt;
		if ("es".equals(code)) return es;
		return en;
	}

	/**
	 * Hands ownership to next only if source owns the running service. The service keeps running
	 * throughout.
	 */
	static boolean transfer(PilotRouteActivity.Link source, PilotRouteActivity.Link next) {
		if (!ready(source)) return false;
		target = next;
		return true;
	}

	static boolean ready(PilotRouteActivity.Link link) {
		return instance != null && target == link;
	}

	static boolean notificationsEnabled(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL,
				tr("Automação do jogo", "Game automation", "Automatización del juego"),
				NotificationManager.IMPORTANCE_LOW));
		return manager.areNotificationsEnabled()
				&& manager.getNotificationChannel(CHANNEL).getImportance()
						!= NotificationManager.IMPORTANCE_NONE;
	}

	static void request(Context context, PilotRouteActivity.Link link) {
		// target is set before the start so onStartCommand finds the owner. If target is cleared
		// before that, the service promotes itself and then stops.
		target = link;
		context.startForegroundService(
				new Intent(context, PilotRouteService.class));
	}

	static void release(Context context, PilotRouteActivity.Link link) {
		// A link that no longer owns the service cannot stop it.
		if (target != link) return;
		target = null;
		context.stopService(new Intent(context, PilotRouteService.class));
	}

	static void refresh(PilotRouteActivity.Link link) {
		if (ready(link)) {
			instance.getSystemService(NotificationManager.class)
					.notify(ID, instance.notice());
		}
	}

	/**
	 * The body text is chosen from the route state first: walking, waiting for the screen lock,
	 * paused while holding the session, or ended. Full automation then overrides it with
	 * reconnecting, idle or active. At most one group of actions is added, and the first matching
	 * case wins.
	 */
	private Notification notice() {
		boolean automation = target != null
				&& (target.watching || target.core.engaged());
		String body = automation
				? (target.core.running()
						? tr("Percorrendo a rota salva.",
								"Walking your saved route.",
								"Recorriendo tu ruta guardada.")
						: tr("A rota continua ao bloquear a tela.",
								"Your route continues when you lock the screen.",
								"Tu ruta continúa al bloquear la pantalla."))
				: (target != null && target.core.holdingSession()
						? tr("Rota pausada. O jogo continua em segundo plano.",
								"Route paused. The game is still running in the background.",
								"Ruta en pausa. El juego sigue en segundo plano.")
						: tr("Caminhada encerrada.", "Walk ended.", "Caminata finalizada."));
		boolean fullAutomation = target != null && target.fullAutomation;
		// Full automation replaces the route text with its own state.
		if (fullAutomation && target.recovering())
			body = tr("Reconectando ao jogo.", "Reconnecting to the game.", "Reconectando al juego.");
		else if (fullAutomation && target.idleSession)
			body = tr("Automação pausada. O jogo continua em segundo plano.",
					"Automation paused. The game is still running in the background.",
					"Automatización en pausa. El juego sigue en segundo plano.");
		else if (fullAutomation)
			body = tr("Suas regras de automação estão ativas.",
					"Your automation rules are active.",
					"Tus reglas de automatización están activas.");
		int flags = PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE;
		// Request codes 42, 43 and 44 keep the route pause, launch and full pause PendingIntents
		// separate. Both the route pause and stop-background buttons reuse this same pause intent.
		PendingIntent pause = PendingIntent.getService(this, 42,
				new Intent(this, PilotRouteService.class).setAction(PAUSE), flags);
		PendingIntent pauseAll = PendingIntent.getService(this, 44,
				new Intent(this, PilotRouteService.class).setAction(PAUSE_ALL), flags);

		Notification.Builder notice = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(fullAutomation
						? tr("Automação", "Automation", "Automatización")
						: tr("Navegação", "Navigation", "Navegación"))
				.setContentText(body)
				.setOnlyAlertOnce(true)
				.setOngoing(true);
		if (fullAutomation && target.recovering()) {
			notice.addAction(new Notification.Action.Builder(null,
					tr("Pausar automação", "Pause automation", "Pausar automatización"),
					pauseAll).build());
		} else if (target != null && (target.core.holdingSession() || target.idleSession)) {
			notice.addAction(new Notification.Action.Builder(null,
					tr("Parar em segundo plano", "Stop background activity",
							"Detener en segundo plano"), pause).build());
		} else if (fullAutomation && automation) {
			// Offer the route pause and the full automation pause from the notification.
			if (target.liveNavigation)
				notice.addAction(new Notification.Action.Builder(null,
						tr("Pausar rota", "Pause route", "Pausar ruta"), pause).build());
			notice.addAction(new Notification.Action.Builder(null,
					tr("Pausar automação", "Pause automation", "Pausar automatización"),
					pauseAll).build());
		} else if (automation) {
			notice.addAction(new Notification.Action.Builder(null,
					tr("Pausar rota", "Pause route", "Pausar ruta"), pause).build());
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			notice.setContentIntent(PendingIntent.getActivity(
					this, 43, launch, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE));
		}
		return notice.build();
	}

	@Override public int onStartCommand(Intent intent, int flags, int start) {
		try {
			// A service started with startForegroundService must promote itself, so this runs even
			// when there is no target and the service is about to stop.
			startForeground(ID, notice());
			if (target == null) {
				stopSelf();
				return START_NOT_STICKY;
			}
			// instance is recorded only once an owner exists, so ready stays false for a service
			// that stops right away.
			instance = this;
			if (intent != null && PAUSE_ALL.equals(intent.getAction())) {
				target.pauseLive(true);
			} else if (intent != null && PAUSE.equals(intent.getAction())) {
				target.pause();
			} else {
				target.serviceStarted();
			}
		} catch (RuntimeException error) {
			// Any runtime failure is reported to the current owner, and the service stops so it
			// does not linger without a working notification.
			PilotRouteActivity.Link failed = target;
			if (failed != null) failed.serviceFailed();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onDestroy() {
		// Only the registered instance clears the shared state and reports to the owner; a stale
		// instance being destroyed leaves them alone.
		if (instance == this) {
			instance = null;
			PilotRouteActivity.Link failed = target;
			if (failed != null) failed.serviceFailed();
		}
		if (lock != null && lock.isHeld()) lock.release();
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
