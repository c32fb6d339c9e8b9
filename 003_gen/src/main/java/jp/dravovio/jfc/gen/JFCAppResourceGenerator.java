/*
 * Collects the text resources for the generated application in one static sorted map that any
 * generator may fill. Each key is built from a model id, a key part and a hash of the label text.
 */
package jp.dravovio.jfc.gen;

import java.util.Map;
import java.util.TreeMap;

/**
 * アプリケーションの文言リソース（モデルごとの文言）を集めます。
 */
public class JFCAppResourceGenerator {

    /**
     * Shared by all callers and guarded by the synchronized methods. A repeated key overwrites the
     * earlier value.
     */
    private static final Map<String, String> resources = new TreeMap<String, String>();

    protected JFCAppResourceGenerator() {
    }

    /**
     * @return "モデルID.キー部分.文言のハッシュ"（モデルIDが null の場合は "キー部分.文言のハッシュ"）
     */
    public static String createModelResourceKey(final String modelid, final String keyPart, final String label) {
        // Pads the label's hash code to eight hex digits; a negative hash prints as its two's
        // complement. For example, model "m1", part "label" and label "a" (hash 97) give
        // "m1.label.00000061".
        final String key = keyPart + "." + String.format("%08x", label.hashCode());
        return modelid == null ? key : modelid + "." + key;
    }

    public static synchronized void put(final String key, final String value) {
        resources.put(key, value);
    }

    /**
     * @return 集めた文言（キーの順）
     */
    public static synchronized Map<String, String> getResources() {
        // Returns a sorted copy, so callers can iterate it while put is still being called.
        return new TreeMap<String, String>(resources);
    }
}
