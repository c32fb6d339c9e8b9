/*
 * Reads an uploaded ZIP archive as a sorted series of CSV tables plus a set of attachment entries,
 * and feeds their rows to the monitor. readHeader or setHeader must run first: it opens the
 * archive with MS932 entry names and sends any path with a "files" component to the attachments.
 * CSV-named entries whose separator is known are checked by their header row and kept as tables;
 * other non-directory entries become attachments. After that the caller loops hasNextFile,
 * openFile, readRowData and closeFile, with filecnt choosing the entry and reader holding its open
 * stream. processEnd closes the archive that all of these calls share.
 */
package jp.dravovio.jfc;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

import jp.dravovio.jfc.error.Jfcerror;
import jp.dravovio.jfc.error.Jfcerrors;
import jp.dravovio.util.CSVUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.log4j.Logger;

/**
 * <pre>
 *  facade for ZipFile (commons-compress)
 *  
 * entries under a 'files' directory are attachments.
 * directory entries are ignored.
 * 
 * </pre>
 */
class DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip implements DbUploadUpdateRunnableMonitorFileProcessor {

	private static final Logger logger = Logger
			.getLogger(DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip.class);

	// zipエントリ名の文字コード (MS932に統一する)
	private static final String ZipFileFilenameEncoding = "MS932";

	/**
	 * Case-insensitive suffix test, so "DATA.ZIP" matches; a null name throws NullPointerException
	 * from toLowerCase.
	 */
	public static boolean isProcessFile(String filename) {
		// check zip
		return filename.toLowerCase().endsWith(".zip");
	}

	/**
	 * Archive on disk, opened again on each header scan.
	 */
	protected File file;

	/**
	 * Open archive shared by the header scan, entry reading and attachment streams; closed by
	 * processEnd or replaced by the next scan.
	 */
	protected ZipFile zipfile;

	protected AbstractDbUploadUpdateRunnableMonitor monitor;

	protected ActionParameter p;

	/**
	 * Stream for the current table entry; non-null means an entry is open, which makes openFile
	 * return early.
	 */
	protected Reader reader;

	/**
	 * Separator used by readRowData; each scan and each _openFile sets it from the entry name.
	 */
	protected char SepChar = ',';

	// ユーザ指定の文字コード
	protected String encoding;

	/**
	 * Index into entrynames of the current table; only closeFile advances it.
	 */
	protected int filecnt;

	/**
	 * Sorted, unmodifiable names of the tables whose header passed; assigned only when a scan
	 * finds no errors and at least one table.
	 */
	protected List<String> entrynames;

	protected Set<String> attachmentnames;

	/**
	 * Header given through setHeader; when non-null it stands for every entry's header, and each
	 * first row is read as data.
	 */
	private String[] header;

	@Override
	public void setBaseFile(File file) {
		this.file = file;
	}

