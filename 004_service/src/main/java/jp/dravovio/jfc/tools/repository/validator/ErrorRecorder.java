/*
 * Holds validation error strings in a list that is only touched through synchronized methods.
 */
package jp.dravovio.jfc.tools.repository.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * 定義の検証エラーの記録です。（記録するのはホストの検証です）ビルドが成功すると消去されます。
 */
public class ErrorRecorder {

	private final List<String> errors = new ArrayList<String>();

	public synchronized void clear() {
		errors.clear();
	}
}
