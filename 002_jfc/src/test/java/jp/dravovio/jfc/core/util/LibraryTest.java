/*
 * Exercises the general helpers one at a time: Velocity templates, properties files, file copy and
 * archives, small array and collection helpers, breadcrumbs, user criteria and replacement maps.
 * Each test uses its own temporary directory or in-memory objects, except the Velocity test, which
 * writes under target/vm in the working directory.
 */
package jp.dravovio.jfc.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import jp.dravovio.jfc.app.ReplaceMap;
import jp.dravovio.jfc.app.ReplaceMapHelperBase;
import jp.dravovio.jfc.app.ReplaceMapProxy;
import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.User;
import jp.dravovio.jfc.core.group.By;
import jp.dravovio.jfc.core.resources.PropertyUtils;
import jp.dravovio.jfc.core.support.velocity.VelocityTemplateUtils;
import jp.dravovio.jfc.core.support.velocity.VelocityUtils;
import jp.dravovio.jfc.hibernate.DetachedCriteria;
import jp.dravovio.jfc.model.juser.Juser;
import jp.dravovio.jfc.model.pankuzu.Item;
import jp.dravovio.jfc.model.pankuzu.Pankuzu;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The library jobs of 002_jfc, one test each.
 */
class LibraryTest {

	/**
	 * A fresh directory for each test method.
	 */
	@TempDir
	File dir;

	/**
	 * Creates parent directories first, so nested paths such as sub/b.txt can be written directly.
	 */
	static File write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	void velocityMergesFileAndClasspathTemplatesAndEvaluates() throws Exception {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("tool", new VelocityTemplateUtils());
		ctx.put("name", "世界");
		// The double slash in the classpath name still finds the template.
		assertEquals("Hello 世界!\n", VelocityUtils.merge("jp/dravovio/jfc//hello.vm", ctx));
		// A path relative to the working directory, so merge also reads templates from the file
		// system.
		write(new File("target/vm/file.vm"), "#foreach($i in [1..3])$i#end $tool.capitalize('abc')");
		assertEquals("123 Abc", VelocityUtils.merge("target/vm/file.vm", ctx));
		// evaluate takes the template text itself rather than a template name.
		assertEquals("x=Abc", VelocityUtils.evaluate("x=$tool.capitalize('abc')", ctx));
	}

