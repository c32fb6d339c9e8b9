/*
 * Runs one build of the generated web application: it prepares the customize folders, checks the
 * JDK, turns the spreadsheet definitions and user-defined item rules into an appschema Project,
 * generates sources from it, and compiles them, recreating the HSQLDB database when needed.
 * build() picks between a full build and an incremental one. A full build happens when
 * requestScopedMap's "buildType" is "full" or srcgen.csv is missing; otherwise the model change
 * count in repositoryRecorder and a diff of the customize folder's file list decide what runs.
 * Results pass between stages through requestScopedMap (project, changedStoreModelIdSet,
 * createDDLmodel, isDbInitialized) and through files under pathContext. isBuildError carries a
 * failure over to the next call, and repositoryRecorder is cleared after every attempt. During
 * conversion and generation a temporary log4j appender captures root-logger output, and any ERROR
 * or FATAL line becomes a BuildException.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.lang.model.SourceVersion;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.parsers.ParserConfigurationException;

import jp.dravovio.csv2xml.XLSParser;
import jp.dravovio.jfc.core.charset.Charsets;
import jp.dravovio.jfc.core.util.FileUtils;
import jp.dravovio.jfc.core.util.ReflectionUtils;
import jp.dravovio.jfc.core.util.StringUtils;
import jp.dravovio.jfc.core.util.SystemUtils;
import jp.dravovio.jfc.gen.DbTypeManager;
import jp.dravovio.jfc.gen.JFCAppGenerator;
import jp.dravovio.jfc.gen.SourceWriter;
import jp.dravovio.jfc.gen.TemplateExcelReportGenerator;
import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.AppschemaFactory;
import jp.dravovio.jfc.gen.appschema.IAppschemaFactory;
import jp.dravovio.jfc.gen.appschema.IProjectChoice;
import jp.dravovio.jfc.gen.appschema.Project;
import jp.dravovio.jfc.gen.sourcefilemanager.GeneratorControllerFile;
import jp.dravovio.jfc.gen.sourcefilemanager.IGeneratorController;
import jp.dravovio.jfc.tools.repository.RepositoryManager;
import jp.dravovio.jfc.tools.repository.RepositoryManagerFactory;
import jp.dravovio.jfc.tools.repository.RepositoryManagerUtil;
import jp.dravovio.jfc.tools.repository.appschema.AppSchemaManager;
import jp.dravovio.jfc.tools.repository.changelog.RepositoryRecorder;
import jp.dravovio.jfc.tools.repository.dto.PathContext;
import jp.dravovio.jfc.tools.repository.dto.UserDefinedItemSettingHeader;
import jp.dravovio.jfc.tools.repository.helper.ant.CopyTemplateJavasrcTask;
import jp.dravovio.jfc.tools.repository.validator.ErrorRecorder;
import jp.dravovio.jfc.tools.xls2appschema.AppSchemaBuilder;
import jp.dravovio.jfc.tools.xls2appschema.AppSchemaGenerator;
import jp.dravovio.jfc.tools.xls2appschema.AppschemaChecker;
import jp.dravovio.jfc.tools.xls2appschema.ErrorChecker;
import jp.dravovio.jfc.tools.xls2appschema.MessageListener;
import jp.dravovio.jfc.tools.xls2appschema.MessageResourceManager;
import jp.dravovio.jfc.tools.xls2appschema.ProjectOuterlinkContainer;
import jp.dravovio.jfc.tools.xls2appschema.RearrangeMenuId;
import jp.dravovio.jfc.tools.xls2appschema.Utils;
import jp.dravovio.jfc.tools.xls2appschema.WagbyR6DefElementContainer;
import jp.dravovio.jfc.tools.xls2appschema.XMLFormatter;
import jp.dravovio.jfc.tools.xls2appschema.XMLFormatterFactory;
import jp.dravovio.util.DateTimeUtil;
import jp.dravovio.util.JavaVersion;
import jp.dravovio.util.ResourceManager;
import jp.dravovio.util.ResourceManagerFactory;
import jp.dravovio.util.StringUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.SAXException;

/**
 * WAGBY アプリを構築するクラスです。
 */
public class BuildService {

	/**
	 * Static and initially true, and nothing in this class changes it; while true, convert writes
	 * a normalized appschema.xml into the process working directory before reparsing the project.
	 */
	private static boolean isSaveAppSchemaXmlAsFile = true;

	private static final Log logger = LogFactory.getLog(BuildService.class);
	/** compileService */
	@Autowired
	@Qualifier("CompileService")
	protected CompileService compileService;
	/** wagbyApplicationDatabaseService */
	@Autowired
	@Qualifier("WagbyApplicationDatabaseService")
	protected WagbyApplicationDatabaseService wagbyApplicationDatabaseService;
	/** wagbyApplicationService */
	@Autowired
	@Qualifier("wagbyApplicationService")
	protected WagbyApplicationService wagbyApplicationService;
	/** スコープ MAP */
	@Autowired
	@Qualifier("RequestScopedMap")
	protected HashMap<String, Object> requestScopedMap;
	/** パスコンテキスト */
	@Autowired
	@Qualifier("pathContext")
	protected PathContext pathContext;
	/** UserDefinedItemSettingService */
	@Autowired
	@Qualifier("UserDefinedItemSettingService")
	protected UserDefinedItemSettingService userDefinedItemSettingService;

	/** AppSchemaManager */
	@Autowired
	@Qualifier("AppSchemaManager")
	protected AppSchemaManager appSchemaManager;

	/** copyTemplateJavasrcTask */
	@Autowired
	protected CopyTemplateJavasrcTask copyTemplateJavasrcTask;

	/** レポジトリー記録 */
	@Autowired
	private RepositoryRecorder repositoryRecorder;
	/** エラー記録 */
	@Autowired
	private ErrorRecorder errorRecorder;
	/** コントローラー */
	protected IGeneratorController controller;

	/**
	 * Looks up every user-facing message in this class by key from the "designer" resources, with
	 * optional arguments filled into the message.
	 */
	private ResourceManager rman = ResourceManagerFactory.getInstance("designer");

	/** エラーフラグ */
	private boolean isBuildError;
	/**
	 * Set only through the synchronized changeBuildStatusBuilding and cleared only by
	 * changeBuildStatusEnd; build() never touches it, so callers must bracket build() with these
	 * two calls themselves.
	 */
	private boolean isRunningBuild;

	/**
	 * エラーフラグをリセットします。
	 */
	public void resetBuildError() {
		// Resets both flags together. Utils.fatalFlag is static and is checked by convert after
		// each AppSchemaBuilder, so a value left true would make the next conversion stop after
		// its first builder and return null.
		isBuildError = false;
		Utils.fatalFlag = false;
	}

