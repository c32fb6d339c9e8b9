/*
 * Converts one XML file, or every .xml file of a directory in sorted name order, into a single CSV
 * file by streaming each through a SAX handler that writes one output line per Row element. main
 * fills the static source and header fields and the instance settings through analyzeArgument,
 * then calls convert. convert builds the file list with the header file first when one is set,
 * opens the output writer once and feeds every file to the same CSVOutputHandler. Each Column is
 * placed by its num attribute, by an alias remembered from an earlier num, or one past the
 * previous column, and gaps between placed columns become empty fields. The copy constructor and
 * the table setters let a derived instance share its parent's replacement table object until it
 * changes one of its settings.
 */
package jp.dravovio.csv2xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLファイルをCSVファイルに変換する.
 */
public class XML2CSV {
	/**
	 * Log4j 関連
	 * 
	 */
	private static final Logger logger = Logger.getLogger(XML2CSV.class);

	private static final String DefaultOutputEncoding = "UTF-8";
	private static final String DefaultConvertTableFilename = "repchar.txt";
	private static final String DefaultConvertTableEncoding = "UTF-8";
	/**
	 * Platform line ending, written after every row.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * 出力CSVのセパレータ指定.
	 * 
	 */

	private static final String mark = ",";
	/**
	 * Static, so it keeps its value across calls in the same JVM. If it is already set, the next
	 * bare argument given to analyzeArgument becomes the destination.
	 */
	public static String srcfilename;
	/**
	 * Static, so it is shared by every instance. When it is set, convert parses this file before
	 * the data files, so its rows come first in the output.
	 */
	public static String headerfilename;
	public static String xslfile; // 設定されるが参照されない
	public String dstfilename;
	public String outencoding = DefaultOutputEncoding;
	public boolean replace = false;
	public ReplaceCharacter repl = new ReplaceCharacter();

	/**
	 * Set only by the copy constructor. The table setters compare repl against the parent's so
	 * they replace a shared object rather than alter it.
	 */
	private XML2CSV parentxml2csv;

	/**
	 * コンストラクター.
	 */
	public XML2CSV() {
		repl.setConfigFilename(DefaultConvertTableFilename);
		repl.setConfigFileEncoding(DefaultConvertTableEncoding);
	}

	/**
	 * 設定情報をoverrideするためのコンストラクター.
	 * 
	 */
	public XML2CSV(XML2CSV xml2csv) {
		// repl is the parent's own object after this line, and the first table setter call on the
		// copy swaps in a separate one.
		parentxml2csv = xml2csv;
		replace = xml2csv.replace;
		outencoding = xml2csv.outencoding;
		repl = xml2csv.repl;
		dstfilename = xml2csv.dstfilename;
	}

	/**
	 * ヘルプメッセージ / The help message.
	 */
	private static final String[] helpmessage = {
			"XML2CSV Ver 1.0",
			"  XMLファイルをCSVファイルに変換します。",
			"",
			"[Usage]",
			"  >command [options] [src dir or filename] [dst filename]",
			"",
			"[options] '*'が付いているのがデフォルト値",
			"  -oe [char encoding ] : 出力ファイルの文字エンコーディングを指定する",
			"                         デフォルト値はUTF-8",
			"  -xsl [xsl file]        : 変換に使用するXSLファイル名",
			"  -header [xml file]     : 出力するCSVの先頭行として使うXMLファイル",
			"", "[src dir or filename]",
			"  変換対象のXMLファイル名、又は格納されているディレクトリ",
			"[dst file]", "  変換後の保存先のCSVファイル名", ""};

	/**
	 * IOExceptionメッセージ.
	 */
	private static final String IOExceptionMessage =
			"ファイルの読み込み、書き込み時にエラーが発生しました。";

	/**
	 * ParserConfigurationExceptionメッセージ.
	 */
	private static final String ParserConfigurationExceptionMessage =
			"パーサーの初期化に失敗しました。";

	/**
	 * SAXExceptionメッセージ.
	 */
	private static final String SAXExceptionMessage =
			"File {0} is illegal xml format.";