	@Override
	public void setDbUploadUpdateRunnableMonitor(
			AbstractDbUploadUpdateRunnableMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void setActionParameter(ActionParameter p) {
		this.p = p;
	}

	public Reader getReader() {
		return this.reader;
	}

	/**
	 * The separator comes from each entry's name through the CSV processor, so the value passed
	 * here has no effect.
	 */
	@Override
	public void setSeparateCharacter(char separateCharacter) {
		// not support
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String getEncoding() {
		return this.encoding;
	}

	@Override
	public String getNumberFormat() {
		return null;
	}

	@Override
	public void setNumberFormat(String numberFormatStr) {
		// not support
	}

	@Override
	public String getYmdFormat() {
		return null;
	}

	@Override
	public void setYmdFormat(String ymdFormatStr) {
		// not support
	}

	@Override
	public String getHmsFormat() {
		return null;
	}

	@Override
	public void setHmsFormat(String hmsFormatStr) {
		// not support
	}

	@Override
	public String getYmdhmsFormat() {
		return null;
	}

	@Override
	public void setYmdhmsFormat(String ymdhmsFormatStr) {
		// not support
	}

	@Override
	public int getFileCount() {
		return this.filecnt;
	}

	@Override
	public boolean isProcessMultiFiles() {
		return true;
	}

	/**
	 * Get the processing target file which is read a data now.
	 * 
	 * @return null if no data
	 */
	@Override
	public String getOpenFilename() {
		// Null once every table is consumed, e.g. with two tables and filecnt at 2.
		if (this.filecnt >= this.entrynames.size())
			return null;
		return this.entrynames.get(this.filecnt);
	}

	/**
	 * Get all of processing target file imported.
	 * 
	 * @return empty list if no processing target file.
	 */
	@Override
	public List<String> getOpenFilenames() {
		// Null until a header scan has succeeded, which gives the empty list.
		if (this.entrynames == null)
			return Collections.emptyList();
		return this.entrynames;
	}

	/**
	 * Indicate whether has next file.
	 * 
	 * @return next file
	 */
	@Override
	public boolean hasNextFile() {
		// 開いているファイルindexがファイル数を超えるとnextファイルはない
		return (this.filecnt < this.entrynames.size());
	}

	private boolean isOpenFile() throws IOException {
		return this.reader != null;
	}

	@Override
	public void openFile() throws IOException {
		// Calling this twice without closeFile neither rewinds the entry nor reports its header
		// again.
		if (isOpenFile())
			return;

		_openFile();

		// ヘッダ単票が既にテーブルから得られているかチェック
		if (this.header != null) {
			// Reports the header with true here, whereas the scan in readHeader_csv passes false.
			this.monitor.readHeader(this.header, true);
		} else {
			// 内部ヘッダーフォーマット単票を得る
			String[] header = readRowData(); // data of file
			this.monitor.readHeader(header, true);
		}
	}

	private void _openFile() throws IOException {
		// Throws IndexOutOfBoundsException when past the end, so callers check hasNextFile first.
		String entryname = this.entrynames.get(this.filecnt);
		ZipArchiveEntry entry = this.zipfile.getEntry(entryname);
		if (entry == null) {
			logger.debug("No csv file in zip file, entryname=" + entryname);
			throw new IOException();
		}
		// Derived again from the entry name, because the scan leaves SepChar at the separator of
		// the last CSV entry it saw.
		char sep = DbUploadUpdateRunnableMonitorFileProcessorImpl_Csv
				.getSeparator(entryname);
		// Entries reach entrynames only after the scan's sep != 0 test.
		assert (sep != 0);
		this.SepChar = sep;
		InputStream istream = this.zipfile.getInputStream(entry);
		try {
			// set encoding
			this.reader = new InputStreamReader(istream, this.encoding);
			this.reader = new BufferedReader(this.reader);

		} catch (IOException e) {
			// If the reader was never built, the raw entry stream is closed so it does not leak;
			// close failures are swallowed and the original exception is rethrown.
			try {
				if (this.reader != null) {
					this.reader.close();
					this.reader = null;
				} else {
					istream.close();
				}
			} catch (IOException e1) {
				// 例外は呼び出し元にて補足するようにするため、ここでは無視
			}
			throw e;
		}
	}

	/*
	 * closes the current entry reader without advancing to the next file.
	 */
	public void _closeFile() throws IOException {
		if (this.reader != null) {
			this.reader.close();
			this.reader = null;
		}
	}

	@Override
	public void reopenFile() throws IOException {
		// filecnt is unchanged, so the same entry is opened again; closing first releases the old
		// stream.
		_closeFile();
		// Restarts the current entry from its beginning and discards its first row, unless an
		// external header was set, in which case that row is data.
		_openFile();

		// header data
		if (this.header == null) {
			// Unlike openFile, the header is not reported to the monitor again.
			readRowData();
		}
	}

	@Override
	public void closeFile() throws IOException {
		// filecnt advances even if closing fails, so the loop moves past a bad entry instead of
		// retrying it.
		try {
			_closeFile();
		} finally {
			this.filecnt++;
		}
	}

	@Override
	public void processStart() {
		// default implement
	}

	@Override
	public void processEnd() {
		// zipfile is null when no scan ran; a close failure is only logged.
		if (this.zipfile != null) {
			try {
				this.zipfile.close();
			} catch (IOException e) {
				logger.warn("Failed to close zip file", e);
			}
		}
	}

	@Override
	public void processFailed(Exception e) {
		// default implement
	}

	@Override
	public void readHeader() throws IOException {
		// Null makes each CSV entry's own first row its header.
		readHeader(null);
	}

	/*
	 * header setting from outer.
	 */
	@Override
	public void setHeader(String[] header) throws IOException {
		// set manual header
		this.header = header;
		// Rescans the whole archive so every entry is checked against the given header.
		readHeader(header);
	}

	private void readHeader(String[] header) throws IOException {
		// Closes an archive from an earlier scan, so readHeader followed by setHeader does not
		// leave two handles open.
		if (this.zipfile != null) {
			this.zipfile.close();
		}
		this.zipfile = new ZipFile(this.file, ZipFileFilenameEncoding); // for MS932
		// Collects the wrapped per-entry errors, while p.errors serves as the per-entry scratch
		// list inside readHeader_csv.
		Jfcerrors errors = new Jfcerrors();
		ArrayList<String> entrynames = new ArrayList<String>();
		Set<String> attachmentnames = new HashSet<String>();

		Enumeration<ZipArchiveEntry> enu = getZipFileEntries();
		while (enu.hasMoreElements()) {
			ZipArchiveEntry entry = enu.nextElement();
			String entryname = entry.getName();
			logger.debug("entryname=" + entryname);

			// check "entry_path is attachment directory"
			if (isAttachmentFile(entryname)) {
				logger.debug(
						"add attachmentnames entryname=" + entryname);
				attachmentnames.add(entryname);
				continue;
			}

			// csv entry
			if (DbUploadUpdateRunnableMonitorFileProcessorImpl_Csv
					.isProcessFile(entryname)) {
				// skip when no separator
				char sep = DbUploadUpdateRunnableMonitorFileProcessorImpl_Csv
						.getSeparator(entryname);
				// An unknown separator drops the entry silently: it becomes neither a table nor an
				// attachment.
				if (sep == 0) {
					continue;
				}
				// Must be set before readHeader_csv, whose readRowData(reader) parses with
				// SepChar.
				this.SepChar = sep;
				readHeader_csv(errors, entrynames, entry, entryname, header);
			} else {
				if (!entry.isDirectory()) {
					logger.debug(
							"add attachmentnames entryname="
									+ entryname);
					attachmentnames.add(entryname);
				}
			}
		}

		// ヘッダ読み込みエラーのチェック
		this.p.errors = errors;
		// Any entry error ends the scan here, leaving entrynames and attachmentnames as they were.
		if (this.p.errors.sizeJfcerror() > 0) {
			return; // エラー終了
		}

		// No table was accepted; the error goes into errors, the same object now held by p.errors.
		if (entrynames.size() == 0) {
			JFCErrorManager errorManager = this.p.appctx
					.getBean(JFCErrorManager.class);
			errors.addJfcerror(errorManager.getJfcerror(
					"error.uploadUpdateProcessBean.empty_multifile", this.p.locale));
			return;
		}

		// Sorting fixes processing order by full entry name, regardless of archive order;
		// "a/x.csv" comes before "b.csv".
		Collections.sort(entrynames);
		this.entrynames = Collections.unmodifiableList(entrynames);
		this.attachmentnames = Collections.unmodifiableSet(attachmentnames);
	}

	/*
	 * check whether entry path has "directory name of files"
	 */
	private boolean isAttachmentFile(String entryname) {
		// Splits on both slash kinds and compares whole, case-sensitive components:
		// "data/files/img.png" matches, "myfiles/x" and "Files/x" do not.
		StringTokenizer stk = new StringTokenizer(entryname, "\\/");
		while (stk.hasMoreTokens()) {
			String token = stk.nextToken();
			if (token.equals("files")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates one CSV entry's header, then appends the name to entrynames only if p.errors is
	 * empty. Otherwise each message is rewrapped with the entry name into errors and p.errors is
	 * cleared, so the next entry starts clean.
	 */
	private void readHeader_csv(Jfcerrors errors, ArrayList<String> entrynames,
			ZipArchiveEntry entry, String entryname, String[] header)
			throws IOException, ZipException, UnsupportedEncodingException {
		// ヘッダフォーマット単票読み込み
		JFCErrorManager errorManager = this.p.appctx
				.getBean(JFCErrorManager.class);
		Reader reader = null;
		try {

			// is header set by outer ?
			if (header == null) {
				// read inner header
				InputStream istream = this.zipfile.getInputStream(entry);
				reader = new InputStreamReader(istream, this.encoding);// set encoding
				reader = new BufferedReader(reader);
				header = readRowData(reader);
			}

			this.monitor.readHeader(header, false);// validate header data
		} catch (EOFException e) {
			logger.debug("empty file " + this.file,
					e);
			this.p.errors.addJfcerror(
					errorManager.getJfcerror(
							"error.uploadUpdateProcessBean.empty_file",
							this.p.locale));
		} finally {
			if (reader != null)
				reader.close();
		}
		// 単票複数ファイルから読み込み可能なもののみ登録
		if (this.p.errors.sizeJfcerror() > 0) {
			Jfcerror[] errormsgs = this.p.errors.getJfcerror();
			for (int i = 0; i < errormsgs.length; i++) {
				// For example, message X raised for "b.csv" becomes failed_readheader_multifile
				// with parameters X and "b.csv".
				Object[] ep = { errormsgs[i].getContent(), entryname };
				errors.addJfcerror(errorManager.getJfcerror(
						"error.uploadUpdateProcessBean.failed_readheader_multifile",
						ep, this.p.locale));
			}
			this.p.errors.clearJfcerror();
		} else {
			if (this.p.errors.sizeJfcerror() == 0) {
				logger.debug(
						"add entrynames entryname=" + entryname);
				entrynames.add(entryname);
			}
		}
	}

	/**
	 * 行単位データ配列を読み込む (CSVフォーマット).
	 */
	@Override
	public String[] readRowData() throws IOException {
		// Needs an entry opened by openFile or reopenFile, since reader is null otherwise.
		return readRowData(this.reader);
	}

	private String[] readRowData(Reader reader) throws IOException {
		// Double quote is the quote character and SepChar the separator for the current entry.
		return CSVUtil.parse(reader, '"', this.SepChar, -1);
	}

	@Override
	public CellAttrs readRowDataWithAttr() throws IOException {
		final String[] values = readRowData();
		return new CellAttrs() {

			@Override
			public String[] getValues() {
				return values;
			}

			@Override
			public CellAttr[] getCellAttr() {
				// CSV carries no per-cell attributes, so only the values are given.
				return null;
			}
		};
	}

	private Enumeration<ZipArchiveEntry> getZipFileEntries() {
		return this.zipfile.getEntries();
	}

	/**
	 * 
	 * @return Set<String> files in zip file
	 */
	@Override
	public Set<String> getAttachmentFilenameSet() {
		if (logger.isDebugEnabled()) {
			for (String s : this.attachmentnames)
				logger.debug("attachmentnames=" + s);
		}
		// Null until a header scan has succeeded.
		return this.attachmentnames;
	}

	/**
	 * 
	 * @param filename
	 *            String アタッチメントファイル名
	 * @return InputStream, null if no such entry
	 * @throws IOException
	 */
	@Override
	public InputStream getAttachmentInputStream(String filename)
			throws IOException {
		// Looks up any entry name, table entries included; the returned stream comes from zipfile
		// and needs it still open.
		ZipArchiveEntry entry = this.zipfile.getEntry(filename);
		if (entry == null) {
			logger.debug(
					"No csv file in zip file, " + filename);
			return null;
		}
		return this.zipfile.getInputStream(entry);
	}

}
