/*
 * Starts the Spring context from buildService.xml, marks the request map for a full build when
 * asked, and runs one build between the building and end status calls. A BuildException prints
 * only its message and leads to exit status 1; any other exception propagates.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.util.Arrays;
import java.util.HashMap;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * プロジェクトのアプリケーションを一回ビルドします。引数 "full" でフルビルドです。<br>
 * プロジェクトのフォルダはシステムプロパティ project.dir（指定が無い場合は作業ディレクトリ）です。
 */
public class BuildMain {

	@SuppressWarnings("unchecked")
	public static void main(final String[] args) {
		int status = 0;
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("buildService.xml")) {
			final BuildService service = context.getBean(BuildService.class);
			if (Arrays.asList(args).contains("full")) {
				context.getBean("RequestScopedMap", HashMap.class).put("buildType", "full");
			}
			service.changeBuildStatusBuilding();
			try {
				service.build();
			} catch (BuildException e) {
				System.err.println(e.getMessage());
				status = 1;
			} finally {
				service.changeBuildStatusEnd();
			}
		}
		if (status != 0) {
			// The exit comes after try-with-resources has closed the context, so the beans are
			// shut down first.
			System.exit(status);
		}
	}
}
