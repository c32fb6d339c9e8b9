/*
 * Base for classes that build maps from placeholder keys to replacement text. Subclasses supply
 * the entity and type maps, the concrete get fills the keys common to every output, and
 * addMultiple joins repeated values for one key.
 */
package jp.dravovio.jfc.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.dravovio.jfc.ActionParameter;

public abstract class ReplaceMapHelperBase<P> {
	@Deprecated
	protected final static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Deprecated
	protected final static SimpleDateFormat simple_df = new SimpleDateFormat("yyyyMMddHHmmss");


	/** 
	 * 置換文字列のMapを返す。
	 */
	public abstract Map<String, String> get(final P bo, final ActionParameter p);
	
	public abstract Map<String, String> getType(final P type, final ActionParameter p);

	public Map<String, String> get(final int resultsize, final ActionParameter p){
		Map<String, String> replaceMap = new HashMap<String, String>();
		
		// These locals shadow the deprecated static formatters, so concurrent calls never share a
		// SimpleDateFormat.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		final SimpleDateFormat simple_df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		replaceMap.put("${resultsize}", Integer.valueOf(resultsize).toString());
		
		// With no logged-in user, the ${username} placeholder becomes an empty string.
		String username = "";
		if(p.user != null){
			username = p.user.getUsername();
		}
		replaceMap.put("${username}", username);
		replaceMap.put("${createdate}", df.format(new Date()));
		replaceMap.put("${createdatestr}", simple_df.format(new Date()));
		
		return replaceMap;
	}
	
	/**
	 * 既存の値があればカンマ区切りで追記して格納します。
	 * 
	 * @param key
	 * @param value
	 * @param replaceMap
	 */
	public final void addMultiple(final String key, String value, final Map<String, String> replaceMap){
		String ovalue = replaceMap.get(key);
		// If "a" is already stored and value is "b", the result is "a,b"; with no existing value,
		// "b" is stored as is.
		if(ovalue != null){
			value = ovalue + "," + value;
		}
		
		replaceMap.put(key, value);
	}
}
