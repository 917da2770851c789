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

public final class UiRenderer {
    private Display display;
    private Player player = null;
    private Graphics graphics;
    private Image buttonImage;     // кнопка
    private Image buttonImagePressed; //нажатая кнопка
    public Image background;      // фон для сообщений
    public boolean musicEnabled = true, soundEnabled = true; //флаг включения музыки

    private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); //обычный мелкий шрифт
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);  // жирный мелкий шрифт
    private  int charOffset;  // смещение буквы в кнопках ввода имени
    public  int boxHeight;   // высота окна сообщения
    private  Alert alert; // предупреждающее сообщение

    private  FontText textBlock;  // класс для разбиения текста
    private   static int screenWidth = 176;
    private   static int screenHeight = 208;

    public UiRenderer(Display display, Graphics graphics) {
        this.display = display;
        this.graphics = graphics;
        
        // A single alert is reused by showAlert, loadImage and drawImageSafely, and it stays up
        // for 4000 ms.
        alert = new Alert("Error", "Sorry", null, null); // пердупреждение
        alert.setTimeout(4000); // в течение 4 секунд

         // создаем кнопки
         Image buttons = loadImage("/Buttons.png");
         // Buttons.png holds two frames side by side: the left half is the normal button and the
         // right half the pressed one. The half width is stored in a byte, so it must not exceed
         // 127 px.
         byte buttonWidth = (byte) (buttons.getWidth()/2);
         byte buttonHeight = (byte) buttons.getHeight();
         buttonImage = Image.createImage(buttonWidth, buttonHeight);
         Graphics dst = buttonImage.getGraphics();
         dst.drawImage(buttons, 0, 0, 0);
         buttonImagePressed = Image.createImage(buttonWidth, buttonHeight);
         Graphics dst2 = buttonImagePressed.getGraphics();
         // Drawing the sheet shifted left by one frame width puts its right half at x = 0, so this
         // copy holds the pressed button.
         dst2.drawImage(buttons, -buttonWidth, 0, 0);
    }

   //рисуем цепь кнопок с надписью
   public final void drawButtonBar(String text, int curCoordinatX, int curCoordinatY, byte n)
    {
        // рисуем кнопки
        for(int k = 0; k < n; k++)
        {
                graphics.drawImage(buttonImage, curCoordinatX+k*10, curCoordinatY, 0);
        }
       // задаем цвет под кнопки текста
       graphics.setColor(0x03567D);
       graphics.setFont(boldFont);

       // рисуем текст на кнопке
       graphics.drawString(text, curCoordinatX+2, curCoordinatY+2, 0);

    }
    
   // Рисует кнопки с буквами для ввода имени
   public  final void drawNameInput( char[] letters,  byte letterIndex, int coordinatX, int coordinatY)
    {

       graphics.setFont(boldFont);   // жирный шрифт
       // фон сообщения
       graphics.setColor(0x822B00);     // цвет
       // The filled rect is 150x39 and starts 15 px left and above the given point. The background
       // image is 4 px smaller and sits 2 px inside it.
       graphics.fillRect(coordinatX-15, coordinatY-15,10*15, 39); // фон с запасом на изображение
       drawImageSafely(createBackground(10*15-4, 39-4),coordinatX-13, coordinatY-13);

       // вывод сообщения
       graphics.setColor(0x690000);     // цвет текста



       graphics.drawString("Введите Ваше имя: ", coordinatX-5, coordinatY-12, 0);



       // Рисуем кнопки с буквами
       for (int m = 0; m <7; m++)  // Рисуем 7 символов
       {
           // letterIndex is 1-based, so 0 leaves every button unpressed. letters must hold at
           // least 7 chars.
           if (m == (letterIndex-1)) // нажатую рисуем с соответствующей кнопкой
           {
              graphics.drawImage(buttonImagePressed, coordinatX + m*15, coordinatY, 0);
           }
           else // остальные только с обычной
               graphics.drawImage(buttonImage, coordinatX + m*15, coordinatY, 0);

            // вычисляет смещение буквы от центра кнопки
            charOffset = ((buttonImage.getWidth()-boldFont.charWidth(letters[m]))/2)-1;
            // выводит буквы на кнопке
            graphics.drawString(letters[m]+"", coordinatX+m*15+charOffset, coordinatY+2, 0);
       }
    }
   // отрисовка кнопки
   public final void drawMenuButton(String text, int curCoordinatX, int curCoordinatY, boolean highlighted, byte k)
   {
       // некоторые вычисления для центрирования
       int buttonsBarWidth = 14+(k-1)*10;
       // Centering assumes 14 px buttons placed every 10 px. With k = 5 the bar is 54 px wide and
       // starts at (176 - 54) / 2 = 61. It centres on the fixed 176, not on the real canvas width.
       int buttonsoffsetX = (screenWidth-buttonsBarWidth)/2;
       Image buttonFace;

       // указывает какая фоновая картинка будет использоваться
       if (highlighted)
       {
          buttonFace = buttonImagePressed;
       }
       else
       {
           buttonFace = buttonImage;
       }

       // рисуем кнопки
       for(int m = 0; m < k; m++)
        {
           graphics.drawImage(buttonFace, buttonsoffsetX+m*10, curCoordinatY, 0);
        }

        // задаем шрифт
        graphics.setFont(boldFont);
       	// цвет текста меню
        graphics.setColor(0x03567D);
        // рисуем текст меню
       	graphics.drawString(text, buttonsoffsetX+1, curCoordinatY+1, 0);
    }
    // отрисовка всплывающего сообщения
    public final void drawSpeechBubble(int coordinatX, int coordinatY, int bubbleWidth, int orientation, String message)
    {

        textBlock = new FontText(message, plainFont, bubbleWidth-2); // разбивает текст на строки
        // Each wrapped line adds 12 px to the box, plus 4 px of padding, so 3 lines give 40. A
        // single line would give 16, which is raised to 20 below.
        boxHeight = 4+textBlock.lineCount*12; // устанавливаеться высота блока

        if (boxHeight == 16)
        {
            boxHeight = 20;
        }


        // рисуем рамку и белый фон всплывающего сообщения
        graphics.setColor(0x000000);
        // The black shape is filled first and the white one 1 px inside it, so a 1 px black border
        // remains. Each arrow below uses the same order, and swapping it hides the border.
        graphics.fillRoundRect(coordinatX, coordinatY, bubbleWidth, boxHeight, 10, 10);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(coordinatX+1, coordinatY+1, bubbleWidth-2, boxHeight-2, 10, 10);

        // задаем середину плашки
        int orientationHalf = bubbleWidth/2;
        // Orientation values other than 1 to 4 draw the bubble without an arrow.
        if (orientation == 1) // стрелочка в левом верхнем углу
        {
            graphics.setColor(0x000000);
            graphics.fillTriangle(coordinatX+30-12, coordinatY-22, coordinatX+30+22, coordinatY, coordinatX+30, coordinatY);

            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(coordinatX+30-10, coordinatY-20, coordinatX+30+20, coordinatY, coordinatX+30+3, coordinatY+1);
        }
        else if (orientation == 2) // стрелочка снизу посередине, влево
        {
            graphics.setColor(0x000000);
            graphics.fillTriangle(coordinatX+orientationHalf-12, coordinatY+boxHeight+22, coordinatX+orientationHalf+22, coordinatY+boxHeight, coordinatX+orientationHalf, coordinatY+boxHeight);

            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(coordinatX+orientationHalf-10, coordinatY+boxHeight+20, coordinatX+orientationHalf+20, coordinatY+boxHeight-1, coordinatX+orientationHalf+3, coordinatY+boxHeight-1);
        }
        else if (orientation == 3) // стрелочка в правом верхнем углу
        {
            graphics.setColor(0x000000);
            graphics.fillTriangle(coordinatX-30+bubbleWidth+12, coordinatY-22, coordinatX-30+bubbleWidth-22, coordinatY, coordinatX-30+bubbleWidth, coordinatY);
            
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(coordinatX-30+bubbleWidth+10, coordinatY-20, coordinatX-30+bubbleWidth-20, coordinatY, coordinatX-30+bubbleWidth-3, coordinatY+1);
        }
        else if (orientation == 4) // стрелочка снизу посередине, вправо
        {
            graphics.setColor(0x000000);
            graphics.fillTriangle(coordinatX-orientationHalf+bubbleWidth+12, coordinatY+boxHeight+22, coordinatX-orientationHalf+bubbleWidth-22, coordinatY+boxHeight, coordinatX-orientationHalf+bubbleWidth, coordinatY+boxHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(coordinatX-orientationHalf+bubbleWidth+10, coordinatY+boxHeight+20, coordinatX-orientationHalf+bubbleWidth-20, coordinatY+boxHeight-2, coordinatX-orientationHalf+bubbleWidth-3, coordinatY+boxHeight-1);
        }
        // Lines are placed 10 px apart, although the box height allows 12 px per line.
        for(int k = 0; k < textBlock.lineCount ; k++) // рисуем текст
        {
               graphics.setColor(0xFF);
               textBlock.drawText(graphics, 1, textBlock.getLine(k), coordinatX+2, coordinatY+4+k*10);
       }



    }
    // рисует покадрово изображение
    public final void drawClippedImage(Graphics dst, Image src, int dstLeft, int dstTop,  int srcLeft, int width, int height) {

  	// The clip shows one width x height window, and shifting the source left by srcLeft picks
  	// which frame of a horizontal strip falls inside it. For example, srcLeft 90 with width 45
  	// shows the third frame.
  	dst.setClip(dstLeft, dstTop, width, height);

        dst.drawImage(src, dstLeft - srcLeft,  dstTop, 0);

  	// The clip is reset to the fixed 176x208 size, not to the size of dst.
  	dst.setClip(0, 0, screenWidth, screenHeight);
    }

    // создание фона для всплывающих сообщений
    public final Image createBackground(int width, int height)
    {
        // фон для текста
        background =  Image.createImage(width, height);
        Graphics dst = background.getGraphics();
        // The image is drawn 10 px higher, so its top 10 rows are cut off. The file is loaded
        // again on every call, and the public background field is replaced each time.
        dst.drawImage(loadImage("/background.png"), 0, -10, 0);

        return background;
    }
    
    // отрисовка сообщения о ошибке
    public final void showAlert(String errorMSG)
    {
        alert.setString(errorMSG);
        display.setCurrent(alert);
    }
    // загрузка данных из ресурса
    public final Image loadImage(String name) {
		try {
			return Image.createImage(name);
		}
                catch (IOException ex) {
                    // On IOException an alert is shown and a 1x1 image is returned, so callers can
                    // draw the result without a null check. Other exceptions are not caught here.
                    alert.setString("Sorry, " + name + " is not found or incorrect format!");
                    display.setCurrent(alert);
                    return Image.createImage(1,1);
                }
	}

   public final void stopPlayer(Player currentPlayer) {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
        }
    }
   public final void stopMusic() {

        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }

    }

   // воспроизведение звука или музыки (filename - имя файла ресурса, idType - тип данных 1- MIDI, 2 - WAV)
   public final void playSound(String filename, int idType,int loopCount) {
        // The previous player is closed first. Any failure while creating or preparing the new
        // player is swallowed. If creation fails, player stays null and nothing plays.
        releaseMusic();
        try {
            InputStream is = getClass().getResourceAsStream(filename);
            if (idType == 1) {
                player = Manager.createPlayer(is, "audio/midi");
            }
               // For an idType other than 1 or 2, no new player is made and nothing plays.
               if (idType == 2) {
                  player = Manager.createPlayer(is,"audio/x-wav");
               }
                player.realize();
                player.prefetch();

               VolumeControl vol;
                vol = (VolumeControl)player.getControl("VolumeControl");
                // 100 is the top of the VolumeControl range.
                vol.setLevel(100);


        } catch (Exception e) {}



        // Both MIDI and WAV playback depend on musicEnabled, not on soundEnabled. A loop count of
        // -1 repeats without end.
        if (musicEnabled && (player != null)) {
            try {
               player.setMediaTime(0);
               player.setLoopCount(loopCount);
               player.start();
            } catch (MediaException me) {
            }


        }
    }
    // закрытие плеера
    public final void closePlayer(Player currentPlayer) {
        if (currentPlayer != null) {
            try {
                currentPlayer.close();
            } catch (Exception e) {
            }
        }
    }
    public final void restartPlayer(Player currentPlayer) {
        if (musicEnabled && (currentPlayer != null)) {
            try {
                // A started player is rewound to the start. A stopped player resumes from where it
                // stopped.
                if (currentPlayer.getState() == Player.STARTED) {
                      currentPlayer.setMediaTime(0);
                }
               currentPlayer.start();
            } catch (MediaException me) {
            }
        }
    }
  /**
   * Only a null image is handled here, by showing the alert instead of drawing.
   */
  public final void drawImageSafely(Image im, int coordinatX, int coordinatY) {
        try {
            graphics.drawImage(im, coordinatX, coordinatY, 0);
        } catch(NullPointerException e) {
            alert.setString("Sorry, file is not load or is null!");
            display.setCurrent(alert);
        }
    }

    public final void setAudioFlags(boolean music, boolean sound) {
        musicEnabled = music;
        soundEnabled = sound;
        if (!musicEnabled) {
            stopMusic();
        } else {
           // Turning music back on resumes the current player from where it stopped, not from the
           // beginning.
           resumeMusic();
        }
    }

    public final void resumeMusic() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public final void releaseMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
         // Clearing the field makes later stopMusic and resumeMusic calls do nothing until
         // playSound creates a new player.
         player = null;
        }
    }
}