	/**
	 * コマンドラインから変換を実行する.
	 * 
	 */
	public static void main(String[] argv) {
		XML2CSV xml2csv = new XML2CSV();
		// False on -h, on an unknown option or surplus argument, or when the source or destination
		// is missing.
		if (!analyzeArgument(argv, xml2csv)) {
			help();
			return;
		}
		try {
			xml2csv.convert(srcfilename);
		} catch (ParserConfigurationException e) {
			logger.error(ParserConfigurationExceptionMessage, e);
		} catch (SAXException e) {
			logger.error(ParserConfigurationExceptionMessage, e);
		} catch (IOException ioe) {
			logger.error(IOExceptionMessage, ioe);
		}
	}

	/**
	 * コマンドライン引数を解析する. 変換元と変換先が揃っていれば true を返す.
	 * 
	 */
	public static boolean analyzeArgument(String[] argv, XML2CSV xml2csv) {
		int len = argv.length;
		for (int i = 0; i < len; i++) {
			String arg = argv[i];
			// Returns at once, so help is shown even when the other arguments are valid.
			if (arg.equals("-h")) {
				return false;
			}
			else if (arg.equals("-r") && i + 1 < len) {
				i++;
				arg = argv[i];
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// turns replacement off.
				xml2csv.setReplace(Boolean.valueOf(arg).booleanValue());
			} else if (arg.equals("-oe") && i + 1 < len) {
				i++;
				arg = argv[i];
				xml2csv.outencoding = arg;
			} else if (arg.equals("-repcharcfg") && i + 1 < len) {
				i++;
				arg = argv[i];
				xml2csv.setConvertTableFilename(arg);
			} else if (arg.equals("-repcharenc") && i + 1 < len) {
				i++;
				arg = argv[i];
				xml2csv.setConvertTableEncoding(arg);
			} else if (arg.equals("-xsl") && i + 1 < len) {
				i++;
				arg = argv[i];
				xslfile = arg;
			} else if (arg.equals("-header") && i + 1 < len) {
				i++;
				arg = argv[i];
				headerfilename = arg;
			} else {
				if (arg.startsWith("-")) {
					System.err.println("Ignore option " + arg);
					return false;
				}
				// The first bare argument is the source, the second the destination, and a third
				// is rejected.
				if (srcfilename == null) {
					srcfilename = arg;
				} else if (xml2csv.dstfilename == null) {
					xml2csv.dstfilename = arg;
				} else {
					System.err.println("Ignore argument " + arg);
					return false;
				}
			}
		}
		if (srcfilename != null && xml2csv.dstfilename != null) {
			return true;
		}
		return false;
	}

	/**
	 * ヘルプメッセージを標準エラーに出力する.
	 * 
	 */
	public static void help() {
		int len = helpmessage.length;
		for (int i = 0; i < len; i++)
			System.err.println(helpmessage[i]);
	}

	/**
	 * XMLファイル(またはディレクトリ内のXMLファイル)をCSVに変換し, 出力した行数を返す.
	 * 
	 */
	public int convert(String srcfilename)
			throws ParserConfigurationException, SAXException, IOException {

		File srcfile = new File(srcfilename);
		File[] files;
		if (srcfile.isDirectory()) {
			// Arrays.sort on File orders by pathname, so data files are processed in name order.
			files = srcfile.listFiles(new ExtFileFilter(".xml"));
			Arrays.sort(files);
			if (headerfilename != null) {
				// Shift the sorted files one slot so the header file sits at index 0.
				File[] tmpfiles = new File[files.length + 1];
				tmpfiles[0] = new File(headerfilename);
				System.arraycopy(files, 0, tmpfiles, 1, files.length);
				files = tmpfiles;
			}
		} else if (headerfilename != null) {
			files = new File[2];
			files[0] = new File(headerfilename);
			files[1] = srcfile;
		} else {
			files = new File[1];
			files[0] = srcfile;
		}
		// Use SAX to parses.
		SAXParserFactory spfactory = SAXParserFactory.newInstance();
		// 外部エンティティを読み込まない
		spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both external entity features are switched off on the factory before the parser is
		// created from it.
		spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxparser = spfactory.newSAXParser();

		// Start parsing. It uses my CSV output Handler
		PrintWriter out = null;
		CSVOutputHandler handler;
		try {
			// Opened once for the whole list, so every file appends to the same CSV. The single
			// handler lets the row count add up across files.
			out =
					new PrintWriter(new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(dstfilename), outencoding)));
			handler = new CSVOutputHandler(out);
			for (int i = 0; i < files.length; i++) {
				// A SAXException on one file is logged and that file is skipped while the rest
				// continue. Rows it completed before the error stay written, whereas an
				// IOException leaves the loop and the finally block closes the writer.
				try {
					saxparser.parse(files[i], handler);
				} catch (SAXException e) {
					Object[] args = {files[i]};
					String msg =
							new MessageFormat(SAXExceptionMessage).format(args);
					logger.warn(msg, e);
				}
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
		// Counts every Row end tag of every file parsed, header file included.
		return handler.getRowCount();
	}

