/*
 * Builds the project's folder paths as strings from one root that is fixed at construction. Every
 * path method joins its parts with File.separator. wagbyappWebInf also needs setWebappname first;
 * without it the path contains the text null.
 */
package jp.dravovio.jfc.tools.repository.dto;

import java.io.File;

/**
 * プロジェクトのフォルダのパスです。全てのパスはルートフォルダ（システムプロパティ project.dir、
 * 指定が無い場合は作業ディレクトリ）から決まります。
 * <pre>
 * ルート/repository/        定義（project.properties、appschema.xml）
 * ルート/env/               環境
 * ルート/customize/         カスタマイズ（resources、java、webapp、tomcat、info/filelist.txt）
 * ルート/work/              作業（srcgen、report、reporttemplate）
 * ルート/temp/              一時（フルビルドで以前の work を移す）
 * ルート/アプリケーション名/      生成したアプリケーション（WEB-INF、META-INF）
 * </pre>
 */
public class PathContext {

	/** ルートフォルダを指定するシステムプロパティです。 */
	public static final String ROOT_PROPERTY = "project.dir";

	/**
	 * Captured once, so a later change to project.dir does not move an existing PathContext, while
	 * rootDirectory reads the property again on every call.
	 */
	private final String root;

	private String webappname;

	public PathContext() {
		this.root = rootDirectory().getAbsolutePath();
	}

	/**
	 * @return ルートフォルダ
	 */
	public static File rootDirectory() {
		// Made absolute and then normalised, so "." or "a/../b" become a plain absolute path;
		// nothing checks that the folder exists.
		return new File(System.getProperty(ROOT_PROPERTY, ".")).getAbsoluteFile().toPath().normalize().toFile();
	}

	public void setWebappname(final String webappname) {
		this.webappname = webappname;
	}

	public String devhome() {
		return root;
	}

	/** 末尾は区切り文字です。 */
	public String env() {
		// Unlike the other paths this one ends with the separator, so callers can append a file
		// name to it directly.
		return root + File.separator + "env" + File.separator;
	}

	public String work() {
		return root + File.separator + "work";
	}

	public String srcgen() {
		return work() + File.separator + "srcgen";
	}

	public String temp() {
		return root + File.separator + "temp";
	}

	public String reporttemplate() {
		return work() + File.separator + "reporttemplate";
	}

	public String customize() {
		return root + File.separator + "customize";
	}

	public String customizeResources() {
		return customize() + File.separator + "resources";
	}

	public String customizeJava() {
		return customize() + File.separator + "java";
	}

	public String customizeWebapp() {
		return customize() + File.separator + "webapp";
	}

	public String customizeTomcat() {
		return customize() + File.separator + "tomcat";
	}

	public String customizeFolderInfo() {
		return customize() + File.separator + "info";
	}

	public String customizeFilelist() {
		return customizeFolderInfo() + File.separator + "filelist.txt";
	}

	public String wagbyappWebInf() {
		return root + File.separator + webappname + File.separator + "WEB-INF";
	}
}
