/*
 * Drives the launcher applet down each failure path and checks the status string, the button that
 * appears and the "showDocument:" line printed for the error page with its query string. Each test
 * builds param tags, opens a page whose launcher is loaded in a class loader of its own, waits on
 * the status or the output, and closes the browser frame in a finally block. The requirement cases
 * set java.version and java.vendor only while the launcher class loads. Holding the launcher's
 * LOAD_LOCK keeps the client from starting, which lets a timeout happen. The PAGES and
 * REQUIREMENTS tables pair each status or reason with the parameters that cause it.
 */
package com.obnonor.client.launcher;

import com.obnonor.client.bootstrap.ClientParams;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import javax.tools.ToolProvider;

import junit.framework.TestCase;

/**
 * Unmet launch requirements, the error pages, timeouts, load and start failures, and the fake
 * statuses that play them.
 */
public class FailureTest extends TestCase {

    /**
     * The client panel class. testClientThatCannotLoad hides it from the class loader so the
     * launcher can't load it, and its name then appears in the expected ClassNotFoundException
     * text.
     */
    private static final String PANEL = "com.obnonor.client.applet.ClientPanel";

    /** Each status with the parameter of its error page, and the exception its fake reports. */
    private static final String[][] PAGES = new String[][] {
        {"bad", ClientParams.BAD_VM, ""},
        {"bug", ClientParams.BUGGY_VM, ""},
        {"timeout", ClientParams.LOADING_TIMED_OUT, ""},
        {"loadfailure", ClientParams.LOADING_FAILED,
         "java.lang.Exception%3A+Exception+thrown+from+the+FAKE+Load+Failure+status+string"},
        {"startfailure", ClientParams.STARTING_FAILED,
         "java.lang.Exception%3A+Exception+thrown+from+fake+Load+Failure+status+string"},
        {"unmetrequirements", ClientParams.LAUNCH_REQUIREMENTS_ERROR_PAGE},
    };

    /** The error page of each status: http://localhost/ and the status. */
    private static String errorPages() {
        String params = "";
        for (int i = 0; i < PAGES.length; i++) {
            params += Pages.param(PAGES[i][1], "http://localhost/" + PAGES[i][0] + ".html");
        }
        return params;
    }

    /** Each reason, and the requirements that give it for a Java 1.4.2_05 of Sun and MSIE 6. */
    private static final String[][] REQUIREMENTS = new String[][] {
        {"jvm-version-not-included", "jvm-version-include0", "1.5.*", "jvm-version-include1", "1.4.1"},
        {"jvm-version-not-included", "jvm-version-include0", "1.5", "jvm-version-include2", "*"},
        {"jvm-version-excluded", "jvm-version-include0", "1.5", "jvm-version-include1", "1.4",
         "jvm-version-exclude0", "1.4.2_05"},
        {"jvm-vendor-not-included", "jvm-version-include0", "1.4.*", "jvm-version-exclude0", "1.4.2_04",
         "jvm-vendor-include0", "IBM"},
        {"jvm-vendor-excluded", "jvm-version-include0", "*", "jvm-vendor-include0", "sun",
         "jvm-vendor-exclude0", "MICROSYSTEMS"},
        {"user-agent-not-included", "jvm-version-include0", "*", "jvm-vendor-include0", "*",
         "user-agent-include0", "Firefox"},
        {"user-agent-excluded", "jvm-version-include0", "*", "jvm-vendor-include0", "*",
         "user-agent-include0", "msie", "user-agent-exclude0", "MSIE 6"},
        {"minimum-screen-resolution-width", "jvm-version-include0", "*", "jvm-vendor-include0", "*",
         "user-agent-include0", "*", "minimum-screen-width", "100000"},
        {"minimum-screen-resolution-height", "jvm-version-include0", "*", "jvm-vendor-include0", "*",
         "user-agent-include0", "*", "minimum-screen-width", "1", "minimum-screen-height", "100000"},
    };

