/*
 * Tests the zip upload processor against archives written in MS932, using a Monitor that records
 * opened headers and reports headers that do not start with id. Each test builds an archive, wires
 * it to a processor together with an action parameter and a monitor, and then checks the header
 * pass, the order of entries, attachment access and row reading, including reopening an entry and
 * supplying a header from outside.
 */
package jp.dravovio.jfc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The zip upload reader: sorted CSV entries, header checks through the monitor, attachments.
 */
class ZipUploadTest {

	/**
	 * JUnit gives each test its own temporary directory, so archives from different tests never
	 * clash.
	 */
	@TempDir
	File dir;

	/** Accepts headers that start with "id"; others leave an error in p.errors. */
	static class Monitor extends AbstractDbUploadUpdateRunnableMonitor {
		final ActionParameter p;
		final List<String> opened = new ArrayList<String>();

		Monitor(ActionParameter p) {
			this.p = p;
		}

		/**
		 * isOpen separates the two calls: false while readHeader checks every entry, and true when
		 * openFile starts an entry, as the expectations below show.
		 */
		@Override
		public boolean readHeader(String[] header, boolean isOpen) {
			if (isOpen) {
				// Records the header as text such as [id, name], in the order the entries are
				// opened.
				opened.add(Arrays.toString(header));
			} else if (!"id".equals(header[0])) {
				// The message holds only the header value; the expectations show the processor
				// appending the entry name to it.
				p.errors.addJfcerror(new jp.dravovio.jfc.error.Jfcerror("bad header " + header[0]));
			}
			return true;
		}
	}

	/**
	 * Takes entry names and contents in pairs; the archive is named after the argument count, so
	 * six arguments give up6.zip.
	 */
	File zip(String... namesAndTexts) throws Exception {
		File f = new File(dir, "up" + namesAndTexts.length + ".zip");
		// Names and contents are both MS932, so the processor's setEncoding("MS932") is what must
		// decode the Japanese headers.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f), Charset.forName("MS932"))) {
			// An odd argument count throws ArrayIndexOutOfBoundsException at i + 1.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes("MS932"));
				out.closeEntry();
			}
		}
		return f;
	}

	/**
	 * Only wires the archive, parameter, monitor and encoding; nothing is read until readHeader or
	 * openFile is called.
	 */
	DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip processor(File zip, ActionParameter p, Monitor m) {
		DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip z = new DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip();
		z.setBaseFile(zip);
		z.setActionParameter(p);
		z.setDbUploadUpdateRunnableMonitor(m);
		z.setEncoding("MS932");
		return z;
	}

	@Test
	void readsSortedCsvEntriesAndKeepsAttachments() throws Exception {
		ActionParameter p = new ActionParameter();
		p.appctx = new AnnotationConfigApplicationContext(JFCErrorManager.class);
		Monitor m = new Monitor(p);
		// Two data entries written in reverse name order, two attachments, a .txt entry that is
		// neither, and a directory entry.
		File f = zip("b.csv", "id,名前\n2,次郎\n", "a.tsv", "id\tname\n1\t太郎\n",
				"files/img.png", "png", "note.md", "# note", "skip.txt", "id\n", "dir/", "");
		DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip z = processor(f, p, m);
		z.readHeader();
		// Both headers start with id, so the header pass records no errors.
		assertEquals(0, p.errors.sizeJfcerror());
		// Only .csv and .tsv entries count as data files, sorted by name, so a.tsv comes first
		// even though b.csv was written first.
		assertEquals(Arrays.asList("a.tsv", "b.csv"), z.getOpenFilenames());
		// Attachments are the remaining files other than .txt; the directory entry is left out.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("files/img.png", "note.md")), z.getAttachmentFilenameSet());
		try (InputStream in = z.getAttachmentInputStream("files/img.png")) {
			// Reads the first byte of the stored content png.
			assertEquals('p', in.read());
		}
		// An unknown attachment name gives null rather than an exception.
		assertNull(z.getAttachmentInputStream("none"));

		z.openFile();
		// The tab-separated entry is split on tabs and its header row is skipped, so the first row
		// read is the first data row.
		assertArrayEquals(new String[] { "1", "太郎" }, z.readRowData());
		// reopenFile starts the same entry again from its first data row.
		z.reopenFile();
		assertArrayEquals(new String[] { "1", "太郎" }, z.readRowDataWithAttr().getValues());
		// After closing, getOpenFilename already names the next entry before openFile is called.
		z.closeFile();
		assertEquals("b.csv", z.getOpenFilename());
		z.openFile();
		assertArrayEquals(new String[] { "2", "次郎" }, z.readRowData());
		// Reading past the last row throws EOFException.
		assertThrows(java.io.EOFException.class, z::readRowData);
		z.closeFile();
		// With both data entries consumed, there is no next file and no current name.
		assertFalse(z.hasNextFile());
		assertNull(z.getOpenFilename());
		// Headers reach the monitor once per openFile; reopenFile adds nothing, so only two
		// entries appear.
		assertEquals(Arrays.asList("[id, name]", "[id, 名前]"), m.opened);
		z.processEnd();
	}

	@Test
	void headerErrorsAreReportedPerEntry() throws Exception {
		ActionParameter p = new ActionParameter();
		p.appctx = new AnnotationConfigApplicationContext(JFCErrorManager.class);
		DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip z = processor(
				zip("ok.csv", "id\n1\n", "bad.csv", "code\n1\n", "empty.csv", ""), p, new Monitor(p));
		z.readHeader();
		List<String> messages = new ArrayList<String>();
		for (jp.dravovio.jfc.error.Jfcerror e : p.errors.getJfcerror()) {
			messages.add(e.getContent());
		}
		// Errors come in entry name order, and the processor appends the entry name to the
		// monitor's message and to its own empty-file message.
		assertEquals(Arrays.asList("bad header code (ファイル: bad.csv)", "アップロードファイルが空です。 (ファイル: empty.csv)"), messages);

		// A fresh error list, so the next check sees only the new message.
		p.errors = new jp.dravovio.jfc.error.Jfcerrors();
		// An archive whose only entry is a .txt file has no data file, and the header pass reports
		// that as an error.
		processor(zip("a.txt", "id\n"), p, new Monitor(p)).readHeader();
		assertEquals("アップロードファイルに読み込み可能なCSVファイルがありません。", p.errors.getJfcerror()[0].getContent());
	}
	@Test
	void anExternalHeaderKeepsTheFirstRowAsData() throws Exception {
		ActionParameter p = new ActionParameter();
		p.appctx = new AnnotationConfigApplicationContext(JFCErrorManager.class);
		DbUploadUpdateRunnableMonitorFileProcessorImpl_Zip z = processor(zip("a.csv", "1,a\n2,b\n"), p, new Monitor(p));
		z.setHeader(new String[] { "id", "name" });
		z.openFile();
		assertArrayEquals(new String[] { "1", "a" }, z.readRowData());
		z.reopenFile();
		// Reopening also returns 1,a first, so the external header still applies after a reopen.
		assertArrayEquals(new String[] { "1", "a" }, z.readRowData());
		z.processEnd();
	}
}
