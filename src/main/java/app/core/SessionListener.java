/*
 * Callback with one method, run when the idle timeout fires.
 */
package app.core;

/**
 * A screen that the application's idle timer tells when the session has run out.
 */
public interface SessionListener {

	void onSessionExpired();
}
