package com.obnonor.client.launcher;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.URL;

import junit.framework.TestCase;

/**
 * The launch of the client and what the page and the client call on the launcher.
 */
public class LauncherTest extends TestCase {

    public void testExamplePageLaunchesTheClient() throws Exception {
        Frame browser = Pages.open(new File("stubs/pages/example.html").toURI().toURL(),
                                   Pages.NO_PROPERTIES, new URL[] {}, null);
        Applet applet = Pages.applet(browser, 0);
        try {
            Pages.waitForMode(applet, 3);
            Container panel = (Container) Pages.call(applet, "getClientPanel");
            assertEquals("com.obnonor.client.applet.ClientPanel", panel.getClass().getName());
            assertSame(applet, panel.getParent());
            assertEquals("ok", Pages.call(applet, "getStatusString"));
        } finally {
            Pages.close(browser);
        }
    }
}
