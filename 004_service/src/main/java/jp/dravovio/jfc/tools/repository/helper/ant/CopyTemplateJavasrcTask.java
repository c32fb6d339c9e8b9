/*
 * Mirrors customize/java into srcgen/customize, copying only .java files. The target is deleted
 * first, so copies of sources removed since the last run disappear; when customize/java is
 * missing, no target folder remains. pathContext must be injected before execute runs.
 */
package jp.dravovio.jfc.tools.repository.helper.ant;

import java.io.File;

import jp.dravovio.jfc.core.util.FileUtils;
import jp.dravovio.jfc.gen.appschema.Project;
import jp.dravovio.jfc.tools.repository.dto.PathContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * プロジェクトの customize/java のソースを生成ソースのフォルダ（srcgen/customize）に写します。
 * 以前の写しは置き換えます。
 */
public class CopyTemplateJavasrcTask {

	@Autowired
	@Qualifier("pathContext")
	protected PathContext pathContext;

	public void execute(final Project project) {
		final File customizeJava = new File(pathContext.customizeJava());
		final File target = new File(pathContext.srcgen(), "customize");
		FileUtils.deleteQuietly(target);
		if (customizeJava.isDirectory()) {
			FileUtils.copy(customizeJava, "**/*.java", null, target, true);
		}
	}
}
