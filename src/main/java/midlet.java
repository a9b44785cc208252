/*
 * Connects the MIDlet lifecycle to GameScreen. The first startApp creates the display and screen
 * and starts it; later calls restart music unless the screen is in state 9 or 11, and every call
 * makes the screen current. pauseApp stops music that is playing and sets resumePending in states
 * 9 and 11. destroyApp, also reached through an EXIT command, shuts the screen down and releases
 * it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet implements CommandListener
{

	private Display			display;
	private GameScreen		screen;
	static Displayable		currentScreen;

	protected final String	version;
	protected final String	buildId;

	int						pauseCount	= 0;

	public midlet()
	{
		super();
		version = getAppProperty("MIDlet-Version");
		// A missing property shows up as "null" in the joined string.
		buildId = "" + getAppProperty("SVN-Source-Version") + "." + getAppProperty("SVN-Scripts-Version");
	}

	public void startApp()
	{

		if (screen == null) {
			display = Display.getDisplay(this);

			screen = new GameScreen(display, this);
			currentScreen = screen;
			screen.start();
		} else {
			// States 9 and 11 are left without music on resume.
			if (screen.state != 11 && screen.state != 9) {
				if (screen.player != null)
					screen.player.stop();
				screen.stopMusic();
				screen.playMusic(-1);
			}
		}
		display.setCurrent(screen);
	}

	public void pauseApp()
	{
		pauseCount++;
		if (screen.state == 11 || screen.state == 9)
			screen.resumePending = 1;

		if (screen.player != null) {
			if (screen.player.isPlaying()) {
				screen.player.stop();
				screen.stopMusic();
			}
		}
	}

	public void destroyApp(boolean unconditional)
	{
		screen.shutdown(true);
		screen.stop();
		display = null;
		screen = null;
		Runtime.getRuntime().gc();
		System.gc();
		notifyDestroyed();

	}

	public void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.EXIT) {
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
