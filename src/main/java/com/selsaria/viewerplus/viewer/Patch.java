/*
 * Holds a bitmap together with its view size and the rectangle of the area it covers, as public
 * mutable fields.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class Patch{
	public Bitmap bitmap;
	public Point patchViewSize;
	public Rect patchArea;
	
	public Patch(Bitmap bitmap, Point patchSize, Rect patchArea) {
		this.bitmap = bitmap;
		this.patchViewSize = patchSize;
		this.patchArea = patchArea;
	}
}
