/*
 * Drives the game canvas through MicroEmulator with the Phone helpers, checking its soft-key
 * commands and the static game state that its game thread changes. Every test starts from the
 * title screen, which Phone.title reaches with To Top, because all tests share one MIDlet and its
 * static fields. Phone.play then starts stage 1 and leaves the briefing. Phone.fire freezes both
 * baskets and puts the upper one a given offset from the ball: 0 lands the shot and 40 misses it.
 * Each waitFor polls until the game thread has reached the expected state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameCanvasTest
{
    @Test
    public void gameStartShowsTheFirstBriefing() throws Exception
    {
        GameCanvas canvas = Phone.title();
        Phone.press(canvas, "Game Start");
        // The command handler sets these fields before it returns, so they can be read at once
        // without polling.
        assertEquals(GameCanvas.OPENING, GameCanvas.state);
        assertEquals(0, GameCanvas.curStage);
        assertEquals(20, GameCanvas.life);
        assertTrue(Phone.labels(canvas).contains("To Top"));
        assertFalse(Phone.labels(canvas).contains("Game Start"));
    }

    @Test
    public void aBallInTheUpperBasketClimbsOneBasket() throws Exception
    {
        GameCanvas canvas = Phone.play();
        assertEquals(GameCanvas.PLAYING, GameCanvas.state);
        // With an offset of 0 the upper basket sits right over the ball, so the shot lands and the
        // game moves to basket 1 at no cost in cannons.
        Phone.fire(canvas, 0);
        Phone.waitFor("the next basket", () -> GameCanvas.curBasket == 1 && GameCanvas.playState == GameCanvas.READY);
        assertEquals(20, GameCanvas.life);
    }

    @Test
    public void aMissOrTheTimerCostsACannonAndMakesANewBall() throws Exception
    {
        GameCanvas canvas = Phone.play();
        Phone.fire(canvas, 40);
        // With an offset of 40 the shot misses, so the 20 cannons drop to 19 and the ball stays at
        // basket 0.
        Phone.waitFor("a new ball after a miss", () -> GameCanvas.life == 19 && GameCanvas.playState == GameCanvas.READY);
        assertEquals(0, GameCanvas.curBasket);

        // Showing another screen and then the canvas again must leave the game playing, with no
        // cannon lost.
        Display.getDisplay(GameCanvas.midlet).setCurrent(new Form("Call"));
        Phone.waitFor("the call", () -> Phone.current() instanceof Form);
        Display.getDisplay(GameCanvas.midlet).setCurrent(canvas);
        Phone.waitFor("the game again", () -> Phone.current() == canvas);
        // Gives the game thread time to run after the canvas is back, so a cannon lost on return
        // would show in the checks below.
        Thread.sleep(200);
        assertEquals(GameCanvas.PLAYING, GameCanvas.state);
        assertEquals(19, GameCanvas.life);

        // Setting the timer to 1 makes it run out on the next tick, which costs a second cannon:
        // 19 becomes 18.
        GameCanvas.time = 1;
        Phone.waitFor("a new ball after the time ran out", () -> GameCanvas.life == 18 && GameCanvas.playState == GameCanvas.READY);
    }

    @Test
    public void losingTheLastCannonEndsTheGameAtTheTitle() throws Exception
    {
        GameCanvas canvas = Phone.play();
        // With no cannons left, the miss below ends the game, and the game then goes back to the
        // title with the count reset to 20.
        GameCanvas.life = 0;
        Phone.fire(canvas, 40);
        Phone.waitFor("game over", () -> GameCanvas.state == GameCanvas.GAME_OVER);
        Phone.waitFor("the title", () -> GameCanvas.state == GameCanvas.INIT);
        assertEquals(20, GameCanvas.life);
    }

    @Test
    public void bonusHitsGiveCannonsAndTheNextBriefing() throws Exception
    {
        GameCanvas canvas = Phone.play();
        Phone.reachBonus(canvas);
        Phone.fire(canvas, 0);
        // Landing the bonus shot in stage 1 adds 3 cannons, 20 to 23, and opens the briefing for
        // stage 2 (curStage 1).
        Phone.waitFor("stage 2's briefing", () -> GameCanvas.state == GameCanvas.OPENING && GameCanvas.curStage == 1);
        assertEquals(23, GameCanvas.life);

        // The fire key leaves the briefing and brings a new ball into the lower basket.
        canvas.keyPressed(GameCanvas.KEY_FIRE_1);
        Phone.waitFor("a ball to fire", () -> GameCanvas.playState == GameCanvas.READY);
        Phone.reachBonus(canvas);
        Phone.fire(canvas, 0);
        Phone.waitFor("stage 3's briefing", () -> GameCanvas.state == GameCanvas.OPENING && GameCanvas.curStage == 2);
        // The stage-2 bonus adds 7 more cannons: 23 becomes 30.
        assertEquals(30, GameCanvas.life);
    }

    @Test
    public void aMissedLastBonusLeadsToTheWrappedEnding() throws Exception
    {
        GameCanvas canvas = Phone.play();
        // Stage index 2 is the third stage, the last one here. Even a missed bonus there leads to
        // the ending, not to another briefing.
        GameCanvas.curStage = 2;
        Phone.reachBonus(canvas);
        Phone.fire(canvas, 40);
        Phone.waitFor("the ending", () -> GameCanvas.state == GameCanvas.FINAL_ENDING);
        assertEquals(20, GameCanvas.life);

        Vector lines = GameCanvas.vector;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            // Each wrapped line must be narrower than the screen width minus 5 pixels in the
            // default font.
            assertTrue(line, Font.getDefaultFont().stringWidth(line) < GameCanvas.WIDTH - 5);
            text.append(line);
        }
        assertTrue(lines.size() > 1);
        // Joining the lines must give back the ending text unchanged, so wrapping drops no
        // characters. More than one line shows that the text was actually split.
        assertEquals(GameCanvas.ENDING_STR, text.toString());
        // A stateCount of 2 is the step this test names "-THE END-", which follows the scrolling
        // text.
        Phone.waitFor("-THE END-", () -> GameCanvas.stateCount == 2);
    }

    @Test
    public void helpAndStoryShowTheirTextAndBackReturnsToTheCanvas() throws Exception
    {
        // Each pair is a command label and the title of the TextScreen that the command opens.
        String[][] screens = {{"Help", "Instructions"}, {"Story", "Story"}};
        for (String[] screen : screens)
        {
            GameCanvas canvas = Phone.title();
            Phone.press(canvas, screen[0]);
            Phone.waitFor(screen[1], () -> Phone.current() instanceof TextScreen);
            assertEquals(screen[1], Phone.current().getTitle());
            Phone.press(Phone.current(), "Back");
            // Back must return to the same canvas object, not to a new one.
            Phone.waitFor("the canvas", () -> Phone.current() == canvas);
        }
    }

    @Test
    public void soundCommandSwitchesTheSoundAndItsLabel() throws Exception
    {
        GameCanvas canvas = Phone.title();
        // The label shows the current setting, so pressing "Sound : On" turns the sound off and
        // swaps in the "Sound : Off" command.
        Phone.press(canvas, "Sound : On");
        assertFalse(GameCanvas.sound);
        assertTrue(Phone.labels(canvas).contains("Sound : Off"));
        assertFalse(Phone.labels(canvas).contains("Sound : On"));
        Phone.press(canvas, "Sound : Off");
        assertTrue(GameCanvas.sound);
        assertTrue(Phone.labels(canvas).contains("Sound : On"));
        assertFalse(Phone.labels(canvas).contains("Sound : Off"));
    }

    @Test
    public void toTopReturnsToTheTitleWithItsCommands() throws Exception
    {
        GameCanvas canvas = Phone.play();
        // Stage and cannon count are set to values other than the start ones, so the checks below
        // prove that To Top resets them.
        GameCanvas.curStage = 1;
        GameCanvas.life = 7;
        Phone.press(canvas, "To Top");
        assertEquals(GameCanvas.INIT, GameCanvas.state);
        assertEquals(0, GameCanvas.curStage);
        assertEquals(20, GameCanvas.life);
        Vector labels = Phone.labels(canvas);
        assertTrue(labels.contains("Game Start") && labels.contains("Help") && labels.contains("Story") && labels.contains("Sound : On"));
        assertFalse(labels.contains("To Top"));
    }
}
