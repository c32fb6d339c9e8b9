/*
 * Runs the XML-to-CSV conversion as a Process step configured from the attributes of an XML
 * element. setStaticParameter stores a template instance in _instance, and each instance later
 * built from an element first copies the template's directory, output name and a derived XML2CSV,
 * then lets its own attributes override them. process expands placeholders in the directory and
 * output name from the given map, checks the input path and runs convert. On success it puts the
 * row count into the map under %xml2csv_outputrow_count;.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XMLからCSVへの変換処理.
 * 
 */
public class XML2CSVProcess implements Process {

	protected static Logger logger = Logger.getLogger(XML2CSVProcess.class);

	public static final String RES_NOT_EXISTS_INPUT_DIRECTORY =
			"NOT_EXISTS_INPUT_DIRECTORY";

	/**
	 * The message texts are static and every constructor reloads them, so the latest construction
	 * sets them for all instances.
	 */
	private static String msgNotExistsInputDirectory;

	public static final String RES_CANT_READ_INPUT_DIRECTORY =
			"CANT_READ_INPUT_DIRECTORY";

	private static String msgCantReadInputDirectory;

	public static final String RES_RUN_XML2CSV = "RUN_XML2CSV";

	private static String msgRunXML2CSV;

	public static final String RES_NO_INPUT_DIRECTORY = "NO_INPUT_DIRECTORY";

	private static String msgNoInputDirectory;

	public static final String RES_NO_OUTPUT_FILENAME = "NO_OUTPUT_FILENAME";

	private static String msgNoOutputFilename;

	public static final String RES_FAILED_INITIALIZE_PARSER =
			"FAILED_INITIALIZE_PARSER";

	private static String msgFailedInitializeParser;

	/**
	 * Template read by loadConfig; until setStaticParameter runs it is null and instances start
	 * from a fresh XML2CSV.
	 */
	private static XML2CSVProcess _instance;