	/**
	 * ステータスを BUILDING に変更します。
	 */
	public synchronized void changeBuildStatusBuilding() {
		// The check and the set happen under the instance lock, so of two concurrent callers only
		// one gets through; the other gets a BuildException until changeBuildStatusEnd runs.
		if (!isRunningBuild) {
			isRunningBuild = true;
		} else {
			throw new BuildException(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.cant_multiple_build"));
		}
	}
	/**
	 * ステータスをビルド終了に変更します。
	 */
	public synchronized void changeBuildStatusEnd() {
		isRunningBuild = false;
	}
	/**
	 * ビルド中か否かを返します。
	 * @return ビルド中の場合は true。
	 */
	public boolean isRunningBuild() {
		return isRunningBuild;
	}
	/**
	 * ビルド実行者の名前を返します。
	 * @return ビルド実行者
	 */
	public String getBuildUser() {
		return "";
	}
	/**
	 * アプリケーションを生成します。
	 */
	public void build() {

		// Folder creation failures inside init are only logged, so the build continues; checkJava
		// then throws BuildException on an unsuitable JDK before anything is deleted or generated.
		init();
		checkJava();
		// 作業ディレクトリをセット
		JFCAppGenerator.setEnvDir(pathContext.env());
		// プロジェクトIDをセット
		RepositoryManager repman = RepositoryManagerFactory.getInstance();
		// Stores the repository's project id as the web application name in the shared pathContext
		// before the later path lookups in this method.
		pathContext.setWebappname(RepositoryManagerUtil.getProjectId(repman));
		// 変更を検知
		int size = repositoryRecorder.size();
		boolean needsInitHSQLDB = false;
		boolean needsExtractWagbyappjar = false;
		Set<String> modifiedFileSuffixSet = new HashSet<String>();
		Set<String> changedFilesSet = null;
		// srcgen.csv がないとき、フルビルドとする
		boolean isFullBuild = "full".equals(requestScopedMap.get("buildType")) || !new File(pathContext.srcgen(),"srcgen.csv").exists();

		// A full build skips the customize diff. The suffix set therefore starts empty, and
		// filelist.txt is refreshed only after generation (see the full-build branch below).
		boolean isCreateOrDeleteOrModifiedCustomizeFile = isFullBuild ? false : checkCreateOrDeleteCustomizeFile(modifiedFileSuffixSet);

		boolean isGenerated = false;
		// 前回エラーありで、Modelの変化なし の場合はエラーを出す
		if (isBuildError && size == 0 && !isCreateOrDeleteOrModifiedCustomizeFile) {
			// Refuses to rebuild when the previous build failed and no model or customize change
			// has been recorded since; isBuildError is the only memory of that failure, because
			// the finally block empties repositoryRecorder.
			throw new BuildException(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.remainError"));
		}

		// When non-empty, holds the suffixes of the customize files that
		// checkCreateOrDeleteCustomizeFile found created, deleted or newer.
		if (modifiedFileSuffixSet.size() > 0) {
			logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.suffix.customize", new Object[]{modifiedFileSuffixSet}));
		}

		// Generation is entered for a full build, recorded model changes, a first build (recorder
		// never changed) or customize changes; otherwise only jar handling and compile run.
		try {
			// フルビルドの場合、作成/削除されたcustomizeフォルダの差分があった場合、
			// 前回モデルの変更があった場合のみ
			if (isFullBuild || size > 0 || !repositoryRecorder.isChanged() || isCreateOrDeleteOrModifiedCustomizeFile) {


				// isChanged() being false is treated as the first build, which is logged
				// differently and later forces a rebuild of everything.
				if (!repositoryRecorder.isChanged()) {
					logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.firstbuild"));
				} else  {
					if (isCreateOrDeleteOrModifiedCustomizeFile) {
						logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.generate.customize"));
					}
					if (size > 0){
						logger.info(rman.getValue(
								"jp.dravovio.jfc.tools.repository.service.BuildService.generate.change",
								new Object[]{Integer.valueOf(size)}));
					}
				}

				// Removes appschema.xml and the appschema directory from the process working
				// directory, plus the report template directory, so a full build starts without
				// earlier conversion output.
				if (isFullBuild) {
					// appschema.xml を削除
					FileUtils.deleteQuietly(new File("appschema.xml"));
					// appschema ディレクトリを削除
					try {
						// A failure to delete the directory is ignored and the build goes on.
						FileUtils.deleteDirectory(new File("appschema"));
					} catch (IOException e) {
					}
					// 帳票テンプレートのディレクトリを消す
					File reporttemplateDir = new File(pathContext.reporttemplate());
					if (reporttemplateDir.exists()) {
						FileUtils.deleteQuietly(reporttemplateDir);
					}
				}
				// xls2appschema returns null only when a builder raised Utils.fatalFlag, and it
				// throws when ERROR or FATAL was logged; a null result is reported as a request to
				// reload.
				Project project = xls2appschema(isFullBuild);
				if (project == null) {
					throw new BuildException(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.generate.reload"));
				}
				// HSQLDB 以外の場合、JDBC ドライバの jar があることを確認
				checkDatabase(project);
				// Returns false only when this is incremental, the recorder holds no model ids and
				// srcgen.csv already exists; in that case checkGenerateSource below yields an
				// empty set.
				isGenerated = srcgen(project, isFullBuild);

				// After a full build the customize snapshot in filelist.txt is rewritten with
				// current timestamps, so the next incremental build compares against this state;
				// both maps are thrown away.
				if (isFullBuild) {
					Map<String, Long> oldMap = new HashMap<String, Long>();
					Map<String, Long> newMap = new HashMap<String, Long>();
					createFilelist(oldMap, newMap);
				}
				requestScopedMap.put("project", project);
				// Collects the suffix of each file listed in srcgen.csv, as returned by
				// StringUtil.lastToken, into the same set that already holds the customize
				// suffixes.
				changedFilesSet = checkGenerateSource(isGenerated);
				for (String filename : changedFilesSet) {
					if (!isFullBuild) {
						System.out.println("generate "+filename);
					}
					// The suffix strings gathered here are what the "java" test below and
					// compile's "jsp"-only test match against.
					String suffix =StringUtil.lastToken(filename, ".");
					modifiedFileSuffixSet.add(suffix);
				}
				logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.suffix.changed", new Object[]{modifiedFileSuffixSet}));


				// javaファイル変更の時は、wagbyapp.jar を解凍する
				if (modifiedFileSuffixSet.contains("java") || isCreateOrDeleteOrModifiedCustomizeFile) {
					needsExtractWagbyappjar = true;
				}

				// Set whenever generation ran; compile turns it off again when the request map
				// holds no models needing DDL.
				needsInitHSQLDB = true;
				// フルビルドまたは初回ビルドの場合、すべてを再ビルド
				if (isFullBuild || !repositoryRecorder.isChanged()) {
					logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.build_all"));
					// A null suffix set is the signal for compile and compileService that
					// everything is rebuilt; compile's JSP-only test also fails on null.
					modifiedFileSuffixSet = null;
				}
			}

			// Read after checkCreateOrDeleteCustomizeFile and srcgen, so it includes model ids
			// recorded for created or deleted customize files.
			Set<String> modelIdSet = repositoryRecorder.findTargetModelIdSet();

			// WEB-INF/lib/wagbyapp.jar
			File wagbyappjar = new File(pathContext.wagbyappWebInf()+ File.separator+"lib"+File.separator+"wagbyapp.jar");

			// フルビルド
			if (isFullBuild) {
				// On a full build the old jar is removed rather than unpacked, so compile starts
				// without its classes.
				if (wagbyappjar.exists()) {
					FileUtils.deleteQuietly(wagbyappjar);
				}
			// フルビルド以外で wagbyapp.jar があり、解凍が必要な場合
			} else if (wagbyappjar.exists() && needsExtractWagbyappjar) {
				// Unpacks only the entries whose names end with ".class" into WEB-INF/classes,
				// keeping their paths and overwriting same-named files; every other entry is
				// skipped.
				logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.remainwagbyappjar"));
				InputStream fileIn = null;
				ZipArchiveInputStream zipArchiveIn = null;
				String classesdir = pathContext.wagbyappWebInf()+File.separator+"classes";
				try {
					fileIn =new BufferedInputStream(new FileInputStream(wagbyappjar));
					zipArchiveIn = new ZipArchiveInputStream(fileIn);
					ZipArchiveEntry entry = null;
					// getNextZipEntry returns null at the end of the archive, which ends the loop.
					while ( (entry = zipArchiveIn.getNextZipEntry())!=null) {
						String name = entry.getName();
						if (!name.endsWith(".class")) {
							continue;
						}
						File file = new File(classesdir+File.separator+entry.getName());
						// Parent directories are created on demand, and the extracting message is
						// printed once for each directory that did not exist yet.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
							System.out.println("* extracting "+file.getParentFile()+" ...");
						}
						OutputStream fout = new FileOutputStream(file);
						try {
							// Copies the current entry's bytes until that entry ends; the next
							// getNextZipEntry call then moves to the following entry.
							IOUtils.copy(zipArchiveIn, fout);
						} finally {
							fout.close();
						}
					}
				} catch (Exception e){
					System.out.println("[ERROR] "+e.getMessage());
					if (logger.isDebugEnabled())  {
						e.printStackTrace();
					}
					// The jar is kept, and nothing is compiled without its classes.
					throw new BuildException("[ERROR] "+e.getMessage());
				} finally {
					if (zipArchiveIn != null) {
						try {
							zipArchiveIn.close();
						} catch (IOException e1) {
						}
						zipArchiveIn = null;
					}
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (Exception e1) {
						}
						fileIn = null;
					}
				}
				// Reached only after extraction succeeded, because any exception above is rethrown
				// before this line.
				FileUtils.deleteQuietly(wagbyappjar);
			}
			// changedFilesSet is still null when the generation branch was skipped, and the suffix
			// set is null on full or first builds; compile handles both.
			compile(needsInitHSQLDB,modifiedFileSuffixSet,modelIdSet,changedFilesSet,isFullBuild, isGenerated);

			// Reached only when compile returns normally, so both the recorded errors and the
			// failure flag are reset only on success.
			errorRecorder.clear();

			isBuildError = false;



		} catch (BuildException e) {
			// A BuildException already carries a user-facing message, so it is only flagged; any
			// other RuntimeException is also logged with its stack trace before it is rethrown.
			isBuildError = true;
			throw e;
		} catch (RuntimeException re) {
			isBuildError = true;
			logger.error(re.getMessage(), re);
			throw re;
		} finally {
			// Runs on success and on failure alike, so the next build's size counts only the
			// changes made after this attempt.
			repositoryRecorder.clear();
		}
	}

	/**
	 * customize 用のフォルダを作成します。
	 */
	private void init() {
		// Each folder is created only when missing, and an IOException is logged instead of
		// thrown. WEB-INF/lib and tomcat/lib are among these folders, and checkDatabase later
		// requires a jar in tomcat/lib.
		File customizefolder = new File(pathContext.customize());
		if (!customizefolder.exists()) {
			try {
				FileUtils.forceMkdir(customizefolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{customizefolder.getAbsolutePath()} ));
			}
		}

		File resourcefolder = new File(pathContext.customizeResources());
		if (!resourcefolder.exists()) {
			try {
				FileUtils.forceMkdir(resourcefolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{resourcefolder.getAbsolutePath()} ));
			}
		}

