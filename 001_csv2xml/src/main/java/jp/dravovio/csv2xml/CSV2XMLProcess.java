/*
 * Converts a CSV file to XML through a CSV2XML engine configured from a DOM element.
 * setStaticParameter stores a shared instance built from a common element. Processes created
 * afterwards copy its settings and engine, then apply their own non-empty attributes, so the
 * shared settings must be registered first to take effect. process builds paths from the parameter
 * map and may skip the work based on file timestamps. It keeps a check file in place while
 * converting and puts row and file counts back into the map.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CSV2XMLプロセス
 */
public class CSV2XMLProcess implements Process {
	private static final boolean debug = false;
	protected static Logger logger = Logger.getLogger(CSV2XMLProcess.class);

	/** 数値フォーマット置換タグ */
	protected final static String ReplaceNumberFormatElementName = "ReplaceNumberFormat";

	/** 該当CSVファイルなしエラーの通知コード */
	public final static String RES_NO_CSVFILE = "NO_CSVFILE";
	/**
	 * The message texts are static and are loaded again each time any CSV2XMLProcess is
	 * constructed.
	 */
	private static String msgNoCSVFile;

	/** CSVファイルの読み込みエラー時のメッセージコード */
	public final static String RES_CANT_READ_CSVFILE = "CANT_READ_CSVFILE";
	private static String msgCantReadCSVFile;

	/** 処理がスキップされたときのメッセージコード */
	public final static String RES_NO_REFRESH = "NO_REFRESH";
	private static String msgNoRefresh;

	/** 処理実行時のメッセージコード */
	public final static String RES_RUN_CSV2XML = "RUN_CSV2XML";
	private static String msgRunCSV2XML;

	/** 不足している入力ファイルを通知するためのメッセージコード */
	public final static String RES_NO_INPUT_CSVFILE = "NO_INPUT_CSVFILE";
	private static String msgNoInputCSVFile;

	/** 不足している出力ファイルを通知するためのメッセージコード */
	public final static String RES_NO_OUTPUT_CSVFILE = "NO_OUTPUT_CSVFILE";
	private static String msgNoOutputCSVFile;

	/** タグ誤りを報告するためのメッセージコード */
	public final static String RES_INVALID_ITEM = "INVALID_ITEM";
	private static String msgInvalidItem;

	/** タグの数値エラーを通知するためのメッセージコード */
	public final static String RES_INVALID_ITEM_NUMBER = "INVALID_ITEM_NUMBER";
	private static String msgInvalidItemNumber;

	/** 無効なフォーマットエラーを報告するためのメッセージコード */
	public final static String RES_INVALID_NUMBER_FORMAT = "INVALID_NUMBER_FORMAT";
	private static String msgInvalidNumberFormat;

	/** 不正な数値エラーを報告するためのメッセージコード */
	public final static String RES_INVALID_ATTR_NUMVALUE = "INVALID_ATTR_NUMVALUE";
	protected static String msgInvalidAttrNumValue;

