/*
 * Checks the launcher's working paths: the example page starting the client, the progress screen
 * drawn from its launch-ui parameters, parameters given under their old names, the
 * progress-handler parameter, and the methods the page and the client call on the applet. Each
 * launcher lives in a class loader of its own, so the tests reach its methods and fields by
 * reflection through Pages.call and Pages.field. Pixel checks paint the applet into an image and
 * find the colours of the logo and bar images the test writes.
 */
package com.obnonor.client.launcher;

import com.obnonor.client.bootstrap.ClientParams;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The launch of the client, its progress screen, the parameters' old names, a custom progress
 * handler, and what the page and the client call on the launcher.
 */
public class LauncherTest extends TestCase {

    /**
     * These colours differ from the #336699 background, so Pages.bounds finds only the logo, the
     * bar or the custom handler's fill.
     */
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int MAGENTA = 0xFF00FF;

    public void testExamplePageLaunchesTheClient() throws Exception {
        // The page path is relative to the working directory.
        Frame browser = Pages.open(Pages.load(Pages.NO_PROPERTIES),
                                   new File("stubs/pages/example.html").toURI().toURL());
        Applet applet = Pages.applet(browser, 0);
        try {
            Pages.waitForMode(applet, 3);
            Container panel = (Container) Pages.call(applet, "getClientPanel");
            assertEquals("com.obnonor.client.applet.ClientPanel", panel.getClass().getName());
            // The started client panel is added to the applet itself.
            assertSame(applet, panel.getParent());
            assertEquals("ok", Pages.call(applet, "getStatusString"));
        } finally {
            Pages.close(browser);
        }
    }

    public void testProgressScreenDrawsItsParameters() throws Exception {
        // Both images go into Pages.DIR, next to the written page, so the relative paths
        // "logo.png" and "bar.png" resolve under the page's base URL.
        Pages.image("logo.png", 40, 20, new int[] {GREEN});
        Pages.image("bar.png", 120, 8, new int[] {BLUE});
        ClassLoader loader = Pages.load(Pages.NO_PROPERTIES);
        // The lock keeps the client from starting, so the progress screen stays.
        synchronized (Pages.lock(loader)) {
            Frame browser = Pages.open(loader, Pages.write(Pages.applet(Pages.MEETS
                    + Pages.param(ClientParams.BACKGROUND_COLOR, "#336699")
                    + Pages.param(ClientParams.ALIGN, "right")
                    + Pages.param(ClientParams.FONTFACE, "Serif")
                    + Pages.param(ClientParams.TITLE, "Obnonor")
                    + Pages.param(ClientParams.DISPLAY, "Loading")
                    + Pages.param(ClientParams.VERSION, "1.0")
                    + Pages.param(ClientParams.IMAGE_PATH, "logo.png")
                    + Pages.param(ClientParams.BAR_IMAGE_PATH, "bar.png"))));
            Applet applet = Pages.applet(browser, 0);
            try {
                BufferedImage screen = Pages.paint(applet);
                assertEquals(0x336699, screen.getRGB(0, 0) & 0xFFFFFF);
                Rectangle logo = Pages.bounds(screen, GREEN);
                Rectangle bar = Pages.bounds(screen, BLUE);
                assertEquals(new Dimension(40, 20), logo.getSize());
                assertEquals(new Dimension(120, 8), bar.getSize());
                assertTrue("logo above the bar", logo.y + logo.height < bar.y);
                // With right alignment, the right edges of the logo and the bar line up.
                assertEquals("right aligned", logo.x + logo.width, bar.x + bar.width);
                // Colour 0 is black, the text's pixels.
                assertNotNull("title, message and version", Pages.bounds(screen, 0));

                Pages.call(applet, "setDisplayMessage", new Class[] {String.class},
                           new Object[] {"Another message"});
                // Compares every pixel of the two paints, so changing only the message line must
                // alter the screen.
                assertFalse(Arrays.equals(pixels(screen), pixels(Pages.paint(applet))));
            } finally {
                Pages.close(browser);
            }
        }
    }

