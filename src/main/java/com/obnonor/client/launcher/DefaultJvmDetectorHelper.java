package com.obnonor.client.launcher;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

/**
 * Static helpers of DefaultJvmDetector: the Microsoft VM's build number, colour and image
 * parameters, and the choice of the progress handler.
 */
public class DefaultJvmDetectorHelper {

    /**
     * Returns the Microsoft VM's build number from that VM's own version report, asked by
     * reflection because no other VM has it; "" where it can't be had.
     */
    public static String getBuildIncrement() {
        try {
            Class c = Class.forName("com.ms.util.SystemVersionManager");
            Method m = c.getMethod("getVMVersion", new Class[] {});
            Properties version = (Properties) m.invoke(null, new Object[] {});
            String build = version.getProperty("BuildIncrement");
            if (build != null)
                return build;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the applet parameter read as a colour such as "#336699", or the default when the
     * parameter is missing or no colour.
     */
    public static Color s_getAppletParamWithDefault(Applet applet, String name, Color defaultColor) {
        String value = applet.getParameter(name);
        if (value == null)
            return defaultColor;
        try {
            return Color.decode(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Returns the image at the path, or null for no path. An absolute path is used as it is, one
     * starting with "/" is put under the web server root, and any other under the base URL. The
     * image is loaded before it is returned, because the layout measures it only once.
     */
    public static Image s_getImageFromPath(String path, Applet applet, String webServerRootURL, String baseURL) {
        if (path == null)
            return null;
        try {
            URL url;
            if (path.startsWith("http://") || path.startsWith("https://"))
                url = new URL(path);
            else if (path.startsWith("/"))
                url = new URL(webServerRootURL + path);
            else
                url = new URL(baseURL + "/" + path);

            Image image = applet.getImage(url);
            MediaTracker tracker = new MediaTracker(applet);
            tracker.addImage(image, 0);
            tracker.waitForAll();
            tracker.removeImage(image);
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the progress handler: an instance of the named class, made through its public
     * constructor that takes the applet, or, where no class is named or it can't be made, a
     * DefaultProgressHandler with these settings.
     */
    public static ProgressHandler s_getProgressHandler(Color bgColor,
                                                       Image logo,
                                                       String title,
                                                       Font titleFont,
                                                       String display,
                                                       Font displayFont,
                                                       Color alignColor,
                                                       String displayUnknownVm,
                                                       String version,
                                                       String handlerClassName,
                                                       Applet applet,
                                                       Image barImage) {
        if (handlerClassName != null) {
            try {
                return (ProgressHandler) Class.forName(handlerClassName)
                        .getConstructor(new Class[] {Applet.class})
                        .newInstance(new Object[] {applet});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DefaultProgressHandler handler = new DefaultProgressHandler(bgColor, logo, title, titleFont,
                display, displayFont, alignColor, version, displayUnknownVm, applet);
        handler.setBarImage(barImage);
        return handler;
    }
}
