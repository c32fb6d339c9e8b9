/*
 * Replaces characters or character sequences in text according to a rule file. The rule file is
 * read lazily by createMap when convertString or convertFile runs after setConfigFilename has
 * named a new file, filling a sorted map from source strings to replacements through "replace",
 * "delete" and "encoding" lines. Conversion walks the input left to right, replacing the longest
 * map key that starts at each position, found by findSubMapKey, and copying unmatched characters
 * one at a time.
 */
package jp.dravovio.csv2xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import jp.dravovio.util.ByteArray;
import jp.dravovio.util.MessageResourceManager;

/**
 * 文字列を置換する.
 *
 */
public class
ReplaceCharacter
{
    private static final boolean debug = false;
    
    public static final String RES_CONFIG_SYNTAX_ERROR = "CONFIG_SYNTAX_ERROR";
    private static String msgConfigSyntaxError;

    public static final String RES_NO_MATCH_NUMBER_OF_STRING_RANGE = "NO_MATCH_NUMBER_OF_STRING_RANGE";
    private static String msgNoMatchNumberOfStringRange;

    /**
     * Maps source string to replacement; the sorted order lets findSubMapKey ask for every key
     * that begins with a given prefix.
     */
    private TreeMap		map;

    // コンフィギュレーションファイルから設定を読み込むか
    private boolean		reloadConfig;

    // コンフィギュレーションファイル名
    private String		configFilename;

    // コンフィギュレーションファイルのエンコーディング
    private String		configFileEncoding;

    public
    ReplaceCharacter()
    {
        msgConfigSyntaxError = MessageResourceManager.getMessageForCode(
                ReplaceCharacter.class, RES_CONFIG_SYNTAX_ERROR);
        msgNoMatchNumberOfStringRange = MessageResourceManager.getMessageForCode(
                ReplaceCharacter.class, RES_NO_MATCH_NUMBER_OF_STRING_RANGE);
	map = new TreeMap();

	reloadConfig = false;
	configFilename = null;
	configFileEncoding = null;
    }

    public static void
    main(String[] arg)
    throws IOException
    {
	// The first argument is the rule file and the second the input file, both read as MS932, with
	// the result written to standard output.
	ReplaceCharacter	repl = new ReplaceCharacter();
	repl.setConfigFilename(arg[0]);
	repl.setConfigFileEncoding("MS932");
	repl.convertFile(arg[1], "MS932");
    }

    /**
     * コンフィギュレーションファイル名を設定する.
     * @param filename	コンフィギュレーションファイル名.
     */
    public void
    setConfigFilename(String filename)
    {
	// Setting the same name again schedules no reload, so edits to that file are not picked up
	// until a different name is set.
	if ((this.configFilename != null) && this.configFilename.equals(filename)) {
	    return; // File reloading is unnecessary
	}

	this.configFilename = filename;
	this.reloadConfig = true;
    }

    /**
     * コンフィギュレーションファイル名を取得する.
     * @return	コンフィギュレーションファイル名.
     */
    public String
    getConfigFilename()
    {
	return configFilename;
    }

    /**
     * コンフィギュレーションファイルのエンコーディングを設定する.
     * @param encoding	エンコーディング.
     */
    public void
    setConfigFileEncoding(String encoding)
    {
	this.configFileEncoding = encoding;
    }

    /**
     * コンフィギュレーションファイルのエンコーディングを取得する.
     * @return	エンコーディング.
     */
    public String
    getConfigFileEncoding()
    {
	return this.configFileEncoding;
    }

    /**
     * TreeMapを作成する.
     * @exception IOException	エラー.
     */
    private void createMap()
    throws IOException
    {
    // With no filename the map stays empty and conversion returns the input unchanged; with no
    // pending reload the previous map is reused.
    if (! (reloadConfig && (configFilename != null))) {
        return;
    }

	// The flag is cleared before reading, so a rule file that fails with an IOException is not
	// read again until a new name is set.
	reloadConfig = false;
	this.map.clear();
	createMap(configFilename, configFileEncoding);
    }

    /**
     * ファイルをコンバートし、結果を出力する.
     * @param filename	処理するファイル名.
     * @param fileencoding	処理するファイルのエンコーディング.
     * @exception IOException	エラー.
     */
    public void
    convertFile(String filename, String fileencoding)
    throws IOException
    {
	createMap();

	FileInputStream		stream = new FileInputStream(filename);
	try {
	InputStreamReader	ireader = new InputStreamReader(stream, fileencoding);
	LineNumberReader	reader = new LineNumberReader(ireader);

	String row;
	// readLine strips line terminators, so each converted line is followed by the newline from
	// println.
	while ((row = reader.readLine()) != null) {
	    int         len = row.length();
	    String	rep;
	    for (int i=0; i<len; ) {
		// j is the end of the longest key starting at i; when no key matches, the single character
		// at i is copied unchanged.
		int		j = findSubMapKey(row,i);
		if (j > i) {
		    rep = (String) map.get(row.substring(i, j));
		    i = j;
		} else {
		    rep = row.substring(i, ++i);
		}
		System.out.print(rep);
	    }
	    System.out.println("");
	}

	reader.close();
	} finally {
	    // Also closed when the encoding is unsupported or a read fails.
	    stream.close();
	}
    }

    /**
     * 文字列をコンバートする.
     * @param in	処理する文字列.
     * @return	処理した文字列.
     * @exception IOException	エラー.
     */
    public String
    convertString(String in)
    throws IOException
    {
	createMap();

        StringBuffer buf = new StringBuffer();
	int     len = in.length();
	String	rep;
	for (int i=0; i<len; ) {
	    int		j = findSubMapKey(in,i);
	    if (j > i) {
		rep = (String) map.get(in.substring(i, j));
		i = j;
	    } else {
		rep = in.substring(i, ++i);
	    }
	    buf.append(rep);
	}
	return buf.toString();
    }

    /**
     * マップを追加する.
     * @param src	置換元文字列.
     * @param dst	置換後文字列.
     */
    private void
    putMap(String src, String dst)
    {
	map.put(src, dst);
    }

    /**
     * マップのキーから、文字列にマッチするものを選ぶ.
     * @param src   検索対象の文字列.
     * @param i     検索対象の文字列の位置.
     * @return 最長でマッチするキーの次の位置. マッチしないときは0.
     */
    private int
    findSubMapKey(String src, int i)
    {
	// With keys "a" and "ab" and src "abc" at i=0: "a" is a key, so matchend becomes 1; "ab" is a
	// key, so it becomes 2; no key starts with "abc", the loop stops, and 2 is returned.
	int	len = src.length();
	int	matchend = 0;
	for (int j=i+1; j<=len; j++) {
	    String	beginstr = src.substring(i, j);
	    // The range from beginstr up to beginstr followed by U+FFFF holds the keys that start with
	    // beginstr, so an empty range means no longer prefix can match and the scan stops early.
	    SortedMap	submap = map.subMap(beginstr, beginstr+"\uffff");
	    int		submapsize = submap.size();
	    if (submapsize == 0) {
		break;
	    }
	    if (submap.containsKey(beginstr)) {
		matchend = j;
	    }
	}
	return matchend;
    }

    /**
     * マップを作成する.
     * @param filename	ファイル名.
     * @param fileencoding	エンコーディング.
     * @exception IOException	入力エラー.
     */
    private void
    createMap(String filename, String fileencoding)
    throws IOException
    {
	LineNumberReader	reader = null;
	FileInputStream		stream = new FileInputStream(filename);

	try {
	    InputStreamReader	ireader;
	    if (fileencoding != null) {
		ireader = new InputStreamReader(stream,
		    fileencoding);
	    } else {
		ireader = new InputStreamReader(stream);
	    }

	    reader = new LineNumberReader(ireader);
	}
	catch (IOException e){
	    // The stream is closed here because the finally block below is not yet in effect when
	    // building the reader fails, such as for an unknown encoding.
	    try {
		stream.close();
	    }
	    catch (IOException e2){}
	    throw e;
	}

	// No encoding means the platform default, until an "encoding" line sets it for the lines after
	// it.
	String	encoding = null;
	String	row;
	int	cnt = 1;
	try {
	while ((row = reader.readLine()) != null) {
	    // Lines starting with "#" and blank lines are skipped; others are split on whitespace into
	    // an operation, a source and a destination.
	    if (!row.startsWith("#")) {
	    StringTokenizer	stk = new StringTokenizer(row);
	    if (stk.hasMoreTokens()) {
		String	op = stk.nextToken();

		String	src = null;
		if (stk.hasMoreTokens()) {
		    src = stk.nextToken();
		}
		String[]dst = null;
		if (stk.hasMoreTokens()) {
		    String dststr = stk.nextToken();
		    try {
			dst = parseCharacter(dststr, encoding);
		    }
		    catch (Exception e){
                        // The second format argument differs at each failure site, so the message
                        // shows which check rejected the line.
                        Object[] oa = {cnt,3};
                        String msg = new MessageFormat(msgConfigSyntaxError).
                                format(oa);
			System.err.println(msg);
			System.err.println(row);
			// continue bypasses the increment at the end of the loop, so the line counter is
			// advanced here to keep later line numbers right.
			cnt++;
			continue;
		    }
		}

		try {
		    if (op.equals("replace") && (src != null) && (dst != null)) {
                        String[] chars;
			chars = parseCharacter(src, encoding);
			int len = chars.length;
                        if (len != dst.length) {
                            System.err.println( new MessageFormat(
                                    msgNoMatchNumberOfStringRange).format(
                                    new Object[]{Integer.valueOf(cnt)}));
                            System.err.println(row);
			    // When the two sides yield different counts, only the pairs up to the shorter
			    // length are used.
			    len = len > dst.length ? dst.length : len;
			}
			for (int i=0; i<len; i++) {
			    // An existing key is never overwritten, so the first rule for a source string wins
			    // over later ones.
			    if (!map.containsKey(chars[i])) {
				putMap(chars[i], dst[i]);
			    }
			}
		    } else if (op.equals("delete") && (src != null)) {
			String[] chars;
			chars = parseCharacter(src, encoding);
			int len = chars.length;
			for (int i=0; i<len; i++) {
			    if (!map.containsKey(chars[i])) {
				// Deletion maps the source to an empty string, so conversion drops it.
				putMap(chars[i], "");
			    }
			}
		    } else if (op.equals("encoding") && (src != null)) {
			// 未対応のエンコーディングならここで例外になる
			src.getBytes(src);
			encoding = src;
		    } else {
                        Object[] oa = {cnt,1};
                        String msg = new MessageFormat(msgConfigSyntaxError).
                                format(oa);
			System.err.println(msg);
			System.err.println(row);
		    }
		}
		catch (Exception e){
                    Object[] oa = {cnt,2};
                    String msg = new MessageFormat(msgConfigSyntaxError).
                            format(oa);
		    System.err.println(msg);
		    System.err.println(row);
		}
	    }
	    }
	    cnt++;
	}
	}
	finally {
	    try {
		reader.close();
	    }
	    catch (IOException e){
	    }
	}
    }

    /**
     * 行からコンフィグレーションの文字部分を読み込む.
     * @param src	source
     * @param encoding	文字列のエンコーディング.
     * @return	文字列の配列.
     * @exception IOException	エラー.
     */
    private String[]
    parseCharacter(String src, String encoding)
    throws IOException
    {
	StringTokenizer	stk = new StringTokenizer(src, "-");
	// A value with no items gives null; a null destination sends a replace line to the
	// syntax-error branch.
	if (!stk.hasMoreTokens()) {
	    return null;
	}
	String	fromstr = stk.nextToken();
	if (fromstr.length() <= 0) {
	    return null;
	}
	String	tostr = null;
	if (stk.hasMoreTokens()) {
	    tostr = stk.nextToken();
	    if (tostr.length() <= 0) {
		return null;
	    }
	}

	// A single item becomes one string: quoted text is taken literally, anything else is read as
	// hex bytes and decoded with the current encoding.
	if (tostr == null) { // 範囲指定ではない
	    fromstr = parseCharacterString(fromstr, encoding);
	    return new String[]{fromstr};
	}

	LinkedList	list = new LinkedList();

	byte[]	frombytes = parseCharacterItem(fromstr, encoding);
	byte[]	tobytes = parseCharacterItem(tostr, encoding);
	// A range whose start compares greater than its end is rejected; otherwise each byte sequence
	// from start through end is decoded to one string, stepping with ByteArray.inc.
	if (ByteArray.compare(frombytes, tobytes) > 0) {
	    throw new IOException();
	}
	do {
	    String s;
	    if (encoding != null) {
		s = new String(frombytes, encoding);
	    } else {
		s = new String(frombytes);
	    }
	    ByteArray.inc(frombytes);
	    list.add(s);
	} while (ByteArray.compare(frombytes, tobytes) <= 0);
	return (String[]) list.toArray(new String[0]);
    }

    /**
     * 文字列をencodingを使って文字列化する.
     * @param s	解析する文字列.
     * @param encoding	文字列のエンコーディング.
     * @return	encodingを使って文字列化したもの.
     * @exception IOException	エラー.
     */
    private String
    parseCharacterString(String s, String encoding)
    throws IOException
    {
	if (s.charAt(0) == '"') { // 文字列
	    int	end = s.length() - 1;
	    if (s.charAt(end) != '"') {
		throw new IOException();
	    }
	    return s.substring(1, end);
	}

	byte[]	frombytes = parseCharacterItem(s, encoding);

	if (encoding != null) {
	    s = new String(frombytes, encoding);
	} else {
	    s = new String(frombytes);
	}

        return s;
    }

    /**
     * 文字として解析する.
     * @param src	解析する文字列.
     * @param encoding	文字列のエンコーディング.
     * @return	encodeした文字列のバイト配列.
     * @exception IOException	エラー.
     */
    private byte[]
    parseCharacterItem(String src, String encoding)
    throws IOException
    {
	byte[] bytes;
	// Quoted text is encoded with the current encoding so it can bound a byte range; unquoted text
	// is parsed as hexadecimal, and a NumberFormatException is turned into an IOException so
	// callers see one failure type.
	if (src.charAt(0) == '"') { //文字
	    int	end = src.length() - 1;
	    if (src.charAt(end) != '"') {
		throw new IOException();
	    }
	    if (encoding != null) {
		bytes = src.substring(1,end).getBytes(encoding);
	    } else {
		bytes = src.substring(1,end).getBytes();
	    }
	} else { // Hex指定
	    try {
		bytes = ByteArray.parseByteArrayHex(src);
	    }
	    catch (NumberFormatException e){
		throw new IOException();
	    }
	}
	return bytes;
    }
}
