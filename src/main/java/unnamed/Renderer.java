package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Utility class that performs all drawing of UI primitives,
 * handles simple sound playback, and loads images.
 */
public final class Renderer {

    /** Reference to the currently active {@link Display}. */
    private Display display;

    /** Backbuffer graphics wrapper passed from the canvas. */
    private Graphics graphics;

    /** Off-screen graphics used for temporary composition. */
    private Graphics bufferGraphics;

    /** Height of the last drawn speech bubble. */
    public int panelHeight;

    /** Button image for normal state (non-selected). */
    private Image buttonImage;

    /** Button image for selected / highlighted state. */
    private Image buttonImageFlipped;

    /** Off-screen image used as a compositing buffer. */
    private Image bufferImage;

    /** Last created background image. */
    public Image backgroundImage;

    /** Simple modal alert used to display errors. */
    private Alert alert;

    /** Helper object for rendering multi-line text inside bubbles. */
    private FontText textBox;

    /** Currently active media player (music or sound effect). */
    private Player player;

    /** Normal text font used by most UI elements. */
    private final Font normalFont;

    /** Bold text font used for buttons and highlighted labels. */
    private final Font boldFont;

    /** Horizontal offset used when drawing characters on buttons. */
    private int charOffset;


    /** Global flag indicating whether any sound (music or effects) is enabled. */
    public boolean soundEnabled;

    /** Flag indicating whether sound effects specifically are enabled. */
    public boolean effectsEnabled;

