/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

/**
 * 変換の状態です。
 */
public class Utils {

	/** 変換で致命的な問題があった場合に true */
	public static boolean fatalFlag = false;
}
