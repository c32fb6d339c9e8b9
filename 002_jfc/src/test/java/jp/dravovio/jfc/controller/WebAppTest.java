/*
 * Starts the application's own Spring contexts from src/main/webapp on a mock servlet context and
 * drives them with MockMvc. One MockMvc runs behind the session and security filters, and the
 * other calls the dispatcher directly. Static state is set up once for all tests: both contexts, a
 * temporary system log seeded with lines, and a log4j appender writing to that same file. The
 * tests cover log analysis by day and by hour with role checks, downloads of files whose paths are
 * held in the session, and copying a logon into another session alias.
 */
package jp.dravovio.jfc.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The web parts through the application's own Spring configuration (src/main/webapp/WEB-INF).
 */
class WebAppTest {

	/**
	 * Root context from applicationContext.xml; it also supplies the two filter beans.
	 */
	static XmlWebApplicationContext root;
	static XmlWebApplicationContext dispatcher;
	/**
	 * Goes through the session and security filters, so logon and role checks apply.
	 */
	static MockMvc app;
	/**
	 * Calls the dispatcher without filters, for requests that need no logon.
	 */
	static MockMvc mvcOnly;
	static File log;

	@BeforeAll
	static void start() throws Exception {
		MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		root = new XmlWebApplicationContext();
		root.setServletContext(sc);
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		// The root is refreshed and registered under the standard attribute before the dispatcher
		// starts, because the dispatcher takes it as its parent and web code finds it through that
		// attribute.
		root.refresh();
		sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		dispatcher = new XmlWebApplicationContext();
		dispatcher.setServletContext(sc);
		dispatcher.setParent(root);
		dispatcher.setConfigLocation("/WEB-INF/dispatcher-servlet.xml");
		dispatcher.refresh();
		// The session repository filter comes first, so the security chain works on the
		// session-backed request.
		app = MockMvcBuilders.webAppContextSetup(dispatcher)
				.addFilters(root.getBean("springSessionRepositoryFilter", Filter.class),
						root.getBean("springSecurityFilterChain", Filter.class))
				.build();
		mvcOnly = MockMvcBuilders.webAppContextSetup(dispatcher).build();

		// Each seeded line starts with a date in SystemlogManager.DATE_FORMAT, except the garbage
		// line; the 2026-04-03 line falls after the period queried below.
		log = File.createTempFile("system", ".log");
		Files.write(log.toPath(), ("2026-03-30 09:00:00 INFO  L - [JFC-00001] (a) logon\n"
				+ "2026-03-31 09:30:00 INFO  L - [JFC-00001] (b) logon\n"
				+ "2026-03-31 23:59:59 INFO  L - [JFC-00001] (c) logon\n"
				+ "2026-03-31 10:00:00 INFO  L - [JFC-00019] (c) logoff\n"
				+ "2026-04-03 09:00:00 INFO  L - [JFC-00001] (d) after the period\n"
				+ "garbage JFC-00001\n").getBytes(StandardCharsets.UTF_8));
		// Uses the same date pattern and appends to the seeded file, so messages the application
		// logs during the tests can be read back.
		FileAppender f = new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n"), log.getPath());
		f.setName("F");
		Logger.getRootLogger().addAppender(f);
	}

	@AfterAll
	static void stop() {
		// Removing the appender by name undoes the change to the global root logger.
		Logger.getRootLogger().removeAppender("F");
		dispatcher.close();
		root.close();
	}

