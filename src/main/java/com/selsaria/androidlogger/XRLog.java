package com.selsaria.androidlogger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.selsaria.androidlogger.annotation.XRLogDisable;

/**
 * Static logger whose calls write only when init found the app debuggable and logging is not
 * globally disabled; tags are built from the calling frame.
 */
public class XRLog {

  private static boolean mIsDebugMode;

  private static boolean mIsGloballyDisabled;

  private static String mTagFormat;

  private static final String DEFAULT_TAG_FORMAT = "[%s.%s() : %d]";

  static {
    mIsGloballyDisabled = false;
    mTagFormat = DEFAULT_TAG_FORMAT;
  }

  public static void setLoggerFormat(String format) {
    mTagFormat = format;
  }

  public static void init(Context context) {
    // Until this runs mIsDebugMode stays false, so every log call returns without writing.
    mIsDebugMode = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
  }

  public static void setGloballyDisabled(boolean isGloballyDisabled) {
    XRLog.mIsGloballyDisabled = isGloballyDisabled;
  }

  /**
   * Send a VERBOSE log message.
   *
   * @param format
   *          Format for the message
   * @param args
   *          Optional args for the format
   */
  public static void v(String format, Object... args) {
    String tag = buildTag();
    // The tag is computed before the checks because a null tag is one of the skip conditions; it
    // is built again for the actual call.
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    // String.format throws if the format does not match the args.
    Log.v(buildTag(), String.format(format, args));
  }

  /**
   * Send a DEBUG log message.
   *
   * @param format
   *          Format for the message
   * @param args
   *          Optional args for the format
   */
  public static void d(String format, Object... args) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.d(buildTag(), String.format(format, args));
  }

  /**
   * Send an INFO log message.
   *
   * @param format
   *          Format for the message
   * @param args
   *          Optional args for the format
   */
  public static void i(String format, Object... args) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.i(buildTag(), String.format(format, args));
  }

  /**
   * Send a WARN log message.
   *
   * @param format
   *          Format for the message
   * @param args
   *          Optional args for the format
   */
  public static void w(String format, Object... args) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.w(buildTag(), String.format(format, args));
  }

  /**
   * Send an ERROR log message.
   *
   * @param format
   *          Format for the message
   * @param args
   *          Optional args for the format
   */
  public static void e(String format, Object... args) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.e(buildTag(), String.format(format, args));
  }

  /**
   * Send a VERBOSE log message.
   *
   * @param logTxt
   *          Message to be logged
   */
  public static void v(String logTxt) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.v(buildTag(), logTxt);
  }

  /**
   * Send a DEBUG log message.
   *
   * @param logTxt
   *          Message to be logged
   */
  public static void d(String logTxt) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.d(buildTag(), logTxt);
  }

  /**
   * Send an INFO log message.
   *
   * @param logTxt
   *          Message to be logged
   */
  public static void i(String logTxt) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.i(buildTag(), logTxt);
  }

  /**
   * Send a WARN log message.
   *
   * @param logTxt
   *          Message to be logged
   */
  public static void w(String logTxt) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.w(buildTag(), logTxt);
  }

  /**
   * Send an ERROR log message.
   *
   * @param logTxt
   *          Message to be logged
   */
  public static void e(String logTxt) {
    String tag = buildTag();
    if (!mIsDebugMode || mIsGloballyDisabled || tag == null) {
      return;
    }
    Log.e(buildTag(), logTxt);
  }

  /**
   * Build the tag for the log
   *
   * @return the tag for the log
   */
  private static String buildTag() {
    String simpleClassName;
    String methodName;
    int lineNumber;
    try {
      // Index 4 assumes a fixed call depth: getStackTrace, buildTag, the public log method, then
      // its caller. Calling buildTag through any extra method would tag the wrong frame.
      StackTraceElement trace = Thread.currentThread().getStackTrace()[4];

      String className = trace.getClassName();
      // Classes marked XRLogDisable get a null tag, which the log methods treat as "do not log".
      if (Class.forName(className).isAnnotationPresent(XRLogDisable.class)) {
        return null;
      }

      // With no dot in the name, lastIndexOf gives -1 and the whole name is kept.
      simpleClassName = className.substring(className.lastIndexOf(".") + 1);
      methodName = trace.getMethodName();
      lineNumber = trace.getLineNumber();
    } catch (Exception e) {
      Log.e("SYSTEM", e.getLocalizedMessage(), e);
      // A failed lookup still logs, with an empty tag, rather than dropping the message.
      return "";
    }
    // The format must accept a string, a string and an int in that order; the default gives e.g.
    // "[Foo.bar() : 42]".
    return String.format(mTagFormat,
        simpleClassName,
        methodName,
        lineNumber);
  }
}
