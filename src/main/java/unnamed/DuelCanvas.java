package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import velratia.VelraTiaMidlet;

/**
 * DuelCanvas is the "pistol duel" mini-game inside the main quiz.
 *
 * The player controls a crosshair on the screen and must hit the
 * dean (Dekan) figure.
 * Depending on the chosen weapon, the player has a certain number
 * of shots and a required number of hits to win the duel.
 *
 * On success, the diploma screen is shown; on failure, the
 * "YOU LOSE" animation is played and the game returns back
 * to the {@link QuizCanvas}.
 */

public final class DuelCanvas extends Canvas implements Runnable {


    /** Current horizontal position of the dean sprite on the field. */
    private int dekanX;

    /** Current vertical position of the dean sprite on the field. */
    private int dekanY;

    /** Target X position for the explosion / impact effect. */
    private int targetX;

    /** Target Y position for the explosion / impact effect. */
    private int targetY;

    /** X position of the crosshair. */
    private int crosshairX;

    /** Y position of the crosshair. */
    private int crosshairY;

  

   
    /** Crosshair horizontal velocity per frame (in pixels). */
    private byte crosshairDX;

    /** Crosshair vertical velocity per frame (in pixels). */
    private byte crosshairDY;

    /** Dean horizontal velocity per frame (in pixels). */
    private byte dekanDX;

    /** Dean vertical velocity per frame (in pixels). */
    private byte dekanDY;

    /** Reference to the global {@link Display}. */
    private Display display;

    /** Index of the selected weapon (1 = rogatka, 2 = pistol, 3 = grenade). */
    private byte weaponType;

    /** Number of hits required to win the duel with the selected weapon. */
    private byte hitsNeeded;

    /** Maximum available shots for the selected weapon. */
    private byte maxShots;

    /** Current number of shots fired by the player. */
    private byte shotsFired;

    /** Current number of successful hits on the dean. */
    private byte hits;

    /** Game loop control flag. When true, the main loop terminates. */
    private boolean stopped;

    /** Internal Class for useful functions */
    private Renderer renderer;

    /** Graphics of the off-screen image the canvas paints. */
    private Graphics canvasGraphics;

    /** Graphics wrapper for the message bar image. */
    private Graphics hudGraphics;

    /** Graphics wrapper for the status bar image. */
    private Graphics bannerGraphics;

    /** Temporary off-screen graphics used when preparing images. */
    private Graphics tempGraphics;

    /** Y offset position used to animate the message bar. */
    private int bannerOffset;

    /** Back ground of the whole game scene. */
    private Image backgroundImage;

    /** Lower part of the scene, drawn over the dean sprite. */
    private Image bottomImage;

    /** Sprite for the dean figure. */
    private Image dekanImage;

    /** Image of the crosshair cursor. */
    private Image crosshairImage;

    /** Image of the currently selected weapon. */
    private Image weaponImage;

    /** Off-screen image backing the canvas drawing target. */
    private Image screenImage;

    /** Animation strip used for effects drawing. */
    private Image overlayImage;

    /** Image of the status bar with hits and shots. */
    private Image statusImage;

    /** Image of the message bar shown at the top. */
    private Image hudImage;

    /** Background tile drawn inside the bars. */
    private Image playfieldImage;

    /** Scream played when the dean is hit. */
    private Player screamSound;

    /** Main combat music player. */
    private Player fightMusic;

    /** Thread that runs the main game loop. */
    private Thread gameThread;

    /** True when the last shot hit the dean. */
    private boolean hitPending = false;

    /** True after a shot until its animation has been played; keys are ignored meanwhile. */
    private boolean cooldown = false;

    /** Random number generator used for dean movement. */
    private Random random;

    /** Reference to the parent {@link QuizCanvas} instance. */
    private QuizCanvas owner;

    /** Player's name shown on the diploma / results screen. */
    private String playerName;
    
    /** Single-element pixel buffer used for collision detection. */
    private int[] pixelBuffer;

