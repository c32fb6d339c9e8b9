/*
 * Ensures a directory exists as one step of a configured run. The constructor loads its message
 * texts and reads the path template from the srcfilename attribute. process resolves that template
 * against the run's parameters, then takes one of three paths: it accepts an existing directory,
 * rejects an existing plain file with an IOException, or creates the missing directory together
 * with its missing parents.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MakeDirProcess implements Process
{
	private static final boolean debug = false;

	protected static Logger logger = Logger.getLogger(MakeDirProcess.class);

	public static final String RES_MAKE_DIR = "MAKE_DIR";
	private static String msgMakeDir;

	public static final String RES_FILE_IS_NOT_DIR = "FILE_IS_NOT_DIR";
	private static String msgFileIsNotDir;

	public static final String RES_DIR_EXISTS = "DIR_EXISTS";
	private static String msgDirExists;

	public static final String RES_NO_INPUT_FILE = "NO_INPUT_FILE";
	private static String msgNoInputFile;

	private String sourceFile;
	private String exts;

	private boolean recursive;

	public String toString()
	{
		return this.getClass().getSimpleName() + "{sourceFile=" + sourceFile
				+ ",exts=" + exts + ",recursive=" + recursive + "}";
	}

	/**
	 * The message texts live in static fields, so each new instance reloads them for every
	 * instance.
	 */
	protected MakeDirProcess(Element elem) throws IllegalStateException
	{
		msgMakeDir = MessageResourceManager.getMessageForCode(
				MakeDirProcess.class, RES_MAKE_DIR);
		msgFileIsNotDir = MessageResourceManager.getMessageForCode(
				MakeDirProcess.class, RES_FILE_IS_NOT_DIR);
		msgDirExists = MessageResourceManager.getMessageForCode(
				MakeDirProcess.class, RES_DIR_EXISTS);
		msgNoInputFile = MessageResourceManager.getMessageForCode(
				MakeDirProcess.class, RES_NO_INPUT_FILE);

		recursive = false;

		loadConfig(elem);

		if (sourceFile == null)
			throw new IllegalStateException(msgNoInputFile);
	}

	private void loadConfig(Element elem) throws IllegalStateException
	{
		String s;

		// DOM getAttribute returns an empty string for an absent attribute, so an empty value
		// counts as missing and leaves sourceFile null, which makes the constructor throw.
		s = elem.getAttribute("srcfilename");
		if (!s.equals(""))
			sourceFile = s;
	}

	public boolean process(Map params) throws IOException
	{
		File SourceFile = new File(ReplaceProcessor.replaceString(sourceFile,
				params));
		String msg;

		Object[] args =
		{ SourceFile };
		msg = new MessageFormat(msgMakeDir).format(args);
		logger.info(msg);

		if (SourceFile.exists())
		{
			if (!SourceFile.isDirectory())
			{
				msg = new MessageFormat(msgFileIsNotDir).format(args);
				throw new IOException(msg);
			} else
			{
				msg = new MessageFormat(msgDirExists).format(args);
				logger.info(msg);
				return true;
			}
		} else
		{
			// File.mkdirs returns false when creation fails, so a failure shows up only in the
			// return value and not as an exception.
			return SourceFile.mkdirs();
		}
	}
}
