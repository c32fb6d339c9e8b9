/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

/**
 * プロジェクトの外部リンクのコンテナです。この代替では外部リンクを持ちません。
 */
public class ProjectOuterlinkContainer {

	private static boolean initProcessFlag = false;

	/**
	 * 初期化します。（初期化フラグが false の間だけ行い、フラグを true にします）
	 */
	public void init() {
		initProcessFlag = true;
	}
}
