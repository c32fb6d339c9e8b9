/*
 * Runs whole builds of a temporary project through the Spring context in buildService.xml, then
 * checks the outputs on disk, srcgen.csv, the HSQLDB tables and the request-scoped map. Each test
 * gets a fresh folder with two models (order, customer), one screen and a customize class that
 * compiles only against the generated Order class. Changes are made the way the host makes them:
 * by rewriting appschema.xml, appending to changelog.txt and clearing the cached project. Build
 * guards, Java version checks, the customize scan and the model ids taken from srcgen.csv are also
 * called on BuildService directly.
 */
package jp.dravovio.jfc.tools.repository.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.dravovio.jfc.tools.repository.dto.PathContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds of a project folder through the Spring context that BuildMain uses, and the rules that
 * build() rests on: Java version checks, the customize scan, model ids of changed files.
 */
class BuildServiceTest {

	/**
	 * order is a workflow model with a string key code and a number item amount, so its table gets
	 * a NUMERIC column; customer is keyed by name.
	 */
	static final String MODELS = "<model id='order' workflow='true'><modelitem name='code' type='string'/>"
			+ "<modelitem name='amount' type='number'/><primaryKey name='code'/></model>"
			+ "<model id='customer'><modelitem name='name' type='string'/><primaryKey name='name'/></model>";
	/**
	 * The one screen shows order, so removing or renaming order or this file name affects the
	 * page.
	 */
	static final String SCREENS = "<action id='showOrder' idref='order'><presentation filename='showOrder.jsp'>"
			+ "<displayworkstate btnAdmitLabel='OK'/></presentation></action>";

	@TempDir
	File temp;

	/** The project folder; its name holds a space, as a user's folder may. */
	File root;

	ClassPathXmlApplicationContext context;
	BuildService service;
	HashMap<String, Object> scope;

	/**
	 * Creates missing parent folders, so any nested path can be written in one call.
	 */
	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	void definition(String content) throws Exception {
		write(new File(root, "repository/appschema.xml"), "<project id='demo'>" + content + "</project>");
	}

	/** As the host does when a model changes: record it, and drop the project held for reuse. */
	void record(String modelId) throws Exception {
		// The cached project is cleared first so the next build rereads appschema.xml; the change
		// line is appended, and the first record creates the file.
		context.getBean(jp.dravovio.jfc.tools.repository.appschema.AppSchemaManager.class).setProject(null);
		Files.write(new File(root, "repository/changelog.txt").toPath(), Arrays.asList(modelId + " modified"),
				StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	@BeforeEach
	@SuppressWarnings("unchecked")
	void start() throws Exception {
		root = new File(temp, "my project");
		// Must be set before the context is built below, because the pathContext bean resolves
		// every folder from this property.
		System.setProperty(PathContext.ROOT_PROPERTY, root.getPath());
		write(new File(root, "repository/project.properties"), "id=demo\njavac.source=17\n");
		definition(MODELS + SCREENS);
		// The copy constructor exists only in the generated Order class, so this file compiles
		// only after generation has run.
		write(new File(root, "customize/java/order/OrderHelper.java"),
				"package order;\npublic class OrderHelper {\n  public static model.order.Order copy(model.order.Order o) { return new model.order.Order(o); }\n}\n");
		context = new ClassPathXmlApplicationContext("buildService.xml");
		service = context.getBean(BuildService.class);
		// The same map the service reads and writes, so tests can set buildType and read build
		// results from it.
		scope = context.getBean("RequestScopedMap", HashMap.class);
	}

	@AfterEach
	void stop() {
		// Closing the context and clearing the property keep one test's root from leaking into the
		// next.
		context.close();
		System.clearProperty(PathContext.ROOT_PROPERTY);
	}

	void build(boolean full) {
		if (full) {
			scope.put("buildType", "full");
		} else {
			scope.remove("buildType");
		}
		// The building/end pair surrounds build() as the host does; the finally releases the
		// status so a failed build does not refuse later ones.
		service.changeBuildStatusBuilding();
		try {
			service.build();
		} finally {
			service.changeBuildStatusEnd();
		}
	}

	/**
	 * Opens the application's database file directly; table names are passed in lowercase, which
	 * works because the service creates tables with quoted ids.
	 */
	List<String> columns(String table) throws Exception {
		List<String> names = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(root, "demo/WEB-INF/data/db") + ";shutdown=true", "SA", "");
				ResultSet rs = c.getMetaData().getColumns(null, "PUBLIC", table, null)) {
			while (rs.next()) {
				names.add(rs.getString("COLUMN_NAME"));
			}
		}
		return names;
	}