    /** Flag controlling whether the game keys are handled. */
    private boolean keysEnabled;
    /**
     * True while the diploma waits for the continue key. keysEnabled is false then, so keyPressed
     * sends keys to handleSoftKey.
     */
    private boolean waitingForKey;
    /**
     * Set by handleSoftKey on the event thread and polled by waitForContinue on the game thread,
     * which resets it.
     */
    private boolean continueFlag = false;
   

    /**
     * Creates the duel canvas.
     */
    public DuelCanvas() {
        
        // Same starting state that setup restores.
        waitingForKey = stopped = keysEnabled = false;
        pixelBuffer = new int[1];
        shotsFired = hits = dekanDX = dekanDY = crosshairDX = crosshairDY = 0;
        weaponType = 1;
        dekanY = 50;
        dekanX = crosshairY = crosshairX = 0;
        random = new Random();
    }
    /**
     * Clear used image memory
     */
    private final void clearReferences() {

        canvasGraphics = null;
        tempGraphics = null;
        bannerGraphics = null;
        hudGraphics = null;
        crosshairImage = null;
        backgroundImage = null;
        bottomImage = null;
        dekanImage = null;
        weaponImage = null;
        screenImage = null;
        overlayImage = null;
        statusImage = null;
        hudImage = null;
        renderer = null;
        playfieldImage = null;
        playerName = null;
        fightMusic = null;
        screamSound = null;
        display = null;
        owner = null;
    }

