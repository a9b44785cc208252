import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ticket dome, entered with no crystals won: the number keys collect the stacks shown until
 * its time is up, and the room list reports the tickets.
 */
public class TicketDomeTest
{
	@Test
	public void ticketDomeReportsTheTicketsCollectedWhenItsTimeIsUp() throws Exception
	{
		Phone.start();
		TicketStackLevel room = (TicketStackLevel) Phone.enter(8);
		// baseTime * 5 * unitSize: no crystals, no time.
		assertEquals(0, room.duration);
		assertNull("zone 5 has no track", Phone.screen.player);
		Phone.closeInstructions(room);
		int gold = 0, silver = 0;
		while (Phone.screen.state == 2) {
			for (int i = 0; i < 9; i++) {
				int x = i % 3, y = i / 3;
				long[] cell = room.cellState[x][y];
				if (cell[0] > 0 && cell[0] + cell[1] - System.currentTimeMillis() > 150) {
					int cellGold = room.cells[x][y][0], cellSilver = room.cells[x][y][1];
					Phone.hold('1' + i, () -> cell[0] == -100L || Phone.screen.state != 2);
					if (cell[0] == -100L) {
						gold += cellGold;
						silver += cellSilver;
					}
				}
			}
			Thread.sleep(2);
		}
		assertTrue("stacks collected", gold + silver > 0);
		assertEquals(1, room.nextState);
		assertEquals(gold, room.goldTotal);
		assertEquals(silver, room.silverTotal);
		assertEquals("Gold " + gold + " Silver " + silver, Phone.screen.outcome);
	}
}
