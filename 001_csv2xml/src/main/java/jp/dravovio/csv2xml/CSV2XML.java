/*
 * Turns CSV parse events into an XML document made of <CSV>, optional <Sheet>, <Row num> and
 * <Column num alias> elements. convert builds a CSVParser with this object as its handler:
 * characters collects a cell's text, endColumn filters and transforms it into RowItemList, and
 * endRow checks the required columns and writes the row. The output is opened lazily, so input
 * with nothing printable produces no file. Column 1 may hold csv2xml:alias and csv2xml:comment
 * commands that name columns or exclude rows for the current sheet. With size above zero the
 * output is split by row number, and each part is written to a temp file that closeWriter renames
 * using a MessageFormat pattern.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import jp.dravovio.util.IntegerRange;

import org.apache.log4j.Logger;

/**
 *  CSVファイルをXMLファイルに変換するコンバータ.
 *
 */
public class CSV2XML implements CSVContentHandler{

    protected static Logger logger = Logger.getLogger(CSV2XML.class);
	/**
	 * Constant false, so every `if(debug)` event trace below is skipped.
	 */
	private static final boolean debug = false;

	protected static final String DefaultInputEncoding = "MS932";
	protected static final String DefaultOutputEncoding = "UTF-8";
	/**
	 * Zero means every row goes to one output file, because endRow only splits when size is
	 * positive.
	 */
	protected static final int DefaultSize = 0;
	protected static final String DefaultConvertTableFilename = "repchar.txt";
	protected static final String DefaultConvertTableEncoding = "UTF-8";

	/**
	 * Prefix and suffix for File.createTempFile in openWriter; the temp file is renamed to the
	 * real name in closeWriter.
	 */
	private static final String TempFilePrefix = "csv2xml";
	private static final String TempFileSuffix = ".xml";

	/**
	 * Printed line by line to standard error by help when argument parsing fails or -h is given.
	 */
	private static final String[] helpmessage = {
		"CSV2XML Ver 0.1"
		,"  CSVファイルをXMLファイルに変換します。"
		,""
		,"[Usage]"
		,"  >command [options] [src file] [dst filename]"
		,""
		,"[options] '*'が付いているのがデフォルト値"
		,"  -e  [true or false*] : 空き項目も出力するかどうか"
		,"  -i  [true or false*] : 出力ファイルのインデント処理を行うかどうか"
		,"  -r  [true or false*] : 変換テーブルによる文字の置換を行うかどうか"
		,"  -t  [true or false*] : 項目の両端に存在する空白を削除するかどうか"
		,"  -ie [char encoding ] : 入力ファイルの文字エンコーディングを指定する"
		,"                         デフォルト値はMS932"
		,"  -oe [char encoding ] : 出力ファイルの文字エンコーディングを指定する"
		,"                         デフォルト値はUTF-8"
		,"  -size     [number]   : 1つの出力ファイルに出力される行数を指定する"
		,"                         0を指定した場合は、すべて1つのファイルに出力"
		,"                         デフォルト値は0"
		,"  -beginrow [row number] : 処理の開始行の行番号を指定する"
		,"  -endrow   [row number] : 処理の終了行の行番号を指定する"
		,"  -begincol [col number] : 処理の開始列の列番号を指定する"
		,"  -endcol   [col number] : 処理の終了列の列番号を指定する"
		,"  -repcharcfg [filename] : 変換テーブルのファイル名"
		,"                         デフォルト値はrepchar.txt"
		,"  -repcharenc [encoding] : 変換テーブルの文字エンコーディング"
		,"                         デフォルト値はUTF-8"
		,"  -xsl [xsl file]        : 変換に利用するXSLファイルのファイル名"
		,""
		,"[src file]"
		,"  変換対象のCSVファイルのファイル名"
		,"[dst file]"
		,"  変換後のXMLファイルのファイル名、省略時は標準出力"
		,"  ファイル名の中に{0}を記述した場合、処理した行の先頭行の番号に"
		,"  置き換えられる。ただし、sizeを0にした場合は、0となる。"
		,"  また、Integerで渡すため、数値のフォーマットを指定できる。"
		,""
	};

	/**
	 * MessageFormat pattern; openWriter fills {0} with outencoding, so the declared encoding
	 * always matches the writer's encoding.
	 */
	private static final String XMLHeader = "<?xml version=\"1.0\" encoding=\"{0}\"?>\n";
	/**
	 * Tokens that analyzeCommand looks for in the text of column 1, after splitting that text on
	 * '/'.
	 */
	private static final String Command_DefineColumnAlias = "csv2xml:alias";
	private static final String Command_DefineCommentRow = "csv2xml:comment";

    /**
     * When true, empty cells are stored as "" in RowItemList, so they are written as empty Column
     * elements and they satisfy required-column checks.
     */
    public boolean isOutputEmpty = false;

    /**
     * Adds newlines after elements and 2, 4 or 6 leading spaces, depending on element level and
     * whether Sheet elements are enabled.
     */
    public boolean indenting = false;

    /** 文字列置き換えを有効化 */
    public boolean replace = false;

    /** 項目前後の空白を削除する */
    public boolean trim = false;

    /** 入力ファイルの文字エンコーディング */
    public String inencoding = DefaultInputEncoding;

    /** 出力ファイルの文字エンコーディング */
    public String outencoding = DefaultOutputEncoding;

    /** 出力ファイル毎の行数. 0の場合はすべて1つのファイルへ出力 */
    public long size = DefaultSize;

	/** 処理の開始シートの番号 */
	public long BeginSheetNum = 1;

	/** 処理の終了シートの番号 */
	public long EndSheetNum = 1;

    /** 処理の開始行の行番号 */
    public long BeginRowNum = 0;

    /** 処理の終了行の行番号 */
    public long EndRowNum = Long.MAX_VALUE;

    /**処理の開始列の列番号 */
    public long BeginColumnNum = 0;

    /** 処理の終了列の列番号 */
    public long EndColumnNum = Long.MAX_VALUE;

    /**
     * MessageFormat pattern for the output file name, filled in by closeWriter; null sends the XML
     * to standard output and skips the temp file.
     */
    public String dstfilename = null;

    /** メッセージ表示フラグ */
    public boolean verbose = false;

	/** 文字置き換えツール */
    public ReplaceCharacter repl = new ReplaceCharacter();

    /** Sheet要素を出力済みかどうかのフラグ */
    private boolean isPrintSheet = false;
    /**
     * Set by a csv2xml:alias token in column 1 and reset at each beginRow; while true, each later
     * cell of the row is recorded as its column's alias.
     */
    private boolean isRegistColumnAlias = false;
    /**
     * Unknown from beginRow until column 1 ends; canPrintRowNormal only excludes a row once this
     * is CommandRow_Yes.
     */
    private int isCommandRow = CommandRow_Unknown;
    private static final int CommandRow_Unknown = 0;
    private static final int CommandRow_Yes = 1;
    private static final int CommandRow_No = 2;
    /**
     * Only used in OutputMode_HeaderCommandOnly; it turns false at the first printable non-command
     * row, and nothing shown sets it back to true.
     */
    private boolean isHeaderCommentRow = true;	// commentはヘッダーに連続して行であること
    /**
     * Selects how canPrintRow uses the normal row filter: follow it, invert it, or print only up
     * to the first data row.
     */
    private int outputMode = OutputMode_Normal;
    public static final int OutputMode_Normal = 0;
    public static final int OutputMode_CommandOnly = 1;
    public static final int OutputMode_HeaderCommandOnly = 2;
	/**
	 * When false, no Sheet elements are written and rows and columns are indented two spaces less.
	 */
	private boolean enableSheetElement = false;

