/*
 * Stand-in for the application runner of the host program: no servlet container runs the
 * generated application here, so isActive() is always false. The application folder is real.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 生成したアプリケーション（Bean "wagbyApplicationService"）です。
 * アプリケーションのフォルダは pathContext Bean の wagbyappWebInf() の親です。
 */
public class WagbyApplicationService {

	private final Object pathContext;

	/**
	 * @param pathContext wagbyappWebInf() を持つ pathContext Bean
	 */
	public WagbyApplicationService(final Object pathContext) {
		this.pathContext = pathContext;
	}

	private File webInf() {
		try {
			return new File((String) pathContext.getClass().getMethod("wagbyappWebInf").invoke(pathContext));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return アプリケーションが実行中であれば true（この代替では常に false） */
	public boolean isActive() {
		return false;
	}

	public boolean wagbyappDirExists() {
		return webInf().getParentFile().isDirectory();
	}

	/**
	 * アプリケーションのフォルダ（WEB-INF/lib、WEB-INF/classes、META-INF/context.xml）を用意します。
	 */
	public void initializeWagbyapp() {
		final File webInf = webInf();
		new File(webInf, "lib").mkdirs();
		new File(webInf, "classes").mkdirs();
		final File context = new File(webInf.getParentFile(), "META-INF/context.xml");
		context.getParentFile().mkdirs();
		try {
			Files.write(context.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n</Context>\n"
					.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
