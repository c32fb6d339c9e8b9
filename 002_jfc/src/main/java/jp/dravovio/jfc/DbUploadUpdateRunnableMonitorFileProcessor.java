/*
 * Contract between the upload-update monitor and a reader of uploaded files. The reader is
 * configured with the source file, the monitor, the action parameter and parsing settings such as
 * separator, encoding and value formats. It then walks one or several files, opening each, reading
 * a header and rows as plain strings or with cell attributes, and reporting start, end or failure.
 * Attachments bundled with the upload are exposed by filename as input streams.
 */
package jp.dravovio.jfc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * アップロード更新で読み込むファイルの処理です。
 */
interface DbUploadUpdateRunnableMonitorFileProcessor {

	void setBaseFile(File file);

	void setDbUploadUpdateRunnableMonitor(AbstractDbUploadUpdateRunnableMonitor monitor);

	void setActionParameter(ActionParameter p);

	void setSeparateCharacter(char separateCharacter);

	void setEncoding(String encoding);

	String getEncoding();

	String getNumberFormat();

	void setNumberFormat(String numberFormatStr);

	String getYmdFormat();

	void setYmdFormat(String ymdFormatStr);

	String getHmsFormat();

	void setHmsFormat(String hmsFormatStr);

	String getYmdhmsFormat();

	void setYmdhmsFormat(String ymdhmsFormatStr);

	int getFileCount();

	boolean isProcessMultiFiles();

	String getOpenFilename();

	List<String> getOpenFilenames();

	boolean hasNextFile();

	void openFile() throws IOException;

	void reopenFile() throws IOException;

	void closeFile() throws IOException;

	void processStart();

	void processEnd();

	void processFailed(Exception e);

	void readHeader() throws IOException;

	void setHeader(String[] header) throws IOException;

	String[] readRowData() throws IOException;

	CellAttrs readRowDataWithAttr() throws IOException;

	Set<String> getAttachmentFilenameSet();

	InputStream getAttachmentInputStream(String filename) throws IOException;
}