    /**
     * Setup at start of the game
     */
    public final void setup(QuizCanvas owner, Display display, byte weaponType, String playerName) {
            
        // Reset so that setup can prepare the canvas again for a new duel.
        shotsFired = hits = dekanDX = dekanDY = crosshairDX = crosshairDY = 0;
        dekanY = 50;
        dekanX = crosshairY = crosshairX = 0;
        this.display = display;
        setFullScreenMode(true);
        this.owner = owner;
        //Create images
        screenImage = Image.createImage(132, 176);
        
        canvasGraphics = screenImage.getGraphics();
        renderer = new Renderer(display, canvasGraphics, screenImage);
        // The owner's sound flag and its vibration flag, which fire reads.
        renderer.setSoundFlags(this.owner.renderer.soundEnabled,this.owner.renderer.effectsEnabled);
        statusImage = Image.createImage(132, 35);
        bannerGraphics = statusImage.getGraphics();
        bannerGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        hudImage = Image.createImage(132, 35);
        hudGraphics = hudImage.getGraphics();
        // The banner starts one bar height above the screen and drawMessageBar slides it down.
        bannerOffset-=hudImage.getHeight();
        // 4 px smaller than the bar, so drawing it at (2,2) leaves a 2 px border.
        playfieldImage = Image.createImage(128,hudImage.getHeight()-4);
        Graphics g = playfieldImage.getGraphics();
        g.drawImage(renderer.loadImage("/background.png"), 0, -10, Graphics.LEFT | Graphics.TOP);
        this.weaponType = weaponType;
        this.playerName = playerName;
        // Shots and hits needed: weapon 1 needs 10 of 30, 2 needs 5 of 20, 3 needs 1 of 1. Any
        // other value leaves the previous counts and image unchanged.
        if (this.weaponType == 1) {
            maxShots = 30;
            hitsNeeded = 10;
            weaponImage = renderer.loadImage("/rogatka.png");
        }
        
        else if (this.weaponType == 2) {
            maxShots = 20;
            hitsNeeded = 5;
            weaponImage = renderer.loadImage("/pistol.png");
        }
        
        else if (this.weaponType == 3) {
            maxShots = 1;
            hitsNeeded = 1;
            weaponImage = renderer.loadImage("/granade.png");
        }
        bottomImage = renderer.loadImage("/End_Down.png");
        backgroundImage = renderer.loadImage("/End_Up.png");
        dekanImage = renderer.loadImage("/Dek_1.png");
        crosshairImage = renderer.loadImage("/cel.png");
        
        // Creation failures are swallowed, so either player may stay null; startPlayer and
        // closePlayer accept null.
        try { 
            fightMusic = Manager.createPlayer(getClass().getResourceAsStream("/Fight.mid"), "audio/midi"); 
            fightMusic.realize();
            fightMusic.prefetch();
            fightMusic.setLoopCount(-1);
                
        } 
        catch (Exception ex) {
                
            ;
        }
        try { 
            screamSound = Manager.createPlayer(getClass().getResourceAsStream("/Scream.wav"), "audio/x-wav"); 
            screamSound.realize();
            screamSound.prefetch();
            // A loop count of 1 plays once.
            screamSound.setLoopCount(1);
        }
        catch (Exception ex) {
                
            ;
        }
    }
    /**
     * Shows final results and dean-final animation
     */
    public final void showResult() {

        targetX = 53;
        targetY = 176/3;
        // Aligns the lower scene image to the bottom edge of the screen.
        int y = 176-bottomImage.getHeight();
        int i;
        int frameX = 0;
        for (i = 0; i<20; ++i) {
            //--If lose
            if( (hitsNeeded-hits) > maxShots-shotsFired) {
                if (i==5)
                    renderer.playSound("/Laugh.wav", 2, 2);
                renderer.drawImageSafe(backgroundImage, 0, 0);
                // 34*3 = 102, the height of one dean frame; frames are 45 px wide.
                renderer.drawClipped(dekanImage, dekanX, 50, frameX, 45, 34*3);   
                renderer.drawImageSafe(bottomImage, 0, y);
                
                // frameX runs 45, 90, ... 315, then restarts at 45. The strip must be at least 360
                // px wide, and its first frame is not used here.
                if (i % 7 == 0) 
                    frameX = 0;
                frameX+=45;
                drawMessageBar("Вы проиграли");
            }
            //--If win
            else {
                if (i==2)
                    renderer.startPlayer(screamSound);
                renderer.drawImageSafe(backgroundImage, 0, 0);
                // On a win the dean sinks 3 px per step, 57 px over the 20 steps.
                renderer.drawClipped(dekanImage, dekanX, 50+i*3, frameX, 45, 34*3);   
                
                renderer.drawImageSafe(bottomImage, 0, y);
                
                if (i % 7 == 0) 
                    frameX = 0;
                frameX+=45;
                drawMessageBar("Вы выиграли!!!");
                    
            }   
            // The status bar slides down from 140; at i = 19 it is at 140+3344/50 = 206, below the
            // screen.
            drawStatusBar(140+i*176/50);
            repaint();
            pause (100);
        }
        //if win
        if (hits == hitsNeeded) {         
            overlayImage = renderer.loadImage("/vzriv.png");
            // The explosion strip is read in 50 px frames, one every 150 ms.
            for (i = 0; i<=overlayImage.getWidth(); i+=50) {
                renderer.drawImageSafe(backgroundImage, 0, 0);
                renderer.drawImageSafe(bottomImage, 0, y);
                drawMessageBar("Вы выиграли!!!");
                renderer.drawClipped(overlayImage, dekanX, 43, i, 50, 60);   
                repaint();
                pause (150);
            }
        }   
        // Keys are off so no shot lands during the 2 s hold.
        keysEnabled = false;
        pause(2000);
        // On a loss control returns to the quiz scores here. On a win, run goes on to the diploma.
        if ( (hitsNeeded-hits) > maxShots-shotsFired) {
            renderer.closePlayer(fightMusic);
            renderer.closePlayer(screamSound);
            display.setCurrent(owner);
            owner.showFinalScores();
        }
        // Closes only the renderer's own player (the laugh). fightMusic is closed separately.
        renderer.stopMusic(); 
    
        System.gc();
    }
    /**
     * Draw Bar with stats of the game
     *
     * @param y position of the bar to come.
     */
    public final void drawStatusBar(int y) {
            
        bannerGraphics.setColor(0xB4CEFC);
        bannerGraphics.fillRect(0, 0, 132, statusImage.getHeight());
        
        bannerGraphics.drawImage(playfieldImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        bannerGraphics.setColor(0x0210BE);
        bannerGraphics.drawString(""+hits+"/"+hitsNeeded, 10, 5, Graphics.TOP | Graphics.LEFT);
        bannerGraphics.drawString(""+shotsFired+"/"+maxShots, 10, 20, Graphics.TOP | Graphics.LEFT);
        // The weapon icon is right-aligned with a 10 px margin.
        bannerGraphics.drawImage(weaponImage, statusImage.getWidth()-weaponImage.getWidth()-10, 10, Graphics.TOP | Graphics.LEFT);
        
        canvasGraphics.drawImage(statusImage, 0, y, Graphics.TOP | Graphics.LEFT);
    }
    /** 
     * Draws bullet-hole on the background image
     * */
    public final void markHit() {

        // Every shot builds a full 132x176 copy of the background with the new mark, so marks stay
        // for the rest of the duel.
        Image levelImage = Image.createImage(132, 176);
        tempGraphics = levelImage.getGraphics();
        tempGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        //if hit - draw red dot
        if (hitPending) {
            tempGraphics.setColor(0xAA0F01);
            // The mark sits 2 px from the crosshair's top-left corner, not at the hit point used
            // by fire.
            tempGraphics.fillArc(crosshairX+2, crosshairY+2, 5, 5, 0, 360);
            tempGraphics.setColor(0x000000);
            tempGraphics.fillArc(crosshairX+3, crosshairY+3, 3, 3, 0, 360);
        }
        //otherwise draw black dot
        else {
            tempGraphics.setColor(0x000000);
            tempGraphics.fillArc(crosshairX+2, crosshairY+2, 5, 5, 0, 360);
        }            
        backgroundImage = levelImage;
    }
    /**
     * Draw Bar with message on the top of the screen
     *
     * @param s Title of the bar
     */
    public final void drawMessageBar(String s) {
        hudGraphics.setColor(0xB4CEFC);
        hudGraphics.fillRect(0, 0, 132, hudImage.getHeight());
        hudGraphics.drawImage(playfieldImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        hudGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
        hudGraphics.setColor(0x0210BE);
        hudGraphics.drawString(s, 5, 10, Graphics.TOP | Graphics.LEFT);
        // Slides 3 px per call, then pins at 0: -35, -32, ..., -2, 1, then 0.
        if (bannerOffset<0) 
            bannerOffset+=3;
        else
            bannerOffset = 0;
        canvasGraphics.drawImage(hudImage, 0, bannerOffset, Graphics.TOP | Graphics.LEFT);        
    }
    /**
     * pause for proper frame rate on device properly
     * @param ms is time to pause for X ms
     */
    public final void pause(int ms) {
            
        try {     
            // Collects garbage before every sleep, which includes each 20 ms frame of the main
            // loop.
            System.gc();
            Thread.sleep(ms);
        } 
        catch (InterruptedException e) { 
            canvasGraphics.setColor(0xFA0606);
            canvasGraphics.drawString("Sorry, restart please program!", 10, 88, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawString(e.toString(), 10, 98, Graphics.TOP | Graphics.LEFT);
            repaint();
            quit();
        }
    }
    /**
     * Draws blood animation when hit
     *
     */
    public final void playHitAnimation() {
            
        overlayImage = renderer.loadImage("/blood.png");
        // Aligns the lower scene image to the bottom edge of the screen.
        int y = 176-bottomImage.getHeight();
        int d = 0;
        int i = 0;
        int frameX = 0;
        //Start scream
        renderer.startPlayer(screamSound);
        //--Show blood effect
        for (i = 0; i<20; ++i) {
            //redraw
            renderer.drawImageSafe(backgroundImage, 0, 0);
            //animate dean
            renderer.drawClipped(dekanImage, dekanX, dekanY, frameX, 45, 34*3);   
            
            renderer.drawImageSafe(bottomImage, 0, y);
            
            if (i % 7 == 0) 
                frameX = 0;
            frameX+=45;
            renderer.drawImageSafe(crosshairImage, crosshairX, crosshairY);
            // The effect is skipped at i = 0 and i = 16, giving 18 frames 24 px apart; offsets
            // reach 408, so the strip needs 432 px.
            if (i%16!=0) {
                //draw effect frame
                renderer.drawClipped(overlayImage, targetX, targetY, d, 24, 24);   
                d+=24;
            }
            drawStatusBar(140);
            repaint();
            pause (100);
        }   
        // fightMusic keeps playing during the scream, so startPlayer rewinds it and it restarts
        // from the beginning after every hit.
        renderer.startPlayer(fightMusic);
    }
    /**
     * Handle Game Keys
     * 
     * @param keyCode Pushed key code
     */
    public final void handleKey(int keyCode) {
    
        int gameAction = getGameAction(keyCode);
            
        // Keys are ignored until run has played the animation for the last shot and cleared
        // cooldown.
        if (cooldown)
            return;
        
        // Velocity is not cleared on key release; it holds until an edge stops it.
        switch (gameAction) {
            case UP:
                crosshairDY = -5;
                break;

            case RIGHT:
                crosshairDX = 5;
                break;

            case DOWN:
                crosshairDY = 5;
                break;

            case LEFT:
                crosshairDX = -5;
                break;

            case FIRE:
                fire();
                break;
        }
    }
    /**
     * Events for keys
     */
    public final void keyPressed(int keyCode) {
        
        if (keysEnabled)
            handleKey(keyCode);
        else
            if (waitingForKey) {
               handleSoftKey(keyCode);
            }        
    }
    /**
     * Handles the keys that leave the diploma screen (key 5 or key code -4).
     *
     * @param keyCode Pushed key code
     */
    public final void handleSoftKey(int keyCode) {

        if( keyCode == -4 || keyCode == KEY_NUM5) {
            waitingForKey = false;
            continueFlag = true;
        }
    }
    /**
     * Draws Shot animation when missed
     *
     */
    public final void playMissAnimation() {
            
        overlayImage = renderer.loadImage("/Pil.png");
        int y = 176-bottomImage.getHeight();
        
        
        int d = 0;
        int i = 0;
        int frameX = 0;
            
        // 9 frames; the effect is skipped at i = 0 and i = 8, giving 7 effect frames.
        for (i = 0; i<9; ++i) {
            //redraw
            renderer.drawImageSafe(backgroundImage, 0, 0);
            //animate dean
            renderer.drawClipped(dekanImage, dekanX, dekanY, frameX, 45, 34*3);   
            renderer.drawImageSafe(bottomImage, 0, y);
            
            if (i % 7 == 0) 
                frameX = 0;
            frameX+=45;
            renderer.drawImageSafe(crosshairImage, crosshairX, crosshairY);
            if (i%8!=0) {
                //draw effect frame
                renderer.drawClipped(overlayImage, targetX, targetY, d, 24, 24);   
                d+=24;
            }
            drawStatusBar(140);
            repaint();
            pause (100);
        }
    }
    /**
     * Moves the crosshair inside the field and draws it
     */
    public final void moveCrosshair() {  
            
        if (crosshairImage != null) {
            // Only the position before the step is tested against 0, so a step can go a few px
            // past the left edge for one frame; the next call pins X to 0. At the right edge X
            // stops at 132 minus the crosshair width.
            if (crosshairX>=0 && crosshairX+crosshairDX<=132-crosshairImage.getWidth()) {
                crosshairX+=crosshairDX;
            }
            else {
                crosshairDX = 0;
                if (crosshairX<0)
                    crosshairX = 0;
                else 
                    crosshairX = 132-crosshairImage.getWidth();
            }
            // Keeps the crosshair above the bottom 35 px, the status bar's height.
            if (crosshairY>=0 && crosshairY+crosshairDY<=176-crosshairImage.getHeight()-35) {
                crosshairY+=crosshairDY;
            }
            else {
                crosshairDY = 0;
                if (crosshairY<0)
                    crosshairY = 0;
                else 
                    crosshairY = 176-crosshairImage.getHeight()-35;
            }
            renderer.drawImageSafe(crosshairImage, crosshairX, crosshairY);
        }
    }
    /**
     * Moves the dean, bouncing at the field borders, and draws him
     */
    public final void moveDekan() {
            
        //move the dekan
        if (dekanImage != null) {
            // Reverses before moving when the next step would leave 0..87 (132-45), so the dean
            // never steps outside.
            if (dekanX+dekanDX>=0 && dekanX+dekanDX<=132-45) {
                
            }
            else { 
                dekanDX = (byte) (-1*dekanDX);
            }
            // The dean's Y stays roughly within 45..99 (176-102+25).
            if (dekanY+dekanDY-45<0 || dekanY+dekanDY-25>176-102) {
                dekanDY = (byte) (-1*dekanDY);
            }
            dekanX+=dekanDX;
            dekanY+=dekanDY;
            renderer.drawClipped(dekanImage, dekanX, dekanY, 0, 45, 102);
        }
        canvasGraphics.setColor(0x000000);
    }
    /** 
     * Draw function
     *
     * @param g graphics wrapper
     */
    public final void paint(Graphics g) {
            
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
    }
    /**
    * Main game loop
    */
    public final void run() {
       
        // Aligns the lower scene image to the bottom edge of the screen.
        int y = 176-bottomImage.getHeight();
        int i;
        //------------------------------------------------------ Main Loop
        //---Play music
        renderer.startPlayer(fightMusic);
        keysEnabled = true;
        stopped = false;
        while (stopped == false) {
            //--pick a random direction for the dean
            dekanDX = (byte) random.nextInt(2);
            dekanDY = (byte) random.nextInt(2);
            if (dekanDX == 0)
                dekanDX = 3;
            else
                dekanDX = -3;
            if (dekanDY == 0)
                dekanDY = 3;
            else
                dekanDY = -3;
            for (i = 0; i < 10 && stopped != true; ++i) {
                //all hits scored: show the diploma
                if (hits == hitsNeeded) {
                    // No shot may land while the win plays.
                    keysEnabled = false;
                    showResult();
                    backgroundImage = renderer.loadImage("/background.png");
                    renderer.drawImageSafe (backgroundImage, 0, 0);    
                    renderer.drawImageSafe (renderer.loadImage("/Diplom.png"), 4, 4);
                    renderer.drawImageSafe (renderer.loadImage("/Stamp.png"), 96, 120);
                    renderer.drawImageSafe (renderer.loadImage("/Podpisi.png"), 0, 2);
                    canvasGraphics.setColor(0x573C75);
                    canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
                    
                    canvasGraphics.drawString(""+playerName, 50, 33, Graphics.TOP | Graphics.LEFT);   
                    // owner.correctByCourse must hold at least six entries.
                    canvasGraphics.drawString(""+owner.correctByCourse[0], 103, 47, Graphics.TOP | Graphics.LEFT);   
                    canvasGraphics.drawString(""+owner.correctByCourse[1], 59, 60, Graphics.TOP | Graphics.LEFT);   
                    canvasGraphics.drawString(""+owner.correctByCourse[2], 59, 73, Graphics.TOP | Graphics.LEFT);   
                    canvasGraphics.drawString(""+owner.correctByCourse[3], 59, 86, Graphics.TOP | Graphics.LEFT);   
                    canvasGraphics.drawString(""+owner.correctByCourse[4], 59, 99, Graphics.TOP | Graphics.LEFT);   
                    canvasGraphics.drawString(""+owner.correctByCourse[5], 59, 112, Graphics.TOP | Graphics.LEFT);   
                    this.repaint();
                    renderer.closePlayer(fightMusic);
                    renderer.closePlayer(screamSound);
                    renderer.playSound("/Menu.mid", 1, -1);
                    // Blocks the game thread until key 5 or key code -4 sets continueFlag.
                    waitForContinue();
                    owner = null;
                    // A new quiz and menu replace this duel.
                    owner = new QuizCanvas(display);
                            
                    GameMenuCanvas menu = new GameMenuCanvas(display, false, owner);
                    menu.startThread();
                    display.setCurrent(menu);
                    // Comes after the new menu is shown, because that uses display, which is
                    // cleared here.
                    clearReferences();
                    stopped = true;
                }
                else {
                    if (hitPending) {
                        playHitAnimation();
                        hitPending = false;
                        cooldown = false;
                    }
                    else if (cooldown) {
                        playMissAnimation();
                        hitPending = false;
                        cooldown = false;
                    }
                    else {
                        renderer.drawImageSafe(backgroundImage, 0, 0);
                        moveDekan();
                        renderer.drawImageSafe(bottomImage, 0, y);
                        moveCrosshair();
                    }
                    drawStatusBar(140);
                }
                // Checked every frame; break ends the frame loop and stopped ends the outer loop.
                if ( (hitsNeeded-hits) > maxShots-shotsFired) {
                    keysEnabled = false;
                    stopped = true;
                    break;
                }
                repaint();
                pause (20);
            }    
        }
        // A lost duel shows its result here; a won duel was handled inside the loop.
        if ( (hitsNeeded-hits) > maxShots-shotsFired) 
            showResult();
            
        System.gc();
    
        pause(1000);
    }
    /**
     * Handles event of firing
     */
    public final void fire() {
            
        // The shot counts before the hit test. cooldown is raised only after the test, so run never
        // takes a hit for a miss; it holds keys until run plays the hit or miss animation.
        shotsFired++;
        if (renderer.effectsEnabled)
            display.vibrate(300);
        //check for a hit
        if (crosshairImage != null && dekanImage != null) {
            int aimY; int aimX;
            // Both values are the crosshair's center.
            aimX = crosshairX+crosshairImage.getWidth()/2;
            aimY = crosshairY+crosshairImage.getHeight()/2;
            //the grenade always hits
            if (weaponType == 3) {
                hits++;
                hitPending = true;
            }
            //check the aim is on the dean
            else {
                // The point must lie inside the dean's 45 px wide box and above y = 105.
                if (aimX>dekanX && aimX<dekanX+45 && aimY>dekanY && aimY<dekanY+dekanImage.getHeight() && aimY<105) {
                    //'Hard' collision detection.
                    dekanImage.getRGB(pixelBuffer, 0, 1, aimX-dekanX, aimY-dekanY, 1, 1);
                    if (pixelBuffer[0] != 0xFFFFFF && pixelBuffer[0]!= 0x000000) {
                        hits++;
                        hitPending = true;
                    }
                }    
            }
            // A mark is added for hits and misses alike.
            markHit();
            // The effect origin is 16 px up and left of the crosshair center.
            targetX = aimX-16;
            targetY = aimY-16;
        }
        cooldown = true;
    }    
    public final void startGame () {
            
        // Each call starts a new thread running run.
        gameThread = new Thread(this);
        gameThread.start();
        repaint();
    }
    /** 
     * Exit the application
     */
    public final void quit() {
        // Relies on the instance set in the MIDlet constructor. Per MIDP, notifyDestroyed does not
        // call destroyApp.
        VelraTiaMidlet.instance.notifyDestroyed();
    }
    /**
     * Wait to return for the Menu
     *
     */
    public final void waitForContinue() {
        canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        waitingForKey = true;
        renderer.drawButtonLabel("Дальше", 92, 162, (byte)4);
        repaint();
        
        // Polls every 100 ms.
        while (continueFlag == false) {
            pause(100);
        }
        continueFlag = false;
    }
}
