/*
 * Wraps a native PDF library: a document is opened from a file path or an in-memory byte buffer,
 * its native handle kept in globals, and pages are then measured or rendered into Android bitmaps.
 * Each size or render call first moves the native side to the requested page through openPage,
 * which caches that page's width and height in fields read right afterwards. getPageSize and
 * renderPage are synchronized so the page switch and the read or render that follows happen under
 * one lock. destroy releases the native document and zeroes the handle.
 */
package com.selsaria.viewerplus.core.pdfrender;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.viewer.Size;

public class PDFRenderCore
{
	// Handle to the native document
	private long globals;
	private byte fileBuffer[];
	/**
	 * -1 means not yet counted; countPages asks the native side once and then keeps returning the
	 * cached value.
	 */
	private int pageCount = -1;
	private float currentPageWidth;
	private float currentPageHeight;


	/* load our native library */
	static {
		// Loaded when the class is initialised, before any native method can be reached.
		System.loadLibrary("pdf_rendering");
	}
	
	/* constructors */
	public PDFRenderCore(String filename) throws Exception
	{
		globals = nativeOpenPDFFile(filename);
		// A zero handle means the native open failed, so the constructor throws and no instance
		// exists without an open document.
		if(globals == 0)
			throw new Exception("Cannot open PDF file: " + filename);
		// Caching the count here gives openPage a real page count to clamp against.
		countPages();
	}
	
	public PDFRenderCore(byte buffer[]) throws Exception
	{
		fileBuffer = buffer;
		
		globals = nativeOpenPDFBuffer();
		if(globals == 0)
			throw new Exception("Cannot open file buffer");
		countPages();
	}

    public synchronized int countPages()
	{
		if (pageCount < 0)
			pageCount = nativeCountPages();
		return pageCount;
	}
	
	/* native functions */
	private native long nativeOpenPDFFile(String filename);
	
	private native long nativeOpenPDFBuffer();
	
	private native void nativeGotoPage(int pageIndex);

	private native int nativeCountPages();
	

	private native float nativeGetCurrentPageWidth();
	
	private native float nativeGetCurrentPageHeight();
	
	private native void nativeRenderCurrentPage(Bitmap bitmap, int xOrigin, int yOrigin, int width, int height, int pageW, int pageH);
	
	private native void nativeDestroy();

	// Clamps the index to the valid page range before switching pages
	public void openPage(int pageIndex)
	{
		// With 10 pages, index 12 becomes 9 and -3 becomes 0.
		if (pageIndex > pageCount - 1) {
			pageIndex = pageCount - 1;
		} else if (pageIndex < 0) {
			pageIndex = 0;
		}
		
		nativeGotoPage(pageIndex);

		// Read after the page switch because the native getters describe whichever page is
		// current.
		currentPageWidth = nativeGetCurrentPageWidth();
		currentPageHeight = nativeGetCurrentPageHeight();
	}
	
	public synchronized Size getPageSize(int pageIndex)
	{
		openPage(pageIndex);
		return new Size(currentPageWidth, currentPageHeight);
	}
	
	public synchronized void renderPage(int pageIndex, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, final int patchW, final int patchH)
	{
		openPage(pageIndex);
		nativeRenderCurrentPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
	}
	
	public synchronized void destroy()
	{
		nativeDestroy();
		// Zero marks the handle as released.
		globals = 0;
	}
}