	/**
	 * Holds the shared settings; it stays null until setStaticParameter is called.
	 */
	protected static CSV2XMLProcess _instance = null;
	public static void setStaticParameter(Element elem) {
		CSV2XMLProcess process = new CSV2XMLProcess();
		try {
			// loadConfig reads _instance before it is replaced here, so a second call to
			// setStaticParameter builds on the settings of the first.
			process.loadConfig(elem);
		} catch (Exception e) {
			// 矛盾パラメータでは例外を発生しない
		}
		// The partly loaded instance is stored even when loadConfig threw.
		_instance = process;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{inputCSVFile="
				+ inputCSVFile + ",outputDirectory=" + outputDirectory
				+ ",outputFilename=" + outputFilename + ",notCreateOldCSV="
				+ notCreateOldCSV + ",uptodate=" + uptodate + "}";
	}

	// CSVファイルのデータをXMLファイルへ出力するCSV2XMLオブジェクト
	protected CSV2XML csv2xml;
	// 入力CSVファイル名
	private String inputCSVFile;
	// 出力ディレクトリ名
	private String outputDirectory;
	// 出力XMLファイル名
	private String outputFilename;
	// 出力ディレクトリが入力ファイルより新しい場合はCSV2XML変換処理しない
	private boolean notCreateOldCSV;
	// 出力ファイルが入力ファイルより新しい場合はスキップする
	private boolean uptodate;

	/**
	 * メッセージと既定値を初期化します。
	 */
	protected CSV2XMLProcess() {
		msgNoCSVFile = MessageResourceManager
				.getMessageForCode(CSV2XMLProcess.class,RES_NO_CSVFILE);
		msgCantReadCSVFile = MessageResourceManager.getMessageForCode(CSV2XMLProcess.class,RES_CANT_READ_CSVFILE);
		msgNoRefresh = MessageResourceManager
				.getMessageForCode(CSV2XMLProcess.class,RES_NO_REFRESH);
		msgRunCSV2XML = MessageResourceManager
				.getMessageForCode(CSV2XMLProcess.class,RES_RUN_CSV2XML);

		msgNoInputCSVFile = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_NO_INPUT_CSVFILE);
		msgNoOutputCSVFile = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_NO_OUTPUT_CSVFILE);
		msgInvalidItem = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_INVALID_ITEM);
		msgInvalidItemNumber = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_INVALID_ITEM_NUMBER);
		msgInvalidNumberFormat = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_INVALID_NUMBER_FORMAT);
		msgInvalidAttrNumValue = MessageResourceManager.getMessageForCode(
				CSV2XMLProcess.class,RES_INVALID_ATTR_NUMVALUE);

		notCreateOldCSV = false;
		uptodate = false;
	}

	/**
	 * 設定情報に従ってCSV2XMLプロセスを生成します。
	 * @param elem 設定情報のDOM要素
	 * @exception IllegalStateException 入力ファイル名または出力ディレクトリ名が設定されていない場合に発生します。 
	 */
	protected CSV2XMLProcess(Element elem) throws IllegalStateException {
		// Messages are loaded first so that the exceptions below have their texts.
		this();
		loadConfig(elem);
		// These checks run after the shared settings are merged in, so the input file and output
		// directory may come from either the element or the common settings.
		if (inputCSVFile == null) {
			throw new IllegalStateException(msgNoInputCSVFile);
		}
		if (outputDirectory == null) {
			throw new IllegalStateException(msgNoOutputCSVFile);
		}
	}

	protected CSV2XML createCSV2XML(CSV2XML csv2xml)
			throws IllegalStateException {
		// Builds from _instance.csv2xml rather than from the argument; loadConfig only calls this
		// when _instance is set and passes that same object.
		return new CSV2XML(_instance.csv2xml);
	}

	protected CSV2XML createCSV2XML() throws IllegalStateException {
		return new CSV2XML();
	}

	/**
	 * プロセスの設定情報を読み込みます。
	 *共通設定が登録されていれば、その設定値を引き継ぎます。
	 *@param elem 設定情報のDOM要素
	 *@exception IllegalStateException 設定内容が正しくない場合に発生します。
	 */
	protected void loadConfig(Element elem) throws IllegalStateException {
		// 共通設定があればそれを引き継ぐ
		if (_instance != null) {
			// Values inherited here are overwritten below only by non-empty attributes, so an
			// empty attribute keeps the shared value.
			csv2xml = createCSV2XML(_instance.csv2xml);
			inputCSVFile = _instance.inputCSVFile;
			outputDirectory = _instance.outputDirectory;
			outputFilename = _instance.outputFilename;
			notCreateOldCSV = _instance.notCreateOldCSV;
			uptodate = _instance.uptodate;
		} else {
			csv2xml = createCSV2XML();
		}

		// Engine parameters are applied before the file attributes, and on top of any copied
		// shared engine.
		setCSV2XMLParameter(csv2xml, elem);

		// 入力ファイル名
		String filename = elem.getAttribute("srcfilename");
		if (!filename.equals("")) {
			inputCSVFile = filename;
		}

		// 入力ファイルエンコーディング
		String encoding = elem.getAttribute("srcfileencoding");
		if (!encoding.equals("")) {
			csv2xml.inencoding = encoding;
		}

		// ディレクトリ名
		String dstdirname = elem.getAttribute("dstdirname");
		if (!dstdirname.equals("")) {
			outputDirectory = dstdirname;
		}

		// ファイル名
		String dstfilename = elem.getAttribute("dstfilename");
		if (!dstfilename.equals("")) {
			outputFilename = dstfilename;
		}

		// ファイルエンコーディング
		String dstfileencoding = elem.getAttribute("dstfileencoding");
		if (!dstfileencoding.equals("")) {
			csv2xml.outencoding = dstfileencoding;
		}

		// 処理実行判定
		String refreshcreate = elem.getAttribute("notCreateOldCSV");
		if (!refreshcreate.equals("")) {
			// Boolean.valueOf gives true only for "true" in any case; a value such as "yes" sets
			// false.
			notCreateOldCSV = Boolean.valueOf(refreshcreate).booleanValue();
		}

		// 処理実行判定
		String _uptodate = elem.getAttribute("uptodate");
		if (!_uptodate.equals("")) {
			uptodate = Boolean.valueOf(_uptodate).booleanValue();
		}

		// Only direct ReplaceNumberFormat children are read, and each one adds a number format in
		// order; other child elements are ignored.
		Node child = elem.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				Element childElem = (Element) child;
				if (child.getNodeName().equals(ReplaceNumberFormatElementName)) {
					// 数値変換置換用の設定情報を読み込む
					String colnums = childElem.getAttribute("columnNumbers");
					String srcfmt = childElem.getAttribute("srcFormat");
					String dstfmt = childElem.getAttribute("dstFormat");
					try {
						csv2xml.addNumberFormat(colnums, srcfmt, dstfmt);
					} catch (Exception e) {
						// The message joins a general invalid-item text with a detail.
						// NumberFormatException must be checked first because it is a subclass of
						// IllegalArgumentException; the other order would report a bad column list
						// as a bad format.
						String msg = new MessageFormat(msgInvalidItem)
								.format(new Object[] { ReplaceNumberFormatElementName });
						if (e instanceof NumberFormatException) {
							msg += new MessageFormat(msgInvalidItemNumber)
									.format(new Object[] { colnums });
						} else if (e instanceof IllegalArgumentException) {
							msg += new MessageFormat(msgInvalidNumberFormat)
									.format(new Object[] { srcfmt, dstfmt });
						}
						throw new IllegalStateException(msg);
					}
				}
			}
			child = child.getNextSibling();
		}

	}

	/**
	 * パラメータ用のタグからCSV2XMLのプロパティを設定します。
	 * @param csv2xml 設定をセットするオブジェクト
	 * @param paramelem プロセスの設定情報を格納したDOM要素オブジェクト
	 */
	private void setCSV2XMLParameter(CSV2XML csv2xml, Element paramelem)
			throws IllegalStateException {
		// 出力空欄
		String s = paramelem.getAttribute("outputEmpty");
		if (!s.equals("")) {
			csv2xml.isOutputEmpty = Boolean.valueOf(s).booleanValue();
		}

		// フォーマッタ
		s = paramelem.getAttribute("indent");
		if (!s.equals("")) {
			csv2xml.indenting = Boolean.valueOf(s).booleanValue();
		}

		// 全角半角置換
		s = paramelem.getAttribute("replaceConvertTable");
		if (!s.equals("")) {
			csv2xml.setReplace(Boolean.valueOf(s).booleanValue());
		}

		// 全角半角置換　置換テーブルファイル名
		s = paramelem.getAttribute("convertTableFilename");
		if (!s.equals("")) {
			csv2xml.setConvertTableFilename(s);
		}

		// 全角半角置換　置換テーブルファイルエンコーディング
		s = paramelem.getAttribute("convertTableEncoding");
		if (!s.equals("")) {
			csv2xml.setConvertTableEncoding(s);
		}

		// フィールド値トリミング
		s = paramelem.getAttribute("trim");
		if (!s.equals("")) {
			csv2xml.trim = Boolean.valueOf(s).booleanValue();
		}

		// 処理開始行
		s = paramelem.getAttribute("beginrow");
		// A value that is not a long, such as "10a", stops configuration with a message naming the
		// attribute and the value.
		if (!s.equals("")) {
			try {
				csv2xml.BeginRowNum = Long.valueOf(s).longValue();
			} catch (NumberFormatException e) {
				String msg = new MessageFormat(msgInvalidAttrNumValue)
						.format(new Object[] { "beginrow", s });
				throw new IllegalStateException(msg);
			}
		}

		// 処理終了行
		s = paramelem.getAttribute("endrow");
		if (!s.equals("")) {
			try {
				csv2xml.EndRowNum = Long.valueOf(s).longValue();
			} catch (NumberFormatException e) {
				String msg = new MessageFormat(msgInvalidAttrNumValue)
						.format(new Object[] { "endrow", s });
				throw new IllegalStateException(msg);
			}
		}

		// XMLファイルが一定サイズを超えたら分割する
		s = paramelem.getAttribute("size");
		if (!s.equals("")) {
			try {
				csv2xml.size = Long.valueOf(s).longValue();
			} catch (NumberFormatException e) {
				String msg = new MessageFormat(msgInvalidAttrNumValue)
						.format(new Object[] { "size", s });
				throw new IllegalStateException(msg);
			}
		}

		// カラム有効判定用行
		s = paramelem.getAttribute("requiredColumnNumbers");
		if (!s.equals("")) {
			try {
				// Only a NumberFormatException from the engine is turned into a configuration
				// error here.
				csv2xml.setRequiredColumnNumber(s);
			} catch (NumberFormatException e) {
				String msg = new MessageFormat(msgInvalidAttrNumValue)
						.format(new Object[] { "requiredColumnNumbers", s });
				throw new IllegalStateException(msg);
			}
		}

		// カラム有効判定用値
		s = paramelem.getAttribute("requiredColumnAlias");
		if (!s.equals("")) {
			csv2xml.setRequiredColumnAlias(s);
		}

		// ファイル名分割フィールド
		s = paramelem.getAttribute("filenameParamColumnNumbers");
		if (!s.equals("")) {
			try {
				csv2xml.setFilenameParamColumnNumber(s);
			} catch (NumberFormatException e) {
				String msg = new MessageFormat(msgInvalidAttrNumValue)
						.format(new Object[] { "filenameParamColumnNumbers", s });
				throw new IllegalStateException(msg);
			}
		}

		// 出力モード (0: 通常, 1: command, 2: headercommand)
		s = paramelem.getAttribute("outputmode");
		// Any value other than command or headercommand selects normal mode instead of raising an
		// error.
		if (!s.equals("")) {
			if (s.equals("command")) {
				csv2xml.setOutputMode(CSV2XML.OutputMode_CommandOnly);
			} else if (s.equals("headercommand")) {
				csv2xml.setOutputMode(CSV2XML.OutputMode_HeaderCommandOnly);
			} else {
				// ignore paramname
				csv2xml.setOutputMode(CSV2XML.OutputMode_Normal);
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.dravovio.csv2xml.Process#process(java.util.Map)
	 */
	@Override
	public boolean process(Map params) throws IOException {
		// 前回の処理件数をクリア
		params.remove("%csv2xml_processrow_count;");

		// 置換基準でファイルパス名を作成する
		File InputCSVFile = new File(ReplaceProcessor.replaceString(
				inputCSVFile, params));
		// Paths are rebuilt from the parameter map on every call, so one process can handle
		// different files per run.
		File CSV2XMLOutputDirectory = new File(ReplaceProcessor.replaceString(
				outputDirectory, params));
		String dstfilename = ReplaceProcessor.replaceString(outputFilename,
				params);
		File dstfile = new File(CSV2XMLOutputDirectory, dstfilename);
		// 出力ファイル名を変換用のエンジンに設定
		csv2xml.dstfilename = dstfile.toString();

		// メッセージで入力ファイル名を通知
		Object[] msgArgs = new Object[] { InputCSVFile, CSV2XMLOutputDirectory };
		// The run is logged before the existence check, so a missing input still shows which file
		// was expected.
		String msg = new MessageFormat(msgRunCSV2XML).format(msgArgs);
		logger.info(msg);

		// 入力ファイルが存在しない場合は実行しない
		if (!InputCSVFile.exists()) {
			Object[] msgArgs1 = new Object[] { InputCSVFile };
			String msg1 = new MessageFormat(msgNoCSVFile).format(msgArgs1);
			throw new IOException(msg1);
		}

		// Compares the output directory's time with the input's. A successful run sets the
		// directory time to now, so if the input changed at 10:00 and the last conversion ran at
		// 11:00, the work is skipped and false is returned.
		if (notCreateOldCSV && CSV2XMLOutputDirectory.exists()) {
			long infiletime = InputCSVFile.lastModified();
			long outfiletime = CSV2XMLOutputDirectory.lastModified();
			if (outfiletime > infiletime) {
				// 前の処理結果を利用。
				Object[] msgArgs1 = new Object[] { InputCSVFile };
				String msg1 = new MessageFormat(msgNoRefresh)
						.format(msgArgs1);
				logger.info(msg1);
				return false;
			}
		}

		// ディレクトリの作成
		ProcessUtil.makeDirectorys(CSV2XMLOutputDirectory);

		// The check file sits next to the output, named after it with "_checkfile.txt" added. It
		// exists only while a conversion runs, so one left behind means an earlier run did not
		// finish.
		File checkfile = getCheckFile(dstfile);

		// uptodate skips only when the output is newer than the input and no check file remains,
		// and it returns true, unlike the notCreateOldCSV skip.
		if (uptodate && dstfile.exists() && !checkfile.exists()) {
			long infiletime = InputCSVFile.lastModified();
			long outfiletime = dstfile.lastModified();
			if (outfiletime > infiletime) {
				// 前の処理結果を利用。
				Object[] msgArgs1 = new Object[] { InputCSVFile };
				String msg1 = new MessageFormat(msgNoRefresh)
						.format(msgArgs1);
				logger.info(msg1);
				return true;
			}
		}

		// The check file is written before the readability check and the conversion, so if either
		// throws it stays behind and the next uptodate run converts again.
		touchFile(checkfile);

		if (!InputCSVFile.canRead()) {
			Object[] msgArgs1 = new Object[] { InputCSVFile };
			String msg1 = new MessageFormat(msgCantReadCSVFile)
					.format(msgArgs1);
			throw new IOException(msg1);
		}

		// CSVファイルを読み込む
		csv2xml.convert(InputCSVFile);

		// A failed delete is only logged; the file left behind makes later uptodate runs convert
		// every time.
		if (!checkfile.delete()) {
			logger.info("failed delete checkfile " + checkfile);
		}

		// 最終更新日付を記録
		CSV2XMLOutputDirectory.setLastModified((new Date()).getTime());

		// 処理範囲・件数情報を格納
		params.put("%csv2xml_processrow_range;", csv2xml
				.getProcessRowRange().toString());
		// These results are for later processes. The count key was removed at the start, so a run
		// that fails does not leave the previous count in the map.
		params.put("%csv2xml_processrow_count;", csv2xml
				.getProcessRowCount());
		params.put("%csv2xml_outputfile_count;", csv2xml
				.getOutputFileCount());
		params.put("%csv2xml_allrow_count;", csv2xml
				.getAllRowCount());

		return true;
	}

	private File getCheckFile(File file) {
		return new File(file.getParentFile(), file.getName() + "_checkfile.txt");
	}

	/**
	 * Failure to write is only logged, so the conversion still goes ahead without a check file.
	 */
	private void touchFile(File file) {
		StringBuffer buf = new StringBuffer();
		buf.append((new Date()).toString());
		buf.append("\n");

		FileOutputStream ostream = null;
		try {
			ostream = new FileOutputStream(file);
			ostream.write(buf.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			logger.info("failed touch file " + file, e);
		} finally {
			try {
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e1) {
			}
		}
	}
}
