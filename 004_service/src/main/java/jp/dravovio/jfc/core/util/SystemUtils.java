/*
 * Maps Java version strings to JavaVersion constants by name and compares the running Java against
 * one of them.
 */
package jp.dravovio.jfc.core.util;

import jp.dravovio.util.JavaVersion;

/**
 * 実行環境のユーティリティです。
 */
public class SystemUtils {

    protected SystemUtils() {}

    /**
     * @param version "1.8"、"8"、"11" など
     * @return バージョン。不明な場合は null
     */
    public static JavaVersion getJavaVersion(final String version) {
        // 8 is turned into 1.8 so both spellings match the same constant; any other value, such as
        // 11, must equal a constant's name exactly after trimming. version must not be null.
        final String v = "8".equals(version.trim()) ? "1.8" : version.trim();
        for (final JavaVersion javaVersion : JavaVersion.values()) {
            if (javaVersion.getName().equals(v)) {
                return javaVersion;
            }
        }
        return null;
    }

    /**
     * @return 実行中の Java が version 以上であれば true
     */
    public static boolean isJavaVersionAtLeast(final JavaVersion version) {
        final JavaVersion running = getJavaVersion(System.getProperty("java.specification.version"));
        // A running version that matches no constant counts as new enough, so the check answers
        // true.
        return running == null || running.atLeast(version);
    }
}
