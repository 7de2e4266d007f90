/*
 * Draws an applet's loading screen into an off-screen image and copies it to the screen. paint
 * clears the background, then lays out a logo image, title text, display text, a bar image and a
 * version string around the applet's centre. Last, it draws either a system report or a status
 * message, chosen by the state string and the progress value. Element widths are measured once and
 * cached in _headerWidth until setBarImage or updateDisplayString sets it to 0.
 * createVerificationFailedButton replaces the applet's components with one button, and later
 * paints move that button below the drawn text.
 */
package com.obnonor.client.launcher;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionListener;

public class DefaultProgressHandler
    implements ProgressHandler
{
    /**
     * Slots into _width, one per measured element; INDEX_BARIMAGE+1 gives the array its length of
     * 4.
     */
    private static int INDEX_TITLE = 0;
    private static int INDEX_DISPLAY = 1;
    private static int INDEX_IMAGE = 2;
    private static int INDEX_BARIMAGE = 3;

    /**
     * Vertical unit of the layout: rows are placed at multiples and fractions of it below
     * _outputTop.
     */
    private final static int IMAGE_HEIGHT = 32;

    // Widths and outputs
    private int[] _width = new int[INDEX_BARIMAGE+1];
    /**
     * Width of the widest measured element; 0 means not measured, which makes the next
     * setLayoutSize measure every element again.
     */
    private int _headerWidth = 0;

    /**
     * Top-left of the layout box, recomputed from the applet size on every setLayoutSize call;
     * _outputTop is also the title's baseline.
     */
    private int _outputLeft = 0;
    private int _outputTop = 0;

    // Fields to store the actual Strings to be displayed
    private Color _bgcolor;
    private String  _titleString ="";
    private Image _titleImage = null;
    private Font _titleFont;
    private Font _displayFont;
    private String _statusString = "";
    private String _displayUnknownMessage = "";
    private String _loadStatus = "";
    private String _startStatus = "";
    private String _versionString = "";
    private String _displayString = "";

    private Applet _applet;
    private Image _barImage = null;

    /**
     * Alignment factor 0, 1 or 2, multiplied into the free space in getX.
     */
    private int _align;
    private Button _informationButton = new Button();
    /**
     * Off-screen image reused across paints; getBuffer replaces it only when the applet outgrows
     * it.
     */
    private Image _buffer;

    private DefaultProgressHandler()
    {}

    /**
     * Only the applet is set, so the strings stay empty and the images and fonts stay null. paint
     * then draws the background and the state-dependent part, left aligned.
     */
    public DefaultProgressHandler(Applet applet)
    {
        this._applet = applet;
    }

    /**
     * A null or empty displayString leaves _displayString as "". setLayoutSize and
     * drawLoadingString rely on that, because they call length() on it without a null check.
     */
    public DefaultProgressHandler(Color bgcolor,
                                  Image titleImage,
                                  String titleString,
                                  Font titleFont,
                                  String displayString,
                                  Font displayFont,
                                  Color align,
                                  String versionString,
                                  String displayUnknownMessage,
                                  Applet applet)
    {
       this._titleFont = titleFont;
       this._versionString = versionString;
       this._bgcolor = bgcolor;
       this._displayFont = displayFont;
       this._displayUnknownMessage = displayUnknownMessage;
       this._applet = applet;
       this._titleString = titleString;

       if ((displayString != null) && (displayString.length() > 0))
       {
           this._displayString = displayString;
       }

       this._titleImage = titleImage;

       // Horizontal alignment of the drawn elements within the enclosing box,
       // taken from the lowest 2 bits of the colour value:
       // 00 or 11 is left, 01 is center, and 10 is right.
       _align = align.getRGB() & 3;

       if (_align == 3) // impossible combination, use default instead.
       {
           _align = 0;
       }
    }

    /**
     * Blocks until the image has loaded, so its width and height are known when the layout is
     * measured again. An interrupt is swallowed, and then getWidth(null) may still return -1.
     */
    void setBarImage(Image barImage)
    {
        _barImage = barImage;
        // The widths are measured again at the next paint, so that the layout takes the new image.
        _headerWidth = 0;

        if (_barImage != null)
        {
            MediaTracker tracker = new MediaTracker(_applet);
            tracker.addImage(_barImage, 1);

            try
            {
                tracker.waitForAll();
            }
            catch (InterruptedException e)
            {}

            tracker.removeImage(_barImage);
        }

        // Asks for an update as soon as possible, so the new image and layout appear.
        _applet.repaint(0L);
    }

    /**
     * setLayoutSize must run first, because every draw method reads _outputLeft, _outputTop and
     * _headerWidth. setBgColor must come next, because its fill covers the whole area. The frame
     * is drawn into the buffer and copied with one drawImage call, so the screen never shows a
     * half-drawn frame.
     */
    public void paint(Graphics gr,
                      String state,
                      int progress)
    {
        Image buffer = getBuffer();
        Graphics bufferGraphics = buffer.getGraphics();
        Dimension dim = _applet.getSize();
        // Kept for detectErrorOrDrawBarRect, which compares it with timeout and failure states
        // when progress is 1 or 2.
        _statusString = state;

        setLayoutSize(bufferGraphics, dim);
        setBgColor(bufferGraphics, dim);
        drawLogo(bufferGraphics);
        drawTitle(bufferGraphics);
        drawLoadingString(bufferGraphics);
        drawBarImage(bufferGraphics);
        drawVersionString(bufferGraphics);
        detectErrorOrDrawBarRect(bufferGraphics, state, progress);
        gr.drawImage(buffer, 0, 0, null);
        bufferGraphics.dispose();
    }

    /**
     * A non-empty infoURL becomes the button label itself. Otherwise reason picks the text, and it
     * must not be null then, since equals is called on it.
     */
    public void createVerificationFailedButton(String infoURL,
                                               String reason)
    {
        if ((infoURL != null) && (infoURL.length() > 0))
        {
            createButton(infoURL);
        }
        else
        {
            if (reason.equals("unknown"))
            {
                createButton("The JVM was not recognized or untested - click to continue");
            }
            else
            {
                createButton("Click For more Information");
            }
        }
    }

    /**
     * Repaints only a strip starting at (_outputLeft, _outputTop), _headerWidth wide and 36 high,
     * instead of the whole applet.
     */
    public void animatedRepaint(String s)
    {
        _applet.repaint(_outputLeft, _outputTop, _headerWidth, 36);
    }

    private void setWidth(int index,
                          int width)
    {
        _width[index] = width;

        // The header width is the widest element measured since it was last set to 0, when a
        // message or image changed.
        if (_headerWidth < width)
        {
            _headerWidth = width;
        }
    }

    /**
     * The free space is multiplied before the division. Example: _outputLeft 100, _headerWidth 300
     * and element width 200 give 100 for left, 100+1*100/2=150 for centre and 100+2*100/2=200 for
     * right, so the element ends at the box's right edge of 400.
     */
    private int getX(int index)
    {
        return (_outputLeft + _align * (_headerWidth - _width[index]) / 2);
    }

    protected void setLayoutSize(Graphics gr, Dimension dim)
    {
        // Figure out how much space we need for the title, strings and images.
        if (_titleFont != null)
            gr.setFont(_titleFont);

        // Absent elements are not measured. If none has a width, _headerWidth stays 0 and
        // measuring repeats on every paint.
        if (_headerWidth == 0)
        {
            FontMetrics fm = null;

            if (_titleFont != null)
            {
                fm = gr.getFontMetrics(_titleFont);
            }
            else
            {
                fm = gr.getFontMetrics();
            }

            if ((_titleString != null) && (_titleString.length() > 0))
            {
                setWidth(INDEX_TITLE, fm.stringWidth(_titleString));
            }

            if (_displayFont != null)
            {
                fm = gr.getFontMetrics(_displayFont);
            }
            else
            {
                fm = gr.getFontMetrics();
            }

            if (_displayString.length() > 0)
            {
                setWidth(INDEX_DISPLAY, fm.stringWidth(_displayString));
            }

            if (_titleImage != null)
            {
                // getWidth(null) returns -1 while the image is still loading, which setWidth then
                // stores in _width.
                setWidth(INDEX_IMAGE, _titleImage.getWidth(null));
            }

            if (_barImage != null)
            {
                setWidth(INDEX_BARIMAGE, _barImage.getWidth(null));
            }
        }

        // Centres the box horizontally. Example: a 400x300 applet and _headerWidth 200 give left
        // 100 and top 150-32=118.
        _outputLeft = dim.width / 2 - _headerWidth / 2;
        _outputTop = (dim.height / 2) - IMAGE_HEIGHT;
    }

    protected void setBgColor(Graphics gr, Dimension dim)
    {
        // With no background colour, the fill uses whatever colour the buffer's Graphics starts
        // with.
        if (_bgcolor != null)
        {
            gr.setColor(_bgcolor);
        }

        // clear the whole applet area
        gr.fillRect(0, 0, dim.width, dim.height);
    }

    protected void drawLogo(Graphics gr)
    {
        if (_titleImage == null)
        {
            return;
        }

        try
        {
            // The logo's bottom edge sits 20 pixels above the title baseline. Exceptions are
            // printed and not rethrown, so the rest of paint still runs.
            gr.drawImage(_titleImage,
                         getX(INDEX_IMAGE),
                         (_outputTop - _titleImage.getHeight(null)) - 20,
                         null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void drawTitle(Graphics gr)
    {
        if (_titleString == null)
        {
            return;
        }

        // draw the text string
        if (_titleString.length() > 0)
        {
            gr.setColor(Color.black);
            gr.setFont(_titleFont);
            gr.drawString(_titleString, getX(INDEX_TITLE), _outputTop);
        }
    }

    protected void drawLoadingString(Graphics gr)
    {
        // draw the text string
        if (_displayString.length() > 0)
        {
            gr.setColor(Color.black);
            gr.setFont(_displayFont);
            // Baseline at _outputTop + 28, since 32*7/8 = 28.
            gr.drawString(_displayString,
                          getX(INDEX_DISPLAY),
                          _outputTop + IMAGE_HEIGHT * 7 / 8);
        }
    }

    protected void drawBarImage(Graphics gr)
    {
        if (_barImage == null)
        {
            return;
        }
        // Starts 35 pixels below _outputTop. The applet is the ImageObserver, so an image still
        // loading triggers further repaints.
        gr.drawImage(_barImage,
                     getX(INDEX_BARIMAGE),
                     _outputTop + IMAGE_HEIGHT + 3,
                     _applet);
    }

    protected void drawVersionString(Graphics gr)
    {
        if (_versionString == null)
        {
            return;
        }

        gr.setFont(_displayFont);

        // Metrics come from the font just set, which is the display font if one was given.
        FontMetrics fm = gr.getFontMetrics();
        int stringOutputWidth = fm.stringWidth(_versionString);
        // Right-aligns the version string to the right edge of the layout box.
        int stringOutputX = _outputLeft + _headerWidth-stringOutputWidth;
        // 46 pixels below _outputTop, pushed further down by the bar image's height. Example: a
        // 10-pixel bar puts the baseline at _outputTop + 56.
        int versionOutputTop = this._outputTop + IMAGE_HEIGHT + 3 + 8 + 3;

        if (_barImage != null)
        {
            versionOutputTop += _barImage.getHeight(null);
        }

        gr.drawString(_versionString, stringOutputX, versionOutputTop);
    }

    /**
     * The report lists labels at the box's left edge and values 120 pixels right of it, at +72,
     * +92 and +112. It then prints a red headline at +132 (33*32/8) and moves the button to +135,
     * just under it. Progress 1 covers the load phase and 2 the start phase; 3 only moves the
     * button.
     */
    protected void detectErrorOrDrawBarRect(Graphics gr,
                                            String animationstate,
                                            int progress)
    {
        // A "bad" state shows the report only while verifying. An "unknown" state shows it unless
        // _displayUnknownMessage is exactly "false".
        if((progress == 0 && animationstate.equals("bad"))
           || animationstate.equals("bug")
           || animationstate.equals("unmetrequirements")
           || ((animationstate.equals("unknown")) &&
               (((_displayUnknownMessage == null) ||
                 (!_displayUnknownMessage.equals("false"))))))
        {
            moveFailedButton(135);
            gr.drawString("Operating System:", _outputLeft, _outputTop + 72);

            gr.drawString(DefaultJvmDetector.getOsName() + " (" +
                          DefaultJvmDetector.getOsVersion() + ")",
                          _outputLeft + 120, _outputTop + 72);

            gr.drawString("Browser:", _outputLeft, _outputTop + 92);

            gr.drawString(DefaultJvmDetector.getBrowser(),
                          _outputLeft + 120, _outputTop + 92);

            gr.drawString("Java Vendor:", _outputLeft, _outputTop + 112);

            // Only for a vendor string containing microsoft is the build number added to the
            // vendor line.
            if ((DefaultJvmDetector.getJavaVendor().toLowerCase().indexOf("microsoft") > -1))
            {
                gr.drawString(DefaultJvmDetector.getJavaVendor() + " (" +
                              DefaultJvmDetector.getJavaVersion() + " / " +
                              DefaultJvmDetector.getBuild() + ")",
                              _outputLeft + 120, _outputTop + 112);
            }
            else
            {
                gr.drawString(DefaultJvmDetector.getJavaVendor() + " (" +
                              DefaultJvmDetector.getJavaVersion() + ")",
                              _outputLeft + 120, _outputTop + 112);
            }

            gr.setColor(Color.red);

            if (animationstate.equals("unknown"))
            {
                gr.drawString("Your system configuration has not been tested:", _outputLeft, _outputTop + 33 * IMAGE_HEIGHT/8);
            }
            else if (animationstate.equals("unmetrequirements"))
            {
                gr.drawString("Your system configuration does not meet the requirements.", _outputLeft, _outputTop + 33 * IMAGE_HEIGHT/8);
            }
            else
            {
                gr.drawString("Your system is not configured to run Obnonor:", _outputLeft, _outputTop +  33 * IMAGE_HEIGHT/8);
            }
        }
        else if (progress == 1)
        {
            moveFailedButton(55);

            if (_statusString.equals("timeout"))
            {
                gr.setColor(Color.red);
                gr.drawString("Loading Obnonor has taken longer than expected.",
                              _outputLeft,
                              _outputTop + 35 * 2);
            }
            else if (_statusString.equals("loadfailure"))
            {
                gr.setColor(Color.red);
                gr.drawString(_loadStatus, _outputLeft, _outputTop + 35 * 2);
            }
        }
        else if (progress == 2)
        {
            moveFailedButton(55);

            if (_statusString.equals("timeout"))
            {
                gr.setColor(Color.red);
                gr.drawString("Starting Obnonor has taken longer than expected.",
                              _outputLeft,
                              _outputTop + 35 * 2);
            }
            else if (_statusString.equals("startfailure"))
            {
                gr.setColor(Color.red);
                gr.drawString(_startStatus, _outputLeft, _outputTop + 35 * 2);
            }
        }
        else if (progress == 3)
        {
            moveFailedButton(55);
        }
    }

    /**
     * The buffer never shrinks: it is replaced only when the applet is wider or taller. System.gc
     * asks the VM to collect the previous buffer.
     */
    protected Image getBuffer()
    {
        Dimension dim = _applet.getSize();

        if ((_buffer == null)
            || _buffer.getWidth(null)<dim.width
            || _buffer.getHeight(null)<dim.height)
        {
            _buffer = _applet.createImage(dim.width, dim.height);
            System.gc();
        }

        return _buffer;
    }

    /**
     * Keeps the width and x position createButton gave the button and changes only its vertical
     * offset from _outputTop.
     */
    private void moveFailedButton(int offset)
    {
        if (_informationButton != null)
        {
         _informationButton.setBounds(_outputLeft-1,
                                      _outputTop + offset,
                                      _headerWidth + 1,
                                      30);
        }
    }

    /**
     * The layout is recomputed first, so the bounds use current positions. removeAll and a null
     * layout let the absolute bounds hold. The cast throws ClassCastException unless the applet
     * implements ActionListener.
     */
    private void createButton(String infoString)
    {
        setLayoutSize(getBuffer().getGraphics(), _applet.getSize());
        _applet.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        _applet.removeAll();

        _applet.setLayout(null);
        _informationButton = new Button();
        _informationButton.setBackground(_applet.getBackground());
        _informationButton.setLabel(infoString);
        _applet.add(_informationButton);
        _informationButton.setBounds(_outputLeft-1,
                                     _outputTop+65,
                                     _headerWidth+1,
                                     30);

        _informationButton.addActionListener((ActionListener)(_applet));
        _applet.repaint();
    }

    /**
     * A null or empty string clears the display text, so drawLoadingString then draws nothing.
     */
    public void updateDisplayString(String string)
    {
        if ((string != null) && (string.length() > 0))
        {
            _displayString = string;
        }
        else
        {
            _displayString = "";
        }

        // The widths are measured again at the next paint, and the whole applet is repainted,
        // because the new width can move every element.
        _headerWidth = 0;
        _applet.repaint();
    }
}
