/*
 * Runs the game as a small state machine: the room list (11), a loading frame (1), play (2) and a
 * pause menu (9). drawWithMode does one frame under the screen's lock: advance moves the state on,
 * then paintState draws it. keyPressed is synchronized on the same object, so a key changes the
 * state or reaches the current RoomView only between frames. Every exit from a room goes through
 * endRoom, which tallies the outcome into the three-byte records array and writes it to the record
 * store opened in the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's flow: the room list (state 11), loading (1), play (2) and the pause menu (9), the
 * outcome of each room, saved progress and the zone music.
 */
public final class GameScreen extends GameCanvas
{
	static final String[]	ROOMS			= { "Pipes", "Lights Out", "The Question", "Cauldrons", "Shooting Gallery", "Fish Feeding", "Pairs", "Grabber", "Ticket Dome" };
	/**
	 * Zone of each room by room index. It indexes both themeColors and ZONE_NAMES, and no room
	 * uses zone 4.
	 */
	static final int[]		ZONES			= { 0, 0, 1, 1, 2, 2, 3, 3, 5 };
	static final String[]	ZONE_NAMES		= { "Future", "Medieval", "Ocean", "Aztec", "", "Dome" };
	// Game actions for the number keys 0 to 9, used where the host gives none.
	static final int[]		NUMBER_ACTIONS	= { 0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0 };
	/**
	 * These are raw key codes, compared with keyCode rather than with a game action.
	 */
	static final int		LEFT_SOFTKEY	= -6;
	static final int		RIGHT_SOFTKEY	= -7;

	/**
	 * Starts on the room list.
	 */
	public int				state			= 11;
	public byte				drawEnabled;
	/**
	 * Frames painted since entering the loading state; keyPressed zeroes it so that advance can
	 * wait for the loading screen.
	 */
	public int				drawCounter;
	public byte				resumePending;
	public GameAssets		player;
	public Image			presenterImage, menuSymbol;
	public int				dialogMode		= 1;
	public int				margin			= 8, spacing = 4, offset = 2;

	RoomView				room;
	int						selection;
	int						pauseSelection;
	String					outcome			= "";
	final midlet			owner;
	final Command			exitCommand		= new Command("Exit", Command.EXIT, 1);
	// Record store role; one record: crystals won, rooms played, times locked in.
	final GameAssets		store			= new GameAssets(0, 0, 0, 0, 0, 0);
	/**
	 * [0] crystals, [1] rooms played, [2] times locked in. Each entry is a byte, so a count of 128
	 * reads back as -128.
	 */
	byte[]					records			= new byte[3];

