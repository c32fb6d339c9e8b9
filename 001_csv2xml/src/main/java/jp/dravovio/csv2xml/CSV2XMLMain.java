/*
 * Starts ProcessItemList.main with "csv2xml" added in front of the given arguments.
 */
package jp.dravovio.csv2xml;

/**
 * CSV2XMLのメインクラス<br>
 * 他のmainを呼び出すための実行クラス
 */
public class CSV2XMLMain {
	public static void main(String[] arg) {
		String[] newarg = new String[arg.length + 1];
		newarg[0] = "csv2xml";
		System.arraycopy(arg, 0, newarg, 1, arg.length);
		ProcessItemList.main(newarg);
	}
}
