/*
 * Stand-in for the application generator of the host program, which is not available: for each
 * model in scope it writes a Java class and its Hibernate mapping, and for each screen of those
 * models the page that JspGenerator writes; all of them are recorded through SourceWriter.
 */
package jp.dravovio.jfc.gen;

import java.io.IOException;
import java.util.Set;

import jp.dravovio.jfc.gen.appschema.Action;
import jp.dravovio.jfc.gen.appschema.IProjectChoice;
import jp.dravovio.jfc.gen.appschema.Model;
import jp.dravovio.jfc.gen.appschema.Modelitem;
import jp.dravovio.jfc.gen.appschema.PrimaryKey;
import jp.dravovio.jfc.gen.appschema.Project;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * アプリケーションのソースを生成します。（代替）<br>
 * モデル x について /src/model/x/X.java と /src/model/x/x.hbm.xml を、その画面について /webapp/ファイル名 を、
 * モデルの画面の文言（JFCAppResourceGenerator が集めたもの）を /src/model/x/resources.properties（UTF-8）に生成します。
 */
public class JFCAppGenerator {

	private static final Logger logger = Logger.getLogger(JFCAppGenerator.class);

	private static String envDir;

	private final Project project;

	private String basedir;

	public JFCAppGenerator(final Project project) {
		this.project = project;
	}

	/** 作業（環境）ディレクトリを設定します。 */
	public static void setEnvDir(final String dir) {
		envDir = dir;
	}

	/** 生成の状態を初期化します。（この代替は生成の間に状態を持ちません） */
	public static void reset() {
	}

	public void setBasedir(final String basedir) {
		this.basedir = basedir;
	}

	/**
	 * @param option 未使用
	 * @param targetModelIds 生成するモデルID。null は全てのモデル
	 */
	public void generate(final Object option, final Set<String> targetModelIds) {
		SourceWriter.open(basedir);
		try {
			for (final IProjectChoice c : project.getContent()) {
				if (c instanceof Model && inScope(((Model) c).getId(), targetModelIds)) {
					final Model model = (Model) c;
					final String dir = "/src/model/" + model.getId() + "/";
					SourceWriter.write(dir + StringUtils.capitalize(model.getId()) + ".java", javaSource(model), model.getId());
					SourceWriter.write(dir + model.getId() + ".hbm.xml", mapping(model), model.getId());
				} else if (c instanceof Action && inScope(((Action) c).getIdref(), targetModelIds)) {
					final JspGenerator jspgen = new JspGenerator(project, (Action) c);
					SourceWriter.write("/webapp/" + jspgen.getFilename(), jspgen.createContent(), ((Action) c).getIdref());
				}
			}
			for (final IProjectChoice c : project.getContent()) {
				if (c instanceof Model && inScope(((Model) c).getId(), targetModelIds)) {
					final String id = ((Model) c).getId();
					final StringBuilder texts = new StringBuilder();
					for (final java.util.Map.Entry<String, String> e : JFCAppResourceGenerator.getResources().entrySet()) {
						if (e.getKey().startsWith(id + ".")) {
							texts.append(e.getKey()).append('=').append(e.getValue()).append('\n');
						}
					}
					SourceWriter.write("/src/model/" + id + "/resources.properties", texts.toString(), id);
				}
			}
		} catch (IOException e) {
			logger.error("failed to write the sources: " + e.getMessage(), e);
		}
	}

	private static boolean inScope(final String modelId, final Set<String> targetModelIds) {
		return targetModelIds == null || targetModelIds.contains(modelId);
	}

	private static String javaType(final Modelitem item) {
		if ("number".equals(item.getType())) {
			return "java.math.BigDecimal";
		} else if ("masterref".equals(item.getType()) || "storeref".equals(item.getType())) {
			return "java.util.List<Integer>";
		}
		return "String";
	}

	private static String javaSource(final Model model) {
		final String name = StringUtils.capitalize(model.getId());
		final StringBuilder sb = new StringBuilder();
		sb.append("package model.").append(model.getId()).append(";\n\n");
		sb.append("public class ").append(name).append(" implements java.io.Serializable {\n");
		final StringBuilder copy = new StringBuilder();
		for (final Modelitem item : model.getModelitem()) {
			sb.append("    public ").append(javaType(item)).append(' ').append(item.getName()).append(";\n");
			copy.append("        this.").append(item.getName()).append(" = o.").append(item.getName()).append(";\n");
		}
		sb.append("\n    public ").append(name).append("() {\n    }\n\n");
		sb.append("    public ").append(name).append('(').append(name).append(" o) {\n").append(copy).append("    }\n}\n");
		return sb.toString();
	}

	private static String mapping(final Model model) {
		final StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hibernate-mapping>\n");
		sb.append("  <class name=\"model.").append(model.getId()).append('.').append(StringUtils.capitalize(model.getId()))
				.append("\" table=\"").append(model.getId()).append("\">\n");
		for (final PrimaryKey key : model.getPrimaryKey()) {
			sb.append("    <id name=\"").append(key.getName()).append("\"/>\n");
		}
		for (final Modelitem item : model.getModelitem()) {
			sb.append("    <property name=\"").append(item.getName()).append("\" type=\"")
					.append(item.getType() == null ? "string" : item.getType()).append("\"/>\n");
		}
		sb.append("  </class>\n</hibernate-mapping>\n");
		return sb.toString();
	}

	/**
	 * @return 使用期限のメッセージ。この代替はライセンス情報を持たないので null
	 */
	public Object expirationLogMessage() {
		return null;
	}
}