	@Test
	void propertiesStoreLoadAndCombine() throws Exception {
		Properties p = new Properties();
		p.setProperty("名前", "値 1");
		File f = new File(dir, "a.properties");
		// The stored file keeps the Japanese key and value readable as UTF-8 text, and the space
		// in the value is preserved.
		PropertyUtils.store(p, f);
		assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("名前=値 1"));
		assertEquals("値 1", PropertyUtils.load(f).getProperty("名前"));
		// A missing file gives null from loadQuietly instead of an exception.
		assertNull(PropertyUtils.loadQuietly(new File(dir, "none.properties")));
		assertEquals("1", PropertyUtils.loadResource("jp/dravovio/jfc/core/group/principal.properties").getProperty("admin"));
		Properties q = new Properties();
		q.setProperty("名前", "上書き");
		q.setProperty("b", "2");
		// The null in the list is skipped, and later sets override earlier ones for the same key.
		Properties c = PropertyUtils.combine(p, null, q);
		assertEquals("上書き", c.getProperty("名前"));
		assertEquals("2", c.getProperty("b"));
	}

	@Test
	void fileUtilsCopyMoveZipUnzipUntar() throws Exception {
		File src = new File(dir, "src");
		write(new File(src, "a.txt"), "a");
		write(new File(src, "sub/b.txt"), "b");
		write(new File(src, "c.log"), "c");
		File copy = new File(dir, "copy");
		FileUtils.copy(src, "**/*.txt", null, copy, true);
		assertTrue(new File(copy, "sub/b.txt").exists());
		assertFalse(new File(copy, "c.log").exists());
		File zip = new File(dir, "a.zip");
		FileUtils.zip(src, "**/*", "*.log", zip);
		File unzip = new File(dir, "unzip");
		FileUtils.unzip(zip, "sub/**", null, unzip);
		assertTrue(new File(unzip, "sub/b.txt").exists());
		assertFalse(new File(unzip, "a.txt").exists());
		File moved = new File(dir, "moved");
		// The moved file is gone from the source directory afterwards.
		FileUtils.move(copy, "*.txt", null, moved, true);
		assertTrue(new File(moved, "a.txt").exists());
		assertFalse(new File(copy, "a.txt").exists());
		File tgz = new File(dir, "a.tgz");
		// Builds a gzip-compressed tar by hand; the entry size must be set before its data is
		// written.
		try (OutputStream out = new FileOutputStream(tgz);
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
			byte[] data = "t".getBytes(StandardCharsets.UTF_8);
			TarArchiveEntry e = new TarArchiveEntry("d/t.txt");
			e.setSize(data.length);
			tar.putArchiveEntry(e);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		File untar = new File(dir, "untar");
		FileUtils.untar(tgz, "**/*.txt", null, untar);
		assertEquals("t", new String(Files.readAllBytes(new File(untar, "d/t.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void helpers() {
		// Both CRLF and a lone CR become the given separator.
		assertEquals("a\nb\nc", IOUtils.normalizeLineSeparator("a\r\nb\rc", "\n"));
		// The null array among the arguments is skipped.
		assertArrayEquals(new String[] { "a", "b", "c" }, ArrayUtils.addAllArrays(new String[] { "a" }, null, new String[] { "b", "c" }));
		List<String> list = new ArrayList<String>();
		CollectionUtils.add(list, new String[] { "x", "y" });
		assertArrayEquals(new Object[] { "x", "y" }, CollectionUtils.toArray(list, Object.class));
		// Juser gives the model id juser.
		assertEquals("juser", ModelUtils.getModelId(Juser.class));
		MutableBoolean isNull = new MutableBoolean(false);
		String[] values = { null, null };
		// An all-null array is returned as the same instance and sets the flag.
		assertSame(values, NullValueChecker.filter(values, isNull));
		assertTrue(isNull.booleanValue());
		isNull.setValue(false);
		// One non-null element is enough to leave the flag false.
		NullValueChecker.filter(new String[] { null, "a" }, isNull);
		assertFalse(isNull.booleanValue());
		// primitive arrays hold no nulls: only an empty one counts
		NullValueChecker.filter(new int[] { 0 }, isNull);
		assertFalse(isNull.booleanValue());
		NullValueChecker.filter(new int[0], isNull);
		assertTrue(isNull.booleanValue());
	}

	@Test
	void pankuzuAppendsQueryToEveryItem() {
		Pankuzu pankuzu = new Pankuzu();
		Item a = new Item();
		a.setUrl("/a.do");
		Item b = new Item();
		b.setUrl("/b.do");
		b.setQuerystring("?x=1");
		pankuzu.addItem(a);
		pankuzu.addItem(b);
		// The query is appended to each item: after ? when the item has none, after & when one
		// exists.
		PankuzuUtils.appendQueryStringForAllItem(pankuzu, "k=v");
		assertEquals("/a.do?k=v", PankuzuUtils.url(a));
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Without the breadcrumb request attribute, lastItem returns null.
		assertNull(PankuzuUtils.lastItem(request));
		// The attribute name is the one given in Pankuzu's class comment.
		request.setAttribute("__jfc_pankuzu", pankuzu);
		assertEquals("/b.do?x=1&k=v", PankuzuUtils.url(PankuzuUtils.lastItem(request)));
	}

	@Test
	void byAddsOneCriterionOnTheJuserField() {
		DetachedCriteria criteria = new DetachedCriteria();
		// Each By adds one condition in call order. No values give an empty in list. Principal
		// names become ids, with the unknown nobody dropped, so admin and guest give 1 and 3. A
		// null array gives is null, as DetachedCriteria.eq does.
		By.userid("u1", "u2").addCriterion(criteria);
		By.jgroupId().addCriterion(criteria);
		By.principal("admin", "nobody", "guest").addCriterion(criteria);
		By.principalId((Integer[]) null).addCriterion(criteria);
		assertEquals("[userid in [u1, u2], jgroupid in [], jprincipalId in [1, 3], jprincipalId is null]", criteria.toString());
	}

	@Test
	void replaceMapFallsBackToProxiesAndHelperFillsCommonKeys() {
		ReplaceMap<String, String> map = new ReplaceMap<String, String>();
		map.put("a", "1");
		// The proxy answers only for key b.
		map.addReplaceMapProxy(new ReplaceMapProxy<String, String>() {
			public boolean containsKey(Object k) {
				return "b".equals(k);
			}

			public String get(Object k) {
				return containsKey(k) ? "2" : null;
			}
		});
		// The copy constructor keeps the proxies, so the copy also finds b.
		ReplaceMap<String, String> copy = new ReplaceMap<String, String>(map);
		assertEquals("2", copy.get("b"));
		assertTrue(copy.containsKey("b"));
		// A key that is neither in the map nor known to a proxy gives null.
		assertNull(copy.get("c"));

		ReplaceMapHelperBase<Object> helper = new ReplaceMapHelperBase<Object>() {
			public Map<String, String> get(Object bo, ActionParameter p) {
				return null;
			}

			public Map<String, String> getType(Object type, ActionParameter p) {
				return null;
			}
		};
		ActionParameter p = new ActionParameter();
		// The first argument appears as ${resultsize}; with no user set, ${username} is empty.
		Map<String, String> m = helper.get(5, p);
		assertEquals("5", m.get("${resultsize}"));
		assertEquals("", m.get("${username}"));
		p.user = new User("taro");
		m = helper.get(0, p);
		assertEquals("taro", m.get("${username}"));
		// The creation date string is exactly fourteen digits.
		assertTrue(m.get("${createdatestr}").matches("\\d{14}"));
		// addMultiple joins the further value to the existing one with a comma.
		helper.addMultiple("${username}", "jiro", m);
		assertEquals("taro,jiro", m.get("${username}"));
	}
}
