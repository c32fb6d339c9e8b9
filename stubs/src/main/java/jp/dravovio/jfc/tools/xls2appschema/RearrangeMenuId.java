/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import jp.dravovio.jfc.gen.appschema.Project;

/**
 * メニューIDの並べ替えです。この代替では定義の順のままとします。
 */
public class RearrangeMenuId {

	public RearrangeMenuId(final Project project) {
	}

	public void process() {
	}
}