    /**
     * Waits for the status of the page's applet, clicks its button and checks that it forwards to
     * the status' error page with the exception, then closes the page.
     */
    private static void forwards(Frame browser, String status, String exception) throws Exception {
        Applet applet = Pages.applet(browser, 0);
        try {
            // The status is set before the button is made, so waiting for it first ensures the
            // click reports the right failure.
            Pages.waitForStatus(applet, status);
            Pages.click(applet);
            Pages.waitForOutput("showDocument: http://localhost/" + status + ".html?app=");
            // The exception is URL-encoded: ":" becomes "%3A" and spaces become "+". For bad, bug
            // and timeout it is "", so the query must end with "&exception=".
            assertTrue(((String) Pages.call(applet, "getQueryString")).endsWith("&exception=" + exception));
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * One page holds nine applets, one for each REQUIREMENTS row. All of them run with the VM and
     * the user agent given below.
     */
    public void testUnmetLaunchRequirementsAreReported() throws Exception {
        String applets = "";
        for (int i = 0; i < REQUIREMENTS.length; i++) {
            String params = errorPages() + Pages.param(ClientParams.USERAGENT, "Mozilla/4.0 (compatible; MSIE 6.0)");
            // Pairs start at index 1 because index 0 is the expected reason. In row 2,
            // jvm-version-include1 is missing, so the list stops after include0 and "*" in
            // include2 is never read. "1.5" then fails against 1.4.2_05, which gives
            // jvm-version-not-included.
            for (int j = 1; j < REQUIREMENTS[i].length; j += 2) {
                params += Pages.param("launch-configuration/" + REQUIREMENTS[i][j], REQUIREMENTS[i][j + 1]);
            }
            applets += Pages.applet(params);
        }
        // Pages.load sets these properties only while the launcher class loads, and restores them
        // afterwards.
        Frame browser = Pages.open(applets, new String[] {"java.version", "1.4.2_05",
                                                          "java.vendor", "Sun Microsystems Inc."});
        try {
            for (int i = 0; i < REQUIREMENTS.length; i++) {
                Applet applet = Pages.applet(browser, i);
                assertEquals("unmetrequirements", Pages.call(applet, "getStatusString"));
                Pages.click(applet);
                String query = (String) Pages.call(applet, "getQueryString");
                // getQueryString returns the whole error page URL with its query, not just the
                // part after "?".
                assertTrue(query, query.startsWith("http://localhost/unmetrequirements.html?"));
                assertTrue(query, query.endsWith("&exception=" + REQUIREMENTS[i][0]));
            }
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * Three applets fake the "bad" status, and each gives BAD_VM in one of the three forms:
     * absolute, server-root-relative and app-context-relative.
     */
    public void testErrorPageForms() throws Exception {
        String fake = Pages.param("testFakeStatus", "true") + Pages.param("fakeStatus", "bad")
                      + Pages.param(ClientParams.APPCONTEXT, "/app")
                      + Pages.param("launch-configuration/initial-page", "start.html")
                      + Pages.param("navigator", "Netscape");
        Frame browser = Pages.open(Pages.applet(fake + Pages.param(ClientParams.BAD_VM, "https://localhost/bad.html"))
                                   + Pages.applet(fake + Pages.param(ClientParams.BAD_VM, "/errors/bad.html"))
                                   + Pages.applet(fake + Pages.param(ClientParams.BAD_VM, "errors/bad.html")),
                                   Pages.NO_PROPERTIES);
        // The test pages are files, so the web server root is "file:".
        String[] pages = new String[] {"https://localhost/bad.html", "file:/errors/bad.html",
                                       "file:/app/errors/bad.html"};
        try {
            for (int i = 0; i < pages.length; i++) {
                Applet applet = Pages.applet(browser, i);
                Pages.click(applet);
                String query = (String) Pages.call(applet, "getQueryString");
                // The query fields come in a fixed order: app (the initial-page parameter), then
                // osName, with javaVersion later.
                assertTrue(query, query.startsWith(pages[i] + "?app=start.html&osName="
                                                   + URLEncoder.encode(System.getProperty("os.name"))));
                assertTrue(query, query.indexOf("&javaVersion=" + URLEncoder.encode(System.getProperty("java.version"))) > 0);
                // The navigator parameter is passed through unchanged. The fake "bad" status has
                // no exception, so the query ends with an empty exception value.
                assertTrue(query, query.endsWith("&navigator=Netscape&exception="));
                // The printed line must carry exactly the query asserted above.
                Pages.waitForOutput("showDocument: " + query);
            }
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * applet-load-timeout is "1". The start time is taken before the launcher loads, so reaching
     * "timeout" must take at least 60000 ms. Pages.waitFor allows 120000 ms for this.
     */
    public void testLoadingTimesOutAfterTheConfiguredMinutes() throws Exception {
        long start = System.currentTimeMillis();
        ClassLoader loader = Pages.load(Pages.NO_PROPERTIES);
        // The lock keeps the client from starting.
        synchronized (Pages.lock(loader)) {
            Frame browser = Pages.open(loader, Pages.write(Pages.applet(Pages.MEETS + errorPages()
                    + Pages.param("launch-configuration/applet-load-timeout", "1"))));
            Applet applet = Pages.applet(browser, 0);
            try {
                Pages.waitForStatus(applet, "timeout");
                assertTrue(System.currentTimeMillis() - start >= 60000);
                // The timeout screen draws pixels of pure red.
                assertNotNull("the red line", Pages.bounds(Pages.paint(applet), 0xFF0000));
                // The ProgressHandler's infoURL is "", so the button label is chosen by the
                // reason.
                assertEquals("Click For more Information", Pages.click(applet));
                Pages.waitForOutput("showDocument: http://localhost/timeout.html?app=");
            } finally {
                Pages.close(browser);
            }
        }
    }

    /**
     * No extra URLs are given, and PANEL is the hidden class, so the launcher fails with
     * ClassNotFoundException and reaches "loadfailure".
     */
    public void testClientThatCannotLoad() throws Exception {
        forwards(Pages.open(Pages.load(Pages.NO_PROPERTIES, new URL[] {}, PANEL),
                            Pages.write(Pages.applet(Pages.MEETS + errorPages()))),
                 "loadfailure", "java.lang.ClassNotFoundException%3A+" + PANEL);
    }

    /**
     * Writes and compiles a ClientPanel whose init() throws. The status becomes "startfailure",
     * and the exception text is "java.lang.IllegalStateException%3A+no+server".
     */
    public void testClientWhoseStartThrows() throws Exception {
        File dir = new File(Pages.DIR, "throwing");
        dir.mkdirs();
        File source = new File(dir, "ClientPanel.java");
        FileWriter writer = new FileWriter(source);
        writer.write("package com.obnonor.client.applet;\n"
                     + "public class ClientPanel extends java.awt.Panel {\n"
                     + "    public static ClientPanel instance(java.applet.Applet a, java.util.Hashtable p) {\n"
                     + "        return new ClientPanel();\n"
                     + "    }\n"
                     + "    public void init() {\n"
                     + "        throw new IllegalStateException(\"no server\");\n"
                     + "    }\n"
                     + "}\n");
        writer.close();
        // getSystemJavaCompiler returns null where the running Java has no compiler, so this test
        // needs a JDK. A result of 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] {
            "-nowarn", "-d", dir.getPath(), source.getPath()}));

        // The compiled folder comes before the project's classes, so its ClientPanel shadows the
        // real one.
        forwards(Pages.open(Pages.load(Pages.NO_PROPERTIES, new URL[] {dir.toURI().toURL()}, null),
                            Pages.write(Pages.applet(Pages.MEETS + errorPages()))),
                 "startfailure", "java.lang.IllegalStateException%3A+no+server");
    }

    public void testFakeStatusesTakeTheFailurePaths() throws Exception {
        // Stops before the last row, because the unmetrequirements row has no third entry for the
        // exception.
        for (int i = 0; i < PAGES.length - 1; i++) {
            String status = PAGES[i][0];
            ClassLoader loader = Pages.load(Pages.NO_PROPERTIES);
            // The lock keeps the client from starting before a fake timeout.
            synchronized (status.equals("timeout") ? Pages.lock(loader) : new Object()) {
                forwards(Pages.open(loader, Pages.write(Pages.applet(Pages.MEETS + errorPages()
                        + Pages.param("testFakeStatus", "true") + Pages.param("fakeStatus", status)))),
                         status, PAGES[i][2]);
            }
        }

        // The fake status "nocab" takes no failure path: the applet reaches loading mode 3
        // (started) and prints the fake status.
        Frame browser = Pages.open(Pages.applet(Pages.MEETS + Pages.param("testFakeStatus", "true")
                                                + Pages.param("fakeStatus", "nocab")),
                                   Pages.NO_PROPERTIES);
        try {
            Pages.waitForMode(Pages.applet(browser, 0), 3);
            Pages.waitForOutput("The fake jvm detection status is ------------->nocab");
        } finally {
            Pages.close(browser);
        }
    }
}
