/*
 * Runs a vertical-climbing cannon game on a MIDP canvas: the player times a key press to launch a
 * ball from a moving platform onto the next one, and each hit scrolls the view upward. The canvas
 * and its inner GeneralThread share static fields; the canvas handles commands and keys and sets
 * `state`, while the thread loops roughly every 100 ms, advancing `playState` while `state` is
 * PLAYING and drawing into the off-screen image that paint copies to the display. Platform layouts
 * come from packed ints in BASKET_INFO, unpacked by setBasketInfo and setMoreBasketInfo. A stage
 * ends with a bonus shot, an ending animation, then the next briefing or, after the third stage, a
 * scrolling ending text wrapped by stringParser.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own command listener; the constructor builds every buffer and image before it starts
 * the thread that draws with them.
 */
public class GameCanvas extends Canvas implements CommandListener
{
    //0:初期化 1:タイトルメニュー表示　2:説明画面表示 3:ミッション前の説明表示
    //4:PLAY中 5:ゲームエンド表示 6;ゲームオーバー状態 7;ENDINGアニメーション中
    //9:PAUSE画面表示 10:HELP表示

    static final int KEY_UP_1    = -1;
    static final int KEY_DOWN_1  = -2;
    static final int KEY_LEFT_1  = -3;
    static final int KEY_RIGHT_1 = -4;
    static final int KEY_FIRE_1  = 32;
    static final int KEY_COMR_1  = -5;

    /**
     * Values of `state`: the thread acts on PLAYING, GAME_OVER and FINAL_ENDING, keyPressed on
     * OPENING, PLAYING and PAUSE_HELP, and show() on INIT and MENU.
     */
    static final int INIT           = 0;
    static final int MENU           = 1;
    static final int EXPLAIN        = 2;
    static final int OPENING        = 3;
    static final int PLAYING        = 4;
    static final int GAME_END       = 5;
    static final int GAME_OVER      = 6;
    static final int FINAL_ENDING   = 7;
    static final int DRAW_PAUSE     = 9;
    static final int PAUSE_HELP     = 10;

    //0:玉を投げる瞬間 1:固定 2:ジャンプ溜め 3:飛翔中 4:着地完了 5:爆発 6:画面スクロール 7:ボーナスステージ
    //8:ボーナスステージクリア 9:ボーナスステージ失敗 10:機内着弾エンディング
    static final int CREATE_BALL  = 0;
    static final int READY        = 1;
    static final int JUMP         = 2;
    static final int FLY          = 3;
    static final int SUCCESS      = 4;
    static final int EXPLODE      = 5;
    static final int SCROLL       = 6;
    static final int BONUS        = 7;
    static final int BONUS_SUCCESS = 8;
    static final int BONUS_FAIL    = 9;
    static final int ENDING_ANI    = 10;

    /**
     * Set by the constructor: the screen minus a 7-pixel margin at top and bottom is cut into five
     * rows, the first for the title bar and the next four for items; a 208-pixel-high screen gives
     * (208-14)/5 = 38, so items start at y 45.
     */
    public static int menuItemHeight;
    public static int menuItemStartY;

    /**
     * Each entry packs a clip width in its low 8 bits and a source y within menuImg in bits 10 to
     * 17; drawFrame unpacks both for each row.
     */
    static final int MENU_ITEM[] = {13380, 82, 39970, 26669};

    /**
     * Selects which of two label clips drawFrame puts on the fourth menu row.
     */
    public static boolean lightEnable = false;
    public static boolean vibration = true;
    /**
     * Toggled by the two sound commands; the constructor and the "To Top" command pick which sound
     * command to attach from it.
     */
    public static boolean sound = true;

    /**
     * While false, keyPressed returns at once and ignores every key.
     */
    public static boolean keyEnable = true;

    /**
     * Row highlighted by drawFrame; show() resets it to 0 whenever it draws the MENU state.
     */
    static int menuIndex;

    /**
     * Starts at -1, which matches no state constant, so showNotify skips gameInitialize and the
     * thread only idles in 300 ms sleeps until something sets a real state.
     */
    public static int state = -1;
    /**
     * Sub-state inside PLAYING, stepped once per thread frame; stateCount is reset alongside
     * almost every change so each case counts its own frames.
     */
    public static int playState;

    public static Image backImg;         //背景イメージ
    public static Image ballImg;         //砲弾イメージ
    public static Image basketImg;       //着地点イメージ
    public static Image letterImg;       //文字イメージ
    public static Image mountainImg;     //山イメージ
    public static Image cannonImg;       //大砲
    public static Image gunportImg;      //砲門
    public static Image planeImg;        //飛行機
    public static Image statusImg;       //ステータスイメージ
    public static Image inject1Img;      //砲弾が当たった砲門イメージ
    public static Image inject2Img;      //砲弾が当たった飛行機イメージ
    public static Image endingImg;       //エンディングムービーイメージ
    public static Image menuImg;         //タイトルメニューイメージ
    public static Image finalImg;        //終了時ロゴイメージ
    public static Image stageImg;        //ステージロゴイメージ
    public static Image greatFireImg;    //炎上イメージ
    public static Image titleImg;        //タイトル

    /**
     * offImage is the full-screen back buffer that paint copies; offImage2 holds a snapshot of the
     * play area below the status bar, taken before any sprite is drawn, so the thread can wipe
     * last frame's sprites by blitting it back at STATUS_HEIGHT.
     */
    Image offImage, offImage2;
    Graphics offScreen, offScreen2;

    /**
     * Used only to open the help and story screens from commandAction.
     */
    public static Cannon midlet;
    public static GeneralThread generalThread;

    /**
     * Receives the wrapped lines of ENDING_STR from nextStage; the FINAL_ENDING loop reads it line
     * by line.
     */
    public static Vector vector;


    /**
     * Created once in the constructor; commandAction adds and removes them so the title set and
     * the in-game "To Top" command are never attached together.
     */
    public static Command startCommand;
    public static Command helpCommand;
    public static Command storyCommand;
    public static Command soundOnCommand;
    public static Command soundOffCommand;
    public static Command toTopCommand;


    /**
     * Called by the platform each time the canvas becomes visible; game data is reset only while
     * the title is showing, then show() redraws for the current state.
     */
    public void showNotify()
    {
        if (state == INIT)
        {
            gameInitialize();
        }
        this.show();
    }

    //パラメータ 　　　　　　　　　　　　　　　　　
    public static boolean needAllClear = false;
    /**
     * Set on the first frame of a flight in which the falling ball reaches the target's height, so
     * the landing test runs once per flight; setJumpInit clears it.
     */
    public static boolean checkSuccess = false;
    public static boolean isBonus;//ボーナスステージ中か？
    public static boolean bonusSuccess;//ボーナスステージクリアしたか？

    /**
     * nextStage starts it at 1-endingMaxLine so the first line enters on the bottom row; with 11
     * rows it starts at -10.
     */
    public static int endingLineNb;//表示中の文字列の先頭行position（マイナスだと後から出現開始）
    /**
     * Rows of 13 pixels fitting below the 63-pixel logo area: (LCD_HEIGHT-63)/13, so a 208-pixel
     * screen gives 11.
     */
    public static int endingMaxLine;//一度に表示可能の文字列最大行数

    /**
     * The platform the ball currently sits on. X is in screen pixels; Y is in game units that
     * reach the screen as STATUS_HEIGHT + Y*THIS_HEIGHT/STD_HEIGHT.
     */
    public static int basket1X;
    public static int basket1Y;
    public static int basket1Velo;
    public static int v1X;//一つ目の台移動速度step数
    /**
     * Vertical step paired with v1X: each frame move1Y grows by |v1X|*v1Y and basket1Y becomes
     * fix1Y + move1Y/4.
     */
    public static int v1Y;
    /**
     * Left and right limits in pixels, each WIDTH times a 4-bit field over 4; hitting either
     * reverses both velocity components.
     */
    public static int bound1X1;
    public static int bound1X2;
    /**
     * Base Y to which the accumulated vertical drift is added; reset to the platform's Y whenever
     * a new platform layout is loaded.
     */
    public static int fix1Y;
    public static int fix2Y;
    public static int basket2Velo;

