/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import jp.dravovio.jfc.gen.appschema.Project;

/**
 * プロジェクトを XML ファイルに書き込みます。
 */
public class XMLFormatter {

	private final String fileName;
	private final String encoding;

	XMLFormatter(final String fileName, final String encoding) {
		this.fileName = fileName;
		this.encoding = encoding;
	}

	public void format(final Project project) throws IOException {
		final Charset charset = Charset.forName(encoding);
		final String xml = "<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>\n" + project + "\n";
		Files.write(new File(fileName).toPath(), xml.getBytes(charset));
	}
}