    /** 処理中のシート番号 */
    private int ProcessSheetNumber = 0;

    /** 処理中のシート名 */
    private String ProcessSheetName = "";

    /** 処理中の行番号 */
    private int ProcessRowNumber = 0;

    /** 処理中の列番号 */
    private int ProcessColumnNumber = 0;

    /** 出力中の行数 */
    private int ProcessRowCount = 0;

    /** 出力したファイルの数 */
    private int OutputFileCount = 0;

    /** 列に出力する文字列が分断された場合に利用するバッファ */
    private StringBuffer columnBuffer = new StringBuffer();

    /** 数値変換フォーマットのリスト key=指定の列番号、value=指定の列で利用する変換元のフォーマットとの変換先フォーマットの配列 */
    private TreeMap NumberFormatList = new TreeMap();

    /** 必要とする列番号リスト */
    private LinkedList RequiredColumnNumberList = new LinkedList();

    /** 必要とする列のエイリアス名リスト */
    private LinkedList RequiredColumnAliasList = new LinkedList();

    /** ファイル名に設定する列番号リスト */
    private LinkedList FilenameParamColumnNumberList = new LinkedList();

    /** XMLに出力する行のリスト（列番号に対して値を設定する） */
    private TreeMap RowItemList = new TreeMap();

    /** 列番号に対する列エイリアス名の対応表 */
    private HashMap columnaliasMap = new HashMap();

    /** 列エイリアス名に対する列番号の対応表 */
    private HashMap columnaliasRMap = new HashMap();

    /** 親クラス */
    private CSV2XML parentcsv2xml = null;

    /**
     * Temp file that holds the current part's output; it is null when writing to standard output
     * or when no part is open.
     */
    private File tmpfile = null;

    /**
     * Suffix counter for renaming when a target file already exists; it keeps counting across
     * files and is not reset by initializeBeforeConvert.
     */
    private int fileCnt=1;

	/**
	 * Rows excluded by csv2xml:comment commands; cleared for each sheet by initializeSheet.
	 */
	private IntegerRange commentRowRange = new IntegerRange();	// コメント行
	/**
	 * Rows that were actually written, added in printBeginRow; cleared once per convert call.
	 */
	private IntegerRange ProcessRowRange = new IntegerRange();	// 変換済み行

	/**
	 * Null while no output part is open; endRow opens it when the first non-null cell must be
	 * written.
	 */
	private Writer writer;

	/** 入力ファイル名 */
	protected File srcfilename;

    /** main()内でファイル名を取得できる */
    public static File srcfile = null;
    public static String xslfile = null;

	/**
	 * コマンドライン用エントリ.
	 *
	 * @param argv	コマンドライン引数
	 */
	public static void main(String[] argv){

		CSV2XML csv2xml = new CSV2XML();

		// A false result means -h, an unknown option, a surplus argument or no source file.
		if(!CSV2XML.analyzeArgument(argv, csv2xml)){
			CSV2XML.help();
			return;
		}

		try{
			// Uses the static srcfile set during argument parsing; only IOException is reported
			// here, and other exceptions propagate out of main.
			csv2xml.convert(srcfile);
		}catch(IOException ioe){
			System.err.println("ファイルの読み込み、書き込み時にエラーが発生しました。");
			String mesg = ioe.getLocalizedMessage();
			if(mesg != null){
				System.err.println(mesg);
			}
		}
    }

