package com.dradavan.app;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Holds the single current media session for the whole process. It is not synchronized.
 */
public class MediaSessionHolder {
	private static MediaSessionCompat session;

	public static MediaSessionCompat getSession() {
		return session;
	}

	/**
	 * Clears the current MediaSession if it is the given session, otherwise does nothing.
	 *
	 * @param session the session to remove
	 */
	public static void clearSession(MediaSessionCompat session) {
		// Reference comparison means a newer session set by another owner is left in place.
		if (session == MediaSessionHolder.session) {
			MediaSessionHolder.session = null;
		}
	}

	public static void setSession(MediaSessionCompat session) {
		MediaSessionHolder.session = session;
	}
}
