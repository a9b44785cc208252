import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as the README's start does, presses its keys and waits for
 * their effect (the emulator delivers keys and draws frames on its own threads).
 */
class Phone
{
	static final int		UP			= -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int		SOFT_LEFT	= -6, SOFT_RIGHT = -7;

	static midlet			app;
	static GameScreen		screen;
	static DisplayAccess	display;

	interface Check
	{
		boolean met() throws Exception;
	}

	/**
	 * Each test JVM keeps its record store in a home folder of its own, kept across starts.
	 */
	static void start() throws Exception
	{
		if (System.getProperty("phone.home") == null) {
			System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
			System.setProperty("user.home", System.getProperty("phone.home"));
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "midlet", "--propertiesjad", "game.jad" });
		screen = (GameScreen) midlet.currentScreen;
		app = screen.owner;
		display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
	}

	static void waitFor(String what, long millis, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!check.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(2);
		}
	}

	/**
	 * Holds the key until its effect shows.
	 */
	static void hold(int key, Check effect) throws Exception
	{
		display.keyPressed(key);
		try {
			waitFor("the effect of key " + key, 5000, effect);
		} finally {
			display.keyReleased(key);
		}
	}

	/**
	 * Holds the key for three frames.
	 */
	static void press(int key) throws Exception
	{
		display.keyPressed(key);
		Thread.sleep(150);
		display.keyReleased(key);
		Thread.sleep(100);
	}

	/**
	 * From the room list, moves to the room and enters it; waits until it plays.
	 */
	static RoomView enter(int index) throws Exception
	{
		waitFor("the room list", 5000, () -> screen.state == 11);
		while (screen.selection != index) {
			int from = screen.selection;
			hold(DOWN, () -> screen.selection != from);
		}
		hold(FIRE, () -> screen.state == 2);
		return screen.room;
	}

	/**
	 * Pages through the instructions with the left soft key ("Next") until they close.
	 */
	static void closeInstructions(RoomView room) throws Exception
	{
		while (room.popup != null) {
			waitFor("the instructions' timer", 2000, () -> room.dialogTimer <= 0);
			Object page = room.popup;
			hold(SOFT_LEFT, () -> room.popup != page);
		}
	}

	/**
	 * Leaves the room with the right soft key and returns the outcome the room list shows.
	 */
	static String leave() throws Exception
	{
		RoomView room = screen.room;
		waitFor("the instructions' timer", 2000, () -> room.popup == null || room.dialogTimer <= 0);
		hold(SOFT_RIGHT, () -> screen.state == 11);
		return screen.outcome;
	}
}
