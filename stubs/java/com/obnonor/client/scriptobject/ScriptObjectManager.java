/*
 * Stand-in for the Obnonor client's script bridge, which this project does not hold: each script
 * object it makes is bound to the applet it was made for.
 */
package com.obnonor.client.scriptobject;

public class ScriptObjectManager {

    private Object _applet;

    private ScriptObjectManager(Object applet) {
        _applet = applet;
    }

    public static Object createScriptObject(Object applet) {
        return new ScriptObjectManager(applet);
    }
}
