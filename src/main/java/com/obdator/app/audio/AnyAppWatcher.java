package com.obdator.app.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;

import compat.NotificationListenerCache;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Urmareste sesiunile {@code MediaSession} ale altor aplicatii prin
 * {@code MediaSessionManager.getActiveSessions}, cu accesul dat de {@link AnyAppListener}.
 *
 * <p>Pentru fiecare sesiune activa inregistram un {@link Bound} care asculta schimbarile de
 * metadata si de stare de redare; emisia catre {@link Listener} este amanata ~350ms si nu
 * repeta aceleasi valori.
 *
 * <p>Comenzile (play/pause/next/prev/seek) merg prin
 * {@link MediaController.TransportControls} al sesiunii primare.
 *
 * <p>Aceasta clasa este singleton process-wide (vezi {@link #get}).
 */
public final class AnyAppWatcher implements MediaSessionManager.OnActiveSessionsChangedListener {

  private static AnyAppWatcher instance;
  private final Context ctx;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final MediaSessionManager msm;
  private final ComponentName component;
  private Listener listener;
  private boolean running;
  /**
   * Set by start even when access is missing. recheck and onAccessGranted restart only while it is
   * set.
   */
  private boolean wanted;
  /** Sesiunea pe care o controlam la comenzi (play/pause/next) — cea „primara" cum o alege {@link #pickPrimary}. */
  private MediaController primary;
  /** {@link Bound} per sesiune activa, cheie = MediaSession.Token (ca sa putem face merge sigur). */
  private final Map<SessionKey, Bound> bound = new HashMap<>();
  /**
   * Active sessions in the order the system reported them, minus our own. pickPrimary scans this
   * order, so the earliest playing session wins.
   */
  private List<MediaController> orderedControllers = new ArrayList<>();
  /** Valorile trimise ultima data listenerului — pentru dedupe (nu trimite acelasi „emit" de doua ori consecutiv). */
  private String lastTrackKey, lastArtKey, lastStateKey;
  /**
   * One shared instance, so removeCallbacks in scheduleEmit and stop can cancel an emit that is
   * still pending.
   */
  private final Runnable emitRunnable = this::emit;

  private AnyAppWatcher(Context ctx) {
    this.ctx = ctx;
    this.msm = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
    this.component = new ComponentName(ctx, AnyAppListener.class);
  }

  /** Instanta process-wide (creata la primul apel). {@code peek} intoarce null daca nimeni n-a cerut-o inca. */
  public static synchronized AnyAppWatcher get(Context ctx) {
    // Only the application context is kept, so the process-wide instance does not hold a
    // shorter-lived context.
    if (instance == null) instance = new AnyAppWatcher(ctx.getApplicationContext());
    return instance;
  }

  public static synchronized AnyAppWatcher peek() {
    return instance;
  }

  public interface Listener {
    void onTrack(JSObject track);
    void onState(JSObject state);
  }

  /** Verifica daca aplicatia apare printre listenerele de notificari activate (lista parsata e tinuta in cache). */
  public boolean hasAccess() {
    String flat = Settings.Secure.getString(
        ctx.getContentResolver(), "enabled_notification_listeners");
    Set<String> enabled;
    synchronized (NotificationListenerCache.lock) {
      // Parse again only when the setting string changed. A null setting keeps whatever set is
      // already cached.
      if (flat != null && !flat.equals(NotificationListenerCache.lastSetting)) {
        // Entries that unflattenFromString cannot parse, including empty ones, are skipped.
        String[] names = flat.split(":", -1);
        HashSet<String> fresh = new HashSet<>(names.length);
        for (String n : names) {
          ComponentName cn = ComponentName.unflattenFromString(n);
          // Only the package is compared, so any enabled listener of this package counts as
          // access.
          if (cn != null) fresh.add(cn.getPackageName());
        }
        NotificationListenerCache.packages = fresh;
        NotificationListenerCache.lastSetting = flat;
      }
      enabled = NotificationListenerCache.packages;
    }
    return enabled.contains(ctx.getPackageName());
  }

  /** Porneste monitorizarea daca accesul exista; altfel o tine minte pentru {@link #recheck}. */
  public boolean start() {
    wanted = true;
    if (running) return true;
    if (!hasAccess()) return false;
    try {
      // Handler-ul face ca callback-urile sa vina pe main thread
      msm.addOnActiveSessionsChangedListener(this, component, main);
      running = true;
      // Reset the dedupe keys so the first emit after a start always reaches the listener, even
      // for a track already sent before stop.
      lastTrackKey = lastArtKey = lastStateKey = null;
      refreshSessions(); // sync initial cu sesiunile deja active
      return true;
    } catch (SecurityException e) {
      // fara acces: nu pornim
      return false;
    }
  }

  public void stop() {
    wanted = false;
    if (!running) return;
    msm.removeOnActiveSessionsChangedListener(this);
    // Every callback must be unregistered, otherwise Bound instances keep scheduling emits.
    for (Bound b : bound.values()) b.controller.unregisterCallback(b);
    bound.clear();
    primary = null;
    running = false;
    main.removeCallbacks(emitRunnable);
  }

  /** Reverifica accesul: porneste daca monitorizarea e dorita, sau opreste daca accesul a disparut. */
  public void recheck() {
    if (wanted && !running) start();
    else if (running && !hasAccess()) { stop(); wanted = true; } // ramane dorita, ca sa reporneasca la urmatorul recheck
  }

  /** Callback de la listener cand access-ul la notificari a fost acordat ({@link AnyAppListener#onListenerConnected}). */
  public void onAccessGranted() {
    // Posted to the main handler, so start runs on the same thread as the session callbacks.
    main.post(new WatcherRunnable(this, 2));
  }

  /** Entry point used by {@link WatcherRunnable} for the refresh that a {@link Bound} posts. */
  public static void runBound(AnyAppWatcher watcher) {
    watcher.refreshSessions();
  }

  /** Entry point used by {@link WatcherRunnable} for the emit that scheduleEmit schedules. */
  public static void runScheduled(AnyAppWatcher watcher) {
    watcher.emit();
  }

  /** Entry point used by {@link WatcherRunnable} for the start that onAccessGranted posts. */
  public static void runDelayed(AnyAppWatcher watcher) {
    if (watcher.wanted && !watcher.running) watcher.start();
  }

  public boolean isRunning() { return running; }
  public ComponentName component() { return component; }
  public void setListener(Listener l) { this.listener = l; }

  /**
   * Without a stored primary it falls back to pickPrimary. Returns false when there is no session
   * or the command is unknown. seekMs is used only by "seek".
   */
  public boolean control(String c, long seekMs) {
    MediaController ctl = primary != null ? primary : pickPrimary();
    if (ctl == null) return false;
    MediaController.TransportControls t = ctl.getTransportControls();
    switch (c) {
      case "play": t.play(); return true;
      case "pause": t.pause(); return true;
      case "next": t.skipToNext(); return true;
      case "prev": t.skipToPrevious(); return true;
      case "seek": t.seekTo(seekMs); return true;
      default: return false;
    }
  }

  /**
   * When not running, sessions are read once without registering callbacks. Without access this
   * returns key "" and playing false.
   */
  public JSObject nowPlaying() {
    MediaController p;
    if (running) p = primary != null ? primary : pickPrimary();
    else if (hasAccess()) p = snapshotPrimary();
    else p = null;
    return describe(p);
  }

  @Override
  public void onActiveSessionsChanged(List<MediaController> controllers) {
    bind(controllers);
  }

  /** Alege o sesiune direct din sesiunile active, cand monitorizarea nu ruleaza. */
  private MediaController snapshotPrimary() {
    try {
      List<MediaController> list = msm.getActiveSessions(component);
      MediaController first = null;
      for (MediaController c : list) {
        if (ctx.getPackageName().equals(c.getPackageName())) continue; // nu ne controlam pe noi insine
        PlaybackState s = c.getPlaybackState();
        // The first playing session wins. Otherwise the first one that is not ours, or null for an
        // empty list.
        if (isPlaying(s)) return c;
        if (first == null) first = c;
      }
      return first;
    } catch (SecurityException e) {
      return null;
    }
  }

  private void refreshSessions() {
    if (!running) return;
    try {
      bind(msm.getActiveSessions(component));
    } catch (SecurityException e) {
      // Access disappeared while running. Stop, but keep wanted so a later recheck can restart.
      stop();
      wanted = true;
    }
  }

  private void bind(List<MediaController> ctls) {
    // A null list is treated as no active sessions, so every existing callback is dropped.
    if (ctls == null) ctls = new ArrayList<>();
    Map<SessionKey, Bound> keep = new HashMap<>();
    for (MediaController c : ctls) {
      if (ctx.getPackageName().equals(c.getPackageName())) continue; // niciodata noi insine
      SessionKey k = new SessionKey(c.getSessionToken());
      // remove instead of get: whatever is left in bound after the loop is exactly the sessions
      // that are no longer active.
      Bound b = bound.remove(k);
      if (b == null) {
        b = new Bound(c);
        // Only new sessions are registered; an already bound token keeps its one callback.
        c.registerCallback(b, main);
      }
      keep.put(k, b);
    }
    // ce a ramas in bound fara potrivire = sesiuni care nu mai sunt active, decupleaza-le:
    for (Bound b : bound.values()) b.controller.unregisterCallback(b);
    bound.clear();
    bound.putAll(keep);
    orderedControllers = new ArrayList<>();
    for (MediaController c : ctls) {
      Bound b = bound.get(new SessionKey(c.getSessionToken()));
      // Stores the controller held by the existing Bound, the same one that carries the registered
      // callback.
      if (b != null) orderedControllers.add(b.controller);
    }
    // Every change of the session set emits. The dedupe keys in emit filter out repeats.
    scheduleEmit();
  }

  /** Sesiunea „in actiune" — ia intai cea care ruleaza, apoi primara anterioara, apoi prima gasita. */
  private MediaController pickPrimary() {
    for (MediaController c : orderedControllers) {
      PlaybackState s = c.getPlaybackState();
      if (isPlaying(s)) return c;
    }
    // A paused previous primary is matched by token, so control does not jump to the first
    // session.
    if (primary != null) {
      for (MediaController c : orderedControllers) {
        if (c.getSessionToken().equals(primary.getSessionToken())) return c;
      }
    }
    return orderedControllers.isEmpty() ? null : orderedControllers.get(0);
  }

  private void scheduleEmit() {
    main.removeCallbacks(emitRunnable);
    // A 350 ms debounce: a burst of metadata and state callbacks collapses into one emit, 350 ms
    // after the last of them.
    main.postDelayed(emitRunnable, 350);
  }

  private void emit() {
    if (!running || listener == null) return;
    // primary changes only here and in stop, so commands between emits go to the session chosen at
    // the last emit.
    primary = pickPrimary();
    JSObject track = nowPlaying();
    String tk = track.getString("key", "");
    // Artwork presence, album and duration are included, so late-arriving artwork or duration
    // resends an unchanged title. Example: "…|false||0" then "…|true||0".
    String ak = tk + "|" + track.has("artworkUrl") + "|" + track.optString("album") + "|" + track.optLong("durationMs");
    if (!tk.equals(lastTrackKey) || !ak.equals(lastArtKey)) {
      lastTrackKey = tk;
      lastArtKey = ak;
      listener.onTrack(track);
    }
    JSObject state = stateOf(primary);
    // Position is bucketed by 2000 ms. Positions 2001 and 3999 both give bucket 1, so position
    // alone resends state only when it crosses a 2 s boundary.
    String sk = state.getString("packageName", "") + "|" + state.getString("state", "") + "|" + (state.optLong("positionMs") / 2000);
    if (!sk.equals(lastStateKey)) {
      lastStateKey = sk;
      listener.onState(state);
    }
  }

  /** Identitatea stabila a unei sesiuni — invelis peste MediaSession.Token. */
  public static final class SessionKey {
    /**
     * Must be non-null: equals and hashCode dereference it.
     */
    final Object token;
    public SessionKey(Object token) { this.token = token; }
    @Override public boolean equals(Object o) {
      return o instanceof SessionKey && ((SessionKey) o).token.equals(token);
    }
    @Override public int hashCode() { return token.hashCode(); }
  }

  public final class Bound extends MediaController.Callback {
    final MediaController controller;
    public Bound(MediaController c) { this.controller = c; }
    @Override public void onMetadataChanged(MediaMetadata metadata) { scheduleEmit(); }
    @Override public void onPlaybackStateChanged(PlaybackState state) { scheduleEmit(); }
    /**
     * Re-reads the active sessions on a later main-loop turn. refreshSessions does nothing once
     * stopped.
     */
    @Override public void onSessionDestroyed() { main.post(AnyAppWatcher.this::refreshSessions); }
  }

  // ---- helperi pentru a traduce MediaMetadata/PlaybackState -> JSObject ----

  private JSObject describe(MediaController p) {
    JSObject o = new JSObject();
    // With no session, only key and playing are set.
    if (p == null) {
      o.put("key", "");
      o.put("playing", false);
      return o;
    }
    MediaMetadata md = p.getMetadata();
    String pkg = p.getPackageName();
    String title = text(md, MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
    String artist = text(md, MediaMetadata.METADATA_KEY_ARTIST, MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
    String album = text(md, MediaMetadata.METADATA_KEY_ALBUM);
    long duration = md != null ? md.getLong(MediaMetadata.METADATA_KEY_DURATION) : 0;
    o.put("packageName", pkg);
    o.put("appName", appName(pkg));
    o.put("title", title);
    o.put("artist", artist);
    if (!album.isEmpty()) o.put("album", album);
    if (duration > 0) o.put("durationMs", duration);
    // Empty when title and artist are both empty, so all such tracks share the dedupe key "".
    // Otherwise, for example, "pkg|Song|Artist".
    o.put("key", (title.isEmpty() && artist.isEmpty()) ? "" : pkg + "|" + title + "|" + artist);
    PlaybackState s = p.getPlaybackState();
    o.put("playing", isPlaying(s));
    o.put("positionMs", position(s));
    o.put("at", System.currentTimeMillis());
    String art = artwork(md);
    if (art != null) o.put("artworkUrl", art);
    return o;
  }

  private JSObject stateOf(MediaController p) {
    JSObject o = new JSObject();
    PlaybackState s = p != null ? p.getPlaybackState() : null;
    o.put("packageName", p != null ? p.getPackageName() : "");
    o.put("playing", isPlaying(s));
    o.put("state", stateName(s));
    o.put("positionMs", position(s));
    o.put("speed", s != null ? s.getPlaybackSpeed() : 0.0);
    o.put("at", System.currentTimeMillis());
    return o;
  }

  private static boolean isPlaying(PlaybackState s) {
    if (s == null) return false;
    int st = s.getState();
    // Buffering counts as playing, so a loading session still wins in pickPrimary.
    return st == PlaybackState.STATE_PLAYING || st == PlaybackState.STATE_FAST_FORWARDING
        || st == PlaybackState.STATE_REWINDING || st == PlaybackState.STATE_BUFFERING;
  }

  private static long position(PlaybackState s) {
    if (s == null) return 0;
    long pos = s.getPosition();
    // Interpolare pentru playback curgator — positionul din PlaybackState nu creste real-time,
    // aplicatia sursa il actualizeaza doar din cand in cand.
    if (s.getState() == PlaybackState.STATE_PLAYING && s.getLastPositionUpdateTime() > 0) {
      // Same clock as getLastPositionUpdateTime. Example: position 10000, updated 1500 ms ago at
      // speed 1.0, gives 11500.
      long elapsed = SystemClock.elapsedRealtime() - s.getLastPositionUpdateTime();
      float speed = s.getPlaybackSpeed();
      pos += (long) (elapsed * speed);
    }
    // Clamps a negative result, for example from a negative playback speed.
    return Math.max(0, pos);
  }

  private static String stateName(PlaybackState s) {
    if (s == null) return "none";
    switch (s.getState()) {
      case PlaybackState.STATE_PLAYING: return "playing";
      case PlaybackState.STATE_PAUSED: return "paused";
      case PlaybackState.STATE_STOPPED: return "stopped";
      case PlaybackState.STATE_BUFFERING:
      case PlaybackState.STATE_CONNECTING: return "buffering";
      case PlaybackState.STATE_ERROR: return "error";
      case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
      case PlaybackState.STATE_SKIPPING_TO_NEXT:
      case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM: return "skipping";
      default: return "none";
    }
  }

  private static String text(MediaMetadata md, String... keys) {
    if (md == null) return "";
    for (String k : keys) {
      CharSequence cs = md.getText(k);
      // The first non-empty value wins, in argument order.
      if (cs != null && cs.length() > 0) return cs.toString();
    }
    return "";
  }

  /** Preia artwork-ul sub forma de data-URL ca <img> din WebView sa-l redea direct. */
  private static String artwork(MediaMetadata md) {
    if (md == null) return null;
    Bitmap b = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
    if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
    if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
    if (b == null || b.isRecycled()) return null;
    int w = b.getWidth(), h = b.getHeight();
    if (w <= 0 || h <= 0) return null;
    int max = 320;
    // Example: 1280x720 gives s = 0.25 and 320x180. Math.max(1, …) keeps a thin side from rounding
    // to 0, as with 4000x1.
    if (Math.max(w, h) > max) {
      float s = (float) max / Math.max(w, h);
      b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, 82, os);
    return "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
  }

  /** Aplicatia care detine sesiunea — numele prietenos pentru UI („Spotify", nu com.spotify.music). */
  private String appName(String pkg) {
    PackageManager pm = ctx.getPackageManager();
    try {
      return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to the raw package name when the package cannot be looked up.
      return pkg;
    }
  }
}
