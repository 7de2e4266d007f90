package com.obnonor.client.bootstrap;

/**
 * The names of the launcher's applet parameters. Each name is "launch-configuration/" or
 * "launch-configuration/launch-ui/" followed by its old name, and a page may use either.
 * <p>
 * The forward pages (BUGGY_VM to LAUNCH_REQUIREMENTS_ERROR_PAGE) take an URL in one of three
 * forms, for a page loaded from http://host/app/start.html:
 * <ul>
 * <li>absolute, starting with "http://" or "https://", is used as it is;</li>
 * <li>server-root-relative, starting with "/", is put under the web server root:
 * "/errors/bad.html" gives http://host/errors/bad.html;</li>
 * <li>app-context-relative, anything else, is put under the web server root and the APPCONTEXT
 * parameter: "bad.html" with APPCONTEXT "/app" gives http://host/app/bad.html.</li>
 * </ul>
 * The launch requirement lists (JVM_VERSION_INCLUDE to USER_AGENT_EXCLUDE) are numbered: name0,
 * name1 and so on, up to the first number missing. A version entry such as "1.4.*" or "1.4.2_05"
 * matches by parts, "*" and left out parts matching any; the other entries match a part of the
 * value, whatever its case; "*" matches anything.
 */
public class ClientParams {

    private static final String LAUNCH = "launch-configuration/";
    private static final String LAUNCH_UI = LAUNCH + "launch-ui/";

    /** The progress screen's background colour, such as "#336699". */
    public static final String BACKGROUND_COLOR = LAUNCH_UI + "background-color";
    /** left, center or right. */
    public static final String ALIGN = LAUNCH_UI + "align";
    public static final String FONTFACE = LAUNCH_UI + "font-face";
    /** The logo image drawn above the title; its path takes the forward page forms. */
    public static final String IMAGE_PATH = LAUNCH_UI + "image-path";
    /** The image drawn below the display message. */
    public static final String BAR_IMAGE_PATH = LAUNCH_UI + "bar-image-path";
    public static final String TITLE = LAUNCH_UI + "title";
    /** The display message line. */
    public static final String DISPLAY = LAUNCH_UI + "display";
    public static final String VERSION = LAUNCH_UI + "version";
    /** "false" lets an unknown VM go on loading without the button. */
    public static final String SHOW_VERIFICATION_FAILURE_BUTTON = LAUNCH_UI + "show-verification-failure-button";

    /** The browser's user agent, matched by the user agent lists. */
    public static final String USERAGENT = LAUNCH + "user-agent";
    /** The application's context path, such as "/app", for app-context-relative forward pages. */
    public static final String APPCONTEXT = LAUNCH + "app-context";

    public static final String BUGGY_VM = LAUNCH + "buggy-vm-page";
    public static final String BAD_VM = LAUNCH + "bad-vm-page";
    public static final String LOADING_TIMED_OUT = LAUNCH + "loading-timed-out-page";
    public static final String LOADING_FAILED = LAUNCH + "loading-failed-page";
    public static final String STARTING_FAILED = LAUNCH + "starting-failed-page";
    public static final String LAUNCH_REQUIREMENTS_ERROR_PAGE = LAUNCH + "launch-requirements-error-page";

    public static final String JVM_VERSION_INCLUDE = LAUNCH + "jvm-version-include";
    public static final String JVM_VERSION_EXCLUDE = LAUNCH + "jvm-version-exclude";
    public static final String JVM_VENDOR_INCLUDE = LAUNCH + "jvm-vendor-include";
    public static final String JVM_VENDOR_EXCLUDE = LAUNCH + "jvm-vendor-exclude";
    public static final String USER_AGENT_INCLUDE = LAUNCH + "user-agent-include";
    public static final String USER_AGENT_EXCLUDE = LAUNCH + "user-agent-exclude";
    /** The smallest screen width in pixels the client runs on. */
    public static final String MINIMUM_WIDTH = LAUNCH + "minimum-screen-width";
    public static final String MINIMUM_HEIGHT = LAUNCH + "minimum-screen-height";

    /**
     * Returns the old name of a parameter: its name without the "launch-configuration/" path, or
     * null where it has none.
     */
    public static String getOldParamName(String name) {
        if (name.startsWith(LAUNCH)) {
            return name.substring(name.lastIndexOf('/') + 1);
        }
        return null;
    }
}