	/**
	 * Kept outside the handler, so alias-to-number mappings survive across files and later convert
	 * calls on this instance. For example, a header file can define alias "price" with num="3" and
	 * data files then use the alias alone.
	 */
	private HashMap columnaliasMap = new HashMap();

	/**
	 * CSVの出力ハンドラ.
	 * 
	 */
	private class CSVOutputHandler extends DefaultHandler {
		// CSVの出力先
		private PrintWriter out;

		/**
		 * columnbuf gathers the current column's text, and the TreeMap keyed by column number
		 * makes endElement write columns in ascending order whatever their document order.
		 */
		private StringBuffer columnbuf = new StringBuffer();
		private boolean isColumnIn = false;
		private int columnnum = 0; // 'num' attribute
		private TreeMap columnmap = new TreeMap();
		private int rowcnt = 0;

		public CSVOutputHandler(PrintWriter out) {
			this.out = out;
		}

		public int getRowCount() {
			return rowcnt;
		}

		/**
		 * Each file starts without the unfinished row of a file that failed before it.
		 */
		@Override
		public void startDocument() {
			columnbuf.delete(0, columnbuf.length());
			isColumnIn = false;
			columnnum = 0;
			// rowcnt is left alone, so getRowCount totals all files.
			columnmap.clear();
		}

