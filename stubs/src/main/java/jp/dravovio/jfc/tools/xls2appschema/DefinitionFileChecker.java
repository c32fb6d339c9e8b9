/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.File;

/**
 * リポジトリに定義 (appschema.xml) があることを検査します。
 */
public class DefinitionFileChecker implements ErrorChecker {

	private final WagbyR6DefElementContainer container;
	private final MessageListener listener;

	public DefinitionFileChecker(final WagbyR6DefElementContainer container, final MessageListener listener) {
		this.container = container;
		this.listener = listener;
	}

	@Override
	public void check() {
		final File definition = container.getDefinitionFile();
		if (!definition.isFile()) {
			listener.error(MessageResourceManager.getMessage("definition.notfound", definition));
		}
	}
}
