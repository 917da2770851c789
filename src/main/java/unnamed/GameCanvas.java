/*
 * Runs a timed shooting duel on a full-screen canvas: a game thread moves an enemy sprite and a
 * crosshair over an off-screen frame image, and key presses steer the crosshair or fire. setupGame
 * must run before startGame, because it creates the frame buffer, the UiRenderer, the images and
 * the players that run and every drawing method use. Key handling and the game thread share state
 * through flags: fire counts a shot and sets hitFlag and actionRequested, and the loop in run
 * plays a hit or miss animation and then clears them. When hits reach targetHits the loop shows a
 * results sheet, waits for a menu key and hands the display to a new menu; when the remaining
 * shots can no longer reach the target, the losing sequence returns the display to the owner.
 */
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

public final class GameCanvas extends Canvas implements Runnable {
    public VelraTiaMidlet midlet; // ссылка на класс мидлета
    private Display display; //экран
    /**
     * frameGraphics draws into frameImage, the buffer that paint copies; statusGraphics and
     * messageGraphics draw into their own strip images, which are then drawn onto the frame.
     */
    private Graphics frameGraphics, hitGraphics, statusGraphics, messageGraphics;
    private Image frameImage, targetImage, enemyImage, weaponImage, // изображения прицел, враг, оружие
                  endImage, endDownImage, statusBarImage, messageBarImage, backgroundImage; // изображения конца игры, полосы статуса, полосы сообщений, фона
    private Image effectImage; // кадры анимации эффектов
   
    private boolean hitFlag = false; // попадание
    private boolean actionRequested = false; // флаг выстрела
    private boolean menuRequested = false; // меню
    private boolean exitRequested = false; // выход на главное меню
    /**
     * started routes key presses to handleGameAction in keyPressed; finished ends the outer loop
     * of run.
     */
    private boolean finished, started; // финиш, старт (заканчить, начать)
    private byte targetDX, targetDY; // направление движения прицела
    private byte enemyDX, enemyDY; // напрвление движения цели (вправо, вниз или влево, вверх)
    private byte weaponType; // тип оружие (1 - рогатка, 2 - пистолет, 3 - граната)
    /**
     * The game is lost once targetHits - hits > maxShots - shots. With 5 hits needed and 20 shots,
     * 16 misses leave 4 shots for 5 hits, so 5 > 4 ends the game.
     */
    private byte shots, maxShots, hits, targetHits; // выстрелов, всего выстрелов, попаданий, нужно попаданий

    private Thread gameThread;
    private int enemyX,enemyY, targetX, targetY, hitX, hitY; // Х и У цели, прицела, X и Y куда попали
    private final int canvasWidth, canvasHeight;
    /**
     * Vertical position of the message strip: setupGame moves it up by the strip height so the
     * strip starts above the screen, and drawMessage slides it down.
     */
    private int messageOffset;
    private Random random;
    private UiRenderer ui;
    private QuizCanvas owner; // экран игры, к которому возвращается дуэль
    private Player backgroundMusic, endMusic; // фоновая ыузыка и музыка конца
    
    private String playerName; // имя игрока

    /**
     * Drops references to buffers, images, players, display and owner once the game has handed the
     * display to the menu; drawing methods depend on these fields, so this comes after the last
     * drawing step.
     */
    private void clearResources() {
        // Освободить ресурсы
        frameGraphics = null;
        hitGraphics = null;
        statusGraphics = null;
        messageGraphics = null;
        targetImage = null;
        endImage = null;
        endDownImage = null;
        enemyImage = null;
        weaponImage = null;
        frameImage = null;
        effectImage = null;
        statusBarImage = null;
        messageBarImage = null;
        ui = null;
        backgroundImage = null;

        playerName = null;
        backgroundMusic = null;
        endMusic = null;
        
        display = null;
        owner = null;
    }

