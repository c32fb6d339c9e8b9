/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.util.HashSet;
import java.util.Set;

import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.IProjectChoice;
import jp.dravovio.jfc.gen.appschema.Model;
import jp.dravovio.jfc.gen.appschema.Project;

/**
 * 画面が指すモデルが定義にあることを検査します。
 */
public class ActionModelChecker implements AppschemaChecker {

	private final MessageListener listener;

	public ActionModelChecker(final MessageListener listener) {
		this.listener = listener;
	}

	@Override
	public void check(final Project project) {
		final Set<String> models = new HashSet<String>();
		for (final IProjectChoice c : project.getContent()) {
			if (c instanceof Model) {
				models.add(((Model) c).getId());
			}
		}
		for (final IProjectChoice c : project.getContent()) {
			if (c instanceof Action && !models.contains(((Action) c).getIdref())) {
				listener.error(MessageResourceManager.getMessage("action.nomodel", ((Action) c).getId(), ((Action) c).getIdref()));
			}
		}
	}
}