	@Test
	void fullBuildGeneratesCompilesAndCreatesTheDatabase() throws Exception {
		build(true);
		File webInf = new File(root, "demo/WEB-INF");
		assertTrue(new File(webInf, "classes/model/order/Order.class").exists());
		assertTrue(new File(webInf, "classes/model/order/order.hbm.xml").exists());
		assertTrue(new File(webInf, "classes/order/OrderHelper.class").exists());
		// The page reads the key item code through the capitalized property Code of order_p.
		assertTrue(read(new File(root, "demo/showOrder.jsp")).contains("<c:set var=\"__modelpkey\" value=\"${order_p.Code.content}\"/>"));
		assertEquals(Arrays.asList("code", "amount"), columns("order"));
		// Each srcgen.csv row is status, path and model id; a first full build marks sources new.
		assertTrue(read(new File(root, "work/srcgen/srcgen.csv")).startsWith("new,/src/model/order/Order.java,order\n"));
		String contextXml = read(new File(root, "demo/META-INF/context.xml"));
		assertTrue(contextXml.contains("  <JarScanner>\n    <JarScanFilter\n        tldSkip=\"*.jar\"\n        tldScan=\"${tomcat.util.scan.StandardJarScanFilter.jarsToScan},j_jfc.jar,"), contextXml);
		assertTrue(contextXml.endsWith("  </JarScanner>\n</Context>\n"));
		// A full build with the default database creates the tables and sets this flag.
		assertEquals(Boolean.TRUE, scope.get("isDbInitialized"));

		// a second full build moves the previous work folder aside
		build(true);
		// The earlier work folder is moved into temp, so exactly one entry is there after the
		// second full build.
		assertEquals(1, new File(root, "temp").list().length);
	}

	@Test
	void incrementalBuildsFollowCustomizeFilesAndRecordedChanges() throws Exception {
		build(true);
		// nothing changed: no generation
		build(false);
		// With nothing recorded and nothing changed, no changelog is written.
		assertFalse(new File(root, "repository/changelog.txt").exists());

		// a new customize file is compiled and its model recorded
		write(new File(root, "customize/java/customer/Helper.java"), "package customer;\npublic class Helper {}\n");
		// The .bak copy sits beside the new source and must not be taken as Java source.
		write(new File(root, "customize/java/customer/Helper.java.bak"), "ignored");
		build(false);
		assertTrue(new File(root, "demo/WEB-INF/classes/customer/Helper.class").exists());
		assertTrue(new File(root, "work/srcgen/customize/customer/Helper.java").exists());
		// The scan records the new customize file, and the build then leaves the changelog empty.
		assertEquals("", read(new File(root, "repository/changelog.txt")));

		// a recorded model change regenerates that model only, and recreates its table
		definition(MODELS.replace("<primaryKey name='name'/>", "<modelitem name='tel' type='string'/><primaryKey name='name'/>") + SCREENS);
		record("customer");
		build(false);
		String csv = read(new File(root, "work/srcgen/srcgen.csv"));
		// Only the recorded model is regenerated; order keeps its sources and is marked keep.
		assertTrue(csv.contains("keep,/src/model/order/Order.java,order\n"), csv);
		assertTrue(csv.contains("modified,/src/model/customer/Customer.java,customer\n"), csv);
		assertEquals(Arrays.asList("name", "tel"), columns("customer"));
		// Data are exported before the tables are dropped, so every table, order too, gets a CSV
		// file.
		assertTrue(new File(root, "demo/WEB-INF/data/export/order.csv").exists());
		assertEquals(new HashSet<String>(Arrays.asList("customer")), scope.get("changedStoreModelIdSet"));

		// a model removed from the definition loses its files
		definition(MODELS.replaceAll("<model id='customer'>.*?</model>", "") + SCREENS);
		record("customer");
		build(false);
		csv = read(new File(root, "work/srcgen/srcgen.csv"));
		assertTrue(csv.contains("deleted,/src/model/customer/Customer.java,customer\n"), csv);
		assertFalse(new File(root, "work/srcgen/src/model/customer/Customer.java").exists());
	}

