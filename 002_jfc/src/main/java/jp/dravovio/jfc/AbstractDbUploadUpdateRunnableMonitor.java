package jp.dravovio.jfc;

import java.io.IOException;

/**
 * アップロード更新の監視です。（生成されたアプリケーションが実装します）
 */
public abstract class AbstractDbUploadUpdateRunnableMonitor {

	/**
	 * ヘッダを読み込みます。問題は p.errors に追加して知らせます。
	 * @param header ヘッダ
	 * @param isOpen ファイルを開いた時の読み込みであれば true、検証のみであれば false
	 * @return 結果
	 * @throws IOException 入出力例外
	 */
	public abstract boolean readHeader(String[] header, boolean isOpen) throws IOException;
}