    /**
     * The target platform the ball must land on; same units and fields as the current platform.
     */
    public static int basket2X;
    public static int basket2Y;
    public static int v2X;
    public static int v2Y;
    public static int bound2X1;
    public static int bound2X2;
    /**
     * When true, the vertical step flips each time the platform crosses WIDTH/2-7, so it reverses
     * its climb at the centre.
     */
    public static boolean centerVary1;//一つ目の台が中心を通過するか？
    public static boolean centerVary2;

    /**
     * The platform after the target, known only during a scroll so it can slide into view from
     * above.
     */
    public static int basket3X;
    public static int basket3Y;
    /**
     * Vertical gap in game units between the target and the platform after it.
     */
    public static int distance2;
    public static int v3Y;
    /**
     * Offset for the current scroll step, applied to each saved Y below.
     */
    public static int add;//一次バックアップutility（加算）

    /**
     * These snapshots are taken when a landing ends, so each scroll step adds its offset to fixed
     * starting values instead of accumulating rounding.
     */
    public static int tempCurHeight;//一次バックアップU（curHeight専用）
    public static int tempBallY;//一次バックアップU（ballY専用）
    public static int tempBasket1Y;//一次バックアップU（basket1Y専用）
    public static int tempBasket2Y;
    public static int tempBasket3Y;

    public static int ballX;//砲弾X座標
    /**
     * Ball Y in game units, the same scale as the platforms; ballVelo is added to it each flight
     * frame.
     */
    public static int ballY;
    public static int ballVelo;
    /**
     * Frames are 15 pixels wide, so frame n is clipped at x 15*n; in flight it cycles 0 to 4.
     */
    public static int ballType;//砲弾の様々なイメージposition
    /**
     * A 7-bit field, so 0 to 127 game units; it is also how far each successful landing scrolls
     * the scene.
     */
    public static int distance;//二つの台の距離
    /**
     * Per-state frame counter; SUCCESS leaves it at -1 and the bonus results leave it at -10 so
     * the next state gets extra frames before its first action.
     */
    public static int stateCount;//各状態処理専用カウンタ
    /**
     * BASKET_INFO rows hold 22 entries and setMoreBasketInfo reads curBasket+2, which stays in
     * range because it is only called before curBasket passes 19.
     */
    public static int curBasket = 0;//現在いる台番号
    /**
     * Scrolled height in pixels; the background is drawn at curHeight % BG_HEIGHT so it wraps
     * seamlessly.
     */
    public static int curHeight = 0;//現在の高さ
    /**
     * 0 to 2; selects the BASKET_INFO row, the briefing text and the sprite row in ballImg, inject
     * images and endingImg.
     */
    public static int curStage;//現在の着地点ステージ data
    /**
     * Starts at 20 and the game ends only when it drops below 0, so the 21st loss ends the game
     * unless bonuses added more.
     */
    public static int life;//残っている大砲数
    /**
     * Frame countdown starting at 150; the status bar shows time/10, so it reads 15 and ticks down
     * once every ten frames.
     */
    public static int time;

    public static final int JUMP_VELO = -20; //初速度
    /**
     * Added to ballVelo after each move; from -20 the ball rises 20+16+12+8+4 = 60 game units over
     * five frames before it starts to fall.
     */
    public static final int ACCEL = 4;

    /**
     * Game units per THIS_HEIGHT pixels; with HEIGHT 186, THIS_HEIGHT is 93, so a Y of 52 units
     * lands 93 pixels below the status bar.
     */
    public static final int STD_HEIGHT = 52;
    /**
     * Game-unit Y of the first platform, about three quarters of HEIGHT-10 down; with HEIGHT 186
     * it is 176*156/372 = 73, drawn 130 pixels below the status bar.
     */
    public static int LAND_HEIGHT;
    public static int THIS_HEIGHT;
    public static int BASKET_WIDTH = 15;
    /**
     * Pixel height of the status bar at the top; the play area starts below it.
     */
    public static int STATUS_HEIGHT;
    public static int LCD_WIDTH;
    public static int LCD_HEIGHT;
    /**
     * WIDTH equals LCD_WIDTH; HEIGHT is the play area under the status bar, and a ball whose
     * scaled Y passes it has missed.
     */
    public static int WIDTH;
    public static int HEIGHT;

    /**
     * At curBasket MAX_BASKET-1 the target is drawn as the gun port, at MAX_BASKET as the plane,
     * and reaching MAX_BASKET after a scroll starts the bonus shot.
     */
    public static int MAX_BASKET = 20; //最大台数

    /**
     * backImg is drawn twice, one tile above the other, so any offset from 0 to BG_HEIGHT-1 fills
     * the view.
     */
    public static int BG_HEIGHT = 122;
    public static int MOUNTAIN_HEIGHT = 33;

    /**
     * Offsets of up to five blasts; the ending shows stateCount-17 of them, so a new one appears
     * each frame from 18 to 22.
     */
    public static int explodePos[][] = {{5, -25}, {-60, -35}, {60, -30}, {-30, -28}, {30, -28}};

    /**
     * One row per stage, printed 14 pixels apart in the briefing box.
     */
    public static String OPENING_STR[][] = {{" -TARGET:", "     Armored", "        Troop"},
                                            {" -TARGET:", "     Air-Force", "         Base"},
                                            {" -LAST TARGET:", "  Presidential", "      Mansion"}};

    /**
     * Wrapped into `vector` at WIDTH-5 pixels when the last stage is cleared.
     */
    public static String ENDING_STR = "The enemy Striked his Flag!! Finally We escaped from pressure of the enemy," +
                                      "and Winned the Peace!!";

    /**
     * One row per stage, one packed int per platform, read as: bits 0-1 equal to 1 sets the centre
     * flip, bits 2-5 and 6-9 are vertical and horizontal steps plus 8, bits 10-13 the column in
     * eighths of WIDTH, bits 14-20 the gap above the previous platform, bits 21-24 and 25-28 the
     * right and left limits in quarters of WIDTH.
     */
    public final static int BASKET_INFO[][] = {
        {9245216, 9248160, 9242400, 9247264, 9247264, 9248032, 9242272, 9248032, 9243168, 9243168, 9242400,
         9241376, 9242272, 9248032, 42802592, 9247264, 9247264, 9247904, 9247264, 9242400, 9245216, 13436576},
        {9245216, 9248032, 9242528, 9248164, 5048096, 7144736, 9243168, 9247904, 9248160, 9242404, 9243168,
         9243168, 9242396, 9248032, 76356896, 9247904, 9242396, 9247264, 9242404, 9248164, 9245216, 13436576},
        {9245216, 9241888, 9248036, 9248032, 5048224, 9242396, 9247264, 9242528, 9248160, 9242396, 9241372,
         9247264, 9242397, 9248032, 40703264, 9248028, 9242400, 9242405, 40703392, 9242532, 9245216, 13436576}
        };



    /**
     * Word-wraps str into `vector` by stretching a candidate from `start` to each next space while
     * it stays narrower than width, then cutting at the last space that fitted; each later line
     * begins with that space because `start` is set to its index.
     */
    public void stringParser(Vector vector,Font font,String str,int width)
    {
        // Cleared first so a second call replaces the lines rather than appending.
        vector.removeAllElements();
        int start = 0;
        int end = 0;
        // The loop ends only after the final piece sets `end`, and so `start`, to length+1.
        while(start <= str.length())
        {
            // Searching from end+1 skips the space at which the current line began.
            int next=str.indexOf(" ",end+1);
            String word;
            if(next < 0)
            {
                // length+1 marks that no space remains; the check below uses it to tell the last
                // word apart.
                next = str.length()+1;
                word = str.substring(start);
            }else
            {
                word = str.substring(start,next);
            }

            //まだ幅に収まるなら次の単語まで伸ばす
            if((font.stringWidth(word) < width) && (next <= str.length()))
            {
                end = next;
                continue;
            }
            // Reached when the piece no longer fits or is the tail; a fitting tail is taken whole,
            // otherwise `end` stays at the last space that fitted.
            if(font.stringWidth(word) < width)
            {
                end = next;
            }
            // An `end` past the text means the tail was taken, so copy to the end of the string.
            if(end > str.length())
            {
                vector.addElement(str.substring(start));
            }else
            {
                vector.addElement(str.substring(start,end));
            }
            start = end;
        }
    }


