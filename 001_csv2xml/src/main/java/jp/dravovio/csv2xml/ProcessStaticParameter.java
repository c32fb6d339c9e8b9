/*
 * Reads a configuration element's children in document order, handing StaticCSV2XMLProcess and
 * StaticXML2CSVProcess elements to the matching process class and collecting each Param element's
 * name and value into the map that is returned.
 */
package jp.dravovio.csv2xml;

import java.util.HashMap;
import java.util.Map;

import jp.dravovio.util.ReplaceProcessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class
ProcessStaticParameter
{
    private static final boolean debug = false;
    
    protected static final String CSV2XMLProcessElementName = "StaticCSV2XMLProcess";
    protected static final String XML2CSVProcessElementName = "StaticXML2CSVProcess";
    protected static final String ParamElementName = "Param";
    
    /**
     * staticなパラメータを設定する.
     * @param elem	設定のエレメント.
     * @return	パラメータ集.
     * @see CSV2XMLProcess#setStaticParameter(Element)
     */
    public static Map
    setParameter(Element elem)
    throws IllegalStateException
    {
	HashMap		map = new HashMap();
	String		childname;
	for (Node child = elem.getFirstChild();
	    child != null;
	    child = child.getNextSibling()) {
	    // Text, comment and other non-element children are skipped, and elements with unrecognised
	    // names are ignored.
	    if (child instanceof Element) {
		Element	childelem = (Element) child;
		childname = child.getNodeName();
		if (childname.equals(CSV2XMLProcessElementName)) {
		    CSV2XMLProcess.setStaticParameter(childelem);
		} else if (childname.equals(XML2CSVProcessElementName)) {
		    XML2CSVProcess.setStaticParameter(childelem);
		} else if (childname.equals(ParamElementName)) {
		    String		name = childelem.getAttribute("name");
		    String		value = childelem.getAttribute("value");
		    // The value is expanded against the map built so far, so a Param can draw only on
		    // Params that come before it; a repeated name overwrites the earlier entry.
		    value = ReplaceProcessor.replaceString(value, map);
		    map.put(name, value);
		}
	    }
	}
	return map;
    }
}
