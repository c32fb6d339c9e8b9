package jp.dravovio.jfc.gen.appschema;

/**
 * プロジェクトの直下の要素（model, action）です。
 */
public interface IProjectChoice {
}
