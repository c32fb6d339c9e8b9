package jp.dravovio.jfc.gen.appschema;

/**
 * 画面（presentation）に置くパネルです。
 */
public interface IPanelChoice {
}