	public GameScreen(Display display, midlet m)
	{
		// Set before the sizes are read, because full-screen mode changes what getWidth and
		// getHeight report.
		setFullScreenMode(true);
		owner = m;
		screenWidth = getWidth();
		screenHeight = getHeight();
		GameAssets.game = this;
		assets = new GameAssets(0, 0, 0, 0, 0, 0, 0, 0);
		buttonImages = new Image[3];
		for (int n = 0; n < buttonImages.length; n++) {
			buttonImages[n] = GameAssets.loadImage("/mainMenu/button" + n + ".png");
		}
		menuImage = GameAssets.loadImage("/mainMenu/menuArrow.png");
		// The markers for more items below and above are the menu arrow turned 90 and 270 degrees.
		moreBelowImage = Image.createImage(menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), Sprite.TRANS_ROT90);
		moreAboveImage = Image.createImage(menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), Sprite.TRANS_ROT270);
		store.text = "progress";
		store.openStore();
		// With an empty store the three zeroed bytes stand; otherwise record 1 holds the saved
		// counts.
		if (store.getSize() > 0) {
			records = store.readRecord(1);
		}
		baseTime = records[0];
		addCommand(exitCommand);
		// The MIDlet receives Exit, both from this command and from the right soft key on the room
		// list.
		setCommandListener(m);
	}

	static void drawWithMode(GameScreen s, Graphics g, byte mode)
	{
		// Locks the same object as keyPressed, so a key never lands between advance and paint.
		synchronized (s) {
			s.advance();
			s.paintState(g);
			s.drawCounter++;
		}
	}

	static Graphics getCanvasGraphics(GameScreen s)
	{
		return s.getGraphics();
	}

	public void start()
	{
		drawEnabled = 1;
		new Thread(new GameScreenThread(this)).start();
	}

	public void stop()
	{
		drawEnabled = 0;
	}

	public void shutdown(boolean save)
	{
		stopMusic();
		if (save) {
			saveProgress();
		}
	}

	/**
	 * Loads a room once the loading frame has been drawn, and runs the room being played.
	 */
	void advance()
	{
		// drawCounter > 0 means at least one frame with "Loading" has been painted since FIRE, so
		// the player sees that screen while buildRoom runs.
		if (state == 1 && drawCounter > 0) {
			clearBackground = true;
			// Set before the room is built, so the room and the pause box use the colour of the
			// new zone.
			themeIndex = ZONES[selection];
			room = buildRoom(selection);
			room.resetScreen();
			resumePending = 0;
			state = 2;
		} else if (state == 2) {
			// The clock waits while the instructions are open.
			if (room.popup == null) {
				room.tickScreen();
			}
			// Any nonzero nextState ends the room in the same frame it was set.
			if (room.nextState != 0) {
				endRoom();
			}
		}
	}

	RoomView buildRoom(int index)
	{
		// Rooms 0 to 6 each use a different PuzzleGameScreen constructor overload. The short
		// argument equals the room's entry in ZONES, and any index past 7 builds the dome.
		switch (index) {
		case 0:
			return new PuzzleGameScreen(this, (short) 0);
		case 1:
			return new PuzzleGameScreen(this, (short) 0, 0, 0, 0, 0, 0);
		case 2:
			return new PuzzleGameScreen(this, (short) 1, 0);
		case 3:
			return new PuzzleGameScreen(this, (short) 1, 0, 0, 0, 0, 0, 0);
		case 4:
			return new PuzzleGameScreen(this, (short) 2, 0, 0);
		case 5:
			return new PuzzleGameScreen(this, (short) 2, 0, 0, 0, 0);
		case 6:
			return new PuzzleGameScreen(this, (short) 3, 0, 0, 0);
		case 7:
			return new GrabberLevel(this, (short) 3);
		default:
			return new TicketStackLevel(this, (short) 5);
		}
	}

	/**
	 * nextState 1 or leaving with the crystal wins it; nextState 2 or leaving a locked room locks
	 * the player in. The dome reports its tickets instead.
	 */
	void endRoom()
	{
		// The dome is checked first, so its nextState 1 reports tickets and wins no crystal. &&
		// binds tighter than ||: leaving through the pause menu (nextState 0) with won set still
		// counts as a crystal.
		if (room instanceof TicketStackLevel && room.nextState == 1) {
			outcome = "Gold " + ((TicketStackLevel) room).goldTotal + " Silver " + ((TicketStackLevel) room).silverTotal;
		} else if (room.nextState == 1 || room.nextState == 0 && room.won) {
			baseTime++;
			outcome = "Crystal won";
		} else if (room.nextState == 2 || room.lockState == 1) {
			records[2]++;
			outcome = "Locked in";
		} else {
			outcome = "Left the room";
		}
		// Every exit counts as a room played, including leaving with nothing.
		records[1]++;
		room = null;
		stopMusic();
		saveProgress();
		state = 11;
		// Exit was removed on entering the room and returns with the list.
		addCommand(exitCommand);
	}

	void saveProgress()
	{
		// Only the low 8 bits of baseTime are kept.
		records[0] = (byte) baseTime;
		// The first save appends the record, and later saves overwrite record 1.
		if (store.getSize() > 0) {
			store.updateRecord(records, 1);
		} else {
			store.writeRecord(records);
		}
	}

	public byte getRecord(byte index)
	{
		return records[index];
	}

	/**
	 * Holds the room's clock at its start.
	 */
	public void pauseGame()
	{
		room.duration = room.timer;
	}

	/**
	 * zone -1 plays the zone of the room being played again. A zone without a track stays silent.
	 */
	public void playMusic(int zone)
	{
		player = new GameAssets(0, 0);
		// -1 picks themeIndex, so /music/zone2.mid plays for an ocean room. If the track fails to
		// load or to start, player stays null, which stopMusic and the pause menu treat as
		// silence.
		if (!player.loadSound(getClass().getResourceAsStream("/music/zone" + (zone == -1 ? themeIndex : zone) + ".mid"), "audio/midi", 60) || !player.play(-1)) {
			player = null;
		}
	}

	public void stopMusic()
	{
		if (player != null) {
			player.closePlayer();
		}
		player = null;
	}

	public void fillBox(Graphics g, int x, int y, int w, int h)
	{
		// Fills in the caller's colour, then draws a white outline one pixel inside w × h so that
		// it covers exactly the filled area.
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	void paintState(Graphics g)
	{
		int line = assets.getLineHeight() + 4;
		// Play and pause draw over the last frame unless clearBackground is set; the loading
		// screen and the list always start from black.
		if (state != 2 && state != 9 || clearBackground) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (state == 2 || state == 9) {
			room.drawBase(g);
			room.paint(g);
			if (state == 9) {
				int top = screenHeight / 2 - line * 2;
				g.setColor(themeColors[themeIndex][0]);
				fillBox(g, margin, top, screenWidth - margin * 2, line * 4);
				assets.drawString(g, screenWidth / 2, top + line / 2, "Paused", 1, 1);
				drawChoice(g, screenWidth / 2, top + line * 3 / 2, "Continue", pauseSelection == 0, 1);
				drawChoice(g, screenWidth / 2, top + line * 5 / 2, "Leave the room", pauseSelection == 1, 1);
			}
		} else if (state == 1) {
			assets.drawString(g, screenWidth / 2, screenHeight / 2 - line, "Loading " + ROOMS[selection], 1, 1);
			g.setColor(0xffffff);
			g.drawRect(margin, screenHeight / 2, screenWidth - margin * 2 - 1, line);
			g.setColor(themeColors[ZONES[selection]][0]);
			// A loadProgress of 200 fills the bar, and larger values are capped. With width 240
			// and margin 8 the inside is 222 pixels, so 100 fills 111.
			g.fillRect(margin + 1, screenHeight / 2 + 1, (screenWidth - margin * 2 - 2) * Math.min(loadProgress, 200) / 200, line - 1);
		} else {
			assets.drawString(g, margin, 2, "Crystals: " + baseTime, 0, 1);
			for (int n = 0; n < ROOMS.length; n++) {
				drawChoice(g, margin + menuImage.getWidth(), line * (n + 1) + 4, ROOMS[n] + " - " + ZONE_NAMES[ZONES[n]], selection == n, 0);
			}
			assets.drawString(g, margin, line * 10 + 8, outcome, 0, 1);
			assets.drawString(g, margin, screenHeight - line, "v" + owner.version + " build " + owner.buildId, 0, 1);
		}
	}

	/**
	 * One line of a menu, with the menu arrow before it when chosen.
	 */
	void drawChoice(Graphics g, int x, int y, String text, boolean chosen, int align)
	{
		if (chosen) {
			// For centred text (align 1) the arrow moves left by half the text's width; for
			// left-aligned text it sits at x. In both cases it ends 2 pixels before the text.
			g.drawImage(menuImage, x - align * assets.measureWidth(text) / 2 - 2, y + 2 + assets.getLineHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		assets.drawString(g, x, y, text, align, 1);
	}

	int actionFor(int keyCode)
	{
		int action = getGameAction(keyCode);
		// If the host gives no action, number keys fall back to NUMBER_ACTIONS: '8' is DOWN and
		// '5' is FIRE.
		if (action == 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			action = NUMBER_ACTIONS[keyCode - KEY_NUM0];
		}
		return action;
	}

	void holdKey(int action, int held)
	{
		// Actions other than the five arrows and FIRE change no held key.
		switch (action) {
		case UP:
			keyUp = held;
			break;
		case DOWN:
			keyDown = held;
			break;
		case LEFT:
			keyLeft = held;
			break;
		case RIGHT:
			keyRight = held;
			break;
		case FIRE:
			keyFire = held;
			break;
		}
	}

	protected void keyReleased(int keyCode)
	{
		holdKey(actionFor(keyCode), 0);
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int action = actionFor(keyCode);
		holdKey(action, 1);
		if (state == 11) {
			if (action == UP || action == DOWN) {
				// Wraps at both ends: from 0, UP gives (0 + 9 - 1) % 9 = 8.
				selection = (selection + ROOMS.length + (action == UP ? -1 : 1)) % ROOMS.length;
			} else if (action == FIRE) {
				removeCommand(exitCommand);
				loadProgress = 0;
				drawCounter = 0;
				// advance builds the room only after a frame has been painted in this state.
				state = 1;
			} else if (keyCode == RIGHT_SOFTKEY) {
				// A full-screen canvas shows no commands on this host: the soft key delivers Exit.
				owner.commandAction(exitCommand, this);
			}
		} else if (state == 9) {
			if (action == UP || action == DOWN) {
				// The menu has two entries, so UP and DOWN both toggle.
				pauseSelection = 1 - pauseSelection;
			} else if (action == FIRE && pauseSelection == 1) {
				endRoom();
			} else if (action == FIRE) {
				resumePending = 0;
				// Going into the pause menu stopped the music, so Continue starts the zone track
				// again.
				playMusic(-1);
				state = 2;
			}
		} else if (state == 2 && (room.popup == null || room.dialogTimer <= 0)) {
			if (keyCode == LEFT_SOFTKEY && room.popup != null) {
				// The left soft key acts as FIRE on the instructions and does not pause.
				room.handleBaseKey(FIRE);
			} else if (keyCode == LEFT_SOFTKEY) {
				stopMusic();
				pauseSelection = 0;
				state = 9;
			} else if (keyCode == RIGHT_SOFTKEY) {
				// The right soft key leaves only while the room's stateFlag is 1.
				if (room.stateFlag == 1) {
					endRoom();
				}
			} else if (room.popup != null) {
				room.handleBaseKey(action);
			} else {
				if (action != 0) {
					room.keyPressed(action);
				}
				// A number key that also maps to an action reaches the room twice: first as the
				// action, then as its raw code.
				if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
					room.keyPressed(keyCode);
				}
			}
		}
	}
}
