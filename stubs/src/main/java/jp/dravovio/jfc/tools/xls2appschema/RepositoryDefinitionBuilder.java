/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.File;

import jp.dravovio.jfc.gen.appschema.AppschemaFactory;
import jp.dravovio.jfc.gen.appschema.Project;

/**
 * リポジトリの定義 (repository/appschema.xml) をプロジェクトに読み込みます。
 * 読み込めない場合は致命的な問題 (Utils.fatalFlag) とします。
 */
public class RepositoryDefinitionBuilder implements AppSchemaBuilder {

	private final WagbyR6DefElementContainer container;
	private final MessageListener listener;

	public RepositoryDefinitionBuilder(final WagbyR6DefElementContainer container, final MessageListener listener) {
		this.container = container;
		this.listener = listener;
	}

	@Override
	public void process(final Project project) {
		final File definition = container.getDefinitionFile();
		try {
			project.importProject(AppschemaFactory.getFactory().createProject(definition));
		} catch (Exception e) {
			listener.error(MessageResourceManager.getMessage("definition.unreadable", definition, e.getMessage()));
			Utils.fatalFlag = true;
		}
	}
}
