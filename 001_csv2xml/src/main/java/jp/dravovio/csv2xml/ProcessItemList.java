/*
 * Loads every ProcessItemList element found at the Config/ProcessItemList location of the shared
 * configuration document when the class is first used, and keeps them in a static map by their
 * name attribute. Each list holds ordered ProcessItem chains and ErrorProcessItem handlers keyed
 * by name, and contributes ProcessStaticParameter values to one parameter map shared by all lists.
 * A run copies those static values, overlays the caller's parameters and runs each chain in turn.
 * When a chain throws an IOException, the run starts the handler chosen by the failing step's
 * element name. main is a command-line front end that parses options, picks a list and starts
 * either a full run or a run of selected steps.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import jp.dravovio.util.ConfigManager;
import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.XMLManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessItemList {

	protected static Logger logger = Logger.getLogger(ProcessItemList.class);
	public static final String RES_PROCESS_START = "PROCESS_START";
	private static String msgProcessStart;
	public static final String RES_PROCESS_END = "PROCESS_END";
	private static String msgProcessEnd;
	public static final String RES_PROCESS_FAILED = "PROCESS_FAILED";
	private static String msgProcessFailed;
	public static final String RES_ERROR_PROCESS_START = "ERROR_PROCESS_START";
	private static String msgErrorProcessStart;
	public static final String RES_ERROR_PROCESS_END = "ERROR_PROCESS_END";
	private static String msgErrorProcessEnd;
	public static final String RES_ERROR_PROCESS_FAILED = "ERROR_PROCESS_FAILED";
	private static String msgErrorProcessFailed;
	public static final String RES_INVALID_ELEMENT = "INVALID_ELEMENT";
	private static String msgInvalidElement;
	public static final String RES_NO_DEFAULT_PROCESS = "NO_DEFAULT_PROCESS";
	private static String msgNoDefaultProcess;
	public static final String RES_NO_PROCESS = "NO_PROCESS";
	private static String msgNoProcess;
	public static final String RES_HELP = "HELP";
	private static String msgHelp;
	public static final String RES_INVALID_OPTION = "INVALID_OPTION";
	private static String msgInvalidOption;
	public static final String RES_TWO_PROCESS_NAME = "TWO_PROCESS_NAME";
	private static String msgTwoProcessName;

	protected static final String ProcessItemListElementName = "ProcessItemList";
	protected static final String ProcessStaticParameterElementName = "ProcessStaticParameter";
	protected static final String ProcessItemElementName = "ProcessItem";
	protected static final String ErrorProcessItemElementName = "ErrorProcessItem";
	protected static final String[] ProcessItemListLocate = {
		"Config", "ProcessItemList"
	};

	/**
	 * Keyed by the name attribute. A list without one is stored under "", because DOM getAttribute
	 * returns an empty string for a missing attribute, and that entry serves as the default; a
	 * later list with the same name replaces an earlier one.
	 */
	private static Map instanceMap;
	/**
	 * These two initializers must stay above the static block that builds instanceMap, because
	 * static initializers run in textual order: staticparam has to exist before list constructors
	 * add to it, and staticInitError's false must be assigned before construction can set it to
	 * true, not after, where it would erase that value.
	 */
	private static boolean staticInitError = false;
	/**
	 * One map for all lists: ProcessStaticParameter values from every list are merged here, with a
	 * later key overwriting an earlier one, and every run starts from a copy.
	 */
	private static Map staticparam = new HashMap();
	static {
		instanceMap = createInstanceMap();
	}
	private LinkedList processItemList;
	/**
	 * True while a run started through either process method is in progress on this instance;
	 * blocks a second overlapping run.
	 */
	private boolean process;
	private boolean initerror;
	/**
	 * Set by processHard when any chain threw; true means failure, the opposite sense of
	 * ProcessItem.process.
	 */
	private boolean error;
	/**
	 * ErrorProcessItem chains keyed by their name attribute; the "" entry is the fallback for
	 * failures that have no matching name.
	 */
	private HashMap errorProcessItemList;
	
	/**
	 * A null name selects the default list stored under ""; the result is null when no list has
	 * the name.
	 */
	public static ProcessItemList getInstance(String s) {
		if (s == null) {
			s = "";
		}
		return (ProcessItemList)instanceMap.get(s);
	}
	public static boolean isStaticInitError() {
		return staticInitError;
	}
	
	/**
	 * Runs once from the static initializer, before the message texts below are loaded;
	 * constructing lists uses none of them. A list that reports an init error sets staticInitError
	 * but is still stored and can be run.
	 */
	private static Map createInstanceMap() {
		Map map = new HashMap();
		Document doc = ConfigManager.getInstance().getDocument();
		if (doc != null) {
			for (Node node = XMLManager.getChildNode(doc, ProcessItemListLocate); node != null;
					node = node.getNextSibling()) {
				if (!(node instanceof Element)
						|| !node.getNodeName().equals(ProcessItemListElementName)) {
					continue;
				}
				Element childelem = (Element)node;
				ProcessItemList processlist = new ProcessItemList(childelem);
				String name = childelem.getAttribute("name");
				map.put(name, processlist);
				if (processlist.isInitError()) {
					staticInitError = true;
				}
			}
		}
		return map;
	}

	static {
		// Loaded with the class, so help and option errors have their texts without any list.
		msgProcessStart = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_PROCESS_START);
		msgProcessEnd = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_PROCESS_END);
		msgProcessFailed = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_PROCESS_FAILED);
		msgErrorProcessStart = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_ERROR_PROCESS_START);
		msgErrorProcessEnd = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_ERROR_PROCESS_END);
		msgErrorProcessFailed = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_ERROR_PROCESS_FAILED);
		msgInvalidElement = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_INVALID_ELEMENT);
		msgNoDefaultProcess = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_NO_DEFAULT_PROCESS);
		msgNoProcess = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_NO_PROCESS);
		msgHelp = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_HELP);
		msgInvalidOption = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_INVALID_OPTION);
		msgTwoProcessName = MessageResourceManager.getMessageForCode(ProcessItemList.class, RES_TWO_PROCESS_NAME);
	}

	/**
	 * Configuration errors do not escape: they are logged and recorded in initerror, so a broken
	 * list still appears in the map.
	 */
	protected ProcessItemList(Element elem) {
		processItemList = new LinkedList();
		process = false;
		initerror = false;
		error = false;
		errorProcessItemList = new HashMap();
		// それぞれのプロセスをロード
		try {
			loadConfig(elem);
		} catch (IllegalStateException e) {
			initerror = true;
			logger.error("不正なProcessItemList要素が存在します。", e);
		}
	}
	
	protected void loadConfig(Element elem) throws IllegalStateException {
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			Element childelem = (Element)child;
			String childname = child.getNodeName();
			// Each child is tried on its own, so one bad ProcessItem or ErrorProcessItem sets
			// initerror and is left out while its siblings still load; elements with other names
			// are ignored.
			try {
				if (childname.equals(ProcessStaticParameterElementName)) {
					Map map = ProcessStaticParameter.setParameter(childelem);
					staticparam.putAll(map);
				} else if (childname.equals(ProcessItemElementName)) {
					ProcessItem item = new ProcessItem(childelem);
					processItemList.add(item);
				} else if (childname.equals(ErrorProcessItemElementName)) {
					String name = childelem.getAttribute("name");
					errorProcessItemList.put(name, new ProcessItem(childelem));
				}
			} catch (IllegalStateException e) {
				initerror = true;
				logger.error("不正なProcessItem要素が存在します。", e);
			}
		}
	}
	
	public boolean isProcess() {
		return process;
	}
	public boolean isInitError() {
		return initerror;
	}
	public boolean isError() {
		return error;
	}
	
	/**
	 * Returns false at once, without running, when this instance is already running; otherwise
	 * returns processHard's result, where true means at least one chain failed. The flag is
	 * checked and set under the instance lock so two threads cannot both start.
	 */
	public boolean process(Map params) {
		synchronized (this) {
			if (process) {
				return false;
			}
			process = true;
			error = false;
		}
		try {
			return processHard(params);
		} finally {
			process = false;
		}
	}
	/**
	 * Same busy guard as process(Map), for a run of selected steps.
	 */
	public boolean process(String execOrder, Map params) {
		synchronized (this) {
			if (process) {
				return false;
			}
			process = true;
			error = false;
		}
		try {
			return processHard(execOrder, params);
		} finally {
			process = false;
		}
	}
	
	
	/**
	 * Runs without the busy guard. The working map starts as a copy of staticparam overlaid by
	 * params, so caller values win on equal keys. All chains share it, so values one chain stores
	 * are seen by the next. Only an IOException counts as failure, since the chain's boolean
	 * result is not read; a failing chain is logged, its handler run, and the loop moves on.
	 */
	public boolean processHard(Map params) {
		error = false;
		HashMap map = new HashMap(staticparam);
		if (params != null) {
			map.putAll(params);
		}
		Iterator i = processItemList.iterator();
		while (i.hasNext()) {
			ProcessItem item = (ProcessItem)i.next();
			logger.debug(msgProcessStart);
			
			try {
				item.process(map);
			} catch (IOException e) {
				logger.error(msgProcessFailed, e);
				String msg = e.getLocalizedMessage();
				// The handler is chosen by the failing step's element name: a failure in a
				// CopyFileProcess step uses ErrorProcessItem name="CopyFileProcess" if present,
				// otherwise the "" handler; with neither, the failure is only logged.
				String name = item.getErrorProcessName();
				ProcessItem ErrorProcessItem =
					(ProcessItem)errorProcessItemList.get(name);
				if (ErrorProcessItem == null) {
					ErrorProcessItem =
						(ProcessItem)errorProcessItemList.get("");
				}
				if (ErrorProcessItem != null) {
					logger.error(msgErrorProcessStart);
					// The handler and every later chain can read the exception text under this
					// key, which stays in the map for the rest of the run.
					map.put("%errormessage;", msg);
					try {
						ErrorProcessItem.process(map);
						logger.error(msgErrorProcessEnd);
					} catch (IOException e2) {
						logger.error(msgErrorProcessFailed);
						msg = e2.getLocalizedMessage();
						if (msg != null) {
							logger.error(msg);
						}
					}
				}
				error = true;
				continue;
			}
			logger.debug(msgProcessEnd);
		}
		// The run's values go back to the caller, e.g. for ProcessDirectoryItem's exportparamnames.
		if (params != null) {
			params.putAll(map);
		}
		return error;
	}	

	
	/**
	 * Runs only selected steps, by their position in each chain's step list (the positions -l
	 * prints). execOrder is a comma list checked by analyzeArgument: "2-4" runs 2, 3 and 4, "-3"
	 * runs 0 to 3, "5-" runs 5 to the end, and "1" runs step 1. Every segment applies to every
	 * chain, in the order given, so "3,1" runs 3 then 1 and overlapping segments repeat steps.
	 * Unlike the Map form, the merged map is not copied back into params.
	 */
	public boolean processHard(String execOrder, Map params) {
		error = false;
		HashMap map = new HashMap(staticparam);
		if (params != null) {
			map.putAll(params);
		}
		Iterator i = processItemList.iterator();
		while (i.hasNext()) {
			ProcessItem item = (ProcessItem)i.next();
			LinkedList processList = item.getProcessList();
			logger.debug(msgProcessStart);
			
			try {
				String[] execOrderList = execOrder.split(",");
				for (int eolIdx=0; eolIdx < execOrderList.length; eolIdx++) {
					// ソートされていないパターンだけは想定する。
					int from = 0;
					int to = processList.size();
					if (execOrderList[eolIdx].indexOf("-") >= 0) {
						if (execOrderList[eolIdx].startsWith("-")) {
							to = Integer.parseInt(execOrderList[eolIdx].substring(execOrderList[eolIdx].indexOf("-") + 1));
						} else if (execOrderList[eolIdx].endsWith("-")) {
							from = Integer.parseInt(execOrderList[eolIdx].substring(0, execOrderList[eolIdx].indexOf("-")));
						} else {
							to = Integer.parseInt(execOrderList[eolIdx].substring(execOrderList[eolIdx].indexOf("-") + 1));
							from = Integer.parseInt(execOrderList[eolIdx].substring(0, execOrderList[eolIdx].indexOf("-")));
						}
					} else {
						from = Integer.parseInt(execOrderList[eolIdx]);
						to = from;
					}
					// The second bound stops at the last step, so an end past the chain is cut
					// off: "2-9" on a 4-step chain runs 2 and 3, and "5-" (to = size) runs nothing
					// on that chain.
					for (int idx=from; idx <= to && idx <= processList.size()-1; idx++) {
						logger.info("executing " + idx);
						Process process = (Process)processList.get(idx);
						// Steps are called directly, not through ProcessItem.process, so their
						// boolean result is not checked and the item's error name is not updated;
						// the handler lookup below uses a name left by an earlier full run, or
						// null, which falls through to the "" handler.
						process.process(map);
					}
				}
			} catch (IOException e) {
				logger.error(msgProcessFailed, e);
				String msg = e.getLocalizedMessage();
				String name = item.getErrorProcessName();
				ProcessItem ErrorProcessItem =
					(ProcessItem)errorProcessItemList.get(name);
				if (ErrorProcessItem == null) {
					ErrorProcessItem =
						(ProcessItem)errorProcessItemList.get("");
				}
				if (ErrorProcessItem != null) {
					logger.error(msgErrorProcessStart);
					map.put("%errormessage;", msg);
					try {
						ErrorProcessItem.process(map);
						logger.error(msgErrorProcessEnd);
					} catch (IOException e2) {
						logger.error(msgErrorProcessFailed);
						msg = e2.getLocalizedMessage();
						if (msg != null) {
							logger.error(msg);
						}
					}
				}
				error = true;
				continue;
			}
			logger.debug(msgProcessEnd);
		}
		return error;
	}	

	/**
	 * Indexes restart at 0 for each chain; these are the positions that -x takes.
	 */
	public void showProcessList() {
		Iterator i = processItemList.iterator();
		while (i.hasNext()) {
			ProcessItem item = (ProcessItem)i.next();
			LinkedList processList = item.getProcessList();
			for (int idx=0; idx < processList.size(); idx++) {
				System.out.println(idx + ":" + processList.get(idx));
			}
		}
	}

	/**
	 * Set by analyzeArgument and read by main; being static, they keep their values for the life
	 * of the class.
	 */
	private static boolean isHelpOnly = false;
	private static boolean isShowProcessList = false;
	private static String execOrder = null;
	/**
	 * Order of precedence: a parse error or -h prints help and stops; otherwise -l lists the
	 * steps, -x runs the selected steps, and with neither the whole list runs. A missing name
	 * falls back to the default list, and the run's result is not reported.
	 */
	public static void main(String[] argv) {
		HashMap map = new HashMap();
		String name = null;

		try {
			name = analyzeArgument(argv, map);
		} catch (IllegalStateException e) {
			System.out.println("ERROR: " + e.getMessage());
			helpCommand();
			return;
		}
		if (isHelpOnly) {
			helpCommand();
			return;
		}
		ProcessItemList proc = ProcessItemList.getInstance(name);
		if (proc == null) {
			if (name != null && !name.equals("")) {
				System.err.println(msgNoProcess);
			} else {
				System.err.println(msgNoDefaultProcess);
			}
			return;
		}
		if (isShowProcessList) {
			proc.showProcessList();
		} else if (execOrder != null) {
			proc.process(execOrder, map);
		} else {
			proc.process(map);
		}
	}
	private static void helpCommand() {
		System.out.println(msgHelp);
	}
	/**
	 * Returns the single non-option argument as the list name, or null. -pNAME=VALUE adds a
	 * parameter, e.g. -pkey=abc puts key -> abc; -p=abc and -pkey are ignored. Only the second
	 * character is checked, so -help acts like -h, and a lone "-" is taken as a name. A second
	 * name or an unknown option throws IllegalStateException, which main turns into help.
	 */
	private static String analyzeArgument(String[] argv, HashMap map) {
		String name = null;
		int len = argv.length;
		for (int i=0; i<len; i++) {
			String s = argv[i];
			if (s.length() >= 2 && s.charAt(0) == '-') {
				switch (s.charAt(1)) {
					case 'h': case 'H':
						isHelpOnly = true;
						break;
					case 'l': case 'L':
						isShowProcessList = true;
						break;
					case 'p': case 'P':
						int eqloc = s.indexOf('=');
						if (s.length() > 2 && eqloc > 2) {
							String pname = s.substring(2, eqloc);
							String pvalue = s.substring(eqloc + 1);
							map.put(pname, pvalue);
						}
						break;
					case 'x': case 'X':
						execOrder = s.substring(2);
						// Validated here before processHard parses it: comma-separated segments N,
						// N-, N-M or -N, so "0-2,5" passes while "2--3" and "a" fail.
						if (execOrder == null || !execOrder.matches("([0-9]+-?[0-9]*|-[0-9]+)(,([0-9]+-?[0-9]*|-[0-9]+))*")) {
							throw new IllegalStateException(new MessageFormat(msgInvalidOption).format(new Object[] {s}));
						}
						break;
					default:
						throw new IllegalStateException(new MessageFormat(msgInvalidOption).format(new Object[] {s}));
				}
			} else {
				if (name != null) {
					throw new IllegalStateException(new MessageFormat(msgTwoProcessName)
							.format(new Object[] {name,s}));
				}
				name = s;
			}
		}
		return name;
	}
}
