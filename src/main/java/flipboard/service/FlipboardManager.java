/*
 * Holds the app-wide objects: the API client and user built from the constructor's base URL and
 * uid, a main-thread Handler, the known service configs, and lazily made helpers. The static
 * instance is what the Kotlin helpers and Section read, so it must be assigned before they are
 * used. Settings are boolean flags read fresh from one private SharedPreferences file on each
 * call. fetchCommentary fans out one sidebar request per id and reports each result on its own.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import java.util.HashMap;
import java.util.Map;

import audio.PlaybackController;
import flipboard.model.ConfigService;

/** The app's core: the signed-in user, the API client, the settings. */
public class FlipboardManager {
    public static FlipboardManager instance;

    public final Context appContext;
    public final FlapClient flapClient;
    public final User user;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Section currentSection;

    public FlipboardManager(Context appContext, String baseUrl, String uid) {
        this.appContext = appContext;
        this.flapClient = new FlapClient(baseUrl);
        this.user = new User(uid);
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /**
     * The same file name on every call, so all flags share one store; each flag below defaults to
     * false when never written.
     */
    public SharedPreferences getSharedPreferences() {
        return appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
    }

    public boolean isInternalBuild() {
        return getSharedPreferences().getBoolean("internal_build", false);
    }

    public boolean isSpaceModeEnabled() {
        return getSharedPreferences().getBoolean("space_mode", false);
    }

    public boolean useScaleUpTransition() {
        return getSharedPreferences().getBoolean("scale_up_transition", false);
    }

    public Section getCurrentSection() {
        return currentSection;
    }

    public void updateCurrentSection(Section section, Object item) {
        currentSection = section;
    }

    /**
     * Both overloads queue on the main looper and differ only in argument order.
     */
    public void postDelayed(long delayMillis, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public User getUserService() {
        return user;
    }

    public SectionService getSectionService() {
        // A new wrapper on each call, over the one api instance.
        return new SectionService(flapClient.getApi());
    }

    /**
     * Fetches the commentary on these items, each result to the callback on a background thread. The
     * items stand for sections (their social activity ids are the sections' ids): the commentary
     * is the sections' metrics.
     */
    public void fetchCommentary(List<String> ids, Function1<CommentaryResult<FeedItem>, Unit> callback) {
        // One sidebar request per id, all started at once; results come back on IO threads in
        // whatever order they finish, and a failed id gives no callback, so three ids with one
        // failure invoke the callback twice.
        for (String id : ids) {
            flapClient.getApi().getSidebar(id).subscribe(response -> callback.invoke(new CommentaryResult<>(response.getMetrics())), error -> { });
        }
    }

    private final Map<String, ConfigService> services = new HashMap<>();
    private PlaybackController playbackController;

    public User getCurrentUser() {
        return user;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    /** Whether the screens' action bar lies over their content. */
    public boolean isActionBarOverlaid() {
        return getSharedPreferences().getBoolean("action_bar_overlaid", false);
    }

    public PlaybackController getPlaybackController() {
        // Created on the first call, and the same controller is returned afterwards.
        if (playbackController == null) {
            playbackController = new PlaybackController();
        }
        return playbackController;
    }

    /** Takes the services the server described, by id. */
    public void setServices(List<ConfigService> configs) {
        // Cleared first so a service absent from the new list stops being found; null leaves the
        // map empty, and with a repeated id the later config wins.
        services.clear();
        if (configs != null) {
            for (ConfigService config : configs) {
                services.put(config.id, config);
            }
        }
    }

    /** The service's config; one the server didn't describe has no icon. */
    public ConfigService getConfigService(String name) {
        ConfigService config = services.get(name);
        // An unknown name gets a new config with only its id set, not stored, so each call returns
        // a fresh object.
        if (config == null) {
            config = new ConfigService();
            config.id = name;
        }
        return config;
    }

    public ConfigService configServiceFor(String name) {
        return getConfigService(name);
    }

    /** The service whose items link to the domain, or null. */
    public ConfigService getConfigServiceByDomain(String domain) {
        // Exact string match in HashMap order: if two services share a domain, which one is
        // returned is not fixed.
        for (ConfigService config : services.values()) {
            if (config.domain != null && config.domain.equals(domain)) {
                return config;
            }
        }
        return null;
    }

    /** Applies an edit of the signed-in user's data. */
    public void updateUser(Runnable update) {
        // Runs synchronously on the caller's thread, before returning.
        update.run();
    }

    /** A tablet-sized screen: at least 600 dp on its shorter side. */
    public boolean isLargeScreen() {
        // A phone whose smaller side is 411 dp gets false; a screen whose smaller side is 600 dp
        // gets true.
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private final FeedbackManager feedbackManager = new FeedbackManager();

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    /** Runs the task on the main thread, after what is under way there. */
    public void execute(Runnable task) {
        // Always queued, even when called on the main thread, so the task runs after the current
        // message finishes.
        mainHandler.post(task);
    }

    /** Whether taps are to be ignored: none are. */
    public boolean shouldIgnoreClicks() {
        return false;
    }

    /** Runs the task once the app's core is ready, which it is once this exists. */
    public void runWhenReady(Runnable task) {
        task.run();
    }

    /** Full-bleed items leave room for the overlaid action bar. */
    public boolean isFullBleedEnabled() {
        return isActionBarOverlaid();
    }

    /** The items the feeds show for sections, by the sections' social ids. */
    public final SocialIndex socialIndex = new SocialIndex();

    public static class SocialIndex {
        private Map<String, FeedItem> index = new HashMap<>();

        public void setIndex(Map<String, FeedItem> index) {
            // Keeps the given map itself, not a copy, so later changes to it show through.
            this.index = index;
        }
    }
}
