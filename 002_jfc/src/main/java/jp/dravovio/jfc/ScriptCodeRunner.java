/*
 * Runs an optional per-model JavaScript hook: it locates a script by model ID and class name,
 * evaluates it in a fresh engine, and calls the named function with the parameter map and the
 * ActionParameter. The return value becomes a message string; failures are logged and returned as
 * a message instead of thrown.
 */
package jp.dravovio.jfc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * モデルのスクリプト（JavaScript）を実行します。<br>
 * スクリプトは Webアプリケーションの /WEB-INF/script/モデルID/クラス名.js にあり、
 * フック名の関数を (param, p) で呼び出して、返された文字列をメッセージとします。
 * スクリプトの読み込みには、リクエスト属性 ScriptFileResourceLoaderRequestName のリソースローダを使用します。
 */
public class ScriptCodeRunner {

	private static final Logger logger = Logger.getLogger(ScriptCodeRunner.class);

	private final String modelId;

	public ScriptCodeRunner(final String modelId) {
		this.modelId = modelId;
	}

	/**
	 * @return スクリプトが返したメッセージ。スクリプトまたは関数が無い場合は null。スクリプトの失敗はそのメッセージ
	 */
	public String processWithRootScript(final String className, final String hookPointName,
			final Map<String, Object> param, final ActionParameter p) {
		// The resource loader must already be on the request as an attribute; the script path is
		// resolved through it.
		final ResourceLoader loader = (ResourceLoader) p.request
				.getAttribute(IActionParameter.ScriptFileResourceLoaderRequestName);
		final Resource script = loader.getResource("/WEB-INF/script/" + modelId + "/" + className + ".js");
		if (!script.exists()) {
			return null;
		}
		// A new engine per call means no script state carries over between calls.
		final ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
		try (InputStream in = script.getInputStream(); Reader reader = new InputStreamReader(in, "UTF-8")) {
			engine.eval(reader);
			// Checking the global binding first lets a script omit hooks it does not define
			// without raising NoSuchMethodException.
			if (engine.get(hookPointName) == null) {
				return null;
			}
			final Object result = ((Invocable) engine).invokeFunction(hookPointName, param, p);
			return result == null ? null : result.toString();
		} catch (IOException e) {
			logger.error("failed to read " + script, e);
			return e.toString();
		} catch (Exception e) {
			logger.error("failed to run " + script + " " + hookPointName, e);
			return e.getMessage();
		}
	}
}
