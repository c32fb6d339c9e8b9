/*
 * Walks a source directory and hands each plain file to the first ProcessDirectoryItem that
 * accepts its name, falling back to a default item that has no name criteria. The constructor
 * reads the path templates, the recursive, sort and case-folding flags, and the item child
 * elements. process resolves both paths against the parameters and starts the walk with a null
 * relative directory. The walk descends into subdirectories only when recursive is set.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessDirectory implements Process
{
	private static final Logger logger = Logger.getLogger(ProcessDirectory.class);


	public static final String RES_WRONG_DIR = "WRONG_DIR";
	private static String msgWrongDir;

	protected static final String ProcessDirectoryElementName = "ProcessDirectory";
	protected static final String ProcessDirectoryItemElementName = "ProcessDirectoryItem";

	private String sourceDirectory;
	private String destDirectory;

	private boolean recursive;
	private boolean sort;

	private ArrayList itemlist;
	private ProcessDirectoryItem defaultitem;

	public String toString()
	{
		return this.getClass().getSimpleName() + "{sourceDirectory=" + sourceDirectory
				+ ",destDirectory=" + destDirectory + ",recursive=" + recursive + ",sort=" + sort
				+ ",itemlist=" + itemlist + ",defaultitem=" + defaultitem + "}";
	}

	protected ProcessDirectory(Element elem) throws IllegalStateException
	{

		msgWrongDir = MessageResourceManager.getMessageForCode(ProcessDirectory.class, RES_WRONG_DIR);

		recursive = false;
		sort = false;
		itemlist = new ArrayList();
		loadConfig(elem);
	}

	private void loadConfig(Element elem) throws IllegalStateException
	{
		String s;
		sourceDirectory = elem.getAttribute("srcdirname");
		destDirectory = elem.getAttribute("dstdirname");

		s = elem.getAttribute("recursive");
		// Boolean.valueOf gives true only for a case-insensitive "true"; any other text gives
		// false.
		if (!s.equals(""))
			recursive = Boolean.valueOf(s).booleanValue();

		s = elem.getAttribute("sort");
		if (!s.equals(""))
			sort = Boolean.valueOf(s).booleanValue();

		boolean isFilenameIgnoreCase = false;
		String uppercaseAttr = elem.getAttribute("filenameUpperCase");
		if (!uppercaseAttr.equals("")) {
			logger.info("ProcessDirectory element filenameUpperCase attribute is deplicated, use filenameIgnoreCase attribute");
		}
		s = elem.getAttribute("filenameIgnoreCase");
		// The older filenameUpperCase attribute is used only when filenameIgnoreCase is empty, and
		// the result is a default that each item may override.
		if (s.equals(""))
			s = uppercaseAttr;
		if (!s.equals(""))
			isFilenameIgnoreCase = Boolean.valueOf(s).booleanValue();

		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				Element childelem = (Element) child;
				String childname = child.getNodeName();
				if (childname.equals(ProcessDirectoryItemElementName))
				{
					ProcessDirectoryItem item = new ProcessDirectoryItem(childelem,
							isFilenameIgnoreCase);
					// With several criteria-free items, the last one read becomes the default; the
					// others keep document order, which sets their matching priority.
					if (item.isDefaultItem())
						this.defaultitem = item;
					else
						this.itemlist.add(item);
				}
			}
		}
	}

	public boolean process(Map params) throws IOException
	{
		File srcdir = new File(ReplaceProcessor.replaceString(sourceDirectory, params));
		File dstdir = new File(ReplaceProcessor.replaceString(destDirectory, params));

		processDirectory(srcdir, dstdir, null, params);
		return true;
	}

	private void processDirectory(File srcdir, File dstdir, File reldir, Map params)
			throws IOException
	{
		// listFiles returns null when the path is not a directory or cannot be read, and that case
		// becomes an IOException naming the path.
		File[] files = srcdir.listFiles();

		if (files == null)
		{
			String msg;
			Object[] args =
			{ srcdir };
			msg = new MessageFormat(msgWrongDir).format(args);
			throw new IOException(msg);
		}

		// Files compare by path name, so sorting gives name order; without sort, the order is
		// whatever the file system lists.
		if (sort)
			Arrays.sort(files);

		int fileslen = files.length;
		for (int i = 0; i < fileslen; ++i)
		{
			File file = files[i];
			if (!file.isDirectory())
			{
				String filename = file.getName();

				ProcessDirectoryItem item = null;
				Iterator ite = this.itemlist.iterator();
				while (ite.hasNext())
				{
					ProcessDirectoryItem item2 = (ProcessDirectoryItem) ite.next();
					if (item2.checkFilename(filename, params))
					{
						item = item2;
						break;
					}
				}

				// A file that no item matches, when there is also no default item, is skipped.
				if (item != null)
				{
					item.process(file, dstdir, reldir, params);
				} else if (this.defaultitem != null)
				{
					this.defaultitem.process(file, dstdir, reldir, params);
				}
			} else
			{
				if (recursive)
				{
					File dstfile = new File(dstdir, file.getName());
					// reldir starts null, and a File with a null parent is just the child name. So
					// for src/a/b/c.csv the relative directory becomes a/b, and the item builds
					// a/b/c.csv from it.
					File relfile = new File(reldir, file.getName());
					ProcessUtil.makeDirectorys(dstfile);
					processDirectory(file, dstfile, relfile, params);
				}
			}
		}
	}

}