    /**
     * Every name here lacks the "launch-configuration/" path. "Mozilla/5.0" matches the include
     * entry "mozilla" whatever its case, but then contains the exclude entry "5.0", which gives
     * user-agent-excluded.
     */
    public void testParametersAreReadUnderTheirOldNames() throws Exception {
        Frame browser = Pages.open(Pages.applet(Pages.param("background-color", "#336699")
                + Pages.param("jvm-version-include0", "*")
                + Pages.param("jvm-vendor-include0", "*")
                + Pages.param("user-agent", "Mozilla/5.0")
                + Pages.param("user-agent-include0", "mozilla")
                + Pages.param("user-agent-exclude0", "5.0")
                + Pages.param("launch-requirements-error-page", "http://localhost/old.html")),
                Pages.NO_PROPERTIES);
        Applet applet = Pages.applet(browser, 0);
        try {
            assertEquals("unmetrequirements", Pages.call(applet, "getStatusString"));
            // The old name "background-color" is still honoured on the progress screen.
            assertEquals(0x336699, Pages.paint(applet).getRGB(0, 0) & 0xFFFFFF);
            Pages.click(applet);
            Pages.waitForOutput("showDocument: http://localhost/old.html?app=");
            assertTrue(((String) Pages.call(applet, "getQueryString")).endsWith("&exception=user-agent-excluded"));
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * The launcher's class loader also holds the test classes, so it can make
     * FilledProgressHandler through its Applet constructor. "no.such.ProgressHandler" fails in
     * Class.forName, and DefaultProgressHandler is used instead.
     */
    public void testProgressHandlerParameterNamesTheClassUsed() throws Exception {
        String bad = Pages.param("testFakeStatus", "true") + Pages.param("fakeStatus", "bad")
                     + Pages.param(ClientParams.BACKGROUND_COLOR, "#336699");
        String handler = "launch-configuration/launch-ui/progress-handler";
        Frame browser = Pages.open(
                Pages.applet(bad + Pages.param(handler, FilledProgressHandler.class.getName()))
                + Pages.applet(bad + Pages.param(handler, "no.such.ProgressHandler")),
                Pages.NO_PROPERTIES);
        try {
            assertEquals(MAGENTA, Pages.paint(Pages.applet(browser, 0)).getRGB(0, 0) & 0xFFFFFF);
            assertEquals("the default where the class can't be made",
                         0x336699, Pages.paint(Pages.applet(browser, 1)).getRGB(0, 0) & 0xFFFFFF);
        } finally {
            Pages.close(browser);
        }
    }

    public void testPageAndClientCalls() throws Exception {
        Frame browser = Pages.open(Pages.applet(Pages.MEETS), Pages.NO_PROPERTIES);
        Applet applet = Pages.applet(browser, 0);
        try {
            Pages.waitForMode(applet, 3);
            Container panel = (Container) Pages.call(applet, "getClientPanel");
            Object session = Pages.call(applet, "getSession");
            assertNotNull(session);
            // The applet and its client panel share one session object.
            assertSame(Pages.call(panel, "getClientSession"), session);
            assertSame(session, Pages.call(applet, "getSession"));

            Object script = Pages.call(applet, "getScriptObject");
            assertEquals("com.obnonor.client.scriptobject.ScriptObjectManager", script.getClass().getName());
            assertSame(applet, Pages.field(script, "_applet"));
            // Each call makes a new script object bound to the applet.
            assertNotSame(script, Pages.call(applet, "getScriptObject"));

            // setSizeInternal resizes both the applet and the browser frame.
            Pages.call(applet, "setSizeInternal", new Class[] {Integer.TYPE, Integer.TYPE},
                       new Object[] {new Integer(320), new Integer(200)});
            assertEquals(new Dimension(320, 200), applet.getSize());
            assertEquals(new Dimension(320, 200), browser.getSize());

            // Once the client has started, start() goes straight to a new client.
            applet.start();
            Container again = (Container) Pages.call(applet, "getClientPanel");
            assertNotSame(panel, again);
            assertSame(applet, again.getParent());

            // Destroying the applet runs the client's destroy(), which takes the panel out of the
            // applet.
            applet.destroy();
            assertNull("the client's destroy() ran", again.getParent());
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * A TYPE_INT_RGB image keeps one int per pixel, so this array holds the whole screen.
     */
    private static int[] pixels(BufferedImage image) {
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * A progress handler that fills the applet with magenta.
     */
    public static class FilledProgressHandler implements ProgressHandler {

        private Applet _applet;

        public FilledProgressHandler(Applet applet) {
            _applet = applet;
        }

        /**
         * Ignores the state and the progress, so every pixel, including (0, 0), is magenta.
         */
        public void paint(Graphics gr, String state, int progress) {
            gr.setColor(new Color(MAGENTA));
            gr.fillRect(0, 0, _applet.getWidth(), _applet.getHeight());
        }

        public void createVerificationFailedButton(String infoURL, String reason) {
        }

        public void updateDisplayString(String string) {
        }
    }
}
