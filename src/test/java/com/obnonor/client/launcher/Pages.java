package com.obnonor.client.launcher;

import com.obnonor.client.bootstrap.ClientParams;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import javax.imageio.ImageIO;

/**
 * Runs pages in the browser stand-in, each with the launcher loaded anew in a class loader of its
 * own, because the launcher reads the system properties when its class loads and keeps its loading
 * mode in a static. Keeps what is printed to standard output, where the stand-in tells what a
 * browser would do.
 */
class Pages {

    static final String[] NO_PROPERTIES = new String[] {};

    /** The folder the test pages and their images are written to. */
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "launcher-pages");

    private static final StringBuffer s_output = new StringBuffer();

    static {
        DIR.mkdirs();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                s_output.append((char) b);
                out.write(b);
            }
        }, true));
    }

    /** A condition waited for. */
    abstract static class Condition {
        abstract boolean holds() throws Exception;
    }

    /**
     * Waits up to two minutes for the condition, time for a timeout of one.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Returns an applet tag for the launcher with these param tags.
     */
    static String applet(String params) {
        return "<applet code=\"" + DefaultJvmDetector.class.getName() + "\" width=\"400\" height=\"300\">"
               + params + "</applet>\n";
    }

    /** The launch requirements that any VM meets. */
    static final String MEETS = param(ClientParams.JVM_VERSION_INCLUDE + "0", "*")
                                + param(ClientParams.JVM_VENDOR_INCLUDE + "0", "*")
                                + param(ClientParams.USER_AGENT_INCLUDE + "0", "*");

    static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    /**
     * Writes a page with these applet tags and opens it, the launcher loaded with the system
     * properties.
     */
    static Frame open(String applets, String[] properties) throws Exception {
        return open(load(properties, new URL[] {}, null), write(applets));
    }

    /**
     * Writes a page with these applet tags into the test folder.
     */
    static URL write(String applets) throws Exception {
        File page = File.createTempFile("page", ".html", DIR);
        page.deleteOnExit();
        FileWriter writer = new FileWriter(page);
        writer.write("<html><body>\n" + applets + "</body></html>\n");
        writer.close();
        return page.toURI().toURL();
    }

    static ClassLoader load(String[] properties) throws Exception {
        return load(properties, new URL[] {}, null);
    }

    /**
     * Returns a new class loader with the launcher loaded while the system properties, name and
     * value pairs, are set. The classes at the first URLs come before the project's own, and the
     * hidden class is left out.
     */
    static ClassLoader load(String[] properties, URL[] first, String hidden) throws Exception {
        URL[] urls = new URL[first.length + 2];
        System.arraycopy(first, 0, urls, 0, first.length);
        urls[first.length] = location(DefaultJvmDetector.class);
        urls[first.length + 1] = location(Pages.class);
        ClassLoader loader = new FreshLoader(urls, hidden);

        String[] saved = new String[properties.length];
        try {
            for (int i = 0; i < properties.length; i += 2) {
                saved[i] = System.getProperty(properties[i]);
                System.setProperty(properties[i], properties[i + 1]);
            }
            Class.forName(DefaultJvmDetector.class.getName(), true, loader);
        } finally {
            for (int i = 0; i < properties.length; i += 2) {
                if (saved[i] == null)
                    System.getProperties().remove(properties[i]);
                else
                    System.setProperty(properties[i], saved[i]);
            }
        }
        return loader;
    }

    /**
     * Returns the LOAD_LOCK of the launcher in the class loader.
     */
    static Object lock(ClassLoader loader) throws Exception {
        return loader.loadClass(DefaultJvmDetector.class.getName()).getField("LOAD_LOCK").get(null);
    }

    /**
     * Opens the page in the browser stand-in of the class loader.
     */
    static Frame open(ClassLoader loader, URL page) throws Exception {
        s_output.setLength(0);
        Method open = loader.loadClass("browser.Browser").getMethod("open", new Class[] {URL.class});
        return (Frame) open.invoke(null, new Object[] {page});
    }

    private static URL location(Class c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Closes the window as its user would.
     */
    static void close(Frame browser) {
        browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING));
    }

    static Applet applet(Frame browser, int index) {
        return (Applet) browser.getComponent(index);
    }

    static Object call(Object target, String method) throws Exception {
        return call(target, method, new Class[] {}, new Object[] {});
    }

    static Object call(Object target, String method, Class[] types, Object[] args) throws Exception {
        return target.getClass().getMethod(method, types).invoke(target, args);
    }

    /**
     * Reads a field of the applet's class, static or not.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int mode(Applet applet) throws Exception {
        return ((Integer) field(applet, "s_loadingMode")).intValue();
    }

    static void waitForMode(final Applet applet, final int mode) throws Exception {
        waitFor("loading mode " + mode, new Condition() {
            boolean holds() throws Exception {
                return mode(applet) == mode;
            }
        });
    }

    static void waitForStatus(final Applet applet, final String status) throws Exception {
        waitFor("status " + status, new Condition() {
            boolean holds() throws Exception {
                return status.equals(call(applet, "getStatusString"));
            }
        });
    }

    static void waitForOutput(final String text) throws Exception {
        waitFor("output " + text, new Condition() {
            boolean holds() {
                return s_output.indexOf(text) >= 0;
            }
        });
    }

    /**
     * Returns the applet's button, or null.
     */
    static Button button(Applet applet) {
        Component[] components = applet.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof Button)
                return (Button) components[i];
        }
        return null;
    }

    /**
     * Waits for the applet's button to listen, then clicks it and returns its label. The status is
     * set before the button is made.
     */
    static String click(final Applet applet) throws Exception {
        waitFor("a button", new Condition() {
            boolean holds() {
                return button(applet) != null && button(applet).getActionListeners().length > 0;
            }
        });
        Button button = button(applet);
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
        return button.getLabel();
    }

    /**
     * Returns what the applet paints, painted on the event thread as AWT does.
     */
    static BufferedImage paint(final Applet applet) throws Exception {
        final BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(),
                                                      BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                g.setClip(0, 0, image.getWidth(), image.getHeight());
                applet.paint(g);
                g.dispose();
            }
        });
        return image;
    }

    /**
     * Returns the bounds of the pixels of the colour, such as 0xFF0000 for the red of the report,
     * or null where there are none.
     */
    static Rectangle bounds(BufferedImage image, int rgb) {
        Rectangle bounds = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != rgb)
                    continue;
                if (bounds == null)
                    bounds = new Rectangle(x, y, 1, 1);
                else
                    bounds.add(new Rectangle(x, y, 1, 1));
            }
        }
        return bounds;
    }

    /**
     * Writes an image into the test folder, made of bands of the colours from top to bottom.
     */
    static File image(String name, int width, int height, int[] colours) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(0, i * height / colours.length, width, height / colours.length);
        }
        g.dispose();
        File file = new File(DIR, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * A class loader of its own for each page, which leaves out the hidden class.
     */
    private static class FreshLoader extends URLClassLoader {

        private String _hidden;

        FreshLoader(URL[] urls, String hidden) {
            super(urls, null);
            _hidden = hidden;
        }

        protected Class findClass(String name) throws ClassNotFoundException {
            if (name.equals(_hidden))
                throw new ClassNotFoundException(name);
            return super.findClass(name);
        }
    }
}
