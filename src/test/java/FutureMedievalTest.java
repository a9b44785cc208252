/*
 * Plays the four future and medieval rooms to their ends through the emulated phone's keys. Each
 * test reads room fields to pick its next press and checks the outcome text once the room list
 * returns. Each Phone.hold is passed the field change that shows the press took effect, and the
 * helpers first wait for the fields that show the room is ready. The lights-out solution is
 * computed from the board by elimination over GF(2) before any press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The future and medieval rooms played to their ends with key presses: pipes, lights out, the
 * question and the cauldrons.
 */
public class FutureMedievalTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	/**
	 * Moves along x first and then along y, one press at a time, each time waiting for the
	 * coordinate to change.
	 */
	static void moveCursor(PuzzleGameScreen room, int x, int y) throws Exception
	{
		while (room.cursorX != x) {
			int from = room.cursorX;
			Phone.hold(room.cursorX < x ? Phone.RIGHT : Phone.LEFT, () -> room.cursorX != from);
		}
		while (room.cursorY != y) {
			int from = room.cursorY;
			Phone.hold(room.cursorY < y ? Phone.DOWN : Phone.UP, () -> room.cursorY != from);
		}
	}

	@Test
	public void pipesWinWhenEveryTileIsBackInItsLayout() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(0);
		Phone.closeInstructions(room);
		// Cells in order; each wrong one gets a tile of the value its layout wants, by two fires.
		for (int i = 0; i < 36 && !room.won; i++) {
			// The first index is i / 6, so the walk finishes the first index before moving on to
			// the next.
			int x = i / 6, y = i % 6;
			if (room.pipeGrid[x][y] == room.originalGrid[x][y]) {
				continue;
			}
			// Picks a later cell that holds the wanted value and is itself wrong, so fixing cell i
			// never spoils a correct cell; every cell before i is already correct.
			int j = i + 1;
			while (room.pipeGrid[j / 6][j % 6] != room.originalGrid[x][y] || room.pipeGrid[j / 6][j % 6] == room.originalGrid[j / 6][j % 6]) {
				j++;
			}
			moveCursor(room, j / 6, j % 6);
			// The first fire selects the source; the second fire, on the target, clears the
			// selection.
			Phone.hold(Phone.FIRE, () -> room.selectedX != -1);
			moveCursor(room, x, y);
			Phone.hold(Phone.FIRE, () -> room.selectedX == -1);
			// The "pieces left over" page may open once.
			Phone.closeInstructions(room);
		}
		assertTrue(room.won);
		assertEquals(2, room.slotDone[0] + room.slotDone[1]);
		assertEquals("Crystal won", Phone.leave());
	}

	@Test
	public void pipesLockThePlayerInWhenTheTimeRunsOut() throws Exception
	{
		RoomView room = Phone.enter(0);
		Phone.closeInstructions(room);
		// Allows more than the room's one-minute clock; endRoom reads nextState 2 as locked in.
		Phone.waitFor("the end of the minute", 65000, () -> Phone.screen.state == 11);
		assertEquals(2, room.nextState);
		assertEquals("Locked in", Phone.screen.outcome);
	}

	/**
	 * The presses that turn every light off, by elimination over GF(2); bit (x * 5 + y).
	 */
	static int solveLights(int[][] board)
	{
		// Row c is light c's equation: each press p at Manhattan distance at most 1 (the light and
		// its four neighbours) toggles it, and bit 25 says whether it is lit. For example, row 0
		// gets bits 0, 1 and 5.
		int[] rows = new int[25];
		for (int c = 0; c < 25; c++) {
			for (int p = 0; p < 25; p++) {
				if (Math.abs(c / 5 - p / 5) + Math.abs(c % 5 - p % 5) <= 1) {
					rows[c] |= 1 << p;
				}
			}
			if (board[c / 5][c % 5] > 0) {
				rows[c] |= 1 << 25;
			}
		}
		int[] pivotRow = new int[25];
		int r = 0;
		// Gauss-Jordan over GF(2): for each column, a row from r down with that bit becomes the
		// pivot and is XORed out of every other row. A column with no pivot is a free press and is
		// left unpressed.
		for (int p = 0; p < 25; p++) {
			pivotRow[p] = -1;
			for (int k = r; k < 25; k++) {
				if ((rows[k] >> p & 1) == 1) {
					int t = rows[k];
					rows[k] = rows[r];
					rows[r] = t;
					for (int m = 0; m < 25; m++) {
						if (m != r && (rows[m] >> p & 1) == 1) {
							rows[m] ^= rows[r];
						}
					}
					pivotRow[p] = r++;
					break;
				}
			}
		}
		int presses = 0;
		for (int p = 0; p < 25; p++) {
			// Once elimination is done, a pivot row holds only its own press bit, so its bit 25 is
			// that press's value.
			if (pivotRow[p] >= 0 && (rows[pivotRow[p]] >> 25 & 1) == 1) {
				presses |= 1 << p;
			}
		}
		return presses;
	}

	static void lightsKey(PuzzleGameScreen room, int key) throws Exception
	{
		// swipeDir 0 means the last press has finished; a nonzero swipeDir marks this press as
		// taken.
		Phone.waitFor("the input pause", 2000, () -> room.swipeDir == 0);
		Phone.hold(key, () -> room.swipeDir != 0);
	}

	@Test
	public void lightsOutWinsWhenEveryLightIsOff() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(1);
		Phone.closeInstructions(room);
		int presses = solveLights(room.tileSlots);
		for (int p = 0; p < 25; p++) {
			if ((presses >> p & 1) == 0) {
				continue;
			}
			// The light's first index follows scrollY through 6 and 4, and its second follows
			// velocityX through 8 and 2.
			while (room.scrollY != p / 5) {
				lightsKey(room, room.scrollY < p / 5 ? '6' : '4');
			}
			while (room.velocityX != p % 5) {
				lightsKey(room, room.velocityX < p % 5 ? '8' : '2');
			}
			lightsKey(room, '5');
		}
		Phone.waitFor("the crystal", 3000, () -> Phone.screen.state == 11);
		assertEquals(1, room.nextState);
		assertEquals("Crystal won", Phone.screen.outcome);
	}

	static void toAnswers(PuzzleGameScreen room) throws Exception
	{
		// The question can be skipped only once pauseTicks reaches 0.
		Phone.waitFor("the question", 3000, () -> room.phase == 0 && room.pauseTicks == 0);
		Phone.hold(Phone.FIRE, () -> room.phase != 0);
		Phone.waitFor("the answers", 3000, () -> room.phase == 2);
	}

	static void answer(PuzzleGameScreen room, int index) throws Exception
	{
		while (room.menuIndex != index) {
			// Before each press, waits for the answer list to settle.
			Phone.waitFor("the answer list", 2000, () -> room.pauseTicks == 0);
			int from = room.menuIndex;
			Phone.hold(Phone.DOWN, () -> room.menuIndex != from);
		}
		Phone.waitFor("the answer list", 2000, () -> room.pauseTicks == 0);
		Phone.hold(Phone.FIRE, () -> room.phase != 2);
		Phone.waitFor("the result", 3000, () -> room.phase == 0);
	}

	@Test
	public void questionGivesASecondChanceThenTheCrystal() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(2);
		toAnswers(room);
		// With three answers, (answerIndex + 1) % 3 is always wrong, which gives result state 1.
		answer(room, (room.answerIndex + 1) % 3);
		assertEquals(1, room.resultState);
		assertTrue(room.wrappedText[0].startsWith("Wrong answer!"));
		// Fire on the result asks a new question.
		Phone.hold(Phone.FIRE, () -> room.resultState == 0);
		toAnswers(room);
		answer(room, room.answerIndex);
		assertEquals(2, room.resultState);
		assertTrue(room.wrappedText[0].startsWith("Correct!"));
		assertEquals("Crystal won", Phone.leave());
	}

	@Test
	public void questionLocksThePlayerInAfterTwoWrongAnswers() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(2);
		toAnswers(room);
		// Both offsets, + 2 and + 1, pick a wrong answer; the second wrong answer gives result
		// state 3.
		answer(room, (room.answerIndex + 2) % 3);
		Phone.hold(Phone.FIRE, () -> room.resultState == 0);
		toAnswers(room);
		answer(room, (room.answerIndex + 1) % 3);
		assertEquals(3, room.resultState);
		assertTrue(room.wrappedText[0].startsWith("Wrong again!"));
		assertEquals("Locked in", Phone.leave());
	}

	/**
	 * Indexed by a step's value in pieceCounts: a step of 0 needs FIRE, and a step of 4 needs
	 * DOWN.
	 */
	static final int[]	CAULDRON_KEYS	= { Phone.FIRE, Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN };

	/**
	 * Waits for the player's turn, closing any instructions on the way.
	 */
	static boolean playersTurn(PuzzleGameScreen room) throws Exception
	{
		while (true) {
			// Returns once the room has ended, instructions have opened, or the sequence is back
			// at its start with a step still left to play.
			Phone.waitFor("the player's turn", 20000, () -> Phone.screen.state != 2 || room.popup != null
					|| room.cursorRow == 0 && room.aimY <= 0 && room.scrollY == 0 && room.pieceCounts != null && room.phase < room.pieceCounts.length);
			if (room.popup == null) {
				return Phone.screen.state == 2;
			}
			Phone.closeInstructions(room);
		}
	}

	@Test
	public void cauldronsWinAfterThreeRepeatedSequences() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(3);
		Phone.closeInstructions(room);
		while (playersTurn(room)) {
			int phase = room.phase;
			// aimY going above 0 shows that the room has taken the step.
			Phone.hold(CAULDRON_KEYS[room.pieceCounts[phase]], () -> room.aimY > 0);
			Phone.waitFor("the next step", 3000, () -> {
				synchronized (Phone.screen) {
					// A key in the frame after a round's last step, before the next round starts.
					if (room.cursorRow == 0 && room.aimY == 0 && room.phase == room.pieceCounts.length) {
						// Running this inside the screen's lock means no frame can pass between
						// the check and the press; keyPressed can enter because the lock is
						// reentrant.
						Phone.screen.keyPressed(Phone.FIRE);
						Phone.screen.keyReleased(Phone.FIRE);
					}
					return room.aimY <= 0;
				}
			});
		}
		assertEquals(1, room.nextState);
		assertEquals(3, room.attemptCount);
		assertEquals("Crystal won", Phone.screen.outcome);
	}

	@Test
	public void cauldronsLockThePlayerInAfterThreeMistakes() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(3);
		Phone.closeInstructions(room);
		for (int mistakes = 1; playersTurn(room); mistakes++) {
			// (value + 1) % 5 is always a different key, and each mistake raises resultState by
			// one.
			Phone.hold(CAULDRON_KEYS[(room.pieceCounts[room.phase] + 1) % 5], () -> room.scrollY != 0);
			assertEquals(mistakes, room.resultState);
		}
		assertEquals(2, room.nextState);
		assertEquals("Locked in", Phone.screen.outcome);
	}
}
