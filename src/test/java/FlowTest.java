import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The flow the canvas runs: room list, loading, play, pause menu, outcome, music and saved
 * progress, driven with key presses as a player drives it.
 */
public class FlowTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void roomListRoutesEachRoomToItsClassAndZone() throws Exception
	{
		GameScreen s = Phone.screen;
		Phone.waitFor("the room list", 5000, () -> s.state == 11);
		while (s.selection != 0) {
			int from = s.selection;
			Phone.hold(Phone.DOWN, () -> s.selection != from);
		}
		// Arrows and the number keys 8 and 2 move the choice, wrapping at the ends.
		Phone.hold(Phone.UP, () -> s.selection == 8);
		Phone.hold('2', () -> s.selection == 7);
		Phone.hold('8', () -> s.selection == 8);
		Phone.hold(Phone.DOWN, () -> s.selection == 0);
		int[] modes = { 0, 4, -1, 5, 1, 3, 2 };
		int[] zones = { 0, 0, 1, 1, 2, 2, 3, 3, 5 };
		for (int n = 0; n < 9; n++) {
			Phone.waitFor("the room list", 5000, () -> s.state == 11);
			while (s.selection != n) {
				int from = s.selection;
				Phone.hold('8', () -> s.selection != from);
			}
			// 5 enters, through one loading frame.
			Phone.display.keyPressed('5');
			Phone.waitFor("the loading frame", 2000, () -> s.state == 1);
			Phone.waitFor("the room", 10000, () -> s.state == 2);
			Phone.display.keyReleased('5');
			RoomView room = s.room;
			if (n < 7) {
				assertEquals(modes[n], ((PuzzleGameScreen) room).gameMode);
			} else {
				assertEquals(n == 7 ? GrabberLevel.class : TicketStackLevel.class, room.getClass());
			}
			assertEquals(zones[n], s.themeIndex);
			assertEquals(zones[n], room.screenId);
			// The question room has no instructions.
			assertEquals(n != 2, room.popup != null);
			if (n < 8) {
				assertEquals("Left the room", Phone.leave());
			} else {
				Phone.closeInstructions(room);
				Phone.waitFor("the dome's time (no crystals)", 5000, () -> s.state == 11);
			}
		}
	}

	@Test
	public void clockRunsOnlyWithInstructionsClosedAndKeysReachTheRoom() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(0);
		int start = room.duration;
		Thread.sleep(300);
		assertEquals(start, room.duration);
		Phone.closeInstructions(room);
		Thread.sleep(2200);
		// About two seconds of the minute are gone.
		assertEquals(58, room.minutes * 60 + room.seconds, 1);
		// Arrows and 2, 4, 6, 8 move the pipe cursor.
		Phone.hold(Phone.RIGHT, () -> room.cursorX == 1);
		Phone.hold('6', () -> room.cursorX == 2);
		Phone.hold('4', () -> room.cursorX == 1);
		Phone.hold('8', () -> room.cursorY == 1);
		Phone.hold('2', () -> room.cursorY == 0);
		assertEquals("Left the room", Phone.leave());
	}

	@Test
	public void questionRoomHoldsItsClock() throws Exception
	{
		RoomView room = Phone.enter(2);
		Thread.sleep(1000);
		assertEquals(room.timer, room.duration + 1);
		Phone.leave();
	}

	@Test
	public void pauseMenuAndHostPauseStopTheMusicAndTheClock() throws Exception
	{
		GameScreen s = Phone.screen;
		MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.app);
		RoomView room = Phone.enter(1);
		Phone.closeInstructions(room);
		assertTrue(s.player.isPlaying());
		Phone.hold(Phone.SOFT_LEFT, () -> s.state == 9);
		assertNull(s.player);
		int stood = room.duration;
		Thread.sleep(300);
		assertEquals(stood, room.duration);
		// Paused by the host on the pause menu: the music waits for Continue.
		host.pauseApp();
		assertEquals(1, s.resumePending);
		host.startApp();
		assertNull(s.player);
		Phone.hold(Phone.FIRE, () -> s.state == 2);
		assertEquals(0, s.resumePending);
		assertTrue(s.player.isPlaying());
		Phone.waitFor("the clock", 2000, () -> room.duration < stood);
		assertTrue(room.duration > stood - 20);
		// Paused by the host while playing: the track restarts on resume.
		host.pauseApp();
		assertNull(s.player);
		host.startApp();
		assertTrue(s.player.isPlaying());
		Phone.hold(Phone.SOFT_LEFT, () -> s.state == 9);
		Phone.hold(Phone.DOWN, () -> s.pauseSelection == 1);
		Phone.hold(Phone.FIRE, () -> s.state == 11);
		assertEquals("Left the room", s.outcome);
		assertNull(s.player);
	}

	@Test
	public void progressIsSavedAndReadBackAtTheNextStart() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(2);
		Phone.waitFor("the question", 2000, () -> room.pauseTicks == 0);
		Phone.hold(Phone.FIRE, () -> room.phase != 0);
		Phone.waitFor("the answers", 3000, () -> room.phase == 2 && room.pauseTicks == 0);
		while (room.menuIndex != room.answerIndex) {
			int from = room.menuIndex;
			Phone.hold(Phone.DOWN, () -> room.menuIndex != from);
			Phone.waitFor("the answer list", 2000, () -> room.pauseTicks == 0);
		}
		Phone.hold(Phone.FIRE, () -> room.won);
		assertEquals("Crystal won", Phone.leave());
		int crystals = Phone.screen.baseTime;
		int played = Phone.screen.getRecord((byte) 1);
		midlet first = Phone.app;
		// The exit ends the MIDlet twice (destroyApp, then commandAction) on the emulator's event
		// thread, which shows the emulator's launcher for a moment; the next start waits for both.
		Thread[] events = new Thread[1];
		boolean[] over = new boolean[1];
		Phone.display.getDisplay().callSerially(() -> events[0] = Thread.currentThread());
		Phone.waitFor("the event thread", 2000, () -> events[0] != null);
		Phone.display.keyPressed(Phone.SOFT_RIGHT);
		Phone.display.getDisplay().callSerially(() -> over[0] = true);
		Phone.waitFor("the exit event", 5000, () -> over[0] || !events[0].isAlive());
		Phone.waitFor("the exit", 5000, () -> MIDletBridge.getMIDletContext(first) == null && MIDletBridge.getCurrentMIDlet() == null);
		Phone.start();
		assertTrue(Phone.app != first);
		assertEquals(crystals, Phone.screen.baseTime);
		assertEquals(played, Phone.screen.getRecord((byte) 1));
		assertEquals(11, Phone.screen.state);
	}
}
