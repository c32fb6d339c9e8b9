/*
 * Wraps a model element together with the project that owns it. The project reference lets
 * AppSchemaUtil resolve the mainmodel id of a derived model. The item and key getters build new
 * wrappers over the current children on each call.
 */
package jp.dravovio.jfc.gen.appschema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * モデル（要素 model）です。属性 id、workflow、mainmodel（派生元のモデルID）と
 * 子要素 modelitem、primaryKey を持ちます。主キーが複数あれば複合キーです。
 */
public class Model extends AppschemaElement implements IProjectChoice {

    /**
     * Fixed at construction and used to look up the main model by id.
     */
    private final Project project;

    Model(final Element element, final Project project) {
        super(element);
        this.project = project;
    }

    public String getId() {
        return attribute("id");
    }

    public boolean getWorkflow() {
        // False when the attribute is absent.
        return booleanAttribute("workflow");
    }

    /** 派生元のモデルID。無い場合は null */
    public String getMainmodel() {
        return attribute("mainmodel");
    }

    /** このモデルが属するプロジェクト */
    public Project getProject() {
        return project;
    }

    public Modelitem[] getModelitem() {
        final List<Modelitem> list = new ArrayList<Modelitem>();
        for (final Element e : children("modelitem")) {
            list.add(new Modelitem(e));
        }
        return list.toArray(new Modelitem[list.size()]);
    }

    /**
     * Returns an empty array when there are no keys. More than one key makes a composite key.
     */
    public PrimaryKey[] getPrimaryKey() {
        final List<PrimaryKey> list = new ArrayList<PrimaryKey>();
        for (final Element e : children("primaryKey")) {
            list.add(new PrimaryKey(e));
        }
        return list.toArray(new PrimaryKey[list.size()]);
    }
}
