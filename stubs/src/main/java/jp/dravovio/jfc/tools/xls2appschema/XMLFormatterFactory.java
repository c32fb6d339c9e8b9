/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

/**
 * XMLFormatter を作成します。この代替の形式は "normalize" だけです。
 */
public class XMLFormatterFactory {

	public static XMLFormatter create(final String kind, final String fileName, final String encoding) {
		if (!"normalize".equals(kind)) {
			throw new IllegalArgumentException("unknown format " + kind);
		}
		return new XMLFormatter(fileName, encoding);
	}
}
