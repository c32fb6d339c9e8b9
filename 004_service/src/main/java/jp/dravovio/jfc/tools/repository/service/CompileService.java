/*
 * Turns the generated sources into the application folder: it removes outputs that would be stale,
 * copies generated pages and non-Java resources, compiles generated and customised Java in one
 * javac run, and records which models need their tables recreated. compile is the only entry point
 * and calls removeOutputs, javac and createDDLmodel in that order. Paths come from the injected
 * PathContext, whose web application name must already be set, and the request map carries both
 * the input and the result.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import jp.dravovio.jfc.core.util.FileUtils;
import jp.dravovio.jfc.core.util.SystemUtils;
import jp.dravovio.jfc.gen.SourceWriter;
import jp.dravovio.jfc.tools.repository.RepositoryManagerFactory;
import jp.dravovio.jfc.tools.repository.RepositoryManagerUtil;
import jp.dravovio.jfc.tools.repository.dto.PathContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 生成したソースとカスタマイズのソースをアプリケーションの WEB-INF/classes にコンパイルします。（Bean "CompileService"）<br>
 * 生成したソースのうち Java 以外（*.hbm.xml など）は classes に、画面（srcgen/webapp）はアプリケーションのフォルダに写します。
 * テーブルを作り直すモデルのIDを requestScopedMap の "createDDLmodel"（String[]）に入れます。
 */
public class CompileService {

	private static final Log logger = LogFactory.getLog(CompileService.class);

	@Autowired
	@Qualifier("pathContext")
	protected PathContext pathContext;

	@Autowired
	@Qualifier("RequestScopedMap")
	protected HashMap<String, Object> requestScopedMap;

	/**
	 * @param modifiedSuffixes 変更されたファイルの拡張子。null は全て
	 * @param modelIds 対象のモデルID
	 * @param isFullBuild フルビルドであれば true
	 */
	public void compile(final Set<String> modifiedSuffixes, final Set<String> modelIds, final boolean isFullBuild) {
		final File src = new File(pathContext.srcgen(), "src");
		final File webInf = new File(pathContext.wagbyappWebInf());
		final File classes = new File(webInf, "classes");
		// Compilation is needed when the suffix set is null, when it contains java, or when the
		// build is full; for example {"jsp"} in an incremental build skips javac.
		final boolean compiles = modifiedSuffixes == null || modifiedSuffixes.contains("java") || isFullBuild;
		try {
			// An empty id set when nothing compiles stops removeOutputs from deleting classes that
			// javac would not rebuild.
			removeOutputs(webInf.getParentFile(), classes, compiles ? modelIds : new TreeSet<String>(), isFullBuild);
			final File pages = new File(pathContext.srcgen(), "webapp");
			if (pages.isDirectory()) {
				// Pages are copied after the removal step, so in a full build the wiped pages are
				// replaced by the current generated ones.
				FileUtils.copyDirectory(pages, webInf.getParentFile());
			}
			if (src.isDirectory()) {
				// Everything under src except .java files goes to classes at the same relative
				// path: src/model/order/Order.hbm.xml lands in classes/model/order/Order.hbm.xml.
				for (final File resource : FileUtils.listFiles(src, null, true)) {
					if (!resource.getName().endsWith(".java")) {
						FileUtils.copyFile(resource, new File(classes, src.toURI().relativize(resource.toURI()).getPath()));
					}
				}
			}
		} catch (IOException e) {
			// IO failures become a BuildException, so BuildMain reports them as a failed build
			// with their message.
			throw new BuildException(e.getMessage());
		}
		if (compiles) {
			// javac runs after the resource copy, so classes already holds the new resources when
			// compilation starts.
			javac(classes, webInf);
		}
		// Set even when nothing was compiled, so later steps always find the key.
		requestScopedMap.put("createDDLmodel", createDDLmodel(src, isFullBuild));
	}

