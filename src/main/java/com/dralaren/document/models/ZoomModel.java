package com.dralaren.document.models;

/**
 * The zoom a document is shown at, kept between 1x and 4x.
 */
public class ZoomModel {
	private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 4.0f;

	private float zoom = MIN_ZOOM;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