	@Test
	void refusedBuilds() throws Exception {
		service.changeBuildStatusBuilding();
		// A second start while one build is marked as running is refused with this message.
		BuildException twice = assertThrows(BuildException.class, service::changeBuildStatusBuilding);
		assertEquals("他のビルドを実行中です。終了してから実行してください。", twice.getMessage());
		service.changeBuildStatusEnd();

		build(true);
		definition(MODELS + SCREENS.replace("idref='order'", "idref='nosuch'"));
		record("order");
		// The screen now points to a model id that is not defined, and the checker's error becomes
		// the build's message.
		BuildException nomodel = assertThrows(BuildException.class, () -> build(false));
		assertEquals("[ERROR] 画面 showOrder のモデル nosuch が定義にありません。\n", nomodel.getMessage());
		// again with nothing new recorded
		BuildException remain = assertThrows(BuildException.class, () -> build(false));
		assertTrue(remain.getMessage().startsWith("前回のビルドでエラーが発生しています。"));

		service.resetBuildError();
		// With a MySQL database type, the build needs a JDBC driver jar among the customize Tomcat
		// libraries.
		definition("<environment dbtype='MYSQL'/>" + MODELS + SCREENS);
		BuildException nojar = assertThrows(BuildException.class, () -> build(true));
		assertTrue(nojar.getMessage().contains("JDBC ドライバの jar ファイル"));
		// An empty file of that name is enough to pass the check.
		write(new File(root, "customize/tomcat/lib/driver.jar"), "");
		service.resetBuildError();
		scope.remove("isDbInitialized");
		build(true);
		// With a non-HSQLDB database the build does not create tables, so the flag stays unset.
		assertNull(scope.get("isDbInitialized"));

		new File(root, "repository/project.properties").delete();
		// A missing project.properties ends the build with this message naming the file.
		assertEquals("ファイル " + new File(root, "repository/project.properties") + " を読み書きできません。",
				assertThrows(BuildException.class, () -> build(false)).getMessage());
	}

	@Test
	void derivedModelWithoutItemsTakesTheMainModelsKey() throws Exception {
		definition(MODELS + "<model id='orderview' mainmodel='order'/>" + SCREENS);
		build(true);
		// The derived model has no items of its own, so its table holds only the key column code
		// taken from order.
		assertEquals(Arrays.asList("code"), columns("orderview"));
	}

