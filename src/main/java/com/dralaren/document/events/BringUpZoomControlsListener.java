package com.dralaren.document.events;

/**
 * Told to show the zoom controls when hidden, and to hide them when shown.
 */
public interface BringUpZoomControlsListener {
	public void toggleZoomControls();
}