    /**
     * Handles every command attached to the canvas; each branch swaps the attached commands so the
     * soft-key set matches the new screen.
     */
    public void commandAction(Command c, Displayable s)
    {
        // Game Start replaces the title commands with "To Top" and shows the briefing; the next
        // key press in OPENING starts play.
        if (c == startCommand)
        {
            removeCommand(startCommand);
            removeCommand(helpCommand);
            removeCommand(storyCommand);
            addCommand(toTopCommand);

            state = OPENING;
            drawOpening();
            repaint();
        }else if (c == helpCommand)
        {
            midlet.viewHelp();
        }else if (c == storyCommand)
        {
            midlet.viewStory();
        }else if (c == soundOnCommand)
        {
            sound = false;
            removeCommand(soundOnCommand);
            addCommand(soundOffCommand);
        }else if (c == soundOffCommand)
        {
            sound = true;
            removeCommand(soundOffCommand);
            addCommand(soundOnCommand);
        }else if (c == toTopCommand)
        {
            removeCommand(toTopCommand);
            addCommand(startCommand);
            addCommand(helpCommand);
            addCommand(storyCommand);
            if (sound)
            {
                removeCommand(soundOnCommand);
                addCommand(soundOnCommand);
            }else
            {
                removeCommand(soundOffCommand);
                addCommand(soundOffCommand);
            }
            // Stage and lives go back to their start values before INIT redraws the title.
            gameInitialize();
            state = INIT;
            show();
        }
    }



    /**
     * Resets only what spans a whole game; the timer, height and platform index are reset per
     * stage by initialize().
     */
    public void gameInitialize()
    {
        curStage = 0;
        playState = CREATE_BALL;
        life = 20;
    }


    /**
     * Only INIT and MENU draw here; for INIT the back buffer is cleared while paint shows the
     * title image directly.
     */
    public void show()
    {
        switch (state)
        {
        case INIT:
            Drawer.clearScreen(offScreen);
            repaint();
            break;
        case MENU:
            menuIndex = 0;
            drawFrame();
            repaint();
            break;
        }
    }


    /**
     * Menu screen: an orange panel, the title bar clip, a highlight bar behind the row at
     * menuIndex, then the four item labels.
     */
    private void drawFrame()
    {
        Drawer.drawFillRect(offScreen, 5, 5, WIDTH-10, LCD_HEIGHT-10, Drawer.rgbPixel(255, 192, 0));
        Drawer.drawClipImage(offScreen, menuImg, 5, 7+((menuItemHeight-16)/2), 110, 16, 0, 52 );
        Drawer.drawClipImage(offScreen, menuImg, 5, menuItemStartY+menuIndex*menuItemHeight+((menuItemHeight-16)/2), 110, 16, 0, 68 );
        for (int i=0;i<4;i++)
        {
            // Each label's clip width and source y come from MENU_ITEM; rows are spaced
            // menuItemHeight apart and centred for a 16-pixel bar.
            Drawer.drawClipImage(offScreen, menuImg, 17, menuItemStartY+i*menuItemHeight+((menuItemHeight-16)/2)+1, (MENU_ITEM[i] &0xff), 13, 0, (MENU_ITEM[i]>>10)&0xff);
        }
        Drawer.drawClipImage(offScreen, menuImg, 55, menuItemStartY+2*menuItemHeight+((menuItemHeight-16)/2)+1, 21, 10, 53, 39);
        // The fourth row's label depends on lightEnable, using a 15-pixel clip or a 21-pixel one.
        if (lightEnable)
        {
            Drawer.drawClipImage(offScreen, menuImg, 65, menuItemStartY+3*menuItemHeight+((menuItemHeight-16)/2)+1, 15, 10, 35, 39);
        }else
        {
            Drawer.drawClipImage(offScreen, menuImg, 65, menuItemStartY+3*menuItemHeight+((menuItemHeight-16)/2)+1, 21, 10, 53, 39);
        }
    }


    /**
     * Briefing for curStage inside a centred 140-pixel box; with WIDTH 176 the box starts at x 18.
     */
    private void drawOpening()
    {
        int x,y;
        x = (WIDTH - 140)/2;
        y = (LCD_HEIGHT - 140)/2;
        Drawer.clearScreen(offScreen);
        drawRoundBox(x, y, 140, 140);
        Drawer.drawClipImage(offScreen, menuImg, (WIDTH - 110)/2, y+9, 110, 16, 0, 68 );
        // Stage number clip: stageImg holds 9-pixel glyphs side by side, so stage n is read from x
        // 9*n.
        Drawer.drawClipImage(offScreen, stageImg, (WIDTH-110)/2+17, y+10, 9, 12, 9*curStage, 0);
        Drawer.drawClipImage(offScreen, stageImg, (WIDTH-110)/2+29, y+10, 62, 12, 27, 0);
        Drawer.drawString(offScreen, (WIDTH - offScreen.getFont().stringWidth("*MISSION*"))/2, y+32, "*MISSION*");

        for (int i=0;i<OPENING_STR[curStage].length;i++)
        {
            Drawer.drawString(offScreen, x+7, y+53+14*i, OPENING_STR[curStage][i]);
        }
        Drawer.drawString(offScreen, x+7, y+107, " -BOMB:");
        // The bomb sprite for the stage is frame 0 of row 15*curStage in ballImg.
        Drawer.drawClipImage(offScreen, ballImg, x+67, y+104, 15, 15, 0, 15*curStage);
    }

    private void drawRoundBox(int x, int y, int width, int height)
    {
        Drawer.drawFillRect(offScreen, x+2, y+2, width-4, height-4, Drawer.rgbPixel(255, 192, 0));
        Drawer.drawLine(offScreen, x+4, y+0, x+4, y+height, Drawer.rgbPixel(128, 0, 0));
        Drawer.drawLine(offScreen, x+0, y+4, x+width, y+4, Drawer.rgbPixel(128, 0, 0));
        Drawer.drawLine(offScreen, x+0, y+height-5, x+width, y+height-5, Drawer.rgbPixel(128, 0, 0));
        Drawer.drawLine(offScreen, x+width-5, y+0, x+width-5, y+height, Drawer.rgbPixel(128, 0, 0));

        Drawer.drawFillRect(offScreen, x+2, y+0, 2, height, Drawer.rgbPixel(255, 192, 0));
        Drawer.drawFillRect(offScreen, x+0, y+2, width, 2, Drawer.rgbPixel(255, 192, 0));
        Drawer.drawFillRect(offScreen, x+width-4, y+0, 2, height, Drawer.rgbPixel(255, 192, 0));
        Drawer.drawFillRect(offScreen, x+0, y+height-4, width, 2, Drawer.rgbPixel(255, 192, 0));
    }


