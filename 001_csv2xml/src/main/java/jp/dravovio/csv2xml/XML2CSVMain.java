/*
 * Prepends "xml2csv" to the command-line arguments and hands the array to ProcessItemList.main.
 */
package jp.dravovio.csv2xml;

/**
 * xml2csv 処理を ProcessItemList 経由で実行するエントリポイント.
 * 
 */
public class XML2CSVMain {

	public static void main(String[] arg) {
		String[] newarg = new String[1 + arg.length];
		newarg[0] = "xml2csv";
		System.arraycopy(arg, 0, newarg, 1, arg.length);
		ProcessItemList.main(newarg);
	}
}
