/*
 * Runtime-retained marker; XRLog skips a log call when the class it inspects has it.
 */
package com.selsaria.androidlogger.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XRLogDisable {
}
