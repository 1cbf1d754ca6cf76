/*
 * Runs one idle countdown on the main thread. startSessionTimer and resetSessionTimer both cancel
 * any pending timeout and post a new one, so each touch pushes expiry back; if the delay passes
 * with no touch, the current listener's onSessionExpired runs. Nothing here starts the countdown,
 * so it runs only after a first call to one of those methods. Lifecycle callbacks keep the
 * listener current, so a screen that implements SessionListener need not register itself.
 */
package in.mpo.database;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.core.SessionListener;
import in.mpo.mpokiosk.AlertService;

/**
 * The application, with the app's one idle timer: when no touch restarts it for
 * SESSION_TIMEOUT_MS, it tells the screen on show that the session has run out: the
 * SessionListener resumed last (a screen shown again after Back takes it back), else the one
 * registered last.
 */
public class LogOutApp extends AlertService {

    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Bound to the main looper, so the timeout and the listener call run on the UI thread
     * whichever thread started the timer.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * A single listener; each registration replaces the previous one.
     */
    private SessionListener sessionListener;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Covers a timeout that fires before any SessionListener screen has resumed.
            if (sessionListener != null)
                sessionListener.onSessionExpired();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Uses resume rather than create, so returning to an earlier screen makes it the
                // listener again.
                if (activity instanceof SessionListener)
                    registerSessionListener((SessionListener) activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void registerSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void startSessionTimer() {
        // Removing first keeps at most one timeout pending; without it every touch would queue
        // another expiry at its own time.
        timerHandler.removeCallbacks(timeoutTask);
        timerHandler.postDelayed(timeoutTask, SESSION_TIMEOUT_MS);
    }

    /** Called on each touch: the countdown starts again. */
    public void resetSessionTimer() {
        startSessionTimer();
    }
}
