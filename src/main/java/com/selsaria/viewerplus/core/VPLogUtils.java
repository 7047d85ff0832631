/*
 * Starts a logcat process that writes rotating log files into the app cache, and packs those files
 * into one .vpl archive whose path it returns. Both methods derive the same file prefix from the
 * MD5 of the app id, so the two must stay in step.
 */
package com.selsaria.viewerplus.core;

import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.core.utils.ZipBuilder;

import java.io.File;
import java.io.IOException;

public class VPLogUtils {
    public static void startFileLogging() {
        File logFile = new File(VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId()));

        // -r 512 rotates the file at 512 KB and -n 2 keeps two rotated copies, which appear as the
        // .1 and .2 files read by getLogFilesZipPath. -v time adds timestamps, and the last two
        // arguments are the tag filters.
        String[] command = new String[] {"logcat",
                "-f",
                logFile.getAbsolutePath(),
                "-v",
                "time",
                "-r",
                "512",
                "-n",
                "2",
                "ActivityManager:W",
                "*Manager*:D"};
        try {
            // exec returns without waiting, so logcat keeps running alongside the app; a launch
            // failure is only printed.
            Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static final String getLogFilesZipPath() {
        String logFileNamePrefix = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId());
        // Zips the current log file and its two rotated copies into prefix.vpl.
        ZipBuilder zipBuilder = new ZipBuilder(new String[] {logFileNamePrefix, logFileNamePrefix + ".1", logFileNamePrefix + ".2"}, logFileNamePrefix + ".vpl");
        zipBuilder.zip();

        return logFileNamePrefix + ".vpl";
    }
}
