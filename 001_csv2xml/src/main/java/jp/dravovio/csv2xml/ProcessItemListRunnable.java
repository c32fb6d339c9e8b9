/*
 * Wraps a run of one named ProcessItemList so it can be handed to a thread. The constructor
 * resolves the list at once and throws IllegalStateException when no list has that name. run()
 * later executes it through either the guarded or the unguarded entry point and records the
 * outcome. When built with a ProcessItemListSupport, run() also writes the busy and error state
 * into that object's fields.
 */
package jp.dravovio.csv2xml;

import java.text.MessageFormat;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;

import org.apache.log4j.Logger;

/**
 * ProcessItemListを処理するRunnableインタフェースを実装したクラス
 */
public class ProcessItemListRunnable implements Runnable {

	protected static Logger logger = Logger.getLogger(ProcessItemListSupport.class);
	
	public static final String RES_START_PROCESS_ITEM_LIST = "START_PROCESS_ITEM_LIST";
	private static String msgStartProcessItemList;
	public static final String RES_END_PROCESS_ITEM_LIST = "END_PROCESS_ITEM_LIST";
	private static String msgEndProcessItemList;
	public static final String RES_FAILED_PROCESS_ITEM_LIST = "FAILED_PROCESS_ITEM_LIST";
	private static String msgFailedProcessItemList;
	
	private String processname;
	private Map params;
	private ProcessItemList processItemList;
	/**
	 * Chooses processHard, which skips the list's busy guard, over process, which returns false
	 * without running when the list is already running.
	 */
	private boolean isHard;
	private ProcessItemListSupport support;
	
	/**
	 * Busy and failure state of this runnable, written by run(); error is true on failure, in
	 * ProcessItemList's sense.
	 */
	private boolean process;
	private boolean error;
	
	public ProcessItemListRunnable(String processname, Map params,
					boolean isHard)
			throws IllegalStateException {
		// The message texts are static fields, reloaded by each construction.
		msgStartProcessItemList = MessageResourceManager.getMessageForCode(ProcessItemListSupport.class, RES_START_PROCESS_ITEM_LIST);
		msgEndProcessItemList = MessageResourceManager.getMessageForCode(ProcessItemListSupport.class, RES_END_PROCESS_ITEM_LIST);
		msgFailedProcessItemList = MessageResourceManager.getMessageForCode(ProcessItemListSupport.class, RES_FAILED_PROCESS_ITEM_LIST);
		
		process = false;
		error = false;
		this.processname = processname;
		this.params = params;
		this.isHard = isHard;
		// A null name picks the default list stored under "".
		this.processItemList = ProcessItemList.getInstance(processname);
		if (processItemList == null) {
			throw new IllegalStateException();
		}
	}
	public ProcessItemListRunnable(String processname, Map params,
					boolean isHard, ProcessItemListSupport support)
			throws IllegalStateException {
		this(processname, params, isHard);
		this.support = support;
	}
	
	public boolean isProcess() {
		return process;
	}
	public boolean isError() {
		return error;
	}
	
	@Override
	public void run() {
        process = true;
        Object[] oa = new Object[] { processname };
		// Any Exception from the run is caught below and counted as failure, so run() does not
		// pass it on to the thread.
		try {
			String msg = new MessageFormat(msgStartProcessItemList).format(oa);
			logger.info(msg);
			boolean error;
			if (isHard) {
				error = processItemList.processHard(params);
			} else {
				error = processItemList.process(params);
			}
			this.error = error;
			// The support object receives the same result as this runnable.
			if (support != null) {
				support.error = error;
			}
			msg = new MessageFormat(msgEndProcessItemList).format(oa);
			logger.info(msg);
		} catch (Exception e) {
			this.error = true;
			if (support != null) {
				support.error = true;
			}
			String msg = new MessageFormat(msgFailedProcessItemList).format(oa);
			logger.error(msg, e);
		} finally {
			// Cleared in finally, so the busy state ends even after an exception.
			this.process = false;
			if (support != null) {
				support.process = false;
			}
		}
	}
	
}
