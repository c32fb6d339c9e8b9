/*
 * Static lookups over the application schema wrappers. getModel scans the project's top-level
 * elements for a model with a given id. getMainModel and the primary key lookup use it to resolve
 * a derived model's mainmodel reference, and getModelitem scans one model's items by name. Every
 * lookup returns null when nothing matches.
 */
package jp.dravovio.jfc.gen;

import jp.dravovio.jfc.gen.appschema.IProjectChoice;
import jp.dravovio.jfc.gen.appschema.Model;
import jp.dravovio.jfc.gen.appschema.Modelitem;
import jp.dravovio.jfc.gen.appschema.PrimaryKey;
import jp.dravovio.jfc.gen.appschema.Project;

/**
 * アプリケーションスキーマのユーティリティです。
 */
public class AppSchemaUtil {

    protected AppSchemaUtil() {
    }

    /**
     * @return モデル。無い場合は null
     */
    public static Model getModel(final Project project, final String idref) {
        // Actions share this list with models, so each entry is type-checked first. The first
        // model in document order with an equal id wins.
        for (final IProjectChoice ipc : project.getContent()) {
            if (ipc instanceof Model && ((Model) ipc).getId().equals(idref)) {
                return (Model) ipc;
            }
        }
        return null;
    }

    /**
     * @return メインモデル（派生モデルの場合は派生元、それ以外はモデル自身）。派生元が無い場合は null
     */
    public static Model getMainModel(final Model model) {
        if (model.getMainmodel() == null) {
            return model;
        }
        // Resolves one level only: a mainmodel id that names no model yields null, not the derived
        // model itself.
        return getModel(model.getProject(), model.getMainmodel());
    }

    /**
     * @return 主キー（複合キーの場合は複数）。モデルに主キーが無い場合は派生元の主キー。どちらにも無い場合は null
     */
    public static PrimaryKey[] getPrimaryKeyConsideringCompositeKey(final Model model, final Project project) {
        PrimaryKey[] keys = model.getPrimaryKey();
        // The main model's keys are used only when this model declares none. If the main model
        // cannot be found, the empty array is kept.
        if (keys.length == 0 && model.getMainmodel() != null) {
            final Model main = getModel(project, model.getMainmodel());
            keys = (main == null) ? keys : main.getPrimaryKey();
        }
        // An empty result is turned into null, so callers test for null rather than length. More
        // than one key means a composite key.
        return keys.length == 0 ? null : keys;
    }

    public static String createFullPrimaryKeyName(final PrimaryKey pkey) {
        return pkey.getName();
    }

    /**
     * @return モデル項目。無い場合は null
     */
    public static Modelitem getModelitem(final String name, final Model model) {
        for (final Modelitem item : model.getModelitem()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
