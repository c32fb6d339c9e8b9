/*
 * Runs the CSV, XLS and XML converters through their command-line main methods on files in a
 * temporary directory and checks the text they produce. Other tests drive CSVParser with custom
 * separators and ReplaceCharacter with a rule table. Each test builds its inputs with file or POI,
 * runs one conversion and reads the output back as a string, so the asserts pin the exact element
 * order and escaping.
 */
package jp.dravovio.csv2xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line converters, started through their main methods.
 */
class ConvertersTest {

	@TempDir
	File dir;

	/** main keeps the source file of the command line in a static field. */
	@BeforeEach
	void oneCommandLine() {
		// Reset before each test so that one test's source file cannot leak into the next command
		// line.
		CSV2XML.srcfile = null;
	}

	File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		// Written as UTF-8 to match the -ie UTF-8 option the tests pass.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void csv2xmlQuotingAliasCommentAndSplit() throws Exception {
		// The first row sets column aliases, the quoted cells check embedded commas and doubled
		// quotes, and the test expects the row after "csv2xml:comment +1" to be left out. " x "
		// checks trimming under -t true.
		File src = file("R&D.csv", "csv2xml:alias,R&D,note\n"
				+ "\"Doe, J\",\"say \"\"hi\"\"\"\n"
				+ "csv2xml:comment +1\n"
				+ "hidden,row\n"
				+ " x ,y\n");
		// The test expects {0} to be filled per output file, giving out2.xml and out5.xml, each
		// named after the first row it holds.
		String dst = new File(dir, "out{0}.xml").getPath();
		CSV2XML.main(new String[] { "-ie", "UTF-8", "-t", "true", "-size", "2", src.getPath(), dst });
		String first = read("out2.xml");
		// Each cell of the alias row becomes the alias attribute of its column, including the
		// command cell itself. Quoted values lose their quotes, and doubled quotes collapse to
		// one.
		assertTrue(first.contains("<Row num=\"2\"><Column num=\"1\" alias=\"csv2xml:alias\">Doe, J</Column>"
				+ "<Column num=\"2\" alias=\"R&amp;D\">say &quot;hi&quot;</Column></Row>"), first);
		// the alias and the file names are escaped: the output parses
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "out2.xml"));
		// The alias row is not emitted as data.
		assertFalse(first.contains("Row num=\"1\""));
		String second = read("out5.xml");
		assertFalse(second.contains("hidden"), second);
		assertTrue(second.contains("<Row num=\"5\"><Column num=\"1\" alias=\"csv2xml:alias\">x</Column>"), second);
	}

	@Test
	void csv2xmlCommentRowRanges() throws Exception {
		// The first command is quoted so its comma stays in one cell. "9-7" has its start above
		// its end, which is the part expected not to parse.
		File src = file("c.csv", "\"csv2xml:comment 5,2-3\"\na\nb\nc\nd\n\"csv2xml:comment 8,9-7\"\ne\nf\n");
		CSV2XML.main(new String[] { "-ie", "UTF-8", src.getPath(), new File(dir, "c.xml").getPath() });
		// Command rows 1 and 6 are not output either; if the second command had parsed, row 8 (f)
		// would be missing.
		String xml = read("c.xml");
		// rows 2, 3 and 5 are comments; the second range does not parse, so it comments out nothing
		assertTrue(xml.contains("<CSV><Row num=\"4\"><Column num=\"1\">c</Column></Row><Row num=\"7\">"
				+ "<Column num=\"1\">e</Column></Row><Row num=\"8\"><Column num=\"1\">f</Column></Row><outputfilename>"), xml);
	}

	@Test
	void csv2xmlRowAndColumnRange() throws Exception {
		File src = file("r.csv", "a,b,c\nd,e,f\ng,h,i\n");
		File dst = new File(dir, "r.xml");
		// Rows and columns are 1-based with both ends inclusive, so row 2 with columns 2 to 3
		// gives only e and f.
		CSV2XML.main(new String[] { "-ie", "UTF-8", "-beginrow", "2", "-endrow", "2",
				"-begincol", "2", "-endcol", "3", src.getPath(), dst.getPath() });
		String xml = read("r.xml");
		assertTrue(xml.contains("<CSV><Row num=\"2\"><Column num=\"2\">e</Column><Column num=\"3\">f</Column></Row><outputfilename>"), xml);
	}

	@Test
	void xls2xmlChosenSheets() throws Exception {
		File xls = new File(dir, "b.xls");
		// Builds an old-format .xls with sheets S1 to S3, each holding one text cell in its first
		// row.
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			for (int s = 1; s <= 3; s++) {
				Row row = wb.createSheet("S" + s).createRow(0);
				row.createCell(0).setCellValue("v" + s);
			}
			wb.write(out);
		}
		// Only sheets 2 and 3 are read, and -enablesheetelem wraps each sheet's rows in a Sheet
		// element carrying its number and name.
		XLS2XML.main(new String[] { "-beginsheet", "2", "-endsheet", "3", "-enablesheetelem", "true",
				xls.getPath(), new File(dir, "b.xml").getPath() });
		String xml = read("b.xml");
		// Row and Column numbers are 1-based even though POI's row 0 and cell 0 were written.
		assertTrue(xml.contains("<CSV><Sheet num=\"2\" name=\"S2\"><Row num=\"1\"><Column num=\"1\">v2</Column></Row></Sheet>"
				+ "<Sheet num=\"3\" name=\"S3\">"), xml);
		assertFalse(xml.contains("v1"));
	}

	@Test
	void csvParserSplitsAtTheSetSeparatorAndQuote() throws Exception {
		StringBuilder got = new StringBuilder();
		// characters collects each column's text and endColumn marks the column's end with "|", so
		// got shows how the fields were split.
		CSVParser parser = new CSVParser();
		parser.setCommaSeparators(new char[] { ';' });
		parser.setDoubleQuoteSeparators(new char[] { '\'' });
		parser.setCSVContentHandler(new DefaultCSVHandler() {
			@Override
			public void characters(char[] ch, int start, int length) {
				got.append(ch, start, length);
			}

			@Override
			public void endColumn(int colcnt) {
				got.append('|');
			}
		});
		// ";" splits fields and "'" encloses them. Inside 'b;"c''' the ";" and the double quote
		// stay literal, and the doubled '' becomes one ', giving b;"c'.
		parser.parse(new StringReader("a;'b;\"c'''\n"), "s.csv");
		assertEquals("a|b;\"c'|", got.toString());
	}

	@Test
	void xls2xmlBuiltInDateFormat() throws Exception {
		File xls = new File(dir, "d.xls");
		Date date = new GregorianCalendar(2020, 0, 2).getTime();
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			CellStyle style = wb.createCellStyle();
			// The test expects the converter to render the date with this built-in format,
			// matching SimpleDateFormat "d-MMM-yy" in the default locale.
			style.setDataFormat((short) 15); // d-mmm-yy
			Cell cell = wb.createSheet("S").createRow(0).createCell(0);
			cell.setCellValue(date);
			cell.setCellStyle(style);
			wb.write(out);
		}
		XLS2XML.main(new String[] { xls.getPath(), new File(dir, "d.xml").getPath() });
		String xml = read("d.xml");
		assertTrue(xml.contains("<Column num=\"1\">" + new SimpleDateFormat("d-MMM-yy").format(date) + "</Column>"), xml);
	}

	@Test
	void xml2csvWithHeaderSkipsABrokenFile() throws Exception {
		// The header file names columns 1 and 3, and the test expects column 2 to stay empty in
		// the header line.
		file("h.xml", "<CSV><Row><Column num=\"1\">NAME</Column><Column num=\"3\">NOTE</Column></Row></CSV>");
		new File(dir, "in").mkdir();
		// broken inside a Row: nothing of it reaches the next file's row
		file("in/c.xml", "<CSV><Row><Column num=\"1\">x</Column><Column num=\"3\">par");
		// d.xml has a quote inside a value, which the CSV output doubles.
		file("in/d.xml", "<CSV><Row><Column num=\"1\">a\"b</Column><Column num=\"2\">2</Column></Row></CSV>");
		XML2CSV.main(new String[] { "-header", new File(dir, "h.xml").getPath(),
				new File(dir, "in").getPath(), new File(dir, "d.csv").getPath() });
		// Cleared because main keeps the -header file in a static field that later tests would
		// otherwise see.
		XML2CSV.headerfilename = null;
		// Every value is quoted, the gap in the header leaves an empty field, and the broken c.xml
		// adds no line.
		assertEquals("\"NAME\",,\"NOTE\"\n\"a\"\"b\",\"2\"\n", read("d.csv").replace("\r", ""));
	}

	@Test
	void replacementTableRules() throws Exception {
		// One rule per line; "#" lines are comments, and the test expects the unknown "bogus" line
		// to be accepted without an error.
		File table = file("t.txt", "# comment\n"
				+ "replace \"abc\" \"xyz\"\n"
				+ "replace 41-43 \"1\"-\"3\"\n"
				+ "replace \"a\" \"first\"\n"
				+ "replace \"a\" \"second\"\n"
				+ "delete 2D\n"
				+ "encoding MS932\n"
				+ "replace 8260-8261 \"P\"-\"Q\"\n"
				+ "replace 44-46 \"d\"\n"
				+ "bogus x\n");
		// Expected trace: "aabc" gives "first" then "xyz", because "abc" is the longer key. "-" is
		// deleted, A to C map to 1 to 3, and the two full-width letters become P and Q through the
		// 8260-8261 rule. D maps to d, while E and F stay unchanged.
		ReplaceCharacter repl = new ReplaceCharacter();
		repl.setConfigFilename(table.getPath());
		repl.setConfigFileEncoding("UTF-8");
		// longest key first, ranges pair up, first definition wins, delete, encoded range,
		// a shorter target range maps only its own length
		assertEquals("firstxyz123PQdEF", repl.convertString("aabc-ABC\uff21\uff22DEF"));
	}
}
