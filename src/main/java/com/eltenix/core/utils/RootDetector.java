/*
 * Reports the device as rooted when any of three checks succeeds: build tags containing test-keys,
 * an su binary at a known path, or a non-null result from ShellRunner for check_su_binary. The ||
 * chain stops at the first hit, so the file and shell checks run only when the earlier ones fail.
 */
package com.eltenix.core.utils;

import android.os.Build;

import java.io.File;

/**
 * Проверка наличия root-доступа на устройстве
 */
public class RootDetector {

    public static boolean isDeviceRooted() {
        return hasTestKeys() || hasSuBinaryFile() || hasSuCommand();
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinaryFile() {
        try {
            String[] paths = {
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            for (String path: paths) {
                if ((new File(path)).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception while probing paths counts as no su file found.
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasSuCommand() {
        ShellRunner shellRunner = new ShellRunner();
        return shellRunner.runCommand(ShellRunner.ShellCommand.check_su_binary) != null;
    }

}
