/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.dravovio.csv2xml.DefaultCSVHandler;
import jp.dravovio.csv2xml.XLSParser;

import org.apache.log4j.Logger;

/**
 * 定義の変換です。検査と組み立ての処理は Spring の設定 (applicationContext.xml) で与えます。
 */
public class AppSchemaGenerator {

	private static final Logger logger = Logger.getLogger(AppSchemaGenerator.class);

	private ErrorChecker[] errorCheckers_ = new ErrorChecker[0];
	private List<AppSchemaBuilder> appschemaBuilderList_ = new ArrayList<AppSchemaBuilder>();
	private AppschemaChecker[] appschemaCheckers_ = new AppschemaChecker[0];

	/** プロジェクトフィルタ定義（ブックの各行のセルの値） */
	private final List<List<String>> projectFilterDefinition = new ArrayList<List<String>>();

	/**
	 * 変換の状態を初期化します。
	 */
	public static void reset() {
		Utils.fatalFlag = false;
	}

	public void setErrorCheckers(final ErrorChecker[] errorCheckers) {
		this.errorCheckers_ = errorCheckers;
	}

	public void setAppschemaBuilders(final List<AppSchemaBuilder> builders) {
		this.appschemaBuilderList_ = builders;
	}

	public void setAppschemaCheckers(final AppschemaChecker[] checkers) {
		this.appschemaCheckers_ = checkers;
	}

	/**
	 * ディレクトリの Excel ブック (*.xls) をプロジェクトフィルタ定義として読み込みます。
	 */
	public void readProjectFilterDefinition(final String dir, final XLSParser parser) {
		projectFilterDefinition.clear();
		final File[] books = new File(dir).listFiles((d, name) -> name.toLowerCase().endsWith(".xls"));
		if (books == null) {
			return;
		}
		parser.setCSVContentHandler(new DefaultCSVHandler() {
			private final StringBuilder cell = new StringBuilder();

			@Override
			public void beginRow(final int row) {
				projectFilterDefinition.add(new ArrayList<String>());
			}

			@Override
			public void beginColumn(final int column) {
				cell.setLength(0);
			}

			@Override
			public void characters(final char[] ch, final int start, final int length) {
				cell.append(ch, start, length);
			}

			@Override
			public void endColumn(final int column) {
				projectFilterDefinition.get(projectFilterDefinition.size() - 1).add(cell.toString());
			}
		});
		for (final File book : books) {
			try {
				parser.parse(book);
			} catch (IOException e) {
				logger.error("failed to read " + book + ": " + e.getMessage(), e);
			}
		}
		logger.debug("project filter rows: " + projectFilterDefinition.size());
	}
}
