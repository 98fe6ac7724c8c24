/*
 * Hosts the game page in a full-screen WebView and keeps it running. On creation it fetches the
 * release policy on a worker thread; if the installed versionCode is below the required minimum it
 * shows an upgrade dialog, otherwise it opens the page. A StartupRetry drives both the policy
 * fetch and the page start, and every async result is dropped unless its task is still current.
 * Requests to the official origin are intercepted to serve cached graphics, answer a network-trace
 * window, and open a message channel for ambient music. Teardown goes through closeWeb, and the
 * closed flag stops late callbacks from running after destruction.
 */
package com.bribetix.mobile.ts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class GameActivity extends Activity {
  /**
   * Group 1 is an asset set id of 1 to 64 lowercase letters, digits or dashes; group 2 must be one
   * of the three asset file names, and nothing may follow.
   */
  private static final Pattern THING =
      Pattern.compile("^/things/([a-z0-9-]{1,64})/(Tibia\\.(?:spr|dat|otfi))$");
  /**
   * Six threads run release-policy fetches; graphics downloads run one at a time on their own
   * executor.
   */
  private final ExecutorService worker = Executors.newFixedThreadPool(6);
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();
  /**
   * Set with compareAndSet so a second menu tap cannot start another download while one is
   * running.
   */
  private final AtomicBoolean downloading = new AtomicBoolean();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final WalkDeadline walkDeadline = new WalkDeadline(main);
  private final StartupRetry retry = new StartupRetry((delay, task) -> main.postDelayed(task, delay));
  /**
   * Volatile because download and worker threads read it to stop early once onDestroy has run.
   */
  private volatile boolean closed;
  private boolean visible;
  /**
   * previousProgress holds the page progress seen at the last retry tick; pageAttempt is the
   * attempt number the retry last reported for the page start.
   */
  private int version, previousProgress, pageAttempt;
  private PilotNetwork.Release release;
  private String selectedMusic, musicHandshake;
  private WebMessagePort musicPort;
  private WebView web;
  private FrameLayout frame;
  private AlertDialog gate;
  private AssetRepository graphics;
  private AndroidNetworkTrace networkTrace;

  /**
   * Cancels any pending walk deadline and resumes the selected ambient track now that the activity
   * is on screen again.
   */
  @Override protected void onStart() { super.onStart(); walkDeadline.cancel(); visible = true; if (selectedMusic != null) AmbientPlaybackService.select(this, selectedMusic, true); }
  @Override protected void onStop() { visible = false; super.onStop(); }

  /**
   * Hook for subclasses that serve some official requests themselves; a non-null response here
   * wins over every built-in route below.
   */
  protected WebResourceResponse interceptPilot(WebView view, WebResourceRequest request) { return null; }
  protected void pilotDocumentReset() {}
  /**
   * True only for the live WebView while it shows a page on the official origin.
   */
  protected boolean currentPilotPage(WebView source) { return source != null && source == web && source.getUrl() != null && official(Uri.parse(source.getUrl())); }

  /**
   * Closes the channel and clears the handshake before selecting no music, so any later message on
   * the old port fails the musicPort check.
   */
  private void resetMusic() {
    walkDeadline.cancel();
    if (musicPort != null) musicPort.close();
    musicPort = null;
    musicHandshake = null;
    selectedMusic = null;
    AmbientPlaybackService.select(this, null, visible);
  }

  /**
   * Ignores other WebViews, pages not on the official origin, and a repeated handshake id, so a
   * page that asks twice with the same id keeps its existing channel.
   */
  private void connectMusic(WebView source, String id) {
    if (source != web || id.equals(musicHandshake) || source.getUrl() == null || !official(Uri.parse(source.getUrl()))) return;
    resetMusic();
    // Port 0 stays in the app; port 1 is sent to the page together with the handshake id as the
    // message data.
    WebMessagePort[] ports = source.createWebMessageChannel();
    musicPort = ports[0];
    musicHandshake = id;
    musicPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort port, WebMessage message) {
        // Messages from a WebView or port that has since been replaced are dropped.
        if (source != web || musicPort != port) return;
        String command = message.getData();
        if (command != null && command.startsWith("walk:")) {
          walkDeadline.receive(command, port);
          return;
        }
        // Only the commands off, forest and cave are accepted; off maps to null, which stops
        // playback.
        if (!"off".equals(command) && !"forest".equals(command) && !"cave".equals(command)) return;
        selectedMusic = "off".equals(command) ? null : command;
        AmbientPlaybackService.select(GameActivity.this, selectedMusic, visible);
      }
    });
    // The target origin limits delivery of the port to a document on the official origin.
    source.postWebMessage(new WebMessage(id, new WebMessagePort[] {ports[1]}), Uri.parse("https://game.example"));
  }

  /**
   * Returns the Portuguese or Spanish text when the device language is pt or es, and English for
   * every other language.
   */
  private String tr(String pt, String en, String es) {
    String language = Locale.getDefault().getLanguage();
    return language.equals("pt") ? pt : language.equals("es") ? es : en;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.rgb(15, 23, 24));
    setContentView(frame);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // The versionCode is compared later with the policy minimum, and graphics are cached under the
    // no-backup files directory; a failure here stops the activity.
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      graphics = new AssetRepository(getNoBackupFilesDir());
    } catch (Exception e) {
      throw new IllegalStateException("Android pilot initialization", e);
    }
    // Network tracing is enabled only for this package name.
    if ("com.bribetix.mobile.ts".equals(getPackageName())) {
      networkTrace = new AndroidNetworkTrace(getSystemService(ConnectivityManager.class), main);
    }
    checkRelease();
  }

  /**
   * Replaces whatever the frame shows with a centred spinner.
   */
  private void loading() {
    frame.removeAllViews();
    ProgressBar progress = new ProgressBar(this);
    frame.addView(progress, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  /**
   * Clears the web field before destroying the view, so callbacks that compare their view with web
   * treat the old page as stale.
   */
  private void closeWeb() {
    if (web == null) return;
    pilotDocumentReset();
    resetMusic();
    WebView page = web;
    web = null;
    frame.removeView(page);
    page.destroy();
  }

  private NetworkCapabilities networkCapabilities() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    return manager.getNetworkCapabilities(manager.getActiveNetwork());
  }

  /**
   * Needs the internet capability and rejects a network still behind a captive portal.
   */
  private boolean networkAvailable() {
    NetworkCapabilities capabilities = networkCapabilities();
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
  }

  /**
   * Restarts the whole flow: dismisses any dialog, drops the page, and polls the release policy
   * with a 2000 ms interval.
   */
  private void checkRelease() {
    if (closed) return;
    if (gate != null) {
      gate.dismiss();
      gate = null;
    }
    closeWeb();
    loading();
    // A fetch that throws is ignored, so the retry either fires another attempt or ends in
    // connectionFailed.
    retry.begin(this::networkAvailable, (attempt, task) -> worker.execute(() -> {
      try {
        PilotNetwork.Release policy = PilotNetwork.policy();
        runOnUiThread(() -> {
          // Skips results that arrive after the activity closed or after a newer attempt replaced
          // this task.
          if (!closed && retry.current(task)) {
            retry.stop();
            release = policy;
            if (version < policy.minimum) showUpgrade();
            else startPage();
          }
        });
      } catch (Exception ignored) {
      }
    }), offline -> connectionFailed(offline), StartupRetry.INTERVAL);
  }

  /**
   * -1 never equals a real progress value, so the first tick only records progress unless the
   * WebView is missing.
   */
  private void startPage() {
    previousProgress = -1;
    retry.begin(this::networkAvailable, (attempt, task) -> {
      pageAttempt = attempt;
      // Every 15 s the page is rebuilt if no WebView exists or progress has not moved; for example
      // 40 at one tick and 40 again at the next counts as a stall and triggers a reload.
      if (web == null || web.getProgress() == previousProgress) {
        closeWeb();
        openGame(task);
      }
      previousProgress = web.getProgress();
    }, offline -> connectionFailed(offline), 15_000);
  }

  /**
   * Shows the no-internet message when the retry reported offline or the active network is not
   * validated; otherwise the service is treated as unavailable.
   */
  private void connectionFailed(boolean offline) {
    NetworkCapabilities capabilities = networkCapabilities();
    boolean noInternet = offline || capabilities == null
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    closeWeb();
    frame.removeAllViews();
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setPositiveButton(tr("Tentar novamente", "Try again", "Volver a intentar"),
            (dialog, which) -> checkRelease());
    if (noInternet) {
      builder.setTitle(tr("Sem internet", "No internet connection", "Sin conexión a internet"))
          .setMessage(tr("Conecte-se ao Wi-Fi ou ative os dados móveis para jogar.",
              "Connect to Wi-Fi or turn on mobile data to play.",
              "Conéctate a una red Wi-Fi o activa los datos móviles para jugar."));
    } else {
      builder
          .setTitle(tr("BribeTix indisponível", "BribeTix is unavailable", "BribeTix no está disponible"))
          .setMessage(tr("Não foi possível conectar ao BribeTix. Tente novamente mais tarde. Se o problema continuar, você pode baixar o aplicativo de novo no nosso site.",
              "We couldn’t connect to BribeTix. Try again later. If the problem continues, you can download the app again from our website.",
              "No se pudo conectar con BribeTix. Inténtalo más tarde. Si el problema continúa, puedes volver a descargar la aplicación desde nuestro sitio."))
          .setNeutralButton(tr("Baixar aplicativo", "Download app", "Descargar aplicación"), null);
    }
    // Not cancelable, so the user must retry or exit.
    gate = builder.setNegativeButton(tr("Sair", "Exit", "Salir"), (dialog, which) -> finish())
        .setCancelable(false)
        .show();
    // Setting the listener directly on the button replaces the dialog's own dismiss handling, so
    // the dialog stays open after the download page is launched.
    if (!noInternet) {
      gate.getButton(AlertDialog.BUTTON_NEUTRAL)
          .setOnClickListener(view -> external(Uri.parse("https://game.example/client.apk")));
    }
  }

  private void showUpgrade() {
    gate = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(tr("Atualização obrigatória", "Update required", "Actualización obligatoria"))
        .setMessage(tr("Atualize o aplicativo para continuar jogando. Seus gráficos e configurações serão preservados.",
            "Update the app to keep playing. Your graphics and settings will be kept.",
            "Actualiza la aplicación para seguir jugando. Se conservarán tus gráficos y ajustes."))
        .setPositiveButton(tr("Atualizar aplicativo", "Update app", "Actualizar aplicación"), null)
        .setNegativeButton(tr("Verificar novamente", "Check again", "Volver a comprobar"),
            (dialog, which) -> checkRelease())
        .show();
    // Same technique: opening the download link leaves the required-update dialog on screen.
    gate.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> external(Uri.parse(release.download())));
  }

  /**
   * Accepts only https on the exact game host with the default port and no user info, so
   * look-alike ports or credential-carrying URLs do not count as official.
   */
  private boolean official(Uri uri) {
    return "https".equals(uri.getScheme()) && "game.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
  }

  /**
   * Non-https links are ignored; when no browser can handle the intent a toast is shown instead.
   */
  private void external(Uri uri) {
    if (!"https".equals(uri.getScheme())) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, tr("Navegador indisponível", "Browser unavailable", "Navegador no disponible"),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * startup is the retry task token; every callback below compares it with the current task so
   * events from an abandoned attempt do nothing.
   */
  private void openGame(int startup) {
    loading();
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    // Until the app element has been seen once, the page loads without the login fragment.
    final boolean firstLaunch = !preferences.getBoolean("openedClient", false);
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(15, 23, 24));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // Appends the app marker and versionCode to the default user agent.
    settings.setUserAgentString(settings.getUserAgentString() + " BribeTixMobile/" + version);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are left to the WebView.
        if (!request.isForMainFrame()) return false;
        Uri uri = request.getUrl();
        if (official(uri)) {
          // The update-check path re-runs checkRelease on the UI thread instead of navigating.
          if ("/android/check-update".equals(uri.getPath())) {
            frame.post(GameActivity.this::checkRelease);
            return true;
          }
          if (uri.getPath() != null && (uri.getPath().matches("/android/bribetix-mobile-[0-9]+\\.apk")
              || "/client.apk".equals(uri.getPath()))) {
            external(uri);
            return true;
          }
          return false;
        }
        // Foreign links open in the browser only after a user gesture; script-driven foreign
        // navigations are just blocked.
        if (request.hasGesture()) external(uri);
        return true; // main-frame navigation never leaves the game origin inside the WebView
      }

      // Readiness needs the root path of the official origin and a DOM element with id app; only
      // then does the retry stop and the view become visible.
      private void checkPage(WebView view, String address) {
        Uri uri = Uri.parse(address);
        if (!retry.current(startup) || view != web || !official(uri)
            || !"/".equals(uri.getPath())) return;
        view.evaluateJavascript("!!document.getElementById('app')", result -> {
          if (view == web && retry.current(startup) && "true".equals(result)) {
            retry.stop();
            view.setVisibility(View.VISIBLE);
            if (firstLaunch) preferences.edit().putBoolean("openedClient", true).apply();
          }
        });
      }
      @Override public void onPageCommitVisible(WebView view, String address) { checkPage(view, address); }
      @Override public void onPageFinished(WebView view, String address) { checkPage(view, address); }

      // Posted to the main thread and checked again there, because the page or retry task may
      // change before the post runs.
      private void navigationFailed(WebView view, WebResourceRequest request) {
        if (!request.isForMainFrame() || view != web || !retry.current(startup)) return;
        main.post(() -> {
          if (view != web || !retry.current(startup)) return;
          closeWeb();
          // Before the last attempt and while online, the page is dropped and a spinner shown; web
          // is now null, so the next startPage tick reopens it. Otherwise retrying ends and the
          // failure dialog appears.
          if (pageAttempt != StartupRetry.LAST && networkAvailable()) loading();
          else {
            retry.stop();
            connectionFailed(!networkAvailable());
          }
        });
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { navigationFailed(view, request); }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { navigationFailed(view, request); }

      // Each new document resets the channel and hooks, so a page must request the ambient port
      // again after navigating.
      @Override public void onPageStarted(WebView view, String address, Bitmap icon) {
        if (view == web) {
          pilotDocumentReset();
          resetMusic();
        }
        Uri uri = Uri.parse(address);
        // Also checked here because loads started by loadUrl do not pass through
        // shouldOverrideUrlLoading.
        if (official(uri) && "/android/check-update".equals(uri.getPath())) {
          view.stopLoading();
          frame.post(GameActivity.this::checkRelease);
        }
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Only GET and HEAD requests to the official origin are handled here; everything else goes
        // to the network.
        if (!official(uri) || (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod()))) {
          return null;
        }
        WebResourceResponse pilotResponse = interceptPilot(view, request);
        if (pilotResponse != null) return pilotResponse;
        // Answers 204 with no body either way; when a header holds a 36-character lowercase
        // hex-and-dash id, the channel is set up on the main thread.
        if ("/android/ambient-port".equals(uri.getPath()) && !request.isForMainFrame()
            && "GET".equals(request.getMethod())) {
          for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            if ("X-BribeTix-Ambient".equalsIgnoreCase(header.getKey())
                && header.getValue().matches("[a-f0-9-]{36}")) {
              String handshake = header.getValue();
              main.post(() -> connectMusic(view, handshake));
              break;
            }
          }
          return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
              Collections.singletonMap("Cache-Control", "no-store"),
              new ByteArrayInputStream(new byte[0]));
        }
        // Available only when tracing was enabled in onCreate and the request carries the window
        // header set to 1.
        if (networkTrace != null && "/android/network-window".equals(uri.getPath())
            && "GET".equals(request.getMethod()) && !request.isForMainFrame()
            && request.getRequestHeaders().entrySet().stream().anyMatch(header -> "X-BribeTix-Network-Window"
                .equalsIgnoreCase(header.getKey()) && "1".equals(header.getValue()))) {
          // A missing or non-numeric start or end makes parseLong throw NumberFormatException, an
          // IllegalArgumentException, which becomes a 400.
          try {
            byte[] payload = networkTrace.window(Long.parseLong(uri.getQueryParameter("start")),
                Long.parseLong(uri.getQueryParameter("end"))).toString().getBytes(StandardCharsets.UTF_8);
            return new WebResourceResponse("application/json", "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(payload));
          } catch (IllegalArgumentException | JSONException reason) {
            return new WebResourceResponse("text/plain", "UTF-8", 400, "Bad Request",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
          }
        }
        Matcher match = THING.matcher(uri.getPath() == null ? "" : uri.getPath());
        // Paths outside the asset pattern fall through to the network.
        if (!match.matches()) return null;
        try {
          String range = null;
          for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            // A standard Range header hands the request back to the network; the custom asset
            // range header is forwarded to the repository instead.
            if ("Range".equalsIgnoreCase(header.getKey())) return null;
            if ("X-BribeTix-Asset-Range".equalsIgnoreCase(header.getKey())) {
              range = header.getValue();
            }
          }
          return graphics.response(match.group(1), match.group(2), request.getMethod(), range);
        } catch (Exception failure) {
          Log.w("BribeTixGraphics", "Asset read failed: " + failure.getClass().getSimpleName());
        }
        // A read failure returns 503 rather than falling through, so a failed asset is not fetched
        // from the network.
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Graphics unavailable",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
      }

      // Returning true tells the system the loss was handled, so the process survives; the live
      // page is then rebuilt from the release check.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == web) {
          closeWeb();
          frame.post(GameActivity.this::checkRelease);
        }
        return true;
      }
    });
    // Stays invisible until checkPage confirms the app element exists.
    web.setVisibility(View.INVISIBLE);
    frame.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    String fragment = firstLaunch ? "" : "#login";
    web.loadUrl("https://game.example/" + fragment);
  }

  private boolean wifi() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
  }

  /**
   * Requires Wi-Fi and a loaded release, whose assets value selects the set to download.
   */
  private void downloadGraphics() {
    if (!wifi()) {
      Toast.makeText(this, tr("Conecte ao Wi-Fi para baixar todos os gráficos.",
          "Connect to Wi-Fi to download all graphics.",
          "Conéctate a Wi-Fi para descargar todos los gráficos."), Toast.LENGTH_LONG).show();
      return;
    }
    if (release == null || !downloading.compareAndSet(false, true)) return;
    final String assets = release.assets;
    final AtomicBoolean paused = new AtomicBoolean();
    final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    final AlertDialog progressDialog = new AlertDialog.Builder(this)
        .setTitle(tr("Gráficos no aparelho", "Graphics on device", "Gráficos en el dispositivo"))
        .setMessage(tr("Baixando por Wi-Fi…", "Downloading on Wi-Fi…", "Descargando por Wi-Fi…"))
        .setView(progress)
        .setCancelable(false)
        .setNegativeButton(tr("Pausar", "Pause", "Pausar"), (dialog, which) -> paused.set(true))
        .show();
    downloads.execute(() -> {
      String result;
      try {
        // A one-element array lets the lambda update the last refresh time.
        long[] lastUiUpdate = new long[1];
        // Returning false from the callback stops the download; complete tells whether everything
        // arrived or it was halted early.
        final boolean complete = graphics.downloadAll(assets, (downloaded, total) -> {
          if (paused.get() || closed) return false;
          long now = SystemClock.elapsedRealtime();
          // The UI refreshes at most every 350 ms, plus once on the final chunk; for example 30 MB
          // of 120 MB gives 30*100/120 = 25 percent.
          if (downloaded == total || now - lastUiUpdate[0] > 350) {
            if (!wifi()) return false; // stop as soon as Wi-Fi is no longer the active transport
            lastUiUpdate[0] = now;
            runOnUiThread(() -> {
              if (!closed && progressDialog.isShowing()) {
                progress.setProgress((int) (downloaded * 100 / total));
                progressDialog.setMessage(
                    Formatter.formatShortFileSize(this, downloaded) + " / "
                        + Formatter.formatShortFileSize(this, total));
              }
            });
          }
          return true;
        });
        result = complete
            ? tr("Gráficos disponíveis no aparelho.", "Graphics ready on device.", "Gráficos disponibles en el dispositivo.")
            : tr("Download pausado.", "Download paused.", "Descarga pausada.");
      } catch (IOException exception) {
        result = tr("Download interrompido. Confira a conexão e o espaço livre. Você pode continuar de onde parou.",
            "Download interrupted. Check your connection and free space. You can resume where you left off.",
            "Descarga interrumpida. Comprueba la conexión y el espacio libre. Puedes continuar desde donde lo dejaste.");
      }
      final String message = result;
      // The flag is cleared on the UI thread after the work ends, so a new download can start only
      // once this one has finished.
      runOnUiThread(() -> {
        downloading.set(false);
        if (!closed) {
          progressDialog.dismiss();
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      });
    });
  }

  @Override public void onBackPressed() {
    // While the page is still loading or hidden, Back exits right away; otherwise it opens a menu.
    if (web == null || web.getVisibility() != View.VISIBLE) { finish(); return; }
    new AlertDialog.Builder(this)
        .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
        .setItems(new String[] {
          tr("Continuar jogando", "Continue playing", "Seguir jugando"),
          tr("Baixar todos os gráficos por Wi-Fi", "Download all graphics on Wi-Fi", "Descargar todos los gráficos por Wi-Fi"),
          tr("Sair do aplicativo", "Exit app", "Salir de la aplicación")
        }, (dialog, option) -> {
          // Option 0 only closes the menu.
          if (option == 1) downloadGraphics();
          else if (option == 2) finish();
        })
        .show();
  }

  @Override protected void onDestroy() {
    if (networkTrace != null) networkTrace.close();
    // Set first so worker and download callbacks stop, then pending main-thread posts and both
    // executors are cancelled before the WebView is destroyed.
    closed = true;
    retry.stop();
    main.removeCallbacksAndMessages(null);
    downloading.set(false);
    worker.shutdownNow();
    downloads.shutdownNow();
    closeWeb();
    super.onDestroy();
  }
}
