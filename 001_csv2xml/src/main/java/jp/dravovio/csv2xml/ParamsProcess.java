/*
 * Sets, changes or removes one named entry in the run's parameter map. The name, mode and optional
 * filter come from attributes, and the value template comes from the element's first child.
 * process resolves the template against the current parameters, passes it through the filter, and
 * stores the result according to the mode.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;
import jp.dravovio.util.StringCommonFilter;
import jp.dravovio.util.StringFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParamsProcess implements Process
{
	private static final boolean debug = false;

	public static final String RES_NO_PARAMNAME_ATTR = "NO_PARAMNAME_ATTR";
	private static String msgNoParamnameAttr;

	private String paramname;
	private String mode;
	private String value;
	private StringFilter filter;

	public String toString()
	{
		return this.getClass().getSimpleName() + "{paramname=" + paramname
				+ ",mode=" + mode + ",value=" + value + ",filter=" + filter
				+ "}";
	}

	protected ParamsProcess(Element elem) throws IllegalStateException
	{
		msgNoParamnameAttr = MessageResourceManager.getMessageForCode(
				ParamsProcess.class, RES_NO_PARAMNAME_ATTR);

		mode = "set";

		loadConfig(elem);

		if (paramname == null)
			throw new IllegalStateException(msgNoParamnameAttr);
	}

	private void loadConfig(Element elem) throws IllegalStateException
	{
		String s;

		s = elem.getAttribute("name");
		if (!s.equals(""))
			paramname = s;

		s = elem.getAttribute("mode");
		if (!s.equals(""))
			mode = s;

		s = elem.getAttribute("filter");
		if (!s.equals(""))
			filter = new StringCommonFilter(s);

		// Only the first child is read; an element child has a null DOM node value, which process
		// treats as an empty value.
		Node child = elem.getFirstChild();
		if (child != null)
			value = child.getNodeValue();
	}

	public boolean process(Map params) throws IOException
	{
		// Remove is checked first, so it needs no value and the template is never resolved.
		if (mode.equals("remove"))
		{
			params.remove(paramname);
			return true;
		}

		String s;
		if (value == null)
			s = "";
		else
			s = ReplaceProcessor.replaceString(value, params);

		// localset stores a plain String, while every other storing mode stores a StringBuffer.
		if (mode.equals("localset"))
		{
			params.put(paramname, filter(s));
			return true;
		}

		Object o = params.get(paramname);

		// ifempty writes only when the entry is absent or its text is empty, and otherwise leaves
		// it untouched.
		if (mode.equals("ifempty"))
		{
			if (o == null || o.toString().length() == 0)
				params.put(paramname, new StringBuffer(filter(s)));
			return true;
		}

		// An existing StringBuffer is changed in place, so every holder of that buffer sees the
		// change; any other value is copied into a new buffer. Example: with x=ab and value c,
		// append gives abc, insert gives cab and set gives c.
		StringBuffer buf;
		if (o == null)
			buf = new StringBuffer();
		else if (o instanceof StringBuffer)
			buf = (StringBuffer) o;
		else
			buf = new StringBuffer(o.toString());

		if (mode.equals("append"))
			buf.append(filter(s));
		else if (mode.equals("insert"))
			buf.insert(0, filter(s));
		else
		{
			// Set, the default, and any unrecognised mode replace the whole content.
			buf.delete(0, buf.length());
			buf.append(filter(s));
		}

		params.put(paramname, buf);
		return true;
	}

	public String filter(String s)
	{
		if (filter == null)
			return s;
		return filter.filter(s);
	}
}