    /**
     * Starts a stage: per-stage counters reset, the sky, mountain and two background tiles are
     * drawn, and the play area is copied into offImage2 before any platform or ball exists, so the
     * thread can restore this clean background every frame.
     */
    public void playStart()
    {
        initialize();
        Drawer.drawFillRect(offScreen, 0, 0, WIDTH , LCD_HEIGHT, 0x80c0ff );
        Drawer.drawImage(offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
        // With curHeight 0 the first tile sits entirely above the status bar's bottom edge and the
        // second starts right at it.
        Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT) - BG_HEIGHT, backImg);
        Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT), backImg);
        Drawer.drawImage(offScreen2, 0, -STATUS_HEIGHT, offImage);
        drawStatusWin();
        // Loads platform data for curBasket 0, which initialize() just set.
        setBasketInfo();
        repaint();
        playState = CREATE_BALL;
    }

    /**
     * Per-stage reset; the timer shows 15 after this.
     */
    public void initialize()
    {
        time = 150;
        curHeight = 0;
        curBasket = 0;
        isBonus = false;
    }


    public void drawStatusWin()
    {
        Drawer.drawImage(offScreen, 0, 0, statusImg);
        drawLife();
        drawTime(time/10);
        drawHeight();
    }


    /**
     * Up to 8 lives are drawn as icons on a 4-by-2 grid, e.g. 6 lives fill all of the top row and
     * two of the bottom; above 8 an icon, a separator and two digits are drawn instead, digit d
     * being clipped from x 7*d.
     */
    public void drawLife()
    {
        Drawer.drawFillRect(offScreen, 4, 4, 39, 14, Drawer.rgbPixel(255, 204, 0));
        if (life <= 8)
        {
            for(int i=0;i<life;i++)
            {
                Drawer.drawClipImage(offScreen, letterImg, 7+9*(i%4), 4+7*(i/4), 6, 7, 66, 12);
            }
        }else
        {
            Drawer.drawClipImage(offScreen, letterImg, 10, 7, 6, 7, 66, 12);
            Drawer.drawClipImage(offScreen, letterImg, 18, 7, 5, 7, 66, 21);
            Drawer.drawClipImage(offScreen, letterImg, 25, 7, 7, 8, 7*(life/10), 0);
            Drawer.drawClipImage(offScreen, letterImg, 33, 7, 7, 8, 7*(life%10), 0);
        }
    }

    /**
     * Two digits from the 7-pixel digit strip, e.g. 15 draws 1 at x 157 and 5 at x 164.
     */
    public void drawTime(int num)
    {
        Drawer.drawFillRect(offScreen, 157, 7, 14, 8, Drawer.rgbPixel(255, 204, 0));
        Drawer.drawClipImage(offScreen, letterImg, 157, 7, 7, 8, 7*(num/10), 0);
        Drawer.drawClipImage(offScreen, letterImg, 164, 7, 7, 8, 7*(num%10), 0);
    }

    /**
     * Shows 5*curBasket without leading zeros; curBasket 3 gives 15, so the hundreds digit is
     * skipped, then 1 and 5 are drawn.
     */
    public void drawHeight()
    {
        int drawFlag = 0;
        int num = 5*curBasket;
        int num100 = num/100;

        Drawer.drawFillRect(offScreen, 52, 7, 18, 8, Drawer.rgbPixel(255, 204, 0));

        if (num100 != 0)
        {
            Drawer.drawClipImage(offScreen, letterImg, 52, 7, 7, 8, 7*num100, 0);
            drawFlag = 1;
        }
        num100 = ((num%100)/10);
        // The tens digit is drawn when non-zero or when a hundreds digit was drawn, so 105 shows
        // its middle 0.
        if((num100 != 0)||(drawFlag == 1))
        {
            Drawer.drawClipImage(offScreen, letterImg, 56, 7, 7, 8, 7*num100, 0);
        }
        Drawer.drawClipImage(offScreen, letterImg, 63, 7, 7, 8, 7*(num%10), 0);
    }


    /**
     * After a landing the old target becomes the current platform by copying its fields, and the
     * next BASKET_INFO entry becomes the new target; only at curBasket 0 is the current platform
     * unpacked from the table and put at LAND_HEIGHT.
     */
    public void setBasketInfo()
    {
        if(curBasket > 0)
        {
            basket1X = basket2X;
            basket1Y = basket2Y;
            v1X = v2X;
            bound1X1 = bound2X1;
            bound1X2 = bound2X2;
            v1Y = v2Y;
            // move1Y is zeroed when the scroll ends, so the base must be the platform's present Y
            // or it would jump.
            fix1Y = basket1Y;
            centerVary1 = centerVary2;
        }else
        {
            // Column field in eighths minus half the platform width; column 4 with WIDTH 176 gives
            // 176*4/8 - 7 = 81.
            basket1X = WIDTH*((BASKET_INFO[curStage][curBasket] >> 10) & 0xf)/8 - BASKET_WIDTH/2;
            basket1Y = LAND_HEIGHT;
            fix1Y = basket1Y;
            // A 4-bit field minus 8, giving steps from -8 to 7.
            v1X = ((BASKET_INFO[curStage][curBasket]>>6) & 0xf) - 8;
            v1Y = ((BASKET_INFO[curStage][curBasket]>>2) & 0xf) - 8;
            // A field of 1 with WIDTH 176 gives a limit of 44 pixels.
            bound1X1 = WIDTH * ((BASKET_INFO[curStage][curBasket]>>25) & 0xf)/4;
            bound1X2 = WIDTH * ((BASKET_INFO[curStage][curBasket]>>21) & 0xf)/4;
            if(((BASKET_INFO[curStage][curBasket] & 0x3)) == 1)
            {
                centerVary1 = true;
            }else
            {
                centerVary1 = false;
            }
        }

        v2X = ((BASKET_INFO[curStage][curBasket + 1]>>6) & 0xf) - 8;
        v2Y = ((BASKET_INFO[curStage][curBasket + 1]>>2) & 0xf) - 8;
        basket2X = WIDTH*((BASKET_INFO[curStage][curBasket + 1]>>10) & 0xf)/8 - BASKET_WIDTH/2;
        distance = (BASKET_INFO[curStage][curBasket + 1] >> 14) & 0x7f;

        // Column 0 makes X negative, which means stack straight above: the target takes the
        // current platform's X and speeds, and for curBasket > 0 basket2Y still holds the current
        // platform's Y, so the target sits `distance` units above it.
        if(basket2X < 0)
        {
            basket2X = basket1X;
            v2Y = v1Y;
            v2X = v1X;
            basket2Y = basket2Y - distance;
        }else
        {
            // Otherwise Y is measured from LAND_HEIGHT, since each scroll moves the landed
            // platform down by `distance` to roughly that height; the last term tilts it by
            // distance from centre, e.g. X 81, WIDTH 176, v2Y 2 gives 7*2/4 = 3 units.
            basket2Y = LAND_HEIGHT - distance -(Math.abs((WIDTH/2 - basket2X ))*v2Y)/4;
        }

        fix2Y = basket2Y;
        bound2X1 = WIDTH * ((BASKET_INFO[curStage][curBasket + 1] >> 25) & 0xf)/4;
        bound2X2 = WIDTH * ((BASKET_INFO[curStage][curBasket + 1]>>21) & 0xf)/4;

        if(((BASKET_INFO[curStage][curBasket + 1] & 0x3)) == 1)
        {
            centerVary2 = true;
        }else
        {
            centerVary2 = false;
        }
    }


    /**
     * Unpacks the platform after the target for the scroll; it is placed distance+distance2 above
     * landing height, so once the scroll shifts everything down by `distance` it sits distance2
     * above the new current platform.
     */
    public void setMoreBasketInfo()
    {
        v3Y = ((BASKET_INFO[curStage][curBasket + 2] >>2) & 0xf) - 8;
        basket3X = (WIDTH*((BASKET_INFO[curStage][curBasket + 2] >> 10)& 0xf)/8) - BASKET_WIDTH/2;
        distance2 = (BASKET_INFO[curStage][curBasket + 2] >> 14) & 0x7f;

        // Column 0 stacks it above the target, as setBasketInfo does.
        if(basket3X < 0)
        {
            basket3X = basket2X;
            v3Y = v2Y;
            basket3Y = basket2Y - distance2;
        }else
        {
            basket3Y = LAND_HEIGHT - distance2 - distance-(Math.abs((WIDTH /2- basket3X))* v3Y)/4;
        }
    }


    /**
     * The title image is centred as a 176x144 picture; every other state copies the back buffer
     * centred horizontally.
     */
    public void paint(Graphics g)
    {
        if (state == INIT)
        {
            Drawer.drawImage(g, (LCD_WIDTH-176)/2, (LCD_HEIGHT-144)/2, titleImg);
        }else
        {
            if (needAllClear)
            {
                Drawer.clearScreen(g);
            }
            Drawer.drawImage(g, (LCD_WIDTH-WIDTH)/2, 0, offImage);
        }
    }


    /**
     * Reacts to any key, ignoring keyCode: a briefing starts the stage, a key during play launches
     * the ball only while it rests on its platform, and the help screen returns to play.
     */
    public void keyPressed(int keyCode)
    {
        if (!keyEnable)
        {
            return;
        }
        switch (state){
        case OPENING:
            playStart();
            state = PLAYING;
            break;
        case PLAYING:
            if(playState == READY)
            {
                generalThread.setJumpInit();
            }
            break;
        case PAUSE_HELP:
            drawStatusWin();
            state = PLAYING;
            break;
        }
    }


    public void keyReleased(int keyCode)
    {
    }


    /**
     * Game loop running beside the UI thread; it reads and writes the canvas's static fields
     * directly and draws through the canvas's back buffers.
     */
    public static class GeneralThread extends Thread
    {
        /**
         * The loop continues while this is true.
         */
        boolean alive;
        private final GameCanvas gameCanvas;
        /**
         * Accumulated vertical drift of each platform, kept four times finer than game units and
         * divided by 4 when applied; zeroed at the end of each scroll.
         */
        int move1Y;
        int move2Y;

        public GeneralThread(GameCanvas gc)
        {
            gameCanvas = gc;
            alive = true;
        }

        /**
         * Called from keyPressed; the next frame takes JUMP and starts the flight at JUMP_VELO.
         */
        public void setJumpInit()
        {
            playState = JUMP;
            stateCount = 0;
            ballVelo = JUMP_VELO;
            checkSuccess = false;
        }

        /**
         * Each PLAYING frame restores the background, moves both platforms, ticks the timer, runs
         * the current playState, then repaints and sleeps 100 ms; GAME_OVER and FINAL_ENDING have
         * their own blocking loops.
         */
        public void run()
        {
            while (alive)
            {
                if (state == PLAYING)
                {
                    //スクロール中・ボーナス開始前・エンディング中以外は台を移動
                    if (playState != SCROLL && playState != BONUS && playState != ENDING_ANI)
                    {
                        // Blitting the clean snapshot wipes the sprites drawn last frame.
                        Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);
                        // At a limit both components flip, so the platform retraces its slanted
                        // path.
                        if((basket1X + v1X < bound1X1) || (bound1X2 - BASKET_WIDTH < basket1X + v1X/2))
                        {
                           v1X *= -1;
                           v1Y *= -1;
                        }else if(centerVary1)
                        {
                              //現在いるX座標と次のX座標が-方向か+方向の時は変更
                              if(((WIDTH/2 - 7 - (basket1X + v1X)) * ((WIDTH/2 - 7) - basket1X)) < 0)
                              {
                                   v1Y *= -1;
                              }
                        }

                        if((basket2X + v2X) < bound2X1 || (basket2X + v2X) > bound2X2 - BASKET_WIDTH)
                        {
                            v2X *= -1;
                            v2Y *= -1;
                        }else if(centerVary2)
                        {
                                 if((WIDTH/2 - 7 - (basket2X + v2X))* (WIDTH/2 - 7 - basket2X) < 0)
                                 {
                                        v2Y *= -1;
                                 }
                        }

                        // Keeping the sum and dividing once carries fractions across frames: |vX|
                        // 3 and vY 2 add 6, moving 1.5 units per frame on average.
                        move1Y += Math.abs(v1X) * v1Y;
                        move2Y += Math.abs(v2X) * v2Y;

                        basket1X += v1X;
                        basket1Y = fix1Y + move1Y/4;
                        basket2X += v2X;
                        basket2Y = fix2Y + move2Y/4;

                        time--;
                        // The display only changes every ten frames, so the digits are redrawn
                        // only then.
                        if(time % 10 == 0)
                        {
                            gameCanvas.drawTime(time/10);
                        }

                        // Running out of time counts as a miss; restarting at 9 lets the four
                        // explosion frames run without reaching the timeout again.
                        if(time < 0)
                        {
                            time = 9;
                            playState = EXPLODE;
                            stateCount = 0;
                        }
                    }

                    switch(playState)
                    {
                    /********** 砲弾作成中 *********/
                    case CREATE_BALL:
                        stateCount++;
                        if(stateCount < 2)
                        {
                            ballX = LCD_WIDTH + 5;
                            gameCanvas.drawBasketFirst();
                            break;
                        }

                        ballX = basket1X;
                        ballY = basket1Y - 12 + (stateCount-3) * 3;
                        ballType = 0;
                        gameCanvas.drawBasketFirst();
                        if (stateCount < 5)
                        {
                            Drawer.drawClipImage(gameCanvas.offScreen, letterImg, ballX -5 , STATUS_HEIGHT + (ballY*THIS_HEIGHT/STD_HEIGHT)-21, 25, 23, 55, 57);
                        }
                        if(stateCount >= 5)
                        {
                            stateCount = 0;
                            ballY = basket1Y;
                            playState = READY;
                        }
                        break;

                    /********** 砲弾準備中 ********/
                    case READY:
                        // The ball only follows the platform's X; drawBallFirst1 draws it on the
                        // platform.
                        ballX = basket1X;
                        gameCanvas.drawBallFirst1(); /********** basket1 > basket2 ******/
                        break;

                    /********** ジャンプ *********/
                    case JUMP:
                        // Draws one frame with the platform pushed 3 units down, then undoes it so
                        // the flight starts from the true Y.
                        basket1Y += 3;
                        ballX = basket1X;
                        ballY = basket1Y;
                        ballType = 0;
                        gameCanvas.drawBallFirst1(); /********** basket1 > basket2 ******/
                        playState = FLY;
                        stateCount = 0;
                        basket1Y-=3;
                        ballY = basket1Y;
                        break;

                    /********** 飛行中 ***********/
                    case FLY:

                        // ballX stays fixed for the whole flight; only Y changes.
                        ballY += ballVelo;
                        ballVelo += ACCEL;

                        ballType++;
                        if(ballType > 4)
                        {
                            ballType = 0;
                        }

                        // Tested once per flight, when the ball is falling and its next step
                        // reaches the target; it hits when within 6 pixels of the target's X, e.g.
                        // target 81 accepts 76 to 86, and otherwise keeps falling.
                        if(!checkSuccess && ballVelo >= 0 && ballY + ballVelo >= basket2Y)
                        {
                            checkSuccess = true;
                            if(ballX > basket2X - 6 && ballX < basket2X + 6)
                            {
                               stateCount = 0;
                              if(isBonus)
                              {
                                  playState = BONUS_SUCCESS;
                              }else
                              {
                               playState = SUCCESS;
                              }
                            }
                        }else if(isBonus && ballY + ballVelo >= basket1Y)
                        {
                            stateCount = 0;
                            playState = BONUS_FAIL;
                        }else if((((ballY +ballVelo)*THIS_HEIGHT)/STD_HEIGHT) > HEIGHT)
                        {
                            stateCount = 0;
                            playState = EXPLODE;
                        }
                        gameCanvas.drawBasketFirst();
                        break;

                    /********** 命中固定 **********/
                    case SUCCESS:
                        // The platform dips 2 units on the first frame and recovers on the third;
                        // after four frames the scroll is prepared.
                        if(stateCount == 0)
                        {
                            basket2Y += 2;
                        }else if(stateCount == 2)
                        {
                            basket2Y -= 2;
                        }

                        ballY = basket2Y;
                        ballX = basket2X;
                        ballType = 0;
                        stateCount++;

                        if(stateCount > 3)
                        {
                            // -1 makes the first SCROLL frame reach 0, which matches no branch, so
                            // one frame passes before the view moves.
                            stateCount = -1;
                            playState = SCROLL;
                            // Must run before the snapshots so basket3Y is saved too.
                            gameCanvas.setMoreBasketInfo();

                            tempCurHeight = curHeight;
                            tempBallY = ballY;
                            tempBasket1Y = basket1Y;
                            tempBasket2Y = basket2Y;
                            tempBasket3Y = basket3Y;
                        }
                        gameCanvas.drawBallFirst2();/********* basket1 < basket2 ********/
                        break;

                    /********** 着弾爆発 **********/
                    case EXPLODE:
                        // Draws a blast at the ball, or on the bottom edge if it fell out of view,
                        // and after four frames takes a life.
                        stateCount++;
                        gameCanvas.drawBasketFirst();

                        if(((ballY *THIS_HEIGHT)/STD_HEIGHT) > HEIGHT)
                        {
                            Drawer.drawClipImage(gameCanvas.offScreen, menuImg, ballX - 7, LCD_HEIGHT-15, 29, 29, 79, 12);
                        }else
                        {
                            Drawer.drawClipImage(gameCanvas.offScreen, menuImg, ballX - 7, STATUS_HEIGHT + (ballY*THIS_HEIGHT/STD_HEIGHT)-11, 29, 29, 79, 12);
                        }

                        if(stateCount > 3)
                        {
                            life--;
                            // Below zero lives the thread leaves PLAYING; the GAME_OVER block then
                            // runs on the next loop.
                            if(life < 0)
                            {
                                stateCount = 3;
                                ballX = LCD_WIDTH + 1;
                                state = GAME_OVER;
                                break;
                            }
                            stateCount = 0;
                            time = 150;
                            gameCanvas.drawLife();
                            gameCanvas.drawTime(time/10);
                            playState = CREATE_BALL;
                        }
                        break;

                    /*********スクロール中 ********/
                    case SCROLL:
                        // Frames 1 to 5 shift everything down by distance/5 per step, e.g. 8, 16
                        // up to 40 for distance 40; frame 6 loads the next platform and redraws;
                        // the frame after ends the scroll.
                        stateCount++;
                        if(stateCount == 6)
                        {
                            // The landed target becomes the current platform here, and
                            // setBasketInfo loads the new target.
                            curBasket++;
                            time = 150;
                            gameCanvas.setBasketInfo();

                            //背景clear & 再描画
                            Drawer.drawFillRect(gameCanvas.offScreen, 0, 0, WIDTH , LCD_HEIGHT, 0x80c0ff);
                            Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
                            Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT) - BG_HEIGHT, backImg);
                            Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT), backImg);
                            gameCanvas.drawStatusWin();

                            //倍バッファへ書き込み
                            Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);

                            //自機描画処理
                            gameCanvas.drawBallFirst1();

                            // Skips 7 so the next frame's increment reaches 8 and ends the scroll.
                            stateCount++;
                        }else if(stateCount >= 7)
                        {
                            stateCount = 0;
                            // fix1Y and fix2Y already include the drift, so the accumulators start
                            // over.
                            move1Y = 0;
                            move2Y = 0;

                            if(curBasket == MAX_BASKET)
                            {
                                playState = BONUS;
                               // The first two stages show a two-part banner before the bonus
                               // shot.
                               if(curStage < 2)
                                {
                                   Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-58)/2, STATUS_HEIGHT + (HEIGHT-32)/2, 58, 14, 3, 8);
                                   Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-64)/2, STATUS_HEIGHT + ((HEIGHT-32)/2)+18, 64, 14, 0, 22);
                                }
                            }else
                            {
                                playState = READY;
                            }
                        }else if(stateCount >= 1)
                        {
                            add = stateCount * distance /5;
                            // The background moves in pixels, so curHeight uses the scaled
                            // distance while the Y values move in game units.
                            curHeight = tempCurHeight + (stateCount * (distance * THIS_HEIGHT/STD_HEIGHT) /5);
                            ballY =  tempBallY + add;
                            basket1Y = tempBasket1Y + add;
                            basket2Y = tempBasket2Y + add;
                            basket3Y = tempBasket3Y + add;

                            //背景clear & 再描画
                            Drawer.drawFillRect(gameCanvas.offScreen, 0, 0, WIDTH , LCD_HEIGHT, 0x80c0ff);
                            Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
                            Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT) - BG_HEIGHT, backImg);
                            Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + (curHeight % BG_HEIGHT), backImg);

                            //次回の着地点描画
                            if(curBasket == MAX_BASKET -2)
                            {
                                Drawer.drawImage(gameCanvas.offScreen, basket3X - 2, STATUS_HEIGHT + basket3Y* THIS_HEIGHT/STD_HEIGHT, gunportImg);
                            }else if(curBasket == MAX_BASKET-1)
                            {
                                Drawer.drawImage(gameCanvas.offScreen, basket3X - 15, STATUS_HEIGHT + basket3Y* THIS_HEIGHT/STD_HEIGHT, planeImg);
                            }else
                            {
                                Drawer.drawImage(gameCanvas.offScreen, basket3X, STATUS_HEIGHT + basket3Y* THIS_HEIGHT/STD_HEIGHT, basketImg);
                            }

        //自機描画処理
        gameCanvas.drawBallFirst2();

        //ステータスバーの再描画
        gameCanvas.drawStatusWin();
        }
        break;

    /********** ボーナスステージ用処理(開始前) *********/
    case BONUS:
        // Waits seven frames, with platforms and timer frozen because BONUS skips the movement
        // step, then arms the bonus shot.
        stateCount++;
        if(stateCount == 7)
        {
            isBonus = true;
            playState = READY;
        }
        break;

    /********** ボーナスステージ成功 *************/
    case BONUS_SUCCESS:
        // Shows the result for nine frames; on the fourth, stage 0 gains 3 lives and stage 1 gains
        // 7, then the ending runs with stateCount at -10.
        stateCount++;
        if(stateCount < 10)
        {
            gameCanvas.drawBallFirst2();
            if(curStage < 2)
            {
                Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-80)/2, STATUS_HEIGHT + (HEIGHT-15)/2, 80, 15, 0, 36);
                if(curStage == 1)
                {
                    // On stage 1 a 9x11 area of the banner is blanked and another glyph is drawn
                    // there.
                    Drawer.drawFillRect(gameCanvas.offScreen, (WIDTH-80)/2 + 61, STATUS_HEIGHT + (HEIGHT-15)/2, 9, 11, 0x80c0ff);
                    Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-80)/2 + 61, STATUS_HEIGHT + (HEIGHT-15)/2, 9, 11, 71, 25);
                }
                if(stateCount == 4)
                {
                    if(curStage == 0)
                    {
                        life += 3;
                    }else
                    {
                        life += 7;
                    }
                    gameCanvas.drawLife();
                }
            }
        }else
        {
            stateCount = -10;
            bonusSuccess = true;
            playState = ENDING_ANI;
        }
        break;

    /********** ボーナスステージ失敗 **********/
    case BONUS_FAIL:
        // Nine frames of result, then the ending runs without the bonus.
        stateCount++;

        if(stateCount < 10)
        {
            gameCanvas.drawBallFirst1();/********* basket1 > basket2 *********/

            if(curStage < 2)
            {
                Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-52)/2, STATUS_HEIGHT + (HEIGHT-15)/2, 52, 15, 0, 51);
            }
        }else
        {
            stateCount = -10;
            bonusSuccess = false;
            playState = ENDING_ANI;
        }
        break;

    /********* ステージクリア時エンディングアニメ(着弾時) *********/
    case ENDING_ANI:
            // stateCount runs -9 to 9 for the first scene, 10 to 34 for the second, and reaches
            // nextStage at 35.
            stateCount++;
            if(stateCount < 10)
            {
                // The first frame draws the scene and snapshots it; every later frame restores the
                // snapshot before drawing.
                if(stateCount == -9)
                {
                    //取りあえず背景clear & 再描画
                    gameCanvas.drawEndingBg();
                    Drawer.drawFillRect(gameCanvas.offScreen, 0, LCD_HEIGHT - 10, WIDTH , 11, Drawer.rgbPixel(0, 160, 0));

                    //背景クリア後に一度だけ山を描画
                    Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - 40, mountainImg);

                    //倍バッファへ書き込み
                    Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);

                    ballX = 40;
                    ballY = LCD_HEIGHT - 50;
                }else
                {
                     Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);
                }

                if(bonusSuccess)
                {
                    // The plane crosses at WIDTH*stateCount/10, off-screen left while stateCount
                    // is negative; with WIDTH 176 it goes from -158 to 158.
                    Drawer.drawImage(gameCanvas.offScreen, (WIDTH*stateCount)/10, 25, planeImg);
                    Drawer.drawClipImage(gameCanvas.offScreen, inject2Img, (WIDTH*stateCount)/10 + 17, 25, 12, 9, 12*curStage, 0);
                    if(stateCount < 0)
                    {
                        Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-53)/2, (LCD_HEIGHT-15)/2, 53, 15, 0, 66);
                    }
                }else
                {
                    if(stateCount == 3)
                    {
                        Drawer.drawImage(gameCanvas.offScreen, 7, LCD_HEIGHT - 45, cannonImg);
                    }else
                    {
                        Drawer.drawImage(gameCanvas.offScreen, 10, LCD_HEIGHT - 45, cannonImg);
                    }

                    if(stateCount > 4)
                    {
                        // Each frame covers 1/(10-stateCount) of the remaining gap, so at frame 9
                        // the divisor is 1 and the ball reaches WIDTH-3, 25 exactly.
                        ballX += ((WIDTH-3) - ballX)/(10-stateCount);
                        ballY += (25 - ballY)/(10 - stateCount);
                    }

                    if(stateCount > 3)
                    {
                        if(curStage < 2)
                        {
                            ballType++;
                            if(ballType > 4)
                            {
                                ballType = 0;
                            }
                        }else
                        {
                            ballType = 4;
                        }
                        Drawer.drawClipImage(gameCanvas.offScreen, ballImg, ballX, ballY, 15, 15, 15*ballType, 15*curStage);
                    }
                    if(stateCount < 0)
                    {
                        Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-53)/2, (LCD_HEIGHT-15)/2, 53, 15, 0, 66);
                    }
                }
            }else
            {
                if(stateCount < 35)
                {
                    // Second scene: a stage-specific ground strip from endingImg, a new snapshot,
                    // and the ball restarted just left of the screen.
                    if(stateCount == 10)
                    {
                        //取りあえず背景clear & 再描画
                        gameCanvas.drawEndingBg();
                        Drawer.drawClipImage(gameCanvas.offScreen, endingImg, 0, LCD_HEIGHT - 40, 176, 40, 0, 40*curStage);

                        //倍バッファへ書き込み
                        Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);

                        ballX = -3;
                        ballY = 25;
                    }else
                    {
                       Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);
                    }

                    if(bonusSuccess)
                    {
                        // The plane moves at WIDTH/8 per frame; the bomb falls from x WIDTH*3/8
                        // during frames 14 to 16, reaching LCD_HEIGHT-20 in thirds; blasts follow
                        // from 18 and the fire image from 23.
                        Drawer.drawImage(gameCanvas.offScreen, (WIDTH*(stateCount - 10))/8, 25, planeImg);
                        if(stateCount < 14)
                        {
                            Drawer.drawClipImage(gameCanvas.offScreen, inject2Img, (WIDTH*(stateCount-10))/8 + 17, 25, 12, 9, 12*curStage, 0);
                        }else if(stateCount < 17)
                        {
                            Drawer.drawClipImage(gameCanvas.offScreen, ballImg, (WIDTH*3)/8, 25 + (((LCD_HEIGHT-20) - 25)*(stateCount - 14)/3), 15, 15, 0, 15*curStage);
                        }else if(stateCount < 23)
                        {
                            for(int i = 0;i < stateCount - 17;i++)
                            {
                                // Blasts are centred around WIDTH/2 at LCD_HEIGHT plus each
                                // offset, since 25 + (LCD_HEIGHT-25) is LCD_HEIGHT.
                                Drawer.drawClipImage(gameCanvas.offScreen, menuImg, WIDTH/2 + explodePos[i][0] - 7, 25 + (LCD_HEIGHT - 25) + explodePos[i][1], 29, 29, 79, 12);
                            }
                        }else
                        {
                            Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - (40 + 20*curStage), greatFireImg);
                        }
                    }else
                    {
                        if(stateCount < 17)
                        {
                            if(curStage < 2)
                            {
                                ballType++;
                                if(ballType > 4)
                                {
                                    ballType = 0;
                                }
                            }else
                            {
                                ballType = 3;
                            }

                            if(stateCount > 10)
                            {
                                // Same fraction stepping as the first scene; at frame 16 the
                                // divisor is 1 and the ball lands exactly.
                                ballX += ((WIDTH/2) - ballX)/(17- stateCount);
                                ballY += ((LCD_HEIGHT-20) - ballY)/(17 - stateCount);
                            }
                            Drawer.drawClipImage(gameCanvas.offScreen, ballImg, ballX, ballY, 15, 15, 15*ballType, 15*curStage);
                        }else if(stateCount < 23)
                        {
                            for(int i = 0;i < stateCount - 17;i++)
                            {
                                Drawer.drawClipImage(gameCanvas.offScreen, menuImg, (WIDTH*3)/8 + explodePos[i][0] - 7, 25 + (LCD_HEIGHT - 25) + explodePos[i][1], 29, 29, 79, 12);
                            }
                        }else
                        {
                            Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - (40 + 20*curStage), greatFireImg);
                        }
                    }
                }else
                {
                    gameCanvas.nextStage();
                }
            }
            break;
        }
        // Frame pacing: 100 ms sleep plus the frame's drawing time.
        gameCanvas.repaint();
        gameCanvas.pause(100);
    }
    else if(state == GAME_OVER)
    {
        // Types the message one letter at a time every 300 ms, holds it for a second, then returns
        // to the title; the thread is blocked for about four seconds.
        Drawer.drawFillRect(gameCanvas.offScreen, 0, 0, LCD_WIDTH , LCD_HEIGHT, Drawer.BLACK);
        String gameOverStr = "GAME OVER";

        // Runs from the empty prefix to the full string, hence the inclusive bound.
        for(int i=0;i<=gameOverStr.length();i++)
        {
            Drawer.drawString(gameCanvas.offScreen, (WIDTH - gameCanvas.offScreen.getFont().stringWidth(gameOverStr))/2,  (LCD_HEIGHT - 12)/2, Drawer.WHITE, Drawer.BLACK, gameOverStr.substring(0,i));
            gameCanvas.repaint();
            gameCanvas.pause(300);
        }
        gameCanvas.pause(1000);
        stateCount = 0;
        gameCanvas.gameInitialize();
        state = INIT;
        Drawer.clearScreen(gameCanvas.offScreen);
        gameCanvas.show();
    }
    else if (state == FINAL_ENDING)
    {
                // stateCount 0 draws the logo once; 1 scrolls the text one line per second; 2 only
                // idles.
                if (stateCount == 0)
                {
                    Drawer.clearScreen(gameCanvas.offScreen);
                    Drawer.drawImage(gameCanvas.offScreen, 0 , 0 , finalImg);
                    stateCount = 1;
                }

                if(stateCount == 1)
                {
                    Drawer.drawFillRect(gameCanvas.offScreen , 0 , 63 , WIDTH , LCD_HEIGHT-63 , Drawer.WHITE);
                    int i;
                    for (i = 0 ; i < endingMaxLine ; i++)
                    {
                        if ( (i + endingLineNb >= 0) && (i + endingLineNb < vector.size()) )
                        {
                            Drawer.drawString(gameCanvas.offScreen , 4 , 63+ 13* i , (String)(vector.elementAt(i + endingLineNb)) );
                        }
                    }
                    gameCanvas.repaint();
                    gameCanvas.pause(1000);
                    // After the loop i equals endingMaxLine, so scrolling stops once the last line
                    // has risen to the third row from the bottom; with 4 lines and 11 rows that is
                    // after 5 steps, and -THE END- fills the bottom row.
                    if(i + endingLineNb >= vector.size() + 2)
                    {
                        stateCount = 2;
                        Drawer.drawString(gameCanvas.offScreen , (WIDTH - gameCanvas.offScreen.getFont().stringWidth("-THE END-"))/2 , 63 + 13* (endingMaxLine-1) , "-THE END-");
                        gameCanvas.repaint();
                    }
                    else
                    {
                        endingLineNb++;
                    }
                }
                else
                {
                        gameCanvas.pause(300);
                }
        }
        else
        {
            gameCanvas.pause(300);
        }
    }
}
    }


    /**
     * Ball resting on the current platform, drawn first so the platform sprite covers its lower
     * part; at MAX_BASKET-1 the target is the gun port, and at MAX_BASKET the current platform is
     * the hit gun port with the plane as target.
     */
    public void drawBallFirst1()
    {
        int basket1YY = STATUS_HEIGHT + (basket1Y* THIS_HEIGHT/STD_HEIGHT);
        int basket2YY = STATUS_HEIGHT + (basket2Y* THIS_HEIGHT/STD_HEIGHT);

        if(curBasket == MAX_BASKET -1)
        {
            Drawer.drawClipImage(offScreen, ballImg, basket1X, basket1YY, 15, 15, 0, 15*curStage);
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X - 2, basket2YY, gunportImg);
        }else if(curBasket == MAX_BASKET)
        {
            Drawer.drawImage(offScreen, basket1X - 2, basket1YY, gunportImg);
            Drawer.drawClipImage(offScreen, inject1Img, basket1X - 2 + 5, basket1YY, 10, 8, 10*curStage, 0);
            Drawer.drawImage(offScreen, basket2X - 15, basket2YY, planeImg);
        }else
        {
            Drawer.drawClipImage(offScreen, ballImg, basket1X, basket1YY, 15, 15, 0, 15*curStage);
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X, basket2YY, basketImg);
        }
    }

    /**
     * Ball resting on the target; at the gun port or the plane the stage's hit overlay is drawn
     * there instead of the ball.
     */
    public void drawBallFirst2()
    {
        int basket1YY = STATUS_HEIGHT + (basket1Y* THIS_HEIGHT/STD_HEIGHT);
        int basket2YY = STATUS_HEIGHT + (basket2Y* THIS_HEIGHT/STD_HEIGHT);

        if(curBasket == MAX_BASKET -1)
        {
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X - 2, basket2YY, gunportImg);
            Drawer.drawClipImage(offScreen, inject1Img, basket2X - 2 + 5, basket2YY, 10, 8, 10*curStage, 0);
        }else if(curBasket == MAX_BASKET)
        {
            Drawer.drawImage(offScreen, basket1X - 2, basket1YY, gunportImg);
            Drawer.drawImage(offScreen, basket2X - 15, basket2YY, planeImg);
            Drawer.drawClipImage(offScreen, inject2Img, basket2X - 15 + 17, basket2YY, 12, 9, 12*curStage, 0);
        }else
        {
            Drawer.drawClipImage(offScreen, ballImg, basket2X, basket2YY, 15, 15, 0, 15*curStage);
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X, basket2YY, basketImg);
        }
    }

    /**
     * Platforms first, then the ball at its own position and frame on top, for states where the
     * ball moves on its own.
     */
    public void drawBasketFirst()
    {
        int basket1YY = STATUS_HEIGHT + (basket1Y* THIS_HEIGHT/STD_HEIGHT);
        int basket2YY = STATUS_HEIGHT + (basket2Y* THIS_HEIGHT/STD_HEIGHT);
        if(curBasket == MAX_BASKET -1)
        {
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X - 2, basket2YY, gunportImg);
        }else if(curBasket == MAX_BASKET)
        {
            Drawer.drawImage(offScreen, basket1X - 2, basket1YY, gunportImg);
            Drawer.drawImage(offScreen, basket2X - 15, basket2YY, planeImg);
        }else
        {
            Drawer.drawImage(offScreen, basket1X, basket1YY, basketImg);
            Drawer.drawImage(offScreen, basket2X, basket2YY, basketImg);
        }
        Drawer.drawClipImage(offScreen, ballImg, ballX, STATUS_HEIGHT + (ballY*THIS_HEIGHT/STD_HEIGHT), 15, 15, 15*ballType, 15*curStage);
    }

    /**
     * Sky plus one background tile whose bottom sits 50 pixels above the screen bottom.
     */
    public void drawEndingBg()
    {
        Drawer.drawFillRect(offScreen, 0, 0, WIDTH , LCD_HEIGHT, 0x80c0ff);
        Drawer.drawImage(offScreen, 0, LCD_HEIGHT - BG_HEIGHT - 50, backImg);
    }


    /**
     * Stages 0 and 1 advance to the next briefing, which waits for a key; after stage 2 the ending
     * text is wrapped and the first line placed on the bottom row.
     */
    public void nextStage()
    {
        stateCount = 0;
        if(curStage < 2)
        {
            curStage++;
            state = OPENING;
            drawOpening();
        }else
        {
            stateCount = 0;
            endingLineNb = -endingMaxLine+1;
            stringParser(vector,offScreen.getFont(),ENDING_STR,WIDTH - 5);
            state = FINAL_ENDING;
        }
    }


    /**
     * Layout comes from the canvas size: with 176x208, HEIGHT is 186, THIS_HEIGHT 93, LAND_HEIGHT
     * 73, menu rows 38 high and 11 ending rows; the thread starts last so everything it draws with
     * exists.
     */
    public GameCanvas(Cannon midlet)
    {
        GameCanvas.midlet = midlet;
        LCD_WIDTH  = getWidth();
        LCD_HEIGHT = getHeight();
        STATUS_HEIGHT = 22;
        WIDTH = LCD_WIDTH;
        HEIGHT = LCD_HEIGHT - STATUS_HEIGHT;
        // 52 game units span half the play area.
        THIS_HEIGHT = HEIGHT/2;
        LAND_HEIGHT = ((HEIGHT - 10)*3*STD_HEIGHT)/(4 * THIS_HEIGHT);

        menuItemHeight = (LCD_HEIGHT-14)/5 ;
        menuItemStartY = 7+menuItemHeight;

        endingMaxLine = (LCD_HEIGHT - 63)/13;
        offImage  = Image.createImage(WIDTH, LCD_HEIGHT);
        offScreen = offImage.getGraphics();
        offImage2  = Image.createImage(WIDTH, HEIGHT);
        offScreen2 = offImage2.getGraphics();

        startCommand = new Command("Game Start", Command.SCREEN, 1);
        helpCommand = new Command("Help", Command.SCREEN, 2);
        storyCommand = new Command("Story", Command.SCREEN, 3);
        soundOnCommand = new Command("Sound : On", Command.SCREEN, 4);
        soundOffCommand = new Command("Sound : Off", Command.SCREEN, 5);
        toTopCommand = new Command("To Top", Command.SCREEN, 6);

        addCommand(startCommand);
        addCommand(helpCommand);
        addCommand(storyCommand);
        if (sound)
        {
            addCommand(soundOnCommand);
        }else
        {
            addCommand(soundOffCommand);
        }
        setCommandListener(this);

        try
        {
            titleImg = Image.createImage("/title_e.png");
            endingImg = Image.createImage("/ending.png");
            System.gc();
            greatFireImg = Image.createImage("/greatfire.png");
            backImg = Image.createImage("/back.png");
            finalImg = Image.createImage("/final.png");
            menuImg = Image.createImage("/menu_e2.png");
            mountainImg = Image.createImage("/mountain.png");
            stageImg = Image.createImage("/stage.png");
            ballImg = Image.createImage("/ball.png");
            basketImg = Image.createImage("/basket.png");
            letterImg = Image.createImage("/letter_e2.png");
            cannonImg = Image.createImage("/cannon.png");
            gunportImg = Image.createImage("/gunport.png");
            planeImg = Image.createImage("/plane.png");
            inject1Img = Image.createImage("/inject1.png");
            inject2Img = Image.createImage("/inject2.png");
            statusImg = Image.createImage("/status.png");

        } catch (Exception e) {
        }

        vector = new Vector();
        generalThread = new GeneralThread(this);
        // Runs the game loop at the highest thread priority.
        generalThread.setPriority(Thread.MAX_PRIORITY);
        generalThread.start();
    }

    /**
     * Sleeps the calling thread; an interruption just ends the sleep early.
     */
    public void pause(int time)
    {
        try
        {
            Thread.sleep(time);
        } catch (Exception e)
        {
        }
    }

}
