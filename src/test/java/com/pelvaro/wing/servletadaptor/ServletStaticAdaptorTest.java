/*
 * Builds the adaptor over Spring's MockServletContext and checks init parameters, application
 * attributes, module-rooted resource reading and listing, and the locale override. The resource
 * test points the mock context at a temporary folder, so the files written there are what the
 * adaptor finds.
 */
package com.pelvaro.wing.servletadaptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvaro.wing.Logger;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;

/**
 * Tests the static adaptor through a subclass such as an application writes.
 */
public class ServletStaticAdaptorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sets the bundle factory and the logger to null; no test here calls them.
	 */
	private static class Adaptor extends ServletStaticAdaptor {
		Adaptor(ServletContext context) {
			super(context);
		}
		public ResourceBundleFactory getResourceBundleFactory(String moduleName) {
			return null;
		}
		public Logger getDiagnosticLogger() {
			return null;
		}
	}

	@Test
	public void testConfigurationAndAttributes() {
		MockServletContext context = new MockServletContext();
		context.addInitParameter("colour", "blue");
		Adaptor adaptor = new Adaptor(context);
		assertEquals("blue", adaptor.getConfigurationValue("colour"));
		adaptor.setApplicationAttribute("count", Integer.valueOf(3));
		assertEquals(Integer.valueOf(3), adaptor.getApplicationAttribute("count"));
	}

	@Test
	public void testResourcesUnderModuleRoot() throws Exception {
		File res = folder.newFolder("WEB-INF", "res", "en");
		FileOutputStream out = new FileOutputStream(new File(res, "a.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		// The file: base makes the mock context resolve web-app paths against the temporary folder
		// on disk.
		MockServletContext context = new MockServletContext("file:" + folder.getRoot().getPath());
		// Module app's resource paths are looked up under /WEB-INF/res/, so /en/a.txt reads the
		// file written above.
		context.addInitParameter("RESOURCE-ROOT:app", "/WEB-INF/res/");
		Adaptor adaptor = new Adaptor(context);

		InputStream in = adaptor.getResourceStream("app", "/en/a.txt");
		byte [] read = new byte [16];
		// Only five bytes exist, so one read into the 16-byte buffer returns 5 and the string is
		// exactly hello.
		assertEquals("hello", new String(read, 0, in.read(read), "UTF-8"));
		in.close();
		// A module with no RESOURCE-ROOT parameter gets null rather than an exception.
		assertNull(adaptor.getResourceStream("other", "/en/a.txt"));

		// Listings are relative to the module root, and folders end in '/'; a missing folder lists
		// as an empty array.
		assertArrayEquals(new String [] {"/en/"}, adaptor.listResourcePath("app", "/"));
		assertArrayEquals(new String [] {"/en/a.txt"}, adaptor.listResourcePath("app", "/en/"));
		assertArrayEquals(new String [0], adaptor.listResourcePath("app", "/none/"));
		// A module with no root lists nothing, whatever folders the web app holds.
		new File(folder.newFolder("null"), "b.txt").createNewFile();
		assertArrayEquals(new String [0], adaptor.listResourcePath("other", "/"));
	}

	@Test
	public void testSystemLocale() {
		Adaptor adaptor = new Adaptor(new MockServletContext());
		assertEquals(Locale.getDefault(), adaptor.getSystemLocale());
		adaptor.overrideSystemLocale(Locale.JAPAN);
		assertEquals(Locale.JAPAN, adaptor.getSystemLocale());
		// Overriding with null removes the override, so the JVM default locale applies again.
		adaptor.overrideSystemLocale(null);
		assertEquals(Locale.getDefault(), adaptor.getSystemLocale());
	}

	@Test(expected = IllegalArgumentException.class)
	public void testNullContextRefused() {
		// A null context is refused when the adaptor is built, not at first use.
		new Adaptor(null);
	}

}
