package in.mpo.database;

import android.os.Handler;
import android.os.Looper;

import app.core.SessionListener;
import in.mpo.mpokiosk.AlertService;

/**
 * The application, with the app's one idle timer: when no touch restarts it for
 * SESSION_TIMEOUT_MS, it tells the screen registered last that the session has run out.
 */
public class LogOutApp extends AlertService {

    static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (sessionListener != null)
                sessionListener.onSessionExpired();
        }
    };

    public void registerSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void startSessionTimer() {
        timerHandler.removeCallbacks(timeoutTask);
        timerHandler.postDelayed(timeoutTask, SESSION_TIMEOUT_MS);
    }

    /** Called on each touch: the countdown starts again. */
    public void resetSessionTimer() {
        startSessionTimer();
    }
}
