package jp.dravovio.csv2xml;

import java.util.Map;

/**
 * Shared holder for starting ProcessItemListRunnable jobs. Only process() checks and sets the
 * process flag; the other entry points start a job regardless of it.
 */
public class
ProcessItemListSupport
{
    private static ProcessItemListSupport	instance = null;
    
    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static synchronized ProcessItemListSupport
    getInstance()
    {
	if (instance == null) {
	    instance = new ProcessItemListSupport();
	}
	return instance;
    }
    
    boolean			process = false;
    private boolean		initerror = false;
    
    boolean			error = false;
    
    protected
    ProcessItemListSupport()
    {
	// Taken once here, so a static init error in ProcessItemList is seen only if it already
	// happened when the instance was created.
	initerror = ProcessItemList.isStaticInitError();
    }
    
    public boolean
    isProcess()
    {
	return process;
    }    
    
    public boolean
    isInitError()
    {
	return initerror;
    }
    
    public boolean
    isError()
    {
	return error;
    }
    
    /**
     * 処理を開始する.
     * 開始する前に 'isProcess()' メソッドを使用すれば、既に実行中かを判定可能.
     * スレッドで実行されるので、単にリクエストは受け付けられたことを示す。
     * @param processname	Key.	ProcessItem#PROCESSNAME_* or ProcessItem#setProcessname で登録した名前
     * @param params		パラメータ. nullでも可.
     * @return true:リクエストが受け付けられた.
     */
    public boolean
    process(String processname, Map params)
    {
	// Test and set happen under one lock, so of two concurrent callers only one gets past with the
	// flag set; the other returns false.
	synchronized(this) {
	    if (process) {
		return false;
	    }
	    process = true;
	}
	
	Runnable	runnable = null;
	try {
	    runnable = new ProcessItemListRunnable(
		processname,
		params,
		false,
		this);
	} catch (IllegalStateException e) {
	    // The request is rejected when the runnable cannot be built for this name and parameters.
	    process = false;
	    return false;
	}
	new Thread(runnable).start();
	return true;
    }

    /**
     * Unlike process(), this neither reads nor sets the process flag before starting the thread.
     */
    public boolean
    processWithProcessLock(String processname, Map params)
    {
	Runnable	runnable = null;
	try {
	    runnable = new ProcessItemListRunnable(
		processname,
		params,
		false);
	} catch (IllegalStateException e) {
	    return false;
	}
	new Thread(runnable).start();
	return true;
    }    
    
    /**
     * 処理を開始する.
     * 開始する前に 'isProcess()' メソッドを使用すれば、既に実行中かを判定可能.
     * スレッドで実行されるので、単にリクエストは受け付けられたことを示す。
     * @param processname	Key.	ProcessItem#PROCESSNAME_* or ProcessItem#setProcessname で登録した名前
     * @param params		パラメータ. nullでも可.
     * @return true:リクエストが受け付けられた.
     */
    public boolean
    processHard(String processname, Map params)
    {
	Runnable	runnable = null;
	try {
	    runnable = new ProcessItemListRunnable(
		processname,
		params,
		true);
	} catch (IllegalStateException e) {
	    return false;
	}
	new Thread(runnable).start();
	return true;
    }
    
    /**
     * 同期的に処理を行う.
     * スレッドを起動しない。
     * @param processname	Key.	ProcessItem#PROCESSNAME_* or ProcessItem#setProcessname で登録した名前
     * @param params		パラメータ. nullでも可.
     * @return true:リクエストが受け付けられた.
     */
    public boolean
    processNonThread(String processname, Map params)
    {
	Runnable	runnable = null;
	try {
	    runnable = new ProcessItemListRunnable(
		processname,
		params,
		false);
	} catch (IllegalStateException e) {
	    return false;
	}
	// Runs on the caller's thread, so true is returned only after run() finishes, and an unchecked
	// exception from run() reaches the caller.
	runnable.run();
	return true;
    }
    
    /**
     * 同期的に処理を行う.
     * スレッドを起動しない。
     * @param processname	Key.	ProcessItem#PROCESSNAME_* or ProcessItem#setProcessname で登録した名前
     * @param params		パラメータ. nullでも可.
     * @return true:リクエストが受け付けられた.
     */
    public boolean
    processNonThreadHard(String processname, Map params)
    {
	Runnable	runnable = null;
	try {
	    runnable = new ProcessItemListRunnable(
		processname,
		params,
		true);
	} catch (IllegalStateException e) {
	    return false;
	}
	runnable.run();
	return true;
    }
}
