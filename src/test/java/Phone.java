import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game run by MicroEmulator in this JVM, and a player's hands on it. */
class Phone
{
    /** Starts the MIDlet, again once it has exited; returns the screen shown. */
    static Displayable start() throws Exception
    {
        // This restarts when nothing has run yet, or when a test has exited the MIDlet.
        if (GameCanvas.midlet == null || MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet)
        {
            if (GameCanvas.generalThread != null)
            {
                // The old game thread is stopped first so two threads never drive the same static
                // fields. The join waits at most 5 s.
                GameCanvas.generalThread.alive = false;
                GameCanvas.generalThread.join(5000);
            }
            // The system class loader lets the tests read the same static GameCanvas fields that
            // the MIDlet uses.
            Headless.main(new String[] {"--appclassloader", "system", "Cannon"});
            waitFor("the MIDlet", () -> GameCanvas.midlet != null && MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet && current() != null);
        }
        return current();
    }

    static Displayable current()
    {
        return Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    /** The menu list, shown again by startApp as the phone does when it starts the MIDlet. */
    static MenuScreen menu() throws Exception
    {
        if (!(start() instanceof MenuScreen))
        {
            // The phone calls startApp again when it resumes the MIDlet, and that puts the menu
            // list back.
            GameCanvas.midlet.startApp();
            waitFor("the menu list", () -> current() instanceof MenuScreen);
        }
        return (MenuScreen) current();
    }

    /** Selects an item of the list, as its select key does. */
    static void choose(MenuScreen menu, int index)
    {
        menu.setSelectedIndex(index, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    /** The canvas's title screen, reached through the list's Story and its Back, then To Top. */
    static GameCanvas title() throws Exception
    {
        if (!(start() instanceof GameCanvas))
        {
            // Item 1 is Story. Its Back command leads to the canvas.
            choose(menu(), 1);
            waitFor("the story", () -> current() instanceof TextScreen);
            press(current(), "Back");
            waitFor("the canvas", () -> current() instanceof GameCanvas);
        }
        GameCanvas canvas = (GameCanvas) current();
        // To Top resets the game wherever the canvas stood. The sleep lets the game thread settle.
        canvas.commandAction(GameCanvas.toTopCommand, canvas);
        Thread.sleep(200);
        return canvas;
    }

    /** Game Start, then a key that leaves the briefing; returns once a ball sits in the lower basket. */
    static GameCanvas play() throws Exception
    {
        GameCanvas canvas = title();
        press(canvas, "Game Start");
        canvas.keyPressed(GameCanvas.KEY_FIRE_1);
        waitFor("a ball to fire", () -> GameCanvas.playState == GameCanvas.READY);
        return canvas;
    }

    /** Stops the baskets, sets the upper one this far from the ball, and fires. */
    static void fire(GameCanvas canvas, int offset) throws Exception
    {
        // Zero speeds stop both baskets. The sleep lets a frame already in progress finish before
        // the upper basket is placed.
        GameCanvas.v1X = 0;
        GameCanvas.v2X = 0;
        Thread.sleep(200);
        // An offset of 0 puts the upper basket directly above the ball.
        GameCanvas.basket2X = GameCanvas.basket1X + offset;
        canvas.keyPressed(GameCanvas.KEY_FIRE_1);
    }

    /** Lands a ball in the 20th basket; returns when the bonus shot is ready. */
    static void reachBonus(GameCanvas canvas) throws Exception
    {
        // Starting one basket short means a single hit reaches the last basket.
        GameCanvas.curBasket = GameCanvas.MAX_BASKET - 1;
        fire(canvas, 0);
        waitFor("the bonus shot", () -> GameCanvas.isBonus && GameCanvas.playState == GameCanvas.READY);
    }

    /** The soft-key commands on a screen, as MicroEmulator keeps them. */
    static Vector commands(Displayable screen) throws Exception
    {
        // getCommands belongs to MicroEmulator and is not public, so reflection is used to reach
        // it.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(screen);
    }

    static Vector labels(Displayable screen) throws Exception
    {
        Vector labels = new Vector();
        for (Object command : commands(screen))
        {
            labels.addElement(((Command) command).getLabel());
        }
        return labels;
    }

    /** Chooses the soft-key command with this label on the screen. */
    static void press(Displayable screen, String label) throws Exception
    {
        for (Object command : commands(screen))
        {
            if (((Command) command).getLabel().equals(label))
            {
                ((CommandListener) screen).commandAction((Command) command, screen);
                return;
            }
        }
        Assert.fail("no command " + label + " on " + screen);
    }

    /** Polls the game's state every 50 ms, for at most 30 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // 600 polls × 50 ms = 30 s.
        for (int i = 0; i < 600; i++)
        {
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        Assert.fail("waited in vain for " + what);
    }
}
