/*
 * Plays the shooting gallery, fish feeding, pairs and the grabber to their ends with key presses.
 * The shooting gallery and fish feeding are driven by holding and releasing keys through steer
 * each loop, based on positions read from the room. The grabber's private fields are read by
 * reflection. Fish feeding reads PuzzleGameScreen's static swimmer state to predict where a
 * launched fish will land.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ocean and aztec rooms played to their ends with key presses: the shooting gallery, fish
 * feeding, pairs and the grabber.
 */
public class OceanAztecTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	/**
	 * Holds the key while wanted and releases it otherwise; returns whether it is now held.
	 */
	static boolean steer(int key, boolean held, boolean wanted)
	{
		// Sends a press or release only when the wanted state differs from the held one.
		if (wanted && !held) {
			Phone.display.keyPressed(key);
		} else if (!wanted && held) {
			Phone.display.keyReleased(key);
		}
		return wanted;
	}

	@Test
	public void shootingGalleryWinsWhenAllSixTargetsAreHit() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(4);
		Phone.closeInstructions(room);
		boolean left = false, right = false, up = false, down = false;
		while (room.maxScore < 30) {
			int barrel = room.barrelImage.getWidth(), dx = 0, dy = 0, best = Integer.MAX_VALUE;
			boolean over = false;
			// The nearest target not yet hit; one over its barrel, where it counts, before others.
			for (int n = 0; n < 6; n++) {
				// Clamps the target's x to within barrel - 3 of its barrel. A target outside that
				// span costs 10000 more, so any target over its barrel is chosen first;
				// sparks[n][2] == 0 marks a target not yet hit.
				int x = Math.max(room.pipeGrid[n][0] - barrel + 3, Math.min(room.pipeGrid[n][0] + barrel - 3, room.sparks[n][0]));
				int tx = x - room.aimX, ty = room.sparks[n][1] - room.aimY;
				int cost = tx * tx + ty * ty + (x == room.sparks[n][0] ? 0 : 10000);
				if (room.sparks[n][2] == 0 && cost < best) {
					best = cost;
					dx = tx;
					dy = ty;
					over = x == room.sparks[n][0];
				}
			}
			// Fires only over a barrel and within 3 pixels (squared distance under 9).
			if (over && best < 9) {
				int ammo = room.ammo;
				Phone.hold(Phone.FIRE, () -> room.ammo != ammo);
			}
			// A one-pixel dead zone on each axis: dx of 1 holds no key, which stops the aim from
			// jittering around the target.
			right = steer(Phone.RIGHT, right, dx > 1);
			left = steer(Phone.LEFT, left, dx < -1);
			down = steer(Phone.DOWN, down, dy > 1);
			up = steer(Phone.UP, up, dy < -1);
			Thread.sleep(2);
		}
		steer(Phone.RIGHT, right, false);
		steer(Phone.LEFT, left, false);
		steer(Phone.DOWN, down, false);
		steer(Phone.UP, up, false);
		Phone.waitFor("the thermometer", 3000, () -> room.won);
		assertEquals(30, room.scoreCount);
		assertEquals("Crystal won", Phone.leave());
	}

	/**
	 * Where a fish launched at this pressure lands: it leaves x 10 at pressure + 1 pixels a tick
	 * and flies 9 + pressure ticks.
	 */
	static int landing(int pressure)
	{
		// Pressure 0 lands at 10 + 9 × 1 = 19, and pressure 8 lands at 10 + 17 × 9 = 163.
		return 10 + (9 + pressure) * (pressure + 1);
	}

	@Test
	public void fishFeedingWinsWhenThePipeIsFull() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(5);
		Phone.closeInstructions(room);
		boolean fire = false;
		while (Phone.screen.state == 2 && !room.won) {
			GameAssets swimmer = PuzzleGameScreen.activeSwimmer;
			int low = PuzzleGameScreen.leftLimit + swimmer.frameWidth / 2, high = PuzzleGameScreen.rightLimit - swimmer.frameWidth / 2;
			int best = 0, miss = Integer.MAX_VALUE;
			for (int pressure = 0; pressure <= 8; pressure++) {
				// Where the swimmer will be when the fish lands, bouncing at its limits.
				int x = swimmer.imageWidth + (PuzzleGameScreen.movingRight ? 1 : -1) * PuzzleGameScreen.moveStep * (9 + pressure);
				x = x > high ? 2 * high - x : x < low ? 2 * low - x : x;
				// Stage 1 aims 8 pixels left of the swimmer; stage 2 aims at whichever of x and
				// its mirror image is nearer the landing point.
				int aim = PuzzleGameScreen.stage == 1 ? x - 8 : x;
				if (PuzzleGameScreen.stage == 2) {
					int mirrored = PuzzleGameScreen.rightLimit - (x - PuzzleGameScreen.leftLimit);
					aim = Math.abs(landing(pressure) - mirrored) < Math.abs(landing(pressure) - x) ? mirrored : x;
				}
				if (Math.abs(landing(pressure) - aim) < miss) {
					miss = Math.abs(landing(pressure) - aim);
					best = pressure;
				}
			}
			// FIRE is held while speedLevel is below the chosen pressure and released once it
			// reaches it.
			fire = steer(Phone.FIRE, fire, PuzzleGameScreen.speedLevel < best);
			Thread.sleep(2);
		}
		steer(Phone.FIRE, fire, false);
		assertTrue(room.won);
		assertEquals(225, PuzzleGameScreen.fillLevel);
		assertEquals("Crystal won", Phone.leave());
	}

	static void pairsKey(PuzzleGameScreen room, int key, Phone.Check effect) throws Exception
	{
		// Presses wait until no tile is moving, clearing or showing a result.
		Phone.waitFor("the tiles to settle", 3000, () -> !room.isBusy && !room.isClearing && room.resultState == 0);
		Phone.hold(key, effect);
	}

	@Test
	public void pairsWinWhenEveryGroupIsMatched() throws Exception
	{
		PuzzleGameScreen room = (PuzzleGameScreen) Phone.enter(6);
		Phone.closeInstructions(room);
		// Tiles of one kind, picked in turn, make its groups of 2, 3 or 5.
		for (int kind = 0; kind < 5; kind++) {
			for (int i = 0; i < 25; i++) {
				int x = i / 5, y = i % 5;
				if (room.tileKinds[x][y] != kind) {
					continue;
				}
				// phase holds the column and cursorRow holds the row.
				while (room.phase != x) {
					int from = room.phase;
					pairsKey(room, room.phase < x ? Phone.RIGHT : Phone.LEFT, () -> room.phase != from);
				}
				while (room.cursorRow != y) {
					int from = room.cursorRow;
					pairsKey(room, room.cursorRow < y ? Phone.DOWN : Phone.UP, () -> room.cursorRow != from);
				}
				pairsKey(room, Phone.FIRE, () -> room.isBusy);
			}
		}
		Phone.waitFor("the last group", 3000, () -> room.won);
		assertEquals("Crystal won", Phone.leave());
	}

	static Object field(Object room, String name) throws Exception
	{
		// getDeclaredField finds only fields that GrabberLevel itself declares, private ones
		// included.
		java.lang.reflect.Field field = room.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(room);
	}

	@Test
	public void grabberWinsWithTwelveStatues() throws Exception
	{
		GrabberLevel room = (GrabberLevel) Phone.enter(7);
		Phone.closeInstructions(room);
		int[] statues = (int[]) field(room, "statueX");
		GameAssets grabber = (GameAssets) field(room, "grabber");
		int statueWidth = ((javax.microedition.lcdui.Image) field(room, "statueImage")).getWidth();
		while (!room.won) {
			// The hook can drop only while hookState is 0 and pauseTicks is 0.
			Phone.waitFor("the hook", 10000, () -> room.won || (byte) field(room, "hookState") == 0 && room.pauseTicks == 0);
			if (room.won) {
				break;
			}
			// Right after a frame: the statues have just moved.
			int k = 0;
			// -999 marks an empty slot, so the first live statue is the one watched.
			while (statues[k] == -999) {
				k++;
			}
			int at = statues[k], watched = k;
			// Waiting for the statue to move lines the prediction up with the start of a frame.
			Phone.waitFor("a frame", 1000, () -> statues[watched] != at);
			int step = (int) field(room, "swingStep"), speed = (byte) field(room, "swingSpeed") >> 1;
			// The hook reaches the shelf this many frames after the one that sees fire.
			int frames = ((90 - step + step - 1) / step + 1) / 2;
			boolean drop = false;
			for (int s : statues) {
				// Where the statue's centre will be, 1 + frames frames from now, measured from the
				// grabber's imageWidth. Fire is sent when that centre falls in the middle third of
				// frameWidth, less one speed step on the right.
				int centre = s + statueWidth / 2 + speed * (1 + frames) - grabber.imageWidth;
				drop |= s != -999 && centre > grabber.frameWidth / 3 && centre < grabber.frameWidth * 2 / 3 - speed;
			}
			if (drop) {
				Phone.hold(Phone.FIRE, () -> (byte) field(room, "hookState") != 0);
			}
		}
		// The grabber room is won after twelve statues.
		assertEquals(12, (byte) field(room, "statuesCollected"));
		assertEquals("Crystal won", Phone.leave());
	}
}
