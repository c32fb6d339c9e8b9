package jp.dravovio.jfc;

/**
 * CSV系ファイル（.csv .tsv .txt）の判定と、ファイル名からの区切り文字の決定です。
 */
class DbUploadUpdateRunnableMonitorFileProcessorImpl_Csv {

	/**
	 * @param filename ファイル名
	 * @return CSV系ファイルであれば true
	 */
	public static boolean isProcessFile(final String filename) {
		final String name = filename.toLowerCase();
		return name.endsWith(".csv") || name.endsWith(".tsv") || name.endsWith(".txt");
	}

	/**
	 * @param filename ファイル名
	 * @return .csv はカンマ、.tsv はタブ、それ以外は (char)0
	 */
	public static char getSeparator(final String filename) {
		final String name = filename.toLowerCase();
		if (name.endsWith(".csv")) {
			return ',';
		} else if (name.endsWith(".tsv")) {
			return '\t';
		}
		return (char) 0;
	}
}
