/*
 * Loads and caches one ResourceManager per name, merging every properties file of that name that
 * the class loader finds. getInstance is synchronized around a static HashMap, so each name is
 * loaded at most once, and a name with no files is cached as null and is not searched again.
 */
package jp.dravovio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * リソースを名前で取得します。名前 NAME のリソースは、クラスパス上の全ての
 * jp/dravovio/util/NAME.properties (UTF-8) を合わせたものです。
 */
public class ResourceManagerFactory {

	private static final Map<String, ResourceManager> instances = new HashMap<String, ResourceManager>();

	/**
	 * @return リソース。ファイルが一つも無い場合は null
	 */
	public static synchronized ResourceManager getInstance(final String name) {
		if (!instances.containsKey(name)) {
			instances.put(name, load(name));
		}
		return instances.get(name);
	}

	private static ResourceManager load(final String name) {
		final Properties resources = new Properties();
		boolean found = false;
		try {
			final Enumeration<URL> urls = ResourceManagerFactory.class.getClassLoader()
					.getResources("jp/dravovio/util/" + name + ".properties");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					// All files load into one Properties in the order the class loader returns
					// them, so when a key is defined in several files the file read last wins.
					resources.load(new InputStreamReader(in, "UTF-8"));
				}
				found = true;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return found ? new ResourceManager(resources) : null;
	}
}
