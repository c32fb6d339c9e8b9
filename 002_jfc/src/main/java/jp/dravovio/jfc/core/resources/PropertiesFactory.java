/*
 * Singleton cache of classpath properties files keyed by path: the inherited synchronized get
 * loads a file on first request and returns the same Properties afterwards. A failed load is not
 * stored, so a later call tries again.
 */
package jp.dravovio.jfc.core.resources;

import java.io.IOException;
import java.util.Properties;

import jp.dravovio.jfc.core.pattern.FlyweightFactory;

/**
 * クラスパス上のプロパティファイルを読み込み、パスごとに保持します。
 */
public final class PropertiesFactory extends FlyweightFactory<String, Properties, IOException> {

    private static final PropertiesFactory instance = new PropertiesFactory();

    public static PropertiesFactory getInstance() {
        return instance;
    }

    private PropertiesFactory() {
    }

    /**
     * @throws java.io.FileNotFoundException リソースが存在しない場合
     */
    @Override
    protected Properties createValue(final String path) throws IOException {
        return PropertyUtils.loadResource(path);
    }
}
