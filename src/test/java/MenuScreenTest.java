/*
 * Tests the start-up list screen. It checks the six items and their order, that start-up loads
 * every public static Image of the game canvas, and what New Game, Sound, Vibration and Exit do
 * when selected through Phone.choose. The menu is reached through Phone.menu, which calls startApp
 * again when another screen is showing.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuScreenTest
{
    @Test
    public void startShowsTheMenuListAndLoadsAllImages() throws Exception
    {
        MenuScreen menu = Phone.menu();
        String[] items = {"New Game", "Story", "Instructions", "Sound : On", "Vibration : On", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
        {
            assertEquals(items[i], menu.getString(i));
        }
        // Reflection finds each public static Image field, so a newly added image is checked
        // without editing this test.
        for (Field field : GameCanvas.class.getFields())
        {
            if (field.getType() == Image.class && Modifier.isStatic(field.getModifiers()))
            {
                assertNotNull(field.getName(), field.get(null));
            }
        }
    }

    @Test
    public void newGameShowsTheFirstBriefingOnTheCanvas() throws Exception
    {
        // The count is set to 3 first, so reaching 20 proves that New Game resets it.
        GameCanvas.life = 3;
        Phone.choose(Phone.menu(), 0);
        Phone.waitFor("the canvas", () -> Phone.current() instanceof GameCanvas);
        Phone.waitFor("20 cannons", () -> GameCanvas.life == 20);
        assertEquals(GameCanvas.OPENING, GameCanvas.state);
        assertEquals(0, GameCanvas.curStage);
    }

    @Test
    public void soundAndVibrationItemsSwitchTheirSettingAndLabel() throws Exception
    {
        MenuScreen menu = Phone.menu();
        // Index 3 is the sound item and index 4 the vibration item. Each select flips the flag and
        // rewrites the item's label to show the new state.
        Phone.choose(menu, 3);
        assertFalse(GameCanvas.sound);
        assertEquals("Sound : Off", menu.getString(3));
        Phone.choose(menu, 3);
        assertTrue(GameCanvas.sound);
        assertEquals("Sound : On", menu.getString(3));

        Phone.choose(menu, 4);
        assertFalse(GameCanvas.vibration);
        assertEquals("Vibration : Off", menu.getString(4));
        Phone.choose(menu, 4);
        assertTrue(GameCanvas.vibration);
        assertEquals("Vibration : On", menu.getString(4));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Cannon game = GameCanvas.midlet;
        Phone.choose(Phone.menu(), 5);
        // Success means the emulator no longer runs this MIDlet. Phone.start starts a new one for
        // any later test.
        Phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