	@Test
	void outputsOfRemovedSourcesLeaveTheApplication() throws Exception {
		File app = new File(root, "demo");
		build(true);
		new File(root, "customize/java/order/OrderHelper.java").delete();
		// Deleting a customize source removes its class, while generated classes stay.
		build(false);
		assertFalse(new File(app, "WEB-INF/classes/order/OrderHelper.class").exists());
		assertTrue(new File(app, "WEB-INF/classes/model/order/Order.class").exists());

		// a full build: the customer model and the page's old name are gone, unrecorded
		definition(MODELS.replaceAll("<model id='customer'>.*?</model>", "") + SCREENS.replace("showOrder.jsp", "orderPage.jsp"));
		// A full build with no recorded changes still removes the outputs of the dropped model and
		// the renamed page.
		build(true);
		assertFalse(new File(app, "WEB-INF/classes/model/customer").exists());
		assertFalse(new File(app, "showOrder.jsp").exists());
		assertTrue(new File(app, "orderPage.jsp").exists());

		// a recorded removal of a model and its screen
		definition(MODELS.replaceAll("<model id='order'.*?</model>", ""));
		record("order");
		build(false);
		assertFalse(new File(app, "orderPage.jsp").exists());
		assertFalse(new File(app, "WEB-INF/classes/model/order").exists());
	}

	void javacSource(String version) throws Exception {
		write(new File(root, "repository/project.properties"), "id=demo\njavac.source=" + version + "\n");
	}

	@Test
	void javaVersionChecks() throws Exception {
		// An empty version and a version older than the running Java both pass.
		javacSource("");
		service.checkJava();
		javacSource("11");
		service.checkJava();
		String running = System.getProperty("java.specification.version");
		// The running specification version is parsed as an integer, as it is on Java 9 and later,
		// and one above it is rejected.
		String newer = String.valueOf(Integer.parseInt(running) + 1);
		javacSource(newer);
		assertEquals("プロジェクトの Java のバージョン " + newer + " は実行中の Java " + running + " より新しいため、ビルドできません。",
				assertThrows(BuildException.class, service::checkJava).getMessage());
		javacSource("1.8");
		// 1.8 is refused by the running Java; only the start of that message is checked.
		assertTrue(assertThrows(BuildException.class, service::checkJava).getMessage().startsWith("実行中の Java " + running + " では"));
		javacSource("abc");
		assertEquals("プロジェクトの Java のバージョン abc は不明です。", assertThrows(BuildException.class, service::checkJava).getMessage());
	}

	@Test
	void customizeScanSkipsWorkflowDefinitionTimestamps() throws Exception {
		File workflow = new File(root, "customize/webapp/WEB-INF/workflow-definitions/flow.xml");
		write(workflow, "<flow/>");
		// not a first build: something was recorded once
		write(new File(root, "repository/changelog.txt"), "");
		build(true);
		// Five seconds are added so the new time is clearly later than the last scan.
		workflow.setLastModified(workflow.lastModified() + 5000);
		scope.remove("project");
		build(false);
		// The project was not loaded again, so the changed workflow definition did not count as a
		// change.
		assertNull(scope.get("project"));
		File helper = new File(root, "customize/java/order/OrderHelper.java");
		// A newer customize Java file does count, so the build loads the project into the scope
		// again.
		helper.setLastModified(helper.lastModified() + 5000);
		build(false);
		assertNotNull(scope.get("project"));
	}

	@Test
	void modelIdsOfChangedCompilationFilesAndMappings() throws Exception {
		write(new File(root, "work/srcgen/srcgen.csv"), "modified,/src/model/order/Order.java,order\n"
				+ "new,/src/model/order_p/OrderP.java,order_p\n"
				+ "deleted,/src/model/gone/Gone.java,gone\n"
				+ "keep,/src/model/kept/Kept.java,kept\n"
				+ "new,/src/model/line_tp/a/B.java,line_tp\n");
		service.compile(false, new HashSet<String>(Arrays.asList("jsp")), new HashSet<String>(),
				new HashSet<String>(Arrays.asList("/src/model/cust/cust.hbm.xml", "/webapp/a.jsp")), false, true);
		// The expected set takes ids from the modified, deleted and new rows and from the mapping
		// path cust; order_p is left out although new, line_tp/a keeps its subpath, and the keep
		// row and the JSP add nothing.
		assertEquals(new HashSet<String>(Arrays.asList("order", "gone", "cust", "line_tp/a")), scope.get("changedStoreModelIdSet"));
	}
}
