/*
 * Drives the process runner end to end through the lists in the test config.xml, using inputs
 * written once under target/work for the whole class. Tests run CSV2XMLMain, XML2CSVMain,
 * ProcessItemList and ProcessItemListSupport, capture System.out through stdout, and check both
 * files and printed text. The WORK files and the static state of the classes under test are shared
 * between tests, so the order-sensitive test runs last.
 */
package jp.dravovio.csv2xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The process runner, run from src/test/resources/config.xml as ProcessItemList reads it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProcessRunnerTest {

	/**
	 * Relative to the working directory; the lists in config.xml are expected to read and write
	 * under this same directory.
	 */
	static final File WORK = new File("target/work");

	@BeforeAll
	static void inputs() throws Exception {
		File in = new File(WORK, "in");
		in.mkdirs();
		// a.csv has a header row and two data rows; b.txt lets the tests check that extension
		// filters leave non-CSV files out.
		write(new File(in, "a.csv"), "name,age\nTaro,7\nHanako,30\n");
		write(new File(in, "b.txt"), "not csv");
		// b.xls has two sheets, each with a text cell and a number in its first row.
		try (HSSFWorkbook wb = new HSSFWorkbook();
				FileOutputStream out = new FileOutputStream(new File(WORK, "b.xls"))) {
			for (int s = 1; s <= 2; s++) {
				Row row = wb.createSheet("S" + s).createRow(0);
				row.createCell(0).setCellValue("sheet" + s);
				row.createCell(1).setCellValue(2.5);
			}
			wb.write(out);
		}
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush puts anything printed before r returns into buf, and the finally block
		// restores the real stream even when r throws.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void csv2xmlMainRunsEveryStepOfItsList() throws Exception {
		// With no arguments, the test expects every step the config defines for this main to run
		// in order.
		String out = stdout(() -> CSV2XMLMain.main(new String[0]));
		assertTrue(new File(WORK, "made").isDirectory());
		String xml = read(new File(WORK, "xml/a.xml"));
		// Column 2 holds "7" in the input, so "007" is expected to come from the number format set
		// for that column.
		assertTrue(xml.contains("<Column num=\"2\">007</Column>"), xml);
		String xls = read(new File(WORK, "xml/b.xml"));
		assertTrue(xls.contains("<Sheet num=\"2\" name=\"S2\">") && xls.contains("sheet2"), xls);
		// names.xml is expected from a later step that lists the first-column values, header row
		// first, under a title attribute.
		assertTrue(read(new File(WORK, "names.xml")).contains("<names title=\"NOBODY\"><n>name</n><n>Taro</n>"));
		assertTrue(new File(WORK, "copy/a.csv").exists());
		// dir is expected to receive only a.csv; the absent b.txt shows that this copy filters by
		// extension.
		assertTrue(new File(WORK, "dir/a.csv").exists());
		assertFalse(new File(WORK, "dir/b.txt").exists());
		// the list run for a.csv exports the name it copied to into the caller's next step
		assertTrue(out.contains("copied " + new File(WORK, "dir/a.csv") + "\n"), out);
		assertTrue(out.contains("<Column colnum='1'>\nHanako"), out);
		// the RemoveFileProcess at the end fails (no copy/b.txt): nothing reports it but the log
		assertFalse(new File(WORK, "copy/b.txt").exists());

		// Deleted first so that the assert reads this run's output, not a file left behind by an
		// earlier run.
		new File(WORK, "back.csv").delete();
		// Converts the XML back to CSV using the list that config.xml defines for XML2CSVMain.
		XML2CSVMain.main(new String[0]);
		// "age" does not parse with the number format of column 2, so it is left empty
		assertEquals("\"name\"\n\"Taro\",\"007\"\n\"Hanako\",\"030\"\n",
				read(new File(WORK, "back.csv")).replace("\r", ""));
	}

	/** Last: main keeps -l and -x in static fields. */
	@Test
	@Order(Integer.MAX_VALUE)
	void paramsModesAndExecOrder() {
		// The expected "steps=bac" records the order in which the list's items ran, and "%s;"
		// stays unreplaced because no value was set for it.
		String out = stdout(() -> ProcessItemList.main(new String[] { "steps" }));
		assertTrue(out.contains("steps=bac\nremoved=%s;\n"), out);
		// With -l the test expects a numbered listing starting at 0 instead of a run.
		assertEquals("0:", stdout(() -> ProcessItemList.main(new String[] { "steps", "-l" })).substring(0, 2));
		// Passing "3-" as the selection is expected to skip the items that append to steps, so
		// both lines print their keys unreplaced.
		out = stdout(() -> ProcessItemList.getInstance("steps").process("3-", new HashMap()));
		assertEquals("steps=%s;\nremoved=%s;\n", out.replace("\r", ""));
		// A malformed -x value is expected on stdout as an "ERROR: " line naming the argument, not
		// as an exception.
		out = stdout(() -> ProcessItemList.main(new String[] { "-x1-a" }));
		assertTrue(out.startsWith("ERROR: ") && out.contains("-x1-a"), out);
		// Two list names given together are expected to appear together in one printed message.
		out = stdout(() -> ProcessItemList.main(new String[] { "steps", "other" }));
		assertTrue(out.contains("steps other"), out);
	}

	@Test
	void failingStepRunsTheErrorItemWithItsMessage() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("%v;", "bad");
		// process returns true for a failed run even though the error item handled the failure;
		// the handler's message carries the %v; value.
		String out = stdout(() -> assertTrue(ProcessItemList.getInstance("failing").process(params)));
		assertEquals("handled: value was bad\n", out.replace("\r", ""));
	}

	@Test
	void supportRunsNamedListsInAndOutOfThreads() throws Exception {
		ProcessItemListSupport support = ProcessItemListSupport.getInstance();
		// processNonThread returns false for a name that config.xml does not define.
		assertFalse(support.processNonThread("unknown", null));
		assertTrue(stdout(() -> support.processNonThread("failing", new HashMap())).contains("handled"));
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// an unknown name is refused and leaves the support free for the next list
			assertFalse(support.process("unknown", null));
			// process starts the list on another thread and returns at once, so the output has to
			// be polled with awaitRuns while the swapped stream is still in place.
			assertTrue(support.process("steps", null));
			awaitRuns(buf, 1);
		} finally {
			System.setOut(old);
		}
		// After the threaded run has printed, the support is expected to report that it is no
		// longer busy.
		assertFalse(support.isProcess());
	}

	static void awaitRuns(ByteArrayOutputStream buf, int runs) throws InterruptedException {
		// Counts occurrences of "steps=bac" by splitting with limit -1, which keeps the trailing
		// piece so a match at the very end still counts. It polls up to 100 times at 50 ms
		// intervals, about 5 seconds in all.
		for (int i = 0; i < 100 && buf.toString().split("steps=bac", -1).length - 1 < runs; i++) {
			Thread.sleep(50);
		}
		assertEquals(runs, buf.toString().split("steps=bac", -1).length - 1, buf.toString());
	}

	@Test
	void mailSendProcessSendsThroughTheNamedSetting() throws Exception {
		// A local SMTP server on port 3025; the "mail" setting in config.xml is expected to point
		// to it.
		GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("%to;", "you@localhost");
			params.put("%list;", "mail");
			// false means the run succeeded; %to; supplies the recipient and %list; fills the
			// subject "done mail".
			assertFalse(ProcessItemList.getInstance("mail").process(params));
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("done mail", got[0].getSubject());
			assertEquals("runner@localhost", got[0].getFrom()[0].toString());
			assertEquals("sent to you@localhost by notice", String.valueOf(got[0].getContent()).trim());
		} finally {
			mail.stop();
		}
		// no server now: retrywait 0 retries at once, and the retry fails too
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("%to;", "you@localhost");
		// The preemptive timeout keeps a hanging connection from stalling the test run, and true
		// reports the failed send.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertTrue(ProcessItemList.getInstance("mail").process(params)));
	}

	@Test
	void directoryItemTakesRunTimeNamesWhole() {
		// the names come from a params step, ignore case is on, and "XA.CSV" does not name a.csv
		assertFalse(ProcessItemList.getInstance("pick").process(new HashMap()));
		// Only the names the params step produced reach pick, so b.txt is there and a.csv is not.
		assertTrue(new File(WORK, "pick/b.txt").exists());
		assertFalse(new File(WORK, "pick/a.csv").exists());
	}

	@Test
	void failedTransformKeepsThePreviousOutput() throws Exception {
		write(new File(WORK, "kept.xml"), "<names/>");
		// The broken bad.xml makes the transform fail, and kept.xml must keep its earlier content.
		write(new File(WORK, "bad.xml"), "<CSV><Row>");
		ProcessItemList.getInstance("badxsl").process(new HashMap());
		assertEquals("<names/>", read(new File(WORK, "kept.xml")));
		// No temporary file starting with "xslprocess-" may remain in WORK after the failure.
		assertEquals(0, WORK.list((d, n) -> n.startsWith("xslprocess-")).length);
	}

	@Test
	void commandOnlyOutputHasEachRowsOwnCells() throws Exception {
		// Row 1 is a comment command with "p,q" after its row number, and row 3 is another
		// command. The test expects row 3 to be output with only its own cell and the data row to
		// be absent.
		write(new File(WORK, "cmd.csv"), "csv2xml:comment 9,p,q\ndata,1\ncsv2xml:comment 8\n");
		assertFalse(ProcessItemList.getInstance("commands").process(new HashMap()));
		String xml = read(new File(WORK, "cmd.xml"));
		assertTrue(xml.contains("<Row num=\"3\"><Column num=\"1\">csv2xml:comment 8</Column></Row>"), xml);
		assertFalse(xml.contains("data"), xml);
	}
}
