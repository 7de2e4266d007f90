/*
 * Stand-in for the Obnonor client's print service, which this project does not hold: it holds the
 * captured image to print, read from the image file that the system property "capturedImage"
 * names, until cleanup() drops it.
 */
package com.obnonor.client.printservice.impl;

import java.awt.Image;
import java.io.File;
import javax.imageio.ImageIO;

public class PrintServiceUtil {

    private static Image s_capturedImage = readCapturedImage();

    private static Image readCapturedImage() {
        String path = System.getProperty("capturedImage");
        if (path == null)
            return null;
        try {
            return ImageIO.read(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image getCapturedImage() {
        return s_capturedImage;
    }

    public static void cleanup() {
        s_capturedImage = null;
    }
}
