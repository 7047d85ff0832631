package com.selsaria.viewerplus.core.configuration;

import android.support.v4.content.FileProvider;

/**
 * Wrapper for the support lib implementation
 */
public class VPFileProvider extends FileProvider {
}