	/**
	 * コマンドライン引数の解析.
	 *
	 * @param argv		コマンドライン引数
	 * @param csv2xml	設定をセットするCSV2XMLクラス
	 * @return			成功した場合はtrue、失敗した場合はfalse
	 */
	public static boolean analyzeArgument(String[] argv, CSV2XML csv2xml){

		// Each value-taking option consumes the next argument; when it is the last argument, the
		// i+1<len test fails and it falls through to the "-" branch, which rejects it.
		int len = argv.length;

		for(int i=0; i<len; i++){

			String arg = argv[i];

			if(arg.equals("-h")){
				return false;
			}else if(arg.equals("-e") && i+1<len){
				arg = argv[++i];
				// Boolean.valueOf gives true only for "true" in any case, so any other text sets
				// false.
				csv2xml.isOutputEmpty = Boolean.valueOf(arg).booleanValue();
			}else if(arg.equals("-i") && i+1<len){
				arg = argv[++i];
				csv2xml.indenting = Boolean.valueOf(arg).booleanValue();
		    }else if(arg.equals("-r") && i+1<len){
		    	arg = argv[++i];
				csv2xml.setReplace(Boolean.valueOf(arg).booleanValue());
		    }else if(arg.equals("-t") && i+1<len){
		    	arg = argv[++i];
				csv2xml.trim = Boolean.valueOf(arg).booleanValue();
		    }else if(arg.equals("-v") && i+1<len){
		    	arg = argv[++i];
				csv2xml.verbose = Boolean.valueOf(arg).booleanValue();
			}else if(arg.equals("-ie") && i+1<len){
				arg = argv[++i];
				if(checkCharEncoding(arg)){
					csv2xml.inencoding = arg;
				}
			}else if(arg.equals("-oe") && i+1<len){
				arg = argv[++i];
				if(checkCharEncoding(arg)){
					csv2xml.outencoding = arg;
				}
			}else if(arg.equals("-size") && i+1<len){
				arg = argv[++i];
				try{
					// A value that is not a number is reported and the previous setting stays.
					csv2xml.size = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore size number "+arg);
				}
			}else if(arg.equals("-beginrow") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.BeginRowNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore begin row number "+arg);
				}
			}else if(arg.equals("-endrow") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.EndRowNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore end row number "+arg);
				}
			}else if(arg.equals("-begincol") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.BeginColumnNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore begin column number "+arg);
				}
			}else if(arg.equals("-endcol") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.EndColumnNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore end column number "+arg);
				}
			}else if(arg.equals("-repcharcfg") && i+1<len){
				arg = argv[++i];
				csv2xml.setConvertTableFilename(arg);
			}else if(arg.equals("-repcharenc") && i+1<len){
				arg = argv[++i];
				if(checkCharEncoding(arg)){
					csv2xml.setConvertTableEncoding(arg);
				}
			}else if(arg.equals("-xsl") && i+1<len){
				arg = argv[++i];
				CSV2XML.xslfile = arg;
			}else if(arg.equals("-beginsheet") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.BeginSheetNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore begin sheet number "+arg);
				}
			}else if(arg.equals("-endsheet") && i+1<len){
				arg = argv[++i];
				try{
					csv2xml.EndSheetNum = Long.parseLong(arg);
				}catch(NumberFormatException e){
					System.err.println("Ignore end sheet number "+arg);
				}
			}else if(arg.equals("-enablesheetelem") && i+1<len){
				arg = argv[++i];
				csv2xml.enableSheetElement = Boolean.valueOf(arg).booleanValue();
			}else if(arg.startsWith("-")){
				System.err.println("Ignore option "+arg);
				return false;
			}else{
				// Plain arguments fill source then destination in order, e.g. "a.csv out.xml"; a
				// third plain argument makes parsing fail.
				if(CSV2XML.srcfile == null){
					CSV2XML.srcfile = new File(arg);
				}else if(csv2xml.dstfilename == null){
					csv2xml.dstfilename = arg;
				}else{
					System.err.println("Ignore argument "+arg);
					return false;
				}
			}
		}

    	// Because srcfile is static, a source set by an earlier call also makes this true.
    	return CSV2XML.srcfile != null;
    }

	/**
	 * ヘルプ表示.
	 */
	public static void help(){
		int len = CSV2XML.helpmessage.length;
		for(int i=0;i<len;i++){
			System.err.println(CSV2XML.helpmessage[i]);
		}
	}

	/**
	 * 文字エンコーディングの正当性をチェック.
	 *
	 * @param encoding	文字エンコーディング
	 * @return	正しい文字エンコーディングの場合はtrue
	 */
	private static boolean checkCharEncoding(String encoding){
		// Accepts every name, so -ie, -oe and -repcharenc never reject a value here.
		return true;
	}

	/**
	 * コンストラクタ.
	 */
	public CSV2XML(){
        // Default replacement table settings; repl is only used when replace is enabled.
        repl.setConfigFilename(DefaultConvertTableFilename);
        repl.setConfigFileEncoding(DefaultConvertTableEncoding);
	}

	/**
	 * indentingなどベースクラスをコピーしたインスタンスを生成する.
	 *
	 * @param csv2xml	ベースクラス
	 */
	public CSV2XML(CSV2XML csv2xml){
		// The parent's repl object is shared rather than copied; setConvertTableFilename and
		// setConvertTableEncoding create a separate instance before changing it, so the parent
		// stays untouched.
		parentcsv2xml = csv2xml;
		isOutputEmpty = csv2xml.isOutputEmpty;
		indenting = csv2xml.indenting;
		replace = csv2xml.replace;
		trim = csv2xml.trim;
		verbose = csv2xml.verbose;
		inencoding = csv2xml.inencoding;
		outencoding = csv2xml.outencoding;
		size = csv2xml.size;
		BeginSheetNum = csv2xml.BeginSheetNum;
		EndSheetNum = csv2xml.EndSheetNum;
		BeginRowNum = csv2xml.BeginRowNum;
		EndRowNum = csv2xml.EndRowNum;
		BeginColumnNum = csv2xml.BeginColumnNum;
		EndColumnNum = csv2xml.EndColumnNum;
		// Shared by reference, so the equality check against parentcsv2xml.repl in the setters can
		// detect sharing.
		repl = csv2xml.repl;
		dstfilename = csv2xml.dstfilename;
		enableSheetElement = csv2xml.enableSheetElement;

		// The new collections hold the same element objects, so format arrays and list entries are
		// shared with the parent; outputMode, aliases, comment ranges and counters are not copied.
		NumberFormatList.putAll(csv2xml.NumberFormatList);
		RequiredColumnNumberList.addAll(csv2xml.RequiredColumnNumberList);
		RequiredColumnAliasList.addAll(csv2xml.RequiredColumnAliasList);
		FilenameParamColumnNumberList.addAll(csv2xml.FilenameParamColumnNumberList);
		RowItemList.putAll(csv2xml.RowItemList);
	}

	/**
	 * 文字列置き換え、変換処理を実行する.
	 * エラーが発生した場合は、xmlファイルの作成は途中で終わります。
	 *
	 * @param src	入力ファイル
	 * @return		変換した行数
	 */
	public int convert(File src) throws IOException{

		// The finally block closes an open writer even when parsing throws; in that case no
		// closing tags are written and the temp file is not renamed.
		try{
			// CSVデータ読み込み
			CSVParser parser = new CSVParser();
			parser.setInputCharEncoding(inencoding);
			SheetReader reader = parser;

			// Must run before parse, because endRow and closeWriter rely on fresh counters and an
			// empty alias and comment state.
			initializeBeforeConvert();

			// Parseイベントの購読
			reader.setCSVContentHandler(this);

			// Set before parsing so closeWriter can write sourcefilename and resolve the
			// srcfilename and srcfilenamenum name parameters.
			this.srcfilename = src;
			reader.parse(src);

		}finally{
			if(writer!=null){
				try{
					writer.close();
				}catch(IOException ioe){}
				writer = null;
			}
		}

		// Counts rows actually written, since only printBeginRow increments it.
		return ProcessRowCount;
	}

	/**
	 * Resets the per-run counters, then the per-sheet state; ProcessRowNumber is not reset here.
	 */
	protected void initializeBeforeConvert(){
		OutputFileCount = 0;
		ProcessRowCount = 0;
		ProcessRowRange.clear();

		initializeSheet();
	}

	/**
	 * Aliases and comment ranges apply only within one sheet, so beginSheet calls this again.
	 */
	protected void initializeSheet(){
		commentRowRange.clear();
		columnaliasMap.clear();
		columnaliasRMap.clear();
	}

	public int getProcessRowCount(){
		return ProcessRowCount;
	}

	public int getOutputFileCount(){
		return OutputFileCount;
	}

	/**
	 * Returns the last row number received, not the number of rows written.
	 */
	public int getAllRowCount(){
		return ProcessRowNumber;
	}

	public IntegerRange getProcessRowRange(){
		return ProcessRowRange;
	}

	@Override
	public void beginCSV(String filename)throws IOException{
		if(debug) logger.debug(filename);

		// 処理対象が1つもない場合に、ダミーデータが出力されないため、ここで今はopenしない
	}

	@Override
	public void endCSV(String filename)throws IOException{
		// Closes the final part; rows after the last multiple of size, or every row when size is
		// 0, are written out here.
		if(debug) logger.debug(filename);

		// SheetのendSheetで１つ前のシートしか出力されない場合に対応するためendCSV
		// も実装
		if(writer != null){
			closeWriter(ProcessRowNumber, ProcessSheetNumber);
		}
	}

	@Override
	public void beginSheet(int sheetnum, String sheetname)throws IOException{
		if(debug) logger.debug("sheetnum="+sheetnum+",sheetname="+sheetname);

		// Drops aliases and comment rows from the previous sheet before the new sheet's rows
		// arrive.
		initializeSheet();

		ProcessSheetNumber = sheetnum;
		ProcessSheetName = sheetname;
	}

	@Override
	public void endSheet(int sheetnum, String sheetname)throws IOException{
		if(debug) logger.debug("sheetnum="+sheetnum+",sheetname="+sheetname);

		// Closes the Sheet element only if one was opened for this sheet; the writer stays open,
		// so the next sheet's rows go to the same file.
		if(isPrintSheet && enableSheetElement){
			printEndSheet(sheetnum, sheetname);

			isPrintSheet = false;
		}
	}

	/**
	 * Inclusive range check; with the defaults 1 and 1, only sheet number 1 passes.
	 */
	private boolean canPrintSheet(){

		if(ProcessSheetNumber < BeginSheetNum){
			return false;
		}else if(ProcessSheetNumber > EndSheetNum){
			return false;
		}

		return true;
	}

	@Override
	public void beginRow(int rownum)throws IOException{
		if(debug) logger.debug("rownum="+rownum);

		// Per-row state is reset before canPrintRow, because canPrintRowNormal reads isCommandRow
		// and must not see the previous row's value.
		ProcessRowNumber = rownum;
		isCommandRow = CommandRow_Unknown;
		isRegistColumnAlias = false;

		if(!canPrintRow()){
			return;
		}

		// Only printable rows clear the cells; in OutputMode_CommandOnly the clearing happens in
		// endColumn once column 1 has decided the row's kind.
		RowItemList.clear();
	}

	@Override
	public void endRow(int rownum)throws IOException{
		if(debug) logger.debug("rownum="+rownum);

		// Evaluated again here because column 1 may have marked the row as a command row after
		// beginRow.
		if(!canPrintRow()){
			return;
		}

		boolean nothingColumn = false;
		Iterator i;
		Object RequiredColumnNumber;

		// 必須項目チェック
		i = RequiredColumnNumberList.iterator();
		while(i.hasNext()){
			RequiredColumnNumber = i.next();
			String s = (String)RowItemList.get(RequiredColumnNumber);
			if(s == null){
				String colstr = RequiredColumnNumber.toString();
				if(RequiredColumnNumber instanceof Number){
					long col = ((Number)RequiredColumnNumber).longValue();
					// Builds a label such as "AB(28)" for column 28 in the log message.
					colstr = CSV2XML.getColstr(col)+"("+colstr+")";
				}
				logger.debug("required column "+colstr+" is nothing in row "+rownum);
				nothingColumn = true;
				break;
			}
		}

		// 必須項目エイリアスチェック
		i = RequiredColumnAliasList.iterator();
		while(i.hasNext()){
			Object RequiredColumnAlias = i.next();
			Long num = (Long)columnaliasRMap.get(RequiredColumnAlias);
			if(num == null){
				// エイリアス名定義がない場合は処理を飛ばす
				logger.info("required column alias "+RequiredColumnAlias+" is nothing in row "+rownum);
				logger.debug("columnaliasRMap="+columnaliasRMap);
				nothingColumn = true;
				continue;
			}

			// RowItemList keys are always Long, so this lookup must use a Long; an Integer key
			// would fail the TreeMap comparison.
			String s = (String)RowItemList.get(num);
			if(s == null){
				String colstr = num.toString();
				if(num instanceof Number){
					long col = num.longValue();
					colstr = CSV2XML.getColstr(col)+"("+colstr+","+RequiredColumnAlias+")";
				}
				logger.debug("required column "+colstr+" is nothing in row "+rownum);
				nothingColumn = true;
				break;
			}
		}

		// 必須項目がそろっている場合のみ出力する
		if(!nothingColumn){

			// ファイル書き込み遅延処理
			boolean isPrintRow = false;
			// The TreeMap keeps ascending column order, and the writer, Sheet element and Row
			// element are each started only when the first non-null cell is met, so rows with no
			// stored cells produce no output.
			Iterator keyiterator = RowItemList.keySet().iterator();
			while(keyiterator.hasNext()){
				Number itemNumber = (Number)keyiterator.next();
				String s = (String)RowItemList.get(itemNumber);
				if(s != null){
					if(writer==null){
						openWriter();
					}

					if(!isPrintSheet && enableSheetElement){
						printBeginSheet(ProcessSheetNumber, ProcessSheetName);
						isPrintSheet = true;
					}

					if(!isPrintRow){
						printBeginRow(rownum);
						isPrintRow = true;
					}

					int itemnum = itemNumber.intValue();
					printBeginColumn(itemnum);
					writeXMLCharacter(s);
					printEndColumn(itemnum);
				}
			}
			if(isPrintRow){
				printEndRow(rownum);
			}
		}

		// 一定行数を出力したら出力ファイルを閉じ、終了処理を実施
		if(writer!=null && size>0 && rownum%size==0){
			// Closes the Sheet element before the file so each part is balanced XML; the next
			// written row reopens it because isPrintSheet is false.
			if(isPrintSheet && enableSheetElement){
				printEndSheet(ProcessSheetNumber, ProcessSheetName);

				isPrintSheet = false;
			}
			closeWriter(rownum, ProcessSheetNumber);
		}
	}

	/**
	 * Converts a column number to letters: 1 gives "A", 26 gives "Z", and 28 becomes 27, giving
	 * remainder 1 ("B") and then 0 ("A"), so "AB". col must be at least 1.
	 */
	public static String getColstr(long col){
		col--;
		final int AZSize = 'Z'-'A'+1;	// 26
		StringBuffer buf = new StringBuffer();

		if(col >= AZSize){
			// Each pass takes the lowest letter and then divides, minus one because the letters
			// have no zero digit; 703 gives "AAA".
			for(;col>=AZSize;col=col/AZSize-1){
				int col2 = (int)(col%AZSize);
				buf.insert(0, (char)('A'+col2));
			}
			buf.insert(0, (char)('A'+col));
		}else{
			buf.append((char)('A'+col));
		}
		return buf.toString();
	}

	/**
	 * For example, (3, 28) gives "row:col = 3:AB(28)".
	 */
	public static String getRowColStr(long rowcnt, long colcnt){
		return "row:col = "+rowcnt+":"+CSV2XML.getColstr(colcnt)+"("+colcnt+")";
	}

	/**
	 * The sheet filter comes first. OutputMode_CommandOnly inverts the normal result, so
	 * out-of-range, command and comment rows print instead. OutputMode_HeaderCommandOnly prints
	 * every row until a printable row whose column 1 is not a command has been seen.
	 */
	private boolean canPrintRow(){

		if(!canPrintSheet()){
			return false;
		}

		boolean b = canPrintRowNormal();

		if(outputMode == OutputMode_Normal){
			return b;
		}else if(outputMode == OutputMode_CommandOnly){
			return !b;
		}else if(outputMode == OutputMode_HeaderCommandOnly){
			if(b){
				// isCommandRow is still Unknown during beginRow, so the switch only happens once
				// column 1 of a data row has been analyzed.
				if(isCommandRow == CommandRow_No){
					isHeaderCommentRow = false;
				}
			}

			if(!isHeaderCommentRow){
				// ヘッダーに連続した行としてcommentが指定されていない場合は
				return false;
			}

			return true;
		}

		return b;
	}

	/**
	 * Both row bounds are inclusive; BeginRowNum 0 and EndRowNum Long.MAX_VALUE admit every row.
	 */
	private boolean canPrintRowNormal(){
		if(ProcessRowNumber < BeginRowNum){
			return false;
		}else if(ProcessRowNumber > EndRowNum){
			return false;
		}else if(isCommandRow == CommandRow_Yes){
			return false;
		}

		// comment指定どおり出力しない
		if(commentRowRange.isInclude(ProcessRowNumber)){
			return false;
		}

		return true;
	}

	@Override
	public void beginColumn(int columnnum)throws IOException{
		if(debug) logger.debug("columnnum="+columnnum);

		ProcessColumnNumber = columnnum;
	}

	@Override
	public void endColumn(int columnnum)throws IOException{
		if(debug) logger.debug("columnnum="+columnnum);

		// The buffer is emptied for every cell, skipped or not, so text never carries over into
		// the next cell.
		String s = columnBuffer.toString();
		columnBuffer.delete(0, columnBuffer.length());

		// Column 1 is analyzed for commands whatever BeginColumnNum is, because the row's kind
		// depends on it.
		if(columnnum == 1){
			if(analyzeCommand(s)){
				isCommandRow = CommandRow_Yes;
			}else{
				isCommandRow = CommandRow_No;
			}
			// Printing only command rows, beginRow could not yet tell that this row is printed, so
			// the cells of the previous printed row are cleared here.
			if(outputMode == OutputMode_CommandOnly && canPrintRow()){
				RowItemList.clear();
			}
		}

		// On alias rows, cells outside the column range, or on a row that is no longer printable,
		// still get through so that their alias can be registered.
		if(!isRegistColumnAlias && !canPrintColumn(columnnum)){
			return;
		}

		// The order is replacement, then trim, then number format; trimming can leave "", which is
		// then kept only when isOutputEmpty is true.
		if(s.length()>0){
			if(isReplace()){
		        s = repl.convertString(s);
			}
		    if(trim){
		    	s = s.trim();
		    }
		    if(!NumberFormatList.isEmpty()){
		    	s = checkNumberFormat(columnnum, s);
		    }
		}

		// On the alias row, column 1 is handled after analyzeCommand has set the flag, so the
		// command cell's own text is also stored as column 1's alias. When two columns share an
		// alias text, the later column wins in columnaliasRMap.
		if(isRegistColumnAlias){
			Long num = (long)columnnum;
			columnaliasMap.put(num, s);
			columnaliasRMap.put(s, num);
			if(!canPrintColumn(columnnum)){
				return;
			}
		}

		if(isOutputEmpty || s.length()>0){
			RowItemList.put((long)columnnum, s);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)throws IOException{
		// A cell can arrive in several chunks, which are joined here until endColumn.
		columnBuffer.append(ch, start, length);
	}

	/**
	 * The column bounds are inclusive and use the same long settings as the rows.
	 */
	private boolean canPrintColumn(int columnnum){
		return canPrintRow()
			&& columnnum>=BeginColumnNum
			&& columnnum<=EndColumnNum;
	}

	private boolean analyzeCommand(String s){

		boolean isCommandColumn = false;
		// One cell can hold several commands separated by '/', each trimmed before it is compared.
		StringTokenizer stk = new StringTokenizer(s, "/");
		while(stk.hasMoreTokens()){
			String token = stk.nextToken().trim();
			logger.debug("token="+token);
			if(token.equals(Command_DefineColumnAlias)){
				// エイリアス定義コマンド
				isRegistColumnAlias = true;
				// A new alias row replaces every alias defined earlier in the sheet.
				columnaliasMap.clear();
				columnaliasRMap.clear();
				isCommandColumn = true;
			}

			if(token.startsWith(Command_DefineCommentRow)){
				// コメントを定義するコマンド
				int commandrowlen = Command_DefineCommentRow.length()+1;
				if(token.length()>commandrowlen){
					String arg = token.substring(commandrowlen).trim();
					logger.debug("arg="+arg);
					// A leading '+' parses the rest as a range and passes it to shift with the
					// current row number before adding it.
					if(arg.startsWith("+")){
				    	IntegerRange range = new IntegerRange();
				    	try{
				    		range.addRange(arg.substring(1));
				    	}catch(NumberFormatException e){}
				    	logger.debug("range="+range);
				    	range = range.shift(ProcessRowNumber);
				    	logger.debug("shift range="+range);
				    	commentRowRange.addRange(range);
					}else{
						try{
							commentRowRange.addRange(arg);
						}catch(NumberFormatException e){}
					}
				}
				logger.debug("now comment row="+commentRowRange.toString());

				isCommandColumn = true;
			}
		}

		return isCommandColumn;
	}

	/**
	 * Writerをオープンする.
	 *
	 * @throws IOException	Writerのオープンに失敗した場合
	 */
	private void openWriter() throws IOException{
		// Counted when a part opens, so the count includes parts later closed by endCSV.
		OutputFileCount++;

		FileOutputStream ostream;
		if(dstfilename != null){
			File dir = new File(dstfilename).getAbsoluteFile().getParentFile();
			// The temp file goes in the destination's directory so the closing renameTo stays
			// within it, also when dstfilename has no directory part.
			tmpfile = File.createTempFile(TempFilePrefix, TempFileSuffix, dir);
			// Output goes to the temp file until closeWriter renames it.
			ostream = new FileOutputStream(tmpfile);
		}else{
			tmpfile = null;
			ostream = new FileOutputStream(FileDescriptor.out);
		}

		// Closes any previous writer so that only one output is open at a time.
		if(writer!=null){
			try{
				writer.close();
			}catch(IOException ioe){}
		}
		// An unsupported outencoding throws here, as an IOException, before anything is written.
		writer = new OutputStreamWriter(ostream, outencoding);
	    Object[] oa = { outencoding };
		String msg = new MessageFormat(XMLHeader).format(oa);
	    writer.write(msg);
	    writer.write("<CSV>");
	    if(indenting){
			writer.write("\n");
	    }
	}

	/**
	 * Writes the trailer elements and </CSV>, closes the writer and, when a destination pattern
	 * exists, moves the temp file to its final name. The rownum and sheetnum arguments become {0}
	 * and {1} of the pattern.
	 */
	private void closeWriter(int rownum, int sheetnum)throws IOException{
		// Date pattern tried on cells named by dateN parameters; a cell that does not match yields
		// null.
		SimpleDateFormat[] dateformats = new SimpleDateFormat[] {
				new SimpleDateFormat("yy/MM/dd HH:mm"),
		};

		SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateformat3 = new SimpleDateFormat("HH:mm:ss");
		java.util.Date now = new java.util.Date();
		String datestr = dateformat2.format(now);
		String timestr = dateformat3.format(now);

		// ファイル名の再設定
		File newfile = null;
		if(tmpfile!=null){
			// Arguments {2} onward follow the order of FilenameParamColumnNumberList; Long entries
			// take the cell text of that column from the last row stored in RowItemList.
			Object[] oa = new Object[FilenameParamColumnNumberList.size()+2];
			Object FilenameParamColumnNumber;
			oa[0] = rownum;	// 処理した行の行番号
			oa[1] = sheetnum;	// 処理しているシートの番号
			int cnt = 2;
			Iterator i = FilenameParamColumnNumberList.iterator();
			while(i.hasNext()){
				FilenameParamColumnNumber = i.next();
				if(FilenameParamColumnNumber instanceof Long){
					oa[cnt++] = (String)RowItemList.get(FilenameParamColumnNumber);
				}else if(FilenameParamColumnNumber instanceof String){
					String s = (String)FilenameParamColumnNumber;
					if(s.equals("datenow")){
						oa[cnt++] = now;	// 現在日時
					}else if(s.startsWith("date")){
						Date date = null;
						// The prefix "date" was checked when the list was set, so the rest is a
						// column number here.
						Long l = Long.valueOf(s.substring(4));
						String s2 = (String)RowItemList.get(l);
						if(s2 != null){
							int dflen = dateformats.length;
							for(int dfcnt=0; dfcnt<dflen; dfcnt++){
								try{
									date = dateformats[dfcnt].parse(s2);
									break;
								}catch(ParseException e){
								}
							}
						}
						oa[cnt++] = date;	// 列番号の相当する時刻
					}else if(s.equals("srcfilename")){
						String s2 = null;
						if(srcfilename != null){
							s2 = srcfilename.getName();
						}
						oa[cnt++] = s2;	// 入力ファイル名
					}else if(s.equals("srcfilenamenum")){
						Long l = null;
						if(srcfilename != null){
							// 入力ファイル名から数字のみを取得
							String s2 = srcfilename.getName();
							// Takes the first run of digits in the source file name, e.g.
							// "log07_b.csv" gives 7; a name without digits gives null.
							int start = -1;
							int end = s2.length();
							int j;
							for(j=0;j<end;j++){
								if(Character.isDigit(s2.charAt(j))){
									start = j;
									break;
								}
							}
							for(;j<end;j++){
								if(!Character.isDigit(s2.charAt(j))){
									end = j;
									break;
								}
							}
							if(start >= 0){
								l = Long.valueOf(s2.substring(start, end));
							}
						}
						oa[cnt++] = l;	// 入力ファイル名中の数値
					}
				}
			}
			// A plain {0} uses locale number formatting, so row 1000 can appear as "1,000"; a
			// pattern such as {0,number,#} avoids the grouping.
			String filename = new MessageFormat(dstfilename).format(oa);
			newfile = new File(filename);

			// When splitting, an existing target gets a numbered name instead: "out.xml" becomes
			// "out_1.xml". The new name is not checked again, and an existing file with it is
			// deleted below.
			if(size!=0 && newfile.exists()){
				// ファイルが存在した場合_XXXに変換
				String path = getFileInfo(filename, 0);
				String ext = getFileInfo(filename, 1);
				// getFileInfo returns null when there is no usable extension, and then the number
				// is appended to the whole name.
				if(path == null){
					// 拡張子がない場合
					path = filename;
					ext = "";
				}
				filename = path+"_"+fileCnt+ext;
				fileCnt++;
				newfile = new File(filename);
			}
			// 出力ファイル名の書き込み
			if(indenting){
				// Trailer elements sit at sheet indentation inside <CSV>, after the last row.
				writeSpace(getSheetIndentSpaceLength());
			}
			writer.write("<outputfilename>");
			writeXMLCharacter(newfile.getName());
			writer.write("</outputfilename>");
			if(indenting){
				writer.write("\n");
			}
		}

		if(srcfilename != null){
			// 入力ファイル名の書き込み
			if(indenting){
				writeSpace(getSheetIndentSpaceLength());
			}
			writer.write("<sourcefilename>");
			writeXMLCharacter(srcfilename.getName());
			writer.write("</sourcefilename>");
			if(indenting){
				writer.write("\n");
			}
		}

		// 現在日時の書き込み
		if(indenting){
			writeSpace(getSheetIndentSpaceLength());
		}
		writer.write("<date>");
		writer.write(datestr);
		writer.write("</date>");
		if(indenting){
			writer.write("\n");
		}
		if(indenting){
			writeSpace(getSheetIndentSpaceLength());
		}
		writer.write("<time>");
		writer.write(timestr);
		writer.write("</time>");
		if(indenting){
			writer.write("\n");
		}

	    writer.write("</CSV>");
	    if(indenting){
			writer.write("\n");
	    }
		// The writer must be closed before renameTo, so all data is flushed to the temp file.
		writer.close();
		writer = null;
		if(newfile != null){
			// With size 0, or after a numbered rename, an existing file at the target name is
			// replaced.
			if(newfile.exists()){
				if(!newfile.delete()){
					logger.info("failed delete exists old file "+newfile);
				}
			}
			// A failed rename is only logged, and the output stays in the temp file.
			if(!tmpfile.renameTo(newfile)){
				logger.info("failed rename to temp file to "+newfile);
			}
			tmpfile = null;
		}
	}

	/**
	 * ファイル名から拡張子を除いたファイル名を得る.
	 *
	 * @param filename	ファイル名
	 * @return	mode=0の場合はファイル名から拡張子を抜いたファイル名
	 * mode=1の場合は拡張子（拡張子がある場合は.で始まる文字列、拡張子がない場合はnull）
	 */
	public String getFileInfo(String filename, int mode){
		// Splits at the last dot only when characters exist on both sides: "a.b.xml" gives "a.b"
		// and ".xml", while ".rc", "a." and "abc" all give null.
		if(filename==null){
			return null;
		}

		int i = filename.lastIndexOf('.');
		if(i==-1){
			return null;
		}

		if(mode==0){
			if(i>0 && i<filename.length()-1){
				return filename.substring(0, i);
			}else{
				return null;
			}
		}else{
			if(i>0 && i<filename.length()-1){
				return filename.substring(i);
			}else{
				return null;
			}
		}
	}

	public void printBeginSheet(int sheetnum, String sheetname)throws IOException{
		logger.debug("sheetnum = "+sheetnum);

		if(indenting){
			writeSpace(getSheetIndentSpaceLength());
		}
		// The sheet number is written as is; the name goes through escaping because it comes from
		// the input.
		writer.write("<Sheet num=\""+sheetnum+"\" name=\"");
		writeXMLCharacter(sheetname);
	    writer.write("\">");
	    if(indenting){
			writer.write("\n");
	    }
	}

	public void printEndSheet(int sheetnum, String sheetname)throws IOException{
		if(indenting){
			writeSpace(getSheetIndentSpaceLength());
		}
		writer.write("</Sheet>");
	    if(indenting){
			writer.write("\n");
	    }
	}

	public void printBeginRow(int rownum)throws IOException{
		logger.debug("rownum = "+rownum);

		// Counting here ties ProcessRowCount and ProcessRowRange to rows that really reach the
		// output.
		ProcessRowCount++;	// 行数のカウントアップ
		ProcessRowRange.addRange(rownum);	// 処理済みの行の追加

		if(indenting){
			writeSpace(getRowIndentSpaceLength());
		}
		writer.write("<Row num=\""+rownum+"\">");
	    if(indenting){
			writer.write("\n");
	    }
	}

	public void printEndRow(int rownum)throws IOException{
		if(indenting){
			writeSpace(getRowIndentSpaceLength());
		}
		writer.write("</Row>");
	    if(indenting){
			writer.write("\n");
	    }
	}

	public void printBeginColumn(int columnnum)throws IOException{
		if(indenting){
			writeSpace(getColumnIndentSpaceLength());
		}

		// The alias lookup uses a Long key, matching how endColumn stores aliases; columns without
		// an alias have no alias attribute.
		writer.write("<Column num=\""+columnnum);

		// 列のエイリアス名を取得
		String columnalias = (String)columnaliasMap.get((long)columnnum);
		if(columnalias!=null){
			writer.write("\" alias=\"");
			writeXMLCharacter(columnalias);
		}

		writer.write("\">");
	}

	public void printEndColumn(int columnnum)throws IOException{
		// Cell text stays on the same line as its start tag, so indenting never adds spaces inside
		// the value.
		writer.write("</Column>");
	    if(indenting){
			writer.write("\n");
	    }
	}


	private void writeSpace(int n)throws IOException{
		for(int i=0;i<n;i++){
			writer.write(" ");
		}
	}

	private int getSheetIndentSpaceLength(){
		return 2;
	}

	/**
	 * Rows nest inside Sheet only when Sheet elements are enabled, hence the extra two spaces.
	 */
	private int getRowIndentSpaceLength(){
		if(!isEnableSheetElement()){
			return 2;
		}
		return 4;
	}

	private int getColumnIndentSpaceLength(){
		if(!isEnableSheetElement()){
			return 4;
		}
		return 6;
	}

	/**
	 * XMLの特殊文字をエスケープして文字列を出力.
	 *
	 * @param out	出力文字列
	 * @throws IOException
	 */
    private void writeXMLCharacter(String out) throws IOException{

		// Escapes the five XML special characters; every other character, including control
		// characters, is written unchanged.
		final int length = out.length();
		char c;
        for (int i = 0; i < length; i++){
            c = out.charAt(i);
            if(c == '&'){
                writer.write("&amp;");
            }else if(c == '<'){
                writer.write("&lt;");
            }else if(c == '>'){
                writer.write("&gt;");
            }else if (c == '"'){
                writer.write("&quot;");
            }else if (c == '\''){
                writer.write("&apos;");
            }else
                writer.write(c);
        }
	}

    /**
	 * XMLの特殊文字をエスケープして文字列を出力.
	 *
	 * @param ch	文字配列
	 * @param start	開始番号
	 * @param length	文字の長さ
	 * @throws IOException
	 */
    private void writeXMLCharacter(char[] ch, int start, int length) throws IOException{
		// Reads ch[start] through ch[start+length-1], with the same escaping as the String
		// version.
		char c;
        for (int i = 0; i < length; i++) {
            c = ch[start+i];
            if(c == '&'){
                writer.write("&amp;");
            }else if(c == '<'){
                writer.write("&lt;");
            }else if(c == '>'){
                writer.write("&gt;");
            }else if (c == '"'){
                writer.write("&quot;");
            }else if (c == '\''){
                writer.write("&apos;");
            }else
                writer.write(c);
        }
	}

	/**
	 * フォーマットの指定されている列を数値のフォーマットを変換する.
	 *
	 * @param columnnum 現在処理中の列番号
	 * @param s			現在の列に入っている文字列
	 */
	private String checkNumberFormat(long columnnum, String s){
		try{
			// The column's own entry wins; key 0 acts as the default for columns without one, and
			// without either the text is returned unchanged.
			Object[] format = (Object[]) NumberFormatList.get(columnnum);
			if(format == null){
				format = (Object[]) NumberFormatList.get(Long.valueOf(0));
				if(format == null){
					return s;
				}
			}

			LinkedList srcFormatList = (LinkedList) format[0];
			NumberFormat dstFormat = (NumberFormat) format[1];

			Number d = null;
			if(srcFormatList != null){
				Iterator i = srcFormatList.iterator();
				// The first source format that parses wins; NumberFormat.parse reads a leading
				// number, so "12abc" gives 12, and a failure moves on to the next format.
				while(i.hasNext()){
					NumberFormat srcFormat = (NumberFormat)i.next();
					try{
						d =	srcFormat.parse(s);
						break;
					}catch(Exception e){
					}
				}
			}else{
				// Without source formats, the text must be a complete Double literal, or the catch
				// below blanks the cell.
				d =	new Double(s); // 強制的にDouble型変換
			}

			if(d != null){
				if(dstFormat == null){
					// Without a target format, the parsed Number prints itself: DecimalFormat
					// yields Long 1234 as "1234" or Double 1234.5 as "1234.5".
					s = d.toString();
				}else{
					s = dstFormat.format(d);
				}
			}else{
				s = "";
			}

		}catch(Exception e){
			// 無変換の場合は、正当性が怪しいので空文字
			s = "";
		}
		return s;
	}

	/**
	 * 数値変換フォーマットの指定をする.
	 *
	 * @param nums	数値変換対象
	 * @param srcfmts	変換元のフォーマット
	 * @param dstfmt	変換先のフォーマット
	 */
	public void addNumberFormat(String nums, String srcfmts, String dstfmt)
				throws java.lang.IllegalArgumentException, NumberFormatException{

		LinkedList srcFormatList;
		if(srcfmts != null && srcfmts.length() > 0){
			srcFormatList = new LinkedList();
			// Source patterns are separated by whitespace, and "default" means a locale
			// DecimalFormat; an invalid pattern throws IllegalArgumentException.
			StringTokenizer stk = new StringTokenizer(srcfmts);
			while(stk.hasMoreTokens()){
				String s = stk.nextToken();
				if(s.equals("default")){
					srcFormatList.add(new DecimalFormat());
				}else{
					srcFormatList.add(new DecimalFormat(s));
				}
			}
			if(srcFormatList.size() <= 0){
				srcFormatList = null;
			}
		}else{
			srcFormatList = null;
		}

		DecimalFormat dstFormat;
		// An empty or null target means no reformatting: the value is printed with
		// Number.toString.
		if(dstfmt != null && dstfmt.length() > 0){
			if(dstfmt.equals("default")){
				dstFormat = new DecimalFormat();
			}else{
				dstFormat = new DecimalFormat(dstfmt);
			}
		}else{
			dstFormat = null;
		}

		addNumberFormat(nums, srcFormatList, dstFormat);
	}

	/**
	 * 数値変換フォーマットの指定をする.
	 *
	 * @param nums	数値変換対象
	 * @param srcfmts	変換元のフォーマットのリスト
	 * @param dstfmt	変換先のフォーマット
	 */
	public void addNumberFormat(String nums, List srcfmts, DecimalFormat dstfmt)
				throws NumberFormatException{

		// One array is shared by every listed column. For example, source "default" with target
		// "#,##0.00" turns "1234" into "1,234.00" in a comma-grouping locale.
		Object[] format = {srcfmts, dstfmt};

		if(nums != null && nums.length() > 0){
			// The default tokenizer splits only on whitespace, so "1,2" throws
			// NumberFormatException, unlike the comma-aware setters below.
			StringTokenizer stk = new StringTokenizer(nums);
			while(stk.hasMoreTokens()){
				String s = stk.nextToken();
				if(format != null){
					NumberFormatList.put(Long.valueOf(s), format);
				}else{
					NumberFormatList.remove(Long.valueOf(s));
				}
			}
		}else{
			// With no columns given, the format becomes the key-0 default for every column.
			NumberFormatList.put(Long.valueOf(0), format);
		}
	}

	/**
	 * 数値変換フォーマットの指定をする.
	 *
	 * @param nums	数値変換対象の列
	 * @param srcfmts	変換元のフォーマットのリスト
	 * @param dstfmt	変換先のフォーマット
	 */
	public void addNumberFormat(long[] nums, List srcfmts, DecimalFormat dstfmt){

		Object[] format = {srcfmts, dstfmt};

		int len;
		if(nums != null && (len = nums.length) > 0){
			for(int i=0; i<len; i++){
				// A column number of 0 in the array also sets the default entry.
				NumberFormatList.put(Long.valueOf(nums[i]), format);
			}
		}else{
			NumberFormatList.put(Long.valueOf(0), format);
		}
	}

	/**
	 * 数値変換フォーマットのクリアをする.
	 */
	public void clearNumberFormat(){
		NumberFormatList.clear();
	}

	/**
	 * 必須項目列を設定する.
	 *
	 * @param nums 	必須項目列のリスト、空白・カンマで区切り
	 */
	public void setRequiredColumnNumber(String nums) throws NumberFormatException{

		// The list is cleared first, so a null argument leaves no required columns, and a bad
		// token throws after the earlier tokens were already added.
		clearRequiredColumnNumber();

		if(nums==null){
			return;
		}

		StringTokenizer stk = new StringTokenizer(nums, ", \t\n\f\r");
		while(stk.hasMoreTokens()){
			String s = stk.nextToken();
			RequiredColumnNumberList.add(Long.valueOf(s));
		}
	}

	/**
	 * 必須項目列を設定する.
	 *
	 * @param nums 	必須項目列の配列
	 */
	public void setRequiredColumnNumber(long[] nums){

		clearRequiredColumnNumber();

		// nums must not be null.
		int len = nums.length;
		for(int i=0; i<len; i++){
			RequiredColumnNumberList.add(Long.valueOf(nums[i]));
		}
	}

	/**
	 * 必須項目列のクリアする.
	 */
	public void clearRequiredColumnNumber(){
		RequiredColumnNumberList.clear();
	}

	/**
	 *	必須列エイリアスを設定する.
	 *
	 * @param alias	カンマ区切りの必須列エイリアス
	 */
	public void setRequiredColumnAlias(String alias){

		clearRequiredColumnAlias();

		if(alias==null){
			return;
		}

		// Commas and whitespace both separate names, so an alias containing either can never be
		// required.
		StringTokenizer stk = new StringTokenizer(alias, ", \t\n\f\r");
		while(stk.hasMoreTokens()){
			String s = stk.nextToken();
			RequiredColumnAliasList.add(s);
		}
	}

	/**
	 *	必須列エイリアスを設定する.
	 *
	 * @param alias	必須列エイリアスの配列
	 */
	public void setRequiredColumnAlias(String[] alias){

		clearRequiredColumnAlias();

		int len = alias.length;
		for(int i=0; i<len; i++){
			RequiredColumnAliasList.add(alias[i]);
		}
	}

	/**
	 * 必須項目列エイリアスのクリアする.
	 */
	public void clearRequiredColumnAlias(){
		RequiredColumnAliasList.clear();
	}

	/**
	 *	ファイル名に設定する列番号を設定する.
	 *
	 * @param nums	カンマ区切りの列番号
	 */
	public void setFilenameParamColumnNumber(String nums) throws NumberFormatException{

		// Order matters: the first entry becomes {2} in the file name pattern, the next {3}, and
		// so on; "3,datenow" gives the column 3 text and the current Date.
		clearFilenameParamColumnNumber();

		if(nums==null){
			return;
		}

		StringTokenizer stk = new StringTokenizer(nums, ", \t\n\f\r");
		while(stk.hasMoreTokens()){
			String s = stk.nextToken();
			Object obj;
			try{
				obj = Long.valueOf(s);
			}catch(NumberFormatException e){
				// 列番号指定だけじゃない場合
				if(s.equals("datenow")){
					obj = s;
				}else if(s.startsWith("date")){
					// date以降が列番号であることを確認する
					Long.valueOf(s.substring(4));
					obj = s;
				}else if(s.equals("srcfilename")){
					obj = s;
				}else if(s.equals("srcfilenamenum")){
					obj = s;
				}else{
					// Any other word rethrows the original parse error.
					throw e;
				}
			}
			FilenameParamColumnNumberList.add(obj);
		}
	}

	/**
	 *	ファイル名に設定する列番号を設定する.
	 *
	 * @param nums	列番号の配列
	 */
	public void setFilenameParamColumnNumber(long[] nums){

		clearFilenameParamColumnNumber();

		int len = nums.length;
		for(int i=0; i<len; i++){
			FilenameParamColumnNumberList.add(Long.valueOf(nums[i]));
		}
	}

	/**
	 * 列番号のクリアをする.
	 */
	public void clearFilenameParamColumnNumber(){
		FilenameParamColumnNumberList.clear();
	}

	/**
	 * 文字置き換え指定.
	 *
	 * @param s	置換する場合はtrue、置換しない場合はfalse
	 */
	public void setReplace(boolean s){
		replace = s;
		// repl is a public field, so it may have been set to null; it is recreated only when
		// replacement is being turned on.
		if(replace && repl == null){
			repl = new ReplaceCharacter();
		}
	}

	/**
	 * 置き換えテーブルのファイル名.
	 *
	 * @param s	ファイル名
	 */
	public void setConvertTableFilename(String s){
		// A new instance gets the default encoding; when repl is shared with the parent, a copy
		// takes the parent's encoding, so the parent's table is not changed.
		if(repl == null){
			repl = new ReplaceCharacter();
	        repl.setConfigFileEncoding(DefaultConvertTableEncoding);
		}else if(parentcsv2xml != null && repl == parentcsv2xml.repl){
			// 親クラスと同じ場合は複製してから設定
			repl = new ReplaceCharacter();
	        repl.setConfigFileEncoding(parentcsv2xml.repl.getConfigFileEncoding());
		}
        repl.setConfigFilename(s);
	}

	/**
	 * 置き換えテーブルの文字エンコーディングを設定する.
	 *
	 * @param s	文字エンコーディング
	 */
	public void setConvertTableEncoding(String s){
		// Mirrors setConvertTableFilename: the file name is kept while only the encoding changes.
		if(repl == null){
			repl = new ReplaceCharacter();
	        repl.setConfigFilename(DefaultConvertTableFilename);
		}else if(parentcsv2xml != null && repl == parentcsv2xml.repl){
			// 親クラスと同じ場合は複製してから設定
			repl = new ReplaceCharacter();
	        repl.setConfigFilename(parentcsv2xml.repl.getConfigFilename());
		}
        repl.setConfigFileEncoding(s);
	}

	/**
	 * 文字置き換えを行うかどうか.
	 * setReplace(false)で未置き換えのまま、repl(ReplaceCharacter)への直接
	 * 設定で置き換えだけ有効にはならない。
	 *
	 * @return 置き換える場合はtrue
	 */
	public boolean isReplace(){
		// Both conditions are needed because repl can be null even while replace is true.
		return replace && repl != null;
	}

	/**
	 * 置き換えテーブルのファイル名.
	 *
	 * @return ファイル名
	 */
	public String getConvertTableFilename(){
		if(repl == null){
			return null;
		}
		return repl.getConfigFilename();
	}

	/**
	 * 置き換えテーブルの文字エンコーディング.
	 *
	 * @return ファイルのエンコーディング
	 */
	public String getConvertTableEncoding(){
		if(repl == null){
			return null;
		}
		return repl.getConfigFileEncoding();
	}

	/**
	 * 出力モード
	 *
	 * @param mode	outputmode
	 */
	public void setOutputMode(int mode){
		// Expects one of the OutputMode constants; any other value makes canPrintRow fall back to
		// the normal filter.
		outputMode = mode;
	}

	/**
	 * 出力モード
	 *
	 * @return outputmode
	 */
	public int getOutputMode(){
		return outputMode;
	}

	/**
	 * Sheet要素を有効化
	 * @param enableSheetElement
	 */
	public void setEnableSheetElement(boolean enableSheetElement){
		this.enableSheetElement = enableSheetElement;
	}

	/**
	 * Sheet要素有効化状態を問い合わせる
	 * @return Sheet要素が有効な場合はtrue
	 */
	public boolean isEnableSheetElement(){
		// Also chooses the row and column indentation depth.
		return enableSheetElement;
	}
}
