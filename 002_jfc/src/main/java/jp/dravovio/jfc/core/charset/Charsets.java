/*
 * Named charsets resolved once when the enum loads, so callers share one Charset instance per
 * constant.
 */
package jp.dravovio.jfc.core.charset;

import java.nio.charset.Charset;

/**
 * 文字コードです。
 */
public enum Charsets {

    UTF8("UTF-8");

    private final Charset charset;

    private Charsets(final String name) {
        this.charset = Charset.forName(name);
    }

    public Charset charset() {
        return charset;
    }
}
