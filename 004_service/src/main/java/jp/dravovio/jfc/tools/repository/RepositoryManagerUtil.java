/*
 * Reads project settings and the schema's database type from a repository. Each getter parses
 * project.properties again, so nothing is cached and edits show up at once; isHsqldb parses the
 * whole appschema.xml on every call.
 */
package jp.dravovio.jfc.tools.repository;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import jp.dravovio.jfc.gen.DbTypeManager;
import jp.dravovio.jfc.gen.appschema.AppschemaFactory;
import jp.dravovio.jfc.tools.repository.service.BuildException;
import jp.dravovio.util.ResourceManagerFactory;

/**
 * リポジトリの設定を読みます。
 */
public class RepositoryManagerUtil {

	protected RepositoryManagerUtil() {
	}

	private static Properties settings(final RepositoryManager repman) {
		final Properties p = new Properties();
		try (InputStream in = new FileInputStream(repman.getSettingsFile())) {
			// Read as UTF-8 instead of the ISO-8859-1 that Properties.load would use for a plain
			// InputStream.
			p.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			// Any read failure, a missing file included, becomes a BuildException carrying the
			// designer resource message with the file path as argument {0}.
			throw new BuildException(ResourceManagerFactory.getInstance("designer").getValue(
					"jp.dravovio.jfc.tools.repository.service.BuildService.error.readfile", new Object[] { repman.getSettingsFile() }));
		}
		return p;
	}

	/** @return プロジェクトID（設定 id） */
	public static String getProjectId(final RepositoryManager repman) {
		return settings(repman).getProperty("id");
	}

	/** @return javac のソースレベル（設定 javac.source）。未設定の場合は null */
	public static String getProjectEnvironmentJavacSource(final RepositoryManager repman) {
		return settings(repman).getProperty("javac.source");
	}

	/** @return 定義の environment の dbtype が HSQLDB（または未指定）であれば true */
	public static boolean isHsqldb(final RepositoryManager repman) {
		try {
			return DbTypeManager.isHSQLDB(AppschemaFactory.getFactory().createProject(repman.getDefinitionFile()).getEnvironment());
		} catch (Exception e) {
			// Any failure while reading or parsing the definition is rethrown unchecked, with the
			// file path put before the message.
			throw new IllegalStateException(repman.getDefinitionFile() + ": " + e.getMessage(), e);
		}
	}
}
