package com.obnonor.client.launcher;

import java.awt.Graphics;

/**
 * Draws the launcher's progress screen and its verification failed button. DefaultJvmDetector
 * uses a DefaultProgressHandler unless the launch-configuration/launch-ui/progress-handler
 * parameter names another class with a public constructor that takes the Applet.
 */
public interface ProgressHandler {

    /**
     * Paints the progress screen.
     * @param gr the applet's graphics
     * @param state the launcher's status string, such as "ok", "bad" or "timeout"
     * @param progress the loading mode: 0 verifying, 1 loading, 2 starting, 3 started
     */
    public void paint(Graphics gr, String state, int progress);

    /**
     * Shows the button that reports a failure; the applet is its ActionListener.
     * @param infoURL the button's label, or "" for one chosen by the reason
     * @param reason the status string that failed
     */
    public void createVerificationFailedButton(String infoURL, String reason);

    /**
     * Replaces the display message line.
     */
    public void updateDisplayString(String string);
}
