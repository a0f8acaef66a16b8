/*
 * Shows a titled Form with each message appended as its own item and a single Back command; any
 * command on it calls midlet.exitText to leave.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class TextScreen extends Form implements CommandListener
{
	private final Cannon midlet;
	
	public TextScreen(Cannon m, String title, String[] messages)
	{
		super(title);
		midlet = m;
		
		for (int i = 0; i < messages.length; i++)
		{
			super.append(messages[i]);
		}
		
		super.addCommand (new Command ("Back", Command.BACK, 1));
		super.setCommandListener (this);
	}
	
	public void commandAction (Command c, Displayable d)
	{
		midlet.exitText();
	}
}
