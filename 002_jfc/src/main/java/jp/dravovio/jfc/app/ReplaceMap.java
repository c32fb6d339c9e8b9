/*
 * Keeps a HashMap of its own entries and falls back to registered ReplaceMapProxy objects when a
 * key is absent. containsKey and get check the map's own entries first and then each proxy in the
 * order it was registered. Copying from another ReplaceMap, or calling putAll with one, also takes
 * over its proxies.
 */
package jp.dravovio.jfc.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 自身にキーが存在しない場合、登録されたプロキシー(ReplaceMapProxy)からも値を検索するMap。
 */
public class ReplaceMap<K, V> extends HashMap<K, V>{
	private static final Logger logger = Logger.getLogger(ReplaceMap.class);
	
	/**
	 * Proxies in the order they were added; putAll appends to this list and does not drop
	 * duplicates.
	 */
	private ArrayList<ReplaceMapProxy<K,V>> proxylist = new ArrayList<ReplaceMapProxy<K,V>>();
	
	public ReplaceMap(){
		super();
	}
	
	public ReplaceMap(int initialCapacity){
		super(initialCapacity);
	}
	
	public ReplaceMap(int initialCapacity, float loadFactor){
		super(initialCapacity, loadFactor);
	}

	public ReplaceMap(Map<? extends K, ? extends V> m) {
		super(m);
		
		if(m instanceof ReplaceMap){
			proxylist.addAll(((ReplaceMap)m).proxylist);
		}
	}
	
	@Override
	public boolean containsKey(final Object s) {
		if(super.containsKey(s)){
			return true;
		}
		for(ReplaceMapProxy<K,V> proxy : proxylist){
			if(proxy.containsKey(s)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public V get(final Object s) {
		
		logger.debug(s);
		
		// A key present here wins even when its value is null, so the proxies are not consulted
		// for it.
		if(super.containsKey(s)){
			logger.debug("return super.containsKey, s=" + s + " ,super.s=" + super.get(s));
			return super.get(s);
		}
		
		for(ReplaceMapProxy<K,V> proxy : proxylist){
			V value = proxy.get(s);
			// A proxy that returns null is skipped and the next proxy is tried.
			if(value != null){
				logger.debug("return proxy value, s=" + s + " value=" + value);
				return value;
			}
		}

		logger.debug("return null, " + s);
		return null;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> t) {
		super.putAll(t);
		
		if(t instanceof ReplaceMap){
			proxylist.addAll(((ReplaceMap)t).proxylist);
		}
    }
	
	public void addReplaceMapProxy(final ReplaceMapProxy<K,V> proxy){
		proxylist.add(proxy);
	}
}
