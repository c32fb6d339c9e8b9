/*
 * Builds a chain of steps from the child elements of one configuration element and runs them in
 * document order. Construction walks the children once. Element names listed in loadConfig map
 * straight to their classes, and a nested ProcessItem recurses. Other names are resolved through a
 * name-to-class table and a reflective constructor that takes the Element. Each step and its
 * element name are kept at matching positions in two parallel lists. A run passes one shared
 * parameter map through the steps, stops at the first failure and records the failing element
 * name, so a caller can pick an error handler by that name.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessItem implements Process {

	protected static Logger logger = Logger.getLogger(ProcessItem.class);
	private static final boolean debug = false;
	public static final String RES_CREATE_PROCESS_FAILED = "CREATE_PROCESS_FAILED";
	/**
	 * Shared by all instances and reloaded by every constructor; createProcess formats it with the
	 * element name and the class name as arguments 0 and 1 when a reflective build fails.
	 */
	private static String msgCreateProcessFailed;

	protected static final String ProcessItemElementName = "ProcessItem";
	protected static final String CSV2XMLProcessElementName = "CSV2XMLProcess";
	protected static final String CopyFileProcessElementName = "CopyFileProcess";
	protected static final String ProcessDirectoryElementName = "ProcessDirectory";
	protected static final String DeleteFileProcessElementName = "DeleteFileProcess";
	protected static final String ParamsProcessElementName = "ParamsProcess";
	protected static final String MakeDirProcessElementName = "MakeDirProcess";
	protected static final String RemoveFileProcessElementName = "RemoveFileProcess";
	protected static final String XML2CSVProcessElementName = "XML2CSVProcess";
	protected static final String PrintProcessElementName = "PrintProcess";
	protected static final String AssertProcessElementName = "AssertProcess";
	protected static final String CSVParserProcessElementName = "CSVParserProcess";
	
	/**
	 * Fallback for element names that loadConfig does not handle directly: column 0 is the element
	 * name, column 1 the fully qualified class, which needs a public constructor taking an Element
	 * and is cast to Process; the first matching row wins.
	 */
	protected static final String[][] ElementClassnameTable = {
		{"XSLProcess","jp.dravovio.csv2xml.XSLProcess"},
		{"XLS2XMLProcess","jp.dravovio.csv2xml.XLS2XMLProcess"},
		{"SchemaVerifyProcess","jp.dravovio.csv2xml.SchemaVerifyProcess"},
		{"MailSendProcess","jp.dravovio.csv2xml.MailSendProcess"},
		{"PackZIPProcess","jp.dravovio.csv2xml.PackZIPProcess"},
		{"CreateIndexProcess","jp.dravovio.csv2xml.CreateIndexProcess"},
		{"CallMailSendBeanProcess","jp.dravovio.gcatadmin.app.CallMailSendBeanProcess"}
	};

	/**
	 * Parallel lists: position n of procnamelist is the element name of the step at position n of
	 * processlist, and process() walks both in lockstep, so they must only change together.
	 */
	LinkedList processlist;
	LinkedList procnamelist;
	/**
	 * Element name of the step that failed in the latest process() call; null before any run and
	 * after a fully successful run.
	 */
	private String errorProcessName;

	@Override
	public String toString() {
		return getClass().getSimpleName()
			+ "{processlist=" + processlist
			+ ",procnamelist=" + procnamelist
			+ "}";
	}

	protected ProcessItem(final Element elem) throws IllegalStateException {
		
		msgCreateProcessFailed = MessageResourceManager.getMessageForCode(ProcessItem.class, RES_CREATE_PROCESS_FAILED);
		
		processlist = new LinkedList();
		procnamelist = new LinkedList();
		errorProcessName = null;
		
		loadConfig(elem);
	}

	/**
	 * Text, comment and other non-element children are skipped. An IllegalStateException from a
	 * step constructor, or one rethrown by createProcess, leaves this method and the constructor,
	 * so one bad child aborts the whole item.
	 */
	private void loadConfig(Element elem) throws IllegalStateException {
		// それぞれのプロセスをロード
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			Element childelem = (Element)child;
			String childname = child.getNodeName();
			Process process;
			if (childname.equals(ProcessItemElementName)) {
				process = new ProcessItem(childelem);
			} else if (childname.equals(CSV2XMLProcessElementName)) {
				process = new CSV2XMLProcess(childelem);
			} else if (childname.equals(CopyFileProcessElementName)) {
				process = new CopyFileProcess(childelem);
			} else if (childname.equals(ProcessDirectoryElementName)) {
				process = new ProcessDirectory(childelem);
			} else if (childname.equals(DeleteFileProcessElementName)) {
				process = new DeleteFileProcess(childelem);
			} else if (childname.equals(ParamsProcessElementName)) {
				process = new ParamsProcess(childelem);
			} else if (childname.equals(MakeDirProcessElementName)) {
				process = new MakeDirProcess(childelem);
			} else if (childname.equals(RemoveFileProcessElementName)) {
				process = new RemoveFileProcess(childelem);
			} else if (childname.equals(XML2CSVProcessElementName)) {
				process = new XML2CSVProcess(childelem);
			} else if (childname.equals(PrintProcessElementName)) {
				process = new PrintProcess(childelem);
			} else if (childname.equals(AssertProcessElementName)) {
				process = new AssertProcess(childelem);
			} else if (childname.equals(CSVParserProcessElementName)) {
				process = new CSVParserProcess(childelem);
			} else {
				process = createProcess(childelem);
				// Unknown names and failed reflective builds come back as null and are dropped
				// before either list is touched, which keeps the two lists in step.
				if (process == null) {
					continue;
				}
			}
			processlist.add(process);
			procnamelist.add(childname);
		}
	}

	/**
	 * Returns null when the name is not in the table or the class cannot be loaded, built or cast;
	 * these cases are logged, not thrown.
	 */
	private Process createProcess(Element childelem) throws IllegalStateException {
		String childname = childelem.getNodeName();

		String classname = null;
		for (int i = 0; i < ElementClassnameTable.length; i++) {
			String elemname = ElementClassnameTable[i][0];
			if (childname.equals(elemname)) {
				classname = ElementClassnameTable[i][1];
				break;
			}
		}

		if (classname == null) {
			logger.error("unknown process " + childname);
			return null;
		}
		try {
			Class processClass = Class.forName(classname);
			Class[] ca = {Element.class};
			Constructor constructor = processClass.getConstructor(ca);
			Object[] oa = {childelem};
			return (Process)constructor.newInstance(oa);
		} catch (Exception e) {
			Throwable targetException = e;
			// Reflection wraps exceptions thrown by the constructor. An IllegalStateException
			// inside is unwrapped and rethrown, so it fails configuration just as it does for
			// directly built steps; any other cause is only logged.
			if (e instanceof InvocationTargetException) {
				targetException = ((InvocationTargetException)e).getTargetException();
				if (targetException instanceof IllegalStateException) {
					throw (IllegalStateException)targetException;
				}
			}
			String msg = new MessageFormat(msgCreateProcessFailed).format(
					new Object[]{childname,classname});
			logger.error(msg, targetException);
		}
		return null;
	}

	public String getErrorProcessName() {
		return errorProcessName;
	}

	@Override
	public boolean process(Map params) throws IOException {
		Iterator nameite = procnamelist.iterator();
		Iterator i = processlist.iterator();
		while (i.hasNext()) {
			String name = (String)nameite.next();
			Process process = (Process)i.next();
			try {
				if (!process.process(params)) {
					errorProcessName = name;
					return false;
				}
			} catch (IOException e) {
				errorProcessName = name;
				throw e;
			}
		}
		// Reached only after all steps succeed, so a name left by an earlier failed run is cleared
		// here.
		errorProcessName = null;
		return true;
	}

	/**
	 * Returns the live list, not a copy; ProcessItemList indexes into it for -x runs and -l
	 * listings.
	 */
	public LinkedList getProcessList() {
		return processlist;
	}

	public LinkedList getProcessNameList() {
		return procnamelist;
	}
}
