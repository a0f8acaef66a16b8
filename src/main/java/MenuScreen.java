/*
 * Shows the main menu as an implicit List of six entries, where the entry's position, not the
 * command, decides the action, so the append order must match the switch cases. Choices 3 and 4
 * flip the static GameCanvas sound and vibration flags and rewrite their own label to show the new
 * value.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class MenuScreen extends List implements CommandListener
{
	private final Command ok;
	private final Cannon midlet;

	public MenuScreen (Cannon m)
	{
		super("Menu Screen", List.IMPLICIT);
		midlet = m;

		// the created list includes six items
		super.append ("New Game", null);
		super.append ("Story", null);
		super.append ("Instructions", null);
		super.append ("Sound : On", null);
		super.append ("Vibration : On", null);
		super.append ("Exit", null);
		ok = new Command ("OK", Command.OK, 1);
		super.addCommand(ok); 
		super.setCommandListener (this);
	}

	public void commandAction (Command c, Displayable d)
	{
		// Both the List's implicit select command and OK arrive here and act on the highlighted
		// entry; an index of -1 falls to default.
		switch (super.getSelectedIndex())
		{
			// new game
			case 0:
				midlet.startGame();
				break;
				// story
			case 1:
				midlet.viewStory();
				break;
				// instructions
			case 2:
				midlet.viewHelp();
				break;
				
				// the sound playing on or off
			case 3:
				GameCanvas.sound = !GameCanvas.sound;
				if (GameCanvas.sound)
				{
				    super.set (3, "Sound : On", null);
				}
				else
				{
				    super.set (3, "Sound : Off", null);
				}
				break;
				
				// the button vibration on or off
			case 4:
				GameCanvas.vibration = !GameCanvas.vibration;
				if (GameCanvas.vibration)
				{
					super.set (4, "Vibration : On", null);
				}
				else
				{
					super.set (4, "Vibration : Off",null);
				}
				break;
				
				// Exit
			case 5:
				midlet.exitGame();
				break;
			default:
				break;	
		}
	}
}