    /**
     * Width and height are read once here, before setupGame turns on full-screen mode, and stay
     * fixed in the final fields.
     */
    public GameCanvas() {
        targetDX = targetDY = enemyDX = enemyDY = shots = hits = 0;
        weaponType = 1;
        enemyY = 50;
        enemyX = targetY = targetX = 0;
        canvasWidth = getWidth(); // ширина
        canvasHeight = getHeight(); // выота

        random = new Random(); // задание случайного числа
    }

    /**
     * Needs setupGame first, since run reads endDownImage and ui as soon as the thread starts.
     */
    public final void startGame() {
        // запуск игрового процесса
        gameThread = new Thread(this);
        gameThread.start();
        repaint(); 
    }
    /**
     * Sets menuRequested so keyPressed sends keys to handleMenuKey, then polls every 100 ms on the
     * calling thread until handleMenuKey sets exitRequested; the flag is reset so a later wait
     * blocks again.
     */
    public final void showMenuAndWait() {
        // Рисуем подсказку для меню
        frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        menuRequested = true;
        ui.drawButtonBar("Дальше",canvasWidth-50,canvasHeight-14, (byte)5);
        repaint();
        while (!exitRequested) {
            sleepMillis(100);
        }
        exitRequested = false;
    }

    /**
     * Resets counters and positions and builds all buffers. Status and message strips are each a
     * fifth of the canvas height, e.g. 41 px on a 208 px screen.
     */
    public final void setupGame(QuizCanvas owner, Display display, byte weaponType, String playerName, VelraTiaMidlet midlet) {
        
        shots = hits = targetDX = targetDY = enemyDX = enemyDY = 0;
        enemyY = 50;
        enemyX = targetY = targetX = 0;
        this.midlet = midlet;
        
        this.display = display;
        setFullScreenMode(true);
        this.owner = owner;
        
        frameImage = Image.createImage(canvasWidth, canvasHeight);
        frameGraphics = frameImage.getGraphics();
        
       ui = new UiRenderer(display, frameGraphics);  
        
       // The sound flag, and the vibration flag that fire reads.
       ui.setAudioFlags(owner.renderer.soundEnabled, owner.renderer.effectsEnabled);

      // полоса статуса
      statusBarImage = Image.createImage(canvasWidth, canvasHeight/5);
      statusGraphics = statusBarImage.getGraphics();
      statusGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
      
      
      messageBarImage = Image.createImage(canvasWidth, canvasHeight/5);
      messageGraphics = messageBarImage.getGraphics();
      
      messageOffset-=messageBarImage.getHeight();
      // The strip background is 4 px smaller in each direction, so drawing it at (2, 2) leaves a 2
      // px border of the fill colour.
      backgroundImage = Image.createImage(canvasWidth-4, messageBarImage.getHeight()-4);

        Graphics dst = backgroundImage.getGraphics();
        // Drawn 10 px higher, so the top 10 px of the picture are cut off.
        dst.drawImage(ui.loadImage("/background.png"), 0, -10, 0);


        // Настройка оружия
       this.weaponType = weaponType;
       this.playerName = playerName; // строка с именем игрока
          // Type 1 gives 30 shots for 10 hits, type 2 gives 20 for 5, type 3 one shot that fire
          // counts as a hit; any other type leaves maxShots, targetHits and weaponImage as they
          // were.
          if (weaponType == 1) {
               maxShots = 30;
               targetHits = 10;
               weaponImage = ui.loadImage("/rogatka.png");
           }  else if (weaponType == 2) {
               maxShots = 20;
               targetHits = 5;
               weaponImage = ui.loadImage("/pistol.png");
           }   else if (weaponType == 3) {
               maxShots = 1;
               targetHits = 1;
               weaponImage = ui.loadImage("/granade.png");
           }
        
    
        endDownImage = ui.loadImage("/End_Down.png");
        endImage = ui.loadImage("/End_Up.png");

        enemyImage = ui.loadImage("/Dek_1.png");
        targetImage = ui.loadImage("/cel.png");
        // Loop count -1 repeats the music without end. A failure leaves the player null, and the
        // UiRenderer player methods skip null players.
        try {
            backgroundMusic = Manager.createPlayer(getClass().getResourceAsStream("/Fight.mid"),"audio/midi");
            backgroundMusic.realize();
            backgroundMusic.prefetch();
            backgroundMusic.setLoopCount(-1);

        } catch (Exception e) {
         }
        try {
            endMusic = Manager.createPlayer(getClass().getResourceAsStream("/Scream.wav"),"audio/x-wav");
            endMusic.realize();
            endMusic.prefetch();

        } catch (Exception e) {
         }
    }



