/*
 * Checks a condition set on a DOM element and stops the run by throwing an IOException when it
 * fails. The constructor reads value1, value2, cond, data-type and the element's own text once.
 * Each process call puts the current parameters into both values and compares them, as integers or
 * as strings. The error message is built from the element's text and also gets parameter
 * substitution before it is thrown.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.util.Map;

import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * アサートチェック用のプロセス(Assertタグ)
 */
public class AssertProcess implements Process {
	protected static Logger logger = Logger.getLogger(AssertProcess.class);
	/**
	 * Equal and Notequal are stored in cond, and Number and Text in datatype; the two pairs reuse
	 * the values 0 and 1, so each constant must only be compared with its own field.
	 */
	private static final int Equal = 0;
	private static final int Notequal = 1;
	private static final int Number = 0;
	private static final int Text = 1;

	private String value1;
	private String value2;
	private int cond; //Equal or Notequal
	private int datatype; //Number or Text
	private String errormsg;

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{value1=" + value1 + ",value2="
				+ value2 + ",cond=" + cond + ",datatype=" + datatype
				+ ",errormsg=" + errormsg + "}";
	}

	/**
	 * 設定情報に従ってAssertProcessを生成します。
	 *@param elem Processの設定情報のDOM要素
	 *@exception IllegalStateException 設定内容が正しくない場合に発生 
	 */
	public AssertProcess(Element elem) throws IllegalStateException {
		loadConfig(elem);
	}

	/**
	 * Processの設定情報を読み込みます。
	 *
	 *@param elem Processの設定情報のDOM要素
	 *@exception IllegalStateException 設定内容が正しくない場合に発生 
	 */
	private void loadConfig(Element elem) throws IllegalStateException {
		// value1
		value1 = elem.getAttribute("value1");

		// value2
		value2 = elem.getAttribute("value2");

		// cond
		String s = elem.getAttribute("cond");
		// cond is required: a missing attribute reads as "", which matches neither value and
		// throws.
		if (s.equals("equal")) {
			cond = Equal;
		} else if (s.equals("notequal")) {
			cond = Notequal;
		} else {
			throw new IllegalStateException("attribute cond is illegal");
		}

		// datatype 
		s = elem.getAttribute("data-type");
		// A missing data-type defaults to text comparison.
		if (s.equals("") || s.equals("text")) {
			datatype = Text;
		} else if (s.equals("number")) {
			datatype = Number;
		} else {
			throw new IllegalStateException("attribute data-type is illegal");
		}

		// errormessage
		StringBuffer buf = new StringBuffer();
		// Only direct TEXT_NODE children are joined, so text inside nested elements or CDATA
		// sections is not part of the message.
		Node node = elem.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				buf.append(node.getNodeValue());
			}
			node = node.getNextSibling();
		}
		errormsg = buf.toString();
	}

	/**
	 * アサートプロセスの実行
	 *
	 *@param params 置換パラメータのマップ
	 *@return 実行結果ステータス
	 *@exception IOException アサートエラーが発生した場合に発生
	 */
	@Override
	public boolean process(Map params) throws IOException {
		// Replace variables
		String value1 = ReplaceProcessor.replaceString(this.value1, params);
		// Substitution happens on every call, so one configured assert can check different values
		// on each run.
		String value2 = ReplaceProcessor.replaceString(this.value2, params);

		boolean error = false;

		if (datatype == Number) {
			try {
				// In number mode, a value that is not an int, such as "1.0" or "abc", counts as a
				// failure through the catch below, whatever cond is.
				int v1 = Integer.parseInt(value1);
				int v2 = Integer.parseInt(value2);
				if (cond == Equal) {
					if (v1 != v2) {
						error = true;
					}
				} else if (cond == Notequal) {
					if (v1 == v2) {
						error = true;
					}
				}
			} catch (NumberFormatException e) {
				error = true;
			}
		} else if (datatype == Text) {
			if (cond == Equal) {
				// Text comparison is exact and case-sensitive, so "A" and "a" are not equal.
				if (!value1.equals(value2)) {
					error = true;
				}
			} else if (cond == Notequal) {
				if (value1.equals(value2)) {
					error = true;
				}
			}
		}
		if (error) {
			// The message only gets parameter substitution when the check fails.
			String errormsg = ReplaceProcessor.replaceString(this.errormsg,
					params);
			throw new IOException(errormsg);
		}
		return true;
	}
}
