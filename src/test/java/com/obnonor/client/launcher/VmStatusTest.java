/*
 * Runs the launcher applet under system properties that mimic each listed VM and checks the status
 * it derives, along with what it draws and offers for a bad or unknown VM. Each case opens its own
 * browser and closes it in a finally block, so no applet outlives its case. The helper system()
 * turns a table row into the property pairs that Pages.open takes.
 */
package com.obnonor.client.launcher;

import com.obnonor.client.bootstrap.ClientParams;

import java.applet.Applet;
import java.awt.Frame;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The verification of the visitor's Java VM, and what an unknown one may do.
 */
public class VmStatusTest extends TestCase {

    /**
     * The colour of the line drawn for a bad or unknown VM, compared without the alpha byte.
     */
    private static final int RED = 0xFF0000;

    /** os.name, browser, java.version, java.vendor, BuildIncrement, and the status they give. */
    private static final String[][] VMS = new String[][] {
        {"Mac OS X", "Netscape", "1.4.2", "Apple Computer, Inc.", "", "bad"},
        {"Mac OS X", "MSIE", "1.4.2", "Apple Computer, Inc.", "", "ok"},
        {"Windows XP", "Netscape", "1.1", "Netscape", "", "bad"},
        {"Windows XP", "Netscape", "1.1.2", "Netscape", "", "bad"},
        {"Windows XP", "Netscape", "1.1.5", "Netscape", "", "ok"},
        {"Linux", "sun.plugin", "1.4.2", "Sun Microsystems Inc.", "", "ok"},
        {"Linux", "sun.plugin", "17.0.15", "Debian", "", "bad"},
        {"SunOS", "sun.plugin", "1.5.0", "Sun Microsystems Inc.", "", "ok"},
        {"Windows XP", "sun.plugin", "1.1", "Sun Microsystems Inc.", "", "bad"},
        {"Windows XP", "sun.plugin", "1.6.0_10", "Sun Microsystems Inc.", "", "ok"},
        {"Windows XP", "sun.plugin", "17.0.15", "Oracle Corporation", "", "unknown"},
        {"Windows 98", "MSIE", "1.1.4", "Microsoft Corp.", "2000", "bad"},
        {"Windows 98", "MSIE", "1.1.4", "Microsoft Corp.", "3000", "nocab"},
        {"Windows 98", "MSIE", "1.1.4", "Microsoft Corp.", "3810", "ok"},
        {"Windows 98", "MSIE", "1.1.4", "Microsoft Corp.", "", "unknown"},
        {"Windows XP", "", "1.6.0", "Sun Microsystems Inc.", "", "ok"},
        {"Windows XP", "Opera", "1.6.0", "Sun Microsystems Inc.", "", "unknown"},
    };

    public void testBadVmShowsTheReportAndButton() throws Exception {
        Frame browser = Pages.open(Pages.applet(Pages.MEETS), system(VMS[0]));
        Applet applet = Pages.applet(browser, 0);
        try {
            assertEquals("bad", Pages.call(applet, "getStatusString"));
            // A bad VM gets this label, while an unknown one gets the continue text checked below.
            assertEquals("Click For more Information", Pages.button(applet).getLabel());
            // A non-null result means at least one red pixel was painted.
            assertNotNull("the red line", Pages.bounds(Pages.paint(applet), RED));
        } finally {
            Pages.close(browser);
        }
    }

    public void testVmStatusRules() throws Exception {
        for (int i = 0; i < VMS.length; i++) {
            Frame browser = Pages.open(Pages.applet(Pages.MEETS), system(VMS[i]));
            try {
                // The message is the whole row, so a failing case names its VM. Column 5 is the
                // expected status.
                assertEquals(Arrays.asList(VMS[i]).toString(), VMS[i][5],
                             Pages.call(Pages.applet(browser, 0), "getVMStatus"));
            } finally {
                Pages.close(browser);
            }
        }
    }

    public void testUnknownVmButtonGoesOnLoading() throws Exception {
        // Only the browser property is set here, and the test expects that to yield unknown.
        Frame browser = Pages.open(Pages.applet(Pages.MEETS), new String[] {"browser", "Firefox"});
        Applet applet = Pages.applet(browser, 0);
        try {
            assertEquals("unknown", Pages.call(applet, "getStatusString"));
            assertNotNull("the red line", Pages.bounds(Pages.paint(applet), RED));
            // The result of clicking is compared with the unknown-VM button text.
            assertEquals("The JVM was not recognized or untested - click to continue", Pages.click(applet));
            // After the click, loading goes on to mode 3, the mode the next test expects without
            // any click.
            Pages.waitForMode(applet, 3);
        } finally {
            Pages.close(browser);
        }
    }

    public void testUnknownVmLoadsAtOnceWithoutTheButton() throws Exception {
        // With the failure button turned off, the same unknown VM reaches mode 3 on its own.
        Frame browser = Pages.open(Pages.applet(Pages.MEETS
                + Pages.param(ClientParams.SHOW_VERIFICATION_FAILURE_BUTTON, "false")),
                new String[] {"browser", "Firefox"});
        try {
            Pages.waitForMode(Pages.applet(browser, 0), 3);
        } finally {
            Pages.close(browser);
        }
    }

    public void testUnknownVmReportCanBeHidden() throws Exception {
        // This parameter only hides the report. The status stays unknown and the button remains.
        Frame browser = Pages.open(Pages.applet(Pages.MEETS
                + Pages.param("launch-configuration/display-unknown-vm-in-status", "false")),
                new String[] {"browser", "Firefox"});
        Applet applet = Pages.applet(browser, 0);
        try {
            assertEquals("unknown", Pages.call(applet, "getStatusString"));
            assertNotNull(Pages.button(applet));
            // A null result means not one red pixel was painted.
            assertNull("no red line", Pages.bounds(Pages.paint(applet), RED));
        } finally {
            Pages.close(browser);
        }
    }

    /**
     * Builds name and value pairs from columns 0 to 4, leaving out the expected status in column
     * 5.
     */
    private static String[] system(String[] vm) {
        return new String[] {"os.name", vm[0], "browser", vm[1], "java.version", vm[2],
                             "java.vendor", vm[3], "BuildIncrement", vm[4]};
    }
}
