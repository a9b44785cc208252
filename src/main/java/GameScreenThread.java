/**
 * Render loop: draws and flushes the screen while drawing is enabled.
 */
final class GameScreenThread implements Runnable
{
	private final GameScreen	game;

	GameScreenThread(GameScreen g)
	{
		game = g;
	}

	public final void run()
	{
		// Never ends; any exception from drawing is dropped so the loop keeps running.
		while (true) {
			try {
				if (game.drawEnabled == 1) {
					GameScreen.drawWithMode(game, GameScreen.getCanvasGraphics(game), (byte)0);
					game.flushGraphics();
				} else {
					game.drawCounter = 0;
				}
			} catch (Exception e) {}
			// States 9 and 11 poll at 300 ms instead of 50 ms, about 3 instead of 20 passes a
			// second.
			if (game.state == 9 || game.state == 11) {
				try {
					Thread.sleep(300);
				} catch (Exception e) {}
			} else {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
			}
		}
	}
}
