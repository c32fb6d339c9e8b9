/*
 * Decides whether a file name belongs to one configured item and, if it does, runs the named
 * ProcessItemList for that file. loadConfig turns whitespace-separated attributes into a set of
 * exact names and lists of suffixes and prefixes, plus an optional regex, upper-cased when case is
 * ignored. checkFilename tests a name against these and against the optional run-time srcfilenames
 * and srcfileregex parameters. process gives the list a copy of the parameters with the file's
 * paths added, then copies the exported entries back.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import jp.dravovio.util.MessageResourceManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ProcessDirectoryItem {
	private static final Logger logger = Logger.getLogger(ProcessDirectoryItem.class);

	public static final String RES_NO_PROCESS_ITEM_LIST = "NO_PROCESS_ITEM_LIST";
	private static String msgNoProcessItemList;

	private String name;
	private String destFilename;
	private boolean isDestDirectory;

	private boolean filenameIgnoreCase;

	private List ExportParamnames;

	private Set srcfilenames;
	private List srcfilesuffixes;
	private List srcfileprefixes;
	private Pattern srcfileregex;

	public String toString()
	{
		return this.getClass().getSimpleName() + "{"
				+ "name=" + name
				+ ",destFilename=" + destFilename
				+ ",isDestDirectory=" + isDestDirectory
				+ ",filenameIgnoreCase=" + filenameIgnoreCase
				+ ",ExportParamnames=" + ExportParamnames
				+ ",srcfilenames=" + srcfilenames
				+ ",srcfilesuffixes=" + srcfilesuffixes
				+ ",srcfileprefixes=" + srcfileprefixes
				+ ",srcfileregex=" + srcfileregex
				+ "}";
	}

	protected ProcessDirectoryItem(Element elem, boolean filenameIgnoreCase) throws IllegalStateException
	{
		msgNoProcessItemList = MessageResourceManager.getMessageForCode(ProcessDirectoryItem.class,
				RES_NO_PROCESS_ITEM_LIST);

		isDestDirectory = false;
		this.filenameIgnoreCase = filenameIgnoreCase;
		loadConfig(elem);
	}

	private void loadConfig(Element elem) throws IllegalStateException
	{
		String s;

		s = elem.getAttribute("name");
		if (!s.equals(""))
			name = s;

		s = elem.getAttribute("isDestDirectory");
		if (!s.equals(""))
			isDestDirectory = Boolean.valueOf(s).booleanValue();

		// The item's own attribute overrides the directory-wide default, and it is read before the
		// lists below so that their upper-casing follows the final setting.
		s = elem.getAttribute("filenameIgnoreCase");
		if (!s.equals(""))
			filenameIgnoreCase = Boolean.valueOf(s).booleanValue();

		s = elem.getAttribute("dstfilename");
		if (!s.equals(""))
			destFilename = s;

		s = elem.getAttribute("exportparamnames");
		// Parameter names are never upper-cased, since they are map keys and not file names.
		ExportParamnames = makeList(s, false);



		s = elem.getAttribute("srcfilenames");
		this.srcfilenames = makeSet(s, filenameIgnoreCase);

		String srcfileextsAttr = elem.getAttribute("srcfileexts");
		if (!srcfileextsAttr.equals(""))
			logger.info("ProcessDirectoryItem element srcfileexts attribute is deplicated, use srcfilesuffixes attribute");
		s = elem.getAttribute("srcfilesuffixes");
		if (s.equals(""))
			s = srcfileextsAttr;
		// srcfileexts is the older name, used only when srcfilesuffixes is empty.
		srcfilesuffixes = makeList(s, filenameIgnoreCase);

		s = elem.getAttribute("srcfileprefixes");
		srcfileprefixes = makeList(s, filenameIgnoreCase);

		s = elem.getAttribute("srcfileregex");
		if (!s.equals("")) {
			int flag = 0;
			if (filenameIgnoreCase) flag = Pattern.CASE_INSENSITIVE;
			// The pattern must match the whole original name, and any case folding comes from the
			// flag.
			srcfileregex = Pattern.compile(s, flag);
		}
	}

	private Set makeSet(String ss, boolean ignoreCase)
	{
		if (ss == null || ss.equals(""))
		{
			return Collections.EMPTY_SET;
		}

		// StringTokenizer splits on whitespace, so "a.csv  b.csv" gives two names, stored as A.CSV
		// and B.CSV when case is ignored.
		StringTokenizer stk = new StringTokenizer(ss);
		Set set = new HashSet();
		while (stk.hasMoreTokens()) {
			String s = stk.nextToken();
			if (ignoreCase) s = s.toUpperCase();
			set.add(s);
		}
		return set;
	}

	private List makeList(String ss, boolean ignoreCase)
	{
		if (ss == null || ss.equals(""))
		{
			return Collections.EMPTY_LIST;
		}

		StringTokenizer stk = new StringTokenizer(ss);
		int size = stk.countTokens();
		ArrayList sa = new ArrayList(size);
		while (stk.hasMoreTokens()) {
			String s = stk.nextToken();
			if (ignoreCase) s = s.toUpperCase();
			sa.add(s);
		}
		return sa;
	}

	public boolean isDefaultItem()
	{
		return (srcfilenames.isEmpty() && srcfilesuffixes.isEmpty() && srcfileprefixes.isEmpty() && srcfileregex == null);
	}

	public boolean checkFilename(String filename)
	{
		return checkFilename(filename, Collections.EMPTY_MAP);
	}

	public boolean checkFilename(String filename, Map params)
	{
		String ufilename;
		if (filenameIgnoreCase) {
			ufilename = filename.toUpperCase();
		} else {
			ufilename = filename;
		}

		// An exact name or a configured-regex match accepts the file at once; the run-time regex,
		// the suffixes and the prefixes that follow can only reject.
		if (srcfilenames.contains(ufilename))
		{
			return true;
		}

		// comma separated file names passed at run time
		if (params.containsKey("srcfilenames")) {
			// A params step stores a StringBuffer, so the value is read through toString.
			String[] fList = params.get("srcfilenames").toString().split(",");
			for (int i=0; i<fList.length; i++) {
				// An entry matches when it is the whole name, compared like the configured names.
				// With run-time "x,old_a.csv", file "a.csv" does not match.
				String f = filenameIgnoreCase ? fList[i].toUpperCase() : fList[i];
				if (f.equals(ufilename)) {
					return true;
				}
			}
		}

		if (srcfileregex != null && srcfileregex.matcher(filename).matches())
		{
			return true;
		}

		if (params.containsKey("srcfileregex")) {
			String s = params.get("srcfileregex").toString();
			int flag = 0;
			if (filenameIgnoreCase) flag = Pattern.CASE_INSENSITIVE;
			Pattern p = Pattern.compile(s, flag);
			if (!p.matcher(filename).matches()) {
				return false;
			}
		}

		// Example with case ignored, suffix .CSV and prefix IN_: data.csv becomes DATA.CSV, passes
		// the suffix test, fails the prefix test and is rejected.
		if (!srcfilesuffixes.isEmpty())
		{
			boolean ismatch = false;
			Iterator ite = srcfilesuffixes.iterator();
			while (ite.hasNext()) {
				String suffix = (String) ite.next();
				if (ufilename.endsWith(suffix)) {
					ismatch = true;
					break;
				}
			}

			if (!ismatch)
			{
				return false;
			}
		}

		if (!srcfileprefixes.isEmpty())
		{
			boolean ismatch = false;
			Iterator ite = srcfileprefixes.iterator();
			while (ite.hasNext()) {
				String prefix = (String) ite.next();
				if (ufilename.startsWith(prefix)) {
					ismatch = true;
					break;
				}
			}

			if (!ismatch)
			{
				return false;
			}
		}

		return true;
	}

	public boolean process(File file, File dstdir, File reldir, Map params) throws IOException
	{

		// An item without a list name claims the file but does nothing, which still keeps the
		// default item from handling it.
		if (name == null)
			return true;

		// New keys and removals made by the list stay in this copy, but the values are shared
		// objects, so a StringBuffer changed in place changes in the caller's map too.
		HashMap newparams = new HashMap(params);
		newparams.put("%srcfilename;", file);
		File relfilename = new File(reldir, file.getName());
		String fn = (destFilename != null) ? destFilename : file.getName();
		// With dstdir out and file a.csv, the target is out/a.csv, or out/b.xml when dstfilename
		// is b.xml; only isDestDirectory with dstfilename "." makes the target out itself.
		File dstfilename = (isDestDirectory && (destFilename != null) && (fn.equals(".")))
				? dstdir : new File(dstdir, fn);
		if (isDestDirectory) ProcessUtil.makeDirectorys(dstdir);
		newparams.put("%dstfilename;", dstfilename.toString());
		newparams.put("%relfilename;", relfilename.toString());

		// An unknown list name becomes an IOException naming it.
		ProcessItemList itemlist = ProcessItemList.getInstance(name);

		if (itemlist == null)
		{
			String msg;
			Object[] args =
			{ name };
			msg = new MessageFormat(msgNoProcessItemList).format(args);
			throw new IOException(msg);
		}

		itemlist.process(newparams);

		// copy the requested parameters back to the caller
		Iterator ite = this.ExportParamnames.iterator();
		// Each exported name is copied even if the list never set it, which writes null into the
		// caller's map for that name.
		while (ite.hasNext()) {
			Object key = ite.next();
			params.put(key, newparams.get(key));
		}
		newparams.clear();
		return true;
	}

}
