/*
 * Stand-in for the Obnonor client program, which this project does not hold: a plain panel with
 * the members the launcher calls. start() puts it into the applet and reports back to the launcher.
 */
package com.obnonor.client.applet;

import com.obnonor.client.launcher.DefaultJvmDetector;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;
import java.util.Hashtable;

public class ClientPanel extends Panel {

    private Applet _applet;
    private Object _clientSession;

    private ClientPanel(Applet applet) {
        _applet = applet;
    }

    public static ClientPanel instance(Applet applet, Hashtable props) {
        return new ClientPanel(applet);
    }

    public void init() {
        _clientSession = new Object();
        setBackground(Color.white);
        add(new Label("Obnonor client started"));
    }

    public void start() {
        _applet.removeAll();
        _applet.setLayout(new BorderLayout());
        _applet.add(this, BorderLayout.CENTER);
        _applet.validate();
        ((DefaultJvmDetector) _applet).finishedStartingClient(this);
    }

    public void destroy() {
        _applet.remove(this);
    }

    public Object getClientSession() {
        return _clientSession;
    }
}