	/**
	 * 無くなったソースの出力をアプリケーションから消します。残るものはこの後で写し、コンパイルし直します。<br>
	 * フルビルドでは classes と画面（WEB-INF、META-INF 以外）の全て、それ以外は srcgen.csv で削除された画面と、
	 * 対象のモデルのクラスと資源（classes/model/モデルID と、カスタマイズの classes/モデルID）です。
	 * @param modelIds 対象のモデルID（コンパイルしない場合は空）
	 */
	private void removeOutputs(final File app, final File classes, final Set<String> modelIds, final boolean isFullBuild)
			throws IOException {
		// A full build deletes every entry of the application folder except WEB-INF and META-INF,
		// then the whole of classes; the application folder must exist, since listFiles gives null
		// otherwise.
		if (isFullBuild) {
			for (final File file : app.listFiles()) {
				if (!"WEB-INF".equals(file.getName()) && !"META-INF".equals(file.getName())) {
					FileUtils.forceDelete(file);
				}
			}
			FileUtils.deleteDirectory(classes);
			return;
		}
		final File csv = new File(pathContext.srcgen(), SourceWriter.SRCGEN_CSV);
		// Only rows marked deleted whose path starts with /webapp/ are removed, mapped into the
		// application folder: "deleted,/webapp/a/b.jsp" removes a/b.jsp there. A missing csv means
		// nothing is removed.
		for (final String line : csv.exists() ? FileUtils.readLines(csv, "UTF-8") : new ArrayList<String>()) {
			final String[] row = line.split(",", -1);
			if (row.length > 1 && "deleted".equals(row[0]) && row[1].startsWith("/webapp/")) {
				FileUtils.deleteQuietly(new File(app, row[1].substring("/webapp/".length())));
			}
		}
		// For each model id both classes/model/<id> and classes/<id> are removed, so the javac run
		// that follows rebuilds them from source.
		for (final String id : modelIds) {
			FileUtils.deleteDirectory(new File(classes, "model/" + id));
			FileUtils.deleteDirectory(new File(classes, id));
		}
	}

	private void javac(final File classes, final File webInf) {
		final List<File> sources = new ArrayList<File>();
		// Generated and customised sources go into one compilation, so classes in either set can
		// refer to classes in the other.
		for (final File dir : new File[] { new File(pathContext.srcgen(), "src"), new File(pathContext.customizeJava()) }) {
			if (dir.isDirectory()) {
				sources.addAll(FileUtils.listFiles(dir, new String[] { "java" }, true));
			}
		}
		// With no sources javac is not started and classes is not even created.
		if (sources.isEmpty()) {
			return;
		}
		classes.mkdirs();
		// The classpath is classes first, followed by each jar listed from WEB-INF/lib.
		final StringBuilder classpath = new StringBuilder(classes.getPath());
		final Collection<File> jars = new File(webInf, "lib").isDirectory()
				? FileUtils.listFiles(new File(webInf, "lib"), new String[] { "jar" }, false) : new ArrayList<File>();
		for (final File jar : jars) {
			classpath.append(File.pathSeparator).append(jar.getPath());
		}
		final List<String> options = new ArrayList<String>(Arrays.asList("-d", classes.getPath(), "-encoding", "UTF-8",
				"-classpath", classpath.toString()));
		final String source = RepositoryManagerUtil.getProjectEnvironmentJavacSource(RepositoryManagerFactory.getInstance());
		// The source level is used only when it names a known JavaVersion: "1.8" becomes --release
		// 8 and "11" stays 11, while an unknown value leaves the running JDK's default.
		if (source != null && !source.trim().isEmpty() && SystemUtils.getJavaVersion(source) != null) {
			options.addAll(Arrays.asList("--release", source.trim().replaceFirst("^1\\.", "")));
		}
		// Needs a JDK: ToolProvider returns null when the runtime has no compiler.
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		final StringWriter out = new StringWriter();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
			final Iterable<? extends JavaFileObject> units = files.getJavaFileObjectsFromFiles(sources);
			logger.info("compile " + sources.size() + " files to " + classes);
			// Compiler diagnostics are collected in out and attached to the BuildException, so the
			// user sees the compiler messages.
			if (!compiler.getTask(out, files, null, options, null, units).call()) {
				throw new BuildException("compile failed" + System.lineSeparator() + out);
			}
		} catch (IOException e) {
			throw new BuildException(e.getMessage());
		}
	}

	/**
	 * @return テーブルを作り直すモデル。フルビルドではマッピング（*.hbm.xml）のある全てのモデル、
	 *         それ以外は生成で変更されたモデル（requestScopedMap の "changedStoreModelIdSet"、定義から削除されたものを含む）
	 */
	@SuppressWarnings("unchecked")
	private String[] createDDLmodel(final File src, final boolean isFullBuild) {
		final Set<String> ids = new TreeSet<String>();
		if (!isFullBuild) {
			// An incremental build takes the set stored under changedStoreModelIdSet; a missing
			// entry means no tables are recreated.
			final Set<String> changed = (Set<String>) requestScopedMap.get("changedStoreModelIdSet");
			ids.addAll(changed == null ? new TreeSet<String>() : changed);
		} else if (new File(src, "model").isDirectory()) {
			// The parent folder name of each .xml file under src/model is taken as a model id:
			// src/model/order/Order.hbm.xml adds order, and the TreeSet sorts the ids and drops
			// duplicates.
			for (final File mapping : FileUtils.listFiles(new File(src, "model"), new String[] { "xml" }, true)) {
				ids.add(mapping.getParentFile().getName());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}
}