    /**
     * Creates the renderer.
     *
     * @param display     Target {@link Display}
     * @param graphics    Backbuffer graphics to draw into
     * @param bufferImage Off-screen image used for composition
     */
    public Renderer(Display display, Graphics graphics, Image bufferImage) {
        
        normalFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        soundEnabled = true;
        effectsEnabled = true;
        player = null;
        //Prepare Resources
        this.display = display;
        this.graphics = graphics;
        this.bufferImage = bufferImage;
        alert = new Alert("Error", "Sorry", null, null);
        alert.setTimeout(4000);
        // Sizes are stored in bytes, so the sheet must be at most 254 px wide and 127 px tall, or
        // the cast wraps.
        byte btnW; byte btnH;
        // Buttons.png holds two equal frames side by side: normal on the left, highlighted on the
        // right.
        Image buttons = loadImage("/Buttons.png");
        btnW = (byte)(buttons.getWidth()/2);
        btnH = (byte)buttons.getHeight();
        buttonImage = Image.createImage(btnW, btnH);
        Graphics gtemp = buttonImage.getGraphics();
        gtemp.drawImage(buttons, 0, 0, Graphics.TOP | Graphics.LEFT);
        buttonImageFlipped = Image.createImage(btnW, btnH);
        gtemp = buttonImageFlipped.getGraphics();
        // Shifting left by one frame width copies the right half, so the "flipped" image is the
        // second frame, not a mirror.
        gtemp.drawImage(buttons, -btnW, 0, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draws a button with a label at the given position
     *
     * @param s      Button's title
     * @param x      Left edge of the button
     * @param y      Top edge of the button
     * @param nparts Amount of rectangular parts for button
     */
    public final void drawButtonLabel(String s, int x, int y, byte nparts) {
        int i;
        // Segments step 10 px whatever the segment width, so wider segments overlap; 4 parts of 14
        // px span 30+14 = 44 px.
        for (i = 0; i<nparts; ++i) {
            graphics.drawImage(buttonImage, x+i*10, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0x03567D);
        graphics.setFont(boldFont);
        graphics.drawString(s, x+2, y+2, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draws the name entry field
     *
     * @param name      Characters of the name (7 are drawn)
     * @param position  Position of editable symbol (1-based)
     * @param x      Point of place to draw horizontally
     * @param y      Point of place to draw vertically
     */
    public final void drawNameEntry(char []name, byte position, int x, int y) {
        int i;
        graphics.setFont(boldFont);
        graphics.setColor(0x822B00);
        // The frame is 150x39 with its corner 15 px up and left of (x,y); the background below is
        // inset 2 px on every side.
        graphics.fillRect(x-15, y-15, 150, 39);
        drawImageSafe(createBackground(146,35), x-13, y-13);
        graphics.setColor(0x690000);
        graphics.drawString("Введите Ваше имя: ", x-5,y-12,Graphics.TOP | Graphics.LEFT);
        // name must hold at least 7 chars; exactly seven cells are drawn, 15 px apart.
        for (i = 0; i<7; ++i) {

            // position is 1-based; 0 or any value above 7 highlights no cell.
            if (i == position-1) { 
                graphics.drawImage(buttonImageFlipped, x+i*15, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawImage(buttonImage, x+i*15, y, Graphics.TOP | Graphics.LEFT);
            }
            //Center text on button
            charOffset = (buttonImage.getWidth()-boldFont.charWidth(name[i]))/2-1;
            graphics.drawString(""+name[i], x+i*15+charOffset, y+2, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Draws button centered horizontally on the buffer image
     *
     * @param s      Button's title
     * @param x      Ignored, the button is centered
     * @param y      Top edge of the button
     * @param flip   Draw the highlighted button
     * @param nparts Amount of rectangular parts for button
     */
    public final void drawMenuButton(String s, int x, int y, boolean flip, byte nparts) {
        int i;
        // The x argument is replaced. The width assumes a final 14 px segment: a 132 px buffer and
        // 4 parts give (132-44)/2 = 44.
        x= (bufferImage.getWidth()-((nparts-1)*10+14))/2;
        Image buttonFace = buttonImage;
        if (flip)
            buttonFace= buttonImageFlipped;
        for (i = 0; i<nparts; ++i) {
            graphics.drawImage(buttonFace, x+i*10, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(boldFont);
        graphics.setColor(0x03567D);
        graphics.drawString(s, x+1, y+1, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draws Speech Bubble with defined params
     *
     * @param x           X-Position
     * @param y           Y-Position
     * @param width       width of the bubble
     * @param type        tail direction (1-4, other values draw no tail)
     * @param msg         Message to draw
     */
    public final void drawSpeechBubble(int x, int y, int width, int type, String msg) {

        String line; int halfWidth;
        // width-2 leaves room for the 1 px outline on each side.
        textBox = new FontText(msg, normalFont, width-2);
        // 4 px padding plus 12 per line: two lines give 28. A single line would give 16 and is
        // raised to 20.
        panelHeight = 4+textBox.lineCount*12;
        if (panelHeight == 16)
            panelHeight+=4;
        int i;
        graphics.setColor(0x000000);
        // Black fill with a white fill inset 1 px leaves a 1 px outline.
        graphics.fillRoundRect(x, y, width, panelHeight, 10, 10);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(x+1, y+1, width-2, panelHeight-2, 10, 10);
        halfWidth = width/2;
        //type 1: tail points up on the left side
        if (type == 1) {
            graphics.setColor(0x000000);
            graphics.fillTriangle(x+30-12, y-22, x+30+22, y, x+30, y);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(x+30-10, y-20, x+30+20, y, x+30+3, y+1);
        }
        else if (type == 2) {
            graphics.setColor(0x000000);
            graphics.fillTriangle(x+halfWidth-12, y+panelHeight+22, x+halfWidth+22, y+panelHeight, x+halfWidth, y+panelHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(x+halfWidth-10, y+panelHeight+20, x+halfWidth+20, y+panelHeight-1, x+halfWidth+3, y+panelHeight-1);
        }
        else if (type == 3) {
            graphics.setColor(0x000000);
            graphics.fillTriangle(x-30+width +12, y-22, x-30+width -22, y, x-30+width, y);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(x-30+width +10, y-20, x-30+width -20, y, x-30+width -3, y+1);
        }
        else if (type == 4) {
            graphics.setColor(0x000000);
            graphics.fillTriangle(x-halfWidth+width +12, y+panelHeight+22, x-halfWidth+width -22, y+panelHeight, x-halfWidth+width, y+panelHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(x-halfWidth+width +10, y+panelHeight+20, x-halfWidth+width -20, y+panelHeight-2, x-halfWidth+width -3, y+panelHeight-1);
        }
        // Text is drawn through a separate Graphics of bufferImage, so the clip and colour set on
        // graphics do not apply to it.
        Graphics g = bufferImage.getGraphics();
        for (i = 0; i<textBox.lineCount; i++) {
            graphics.setColor(0xFF);
            line = textBox.getLine(i);
            textBox.drawText(g, 1, line, x+2, y+4+i*10);
        }
    }
    /**
     * Draws Part of image with offset, size and place coord
     *
     * @param i     Image to clip
     * @param x     Place to draw horizontally
     * @param y     Place to draw in Y vertically
     * @param offset Offset for the position to clip from
     * @param w      Width of the drawn part
     * @param h      Height of the drawn part
     */
    public final void drawClipped(Image i, int x, int y, int offset, int w, int h) {
        // A new Graphics is taken on every call, so this clip never carries over to later calls or
        // to graphics.
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setClip(x, y, w, h);
        // Shifting by offset selects one frame of a horizontal strip: offset 90 with w 45 shows
        // the third 45 px frame.
        bufferGraphics.drawImage(i, x-offset, y, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Create a background image of the given size
     *
     * @param width  Width of the image
     * @param height Height of the image
     * @return Image created having proper size
     */
    public final Image createBackground(int width, int height) {
        // The field is replaced on every call and the returned image is that same object.
        // background.png is loaded again each time.
        backgroundImage = Image.createImage(width, height);
        Graphics gInternal = backgroundImage.getGraphics();
        // Drawn 10 px higher; any area the image does not cover keeps the white fill of a new
        // mutable image.
        gInternal.drawImage(loadImage("/background.png"), 0, -10, Graphics.LEFT | Graphics.TOP);
        return backgroundImage;
    }
    /**
     * Show error in modal {@link Alert}.
     *
     * @param message Message text to display
     */
    public final void showError(String message) {
        alert.setString(message);
        display.setCurrent(alert);
    }
    /**
     * Load image from resources.
     *
     * @param path Path to the game resource (must start with "/")
     * @return Loaded image
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } 
        catch (IOException ex) {
            // A missing or unreadable resource shows the alert and falls through to a 1x1
            // placeholder, so this method never returns null.
            alert.setString("Sorry, "+path+" is not found or incorrect format!");
            display.setCurrent(alert);
        }
        return Image.createImage(1,1);
    }
    /**
     * Pause Music playing.
     *
     */    
    public final void pauseMusic() {
        if (player != null) {
            try {
                System.out.println ("pausePlaying");
                player.stop();
            } 
            catch (Exception ex) {
                ;
            }
        }
    }
    /**
     * Start sound from resources.
     *
     * @param music Path to the sound file (must start with "/")
     * @param type Type of file (1 = Midi, 2 = Wav)
     * @param nloops Number of repeats (-1 = Infinite)
     */
    public final void playSound(String music, int type, int nloops) {
        // The previous player is closed first, so none is left running or held open.
        stopMusic();
        try {
            // Types other than 1 and 2 create nothing, and no player is then started.
            InputStream is = getClass().getResourceAsStream(music);
            if (type == 1)
                player = Manager.createPlayer(is, "audio/midi");
            if (type == 2)
                player = Manager.createPlayer(is, "audio/x-wav");

            // Any failure while creating or preparing the player is swallowed, and setup stops at
            // the failing step.
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(100);
            // -1 loops without end.
            player.setLoopCount(nloops);
        } 
        catch (Exception ex) {
            ;
        }

        // While sound is off, the prepared player is kept unstarted; resumeMusic starts it once
        // sound is switched back on.
        if (soundEnabled && player != null) {
            try {
                player.start();
            } catch (MediaException ex) {
            }
        }
    }
    /**
     * Stop Music playing.
     *
     */
    public final void stopMusic() {
        if (player != null) {
            try {
                // The field is cleared, so pause and resume do nothing until the next playSound.
                player.close();
            } 
            catch (Exception ex) {
                ;
            }
            player = null;
        }
    }
    /**
     * Close the given player
     *
     */
    public final void closePlayer(Player p) {
        if (p != null) {
            try {
                p.close();
            }
            catch (Exception ex) {
                ;
            }
        }
    }
    /**
     * Play prepared player
     *
     */
    public final void startPlayer(Player p) {
        if (soundEnabled && p != null) {
            try {
                // Rewinds a player that is already running, so each call restarts it from the
                // beginning.
                if (p.getState() == Player.STARTED)
                    p.setMediaTime(0);
                p.start();
            } catch (MediaException ex) {
            }
        }
    }
    /**
     * Continue Music playing.
     *
     */
    public final void resumeMusic() {
        if (player != null) {
            try {
                System.out.println ("startPlaying");                    
                player.start();
            } 
            catch (Exception ex) {
                ;
            }
        }
    }
    /**
     * Same as graphics.drawImage but shows an error alert for a null image
     *
     */
    public final void drawImageSafe (Image imageToDraw, int x, int y) {
        try {
            // Per MIDP, drawImage throws NullPointerException for a null image; no other failure
            // is caught here.
            graphics.drawImage (imageToDraw, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (NullPointerException ex) {
            alert.setString ("Sorry, file is not load or is null!");
            display.setCurrent(alert);
        }
    }
    /**
     * Change flags of sound for sound-level setting changing
     *
     */
    public final void setSoundFlags( boolean soundFlag, boolean effectsFlag) {
        soundEnabled = soundFlag;
        effectsEnabled = effectsFlag;
        // Switching sound off only stops the player; switching it on resumes it from where it
        // stopped.
        if (!soundEnabled)
            pauseMusic();    
        else
            resumeMusic();
    }
}
