/*
 * Common step contract: each step acts on the shared parameter map.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.util.Map;

public interface Process
{
	public boolean process(Map params) throws IOException;
}
