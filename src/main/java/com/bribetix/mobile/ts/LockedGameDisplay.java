/*
 * Moves a measured WebView out of its parent into a Presentation shown on a private virtual
 * display, then later puts it back in the same parent slot with its old layout params. The private
 * constructor records the parent, index and layout params before anything moves. attach then runs
 * open, which builds the image reader, virtual display and window and moves the view only as its
 * last step. Any RuntimeException from open is unwound through restore. The finished flag makes
 * restore run at most once, and it also silences the frame listener and the dismiss callback.
 */
package com.bribetix.mobile.ts;

import android.app.Presentation;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Moves the game WebView into a hidden virtual display and puts it back
 * in its original place on restore.
 */
final class LockedGameDisplay {
	private final WebView game;
	private final ViewGroup original;
	private final int index;
	private final ViewGroup.LayoutParams originalLayout;
	private final Handler main = new Handler(Looper.getMainLooper());
	private ImageReader reader;
	private VirtualDisplay display;
	private Presentation window;
	private FrameLayout host;
	private boolean finished;

	private LockedGameDisplay(WebView game) {
		this.game = game;
		original = (ViewGroup) game.getParent();
		index = original.indexOfChild(game);
		originalLayout = game.getLayoutParams();
	}

	static LockedGameDisplay attach(WebView game, Runnable onExit) {
		// Returns null instead of throwing when the view has no ViewGroup parent or has not been
		// laid out yet, because the virtual display takes its size from the view.
		if (!(game.getParent() instanceof ViewGroup) || game.getWidth() < 1 || game.getHeight() < 1) {
			return null;
		}
		LockedGameDisplay cage = new LockedGameDisplay(game);
		try {
			cage.open(onExit);
			return cage;
		} catch (RuntimeException error) {
			// restore can handle a partly opened instance: each resource field is null-checked,
			// and the view is re-added only if it is no longer in a parent.
			cage.restore();
			return null;
		}
	}

	/**
	 * The view is detached last, so a failure while creating the reader, display or window leaves
	 * it where it was. The display keeps the view's full size, for example 1080×2220, while the
	 * reader is at most 96×96 because no frame is ever inspected.
	 */
	private void open(Runnable onExit) {
		Context application = game.getContext().getApplicationContext();
		int width = game.getWidth();
		int height = game.getHeight();
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();

		// A small reader backs the display; each frame is discarded as it arrives.
		reader = ImageReader.newInstance(
				Math.min(width, 96), Math.min(height, 96), PixelFormat.RGBA_8888, 2);
		// Taking and closing each frame keeps the reader's two-image queue from filling. Once
		// finished is set, frames are no longer taken.
		reader.setOnImageAvailableListener(imageReader -> {
			if (!finished) {
				Image frame = imageReader.acquireLatestImage();
				if (frame != null) frame.close();
			}
		}, main);

		DisplayManager displays = application.getSystemService(DisplayManager.class);
		display = displays.createVirtualDisplay(
				"BribeTix automation", width, height, metrics.densityDpi, reader.getSurface(),
				DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
						| DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
		if (display == null) {
			throw new IllegalStateException("Display unavailable");
		}

		window = new Presentation(application, display.getDisplay());
		window.setCancelable(false);
		// A dismissal not caused by restore, such as the system closing the window, is reported
		// through onExit. restore sets finished before it dismisses, so its own dismissal stays
		// silent.
		window.setOnDismissListener(ignored -> {
			if (!finished) onExit.run();
		});
		Window frame = window.getWindow();
		frame.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		frame.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		host = new FrameLayout(window.getContext());
		window.setContentView(host);
		window.show();
		// The window size is set after show so that the window fills the whole virtual display.
		frame.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		original.removeView(game);
		host.addView(game, new FrameLayout.LayoutParams(width, height));
	}

	void restore() {
		if (finished) return;
		finished = true;
		try {
			if (game.getParent() == host && host != null) host.removeView(game);
			if (game.getParent() == null) {
				// The saved index is clamped in case the parent lost children in the meantime. For
				// example, index 3 with only 2 children now present inserts the view at 2.
				original.addView(game, Math.min(index, original.getChildCount()), originalLayout);
			}
		} finally {
			// The nested finally blocks make sure the display and reader are still released even
			// if removing or re-adding the view, or dismissing the window, throws.
			try {
				if (window != null) window.dismiss();
			} finally {
				if (display != null) display.release();
				if (reader != null) reader.close();
			}
		}
	}
}
