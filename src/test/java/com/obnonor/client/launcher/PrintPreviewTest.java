/*
 * Checks that a print-mode applet paints its own page of the captured image and that the print
 * service drops that image once the browser closes. The test sets the capturedImage property
 * around opening the browser, then reaches the print service through the applet's class loader to
 * read its static image before and after close.
 */
package com.obnonor.client.launcher;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

/**
 * The print preview: each applet shows its page of the image the print service captured.
 */
public class PrintPreviewTest extends TestCase {

    /**
     * Named as a string and loaded through the applet's class loader, so the static image read is
     * the one the applet's code sees.
     */
    private static final String PRINT_SERVICE = "com.obnonor.client.printservice.impl.PrintServiceUtil";

    /**
     * Each page is 100 by 200 pixels, so a 100 by 400 captured image holds two pages.
     */
    private static String page(int number) {
        return Pages.applet(Pages.param("printmode", "true") + Pages.param("pagewidth", "100")
                            + Pages.param("pageheight", "200") + Pages.param("portraitmode", "true")
                            + Pages.param("pagenumber", "" + number));
    }

    public void testEachAppletShowsItsPage() throws Exception {
        // The property needs to exist only while the page opens.
        System.setProperty("capturedImage",
                           Pages.image("captured.png", 100, 400, new int[] {0xFF0000, 0x0000FF}).getPath());
        Frame browser;
        try {
            browser = Pages.open(page(0) + page(1), Pages.NO_PROPERTIES);
        } finally {
            // Removed at once so it cannot leak into later tests, even if opening fails.
            System.getProperties().remove("capturedImage");
        }
        Applet first = Pages.applet(browser, 0);
        Class printService = first.getClass().getClassLoader().loadClass(PRINT_SERVICE);
        try {
            BufferedImage page0 = Pages.paint(first);
            BufferedImage page1 = Pages.paint(Pages.applet(browser, 1));
            // Row 100 lies inside page 0, so red is expected. The same point on page 1 maps to row
            // 300 of the image, so blue is expected there.
            assertEquals(0xFF0000, page0.getRGB(50, 100) & 0xFFFFFF);
            assertEquals(0x0000FF, page1.getRGB(50, 100) & 0xFFFFFF);
            // Row 215 lies past the 200-pixel page height, where black is expected rather than
            // image content.
            assertEquals("the page mark", 0, page1.getRGB(0, 215) & 0xFFFFFF);
            Pages.waitForOutput("showStatus: Preview: showing page 1");
            Pages.waitForOutput("showStatus: Showing print preview...Click 'Print' to print.");
            assertNotNull(capturedImage(printService));
        } finally {
            Pages.close(browser);
        }
        // Closing the browser is expected to have dropped the image.
        assertNull("cleaned up", capturedImage(printService));
    }

    private static Object capturedImage(Class printService) throws Exception {
        return printService.getMethod("getCapturedImage", new Class[] {}).invoke(null, new Object[] {});
    }

    /**
     * Without the property, the print service has no image, so page 1 must report an error.
     */
    public void testLaterPageWithoutCapturedImage() throws Exception {
        Frame browser = Pages.open(page(1), Pages.NO_PROPERTIES);
        try {
            Pages.waitForOutput("showStatus: Printing encountered errors.");
        } finally {
            Pages.close(browser);
        }
    }
}
