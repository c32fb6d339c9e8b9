/*
 * Keeps the generated application's HSQLDB file database (WEB-INF/data/db) in step with the model
 * definition, with one table per model named by its model id. dropdb and initdb take their model
 * ids from the request-scoped map entry "createDDLmodel", and initdb reads the Project stored
 * there under "project". CREATE TABLE has no IF NOT EXISTS, so dropdb must run for the same ids
 * before initdb. Each public method opens and closes its own connection, and any SQL or I/O
 * failure becomes a BuildException carrying only the message.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.dravovio.jfc.gen.AppSchemaUtil;
import jp.dravovio.jfc.gen.appschema.Model;
import jp.dravovio.jfc.gen.appschema.Modelitem;
import jp.dravovio.jfc.gen.appschema.PrimaryKey;
import jp.dravovio.jfc.gen.appschema.Project;
import jp.dravovio.jfc.tools.repository.dto.PathContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 生成したアプリケーションの HSQLDB（WEB-INF/data/db のファイルデータベース）です。（Bean "WagbyApplicationDatabaseService"）<br>
 * テーブルはモデルごと（テーブル名はモデルID）で、requestScopedMap の "createDDLmodel" のモデルのテーブルを削除し、
 * 定義にあるモデルのテーブルを作成します。
 */
public class WagbyApplicationDatabaseService {

	private static final Log logger = LogFactory.getLog(WagbyApplicationDatabaseService.class);

	@Autowired
	@Qualifier("pathContext")
	protected PathContext pathContext;

	@Autowired
	@Qualifier("RequestScopedMap")
	protected HashMap<String, Object> requestScopedMap;

	private File dataDirectory() {
		return new File(pathContext.wagbyappWebInf(), "data");
	}

	/**
	 * With shutdown=true, HSQLDB closes the database when the last connection closes, so the files
	 * are released after every method.
	 */
	private Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dataDirectory(), "db").getAbsolutePath()
				+ ";shutdown=true", "SA", "");
	}

	/**
	 * Quoted identifiers keep their case, so the id order stays lowercase and is not read as a
	 * keyword; an embedded quote is doubled, so a"b becomes "a""b".
	 */
	private static String quote(final String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * A missing entry gives an empty array, so dropdb and initdb then do nothing.
	 */
	private String[] models() {
		final String[] ids = (String[]) requestScopedMap.get("createDDLmodel");
		return ids == null ? new String[0] : ids;
	}

	/**
	 * 全てのテーブルのデータを data/export/テーブル名.csv に書き出します。
	 */
	public void exportdb() {
		final File export = new File(dataDirectory(), "export");
		export.mkdirs();
		try (Connection c = connect(); Statement st = c.createStatement()) {
			final List<String> tables = new ArrayList<String>();
			// All table names are collected, and this result is closed, before any SELECT runs.
			try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" })) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			for (final String table : tables) {
				final List<String> lines = new ArrayList<String>();
				try (ResultSet rs = st.executeQuery("SELECT * FROM " + quote(table))) {
					final int n = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						final StringBuilder line = new StringBuilder();
						for (int i = 1; i <= n; i++) {
							final String v = rs.getString(i);
							// Non-null values are quoted with inner quotes doubled, and NULL
							// becomes an empty field: a"b, NULL, 5 gives "a""b",,"5".
							line.append(i > 1 ? "," : "").append(v == null ? "" : "\"" + v.replace("\"", "\"\"") + "\"");
						}
						lines.add(line.toString());
					}
				}
				// An existing file is replaced, and an empty table gives an empty file.
				Files.write(new File(export, table + ".csv").toPath(), lines, StandardCharsets.UTF_8);
			}
			logger.info("exported " + tables + " to " + export);
		} catch (SQLException | IOException e) {
			throw new BuildException("export failed: " + e.getMessage());
		}
	}

	public void dropdb() {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (final String id : models()) {
				// IF EXISTS lets ids that have no table yet pass without an error.
				st.execute("DROP TABLE " + quote(id) + " IF EXISTS");
			}
		} catch (SQLException e) {
			throw new BuildException("drop failed: " + e.getMessage());
		}
	}

	private static String column(final Modelitem item) {
		// The trailing ", " is always added; initdb either follows it with PRIMARY KEY or cuts it
		// off.
		return quote(item.getName()) + ("number".equals(item.getType()) ? " NUMERIC" : " VARCHAR(1000)") + ", ";
	}

	/**
	 * モデルごとにテーブル（項目ごとの列と主キー）を作成します。number 型は NUMERIC、それ以外は VARCHAR です。<br>
	 * 主キーの無い派生モデルは派生元の主キーを持ち、自身に無いその項目は派生元の項目の列になります。
	 */
	public void initdb() {
		final Project project = (Project) requestScopedMap.get("project");
		final List<String> created = new ArrayList<String>();
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (final String id : models()) {
				final Model model = AppSchemaUtil.getModel(project, id);
				if (model == null) {
					continue; // 定義から削除されたモデル（テーブルは削除済み）
				}
				final StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quote(id)).append(" (");
				final PrimaryKey[] keys = AppSchemaUtil.getPrimaryKeyConsideringCompositeKey(model, project);
				// Only a model without its own keys, whose keys were resolved elsewhere, gets
				// these extra columns, and they go first; orderview with no items takes "code"
				// from its main model order.
				if (keys != null && model.getPrimaryKey().length == 0) {
					for (final PrimaryKey key : keys) {
						if (AppSchemaUtil.getModelitem(key.getName(), model) == null) {
							ddl.append(column(AppSchemaUtil.getModelitem(key.getName(), AppSchemaUtil.getMainModel(model))));
						}
					}
				}
				for (final Modelitem item : model.getModelitem()) {
					ddl.append(column(item));
				}
				if (keys == null) {
					// With no key clause, the last ", " is cut so the column list can close.
					ddl.setLength(ddl.length() - 2);
				} else {
					ddl.append("PRIMARY KEY (");
					for (int i = 0; i < keys.length; i++) {
						ddl.append(i > 0 ? ", " : "").append(quote(keys[i].getName()));
					}
					ddl.append(")");
				}
				// A failure stops the loop; tables made before it remain.
				st.execute(ddl.append(")").toString());
				created.add(id);
			}
			logger.info("created tables " + created);
		} catch (SQLException e) {
			throw new BuildException("create failed: " + e.getMessage());
		}
	}
}