		File javafolder = new File(pathContext.customizeJava());
		if (!javafolder.exists()) {
			try {
				FileUtils.forceMkdir(javafolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{javafolder.getAbsolutePath()} ));
			}
		}

		File webappfolder = new File(pathContext.customizeWebapp());
		if (!webappfolder.exists()) {
			try {
				FileUtils.forceMkdir(webappfolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{webappfolder.getAbsolutePath()} ));
			}
		}
		// WEB-INF is built on webappfolder after that folder's own creation attempt; forceMkdir
		// would create a missing parent anyway.
		File webInfFolder = new File(webappfolder, "WEB-INF");
		if (!webInfFolder.exists()) {
			try {
				FileUtils.forceMkdir(webInfFolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{webInfFolder.getAbsolutePath()} ));
			}
		}

		File libFolder = new File(webInfFolder, "lib");
		if (!libFolder.exists()) {
			try {
				FileUtils.forceMkdir(libFolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{libFolder.getAbsolutePath()} ));
			}
		}

		File tomcatfolder = new File(pathContext.customizeTomcat());
		if (!tomcatfolder.exists()) {
			try {
				FileUtils.forceMkdir(tomcatfolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{tomcatfolder.getAbsolutePath()} ));
			}
		}

		File tomcatLibFolder = new File(tomcatfolder, "lib");
		if (!tomcatLibFolder.exists()) {
			try {
				FileUtils.forceMkdir(tomcatLibFolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{tomcatLibFolder.getAbsolutePath()} ));
			}
		}
	}

	/**
	 * Java 環境を確認します。
	 */
	protected void checkJava() {
		// The environment details are logged first, so they appear in the log even when one of the
		// following checks throws.
		displayJavaInfomation();
		checkJavaCompiler();
		checkJavaCompatibility();
	}

	/**
	 * Java 環境情報を表示します。
	 */
	protected void displayJavaInfomation() {
		Properties props = System.getProperties();
		logger.info("java version \"" + props.getProperty("java.version") + "\"");
		logger.info(props.getProperty("java.runtime.name") + " (build " + props.getProperty("java.runtime.version") + ")");
		logger.info(props.getProperty("java.vm.name") + " (build " + props.getProperty("java.vm.version") + ", " + props.getProperty("java.vm.info") + ")");
		logger.info("Using JAVA_HOME: " + System.getenv("JAVA_HOME"));
	}

	/**
	 * JavaCompiler を確認します。
	 * @throws BuildException Java環境が整っていない場合
	 */
	protected void checkJavaCompiler() {
		// getSystemJavaCompiler returns null on a runtime without a compiler, and the build cannot
		// compile there.
		JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();
		if (javaCompiler == null) {
			String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.java.mismatch");
			logger.error(message);
			throw new BuildException(message);
		}
		// The JDK must list RELEASE_8 among its supported source versions; otherwise it is
		// rejected as too old.
		if (!javaCompiler.getSourceVersions().contains(SourceVersion.RELEASE_8)) {
			String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.java.version.too_old");
			logger.error(message);
			throw new BuildException(message);
		}
	}

	/**
	 * プロジェクトで使用されている Java のバージョンと現在の Java のバージョンとの整合性を確認します。
	 * @throws BuildException 現在の Java が旧バージョンの場合
	 */
	protected void checkJavaCompatibility() {
		// Compares the project's configured javac source level with the running JDK; a blank
		// setting skips all checks.
		RepositoryManager repman = RepositoryManagerFactory.getInstance();
		String javaSourceVersion = RepositoryManagerUtil.getProjectEnvironmentJavacSource(repman);
		if (StringUtils.isBlank(javaSourceVersion)) {
			return;
		}
		// A source level that SystemUtils.getJavaVersion cannot parse (a null result) fails the
		// build at once.
		JavaVersion javaSourceVersionObj = SystemUtils.getJavaVersion(javaSourceVersion);
		if (javaSourceVersionObj == null) {
			String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.java.version.mismatch", new Object[]{javaSourceVersion});
			logger.error(message);
			throw new BuildException(message);
		}
		// Rejects a runtime older than the project source level, for example source "11" on a Java
		// 8 runtime; removeStart turns a specification version "1.8" into "8" for the message.
		if (!SystemUtils.isJavaVersionAtLeast(javaSourceVersionObj)) {
			String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.java.version.mismatch2", new Object[]{javaSourceVersion, StringUtils.removeStart(System.getProperty("java.specification.version"), "1.")});
			logger.error(message);
			throw new BuildException(message);
		}
		// On a runtime of 9 or later, a project source level below 9 is also rejected; for example
		// source "8" on Java 11 passes the previous check but fails here.
		if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9) && !javaSourceVersionObj.atLeast(JavaVersion.JAVA_9)) {
			String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.java.version.mismatch3", new Object[]{javaSourceVersion, StringUtils.removeStart(System.getProperty("java.specification.version"), "1.")});
			logger.error(message);
			throw new BuildException(message);
		}
	}

	/**
	 * RDBチェックメソッド
	 *
	 * @param project
	 */
	private void checkDatabase(Project project) {
		// For any database other than HSQLDB, customize/tomcat/lib must exist and hold at least
		// one file ending in ".jar"; a missing folder, an empty or unreadable listing (null) and a
		// folder without jars all give the same message.
		if (!DbTypeManager.isHSQLDB(project.getEnvironment())) {
			File tomcatlibfolder = new File(pathContext.customizeTomcat()+File.separator+"lib");
			if (!tomcatlibfolder.exists()) {
				String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.database.nojarfile");
				logger.error(message);
				throw new BuildException(message);
			}
			File[] files = tomcatlibfolder.listFiles();
			if (files == null || files.length == 0) {
				String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.database.nojarfile");
				logger.error(message);
				throw new BuildException(message);
			}
			// Stops at the first jar found; whether it is a JDBC driver is not checked.
			boolean isExistJarfile = false;
			for (File file : files) {
				if (file.getName().endsWith(".jar")) {
					isExistJarfile = true;
					break;
				}
			}
			if (!isExistJarfile) {
				String message = rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.database.nojarfile");
				logger.error(message);
				throw new BuildException(message);
			}
		} else {
			// HSQLDBの場合はjarファイルのチェックを行わない
		}
	}

	/** 行区切文字列 */
	private static final String CR = System.getProperty("line.separator");

	/**
	 * customize フォルダ内にファイルの作成・削除がされたかどうかを調査します。 <br>
	 * また、ファイルのタイムスタンプが変更された場合は変更されたと見なします。
	 * @param modifiedFileSuffixSet 変更されたファイルの拡張子セット
	 * @return 作成あるいは削除されたファイルがある場合は true, それ以外の場合は false。
	 */
	private boolean checkCreateOrDeleteCustomizeFile(Set<String> modifiedFileSuffixSet) {
		// Diffs the previous customize snapshot against the current tree. createFilelist also
		// rewrites the snapshot, so each change is reported by only one incremental build.
		Map<String, Long> oldMap = new HashMap<String, Long>();
		Map<String, Long> newMap = new HashMap<String, Long>();
		createFilelist(oldMap, newMap);
		List<String> createFileList = new ArrayList<String>();
		List<String> deleteFileList = new ArrayList<String>();
		// 足りないファイル
		for (String nfilename : newMap.keySet()) {
			// A path missing from the old snapshot counts as created, for example a new customize
			// JSP, and its suffix is recorded.
			if (!oldMap.keySet().contains(nfilename)) {
				createFileList.add(nfilename);
				modifiedFileSuffixSet.add(StringUtil.lastToken(nfilename, "."));
			}
		}
		// 余計なファイル
		for (String ofilename : oldMap.keySet()) {
			if (!newMap.keySet().contains(ofilename)) {
				deleteFileList.add(ofilename);
				modifiedFileSuffixSet.add(StringUtil.lastToken(ofilename, "."));
			}
		}
		// タイムスタンプ古い
		boolean isChanged = false;
		// Modification-time comparison covers only files present in both snapshots; a strictly
		// newer time marks a change.
		for (String ofilename : oldMap.keySet()) {
			// Files under the workflow-definitions folder are exempt from the time comparison
			// only; their creation or deletion is still detected above.
			if (ofilename.indexOf("customize"+File.separator+"webapp"+File.separator+"WEB-INF"+File.separator+"workflow-definitions"+File.separator) > 0) {
				continue;// workflow-definitions で、タイムスタンプ更新でフルビルドしない
			}
			// Entries whose time in filelist.txt could not be parsed were stored as 0, so any
			// existing file with that path counts as newer.
			long oldLastModified = oldMap.get(ofilename);
			if (newMap.containsKey(ofilename)) {
				long newLastModified = newMap.get(ofilename);
				if (oldLastModified < newLastModified) {
					modifiedFileSuffixSet.add(StringUtil.lastToken(ofilename, "."));
					isChanged = true;
				}
			}
		}


		// Created files take priority: when both lists are non-empty, only the created files'
		// models are recorded, and the method returns before the deleted list is looked at.
		if (createFileList.size() > 0) {
			for (String filename: createFileList) {
				String modelId = getProperModelIdFromFilename(filename);
				if (StringUtils.isNotBlank(modelId)) {
					repositoryRecorder.addTargetModelId(modelId, "createCustomize");
				}
			}
			logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.addfiles", new Object[]{createFileList}));
			return true;
		} else if (deleteFileList.size() > 0) {
			// Each deleted file's parent directory name is recorded as a model id under
			// "deleteCustomize", using the same rule as for created files.
			for (String filename: deleteFileList) {
				String modelId = getProperModelIdFromFilename(filename);

				if (StringUtils.isNotBlank(modelId)) {
					repositoryRecorder.addTargetModelId(modelId, "deleteCustomize");
				}
			}
			logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.removefiles", new Object[]{deleteFileList}));
			return true;
		}

		return isChanged;

	}

	/**
	 * oldMap に前回作成時のファイルリストを格納します。<br>
	 * newMap に現在のファイルリストを格納します。
	 *
	 * @param oldMap 古い情報
	 * @param newMap 新しい情報
	 */
	private void createFilelist(Map<String, Long> oldMap, Map<String, Long> newMap) {
		// Keeps filelist.txt as one "absolutePath lastModified" line per file, reading the old
		// lines into oldMap before the file is overwritten with the current tree.
		File workfolder = new File(pathContext.customizeFolderInfo());
		if (!workfolder.exists()) {
			try {
				FileUtils.forceMkdir(workfolder);
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.createfolder", new Object[]{workfolder.getAbsolutePath()} ));
			}
		}
		// The whole customize tree is scanned recursively; filelist.txt is skipped by name
		// wherever it lies, together with editor backups ending in "~" or ".bak".
		File customize = new File(pathContext.customize());
		File history = new File(pathContext.customizeFilelist());

		try {
			if (history.exists()) {
				List<String> contents = FileUtils.readLines(history, "utf-8");
				for (String s : contents) {
					// The time follows the last space; the path before it may hold spaces.
					int ptr = s.lastIndexOf(" ");
					// Splits at the last space, so "/a/my file.jsp 1700" yields the path "/a/my
					// file.jsp" and the time 1700.
					String filename = s.substring(0, ptr);
					if (filename.endsWith("~") || filename.endsWith(".bak")) {
						continue;
					}
					String lastmodified = s.substring(ptr+1);
					// NumberUtils.toLong returns 0 for text it cannot parse, which makes such an
					// entry look older than any real file.
					oldMap.put(filename, NumberUtils.toLong(lastmodified));
				}
			}
			StringBuilder sb = new StringBuilder();
			// A null extension array selects every file, and true makes the listing recursive.
			Collection<File> colls = FileUtils.listFiles(customize, null, true); // all files
			for (File file : colls) {

				String filename = file.getName();
				long lastmodified = file.lastModified();
				if (filename.equals("filelist.txt")) {
					continue;
				}
				if (filename.endsWith("~") || filename.endsWith(".bak")) {
					continue;
				}

				// Keys are absolute paths, so the snapshot matches between runs only while the
				// customize folder stays at the same location.
				filename =file.getAbsolutePath();
				newMap.put(filename, lastmodified);
				sb.append(filename+" "+file.lastModified()+CR);
			}
			// On an IOException only an error is logged; the maps may then be partly filled and
			// the snapshot is left unwritten.
			FileUtils.writeStringToFile(history, sb.toString(), "utf-8");
		} catch (IOException e) {
			logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.error.readfile", new Object[]{history.getAbsolutePath()}));
		}
	}

	/**
	 * ファイル名からモデルIDを取得します。
	 * @param name ファイル名
	 * @return 指定されたファイル名のモデル名を返します。
	 */
	private String getProperModelIdFromFilename(String name) {

		// Returns the name of the file's parent directory, for example
		// "/x/customize/java/customer/Foo.java" gives "customer"; a name with a separator only at
		// index 0, or with none, gives null.
		if(StringUtils.isBlank(name)) {
			return null;
		}
		int ptr = name.lastIndexOf(File.separator);
		if (ptr > 0 ) {
			name = name.substring(0, ptr);
			ptr = name.lastIndexOf(File.separator);
			if (ptr > 0 ) {
				return name.substring(ptr+1);
			}
		}
		return null;
	}

	/**
	 * ソース生成してファイルに変更があったか否かを調査します。 <br>
	 * 変更があった場合は fileSet に ファイルのリスト（ファイルパス）が返ります。
	 * @return ファイルに変更がない場合は empty の LinkedHashSet。
	 */
	private Set<String> checkGenerateSource(boolean isGenerated) {
		// Reads srcgen.csv and returns the second comma-separated field of each line, skipping
		// lines that begin with "keep" and lines with fewer than two fields; insertion order is
		// kept and duplicates collapse.
		Set<String> fileSet = new LinkedHashSet<String>();

		if (!isGenerated) {
			return fileSet; // 変更ファイルなし
		}

		File srcgencsv = new File(pathContext.srcgen(), "srcgen.csv");
		if (srcgencsv.exists()) {
			try {
				List<String> contents = FileUtils.readLines(srcgencsv, "utf-8");

				for (String line : contents) {
					// For example a line "keep,/a/Foo.java" is skipped, while "x,/a/Foo.java" adds
					// "/a/Foo.java".
					if (line.startsWith("keep")) {
						continue;
					}
					String[] tokens = StringUtil.split(line, ",");
					String filename = tokens.length > 1 ? tokens[1]: null;
					if (filename != null) {
						fileSet.add(filename);
					}
				}
			} catch (IOException e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.fail.srcgencsv", new Object[]{srcgencsv.getAbsolutePath()}), e);
			}
		} else {
			logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.notfound.srcgencsv", new Object[]{srcgencsv.getAbsolutePath()}));
		}
		return fileSet;
	}

	/**
	 * ソースを生成する前に appschema に変換します。
	 * @param isFullBuild すべてのファイルをビルドする場合は true
	 */
	protected Project xls2appschema(boolean isFullBuild) {
		// Captures everything logged to the root logger during convert with the pattern "[%p]
		// %m%n", so each captured line begins with its level in brackets and can be matched below.
		StringWriter writer = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("[%p] %m%n"), writer);
		LogManager.getRootLogger().addAppender(appender);
		LogManager.getRootLogger().setAdditivity(false);
		try {
			Project project = convert(isFullBuild);
			String logString = writer.toString();
			// Any ERROR or FATAL line aborts the build even when convert returned a project,
			// including the messageListener errors that convert logs itself; the exception text
			// also keeps WARN lines.
			if (logString.contains("[FATAL]") || logString.contains("[ERROR]")) {
				String message = logfilter(logString);
				throw new BuildException(message);
			}
			return project;
		} finally {
			// The appender is removed and additivity restored even when convert throws, so later
			// builds do not capture into a stale writer.
			LogManager.getRootLogger().removeAppender(appender);
			LogManager.getRootLogger().setAdditivity(true);
		}
	}

	/**
	 * ログ出力から FATAL, ERROR, WARN のログを抽出します。
	 * @param logString ログ
	 * @return フィルタしたログ
	 */
	private String logfilter(String logString) {
		// Keeps only lines beginning with "[FATAL]", "[ERROR]" or "[WARN]", each followed by the
		// layout's line separator, for use as the BuildException message.
		StringBuilder message = new StringBuilder();
		for (String line : StringUtils.split(logString, Layout.LINE_SEP)) {
			if (StringUtils.startsWith(line, "[FATAL]")
					|| StringUtils.startsWith(line, "[ERROR]")
					|| StringUtils.startsWith(line, "[WARN]")) {
				message.append(line).append(Layout.LINE_SEP);
			}
		}
		return message.toString();
	}

	/**
	 * 生成ソースをコンパイルし、必要に応じて HSQLDB を再作成します。
	 *
	 * @param needsInitHSQLDB DB再作成必要なとき
	 * @param modifiedFileSuffixSet ファイル種類
	 * @param modelIdSet モデルIDセット
	 * @param isFullBuild すべてのファイルをビルドする場合は true
	 */
	protected void compile(boolean needsInitHSQLDB, Set<String> modifiedFileSuffixSet,
			Set<String>modelIdSet, Set<String> changedFilesSet, boolean isFullBuild, boolean isGenerated) {
		// Works out which stored models changed, exports the HSQLDB data first when needed,
		// compiles through compileService, and then decides whether the database is dropped and
		// recreated.
		RepositoryManager repman = RepositoryManagerFactory.getInstance();
		boolean isHsqldb =RepositoryManagerUtil.isHsqldb(repman);
		boolean isActive = wagbyApplicationService.isActive();
		boolean isJspOnly= false;
		// 変更が JSP のみかどうか
		if (modifiedFileSuffixSet != null && modifiedFileSuffixSet.size() == 1 && modifiedFileSuffixSet.contains("jsp")) {
			// Reached only when the suffix set is exactly {"jsp"}; a null set (full or first
			// build) is never JSP-only.
			isJspOnly = true;
		}
		// 生成コントローラーを取得
		controller = GeneratorControllerFile.getInstance(pathContext.srcgen(), Charsets.UTF8.name());
		// ソースが生成されなかった場合
		if (!isGenerated) {
			// When nothing was generated this run, the controller is cleared before its modified
			// and deleted compilation file lists are read below.
			controller.clear();
		}
		Set<String> changedStoreModelIdSet = new HashSet<String>();
		// Model ids from the controller's modified and deleted files, together with those from
		// changed .hbm.xml files, make up changedStoreModelIdSet.
		String[] modifiedCompilationFiles = controller.getModifiedCompilationFiles();
		String[] deletedCompilationFiles = controller.getDeletedCompilationFiles();
		if (modifiedCompilationFiles != null) {
			setChangedStoreModelIdSet(changedStoreModelIdSet,modifiedCompilationFiles);// 対象modelIdのセットの設定
		}
		if (deletedCompilationFiles != null) {
			setChangedStoreModelIdSet(changedStoreModelIdSet,deletedCompilationFiles);// 対象modelIdのセットの設定
		}
		// .hbm.xml の変更からモデルIDを追加
		addChangedStoreModelIdSet(changedStoreModelIdSet, changedFilesSet);
		// 変更対象のidセットを設定
		requestScopedMap.put("changedStoreModelIdSet", changedStoreModelIdSet);

		// web.xml, init, subjectpolicy.xml, .hbm.xml の変更時は DB を強制的に再作成する
		boolean forceInitHSQLDB = false;
		// A web.xml file, or a path starting with the separator plus "init", forces re-creation
		// and ends the scan; subjectpolicy.xml and .hbm.xml files also force it, but scanning
		// continues.
		if (changedFilesSet != null) {
			for (String filename : changedFilesSet) {
				// For example "/x/Customer.hbm.xml" sets the flag and the loop goes on, while
				// "/x/WEB-INF/web.xml" sets it and breaks.
				if (!filename.endsWith("web.xml") && !filename.startsWith(File.separator+"init")) {
					if (filename.endsWith("subjectpolicy.xml")
							|| filename.endsWith(".hbm.xml")) {
						forceInitHSQLDB = true;
					}
					continue;
				}
				forceInitHSQLDB = true;
				break;
			}
		}
		// Once an export has happened, the database is always recreated at the end of this method,
		// so the exported data can be loaded again.
		boolean doExport = false;
		// HSQLDB でアプリ停止中かつ data ディレクトリがある場合、差分ビルド前にデータをエクスポートする
		if (isHsqldb && needsInitHSQLDB && !isActive) {
			// Export needs an HSQLDB project, the generation branch having run, the application
			// stopped, an existing data directory and an incremental build; && binds tighter than
			// ||, so the inner test reads (not JSP-only and some store model changed) or forced.
			File datadir = new File(pathContext.wagbyappWebInf()+"/data/");
			if (datadir.exists()) {
				if (!isJspOnly && changedStoreModelIdSet.size()>0 || forceInitHSQLDB) {
					if (!isFullBuild) {
						wagbyApplicationDatabaseService.exportdb();
						doExport = true;
					}
				}
			}
		}
		// 初回ビルド or フルビルド
		if (isFullBuild || !wagbyApplicationService.wagbyappDirExists()) {
			// A full build, or a missing application directory, re-initializes the application
			// before compiling.
			wagbyApplicationService.initializeWagbyapp();
		}

		compileService.compile(modifiedFileSuffixSet, modelIdSet, isFullBuild);

		// Adds the context.xml JarScanner block on full builds; it runs after
		// compileService.compile.
		changeSettings(isFullBuild);

		// DDL 作成対象のモデルがない場合は DB を再作成しない
		String[] changedModelId = (String[]) requestScopedMap.get("createDDLmodel");

		// The "createDDLmodel" entry is read only after compileService.compile; when it is null or
		// empty, no model needs DDL and the database is not recreated unless data was exported.
		if (changedModelId == null || changedModelId.length ==0) {
			needsInitHSQLDB = false;
		}

		// HSQLDB を再作成する
		if (isHsqldb && needsInitHSQLDB && !isActive && !isJspOnly || doExport) {
			// With && binding tighter than ||, this runs for HSQLDB, generation having run, a
			// stopped app and not JSP-only, or whenever an export happened; afterwards
			// "isDbInitialized" is set to true.
			wagbyApplicationDatabaseService.dropdb();
			wagbyApplicationDatabaseService.initdb();
			requestScopedMap.put("isDbInitialized", true);
		}
	}

	/**
	 * 変更したファイルに対応するモデルIDを設定します。
	 *
	 * @param changedStoreModelIdSet チェック用対象のモデルIDセット
	 * @param targetCompilationFiles　コンパイル対象のファイルセット
	 */
	private void setChangedStoreModelIdSet(Set<String> changedStoreModelIdSet,
			String[] targetCompilationFiles) {
		// Takes the directory just below "/model/", after separators are normalized to "/"; for
		// example ".../model/customer/Customer.java" gives "customer".
		for (String targetCompilationFile : targetCompilationFiles) {
			String s = targetCompilationFile.replace(File.separator, "/");
			if (s.indexOf("/model/") > 0) {
				String tmp = s.substring(s.indexOf("/model/")+"/model/".length());
				String mid = tmp.substring(0,tmp.lastIndexOf("/"));
				// Model ids with any of the listed suffixes are left out, so only the remaining
				// ids are treated as changed store models.
				if (!mid.endsWith("_p") && !mid.endsWith("_c")
						&& !mid.endsWith("_cp") && !mid.endsWith("_l")
						&& !mid.endsWith("_lp")&& !mid.endsWith("_t")
						&& !mid.endsWith("_tp")) {
					changedStoreModelIdSet.add(mid);
				}
			}
		}
	}

	/**
	 * マッピングファイル(.hbm.xml)のチェックのための情報追加
	 *
	 * @param changedStoreModelIdSet チェック用対象のモデルIDセット
	 * @param changedFilesSet 変更ファイル群
	 */
	private void addChangedStoreModelIdSet(
			Set<String> changedStoreModelIdSet,
			Set<String> changedFilesSet) {
		// changedFilesSet is null when build skipped the generation branch, and then nothing is
		// added.
		if (changedStoreModelIdSet == null|| changedFilesSet==null) {
			return;
		}
		for (String s : changedFilesSet) {
			if (s.endsWith(".hbm.xml") ) {
				// Strips ".hbm.xml" from the end. For example, ".../Customer.hbm.xml" becomes
				// ".../Customer", and "Customer" is added as the model id.
				String tmp = s.substring(0, s.length()-".hbm.xml".length());
				// The name after the last separator becomes the model id; a path whose only
				// separator sits at index 0 adds nothing.
				int ptr = tmp.lastIndexOf(File.separator);
				if (ptr > 0) {
					String mid = tmp.substring(ptr+1);
					changedStoreModelIdSet.add(mid);
				}
			}
		}
	}

	/**
	 * build/work/srcgen を生成します。
	 *
	 * @param project プロジェクト
	 * @param isFullBuild すべてのファイルをビルドする場合は true
	 * @return srcgen を実行に場合は true。
	 */
	protected boolean srcgen(Project project, boolean isFullBuild) {
		// フルビルド以外で modelId 数が 0 の場合は実行しない
		if (!isFullBuild && repositoryRecorder.size() == 0) {
			// Generation is skipped only when, in addition, srcgen.csv exists; without it,
			// generation runs even with no recorded changes.
			File srcgencsv = new File(pathContext.srcgen()+File.separator+"srcgen.csv");
			if (srcgencsv.exists()) {
				return false;
			}
		}
		if (isFullBuild) {
			// work フォルダを temp に退避する
			File work = new File(pathContext.work());
			if(work.exists() && work.isDirectory()){
				// On a full build the whole work directory is moved into the temp folder under a
				// time-stamped name, so generation starts from an empty work tree; a failed move
				// aborts the build.
				File moveTo = new File(pathContext.temp(), "work."+DateTimeUtil.getStringWithFormat(new Date(), "yyyyMMddHH24mmss"));
				try {
					FileUtils.moveDirectory(work, moveTo);
				} catch (IOException e) {
					throw new BuildException("Failed to move "+ pathContext.work() + " directory.");
				}
			}
		}

		// Template Java sources are copied for the project before the generator runs.
		copyTemplateJavasrcTask.execute(project);

		// The target ids are logged for every build, but they limit generation only on incremental
		// builds.
		Set<String> targetModelIdSet = repositoryRecorder.findTargetModelIdSet();
		if (targetModelIdSet.size() > 0) {
			logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.srcgen.targetmodel", new Object[]{targetModelIdSet}));
		}

		// The same log capture as in xls2appschema is used, so ERROR or FATAL output from
		// generation aborts the build with the filtered lines.
		StringWriter writer = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("[%p] %m%n"), writer);
		LogManager.getRootLogger().addAppender(appender);
		LogManager.getRootLogger().setAdditivity(false);
		try {
			// The generator's state is reset before each run.
			JFCAppGenerator.reset();

			// Sets the private static basedir of TemplateExcelReportGenerator through reflection
			// to devhome/work/report/ before the generator is created.
			ReflectionUtils.setPrivateStaticField(TemplateExcelReportGenerator.class, "basedir", pathContext.devhome()+"/work/report/");

			JFCAppGenerator process = new JFCAppGenerator(project);
			process.setBasedir(pathContext.work()+"/srcgen/");
			// A null target set means every model, as on a full build; otherwise only the recorded
			// model ids are generated, and SourceWriter.close receives the same set.
			process.generate(null, isFullBuild ? null : targetModelIdSet);
			SourceWriter.close(isFullBuild ? null : targetModelIdSet);
			// Stores the generator's expiration message in the request map.
			requestScopedMap.put("expirationDateMessage", process.expirationLogMessage());
			String logString = writer.toString();
			if (logString.contains("[FATAL]") || logString.contains("[ERROR]")) {
				String message = logfilter(logString);
				throw new BuildException(message);
			}
		} finally {
			LogManager.getRootLogger().removeAppender(appender);
			LogManager.getRootLogger().setAdditivity(true);
		}
		return true;
	}

	/**
	 *
	 * Excel 定義とユーザー定義の値から appschema のプロジェクトを生成します。<br>
	 *
	 * @param isFullBuild すべてのファイルをビルドする場合は true
	 */
	protected Project convert(boolean isFullBuild) {

		// Builds udRuleMap, which maps each user-defined item setting id to a map from repository
		// key to repository value; the key is the text before the first ':', so "a:b" becomes "a".
		TreeMap<String, TreeMap<String, Set<String>>> udMap = userDefinedItemSettingService.getUserDefinedItemSetModelitems();

		Map<String, Map<String, String>> udRuleMap = new HashMap<String, Map<String, String>>();

		// The rule map is filled only when the user-defined item set is non-empty, and setUserRule
		// is called under the same condition below.
		if (udMap != null && udMap.size() > 0) {
			UserDefinedItemSettingHeader[] headers = userDefinedItemSettingService.getUserDefinedItemSettingHeaders();
			for (UserDefinedItemSettingHeader header: headers) {
				UserDefinedItemSetting userDefinedItemSetting = userDefinedItemSettingService.getUserDefinedItemSetting(header.getId());
				Map<String, String> rules = new HashMap<String, String>();
				Map<Integer, Map<String, String>> items = userDefinedItemSetting.getUserDefinedItems();
				for (Map<String, String> values : items.values()) {
					// When several items share a key prefix, the later one in iteration order
					// overwrites the earlier one.
					String key =  StringUtils.substringBefore(values.get("model/userDefinedItem/@repositoryKey"), ":");
					String value= values.get("model/userDefinedItem/@repositoryValue");
					rules.put(key, value);
				}
				udRuleMap.put(header.getMap().get("id"), rules);
			}
		}


		// The DTD path is turned into a file URI and used later as the DOCTYPE system id when the
		// project is reparsed from text.
		IAppschemaFactory factory = AppschemaFactory.getFactory();
		String appschemaDtdPath = new File(pathContext.env() + "appschema.dtd").toURI().toString();
		Project project = null;

		// フルビルド以外の場合、前回持っていた appSchema を使用できる
		if (!isFullBuild) {
			// An incremental build reuses the project stored by the last successful conversion and
			// skips all spreadsheet parsing.
			project = appSchemaManager.getRefinedProject();
			if (project != null) {
				logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.reuse"));
				return project;
			}
		}

		Set<String> targetModelIdSet = repositoryRecorder.findTargetModelIdSet();

		// ビルドエラーで appSchemaManager にプロジェクトが存在しない場合はファイルから取得
		if (!isFullBuild && targetModelIdSet.size() == 0) {
			// When no model ids are recorded, the project is read from appschema.xml in the
			// working directory instead; a missing file or a parse failure falls through to a
			// fresh conversion.
			if (project == null) {
				try {
					File f = new File("appschema.xml");
					if (f.exists()) {
						project = factory.createProject(new File("appschema.xml"));
					}
				} catch (IOException | SAXException | ParserConfigurationException e) {
				}
				if (project != null) {
					logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.reuse"));
					return project;
				}
			}
		}

		if (project == null) {
			project = factory.createProject(factory.createRContext());
		}
		logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.init"));

		// A new Spring context is created from applicationContext.xml on every conversion; the
		// static initProcessFlag fields are cleared through reflection so that init runs again on
		// this build's data.
		AppSchemaGenerator.reset();
		ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		AppSchemaGenerator gen = context.getBean("appschemaGenerator", AppSchemaGenerator.class);
		XLSParser xlsParser4ProjectFilter = context.getBean("xlsParser4ProjectFilter", XLSParser.class);
		// customize/resources からプロジェクトフィルタ定義を読み込む
		gen.readProjectFilterDefinition(pathContext.customizeResources(), xlsParser4ProjectFilter);
		WagbyR6DefElementContainer container = context.getBean("elementContainer", WagbyR6DefElementContainer.class);

		// いったんコンテナ内クラスの変数の初期化フラグをfalseにしてから、コンテナの初期化する
		// ユーザー定義の場合は各パラメーター値を格納する
		ReflectionUtils.setPrivateStaticField(container.getClass(), "initProcessFlag", false);
		// container.init() runs only after the reflective flag reset just above; user rules and
		// the customize directory are set on the container after init and before
		// MessageResourceManager.load reads from it.
		container.init();
		if (udMap != null && udMap.size() > 0) {
			container.setUserRule(udMap, udRuleMap);
		}

		container.setCustomizeDirectory(pathContext.customize());

		MessageResourceManager.load(container);

		// ProjectOuterlinkContainer を初期化し直す
		ProjectOuterlinkContainer pcontainer = context.getBean(ProjectOuterlinkContainer.class);
		// The outer-link container gets the same flag reset and re-initialization.
		ReflectionUtils.setPrivateStaticField(pcontainer.getClass(), "initProcessFlag", false);
		pcontainer.init();
		// The error checkers, builders and appschema checkers are private fields of the generator,
		// read by reflection and run in that order: error checkers, builders, then appschema
		// checkers.
		ErrorChecker[] errorCheckers = ReflectionUtils.getPrivateField(gen, "errorCheckers_");
		for (ErrorChecker checker : errorCheckers) {
			checker.check();
		}
		MessageListener messageListener = context.getBean("messageListener", MessageListener.class);
		// 警告メッセージを出力
		outputWarn(messageListener);
		// エラーメッセージを出力
		outputError(messageListener);

		// Each builder fills the same Project in turn; after each one, a raised Utils.fatalFlag
		// ends the conversion with null.
		List<AppSchemaBuilder> appschemaBuilderList = ReflectionUtils.getPrivateField(gen, "appschemaBuilderList_");
		for (AppSchemaBuilder part : appschemaBuilderList) {
			logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.part", part.getClass().getName()));
			part.process(project);
			if (Utils.fatalFlag) {
				return null;
			}
		}
		// The appschema checkers run on the fully built project, and menu ids are rearranged
		// afterwards.
		AppschemaChecker[] appschemaCheckers = ReflectionUtils.getPrivateField(gen, "appschemaCheckers_");
		for (AppschemaChecker checker : appschemaCheckers) {
			checker.check(project);
		}
		logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.menu"));
		// Warnings and errors are written out a second time after the builders and checkers have
		// run.
		new RearrangeMenuId(project).process();
		outputWarn(messageListener);
		outputError(messageListener);

		Project newProject = null;
		// A failure to save appschema.xml is logged at ERROR level; because this runs under
		// xls2appschema's log capture, that line turns into a BuildException afterwards.
		if (isSaveAppSchemaXmlAsFile) {
			try {
				logger.info(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.save"));
				XMLFormatter formatter = XMLFormatterFactory.create("normalize", "appschema.xml", Charsets.UTF8.name());
				formatter.format(project);
			} catch (Exception e) {
				logger.error(rman.getValue("jp.dravovio.jfc.tools.repository.service.BuildService.x2aj.fail.save"), e);
			}
		}

		// プロジェクトを文字列から再読込みする
		try {
			// Reparses the project from its own XML text under a DOCTYPE that points to
			// appschema.dtd; any parse failure becomes an IllegalStateException, which build()
			// flags as an error.
			newProject = factory.createProject(new StringReader("<!DOCTYPE project SYSTEM \"" + appschemaDtdPath + "\">" + project.toString()), factory.createRContext());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}

		// Collects the menu titles that contain "\n" from the original project, keyed by action
		// id, and puts them back on the matching actions of the reparsed project.
		Map<String, String> replaceMenutitleMap = new HashMap<String, String>();

		// 改行を含むメニュータイトルを再読込み後のプロジェクトに戻す
		for (IProjectChoice ipc : project.getContent()) {
			if (ipc instanceof Action) {
				Action action = (Action) ipc;
				String menutitle = action.getMenutitle();
				if (menutitle != null && menutitle.indexOf("\n") >= 0) {
					replaceMenutitleMap.put(action.getId(), menutitle);
				}
			}
		}
		// Actions are matched by id only; an action id missing from the reparsed project is
		// skipped.
		if (replaceMenutitleMap.size() > 0) {
			for (IProjectChoice ipc : newProject.getContent()) {
				if (ipc instanceof Action) {
					Action action = (Action) ipc;
					String id = action.getId();
					if (replaceMenutitleMap.containsKey(id)) {
						action.setMenutitle(replaceMenutitleMap.get(id));

					}
				}
			}
		}
		// Only the reparsed project is stored; the next incremental build returns it directly from
		// convert.
		appSchemaManager.setProject(newProject);
		return newProject;
	}

	/**
	 *
	 * フルビルド時に META-INF/context.xml へ JarScanner の設定を追加します。
	 */
	private void changeSettings(boolean isFullBuild) {
		// Acts only on full builds: it inserts a JarScanner block before each line that starts
		// with "</Context>" at column zero in META-INF/context.xml, next to WEB-INF.
		if (!isFullBuild) {
			return;
		}
		// TLD をスキャンする jar の一覧
		ResourceManager buildRman = ResourceManagerFactory.getInstance("build");
		// Uses the "jarIncludingTld" value from the "build" resources when it is not blank, and
		// otherwise the built-in default jar list.
		String filelist = buildRman != null ? buildRman.getValue("jarIncludingTld"): null;
		if (StringUtils.isBlank(filelist)) {
			filelist = "j_jfc.jar,taglibs-standard-impl.jar,taglibs-standard-jstlel.jar,spring-webmvc.jar,tiles-jsp.jar";
		}


		// When context.xml does not exist, nothing is written.
		File contextxml = new File(pathContext.wagbyappWebInf()+File.separator+".."+File.separator+"META-INF"+File.separator+"context.xml");
		if (contextxml.exists()) {
			List<String> newLines = new ArrayList<String>();
			try {
				List<String> lines = FileUtils.readLines(contextxml, "utf-8");
				for (String line : lines) {
					// A "</Context>" line that is indented does not match, and then no block is
					// inserted.
					if (line.startsWith("</Context>")) {
						newLines.add("  <JarScanner>");
						newLines.add("    <JarScanFilter");
						newLines.add("        tldSkip=\"*.jar\"");
						newLines.add("        tldScan=\"${tomcat.util.scan.StandardJarScanFilter.jarsToScan},"+filelist+"\"/>");
						newLines.add("  </JarScanner>");
					}
					newLines.add(line);
				}
				// The file is rewritten in full; a write failure is only logged.
				FileUtils.writeLines(contextxml, "utf-8", newLines);
			} catch (IOException e) {
				logger.error("Error in writing META-INF/context.xml,"+e.getMessage());
			}
		}

	}

	/**
	 * 警告メッセージを出力します。
	 *
	 * @param messageListener メッセージを収集するリスナー
	 */
	private void outputWarn(MessageListener messageListener) {
		// Each warning is logged at WARN level; under xls2appschema's capture, those lines end up
		// in the exception text only when some error also occurs.
		if (messageListener.sizeWarn() > 0) {
			String[] warnmsgs = messageListener.getWarnMessagesAsString();
			for (String msg : warnmsgs) {
				logger.warn(msg);
			}
		}
	}

	/**
	 * エラーメッセージを出力します。
	 *
	 * @param messageListener メッセージを収集するリスナー
	 */
	private void outputError(MessageListener messageListener) {
		// Each collected error is logged at ERROR level, and inside xls2appschema's capture that
		// alone makes the conversion fail.
		if (messageListener.sizeError() > 0) {
			String[] errmsgs = messageListener.getErrorMessagesAsString();
			for (String msg : errmsgs) {
				logger.error(msg);
			}
		}
	}
}
