package com.selsaria.viewerplus.viewer;

/**
 * Width and height of a page, in PDF points.
 */
public class Size {
	public final float width;
	public final float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
