package jp.dravovio.jfc.core.util;

/**
 * モデルユーティリティです。
 *
 */
public class ModelUtils {

	/**
	 * 本クラスの使用はstaticメソッドで提供していますので、外部用途でnewすることはありません。
	 */
	protected ModelUtils() {}

	/**
	 * モデルIDを取得します。<br>
	 * <br>
	 * 例：jp.dravovio.jfc.model.modelid.Xxxx を指定した場合、modelid<br>
	 * <br>
	 * @param clazz モデルIDを取得したいクラス
	 * @return モデルID
	 */
	public static String getModelId(final Class<?> clazz) {
		// For class a.b.modelid.Xxxx the package is "a.b.modelid", so the result is "modelid".
		// Only the last package segment is used.
		return StringUtils.substringAfterLast(ClassUtils.getPackageName(clazz), ".");
	}

}