	/**
	 * Midnight in the default time zone; clear() drops the current time, and Calendar months are
	 * zero-based, so day(2026, 3, 30) is 30 March.
	 */
	static Date day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d);
		return c.getTime();
	}

	/**
	 * Logs on through the form with the password equal to the user name; the returned SESSION
	 * cookie carries the logon to later requests.
	 */
	static Cookie login(String user) throws Exception {
		MvcResult r = app.perform(post("/login").param("username", user).param("password", user))
				.andExpect(status().is3xxRedirection()).andReturn();
		return r.getResponse().getCookie("SESSION");
	}

	@Test
	void analyticsLogForAdministratorsOnly() throws Exception {
		Cookie admin = login("admin");
		// Four days from 3/30 to 4/2, the end given with slashes. JFC-00001 lines: (a) counts on
		// 3/30, (b) and (c) on 3/31 (23:59:59 still counts), while (d) and the undated line are
		// left out, so [1,2,0,0].
		app.perform(get("/analyticsLog.do").cookie(admin).param("analyticsRange", "Month")
				.param("from_day", "2026-03-30").param("to_day", "2026/04/02"))
				.andExpect(status().isOk())
				.andExpect(forwardedUrl("/system/analyticsLog.jsp"))
				.andExpect(request().attribute("logdata", "[1,2,0,0]"))
				.andExpect(request().attribute("logdatalabels", "[\"3/30\",\"3/31\",\"4/1\",\"4/2\"]"))
				.andExpect(request().attribute("__jfc_title", "アクセスログ分析"));
		// the dates are remembered for the next request
		app.perform(get("/analyticsLog.do").cookie(admin).param("analyticsRange", "24Hour").param("logcode", "JFC-00019"))
				.andExpect(request().attribute("_from_day", day(2026, 3, 30)))
				.andExpect(request().attribute("logdata", "[0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0]"));
		// With 24Hour, the single JFC-00019 line at 10:00 lands in slot 10 of 24, using the dates
		// kept from the previous request.
		String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The analysis itself is logged through log4j into the same file, naming the log code by
		// its label and the range.
		assertTrue(written.contains("[JFC-00601] (admin) アクセスログを分析しました。(ログ: ログオフ 範囲: 24Hour)"), written);
		// an end before the start counts no day
		app.perform(get("/analyticsLog.do").cookie(admin).param("analyticsRange", "Month")
				.param("from_day", "2026-03-30").param("to_day", "2026-03-20"))
				.andExpect(status().isOk())
				.andExpect(request().attribute("logdata", "[]"))
				.andExpect(request().attribute("logdatalabels", "[]"));

		// A logged-on user without administrator rights is refused with 403.
		app.perform(get("/analyticsLog.do").cookie(login("taro"))).andExpect(status().isForbidden());
		// Without a session, the security chain redirects to the logon page.
		app.perform(get("/analyticsLog.do")).andExpect(redirectedUrl("http://localhost/login"));
	}

	/**
	 * Puts the file path and display name into a fresh session under keys p1 and n1, adds model,
	 * key and item attributes keyed by n1, and asks for the download by those keys.
	 */
	MockHttpServletRequestBuilder download(File file, String name) {
		MockHttpSession session = new MockHttpSession(dispatcher.getServletContext());
		session.setAttribute("p1", file.getPath());
		session.setAttribute("n1", name);
		session.setAttribute(DownloadFileController.MODELID_HEADER + "n1", "sample");
		session.setAttribute(DownloadFileController.PKEY_HEADER + "n1", "1");
		session.setAttribute(DownloadFileController.MODELITEMNAME_HEADER + "n1", "file");
		return get("/wagbyDownload2.do").param("path", "p1").param("fname", "n1").session(session);
	}

	@Test
	void downloadStreamsTheSessionFileUnlessTheScriptRefuses() throws Exception {
		File file = File.createTempFile("data", ".bin");
		Files.write(file.toPath(), "a,b\n".getBytes(StandardCharsets.UTF_8));
		// Only the name after the last backslash is kept, percent-encoded as UTF-8 with %20 for
		// the space; the content type follows from the .csv extension.
		mvcOnly.perform(download(file, "C:\\dir\\売上 一覧.csv"))
				.andExpect(status().isOk())
				.andExpect(content().string("a,b\n"))
				.andExpect(content().contentType("text/csv; charset=UTF-8"))
				.andExpect(header().string("Content-disposition",
						"inline; filename=\"%E5%A3%B2%E4%B8%8A%20%E4%B8%80%E8%A6%A7.csv\""))
				.andExpect(header().string("Cache-Control", "no-store, no-cache, must-revalidate, private"));

		// A name refused by the download check redirects to the error page and leaves the message
		// in the session for that page.
		MvcResult refused = mvcOnly.perform(download(file, "secret.csv"))
				.andExpect(redirectedUrl("/wagbyDownloadError.do")).andReturn();
		assertEquals("このファイルはダウンロードできません。(secret.csv)",
				refused.getRequest().getSession().getAttribute(DownloadFileController.SCRIPTERRORMESSAGE_KEY));
		mvcOnly.perform(get("/wagbyDownloadError.do")).andExpect(forwardedUrl("/system/error_DownloadScript.jsp"));

		// An unknown session key and a deleted file both redirect to fileNotFound.jsp.
		mvcOnly.perform(get("/wagbyDownload2.do").param("path", "none")).andExpect(redirectedUrl("/fileNotFound.jsp"));
		file.delete();
		mvcOnly.perform(download(file, "x.csv")).andExpect(redirectedUrl("/fileNotFound.jsp"));
	}

	@Test
	void anotherSessionAliasLogsOnAsTheSameUser() throws Exception {
		Cookie admin = login("admin");
		// alias 1 of the same browser, copying alias 0
		MvcResult r = app.perform(get("/analyticsLog.do?_s=1&_ss=0").cookie(admin))
				.andExpect(redirectedUrl("http://localhost/analyticsLog.do?_s=1&_ss=0")).andReturn();
		// The response sets a new SESSION cookie that holds both alias 0 and alias 1.
		Cookie both = r.getResponse().getCookie("SESSION");
		// with the user's rights: an administrator's screen
		app.perform(get("/analyticsLog.do").cookie(both).param("_s", "1")).andExpect(status().isOk());
		// alias 2 copies alias 1, itself logged on by copying
		r = app.perform(get("/analyticsLog.do?_s=2&_ss=1").cookie(both))
				.andExpect(redirectedUrl("http://localhost/analyticsLog.do?_s=2&_ss=1")).andReturn();
		Cookie three = r.getResponse().getCookie("SESSION");
		app.perform(get("/analyticsLog.do").cookie(three).param("_s", "2")).andExpect(status().isOk());

		// alias 3 has a session but nobody logged on in it
		MvcResult anon = app.perform(get("/analyticsLog.do").cookie(three).param("_s", "3"))
				.andExpect(redirectedUrl("http://localhost/login")).andReturn();
		// Copying from alias 3, which has a session but no logon, fails with 401 and the
		// expired-source reason.
		app.perform(get("/analyticsLog.do").cookie(anon.getResponse().getCookie("SESSION")).param("_s", "4").param("_ss", "3"))
				.andExpect(status().isUnauthorized())
				.andExpect(status().reason("Authentication Failed: The source-session for replicating have expired."));
		// A source alias that does not exist gives a different reason.
		app.perform(get("/analyticsLog.do").cookie(both).param("_s", "4").param("_ss", "9"))
				.andExpect(status().reason("Authentication Failed: Specify the source-session."));
	}
}