		/**
		 * タグ要素の開始で呼び出される.
		 * 
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			logger.debug("startElement localName=" + localName + " qName="
					+ qName);
			if (qName == null) {
				return;
			}
			if (qName.equals("Row")) {
				// Row開始時は何もしない
			} else if (qName.equals("Column")) {
				String aliasstr = attributes.getValue("alias");
				String numstr = attributes.getValue("num");
				try {
					// A parsable num wins: it sets the position and, with a non-empty alias,
					// records the alias. For example, <Column num="5" alias="price"> maps price to
					// 5, and a later <Column alias="price"> lands in column 5.
					if (numstr != null) {
						Integer columnnumInt = Integer.valueOf(numstr);
						columnnum = columnnumInt.intValue();
						if (aliasstr != null && aliasstr.length() > 0) {
							columnaliasMap.put(aliasstr, columnnumInt);
						}
					} else if (aliasstr != null && aliasstr.length() > 0) {
						Integer columnnumInt =
								(Integer) columnaliasMap.get(aliasstr);
						// Unknown alias falls back to one past the previous column, with a
						// warning.
						if (columnnumInt == null) {
							columnnum++;
							logger.warn("column alias '" + aliasstr
									+ "' is unknown.");
						} else {
							columnnum = columnnumInt.intValue();
						}
					} else {
						columnnum++;
					}
				} catch (NumberFormatException e) {
					// A non-numeric num is treated like a missing one, and its alias is not
					// recorded because the put comes after the parse.
					columnnum++;
				}
				// Text is collected only while this flag is set, so character data outside Column
				// is ignored, while text of elements nested inside a Column is included.
				isColumnIn = true;
			}
		}

		/**
		 * タグ要素の終了で呼び出される.
		 * 
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			logger.debug("endElement localName=" + localName + " qName="
					+ qName);
			if (qName == null) {
				return;
			}
			if (qName.equals("Row")) {
				// Example: columns {2:"a", 4:"b"} give one comma to reach column 2, "a", a
				// separator, one more comma to reach 4, then "b". The line reads ,"a",,"b" with no
				// padding after the highest column, and a Row with no columns writes just the line
				// ending.
				int columncnt = 1; // 列番号は1始まり
				for (Iterator i = columnmap.keySet().iterator(); i.hasNext();) {
					Integer numint = (Integer) i.next();
					int num = numint.intValue();
					while (columncnt < num) {
						out.print(mark);
						columncnt++;
					}
					String value = (String) columnmap.get(numint);
					out.print(value);
					if (i.hasNext()) {
						columncnt++;
						out.print(mark);
					}
				}
				out.print(lineSeparator);
				rowcnt++;
				// Reset so the next row's first unnumbered Column becomes column 1.
				columnnum = 0;
				columnmap.clear();
			} else if (qName.equals("Column")) {
				// Normalized only at the end of the element because characters may deliver the
				// text in several chunks.
				String column = normalizeCSVText(columnbuf.toString());
				// 重複する場合は前の値を優先する
				Integer numint = new Integer(columnnum);
				// Positions can collide: after <Column num="2"> and <Column num="1">, a bare
				// <Column> gets 2 and its text is dropped.
				if (!columnmap.containsKey(numint)) {
					columnmap.put(numint, column);
				}
				columnbuf.delete(0, columnbuf.length());
				isColumnIn = false;
			}
		}

		/**
		 * Column要素内の文字列を蓄積する.
		 * 
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (isColumnIn) {
				columnbuf.append(ch, start, length);
			}
		}

		/**
		 * Empty text becomes an empty unquoted field. Anything else is wrapped in double quotes
		 * with inner quotes doubled, so ab"c becomes "ab""c", while commas, line breaks and
		 * surrounding whitespace are kept as they are.
		 */
		private String normalizeCSVText(String column) {
			if (column.length() == 0) {
				return "";
			}
			StringBuffer buf = new StringBuffer("\"");
			for (int i = 0; i < column.length(); i++) {
				char c = column.charAt(i);
				if (c == ',') {
					buf.append(c);
				} else if (c == '"') {
					buf.append("\"\"");
				} else {
					buf.append(c);
				}
			}
			buf.append("\"");
			return buf.toString();
		}
	}

	/**
	 * 置換テーブルを使用するかを設定する.
	 * 
	 */
	public void setReplace(boolean s) {
		replace = s;
		// A new table object is created only when turning replacement on with none present, and
		// turning it off keeps the existing object.
		if (replace) {
			if (repl == null)
				repl = new ReplaceCharacter();
		}
	}

	/**
	 * 置換テーブルファイル名を設定する.
	 * 
	 */
	public void setConvertTableFilename(String s) {
		if (repl == null) {
			repl = new ReplaceCharacter();
			repl.setConfigFileEncoding(DefaultConvertTableEncoding);
		} else if (parentxml2csv != null && repl == parentxml2csv.repl) {
			repl = new ReplaceCharacter();
			repl.setConfigFileEncoding(parentxml2csv.repl.getConfigFileEncoding());
		}
		repl.setConfigFilename(s);
	}

	/**
	 * 置換テーブルファイルのエンコードを設定する.
	 * 
	 */
	public void setConvertTableEncoding(String s) {
		if (repl == null) {
			repl = new ReplaceCharacter();
			repl.setConfigFileEncoding(DefaultConvertTableFilename);
		} else if (parentxml2csv != null && repl == parentxml2csv.repl) {
			repl = new ReplaceCharacter();
			repl.setConfigFilename(parentxml2csv.repl.getConfigFilename());
		}
		repl.setConfigFileEncoding(s);
	}
}