	/**
	 * Builds the template that later instances copy. Config errors are logged, and even a partly
	 * loaded template is stored.
	 */
	public static void setStaticParameter(Element elem) {
		// The private constructor skips the required-field checks, so the template may lack a
		// directory or output name.
		XML2CSVProcess process = new XML2CSVProcess();
		try {
			process.loadConfig(elem);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		_instance = process;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{xml2csv=" + xml2csv
				+ ",inputDirectory=" + inputDirectory + ",outputFilename="
				+ outputFilename + "}";
	}

	private XML2CSV xml2csv;

	private String inputDirectory;

	private String outputFilename;

	private XML2CSVProcess() {
		msgNotExistsInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NOT_EXISTS_INPUT_DIRECTORY);
		msgCantReadInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_CANT_READ_INPUT_DIRECTORY);
		msgRunXML2CSV =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_RUN_XML2CSV);
		msgNoInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NO_INPUT_DIRECTORY);
		msgNoOutputFilename =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NO_OUTPUT_FILENAME);
		msgFailedInitializeParser =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_FAILED_INITIALIZE_PARSER);
	}

	protected XML2CSVProcess(Element elem) throws IllegalStateException {
		msgNotExistsInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NOT_EXISTS_INPUT_DIRECTORY);
		msgCantReadInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_CANT_READ_INPUT_DIRECTORY);
		msgRunXML2CSV =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_RUN_XML2CSV);
		msgNoInputDirectory =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NO_INPUT_DIRECTORY);
		msgNoOutputFilename =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_NO_OUTPUT_FILENAME);
		msgFailedInitializeParser =
				MessageResourceManager.getMessageForCode(XML2CSVProcess.class,
						RES_FAILED_INITIALIZE_PARSER);
		// After merging template and element, both the directory and the output name must be set,
		// or construction fails with the localized message.
		loadConfig(elem);
		if (inputDirectory == null) {
			throw new IllegalStateException(msgNoInputDirectory);
		}
		if (outputFilename == null) {
			throw new IllegalStateException(msgNoOutputFilename);
		}
	}

	private void loadConfig(Element elem) throws IllegalStateException {
		if (_instance != null) {
			// The copy shares the template's replacement table object until a table setter on the
			// copy replaces it.
			xml2csv = new XML2CSV(_instance.xml2csv);
			inputDirectory = _instance.inputDirectory;
			outputFilename = _instance.outputFilename;
		} else {
			xml2csv = new XML2CSV();
		}

		setXML2CSVParameter(xml2csv, elem);
		String filename = elem.getAttribute("srcdir");
		// DOM getAttribute returns an empty string for an absent attribute, so empty means the
		// inherited value is kept.
		if (!filename.equals("")) {
			inputDirectory = filename;
		}
		String dstfilename = elem.getAttribute("dstfilename");
		if (!dstfilename.equals("")) {
			outputFilename = dstfilename;
		}
		String dstfileencoding = elem.getAttribute("dstfileencoding");
		if (!dstfileencoding.equals("")) {
			xml2csv.outencoding = dstfileencoding;
		}
		String headerfilename = elem.getAttribute("headerfilename");
		if (!headerfilename.equals("")) {
			// Written to the static field, so it applies to every XML2CSV in the JVM and is not
			// cleared by a later element that omits it.
			XML2CSV.headerfilename = headerfilename;
		}
	}

	private void setXML2CSVParameter(XML2CSV xml2csv, Element paramelem)
			throws IllegalStateException {
		String s = paramelem.getAttribute("replaceConvertTable");
		if (!s.equals("")) {
			xml2csv.setReplace(Boolean.valueOf(s).booleanValue());
		}
		s = paramelem.getAttribute("convertTableFilename");
		if (!s.equals("")) {
			xml2csv.setConvertTableFilename(s);
		}
		s = paramelem.getAttribute("convertTableEncoding");
		if (!s.equals("")) {
			xml2csv.setConvertTableEncoding(s);
		}
	}

	/**
	 * 
	 * @see jp.dravovio.csv2xml.Process#process(java.util.Map)
	 */
	@Override
	public boolean process(Map params) throws IOException {
		// The old count is removed first, so after a false return or an exception the map holds no
		// count from an earlier run.
		params.remove("%xml2csv_outputrow_count;");
		// Placeholders are expanded from params on every call, so one instance can serve different
		// paths per run.
		File InputDirectory =
				new File(ReplaceProcessor.replaceString(inputDirectory, params));
		String dstfilename =
				ReplaceProcessor.replaceString(outputFilename, params);
		xml2csv.dstfilename = new File(dstfilename).toString();
		Object[] args = {InputDirectory, dstfilename};
		String msg = new MessageFormat(msgRunXML2CSV).format(args);
		logger.info(msg);
		// Only existence and readability are checked, so a plain file passes too and convert then
		// treats it as a single file.
		if (!InputDirectory.exists()) {
			Object[] dirArgs = {InputDirectory};
			String errMsg =
					new MessageFormat(msgNotExistsInputDirectory)
							.format(dirArgs);
			throw new IOException(errMsg);
		}
		if (!InputDirectory.canRead()) {
			Object[] dirArgs = {InputDirectory};
			String errMsg =
					new MessageFormat(msgCantReadInputDirectory)
							.format(dirArgs);
			throw new IOException(errMsg);
		}
		int rowcnt;
		try {
			// Per-file parse errors are handled inside convert, so a SAXException here comes from
			// parser setup. An IOException propagates to the caller.
			rowcnt = xml2csv.convert(InputDirectory.toString());
		} catch (SAXException e) {
			logger.warn(msgFailedInitializeParser, e);
			return false;
		} catch (ParserConfigurationException e) {
			logger.warn(msgFailedInitializeParser, e);
			return false;
		}
		params.put("%xml2csv_outputrow_count;", rowcnt);
		return true;
	}
}
