/*
 * Prints a configured text to standard output. The constructor joins the element's direct
 * text-node children, and process resolves the joined text against the current parameters before
 * printing it.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.util.Map;

import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PrintProcess implements Process
{
	protected static Logger logger = Logger.getLogger(PrintProcess.class);

	private String text;

	public String toString()
	{
		return this.getClass().getSimpleName() + "{text=" + text + "}";
	}

	public PrintProcess(Element elem) throws IllegalStateException
	{
		loadConfig(elem);
	}

	private void loadConfig(Element elem) throws IllegalStateException
	{
		StringBuffer buf = new StringBuffer();
		Node child = elem.getFirstChild();
		while (child != null)
		{
			// Only TEXT_NODE children count, so nested elements, comments and CDATA sections add
			// nothing.
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				buf.append(child.getNodeValue());
			}
			child = child.getNextSibling();
		}

		text = buf.toString();
	}

	public boolean process(Map params) throws IOException
	{
		String text = ReplaceProcessor.replaceString(this.text, params);

		System.out.println(text);

		return true;
	}

}
