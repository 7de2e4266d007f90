/*
 * Stand-in for a web browser with the Java plug-in, which this project does not hold: the host's
 * part and no more. It reads an HTML page and runs each of its applets, in page order and in one
 * window, with the parameters of its tag; showDocument and showStatus print to standard output
 * what a browser would do. It sets no system properties: -Dbrowser=... and -Dos.name=... on the
 * command line play another browser or system.
 *
 * Usage: java browser.Browser page.html [page.html ...]
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class Browser extends Frame implements AppletContext {

    private URL _page;
    private URL _codeBase;
    private boolean _active = false;
    private Vector _applets = new Vector();
    private Hashtable _streams = new Hashtable();
    /** The page width taken by the applets so far, and the tallest of them. */
    private int _width = 0;
    private int _height = 0;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            open(new URL(new File(".").toURI().toURL(), args[i]));
        }
    }

    /**
     * Opens the page in a new window, shows it, then calls init() and start() of each applet, which
     * shows once it has started.
     */
    public static Browser open(URL page) throws Exception {
        Browser browser = new Browser(page);
        Reader reader = new InputStreamReader(page.openStream(), "UTF-8");
        try {
            new ParserDelegator().parse(reader, browser.new PageReader(), true);
        } finally {
            reader.close();
        }
        Insets insets = browser.getInsets();
        browser.setSize(browser._width + insets.left + insets.right,
                        browser._height + insets.top + insets.bottom);
        browser.setVisible(true);

        browser._active = true;
        for (int i = 0; i < browser._applets.size(); i++) {
            Applet applet = (Applet) browser._applets.elementAt(i);
            applet.init();
            applet.start();
            applet.setVisible(true);
        }
        return browser;
    }

    private Browser(URL page) throws Exception {
        super(page.toString());
        _page = page;
        _codeBase = new URL(page, ".");
        setLayout(null);
        addNotify();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /**
     * Stops and destroys the applets, then closes the window.
     */
    public void close() {
        _active = false;
        for (int i = 0; i < _applets.size(); i++) {
            Applet applet = (Applet) _applets.elementAt(i);
            applet.stop();
            applet.destroy();
        }
        dispose();
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        for (int i = 0; i < _applets.size(); i++) {
            Applet applet = (Applet) _applets.elementAt(i);
            if (name.equals(applet.getName()))
                return applet;
        }
        return null;
    }

    public Enumeration getApplets() {
        return _applets.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " in window \"" + target + "\"");
    }

    public void showStatus(String status) {
        System.out.println("showStatus: " + status);
    }

    public void setStream(String key, InputStream stream) {
        if (stream == null)
            _streams.remove(key);
        else
            _streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) _streams.get(key);
    }

    public Iterator getStreamKeys() {
        return _streams.keySet().iterator();
    }

    /**
     * Makes an applet of each applet tag, placed after the ones before it, and gives it the
     * parameters of the param tags within.
     */
    private class PageReader extends HTMLEditorKit.ParserCallback {

        private Hashtable _params;

        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
            if (tag != HTML.Tag.APPLET)
                return;
            String code = (String) attributes.getAttribute(HTML.Attribute.CODE);
            if (code.endsWith(".class"))
                code = code.substring(0, code.length() - 6);
            int width = Integer.parseInt((String) attributes.getAttribute(HTML.Attribute.WIDTH));
            int height = Integer.parseInt((String) attributes.getAttribute(HTML.Attribute.HEIGHT));
            Applet applet;
            try {
                applet = (Applet) Class.forName(code).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String name = (String) attributes.getAttribute(HTML.Attribute.NAME);
            if (name != null)
                applet.setName(name);
            _params = new Hashtable();
            applet.setStub(new Stub(applet, _params));
            Insets insets = getInsets();
            applet.setBounds(insets.left + _width, insets.top, width, height);
            applet.setVisible(false);
            _width += width;
            _height = Math.max(_height, height);
            add(applet);
            _applets.addElement(applet);
        }

        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
            if (tag == HTML.Tag.PARAM && _params != null) {
                _params.put(attributes.getAttribute(HTML.Attribute.NAME),
                            attributes.getAttribute(HTML.Attribute.VALUE));
            }
        }

        public void handleEndTag(HTML.Tag tag, int position) {
            if (tag == HTML.Tag.APPLET)
                _params = null;
        }
    }

    /**
     * What the page gives one applet.
     */
    private class Stub implements AppletStub {

        private Applet _applet;
        private Hashtable _params;

        Stub(Applet applet, Hashtable params) {
            _applet = applet;
            _params = params;
        }

        public boolean isActive() {
            return _active;
        }

        public URL getDocumentBase() {
            return _page;
        }

        public URL getCodeBase() {
            return _codeBase;
        }

        public String getParameter(String name) {
            return (String) _params.get(name);
        }

        public AppletContext getAppletContext() {
            return Browser.this;
        }

        public void appletResize(int width, int height) {
            _applet.setSize(width, height);
        }
    }
}
