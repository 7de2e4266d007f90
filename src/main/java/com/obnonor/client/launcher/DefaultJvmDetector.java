package com.obnonor.client.launcher;

import com.obnonor.client.bootstrap.ClientParams;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DefaultJvmDetector
        extends Applet
        implements ActionListener {
	
	
	/**
	 * is printing applet or not, boolean value.
	 */
	private boolean _isPrintingMode = false;
	
    /**
     * The show verification failure button parameter; "false" lets an unknown VM continue loading.
     */
    private String _showVerificationFailureButton = "";

    /**
     * keeps the browser's user_agent string.
     */
    private String _useragent = "";

    /**
     * The base url for this page.  This is used to resolve a relative url to an absolute url.
     */
    private String _baseURL = "";

    /**
     * webserver root url for this page.
     */
    private String _webServerRootURL = "";

    /** The query string returned when the error page is displayed */
    private String _queryString = "";

    /** 
     * True if this has been called destroy on. 
     */
    private boolean _destroyed = false;

    /** 
     * If we got an exception on loading, then this has the 
     * string representation of that exception.
     */
    private String _loadStartError = "";

    /**
     * The animation thread that runs for an extended period of time
     */
    private AnimationThread _animationThread = null;

    /** 
     * The thread that loads the obnonor client
     */
    private LoadThread _loadingThread = null;

    /**
     *  current status.
     */
    private String _statusString = "";

    /**
     * The Obnonor client panel, created by reflection.
     */
    private Container _clientPanel;

    /**
     * True if the Obnonor Client should be loaded on the next paint.
     */
    private boolean _bLoadObnonorClient = false;

    /** The current progressHandler instance */
    private ProgressHandler _progressHandler = null;

    /** The Session */
    private Object _clientSession = null;

	//Contains the PrintService class used for cleanup.
	private static Class s_printService = null;
	
	//Contains the image that needs to be printed for printing orientation
	private static Image s_capturedImage = null;

	//store the height of the page currently being printed.
	private int _printPageHeight=0;
	//store the width of the page currently being printed.
	private int _printPageWidth=0;
	//Store the current page number of the printing document.
    private int _pageNumber=0;
    //Store the page width setting configured by the user.
    private int _pageWidth=600;
    //Store the page height setting configured by the user.
    private int _pageHeight=700;
    //Store the value of portraitmode setting configured by the user.
    private boolean _portraitMode=true;

    /** 
     * Used to test the implicit condition that occurs when a 
     * communication failure occurs between the client and the server
     **/
    private boolean  _enableFakeStatus = false;
    /**
     * Set the Fake status string
     */
    private String   _fakeStatus   = null;

    static int countTicker = 0;

    public class COMClassObject {}

    /** the loading mode for the applet.              */
    private static volatile int s_loadingMode       = 0;
    /** browser agent that loads the applet.          */
    private static String s_browser        = "";
    /** the os name                                   */
    private static String s_osName         = "";
    /** the java version.                             */
    private static String s_javaVersion    = "";
    /** the os architecture version.                  */
    private static String s_osArch         = "";
    /** the os version.                               */
    private static String s_osVersion      = "";
    /** the java vendor.                              */
    private static String s_javaVendor     = "";
    /** the java build.                               */
    private static String s_build          = "";


    /**
     * this constant declares the Obnonor Client panel class for reflective
     * creation of the client.
     */
    private static final String OBNONOR_CLIENT_PANEL = "com.obnonor.client.applet.ClientPanel";
    
    /** Lock used for synchronising start & init. */
    public static final Object LOAD_LOCK = new Object();
    
    /**
     *  sets the static values of various environment related information.
     **/
    static {
	    try {
	        // Read once when the class loads. getProperty() turns null and exceptions into "", so
	        // these fields are never null after this block.
	        s_browser = getProperty("browser");
	        s_osName = getProperty("os.name");
	        s_osArch = getProperty("os.arch");
	        s_osVersion = getProperty("os.version");
	        s_javaVersion = getProperty("java.version");
	        s_javaVendor = getProperty("java.vendor");
	        // The build number is looked up only for a Microsoft VM; for any other vendor it stays
	        // "".
	        if (s_javaVendor.toLowerCase().indexOf("microsoft") > -1)
	            s_build = DefaultJvmDetectorHelper.getBuildIncrement();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
    }

    /** 
     * Constructor builds a new applet 
     */
    public DefaultJvmDetector() {}

    /**
     * Applet entry point.
     */
    public void init() { 
        // Holding the lock keeps the client loading thread from starting the panel before these
        // fields are set.
        synchronized (LOAD_LOCK) {
            initFakeStatus();
            initStandardLoad();
            initPrintingLoad();
        }
    }
    

    /**
     * This method used to initialize the _fakeStatus which will be used in testing scenario.
     * This is a seperate method because of the design of this class. Need to get the _fakeStatus
     * initialized in both paths: (1) client and (2) printapplet.
     */
    public void initFakeStatus(){	    
	    // Check if the we're enabling fake status
	    _enableFakeStatus = enableFakeStatus(getParameter("testFakeStatus"));
	    
	    // Read the fake status.
	    _fakeStatus = getParameter("fakeStatus");
    }
    

	/**
	 * This local method to initialize the specific parameters for printing mode.
	 * The paramters are passed in as applet parameters.
	 */
    private void initPrintingLoad(){
		//We are using the same applet for printing and preview
		//if printmode is not passed, just call start as usual this is the client
		//otherwise this is a Printapplet
		String printmode = getParameter("printmode");
		
		if (printmode != null)
		{			
		    //Get the applet parameter from the applet
		    String pagewidth = getParameter("pagewidth");
		    String pageheight= getParameter("pageheight");
		    String pagenumber= getParameter("pagenumber");
		    String portraitmode=getParameter("portraitmode");
		    
		    // The numbers are parsed before the printmode test, so an unparsable page setting
		    // jumps to the catch and leaves print mode off. Any printmode value other than "true",
		    // compared case-insensitively, also leaves it off, while settings parsed before the
		    // failure are kept.
		    try {
				if(pagewidth != null) _pageWidth = Integer.parseInt(pagewidth);
				if(pageheight != null) _pageHeight = Integer.parseInt(pageheight);
				if(pagenumber != null) _pageNumber = Integer.parseInt(pagenumber);
				if(portraitmode != null) _portraitMode = Boolean.valueOf(portraitmode).booleanValue();
	            if(printmode.equalsIgnoreCase("true")){
	               _isPrintingMode= true;
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
       }
    }
    
    
    /**
     * This local method to initialize the standard parameters for loading mode.
     * These parameters are passed in as applet parameters.
     */
    private void initStandardLoad(){
		    Color bgColor = DefaultJvmDetectorHelper.s_getAppletParamWithDefault(this, ClientParams.BACKGROUND_COLOR, null);
		    // Without the background colour parameter, the applet keeps its current background and
		    // passes that to the progress handler.
		    if (bgColor == null) {
		        bgColor = getBackground();
		    }
		    else {
		        setBackground(bgColor);
		    }
		    // Alignment picks one of three colour values: "right" adds 1 to the base value,
		    // "center" leaves 1, and anything else, including a missing parameter, gives 0.
		    int color = 1;
		    String align = getParameter(ClientParams.ALIGN);
		    if ("right".equals(align)) {
		        color += 1;
		    }
		    else if (!"center".equals(align)) {
		        color -= 1;
		    }
		    color = 56576 + color;
		    Color alignColor = new Color(color);
		    String fontFace = getParameter(ClientParams.FONTFACE);
		    if (fontFace == null) {
		        fontFace = "SansSerif";
		    }
		    Font normalFont = new Font(fontFace, Font.PLAIN, 10);
		    Font boldFont = new Font(fontFace, Font.BOLD, 16);
		    String icon = getParameter(ClientParams.IMAGE_PATH);
		    String emptyBarIcon = getParameter(ClientParams.BAR_IMAGE_PATH);
		    _useragent = getParameter(ClientParams.USERAGENT);
		    // Set base URL
		    String documentBase = getDocumentBase().toString();
		    int queryStart = documentBase.indexOf("?");
		    if (queryStart == -1)
		        queryStart = documentBase.length();
		    _baseURL = documentBase.substring(0, documentBase.lastIndexOf("/", queryStart));
		    int schemeEnd = _baseURL.indexOf("://");
		    // Set web server root URL
		    int rootEnd = _baseURL.indexOf("/", schemeEnd + 3);
		
		    if (rootEnd != -1)
		        _webServerRootURL = _baseURL.substring(0, rootEnd);
		
		    // Read parameter to see whether we are going to display
		    // the show verification failed button.
		    _showVerificationFailureButton = 
		        getParameter(ClientParams.SHOW_VERIFICATION_FAILURE_BUTTON);


		    //Image stuff
		    java.awt.Image progressIcon = DefaultJvmDetectorHelper.s_getImageFromPath(icon, this, _webServerRootURL, _baseURL);
		    java.awt.Image emptyBarImage = DefaultJvmDetectorHelper.s_getImageFromPath(emptyBarIcon, this, _webServerRootURL, _baseURL);
		    setProgressHandler(DefaultJvmDetectorHelper.s_getProgressHandler(
		            bgColor,
		            progressIcon,
		            getParameter(ClientParams.TITLE),
		            boldFont,
		            getParameter(ClientParams.DISPLAY),
		            normalFont,
		            alignColor,
		            getParameter("launch-configuration/display-unknown-vm-in-status"),
		            getParameter(ClientParams.VERSION),
		            getParameter("launch-configuration/launch-ui/progress-handler"),
		            this,
		            emptyBarImage)
		    );
    }

    /**
     * Applet startup entry point, subclasses should overrid this if they wish to start differently
     * the methods are called in the following order: init(), start(), stop(), and destroy().
     */
    public void start() {
        synchronized (LOAD_LOCK) {
            try {
				if(_isPrintingMode){
					
					
					// Only page 0 fetches the captured image, storing it in a static field. Later
					// page instances reuse that static value, so page 0 has to start first or they
					// stop with an error status.
					if(_pageNumber == 0){
						//First page of the printing, set the s_caputredImage. If it failed, s_capturedImage will be null
						try {
							Class c = s_printService = Class.forName("com.obnonor.client.printservice.impl.PrintServiceUtil");
							if (c != null){
								Method m = c.getMethod("getCapturedImage", new Class[] {});
								if (m != null)
									s_capturedImage = (Image)m.invoke(null, new Object[] {});
							}
						} catch (Throwable t){
							t.printStackTrace();
						}
					}
					
					if(s_capturedImage == null){
						System.out.println("Can't retrieve the image from the static storage, printing can't continue.");
						showStatus("Printing encountered errors.");
						return;
					}
	
					showStatus("Preview: showing page "+_pageNumber);
				} else {
	            	// s_loadingMode is static and so shared by every instance in the same VM. Once
	            	// a client has reached mode 3, a later start() skips verification and goes
	            	// straight to startObnonorClient().
	            	if (s_loadingMode < 3) {
	            		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	            		updateStatusString("Verifing Browser Configuration", 0);
	            		setStatusString(getVMStatus());
	            		
	            		// if this has some sort of failure, we show the verification failed button
	            		// unless it is an unknown VM and the option has been chosen to continue.
	            		if (getStatusString().equals("ok")
	                            || getStatusString().equals("nocab")
	                            ||getStatusString().equals("unknown")
                                    && _showVerificationFailureButton != null && _showVerificationFailureButton.equals("false")) {
	                        updateStatusString("Browser Configuration OK ("
	                                + s_javaVendor + " " + s_javaVersion + ")", 0);
	                        if (_enableFakeStatus && "nocab".equalsIgnoreCase(_fakeStatus))
	                            System.out.println("The fake jvm detection status is ------------->" + _fakeStatus);
	                        _bLoadObnonorClient = true;
	                        repaint();
	            		}
	            		else {
	            		    if (_progressHandler != null){
	            		        _progressHandler.createVerificationFailedButton("", _statusString);
	            		    }
	            		}
	            	}  else {
	            		startObnonorClient();
	            	}
                }
            } catch (Exception e) {
                _loadStartError = e.toString();
                e.printStackTrace();
            }
        }
    }

    /**
     * Applet destroy entry point, subclasses should override this if they wish to customize the
     * destroy. destroy() is called when this applet is terminating.
     */
    public void destroy() {
        synchronized (LOAD_LOCK) {
            // Set first, so a startObnonorClient() call waiting on the lock returns without
            // creating a panel.
            _destroyed = true;
            if (_clientPanel != null) {
                try {
					Method mm = _clientPanel.getClass().getMethod("destroy", new Class[] {});
					mm.invoke(_clientPanel, new Object[] {});
                } catch (Exception e) {
                    e.printStackTrace();
		            if (e instanceof InvocationTargetException) {
		                System.out.println("due to:");
						((InvocationTargetException)e).getTargetException().printStackTrace(); 
		            }
		        }
		    } else {
		    	//added for printing cleanup here
				s_capturedImage = null;
				if(_pageNumber == 0){ //on the first page, also clean up the image held by the print service
					if (s_printService != null){
						try {
							final Method meth = s_printService.getMethod("cleanup", new Class[] {});
							meth.invoke(null, new Object[] {});
						} catch (Exception e) {
							e.printStackTrace();
				            if (e instanceof InvocationTargetException) {
				                System.out.println("due to:");
								((InvocationTargetException)e).getTargetException().printStackTrace(); 
				            }
				        }
					}
				}

			}
		}
    }

    /**
     Sets the current progress handler for this instance.
     @param ph The new progress handler
     */
    public void setProgressHandler(ProgressHandler ph) {
        _progressHandler = ph;
    }

    /**
     *  returns the System property of the key.
     *  @param key The key for which the value will be retrieved.
     */
    public static String getProperty(String key) {
        // System.getProperty can throw in a restricted applet environment, and "" is returned in
        // that case too.
        try {
            String prop = System.getProperty(key);

            if (prop == null) {
                prop = "";
            }

            return prop;
        }
        catch (Exception e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Returns the browser.
     */
    public static String getBrowser() {
        return s_browser;
    }

    /**
     * Returns the Microsoft VM build number.
     */
    public static String getBuild() {
        return s_build;
    }

    /**
     * Returns the OS name, ie. Windows.
     */
    public static String getOsName() {
        return s_osName;
    }

    /**
     * Returns the os architecture, ie. i386.  Sun: just like the Windows example.  Could be x86 or i386.
     */
    public static String getOsArchitecture() {
        return s_osArch;
    }

    /**
     * Returns the OS verion, ie. 95, windows NT version, Solaris etc.
     */
    public static String getOsVersion() {
        return s_osVersion;
    }

    /**
     * Returns the java version.
     */
    public static String getJavaVersion() {
        return s_javaVersion;
    }

    /**
     * Returns the Java vendor, ie. Sun, microsoft etc.
     */
    public static String getJavaVendor() {
        return s_javaVendor;
    }

    public String getQueryString() {
        return _queryString;
    }

    public String getStatusString() {
        return _statusString;
    }

    public void setStatusString(String s) {
        _statusString = s;
    }
    
   /**
    * This is an internal utility method used by initFakeStatus() to determine if the caller
    * specified 'testFakeStatus' parameter to enable overriding the default behaviour 
    * for testing scenario.
    * 
    * @param value The string value passed by the caller.
    * @return true if check is okay.
    */
    public boolean enableFakeStatus(String value){
        
        // Only "true", compared case-insensitively, enables fake status; null or any other value
        // disables it.
        if (value != null && "true".equalsIgnoreCase(value))
            return true;
        else
            return false;
    }
    
    /**
     * This internal method allows the caller to specify its own 
     * status string (i.e. fake status string) 
     * This method is to be used for testing purposes only.
     *
     */
    public String getFakeStatus(){

        String fakeStatus = getParameter("fakeStatus");
        if (fakeStatus != null)
            System.out.println("The fake jvm detection status is ------------->" + fakeStatus);
        
        return fakeStatus;
    }

    /**
     * Returns a string indicating what JVM is needed
     * by the applet. It can be viewed as match text.
     */
    public String getVMStatus() {

        // Override the getVMStatus so that we can simulate the failure scenario
        if (_enableFakeStatus && 
            ("bad".equalsIgnoreCase(_fakeStatus) || "bug".equalsIgnoreCase(_fakeStatus))){
            System.out.println("The fake jvm detection status is ------------->" + _fakeStatus);
            return _fakeStatus;
        }
        
        //Check applet launch requirements.
        if (!checkLaunchRequirements()){
        	return "unmetrequirements";
        }
        
        // "Mac OS X" contains "Mac", so it takes this branch. The "OS X" branch below is reached
        // only for names that contain "OS X" without "Mac".
        if (s_osName.indexOf("Mac") != -1) {
            if (s_browser.indexOf("Netscape") > -1) {
                return "bad";
            }
            return "ok";
        } else if (s_osName.indexOf("OS X") != -1) {
            return "ok";
        } else if (s_browser.indexOf("Netscape") > -1){
            // Exactly "1.1", and any version starting "1.1.1" or "1.1.2", count as bad. Every
            // other Netscape version is accepted.
            if (s_javaVersion.startsWith("1.1") && s_javaVersion.length() == 3)
                return "bad";
            else if (s_javaVersion.startsWith("1.1.2") || 
                     s_javaVersion.startsWith("1.1.1"))
                return "bad";
            else {
               return "ok";
            }

        // Known JVM versions on Linux and SunOS are accepted.
        } else if (s_osName.toLowerCase().indexOf("linux") != -1 ||
                   s_osName.toLowerCase().indexOf("sun") != -1) {
            // A Linux or Sun version that is not listed here gets no status from this block and
            // falls through to the plugin and vendor checks below.
            if (s_javaVersion.startsWith("1.1"))
                return "ok";
            else if (s_javaVersion.startsWith("1.2"))
                return "ok";
            else if (s_javaVersion.startsWith("1.3"))
                return "ok";
            else if (s_javaVersion.startsWith("1.4"))
                return "ok";
            else if (s_javaVersion.startsWith("1.5"))
                return "ok";
            else if (s_javaVersion.startsWith("1.6"))
                return "ok";
            else if (s_javaVersion.startsWith("1.7"))
                return "ok";
            else if (s_javaVersion.startsWith("1.8"))
                return "ok";
            else if (s_javaVersion.startsWith("9"))
                return "ok";
        }


        // Java plugin: decide by the java version.
        if (s_browser.indexOf("sun.plugin") > -1) {
            if (s_javaVersion.startsWith("1.1") && s_javaVersion.length() == 3) {
                return "bad";
            }
            // This is reached on Linux only when the version was not accepted by the Linux/Sun
            // block above.
            if (s_osName.toLowerCase().indexOf("linux") > -1) {
                return "bad";
            }
            
            if (s_javaVersion.startsWith("1.3")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("1.4")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("1.5")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("1.6")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("1.7")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("1.8")) {
                return "ok";
            }
            if (s_javaVersion.startsWith("9")) {
                return "ok";
            }
            return "unknown";
        }

        // Microsoft VM: decide by the build number.
        if (s_javaVendor.toLowerCase().indexOf("microsoft") > -1) {

            try {
                int intBuild = 0;

                // An empty or unparsable build leaves intBuild at 0, and 0 skips the range checks.
                // Builds below 2424 are "bad", 2424 to 3166 are "nocab", and 3167 and up are "ok".
                if (s_build != null && s_build.trim().length() > 0)
                    intBuild = Integer.parseInt(s_build);

                if (intBuild > 0) {
                    if (intBuild < 3167) {
                        if (intBuild < 2424) {
                            return "bad";
                        } else {
                            return "nocab";
                        }
                    }
                    else if ( intBuild < 3805) {
                        return "ok";
                    } else if (intBuild >= 3805)
                        return "ok";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The final status depends only on whether the "browser" property was empty: empty gives
        // "ok", anything else gives "unknown".
        if (s_browser.trim().length() == 0)
        	return "ok";
        else
        	return "unknown";
    }

    /**
     * Appends the web server url to the forward url.  See the javadoc in
     * ClientParams.java to learn more about this.
     *
     * @param forwardURLName a forward parameter key name from ClientParams.
     */
    public String getForwardURLString(String forwardURLName) {
        String urlString = getParameter(forwardURLName);

        //Cover to prevent NPE
        if (urlString == null) {
            return "";
        } else if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            return urlString;
        } else {
            String partialURLServerRoot = _webServerRootURL;

            if (partialURLServerRoot.endsWith("/"))
                partialURLServerRoot = partialURLServerRoot.substring(0,
                                                                      partialURLServerRoot.length() - 1);

            if (urlString.startsWith("/")) {
                return partialURLServerRoot + urlString;
            } else {
                //put under the app context
                String appContext = getParameter(ClientParams.APPCONTEXT);
                return partialURLServerRoot + appContext + "/" + urlString;
            }
        }
    }

    /**
     * redirects the page to another page.  This err redirect allows the URL to contain extra
     * information about the client status and error.
     */
    public void forwardTo(String value) {
        _queryString = value;

        String theNextPage = getParameter("launch-configuration/initial-page");
        // Prefixing "" turns a null value into the text "null" before it is encoded.
        _queryString = _queryString + "?app=" + URLEncoder.encode("" + theNextPage);
        _queryString = _queryString + "&osName=" + URLEncoder.encode("" + getOsName());
        _queryString = _queryString + "&osVersion=" + URLEncoder.encode("" + getOsVersion());
        _queryString = _queryString + "&osArch=" + URLEncoder.encode("" + getOsArchitecture());
        _queryString = _queryString + "&jvm=" + URLEncoder.encode("" + getBrowser());
        _queryString = _queryString + "&javaVersion=" + URLEncoder.encode("" + getJavaVersion());
        _queryString = _queryString + "&javaVendor=" + URLEncoder.encode("" + getJavaVendor());
        _queryString = _queryString + "&build=" + URLEncoder.encode("" + getBuild());
        _queryString = _queryString + "&navigator=" + URLEncoder.encode("" + getParameter("navigator"));
        _queryString = _queryString + "&exception=" + URLEncoder.encode("" + _loadStartError);

        try {
            // The error page opens in the browser target named "nexaweberror".
            getAppletContext().showDocument(new URL(_queryString), "nexaweberror");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * draws the string on screen.
     * @param  g java.awt.Graphics object
     */
    public void update(java.awt.Graphics g) {
        // Painting directly, without AWT's default clear, avoids a flash of background on every
        // repaint.
        paint(g);
    }

    /**
     * overrided to create our own rendering of the print page.
     **/     
    public void printAll(Graphics g) {
		if(_isPrintingMode){
			if(s_capturedImage == null)
				return;
				
			// The size is worked out only once per instance. The width comes from the image,
			// clamped to at least 100, while the height is always replaced by the user setting:
			// page height in portrait, page width in landscape.
			if(_printPageHeight <1 || _printPageWidth <1){//get the page size if it's not available
				_printPageWidth = s_capturedImage.getWidth(null);
				_printPageHeight = s_capturedImage.getHeight(null);
				if(_printPageHeight <100 ) _printPageHeight = 100;
				if(_printPageWidth <100) _printPageWidth = 100;
				
				if (_portraitMode == true){
					//portrait mode
					_printPageHeight = _pageHeight;
				}
				else{ //landscape mode                                                                                       
					_printPageHeight = _pageWidth;
				}
	
			}
	
			// The buffer is 30 pixels taller than the page, leaving room for the marks drawn below
			// the page edge.
			Image buffer = this.createImage(_printPageWidth,_printPageHeight+30);
			Graphics ptg = buffer.getGraphics();
			// The captured image is shifted up by one page height per page number. For example,
			// page 2 with a page height of 700 draws it at y = -1400, so the 700-pixel slice
			// starting at 1400 shows.
			ptg.drawImage(s_capturedImage,0,(0-_pageNumber*_printPageHeight), null);
		        
			ptg.setColor(Color.black);
			ptg.drawLine(0,_printPageHeight,30,_printPageHeight);
			ptg.drawLine(0,_printPageHeight,0,_printPageHeight+29);
			ptg.drawRect(0,_printPageHeight+29,30,_printPageHeight+29);
		        
			ptg.dispose();
	            
		        
			Color c = DefaultJvmDetectorHelper.s_getAppletParamWithDefault(this, ClientParams.BACKGROUND_COLOR, null);
			if (c != null){
				g.setColor(c);
			}
			g.fillRect( 0 , 0 , g.getClipRect().width , g.getClipRect().height);
	            
			g.drawImage(buffer,0,0,null);
	            
			showStatus("Showing print preview...Click 'Print' to print.");
		}else{
			super.printAll(g);
		}
		
	}
	
    /**
     * overrided main rendering function, it renders either the progress display
     * or the Obnonor client. 
     * @param g java.awt.Graphics object
     */
    public void paint(Graphics g) {
		if(_isPrintingMode){
				printAll(g);
		}else{
			// In mode 3 the client panel has started, so normal child painting takes over from the
			// progress display.
			if (s_loadingMode == 3) {
			    super.paint(g);
			}
			else {
			    if (_progressHandler != null){
			        _progressHandler.paint(g, getStatusString(), s_loadingMode);
			    }
			    // The flag is cleared before loading so that a repaint triggered during loading
			    // cannot start the threads a second time. Loading begins here, on the first paint
			    // after start() or actionPerformed() sets the flag.
			    if (_bLoadObnonorClient) {
			        _bLoadObnonorClient = false;
			        loadObnonorClient();
			    }
			}
		}
        
    }

    public void setDisplayMessage(String value) {
        if (_progressHandler != null)
            _progressHandler.updateDisplayString(value);
    }

    public void updateStatusString(String value, int loadingMode) {
        s_loadingMode = loadingMode;
    }

    public void loadObnonorClient() {
        try {

            updateStatusString("Loading Obnonor Client", 1);

            //
            //  Default is 3 minutes
            //
            long maxTime = 0;

            String timeout = getParameter("launch-configuration/applet-load-timeout");
            if (timeout != null) {
                try {
                    // The parameter is in minutes; for example, "5" gives 300000 ms. An unparsable
                    // value or 0 leaves maxTime at 0, which the default of 180000 ms (3 minutes)
                    // replaces.
                    maxTime = Long.parseLong(timeout) * 1000 * 60;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (maxTime == 0) {
                maxTime = 3 * 60 * 1000;
            }

            _animationThread = new AnimationThread(this, maxTime, _enableFakeStatus, _fakeStatus);
            _loadingThread = new LoadThread(this, _enableFakeStatus, _fakeStatus);

            // Make the animation thread a higher priority so the loading thread
            // won't get it
            _animationThread.setPriority(Thread.MAX_PRIORITY);

            _animationThread.start();
            _loadingThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishedLoadingClient() {
        updateStatusString(getParameter(ClientParams.VERSION) + " Loaded", 1);
        setStatusString("ok");
        updateStatusString("Starting Obnonor Client", 2);
    }

    public void finishedStartingClient(final Container clientPanel) {
        updateStatusString("Obnonor Client Started Successfully", 2);

        try {
            if (_animationThread != null) {
                // Stopping the watcher here keeps a successful start from being reported as a
                // timeout.
                _animationThread.stopThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // The client panel has finished launching; switch to the
        // started loading mode.
        //
        updateStatusString("", 3);

        //Reset the mouse cursor set to wait in start().
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * The session is fetched once and cached. Calling this before startObnonorClient() has created
     * the panel fails, because _clientPanel is still null.
     */
    public Object getSession() throws Exception {
        if(_clientSession == null){

             final Method mm = _clientPanel.getClass().getMethod("getClientSession", new Class[] {});
             _clientSession= mm.invoke(_clientPanel, new Object[] {});
        }
       return _clientSession;
    }

    public void startObnonorClient() {
        // startObnonorClient() runs on the LoadThread. The shared lock makes it wait until
        // init()/start() finish, and the _destroyed check stops a panel from being created after
        // destroy().
        synchronized (LOAD_LOCK) {
            if (_destroyed) {
                return;
            }
            try {
                // Create an instance of the Obnonor Client
                
                Method mm = Class.forName(OBNONOR_CLIENT_PANEL).
                        getMethod("instance", new Class[] { Applet.class, Hashtable.class });
                if (mm == null) {
                    throw new Exception("no method ClientPanel.instance()");
                }
                _clientPanel = (Container) mm.invoke(null, new Object[] {this,
                                                                         null /*props*/});

                if (_clientPanel == null) {
                    throw new Exception("ClientPanel.instance() fail");
                }
                // Invoke init.
                mm = _clientPanel.getClass().getMethod("init", new Class[] {});
                mm.invoke(_clientPanel, new Object[] {});

                // Start the client panel
                mm = _clientPanel.getClass().getMethod("start", new Class[] {});
                mm.invoke(_clientPanel, new Object[] {});
                
               // The fake start failure is raised only after the real panel has started, which
               // exercises the failure path on a working client.
               if (_enableFakeStatus && "startfailure".equalsIgnoreCase(_fakeStatus)){
                   throw new Exception("Exception thrown from fake Load Failure status string");
               }

            } catch (Exception e) {
                startFailure(e);
                updateStatusString("Obnonor Client failed to start", 2);
                e.printStackTrace();
                if (e instanceof InvocationTargetException) {
                    ((InvocationTargetException) e).getTargetException().
                            printStackTrace();
                }
            }
        }
    }

    void loadingTimeOut() {
        // Does nothing once the client has reached loading mode 3, so a late tick from the watcher
        // cannot overwrite a successful start.
        if (s_loadingMode != 3) {
            // The loading thread is stopped first, and stopThread() waits for a finish under way,
            // so a load that ends meanwhile can't report "ok" over the timeout.
            try {
                if (_loadingThread != null) {
                    _loadingThread.stopThread();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            setStatusString("timeout");
            if (_progressHandler != null){
                _progressHandler.createVerificationFailedButton("Click For more Information", _statusString);
            }
        }
    }

    void loadFailure(Exception e) {
        setStatusString("loadfailure");

        _loadStartError = e.toString();

        if (_progressHandler != null){
            _progressHandler.createVerificationFailedButton("Click For more Information", _statusString);
        }

        try {
            if (_animationThread != null) {
                _animationThread.stopThread();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void startFailure(Exception e) {
        setStatusString("startfailure");

        // An exception thrown inside the invoked method arrives wrapped, so its cause is recorded
        // rather than the wrapper.
        if (e instanceof InvocationTargetException) { // Report the cause of a failed reflective call. 
            _loadStartError = ((InvocationTargetException) e).getTargetException().toString(); 
        } else { 
            _loadStartError = e.toString();
        } 

        if (_progressHandler != null){
            _progressHandler.createVerificationFailedButton("Click For more Information", _statusString);
        }

        try {
            if (_animationThread != null) {
                _animationThread.stopThread();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent e) {

        // Each failure status forwards to the error page configured for it, with the client
        // details added as a query string.
        if (getStatusString().equals("bug")) {
            forwardTo(getForwardURLString(ClientParams.BUGGY_VM));
        } else if (getStatusString().equals("unknown")) {
        	// For an unknown VM, the button lets the user continue: it is removed, the status
        	// becomes "ok", and the repaint starts loading through paint(). The "ok" and "nocab"
        	// statuses have no button action.
        	setStatusString("ok");
        	_bLoadObnonorClient = true;
        	removeAll();
    	    setLayout(null);
    	    repaint();
        } else if (getStatusString().equals("bad")) {
            forwardTo(getForwardURLString(ClientParams.BAD_VM));
        } else if (getStatusString().equals("timeout")) {
            //Problem happen when loading the nexawebclient
            //Possibly the browsers not ready
            forwardTo(getForwardURLString(ClientParams.LOADING_TIMED_OUT));
        } else if (getStatusString().equals("loadfailure")) {
            //Exceptions happen when loading the obnonor client
            //Possibly the browser version or the java version from client do not match
            forwardTo(getForwardURLString(ClientParams.LOADING_FAILED));
        } else if (getStatusString().equals("startfailure")) {
            //Problem happen when starting the nexawebclient
            //Possibly the browsers not ready
            forwardTo(getForwardURLString(ClientParams.STARTING_FAILED));
        } else if (getStatusString().equals("unmetrequirements")) {
            //Error occured due to unmet launch requirements
            forwardTo(getForwardURLString(ClientParams.LAUNCH_REQUIREMENTS_ERROR_PAGE));
        }
     
    }

    /** 
     * Sets the size of this applet and of all its parent containers.
     */
    public void setSizeInternal(int width, int height) {
        Component c = this.getParent();

        // Every ancestor is placed at the origin with the same size as the applet.
        while (c != null) {
            c.setBounds(0, 0, width, height);
            c = c.getParent();
        }

        super.setSize(width, height);

        setBounds(0, 0, width, height);

    }

    /** 
     * This method is used to access the ClientPanel 
     * with out loading it with a typed variable and 
     * generating a ClassNotFound exception. 
     */
    public Object getClientPanel() {
	return _clientPanel;
    }

    private String[] parseVersionString(String ver) {
	String[] s = new String[4];
	if (ver.indexOf("_") != -1) {
	    s[3] = ver.substring(ver.indexOf("_") + 1);
	    ver = ver.substring(0, ver.indexOf("_"));
	}
	StringTokenizer st = new StringTokenizer(ver, ".");
	for (int i = 0; i < 3 && st.hasMoreTokens(); i++) {
	    s[i] = st.nextToken();
	}
	return s;
    }

    private boolean matchesVersion(String matchVer) {
	if (matchVer == null || matchVer.trim().length() == 0)
	    return false;

	String[] verA = parseVersionString(s_javaVersion);
	String[] matchVerA = parseVersionString(matchVer);

	// Null or "*" parts of the pattern act as wildcards. For example, "1.4.2_05" splits into
	// {1,4,2,05}; the pattern "1.4" splits into {1,4,null,null} and matches, while "1.5.*" does
	// not. A pattern part has to equal the version part exactly, so a part missing from the
	// running version fails unless the pattern leaves it out too.
	for (int i = verA.length - 1; i >= 0; i--) {
	    if (matchVerA[i] == null || matchVerA[i].equals("*"))
		continue;
	    else if (!matchVerA[i].equals(verA[i]))
		return false;
	}
	return true;
    }

    private boolean containsString(String s, String match) {
	// A blank pattern never matches and "*" matches anything. Otherwise the match is a
	// case-insensitive substring test.
	if (match == null || match.trim().length() == 0)
	    return false;
	else if (match.equals("*"))
	    return true;
	else
	    return s.toLowerCase().indexOf(match.toLowerCase()) >= 0;
    }

    // returns true is matched. Otherwise false.
    private boolean matchesParameters(String s, String type, boolean isVersion) {
	String match;
	// Parameters are read as type+"0", type+"1" and so on, stopping at the first missing index, so
	// a gap ends the list. Returns false when no entry exists, which means an include check with
	// no entries is never satisfied.
	for (int i = 0;; i++) {
	    match = getParameter(type + i);
	    if (match == null) {
		match = getParameter(ClientParams.getOldParamName(type) + i);
	    }
	    if (match == null) {
		return false;
	    }
	    if (isVersion) {
		if (matchesVersion(match))
		    return true;
	    } else {
		if (containsString(s, match))
		    return true;
	    }
	}
    }

    // returns true if the applet satisfies the launch-requirements.
    // otherwise return false;
    private boolean checkLaunchRequirements() {
	// Check Javs version requires to be included
	if (!matchesParameters(s_javaVersion, ClientParams.JVM_VERSION_INCLUDE, true)) {
	    _loadStartError = "jvm-version-not-included";
	    return false;
	}
	// Check JVM version to be excluded
	if (matchesParameters(s_javaVersion, ClientParams.JVM_VERSION_EXCLUDE, true)) {
	    _loadStartError = "jvm-version-excluded";
	    return false;
	}
	// Check JVM vendor requires to be included
	if (!matchesParameters(s_javaVendor, ClientParams.JVM_VENDOR_INCLUDE, false)) {
	    _loadStartError = "jvm-vendor-not-included";
	    return false;
	}
	// Check JVM vendor to be excluded
	if (matchesParameters(s_javaVendor, ClientParams.JVM_VENDOR_EXCLUDE, false)) {
	    _loadStartError = "jvm-vendor-excluded";
	    return false;
	}
	// Check user agent requires to be included
	if (!matchesParameters(_useragent, ClientParams.USER_AGENT_INCLUDE, false)) {
	    _loadStartError = "user-agent-not-included";
	    return false;
	}
	// Check user agent to be excluded
	if (matchesParameters(_useragent, ClientParams.USER_AGENT_EXCLUDE, false)) {
	    _loadStartError = "user-agent-excluded";
	    return false;
	}
	// Check screen resolution; a missing or invalid minimum is ignored
	Dimension screenSize = Toolkit.getDefaultToolkit()
                                                .getScreenSize();
	try {
	    // A missing parameter makes parseInt throw, and the empty catch then skips the check, so
	    // screen size limits apply only when the parameter is set to a number.
	    if (screenSize.width < Integer.parseInt(getParameter(ClientParams.MINIMUM_WIDTH))) {
		_loadStartError = "minimum-screen-resolution-width";
		return false;
	    }
	} 
        catch (Exception e) {
	}
	try {
	    if (screenSize.height < Integer.parseInt(getParameter(ClientParams.MINIMUM_HEIGHT))) {
		_loadStartError = "minimum-screen-resolution-height";
		return false;
	    }
	} 
        catch (Exception e) {
	}
	
	return true;
    }

    /**
     * This method will be call to get parameter value.
     * By calling this method, it will also get old parameter name.
     */
    public String getParameter(String paramName) {
	String value = super.getParameter(paramName);
	if (value != null)
	    return value;
	else {
	    // Falls back to the old name of the same parameter, so pages that use either naming keep
	    // working. Returns null when neither name is set.
	    paramName = ClientParams.getOldParamName(paramName);
	    if (paramName != null) {
	        value = super.getParameter(paramName);
	    }
	    return value;
	}
    }

    /**
     * Get script object from the ScriptObjectManager.
     * 
     * This method will call reflection to create the instance, if
     * the ScriptObjectManager is not available this method will return null.
     */
    public Object getScriptObject() {
	// Returns null when the ScriptObjectManager class is absent or createScriptObject fails.
	Object scriptObject = null;
	try {
	    final Class c = Class.forName("com.obnonor.client.scriptobject.ScriptObjectManager");
	    if (c != null) {
		Method m = c.getMethod("createScriptObject", new Class[]{Object.class});
		if (m != null) {
		    scriptObject = m.invoke(null, new Object[]{this});
		}
	    }
	} catch (Exception e) {
	    // The ScriptObjectManager is missing or invocation of createScriptObject failed.
	    // scriptObject will be null in this case.
	}
	return scriptObject;
    }

    /**
     * LoadThread class is responsible for loading the client classes for Obnonor.
     */ 
    public static class LoadThread extends Thread {
        DefaultJvmDetector _applet = null;
        boolean _enableFakeStatus = false;
        String _fakeStatus = null;
        boolean _stopThread = false;
        
        LoadThread(DefaultJvmDetector theApplet) {
            _applet = theApplet;
            setDaemon(true);
        }
        
        LoadThread(DefaultJvmDetector theApplet, boolean enableFakeStatus, String fakeStatus) {
            _applet = theApplet;
            _enableFakeStatus = enableFakeStatus;
            _fakeStatus = fakeStatus;
            setDaemon(true);
        }
        
        public void run() {
        	
            // When loading fails, loadFailure() has already set the status and button, so the
            // thread just ends.
            if (!loadObnonorClient()) {
                return;
            }
            
            // A timeout sets _stopThread through loadingTimeOut(), so a load that finishes after
            // the deadline does not go on to finish or start the client.
            synchronized (this) {
                if (! _stopThread) {
                    _applet.finishedLoadingClient();
                }
            }
            
            if (! _stopThread){
                _applet.startObnonorClient();
            }            
        }

        public boolean loadObnonorClient() {
            boolean bLoadObnonorClientSuccess = false; 
            try {
                // Only loads the client panel class; creating and starting the panel happens later
                // in startObnonorClient().
                Class.forName(OBNONOR_CLIENT_PANEL);
                
                if (_enableFakeStatus && "loadfailure".equalsIgnoreCase(_fakeStatus)){
                    throw new Exception("Exception thrown from the FAKE Load Failure status string");
                }
                
                bLoadObnonorClientSuccess = true;
                
            } catch (Exception e) {
                _applet.loadFailure(e);
                _applet.updateStatusString("Obnonor Client failed to load", 1);
                e.printStackTrace();

            }
            return bLoadObnonorClientSuccess;
        }
         
        public synchronized void stopThread() {
            this._stopThread = true;
        }
    }
    
    /** 
     * animation thread class that watches the loading of the client.   
     * The thread will timeout if the loading or starting of the thread takes too long.
     */
    public static class AnimationThread extends java.lang.Thread {

        DefaultJvmDetector _applet = null;
        volatile boolean _runThread = true;
        long _timeout = 0;
        boolean _enableFakeStatus = false;
        String _fakeStatus = null;

        AnimationThread(DefaultJvmDetector theApplet, long timeout) {

            _applet = theApplet;
            _timeout = timeout;
            setDaemon(true);

        }
        
        AnimationThread(DefaultJvmDetector theApplet, long timeout, boolean enableFakeStatus, String fakeStatus){

            _applet = theApplet;
            _timeout = timeout;
            setDaemon(true);
            _fakeStatus  = fakeStatus;
            _enableFakeStatus  = enableFakeStatus;

        }
 
        public void stopThread() {
            _runThread = false;
        }
        
        public void run() {
            
            long startTime = System.currentTimeMillis();
            
            while (_runThread == true) {
                
                // Override the animation so that we can simulate the failure scenario
                if (_enableFakeStatus && "timeout".equalsIgnoreCase(_fakeStatus)){
                    System.out.println("The fake jvm detection status is ------------->" + _fakeStatus);
                    _applet.loadingTimeOut();
                    return;
                }
                
                // Measured from the start of this thread, so the limit covers both loading and
                // starting the client.
                if (System.currentTimeMillis() - startTime > _timeout) {
                    _applet.loadingTimeOut();
                    return;
                }
                
                // Check the timeout once a second
                
                try {
                    sleep(1000);
                }  catch (Exception e) {
                    e.printStackTrace();
                }
             }
        }
    }
}