    /**
     * On interruption it writes a red notice into the frame buffer and repaints instead of
     * rethrowing, so the caller goes on as if the pause had ended.
     */
    public final void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);  // пауза в милисекундах
        } catch (InterruptedException ie) {
            frameGraphics.setColor(0xFA0606);
            frameGraphics.drawString("Sorry, restart please program!", 10, canvasHeight/2, 0);
            frameGraphics.drawString(ie.toString(), 10, canvasHeight/2+10, 0);

           repaint();
        }
        
    }


    /**
     * Only copies the buffer; all game drawing happens on the game thread into frameImage.
     */
    public final void paint(Graphics g) {
        //  Отображение кадра
        g.drawImage(frameImage, 0, 0, 0);
    }



    /**
     * Reverses a direction before moving when the next step would leave the range. x stays within
     * 0 to width-45, matching the 45 px frame window; y+dy stays within 45 to height-77, e.g. 45
     * to 131 on a 208 px screen. Always draws the strip frame at offset 0.
     */
    public final void moveEnemy() {
        if (enemyImage != null) {
            if (enemyX + enemyDX < 0 || enemyX + enemyDX > canvasWidth - 45)
                    enemyDX *= -1;
            if (enemyY + enemyDY -45 < 0 || enemyY + enemyDY -25 > canvasHeight - 102)
                    enemyDY *= -1;

            enemyX += enemyDX;
            enemyY += enemyDY;
            ui.drawClippedImage(frameGraphics, enemyImage, enemyX, enemyY, 0, 45, 102);
        }
        frameGraphics.setColor(0x0);



    }
    
    /**
     * Clamps the crosshair to the canvas width and to the area above the status strip. When the
     * next step would cross an edge, the speed is zeroed and the position pinned, e.g. with a 16
     * px crosshair on a 176 px screen x stops at 160.
     */
    public final void moveTarget() {
        if (targetImage != null) {
            if (targetX < 0 || targetX + targetDX > canvasWidth - targetImage.getWidth())
            {
                targetDX = 0;
                if (targetX < 0)
                {
                    targetX = 0;
                }
                else
                {
                    targetX = canvasWidth - targetImage.getWidth();
                }
            }
            else
            {
                targetX += targetDX;
            }
            if (targetY < 0 || targetY + targetDY > canvasHeight - targetImage.getHeight()-canvasHeight/5)
            {
                targetDY = 0;
                if (targetY < 0)
                {
                    targetY = 0;
                }
                else
                {
                    targetY = canvasHeight - targetImage.getHeight()-canvasHeight/5; 
                }
            }
            else
            {
                targetY += targetDY; 
            }
            ui.drawImageSafely(targetImage, targetX, targetY);
                

                }
    }

    public final void run() {
   //    Начало игры
       int endY = canvasHeight-endDownImage.getHeight();

       // Closes the shared UiRenderer player before starting this canvas's own background music.
       ui.releaseMusic();

       ui.restartPlayer(backgroundMusic);

       started = true;
       finished = false;
       while (!finished) {

            // случайное направление движения врага
           enemyDX = (byte)random.nextInt();
           enemyDY = (byte)random.nextInt();
           if (enemyDX >= 0)
            enemyDX = 3;
           else
            enemyDX = -3;

           if (enemyDY >= 0)
            enemyDY = 3;
           else
            enemyDY = -3;
           for (int i = 0; i < 10 && !finished; i++) {
             if (hits != targetHits) { // если хиты не равны спец. числу
             
              // A hit sets both flags, so hitFlag is tested first; a miss sets only
              // actionRequested.
              if (hitFlag) { // фиксация попадания
                  playHitAnimation();
                  hitFlag = false;
                  actionRequested = false;
               } else if (actionRequested) {
                   // выстрел мимо
                  playMissAnimation();
                  hitFlag = false;
                  actionRequested = false;
               } else {

                  // Отрисовка кадра 
                  ui.drawImageSafely(endImage, 0, 0);
                  moveEnemy();

                  ui.drawImageSafely(endDownImage, 0, endY);
                  moveTarget();


                }
               drawStatusBar(4*canvasHeight/5);
              } else {

              // Фиксирование конца игры и условие выигрыша
              started = false;
              playEndSequence();
              
              // The results sheet is drawn over a fresh background instead of the backdrop that
              // holds the shot marks.
              endImage = ui.loadImage("/background.png");
              ui.drawImageSafely(endImage, 0, 0);
              ui.drawImageSafely(ui.loadImage("/Diplom.png"), 4, 4);

              ui.drawImageSafely(ui.loadImage("/Stamp.png"), 120, 150);

              ui.drawImageSafely(ui.loadImage("/Podpisi.png"), 0, 2);

              frameGraphics.setColor(0x573C75);
              frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));

              //рисует имя игрока
               frameGraphics.drawString(""+ playerName, 60, 41, 0);
              // рисует результаты
              frameGraphics.drawString(""+owner.correctByCourse[0], 125, 56, 0);
              frameGraphics.drawString(""+owner.correctByCourse[1], 70, 71, 0);
              frameGraphics.drawString(""+owner.correctByCourse[2], 70, 85, 0);
              frameGraphics.drawString(""+owner.correctByCourse[3], 70, 102, 0);
              frameGraphics.drawString(""+owner.correctByCourse[4], 70, 118, 0);
              frameGraphics.drawString(""+owner.correctByCourse[5], 70, 133, 0);

             
              repaint();

             ui.closePlayer(backgroundMusic);
               
             // Type 1 is MIDI; loop count -1 repeats the menu music until a later releaseMusic.
             ui.playSound("/Menu.mid", 1, -1);
             showMenuAndWait();

             ui.releaseMusic();

             // A new QuizCanvas and MenuCanvas are built and the menu thread is started before the
             // menu becomes current; only then are this canvas's references dropped.
             owner = null;
             owner = new QuizCanvas(display);
             MenuCanvas menuCanvas = new MenuCanvas(display, false, midlet, owner);
             menuCanvas.startThread();
             display.setCurrent(menuCanvas);
             clearResources();
            
             finished = true;
              }
              
              // Remaining hits exceed remaining shots, so a win is impossible; break leaves the
              // inner loop and finished ends the outer one.
              if (targetHits - hits > maxShots - shots)
              {
                started = false;
                finished = true;
                break;
              }
              repaint();
              sleepMillis(20);
              
           }
       }
     // The win path already played the end sequence before showing the results sheet; this plays
     // it for the loss case.
     if (targetHits - hits > maxShots - shots)
        playEndSequence(); // покадровое убийство статитика

    System.gc();
    sleepMillis(1000);
   }

   // анимация попадания во врага
   public final void playHitAnimation() {
      // The effect strip is loaded again on each hit.
      effectImage = ui.loadImage("/blood.png");
      int endY = canvasHeight-endDownImage.getHeight();
      int enemyFrameX = 0; // смещение кадра врага
      int effectX = 0; // смещение кадра крови

      // Waits until the background player leaves STARTED so the scream plays alone.
      ui.stopPlayer(backgroundMusic);

      while (backgroundMusic != null && backgroundMusic.getState() == Player.STARTED)
              sleepMillis(10);

      ui.restartPlayer(endMusic);  // звук крика

      // 20 frames at 100 ms. After frame 0 the enemy offset cycles 45, 90, … 315 and back to 45 at
      // k = 7 and k = 14, a 7-frame cycle of 45 px cells.
      for(int k = 0; k < 20; k++) {
         ui.drawImageSafely(endImage, 0, 0);
         ui.drawClippedImage(frameGraphics, enemyImage, enemyX, enemyY, enemyFrameX, 45, 102);
         ui.drawImageSafely(endDownImage, 0, endY);

         if(k%7==0)
              enemyFrameX = 0;
         enemyFrameX += 45;

         ui.drawImageSafely(targetImage, targetX, targetY);

         // The effect is skipped at k = 0 and k = 16, so 18 cells are drawn at offsets 0, 24, …
         // 408, placed at hitX and hitY from fire.
         if(k%16 != 0)
         {
            ui.drawClippedImage(frameGraphics, effectImage, hitX, hitY, effectX, 24, 24);
            effectX += 24;
         }

         drawStatusBar(4*canvasHeight/5);
         repaint();
         sleepMillis(100);
      }

      // The scream is stopped and the background music resumes before run goes on with the game.
      ui.stopPlayer(endMusic);
      ui.restartPlayer(backgroundMusic);
   }

   // анимация выстрела мимо
   public final void playMissAnimation() {
      // 9 frames at 100 ms with no change of sound. k % 8 skips k = 0 and k = 8, so 7 dust cells
      // are drawn at offsets 0 to 144.
      effectImage = ui.loadImage("/pil.png");
      int endY = canvasHeight-endDownImage.getHeight();
      int enemyFrameX = 0; // смещение кадра врага
      int effectX = 0; // смещение кадра пыли

      for(int k = 0; k < 9; k++) {
         ui.drawImageSafely(endImage, 0, 0);
         ui.drawClippedImage(frameGraphics, enemyImage, enemyX, enemyY, enemyFrameX, 45, 102);
         ui.drawImageSafely(endDownImage, 0, endY);

         if(k%7==0)
              enemyFrameX = 0;
         enemyFrameX += 45;

         ui.drawImageSafely(targetImage, targetX, targetY);

         if(k%8 != 0)
         {
            ui.drawClippedImage(frameGraphics, effectImage, hitX, hitY, effectX, 24, 24);
            effectX += 24;
         }

         drawStatusBar(4*canvasHeight/5);
         repaint();
         sleepMillis(100);
      }
   }

   public final void playEndSequence() {
    int endY = canvasHeight-endDownImage.getHeight();
    // The enemy is drawn at its x from the moment of the end; y is fixed at 50 on a loss and sinks
    // 3 px per frame on a win, reaching 107 at k = 19.
    int enemyStartX = enemyX; // X врага
    int enemyFrameX = 0; // смещение кадра врага
    int effectX = 0;
    hitX = 13*canvasWidth/32;
    hitY = 2*canvasHeight/6;
    
     // остановка фоновой музыки
      ui.stopPlayer(backgroundMusic);

      // ждём остановки
     while (backgroundMusic != null && backgroundMusic.getState() == Player.STARTED)
             sleepMillis(10);

      // The counters do not change here, so the same loss test picks one branch for all 20 frames;
      // a loss plays the laugh at k = 5, a win restarts the scream at k = 2.
      for(int k = 0; k < 20; k++) {
          if (targetHits - hits > maxShots - shots)
          {
              if (k == 5)
              {
             ui.playSound("/Laugh.wav", 2, 2);
              }
             ui.drawImageSafely(endImage, 0, 0);
            // покадровое рисование врага
             ui.drawClippedImage(frameGraphics, enemyImage, enemyStartX, 50, enemyFrameX, 45, 102);
             ui.drawImageSafely(endDownImage, 0, endY);

             if(k%7==0)
                  enemyFrameX = 0;
             enemyFrameX += 45;

            drawMessage("Вы проиграли");
          }
        else
          {

             if (k == 2)
             {
             ui.restartPlayer(endMusic);
             }

             ui.drawImageSafely(endImage, 0, 0);
             // покадровое рисование падающего врага
            ui.drawClippedImage(frameGraphics, enemyImage, enemyStartX, 50+k*3, enemyFrameX, 45, 102);
             ui.drawImageSafely(endDownImage, 0, endY);

             if(k%7==0)
                  enemyFrameX = 0;
             enemyFrameX += 45;

              drawMessage("Вы выиграли!!!");
          }
              // The status strip slides down by canvasHeight/50 per frame; on a 208 px screen it
              // moves from 166 to 166 + 79 = 245, below the screen.
              drawStatusBar(4*canvasHeight/5+k*canvasHeight/50);
              repaint();
              sleepMillis(100);
            }
          ui.stopPlayer(endMusic);
          ui.restartPlayer(backgroundMusic);

          // The explosion plays only on a win, at the enemy's current x.
          if(hits == targetHits)
          {
             effectImage = ui.loadImage("/vzriv.png");
         
            // Explosion frames are 50x60. The loop also runs with effectX equal to the width, so a
            // 300 px strip gives offsets 0 to 300 at 150 ms each.
            for(effectX = 0; effectX <= effectImage.getWidth(); effectX += 50) {
               ui.drawImageSafely(endImage, 0, 0);

               ui.drawImageSafely(endDownImage, 0, endY);
              
               drawMessage("Вы выиграли!!!");
             
               ui.drawClippedImage(frameGraphics, effectImage, enemyX, 43, effectX, 50, 60);
               
               repaint();
              
               sleepMillis(150);
            }
         }

          // Cleared again, then a 2 s pause on the final frame.
          started = false;
          sleepMillis(2000);

          // при проигрыше возврат в меню
          if (targetHits - hits > maxShots - shots)
          {
             // On a loss the display goes straight back to the owner with its final scores; on a
             // win run handles the return after this method ends.
             ui.closePlayer(backgroundMusic);
             display.setCurrent(owner);
             owner.showFinalScores();
          }
          ui.releaseMusic();
          System.gc();
      }

    /**
     * Rebuilds the whole strip on each call: fill colour, inset background, hits/target and
     * shots/max at x 10, and the weapon icon right-aligned 10 px from the edge, then draws the
     * strip into the frame at offsetY.
     */
    public final void drawStatusBar(int offsetY) {

        statusGraphics.setColor(0xB4CEFC);

        statusGraphics.fillRect(0, 0, canvasWidth, statusBarImage.getHeight());

        // Рисуем фон для эстетики

        statusGraphics.drawImage(backgroundImage, 2, 2, 0);
        statusGraphics.setColor(0x0210BE);
        statusGraphics.drawString(""+hits+"/"+targetHits, 10, 5, 0);
        statusGraphics.drawString(""+shots+"/"+maxShots, 10, 20, 0);

        statusGraphics.drawImage(weaponImage, statusBarImage.getWidth()-weaponImage.getWidth()-10, 10, 0);
       
        // Рисуем статус бар
        frameGraphics.drawImage(statusBarImage, 0, offsetY, 0);
    }
    
    // отрисовка следа на полу
    public final void drawHitMark() {
        // Copies the current backdrop into a new full-canvas image, adds a mark 2 px inside the
        // crosshair's top-left corner and makes that the backdrop, so marks build up shot by shot.
        // hitFlag is already set by fire: a hit gives a red 5 px dot with a black 3 px centre, a
        // miss a black 5 px dot.
        Image newImage = Image.createImage(canvasWidth, canvasHeight);

        hitGraphics = newImage.getGraphics();

       // Рисуем следы на земле

        hitGraphics.drawImage(endImage, 0, 0, 0);
        if (hitFlag) {

            hitGraphics.setColor(0xAA0F01); // цвет
            hitGraphics.fillArc(targetX+2, targetY+2, 5, 5, 0, 360); // метка попадания
            hitGraphics.setColor(0x0);
            hitGraphics.fillArc(targetX+3, targetY+3, 3, 3, 0, 360); // черная дырка от пули
        } else {
            hitGraphics.setColor(0x0); // дырка от пули мимо
            hitGraphics.fillArc(targetX+2, targetY+2, 5, 5, 0, 360);
        }
        endImage = newImage;
    }
    
     // Рисует сообщения
    public final void drawMessage(String message)
    {
        // Redraws the strip each call. The offset rises 3 px per call until it is no longer
        // negative and then sits at 0; a 41 px strip goes -38, -35, … -2, 1, then 0.
        messageGraphics.setColor(0xB4CEFC); // цвет
        messageGraphics.fillRect(0, 0, canvasWidth, messageBarImage.getHeight()); // фон
        messageGraphics.drawImage(backgroundImage, 2, 2, 0); // фоновую кар .
        messageGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));  //шрифт
        messageGraphics.setColor(0x0210BE);

        messageGraphics.drawString(message, 5, 10, 0);
        // Рисуем и анимируем выезд полосы сообщения
        if (messageOffset < 0)
            messageOffset +=3;
        else
            messageOffset = 0;
        frameGraphics.drawImage(messageBarImage, 0, messageOffset, 0);

    }
    //метод стрельбы , каррекция под метку
    public final void fire() {
        // The shot is counted before the hit test. actionRequested is set only after the test, so
        // run never takes a hit for a miss; it blocks movement and fire keys until run plays the
        // hit or miss animation.
        shots++;
        if (ui.soundEnabled)
            display.vibrate(300);
        if (targetImage != null && enemyImage != null) {
            // Hits are tested at the crosshair centre, not at its corner.
            int hitMarkerX = targetX + targetImage.getWidth() /2;
            int hitMarkerY = targetY + targetImage.getHeight() /2;
            // проверка попадания центра прицела в изображение врага
            if (weaponType == 3) // если граната
            {
                // A grenade counts as a hit without any position test.
                hits++;
                hitFlag = true;

            }
            else if (hitMarkerX > enemyX && hitMarkerX < (enemyX + 45) && hitMarkerY > enemyY && hitMarkerY < enemyY + enemyImage.getHeight() && hitMarkerY < 105)
            {
                // Reached when the centre lies strictly inside the enemy's 45 px column and image
                // height, and also above y 105 wherever the enemy is.
                hits++;
                hitFlag = true;

            }

            // Effect animations draw from 16 px up and left of the crosshair centre.
            drawHitMark(); // пометка на поле боя
            hitX = hitMarkerX - 16;
            hitY = hitMarkerY - 16;
        }
        actionRequested = true;
   } //end fire

   //метод обработки нажатия клавиш передвижения
    public final void handleGameAction(int keyCode) {
        int action = getGameAction(keyCode);
        // While a shot awaits its animation every key, FIRE included, is ignored, so there is one
        // shot per animation.
        if (actionRequested) { // блокирует кнопки передвижения
            return;
        }
        switch (action) {
            case LEFT:
                // Speeds last after the key is released; each key sets one axis to 5 px per frame
                // and leaves the other axis unchanged, so movement stops only at an edge.
                targetDX = -5;
                break;
            case RIGHT:
                targetDX = 5;
                break;
            case UP:
                targetDY = -5;
                break;
            case DOWN:
                targetDY = 5;
                break;
            case FIRE:
                fire();
                break;
            default:
                break;
        }  // end switch
    }  //end handleGameAction

  //метод обработки нажатия любых клавиш
    public final void keyPressed(int keyCode) {

      //нажимаем клавишу, то срабатывает данный метод
        if (started) {
            // Keys reach the game only while started is set; afterwards only menu keys are
            // handled, and only while menuRequested is set.
            handleGameAction(keyCode);
        } else if (menuRequested) {
            handleMenuKey(keyCode);

        }
    }
  //метод обработки нажатия клавиш меню
    public final void handleMenuKey(int keyCode) {
        // Key 5 or the raw code -7 ends the wait; setting exitRequested releases the polling loop
        // in showMenuAndWait.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -7) {
            menuRequested = false;
            exitRequested = true;
        }

    }
}
