/*
 * Runs the MIDlet, holding one Display plus a single GameCanvas and MenuScreen that are built once
 * in the constructor and reused, while story and help screens are built anew on each request.
 * startApp resets the shared GameCanvas.state to INIT and shows the menu, whose choices call back
 * into startGame, viewStory, viewHelp and exitGame; Back on a text screen lands in exitText.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cannon extends MIDlet
{
	private GameCanvas gameCanvas;
	private MenuScreen menuScreen;
	private Display display;

	public Cannon ()
	{
		display = Display.getDisplay (this);
		gameCanvas = new GameCanvas (this);
		menuScreen = new MenuScreen (this);
	}

	public void startApp ()
	{
		GameCanvas.state = GameCanvas.INIT;
		display.setCurrent (menuScreen);
	}

	public void startGame ()
	{
		display.setCurrent (gameCanvas);
		gameCanvas.gameInitialize ();
		// Feeds the canvas its own start command, as if pressed, after it has been shown and
		// initialized.
		gameCanvas.commandAction (GameCanvas.startCommand, gameCanvas);
	}

	public void exitText ()
	{
		display.setCurrent(gameCanvas);
	}

	public void viewStory ()
	{
		display.setCurrent (new TextScreen (this, "Story", new String[] {"AD 2196, Due to the greenhouse effect, most of the land sinks below the surface of the water. Therefore, Global Federal Space Development Institution sends a space probe to the galaxy so that it can find a new place for mankind to live. One day, it receives the information that there is a planet similar to the Earth at the spiral galaxy NGC5194. You have to control the space probe to land on the unidentified planet. Good Luck!"}));
	}

	public void viewHelp ()
	{
		display.setCurrent(new TextScreen (this, "Instructions", new String[] {"The Goal of game is to lift up Cannon balls to the Main Cannon, using moving baskets.\n", "SHOOT-OK key"}));
	}

	public void pauseApp()
	{
	}

	public void destroyApp (boolean unconditional)
	{
	}

	public void exitGame ()
	{
		destroyApp (false);
		notifyDestroyed ();
	}
}
