package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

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

    public void postDelayed(long delayMillis, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /** A tablet-sized screen: at least 600 dp on its shorter side. */
    public boolean isLargeScreen() {
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
