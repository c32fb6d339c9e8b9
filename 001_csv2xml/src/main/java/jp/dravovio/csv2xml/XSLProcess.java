/*
 * Runs an XSLT stylesheet over one XML file or over a directory of XML files, driven by a
 * configuration element. The constructor loads message templates, reads attributes and with-param
 * children through loadConfig, and rejects a config without stylesheet, input or output. Each
 * process call expands placeholders in the paths from the params map and may skip work when the
 * output is newer than every source. It then writes a marker file, builds or reuses a cached
 * Transformer, sets parameters and transforms. The input and output file counts are written back
 * into the same map. The marker is deleted only on success paths, so a leftover marker forces the
 * next run to redo the work.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;
import jp.dravovio.util.XMLManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XSLProcess implements Process {

	private final static boolean debug = false;

	protected static Logger logger = Logger.getLogger(XSLProcess.class);

	/** NameParameterMap用のXSLParam名 */
	public static String XSLParameterMapParamName = "%xslparammap;";

	/** XSLファイルを実行する表示*/
	public static final String RES_RUN_XSLT = "RUN_XSLT";
	/**
	 * Static, so every construction overwrites it and the other message fields with the same
	 * lookup result; the values are later used as MessageFormat patterns.
	 */
	private static String msgRunXSLT;

	/** XSLの設定(構文チェック含)に失敗メッセージ。 */
	public static final String RES_XSL_CONFIG_FAILED = "XSL_CONFIG_FAILED";
	private static String msgXSLConfigFailed;

	/** XSLファイル変換で失敗したメッセージ。 */
	public static final String RES_XSL_PROCESS_FAILED = "XSL_PROCESS_FAILED";
	private static String msgXSLProcessFailed;

	/** 入力がディレクトリとして読めない。 */
	public static final String RES_WRONG_DIR = "WRONG_DIR";
	private static String msgWrongDir;

	/** XSLファイル未設定メッセージ。 */
	public static final String RES_NO_XSL_FILE = "NO_XSL_FILE";
	private static String msgNoXSLFile;

	/** XSL入力ファイル未設定メッセージ。 */
	public static final String RES_NO_XSL_INPUT_DIR = "NO_XSL_INPUT_DIR";
	private static String msgNoXSLInputDir;

	/** XSL出力ファイル未設定メッセージ。 */
	public static final String RES_NO_XSL_OUTPUT_DIR = "NO_XSL_OUTPUT_DIR";
	private static String msgNoXSLOutputDir;

	/** 更新の必要なし。 */
	public static final String RES_NO_REFRESH = "NO_REFRESH";
	private static String msgNoRefresh;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
				+ "xslFile=" + xslFile
			+ ",inputFile=" + inputFile
			+ ",outputFile=" + outputFile
			+ ",validation=" + validation
			+ ",recursive=" + recursive
			+ ",withparammap=" + withparammap
			+ ",uptodateSrcfilenameList=" + uptodateSrcfilenameList
			+ ",failonerror=" + failonerror
			+ ",uptodate=" + uptodate
			+ "}";
	}

	/** XSLファイル(名)。 */
	private String xslFile;

	/** 入力ファイル(名)。 */
	private String inputFile;

	/** 出力ファイル(名)。 */
	private String outputFile;

	/** 変換後の出力ファイルをXMLとして読み込み検証する。 */
	private boolean validation;

	/** 入力ファイル(名)がディレクトリの場合、再帰的に変換する。 */
	private boolean recursive;

	/** 外部定義パラメータ。 */
	private HashMap withparammap;

	/** 参照している入力ファイル名を格納するリスト。 */
	private ArrayList uptodateSrcfilenameList;

	/** 失敗した場合、処理を中止する。 */
	private boolean failonerror;

	/** Transformer。使いまわすために、用意。*/
	private Transformer transformer;

	/** transformerのxslファイル。 */
	private File nowTransformerXslFile;

	/** 最終更新が新しい場合は処理をスキップする。 */
	private boolean uptodate;

	/**
	 * コンストラクタ。
	 * コンフィグノードをパラメータとして受け取り、
	 * 各処理で使うパラメータとしてフィールド保存
	 */
	public XSLProcess(Element elem) throws IllegalStateException {

		msgRunXSLT = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_RUN_XSLT);
		msgXSLConfigFailed = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_XSL_CONFIG_FAILED);
		msgXSLProcessFailed = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_XSL_PROCESS_FAILED);
		msgWrongDir = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_WRONG_DIR);
		msgNoXSLFile = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_NO_XSL_FILE);
		msgNoXSLInputDir = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_NO_XSL_INPUT_DIR);
		msgNoXSLOutputDir = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_NO_XSL_OUTPUT_DIR);
		msgNoRefresh = MessageResourceManager.getMessageForCode(XSLProcess.class, RES_NO_REFRESH);

		// Defaults set before loadConfig, so a missing attribute leaves validation on and the
		// other three flags off.
		validation = true;
		recursive = false;
		failonerror = false;
		uptodate = false;

		// loadConfig only assigns the three path fields for non-empty attributes, so null below
		// means the attribute was missing or empty.
		loadConfig(elem);

		// 必須チェック。
		if (xslFile == null) throw new IllegalStateException(msgNoXSLFile);
		if (inputFile == null) throw new IllegalStateException(msgNoXSLInputDir);
		if (outputFile == null) throw new IllegalStateException(msgNoXSLOutputDir);

	}

	/**
	 * 設定読み込み。
	 * @param elem
	 * @throws IllegalStateException
	 */
	private void loadConfig(Element elem) throws IllegalStateException {
		// 入力ファイル (必須項目チェックはコンストラクタで行う)。
		String s = elem.getAttribute("xslfilename");
		// DOM getAttribute returns "" for an absent attribute, so absent and empty are treated
		// alike.
		if (!s.equals("")) this.xslFile = s;
		s = elem.getAttribute("srcfilename");
		if (!s.equals("")) this.inputFile = s;

		// 出力ファイル (必須項目チェックはコンストラクタで行う)。
		s = elem.getAttribute("dstfilename");
		if (!s.equals("")) this.outputFile = s;

		// 変換後の出力ファイルを、true:XMLとして検証する、false:検証しない。
		s = elem.getAttribute("validation");
		// Boolean.valueOf is true only for "true" in any case; any other non-empty text, such as
		// "yes", gives false.
		if (!s.equals("")) this.validation = Boolean.valueOf(s).booleanValue();

		// 入力ファイルがディレクトリの場合、true:再起的に変換する。false:1階層のみ
		s = elem.getAttribute("recursive");
		if (!s.equals("")) this.recursive = Boolean.valueOf(s).booleanValue();

		// 失敗時に処理を中断する。
		s = elem.getAttribute("failonerror");
		if (!s.equals("")) this.failonerror = Boolean.valueOf(s).booleanValue();

		// 最終更新日時を判定して処理するかどうか。
		String uptodateValue = elem.getAttribute("uptodate");
		if (!uptodateValue.equals("")) this.uptodate = Boolean.valueOf(uptodateValue).booleanValue();

		// パラメータ。
		HashMap map = new HashMap();
		// getElementsByTagName matches all descendants in document order, not only direct
		// children.
		NodeList nl = elem.getElementsByTagName("with-param" );
		int len = nl.getLength();
		for (int i = 0; i < len; i++) {

			Node node = nl.item(i);
			if ((node instanceof Element)) {

				String name = ((Element)node).getAttribute("name");

				StringBuffer values = new StringBuffer();
				// Only direct children are read; text and CDATA nodes have values while element
				// children return null and are skipped, so <with-param
				// name="a">x<b>y</b>z</with-param> yields "xz".
				for (Node child = ((Element)node).getFirstChild(); child != null; child = child.getNextSibling()) {
					String value = child.getNodeValue();
					if (value != null) {
						values.append(value);
					}
				}
				// A repeated name overwrites the earlier value, and a missing name attribute gives
				// the key "".
				map.put(name, values.toString());
			}
		}
		withparammap = map;

		// 参考ファイル。
		ArrayList list = new ArrayList();
		nl = elem.getElementsByTagName("uptodate_srcfilename" );
		len = nl.getLength();
		for (int i = 0; i < len; i++) {

			Node node = nl.item(i);
			if ((node instanceof Element)) {
				StringBuffer values = new StringBuffer();
				for (Node child = ((Element)node).getFirstChild(); child != null; child = child.getNextSibling()) {
					String value = child.getNodeValue();
					if (value != null) {
						values.append(value);
					}
				}
				list.add(values.toString());
			}
		}
		uptodateSrcfilenameList = list;

	}


	/**
	 * XSLTを実行する。
	 * xmlの変換処理。
	 * DOMやSAXではなくでSTREAMTransformerを使う。
	 * 処理対象は,xmlのみの処理を行う。ディレクトリが存在する場合は再帰的に変換する。
	 * @param params パラメータのマップ。 @return 処理成功したかどうか。
	 * @throws IOException
	 */
	@Override
	public boolean process(Map params) throws IOException {

		// Cleared first so a run that skips or throws early leaves no counts from an earlier run.
		params.remove("%xsl_infile_count;");
		params.remove("%xsl_outfile_count;");

		// 設定の取得と置換文字の変換。
		File XSLFile = new File( ReplaceProcessor.replaceString(this.xslFile, params) );
		File InputFile = new File( ReplaceProcessor.replaceString(this.inputFile, params) );
		File OutputFile = new File( ReplaceProcessor.replaceString(this.outputFile, params) );

		// 処理開始文字表示。
		Object[] runArgs = new Object[]{InputFile, OutputFile, XSLFile};
		// Pattern arguments are {0} input, {1} output, {2} stylesheet.
		String msg = new MessageFormat(msgRunXSLT).format(runArgs);
		logger.info(msg);

		// 最終更新が新しい場合は処理をスキップする。
		File checkfile = getCheckFile(OutputFile);
		// An existing marker means an earlier run never finished, so the timestamp check is
		// bypassed and the transform runs again.
		if (uptodate && OutputFile.exists() && !checkfile.exists()) {

			long outfiletime = OutputFile.lastModified();
			ArrayList<String> resultSrcfileList = new ArrayList<String>();
			boolean isUpdate = false;

			// 入力ファイル (又はディレクトリ) のタイムスタンプ
			{
				// For a directory this is the directory's own timestamp, not that of the files
				// inside it; a missing file gives 0.
				long infiletime = InputFile.lastModified();
				// Strict comparison: equal timestamps count as up to date.
				if (outfiletime < infiletime) {
					isUpdate = true;
				}
			}

			// xslファイルのタイムスタンプ
			if (!isUpdate) {
				long xslfiletime = XSLFile.lastModified();
				if (outfiletime < xslfiletime) isUpdate = true;
			}

			// 参考ファイルのタイムスタンプ
			if (!isUpdate) {
				// Reference paths are expanded with params too; a missing reference file reports 0
				// and never forces a refresh.
				for (Iterator it = this.uptodateSrcfilenameList.iterator(); it.hasNext();) {
					String s = (String)it.next();
					File file = new File( ReplaceProcessor.replaceString(s, params) );
					if (outfiletime < file.lastModified()) isUpdate = true;
				}
			}

			if (!isUpdate) {
				Object[] noRefreshArgs = new Object[]{InputFile};
				String noRefreshMsg = new MessageFormat(msgNoRefresh).format(noRefreshArgs);
				logger.info(noRefreshMsg);
				// The skip path returns before the counts are set, so both count keys stay absent.
				return true;
			}
		}
		// Written before any transform so that a crash or failure leaves it behind.
		touchFile(checkfile);

		// Transformerのキャッシュ。
		if (transformer == null || nowTransformerXslFile == null || !nowTransformerXslFile.equals(XSLFile)) {
			// TransformerFactoryインスタンスの生成。
			try {

				// キャッシュが存在しないので、TransformerFactoryを作る。
				TransformerFactory tFactory = TransformerFactory.newInstance();

				// xslファイルのロードは遅い。なので、Transformerをキャッシュする。
				transformer = tFactory.newTransformer(new StreamSource(XSLFile));
				nowTransformerXslFile = XSLFile;

			} catch (TransformerConfigurationException e) {
				// Transformerのload失敗は即中断。
				Object[] configArgs = new Object[]{XSLFile, e.getMessageAndLocation()};
				String configMsg = new MessageFormat(msgXSLConfigFailed).format(configArgs);
				// A stylesheet load failure is thrown regardless of failonerror, and the marker
				// remains.
				throw new IOException( configMsg );
			}
		} else {
			// reset drops parameters set in the previous call so they do not leak into this one.
			transformer.reset();
		}

		// マップからの指定パラメータの設定。
		{
			// 処理中のマップからの指定パラメータ。単発。
			{
				// Values from this per-call map are set verbatim without placeholder expansion;
				// with-param values are set afterwards, so a same-named config parameter wins.
				Map parammap = (Map)params.get(XSLParameterMapParamName);
				if (parammap != null) {
					for (Iterator i = parammap.keySet().iterator(); i.hasNext(); ) {
						String key = (String)i.next();
						String value = (String)parammap.get(key);
						transformer.setParameter(key, value); // valueを未置換
					}
				}
			}
		}
		// 設定ファイルからの外部定義パラメータ(withparam)。
		for (Iterator i = withparammap.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			String value = (String) withparammap.get(key);

			// Both name and value are expanded against params before use.
			key = ReplaceProcessor.replaceString(key, params);
			value = ReplaceProcessor.replaceString(value, params);

			transformer.setParameter(key, value);
		}

		int success = 0;

		// 入力がファイルの場合。
		if (!InputFile.isDirectory()) {

			// 出力指定がディレクトリの場合は、その中の入力ファイルと同名のファイルに出力する。

			File dstfile;
			// An existing output directory gets a file of the input's name, e.g. in/a.xml with
			// out/ gives out/a.xml; otherwise the path is written as a file.
			if (OutputFile.isDirectory()) {
				dstfile = new File(OutputFile, InputFile.getName());
			} else {
				dstfile = OutputFile;
			}

			try {
				processXSL(InputFile, dstfile, transformer, XSLFile);
				success++;
			} catch (Exception e) {
				Object[] failArgs = new Object[]{XSLFile, InputFile};
				String failMsg = new MessageFormat(msgXSLProcessFailed).format(failArgs);
				logger.error(failMsg);
				String errmsg;
				if (e instanceof TransformerException) {
					errmsg = ((TransformerException)e).getMessageAndLocation();
				} else {
					errmsg = e.getLocalizedMessage();
				}
				if (errmsg != null) logger.error(errmsg);
				// With failonerror the method returns false, leaving the marker and no counts.
				if (failonerror) return false;
			}

			if (!checkfile.delete()) {
				logger.info("failed delete checkfile " + checkfile);
			}
			// The input count is always 1 here; the output count is 1 on success or 0 after a
			// logged failure.
			params.put("%xsl_infile_count;", 1);
			params.put("%xsl_outfile_count;", success);

			return true;
		}

		// 再帰的に対応できるよう、staticなクラスで処理する。
		RecursiveParam param = new RecursiveParam();

		// A directory input uses the overload, which accumulates counts in param across recursion.
		boolean b = processXSL(InputFile, OutputFile, transformer, XSLFile, param);

		// Without failonerror the walk returns true unless an exception escapes, so the marker is
		// then removed even if some files failed.
		if (b) {
			if (!checkfile.delete()) {
				logger.info("failed delete checkfile " + checkfile);
			}
		}

		// Counts are stored even when the walk returned false, covering only the files reached
		// before stopping.
		params.put("%xsl_infile_count;", param.len);
		params.put("%xsl_outfile_count;", param.success);

		return b;
	}

	/** ファイルXSL変換処理の集約パラメータ */
	private static class RecursiveParam {
		/** 成功カウント数 */
		int success = 0;
		/** ファイル数 */
		int len = 0;
	}

	/**
	 * ディレクトリのXSL変換処理。再帰的に対応。
	 * @param inputFile
	 * @param outputFile
	 * @param transformer
	 * @param XSLFile
	 * @param param
	 * @throws IOException
	 */
	private boolean processXSL(File inputFile, File outputFile, Transformer transformer, File XSLFile, RecursiveParam param) throws IOException {

		// 出力先が既存のファイルなら、その親ディレクトリに出力する。
		if (outputFile.exists() && !outputFile.isDirectory()) {
			// An existing plain file as target means its parent directory receives the outputs.
			outputFile = outputFile.getParentFile();
		}
		ProcessUtil.makeDirectorys(outputFile);

		// listFiles returns null for a non-directory or an I/O error; this is thrown regardless of
		// failonerror and propagates out of nested calls.
		File[] files = inputFile.listFiles();
		if (files == null) {
			Object[] wrongDirArgs = new Object[]{inputFile};
			String wrongDirMsg = new MessageFormat(msgWrongDir).format(wrongDirArgs);
			throw new IOException(wrongDirMsg);
		}

		int len = files.length;
		for (int i = 0; i < len; i++) {

			File srcfile = files[i];
			// Output names mirror input names, so the output tree copies the input tree.
			File dstfile = new File(outputFile, srcfile.getName());

			if (srcfile.isDirectory()) {
				// ディレクトリなら、再帰。
				if (recursive) {
					boolean b = processXSL(srcfile, dstfile, transformer, XSLFile, param);
					// A nested false occurs only under failonerror and is passed upward, stopping
					// the whole walk.
					if (failonerror && !b) return false;
				}
			} else {
				// ファイルなら、処理。
				// 拡張子.xmlであることを確認。
				if (srcfile.getName().toUpperCase().endsWith(".XML")) {

					// len counts each XML file attempted and success each one transformed.
					param.len++;

					try {
						processXSL(srcfile, dstfile, transformer, XSLFile);
						param.success++;
					} catch (Exception e) {
						Object[] failArgs = new Object[]{XSLFile, srcfile};
						String failMsg = new MessageFormat(msgXSLProcessFailed).format(failArgs);
						logger.error(failMsg);
						String errmsg;
						if (e instanceof TransformerException) {
							errmsg = ((TransformerException)e).getMessageAndLocation();
						} else {
							errmsg = e.getLocalizedMessage();
						}
						if (errmsg != null) logger.error(errmsg);
						if (failonerror) return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * 実際のXSL処理。
	 * @param srcfile
	 * @param dstfile
	 * @param transformer
	 * @param XSLFile
	 * @throws Exception
	 */
	private void processXSL(File srcfile, File dstfile, Transformer transformer, File XSLFile ) throws Exception {

		File tempfile = null;
		FileOutputStream ostream = null;
		boolean transformed = false;
		try {

			// あらかじめ、出力先に書込権限はあること。
			tempfile = File.createTempFile("xslprocess-", ".xml", dstfile.getParentFile());
			ostream = new FileOutputStream(tempfile);

			Source source = new StreamSource(srcfile);
			// Writing to a temp file keeps any existing output intact if the transform fails.
			transformer.transform(source, new StreamResult(ostream));
			transformed = true;

		} finally {

			// FileOutputStream を閉じる。
			try {
				if (ostream != null) ostream.close();
			} catch (IOException e) {
				logger.warn("failed close stream file:" + tempfile, e);
			}

			// 一時ファイルを出力ファイルに置き換える。変換に失敗した場合は一時ファイルを消し、既存の出力を残す。
			if (transformed) {
				// The old output is deleted first because File.renameTo may fail when the target
				// exists.
				if (dstfile.exists() && !dstfile.delete()) {
					logger.warn("failed remove file " + dstfile);
				}
				if (!tempfile.renameTo(dstfile)) {
					// Thrown from finally, so callers count the file as failed even though the
					// transform itself succeeded.
					throw new IOException("failed rename from file " + tempfile + " to file " + dstfile);
				}
			} else if (tempfile != null) {
				// On failure the partial temp file is removed and the transform's exception
				// continues to the caller.
				tempfile.delete();
			}
		}

		// Validation runs after the output was replaced, so an XMLManager.readXML exception marks
		// the file failed while the new output stays.
		if (validation) {
			// 出力ファイルをXMLとして読み込み検証する。
			XMLManager.readXML(dstfile);
		}
	}

	private File getCheckFile(File file) {
		return new File(file.getParentFile(), file.getName() + "_checkfile.txt");
	}

	private void touchFile(File file) {

		StringBuffer buf = new StringBuffer();
		// Only the marker's existence is checked; its date text is informational.
		buf.append(new Date().toString());
		buf.append("\n");

		FileOutputStream ostream = null;
		try {
			ostream = new FileOutputStream(file);
			ostream.write(buf.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			// A failed write is only logged; without a marker the next run relies on the timestamp
			// check alone.
			logger.info("failed touch file " + file, e);
		} finally {
			try {
				if (ostream != null) ostream.close();
			} catch (IOException e) {}
		}
	}
}
