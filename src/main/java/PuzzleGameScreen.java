/*
 * Hosts seven mini-games on one RoomView screen: a pipe-swapping circuit puzzle (gameMode left at
 * its default 0), a multiple-choice question menu (-1), a barrel shooting gallery (1), a
 * tile-matching board (2), a fish-launching game (3), lights out (4) and a cauldron sequence
 * memory game (5). The constructor overload with the matching argument count picks the mode. The
 * overridden hooks resetScreen, tickScreen, keyPressed, handleBaseKey, paint and drawBase test
 * gameMode in a fixed order, 5, 4, 3, 2, 1 and then -1 against the pipe puzzle, so each call walks
 * down its chain to one mode's init, update, key or paint method. Those mode methods reach
 * RoomView through super calls, so they do not loop back into the chain. Many fields carry a
 * different meaning in each mode, and the fish game keeps its state in static fields shared by all
 * instances.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Several mini-games share this screen. Each constructor overload sets gameMode,
 * and every entry point falls through the chain of modes until it reaches the
 * active one.
 */
public final class PuzzleGameScreen extends RoomView {

	/**
	 * Piece or tile pictures of the active mode: fourteen pipe pieces indexed by piece code, five
	 * pairs faces indexed by tile kind, seven lights-out brightness steps, or two beakers in the
	 * cauldron game.
	 */
	public Image[] tileImages;
	/**
	 * Pipe socket pictures indexed by a socket's ordinal, 0 for the flow end and 1 for the flow
	 * start; each picture holds two half-width frames, unlit and lit, picked by slotDone.
	 */
	Image[] endImages;
	public Image backgroundTile;
	public Image topImage;
	public Image skyImage;

	/**
	 * Pipe puzzle: 6x6 piece codes indexed [x][y] as drawn, with -1 for an empty cell. Shooting
	 * gallery: six barrel positions as {x, y}.
	 */
	public int[][] pipeGrid;
	/**
	 * Copy of the pipe layout taken after loading and optional mirroring, before shufflePipes
	 * scrambles pipeGrid.
	 */
	int[][] originalGrid;
	/**
	 * Pipe puzzle: 1 for each cell the last flow trace passed through. Shooting gallery: ten
	 * bullet holes as {x, y, kind}, kind 1 for a target hit, -1 for a barrel hit away from its
	 * target and 0 for a miss on the back wall.
	 */
	public int[][] flagGrid;
	/**
	 * Pipe puzzle sockets as {x, y, Sprite transform, ordinal within its colour, colour}, lying
	 * one cell outside the grid; shooting gallery ledges as {x, y}; lights-out brightness per
	 * cell.
	 */
	public int[][] tileSlots;

	public int marginX;
	public int centerX;
	public int aimY;
	public int tileSize;
	public int boardX;
	public int boardY;
	public int aimX;
	/**
	 * Gallery vertical sway direction for indexX, +1 or -1.
	 */
	public int swingDirection;
	public int backdropX;
	/**
	 * Gallery ledge top y; in the cauldron game the sequence length shown in the progress label, 0
	 * to hide it.
	 */
	public int counter;
	/**
	 * Gallery ledge speed, scaled by 25 when applied; lights-out cursor row; cauldron freeze
	 * marker that goes 0, 1, 0 after a mistake.
	 */
	public int velocityX;
	public int boardTop;
	public int wobbleY;
	/**
	 * Pipe cursor column; in the gallery the screen-shake amplitude, 15.
	 */
	public int cursorX;
	/**
	 * Pipe cursor row; gallery ledge speed cap, 100; lights-out cell size; cauldron freeze trigger
	 * value, 1.
	 */
	public int cursorY;
	/**
	 * Pipe selection column, -1 while nothing is picked; in the gallery a paint counter that paces
	 * the screen shake.
	 */
	public int selectedX;
	/**
	 * Pipe selection row; gallery horizontal sway offset; cauldron frame count of the symbol
	 * strip.
	 */
	public int selectedY;
	/**
	 * Number of sockets found so far per colour while buildSlots2 runs.
	 */
	public int[] slotCounts;
	public int moveSpeed;
	public int accelX;
	/**
	 * In the pipe puzzle indexY, indexX and indexDir are 0, 1 and 2, the slots of a flow cursor
	 * int[3] holding the first grid index, the second grid index and the travel direction. The
	 * gallery uses indexY as its ledge acceleration, 5.
	 */
	public int indexY;
	/**
	 * Besides the flow cursor slot, indexX is the gallery's vertical sway offset.
	 */
	public int indexX;
	/**
	 * Besides the flow cursor slot, indexDir is the menu slide offset in pixels, the pairs cell
	 * size, the lights-out left margin and the width of one cauldron number section.
	 */
	public int indexDir;
	public int swingDir;
	/**
	 * Menu panel top; also panelWidth and panelHeight size the question panel, while pairs and
	 * lights out reuse panelWidth as a board margin and the cauldron game as its freeze countdown.
	 */
	public int panelTop;
	public int panelWidth;
	public int panelHeight;
	/**
	 * Pipe puzzle: 1 when a colour's flow reaches its end socket, indexed by colour. Pairs:
	 * highlight colour per tile kind.
	 */
	public int[] slotDone;
	public Image sparkImage;
	public int sparkWidth;
	/**
	 * Pipe puzzle: one spark per colour as {first index, second index, transform, frame}, hidden
	 * while slot 0 is -1. Gallery: six targets as {x, y, hit flag, unused slot, speed}.
	 */
	public int[][] sparks;
	/**
	 * Menu text scroll offset, 0 at the top and negative further down; lights-out cursor column;
	 * cauldron freeze step, 1 to start, -1 while counting down, 0 when idle.
	 */
	public int scrollY;
	public int scrollStep;
	public int ammo;
	/**
	 * Highlighted menu entry: 0 to 2 are the answer options and 3 is Back.
	 */
	public byte menuIndex;
	/**
	 * Menu slide direction, 1 toward the options and -1 back; pairs count of tiles picked this
	 * turn; lights-out input cooldown in ticks.
	 */
	public byte swipeDir;
	/**
	 * Menu phase, 0 text, 1 sliding, 2 options; pairs cursor column; cauldron position in the
	 * sequence.
	 */
	public byte phase;
	public boolean isBusy;
	/**
	 * Pipe puzzle: colours whose flow reached a matching socket in the last trace. Gallery: shake
	 * step, +1 or -1.
	 */
	public int connectCount;
	public int gameMode;
	public String[] optionTexts;
	public String[] wrappedText;
	public byte answerIndex;
	/**
	 * Menu: 0 answering, 1 after a first wrong answer, 2 correct, 3 locked. Pairs: mismatch
	 * countdown in ticks. Cauldron: mistakes made, up to 3.
	 */
	public byte resultState;
	/**
	 * Menu: wrong answers so far. Cauldron: round number, 0 to 2, reaching 3 when done.
	 */
	public byte attemptCount;
	public Stack buttons;
	public Stack optionButtons;
	/**
	 * Pairs cursor row; cauldron round state, 2 countdown, 1 showing the sequence, 0 player
	 * repeating it.
	 */
	public byte cursorRow;
	/**
	 * Last question file drawn, so loadMessage does not repeat it straight away.
	 */
	public byte lastMum;
	/**
	 * Gallery: true until the first horizontal sway turns. Pairs: set by matchPairs so reset skips
	 * the flip-back.
	 */
	public boolean firstRound;
	public Image lifeImage;
	/**
	 * Gallery: screen shake on, set once the instructions are dismissed. Pairs: flip-back
	 * animation running.
	 */
	public boolean isClearing;
	public Image starImage;
	public Image targetIdle;
	public Image targetHit;
	public Image barrelImage;
	public Image bulletHoleImage;
	public Image bigBulletImage;
	public int bulletIndex;
	public Image thermometerImage;
	public int thermX;
	public int thermY;
	public int maxScore;
	public int scoreCount;
	public int pointsPerHit;
	public Image waterImage;
	/**
	 * Reused per mode: the gallery water strip, the pairs flip animation and the cauldron stop/go
	 * light.
	 */
	public GameAssets animSprite;
	public int animTick;
	public int animDelay;
	/**
	 * Pairs board: tile kind per cell, indexed [column][row], with revealed marking matched cells.
	 */
	public byte[][] tileKinds;
	public boolean[][] revealed;
	/**
	 * Up to five picks of the current turn as {column, row, kind}.
	 */
	public byte[][] pickedTiles;
	/**
	 * Five flip-animation slots as {column, row}, {-1, -1} when free.
	 */
	public byte[][] flipPositions;
	public long nextTickTime;
	/**
	 * Pairs: tile quotas while dealing. Cauldron: the current sequence of cauldron numbers 0 to 4,
	 * null until a round builds it.
	 */
	public byte[] pieceCounts;
	public String statusText;
	/**
	 * Five particle emitters, one per tile of the largest pairs group.
	 */
	public GameAssets[] explosions;

	/**
	 * Twelve launched fish as {x, y, vx, vy}, in use while the matching fishActive entry is true.
	 */
	public static short[][] fallingFish;
	public static boolean[] fishActive;
	/**
	 * Pipe fill in units from 0 to 225, three stages of 75.
	 */
	public static short fillLevel;
	/**
	 * Pixels per fill unit in fixed point with 10 fraction bits: at width 240 it is (240 << 10) /
	 * 225 = 1092, and fillLevel 75 draws 75 × 1092 >> 10 = 79 pixels of pipe water.
	 */
	public static int pixelScale;
	public static byte fillPercent;
	/**
	 * Fish game stage: 0 with the dolphin, 1 with the shark, 2 with the puffer.
	 */
	public static byte stage;
	public static boolean movingRight;
	public static int leftLimit;
	public static int rightLimit;
	/**
	 * Patrol speed of the active swimmer in pixels per tick: 1, 2 and 3 for the three stages.
	 */
	public static byte moveStep;
	public short cloudX;
	public static int waterLevelY;
	public static int waterDepth;
	public static byte bgScrollX;
	public static boolean blinkToggle;
	/**
	 * Misses left before the next miss costs a fill unit.
	 */
	public static byte shotsLeft;
	public static long nextSplashTime;
	public static long nextAnimTime;
	public static boolean mouthOpen;
	public static boolean tailDirUp;
	public static int spawnCooldown;
	public static byte waveTick;
	/**
	 * Launcher pressure from 0 to 8, driven by holding FIRE.
	 */
	public static int speedLevel;
	public static int speedTimer;
	public static int splashX;
	public static int splashTimer;
	public static int hitX;
	public static int hitY;
	public static int hitTimer;
	public static boolean isTransitioning;
	public static short transitionProgress;
	public static int transitionTarget;
	public static GameAssets previousSwimmer;
	public static Image sharkHeadImage;
	public static Image sharkBodyImage;
	public static Image sharkTailImage;
	public static Image dolphinImage;
	public static Image pufferImage;
	public static Image poleImage;
	public static Image sharkBarrelImage;
	public static Image sharkPostImage;
	public static Image sharkWaterImage;
	public static Image pipeImage;
	public static Image pipeWaterImage;
	public static Image crystalImage;
	public static Image splashImage;
	public static Image explosionImage;
	public static Image fishFeedImage;
	public static Image rockFloorImage;
	public static Image rockEndImage;
	public static Image rockBottomRightImage;
	public static Image rockUpImage;
	public static Image seaweedImage;
	public static Image cloudImage;
	public static Image wheelHolderImage;
	public static Image wheelImage;
	public static GameAssets headSprite;
	public static GameAssets tailSprite;
	public static GameAssets dolphinSprite;
	public static GameAssets pufferSprite;
	public static GameAssets activeSwimmer;
	public static GameAssets feedSprite;
	public static GameAssets seaweedSprite;
	public static GameAssets wheelSprite;
	public static GameAssets pipeWaterSprite;
	public GameAssets[] symbolSprites;
	/**
	 * Base sequence length of each of the three cauldron rounds.
	 */
	public byte[] roundLengths;

	// pipe puzzle
	public PuzzleGameScreen(GameScreen newApp, short id) {
		// selectedX -1 means no tile is picked; indexY, indexX and indexDir hold 0, 1 and 2
		// because the flow code addresses its cursor arrays only through them.
		cursorX = 0;
		cursorY = 0;
		selectedX = -1;
		selectedY = -1;
		indexY = 0;
		indexX = 1;
		indexDir = 2;
		isBusy = false;
		connectCount = 0;
		app = newApp;
		((GameCanvas) app).clearBackground = true;
		screenId = id;
		duration = 60 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;
		pauseTicks = (byte) (((GameCanvas) app).unitSize / 2);
	}

	/**
	 * Loads the pictures, builds and centres the board, prepares the sparks and shows the first
	 * instruction page. buildSlots2 has to run on the unshuffled layout because it reads the
	 * border pieces to place the sockets; shufflePipes scrambles the cells afterwards.
	 */
	public void startPipePuzzle() {
		super.resetScreen();
		super.instructions = new String[3];
		super.instructions[0] = "You need to connect the wires from the battery to the light! The colour of the battery and light must match.";
		super.instructions[1] = "To move around the board use the 2,4,6 and 8. Use the 5 key to select a tile and press five again to swap the tiles.++You must use all of the pieces of the puzzle to get the crystal";
		super.instructions[2] = "You have completed the circuits but your have not used all of the pieces of the puzzle.";
		showInstructions(0);
		((GameCanvas) app).loadProgress += 10;
		tileImages = new Image[14];

		topImage = GameAssets.loadImage("/future2/connectFactory.png");
		for (int n = 0; n < tileImages.length; n++) {
			tileImages[n] = GameAssets.loadImage("/future2/puzzle" + n + ".png");
		}
		endImages = new Image[2];
		for (int n = 0; n < endImages.length; n++) {
			endImages[n] = GameAssets.loadImage("/future2/end" + n + ".png");
		}
		((GameCanvas) app).loadProgress += 10;
		skyImage = GameAssets.loadImage("/future2/pegSky.png");
		// The board uses this height as both cell width and cell height.
		tileSize = tileImages[0].getHeight();
		loadPipeGrid();
		buildSlots2();
		shufflePipes();
		// Centres the board: on a 240-wide screen with six 32-pixel cells, boardX = 120 - 96 = 24.
		boardX = ((GameCanvas) app).screenWidth / 2 - tileSize * pipeGrid.length / 2;
		boardY = ((GameCanvas) app).screenHeight / 2 - tileSize * pipeGrid[0].length / 2;
		((GameCanvas) app).loadProgress += 10;
		sparks = new int[2][4];
		sparkImage = GameAssets.loadImage("/future2/pipeSpark.png");
		// The spark picture is a strip of four frames; sparkWidth is one frame and also its clip
		// height.
		sparkWidth = sparkImage.getWidth() / 4;

		for (int n = 0; n < sparks.length; n++) {
			sparks[n][0] = -1;
		}
		((GameCanvas) app).loadProgress += 10;
		backgroundTile = GameAssets.loadImage("/future2/pipeback.png");
		// Both FIRE presses go through keyPressed to handlePipeKey: the first selects cell (0,0)
		// and the second swaps it with itself, which leaves the board unchanged but runs the flow
		// trace, so sockets and sparks show the shuffled state from the first frame.
		keyPressed(Canvas.FIRE);
		keyPressed(Canvas.FIRE);
	}

	/**
	 * FIRE on the first instruction page (menuSelection 0) turns to page 1, and FIRE in any other
	 * case closes the popup; the key then goes on to RoomView's handleBaseKey.
	 */
	protected void handleFireKey(int key) {
		if (key == Canvas.FIRE) {
			switch (super.menuSelection) {
			case 0:
				showInstructions(1);
				break;
			default:
				popup = null;
				break;
			}
		}

		super.handleBaseKey(key);
	}

	/**
	 * Makes 100 random swaps between any two cells, empty ones included; Math.abs of nextInt() %
	 * length gives an index from 0 to length - 1, and a cell may be swapped with itself.
	 */
	private void shufflePipes() {
		for (int n = 0; n < 100; n++) {
			int x = Math.abs(((GameCanvas) app).random.nextInt() % pipeGrid.length);
			int y = Math.abs(((GameCanvas) app).random.nextInt() % pipeGrid[0].length);

			int x2 = Math.abs(((GameCanvas) app).random.nextInt() % pipeGrid.length);
			int y2 = Math.abs(((GameCanvas) app).random.nextInt() % pipeGrid[0].length);

			int temp = pipeGrid[x][y];
			pipeGrid[x][y] = pipeGrid[x2][y2];
			pipeGrid[x2][y2] = temp;
		}
	}

	/**
	 * Records a socket one step outside the grid next to each border cell that holds a piece,
	 * keyed by the piece's colour. tileSlots has four rows, so a layout can have at most four
	 * border pieces.
	 */
	private void buildSlots2() {
		tileSlots = new int[4][5];

		slotCounts = new int[2];

		slotDone = new int[3];
		int count = 0;

		for (int n = 0; n < pipeGrid.length; n++) {
			for (int m = 0; m < pipeGrid.length; m++) {
				if ((n == 0 || m == 0 || n == pipeGrid.length - 1 || m == pipeGrid[0].length - 1) && pipeGrid[n][m] != -1) {
					tileSlots[count][0] = n;
					tileSlots[count][1] = m;

					// The first matching side wins, so a corner piece gets its socket on the side
					// tested first. Slot 2 is the Sprite transform that turns the socket picture
					// to face the board: 6 ROT270, 0 none, 7 MIRROR_ROT90, 1 MIRROR_ROT180.
					if (n == 0) {
						tileSlots[count][0]--;
						tileSlots[count][2] = 6;
					} else if (m == 0) {
						tileSlots[count][1]--;
						tileSlots[count][2] = 0;
					} else if (n == pipeGrid.length - 1) {
						tileSlots[count][0]++;
						tileSlots[count][2] = 7;
					} else if (m == pipeGrid[0].length - 1) {
						tileSlots[count][1]++;
						tileSlots[count][2] = 1;
					}
					// classifyPipe with fromSide 2 gives the colour of an ordinary piece. Slot 3
					// numbers the sockets of each colour, so the first one found gets 0, the flow
					// end for findFlowEnd, and the second gets 1, the flow start.
					int connection = classifyPipe(pipeGrid[n][m], 2);
					tileSlots[count][4] = connection;
					tileSlots[count][3] = slotCounts[connection];
					slotCounts[connection]++;
					count++;
				}
			}
		}

	}

	/**
	 * Clears the visit flags and traces colour 1, then colour 0, from their start sockets, calling
	 * advanceFlow until it reports a stop. A trace starts only when the cell inside the start
	 * socket classifies as that colour; otherwise that colour's spark is hidden. The returned
	 * value is always 0.
	 */
	private int propagatePipes() {

		clearVisitFlags();
		int result = 0;

		int[] start;
		start = findFlowStart(1);

		if (classifyPipe(pipeGrid[start[indexY]][start[indexX]], 1) == 1) {
			while (advanceFlow(start, 1))
				;
		} else {
			sparks[1][0] = -1;
		}

		start = findFlowStart(0);

		if (classifyPipe(pipeGrid[start[indexY]][start[indexX]], 0) == 0) {
			while (advanceFlow(start, 0))
				;
		} else {
			sparks[0][0] = -1;
		}

		return result;
	}

	/**
	 * A solution needs every piece to be visited by the last trace, so none is left over, and a
	 * piece in the cell just inside each colour's end socket. It reads flagGrid, so propagatePipes
	 * has to run first.
	 */
	private boolean isPipeSolved() {
		for (int n = 0; n < flagGrid.length; n++) {
			for (int m = 0; m < flagGrid[0].length; m++) {
				if (pipeGrid[n][m] != -1 && flagGrid[n][m] == 0) {
					return false;
				}
			}
		}

		int[] end = findFlowEnd(1);

		if (pipeGrid[end[0]][end[1]] == -1) {
			return false;
		}
		end = findFlowEnd(0);
		if (pipeGrid[end[0]][end[1]] == -1) {
			return false;
		}
		return true;

	}

	// Moves the flow one tile along the pipe; returns true while it can continue
	private boolean advanceFlow(int[] start, int pipeType) {
		// start is the cursor {first index, second index, direction}. Directions describe travel:
		// 3 toward a larger first index, 2 toward a smaller one, 0 toward a larger second index
		// and 1 toward a smaller one, matching the mapping after the switch.
		boolean pass = true;
		// The catch swallows an out-of-range index, so a cursor outside the grid marks nothing.
		try {
			flagGrid[start[indexY]][start[indexX]] = 1;
		} catch (Exception ex) {
		}
		int[] translate = new int[2];

		// Each case pair is one shape with one code per colour: 0/11 and 2/5 are straights along
		// the first and second index, 1/8, 3/10, 4/12 and 6/13 are bends, and 7 and 9 are
		// crossings whose open axis depends on the colour traced. Example: piece 1 entered while
		// travelling 3 steps to a larger second index, and the direction becomes 0. Entering from
		// a side the piece does not open leaves translate at zero.
		switch (pipeGrid[start[indexY]][start[indexX]]) {
		case 0:
		case 11:
			if (start[indexDir] == 3) {
				translate[indexY]++;
			} else if (start[indexDir] == 2) {
				translate[indexY]--;
			}
			break;
		case 1:
		case 8:
			if (start[indexDir] == 3) {
				translate[indexX]++;
			} else if (start[indexDir] == 1) {
				translate[indexY]--;
			}
			break;
		case 2:
		case 5:
			if (start[indexDir] == 0) {
				translate[indexX]++;
			} else if (start[indexDir] == 1) {
				translate[indexX]--;
			}
			break;
		case 3:
		case 10:
			if (start[indexDir] == 0) {
				translate[indexY]++;
			} else if (start[indexDir] == 2) {
				translate[indexX]--;
			}
			break;
		case 4:
		case 12:
			if (start[indexDir] == 3) {
				translate[indexX]--;
			} else if (start[indexDir] == 0) {
				translate[indexY]--;
			}
			break;
		case 6:
		case 13:
			if (start[indexDir] == 1) {
				translate[indexY]++;
			} else if (start[indexDir] == 2) {
				translate[indexX]++;
			}
			break;
		case 7:
			if (pipeType == 1) {
				if (start[indexDir] == 3) {
					translate[indexY]++;
				} else if (start[indexDir] == 2) {
					translate[indexY]--;
				}
			} else if (pipeType == 0) {
				if (start[indexDir] == 1) {
					translate[indexX]--;
				} else if (start[indexDir] == 0) {
					translate[indexX]++;
				}
			}
			break;
		case 9:
			if (pipeType == 0) {
				if (start[indexDir] == 3) {
					translate[indexY]++;
				} else if (start[indexDir] == 2) {
					translate[indexY]--;
				}
			} else if (pipeType == 1) {
				if (start[indexDir] == 1) {
					translate[indexX]--;
				} else if (start[indexDir] == 0) {
					translate[indexX]++;
				}
			}
			break;
		}

		start[indexY] += translate[indexY];
		start[indexX] += translate[indexX];
		// slotDone and the spark are cleared at every step, so only the outcome of the final step
		// stands once the trace stops.
		slotDone[pipeType] = 0;
		sparks[pipeType][0] = -1;

		// A zero step means the piece does not take flow from that side; the trace ends there
		// without a spark.
		if (translate[indexY] == 1) {
			start[indexDir] = 3;
		} else if (translate[indexY] == -1) {
			start[indexDir] = 2;
		} else if (translate[indexX] == 1) {
			start[indexDir] = 0;
		} else if (translate[indexX] == -1) {
			start[indexDir] = 1;
		} else {
			return false;
		}

		// On leaving the grid, a socket of the traced colour at that outside cell lights up and
		// counts a connection; any other outside cell just ends the trace.
		if (start[indexY] == -1 || start[indexX] == -1 || start[indexY] == pipeGrid.length || start[indexX] == pipeGrid[0].length) {
			// hit the edge, see if the matching socket is there
			if (isSocketAt(start[indexY], start[indexX], pipeType)) {
				slotDone[pipeType] = 1;
				connectCount++;
			}
			pass = false;
		} else if (pipeGrid[start[indexY]][start[indexX]] == -1 || classifyPipe(pipeGrid[start[indexY]][start[indexX]], pipeType) != pipeType) {
			pass = false;
			if (pipeGrid[start[indexY]][start[indexX]] == -1) {
				sparks[pipeType][0] = start[indexY];
				sparks[pipeType][1] = start[indexX];

				switch (start[indexDir]) {
				case 0:
					sparks[pipeType][2] = 0;
					break;
				case 1:
					sparks[pipeType][2] = 3;
					break;
				case 2:
					sparks[pipeType][2] = 7;
					break;
				case 3:
					sparks[pipeType][2] = 6;
					break;
				}

			}

		}

		return pass;
	}

	/**
	 * Matches both coordinates and the colour but not the ordinal, so either socket of the colour
	 * counts.
	 */
	private boolean isSocketAt(int x, int y, int type) {
		for (int n = 0; n < tileSlots.length; n++) {
			if (tileSlots[n][0] == x && tileSlots[n][1] == y && tileSlots[n][4] == type) {
				return true;
			}
		}
		return false;
	}

	private int[] findFlowStart(int type) {
		return findSlot(type, 1);
	}

	private int[] findFlowEnd(int type) {
		return findSlot(type, 0);
	}

	/**
	 * Turns the socket with the given ordinal and colour into a flow cursor on the adjacent grid
	 * cell, heading inward. Example: a socket at (-1, 3) gives {0, 3, 3}, and one at (2, 6) on a
	 * 6-wide grid gives {2, 5, 1}. Returns null when no socket matches.
	 */
	private int[] findSlot(int type, int endType) {

		for (int n = 0; n < tileSlots.length; n++) {
			if (tileSlots[n][3] == endType && tileSlots[n][4] == type) {
				int[] start = new int[] { tileSlots[n][0], tileSlots[n][1], 0 };

				if (start[indexY] == -1) {
					start[indexY]++;
					start[indexDir] = 3;
				}
				if (start[indexY] == pipeGrid.length) {
					start[indexY]--;
					start[indexDir] = 2;
				}

				if (start[indexX] == -1) {
					start[indexX]++;
					start[indexDir] = 0;
				}
				if (start[indexX] == pipeGrid[0].length) {
					start[indexX]--;
					start[indexDir] = 1;
				}

				return start;
			}

		}
		return null;
	}

	/**
	 * Colour of a piece code: 0 for codes 0 to 4 and 13, the requested fromSide for the crossings
	 * 7 and 9, and 1 for any other code, including -1.
	 */
	private static int classifyPipe(int pipePiece, int fromSide) {
		int result = 1;
		switch (pipePiece) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 13:
			result = 0;
			break;
		case 7:
		case 9:
			result = fromSide;
			break;
		}
		return result;
	}

	private void clearVisitFlags() {
		for (int n = 0; n < flagGrid.length; n++) {
			for (int m = 0; m < flagGrid[0].length; m++) {
				flagGrid[n][m] = 0;
			}
		}
	}

	/**
	 * Reads one of seven layout files chosen by System.currentTimeMillis() % 7. Value j of line i
	 * goes to pipeGrid[j][i], so the file lists rows while the array is indexed [x][y].
	 */
	private void loadPipeGrid() {
		pipeGrid = new int[6][6];
		originalGrid = new int[6][6];
		flagGrid = new int[6][6];
		GameAssets pipeFile = GameAssets.readLines("/commonFiles/pipeconnect" + (System.currentTimeMillis() % 7L) + ".txt", this);

		for (int i = 0; i < pipeGrid[0].length; i++) {
			String[] currentLine = GameAssets.split(pipeFile.getLine(i), ',', false);
			for (int j = 0; j < currentLine.length; j++) {
				pipeGrid[j][i] = Integer.parseInt(currentLine[j]);
			}
		}

		// When the millisecond count is a multiple of 3 the layout is mirrored.
		switch ((int) (System.currentTimeMillis() % 3L)) {
		case 0:
			mirrorPipeGrid();
			break;
		default:
			break;
		}

		for (int x = 0; x < pipeGrid.length; x++) {
			for (int y = 0; y < pipeGrid.length; y++) {
				originalGrid[x][y] = pipeGrid[x][y];
			}
		}

	}

	/**
	 * Reverses the order along the first index by swapping whole column arrays, then swaps each
	 * bend for the same-colour bend facing the other way along that axis (1/13 and 3/4 for colour
	 * 0, 6/8 and 10/12 for colour 1); straights and crossings need no change.
	 */
	private void mirrorPipeGrid() {
		for (int x = 0; x < pipeGrid.length / 2; x++) {
			int[] temp = pipeGrid[x];
			pipeGrid[x] = pipeGrid[pipeGrid.length - x - 1];
			pipeGrid[pipeGrid.length - x - 1] = temp;
		}

		for (int x = 0; x < pipeGrid.length; x++) {
			for (int y = 0; y < pipeGrid.length; y++) {
				switch (pipeGrid[x][y]) {
				case 1:
					pipeGrid[x][y] = 13;
					break;
				case 3:
					pipeGrid[x][y] = 4;
					break;
				case 4:
					pipeGrid[x][y] = 3;
					break;
				case 6:
					pipeGrid[x][y] = 8;
					break;
				case 8:
					pipeGrid[x][y] = 6;
					break;
				case 10:
					pipeGrid[x][y] = 12;
					break;
				case 12:
					pipeGrid[x][y] = 10;
					break;
				case 13:
					pipeGrid[x][y] = 1;
					break;
				}
			}
		}
	}

	/**
	 * Draws back to front: sky strip, bottom strip, board background, pieces, socket ends, sparks,
	 * cursors, the win banner and then RoomView's paint.
	 */
	public void paintPipes(Graphics g) {
		for (int n = 0; n < ((GameCanvas) app).screenWidth; n += skyImage.getWidth()) {
			g.drawImage(skyImage, n, 0, 0);
		}
		for (int n = 0; n < ((GameCanvas) app).screenWidth; n += topImage.getWidth()) {
			g.drawImage(topImage, n, ((GameCanvas) app).screenHeight - topImage.getHeight(), 0);
		}
		for (int x = boardX; x < pipeGrid.length * tileSize + boardX; x += backgroundTile.getWidth()) {
			for (int y = boardY; y < pipeGrid[0].length * tileSize + boardY; y += backgroundTile.getHeight()) {
				g.drawImage(backgroundTile, x, y, 0);
			}
		}

		g.setColor(0xffffff);

		for (int x = 0; x < pipeGrid.length; x++) {
			for (int y = 0; y < pipeGrid[0].length; y++) {
				if (pipeGrid[x][y] != -1) {
					g.setClip(boardX + x * tileSize, boardY + y * tileSize, tileSize, tileSize);
					// After a win each visited cell draws its picture shifted left by one cell, so
					// the clip shows the picture's second tile-wide section instead of the first.
					if (won) {
						g.drawImage(tileImages[pipeGrid[x][y]], boardX + x * tileSize - flagGrid[x][y] * tileSize, boardY + y * tileSize, 0);
					} else {
						g.drawImage(tileImages[pipeGrid[x][y]], boardX + x * tileSize, boardY + y * tileSize, 0);
					}
				}
			}
		}

		// paint the end pieces
		for (int n = 0; n < tileSlots.length; n++) {
			Image endTemp = endImages[tileSlots[n][3]];
			g.setClip(boardX + tileSlots[n][0] * tileSize, boardY
					+ tileSlots[n][1] * tileSize, tileSize, tileSize);
			// A straight of the socket's colour fills the socket cell first: transforms 0 and 1
			// mark sockets past the ends of the second index and get the straights along it, 2 or
			// 5; the others get 0 or 11.
			if (tileSlots[n][4] == 0) {
				if (tileSlots[n][2] == 0 || tileSlots[n][2] == 1) {
					g.drawImage(tileImages[2], boardX + tileSlots[n][0] * tileSize, boardY + tileSlots[n][1] * tileSize, 0);
				} else {
					g.drawImage(tileImages[0], boardX + tileSlots[n][0] * tileSize, boardY + tileSlots[n][1] * tileSize, 0);
				}
			} else if (tileSlots[n][4] == 1) {
				if (tileSlots[n][2] == 0 || tileSlots[n][2] == 1) {
					g.drawImage(tileImages[5], boardX + tileSlots[n][0] * tileSize, boardY + tileSlots[n][1] * tileSize, 0);
				} else {
					g.drawImage(tileImages[11], boardX + tileSlots[n][0] * tileSize, boardY + tileSlots[n][1] * tileSize, 0);
				}
			}
			// Source x is half the picture width times slotDone of the socket's colour, picking
			// the unlit or lit half.
			g.drawRegion(endTemp, endTemp.getWidth() / 2 * slotDone[tileSlots[n][4]], 0, endTemp.getWidth() / 2, endTemp.getHeight(), tileSlots[n][2], boardX
					+ tileSlots[n][0] * tileSize, boardY + tileSlots[n][1] * tileSize, 0);

		}
		g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);

		// paint the sparks
		for (int n = 0; n < sparks.length; n++) {
			if (sparks[n][0] != -1) {
				// Each spark is clipped to one frame square at its cell, with sparks[n][3] picking
				// the frame that advanceSpinAnim cycles.
				g.setClip(boardX + sparks[n][0] * tileSize, boardY + sparks[n][1] * tileSize, sparkWidth, sparkWidth);

				g.drawRegion(sparkImage, sparkWidth * sparks[n][3], 0, sparkWidth, sparkImage.getHeight(), sparks[n][2], boardX + sparks[n][0] * tileSize, boardY
						+ sparks[n][1] * tileSize, 0);

			}
		}
		g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);

		// paint the cursor
		g.setColor(0x00ff00);
		// With a pick pending, the picked cell is outlined red and the cursor green.
		if (selectedX == -1) {
			drawCursor(g, cursorX, cursorY, 0x00ff00);
		} else {
			drawCursor(g, selectedX, selectedY, 0xff0000);
			drawCursor(g, cursorX, cursorY, 0x00ff00);

		}
		g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);

		if (won) {
			drawWinBanner(g, true);
		}

		super.paint(g);
	}

	/**
	 * Two nested rectangles one pixel apart give a two-pixel frame round the cell.
	 */
	private void drawCursor(Graphics g, int x, int y, int color) {
		g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);
		g.setColor(color);

		for (int n = 0; n < 2; n++) {
			g.drawRect(boardX + x * tileSize + n, boardY + y * tileSize + n, tileSize - n * 2, tileSize - n * 2);
		}

	}

	/**
	 * Cursor keys move over the board with wrap-around, LEFT and UP adding the length back at -1.
	 * FIRE first marks the cursor cell; the second FIRE swaps the two cells and reruns the trace.
	 */
	protected final void handlePipeKey(int key) {

		if (key == Canvas.RIGHT) {
			cursorX++;
			cursorX %= pipeGrid.length;
			return;
		} else if (key == Canvas.LEFT) {
			cursorX--;
			if (cursorX == -1) {
				cursorX += pipeGrid.length;
				return;
			}
		} else if (key == Canvas.DOWN) {
			cursorY++;
			cursorY %= pipeGrid[0].length;
			return;
		} else if (key == Canvas.UP) {
			cursorY--;
			if (cursorY == -1) {
				cursorY += pipeGrid[0].length;
				return;
			}
		} else if (key == Canvas.FIRE) {
			if (selectedX == -1) {
				selectedX = cursorX;
				selectedY = cursorY;
				return;
			} else {
				int temp = pipeGrid[cursorX][cursorY];
				pipeGrid[cursorX][cursorY] = pipeGrid[selectedX][selectedY];
				pipeGrid[selectedX][selectedY] = temp;
				selectedY = -1;
				selectedX = -1;

				// Connection state is cleared before the trace because advanceFlow only sets it
				// when a socket is reached.
				slotDone[1] = 0;
				slotDone[0] = 0;
				connectCount = 0;

				propagatePipes();
				if (isPipeSolved()) {
					slotDone[1] = 1;
					slotDone[0] = 1;
					sparks[1][0] = -1;
					sparks[0][0] = -1;
					won = true;
					return;
				}
				// Both colours connected with pieces left over shows instruction page 2; isBusy
				// keeps that to once per screen.
				if (connectCount == 2 && !isBusy) {
					isBusy = true;
					showInstructions(2);
				}
			}
		}
	}

	/**
	 * Steps both spark frames through 0 to 3 each tick, then lets RoomView run its own tick.
	 */
	public void advanceSpinAnim() {
		for (int n = 0; n < sparks.length; n++) {
			sparks[n][3]++;
			sparks[n][3] %= 4;
		}
		super.tickScreen();
	}

	// question menu
	public PuzzleGameScreen(GameScreen newApp, short id, int mode) {
		// gameMode -1 selects the question menu in every dispatcher; lastMum -1 lets the first
		// question be any of the sixteen files.
		gameMode = -1;
		isBusy = false;
		buttons = new Stack();
		optionButtons = new Stack();
		lastMum = -1;
		app = newApp;
		((GameCanvas) app).clearBackground = true;
		screenId = id;
		duration = 60 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;
		pauseTicks = (byte) (((GameCanvas) app).unitSize / 2);
	}

	/**
	 * Lays out the question panel and loads the first question: panelWidth is the screen width
	 * less a 5-pixel margin on each side and panelHeight is thirteen text lines.
	 */
	public final void initMenu() {

		stateFlag = 1;
		super.resetScreen();

		((GameCanvas) app).loadProgress += 10;
		swipeDir = 1;

		marginX = 5;
		panelWidth = ((Displayable) app).getWidth() - marginX * 2;
		panelTop = 100;
		panelHeight = ((GameCanvas) app).assets.getLineHeight() * 13;
		((GameCanvas) app).loadProgress += 10;
		((GameCanvas) app).loadStage = 200;
		((Displayable) app).getWidth();
		((Displayable) app).getWidth();
		// boardTop is the screen width, the offset that places the option panel one screen to the
		// right of the question panel; sliding indexDir to minus the width brings it into view.
		boardTop = ((Displayable) app).getWidth();
		((GameCanvas) app).loadStage = 240;

		try {
			loadMessage(0);
		} catch (Exception ex) {
		}
		skyImage = GameAssets.loadImage("/medievil2/mumsieTop.png");

		((GameCanvas) app).loadProgress += 10;
		GameAssets.loadImage("/mainMenu/menuArrow.png");

		((GameCanvas) app).loadStage = 300;
		((GameCanvas) app).loadProgress += 10;

		((GameCanvas) app).addButton(2, "Answer", ((Displayable) app).getWidth() / 2, ((Displayable) app).getHeight() - 3, 0x67, 96, buttons);

		((GameCanvas) app).loadStage = 360;
		((GameCanvas) app).loadProgress += 10;

		super.instructions = new String[1];
		super.instructions[0] = "Keys To Control Game";

	}

	/**
	 * Mode -1 runs initMenu and any other mode reaching this link starts the pipe puzzle, since
	 * modes 1 to 5 are caught earlier in the reset chain.
	 */
	public void startMode() {
		if (gameMode != -1) {
			startPipePuzzle();
		} else {
			initMenu();
		}
	}

	/**
	 * FIRE closes the popup before RoomView handles the key.
	 */
	public final void handleMenuKey(int key) {
		if (key == Canvas.FIRE) {
			popup = null;
		}

		super.handleBaseKey(key);
		System.out.println(duration);
	}

	public void handleKey(int key) {
		if (gameMode != -1) {
			handleFireKey(key);
		} else {
			handleMenuKey(key);
		}

	}

	/**
	 * Runs the menu in three phases: 0 shows the question text scrolled by up and down, 1 slides
	 * between the text and option panels, 2 lets the player choose. Keys come from the canvas
	 * flags each tick. pauseTicks throttles input, counting down one per tick while keys are
	 * ignored, except in phase 1, which keeps animating.
	 */
	public final void updateMenu() {
		app.pauseGame();

		super.tickScreen();

		if (pauseTicks != 0 && phase != 1) {
			pauseTicks--;
			return;
		}

		if (phase == 0) {
			if (((GameCanvas) app).keyDown == 1) {
				// Each scroll step is height / (2 × unitSize) pixels. Scrolling down stops below
				// -(lineHeight × lineCount) + panelHeight - panelHeight / 10: with 12-pixel lines,
				// 20 lines and a 156-pixel panel that is -240 + 156 - 15 = -99. At that bound the
				// step is undone and isBusy hides the more-below arrow.
				scrollY -= ((Displayable) app).getHeight() / (((GameCanvas) app).unitSize * 2);
				if (scrollY < -(((GameCanvas) app).assets.getLineHeight() * ((GameCanvas) app).lineCount) + panelHeight - panelHeight / 10) {
					scrollY += ((Displayable) app).getHeight() / (((GameCanvas) app).unitSize * 2);
					isBusy = true;
					return;
				}
			} else if (((GameCanvas) app).keyUp == 1) {
				isBusy = false;
				scrollY += ((Displayable) app).getHeight() / (((GameCanvas) app).unitSize * 2);
				if (scrollY > 0) {
					scrollY = 0;
					return;
				}
			} else if (((GameCanvas) app).keyFire == 1) {
				// FIRE depends on resultState: 0 slides to the options, 1 after a first wrong
				// answer loads a new question and restores the Answer button, and 2 and 3 ignore
				// it.
				if (resultState == 0) {
					phase = 1;
					swipeDir = 1;
					menuIndex = 0;
					return;
				} else if (resultState == 1) {// wrong answer and first guess
					try {
						loadMessage(0);
					} catch (Exception ex) {
					}
					resultState = 0;
					((GameCanvas) app).addButton(2, "Answer", ((Displayable) app).getWidth() / 2, ((Displayable) app).getHeight() - 3, 0x67, 96, buttons);
					pauseTicks = (byte) (((GameCanvas) app).unitSize / 4);
					return;
				} else if (resultState == 2) {// won screen
					return;
				} else if (resultState == 3) {// locked screen
					return;
				}
			}
		} else if (phase == 1) {
			// The slide moves width / unitSize pixels per tick; at width 240 and unitSize 20 that
			// is 12 pixels, so a full swipe takes 20 ticks before indexDir is pinned at -240 or 0.
			indexDir -= swipeDir * (((Displayable) app).getWidth() / ((GameCanvas) app).unitSize);
			if (swipeDir == 1 && indexDir <= -((Displayable) app).getWidth()) {
				phase = 2;
				indexDir = -((Displayable) app).getWidth();
				return;
			} else if (swipeDir == -1 && indexDir >= 0) {
				phase = 0;
				indexDir = 0;
				return;
			}
		} else if (phase == 2) {
			if (((GameCanvas) app).keyDown == 1) {
				menuIndex++;
				menuIndex %= 4;
				pauseTicks = (byte) (((GameCanvas) app).unitSize / 4);
				return;
			} else if (((GameCanvas) app).keyUp == 1) {
				menuIndex--;
				if (menuIndex == -1) {
					menuIndex = 3;
				}
				pauseTicks = (byte) (((GameCanvas) app).unitSize / 4);
				return;
			}

			if (((GameCanvas) app).keyFire == 1) {
				try {
					// Back slides home with no result. A correct choice loads correct.txt and
					// wins; a first wrong one loads wrong.txt, a second loads lock.txt and locks.
					// Every choice then slides back to show the text, adds a Continue button under
					// id 96, and removes id 96 again after a win or lock.
					if (menuIndex == 3)// back
					{
						swipeDir = -1;
						phase = 1;
						scrollY = 0;
					} else if (menuIndex == answerIndex) {
						loadMessage(1);
						resultState = 2;
						won = true;
						scrollY = 0;
					} else {
						scrollY = 0;
						if (attemptCount == 0) {
							loadMessage(2);
							resultState = 1;
							attemptCount = 1;
						} else {
							loadMessage(3);
							resultState = 3;
						}
					}
				} catch (Exception ex) {
				}
				swipeDir = -1;
				phase = 1;

				((GameCanvas) app).addButton(2, "Continue", ((Displayable) app).getWidth() / 2, ((Displayable) app).getHeight() - 3, 0x67, 96, buttons);
				if (won || resultState == 3) {
					GameCanvas.removeButton(96, buttons);
				}

			}
		}

	}

	public void updateScreen() {
		if (gameMode != -1) {
			advanceSpinAnim();
		} else {
			updateMenu();
		}
	}

	public void loadMessage(int pick) throws Exception {

		String line = null;

		GameAssets tempGame = null;

		switch (pick) {
		case 0: {
			byte value;
			while (lastMum == (value = (byte) Math.abs(((GameCanvas) app).random.nextInt() % 16))) {
			}
			lastMum = value;

			line = "/commonFiles/mum" + value + ".txt";

			tempGame = GameAssets.readLines(line, this);

			break;
		}
		case 1:
			tempGame = GameAssets.readLines("/commonFiles/correct.txt", this);

			break;
		case 2:
			tempGame = GameAssets.readLines("/commonFiles/wrong.txt", this);

			break;
		case 3:
			tempGame = GameAssets.readLines("/commonFiles/lock.txt", this);
			lockScreen();
			break;
		}

		// A question line has five fields: the text, three options and the 1-based number of the
		// right option, so 'Q;A;B;C;2' gives answerIndex 1. Response files supply only field 0,
		// and optionTexts keeps the previous question's choices.
		String[] tempString = GameAssets.split(tempGame.getLine(0), ';', false);
		if (pick == 0) {

			System.out.println(tempGame.getLine(0));
			answerIndex = (byte) (Byte.parseByte(tempString[4]) - 1);

			optionTexts = new String[3];
			for (int n = 0; n < optionTexts.length; n++) {
				optionTexts[n] = tempString[n + 1];
			}
		}

		String[] tempBuffer = ((GameCanvas) app).wrapLines(tempString[0], panelWidth - 20, null);
		System.gc();
		wrappedText = tempBuffer;

		// The option buttons, ids 97 to 99, stack one button height apart with a gap of a seventh
		// of that height between them; Back, id 95, sits below the third.
		int locy = ((GameCanvas) app).buttonImages[0].getHeight() / 7;
		((GameCanvas) app).addButton(0, optionTexts[0], ((Displayable) app).getWidth() / 2, panelTop + locy, 0x6b, 97, optionButtons);
		((GameCanvas) app).addButton(0, optionTexts[1], ((Displayable) app).getWidth() / 2, panelTop + ((GameCanvas) app).buttonImages[0].getHeight() + locy * 2, 0x6b, 98, optionButtons);
		((GameCanvas) app).addButton(0, optionTexts[2], ((Displayable) app).getWidth() / 2, panelTop + ((GameCanvas) app).buttonImages[0].getHeight() * 2 + locy * 3, 0x6b, 99, optionButtons);
		((GameCanvas) app).addButton(1, "Back", ((Displayable) app).getWidth() / 2 + ((GameCanvas) app).buttonImages[0].getWidth() / 2 - 50, panelTop + ((GameCanvas) app).buttonImages[0].getHeight() * 3 + locy * 4 + 18, 0x6d, 95, optionButtons);

		System.gc();

	}

	public final void paintBase(Graphics g) {
		super.drawBase(g);
	}

	public void paintScreen(Graphics g) {
		if (gameMode != -1) {
			super.drawBase(g);
		} else {
			this.paintBase(g);
		}
	}

	/**
	 * 0 while answering, 1 after a first wrong answer, 2 after a correct answer, 3 once locked.
	 */
	public byte getMenuState() {
		return resultState;
	}

	/**
	 * Draws the question panel in phases 0 and 1 and the option panel in phases 1 and 2, both
	 * shifted by indexDir so the slide moves them together; the option panel sits a further
	 * boardTop, one screen width, to the right.
	 */
	public final void paintMenu(Graphics g) {

		g.setColor(-1);
		super.drawBase(g);
		g.setColor(0x34140c);
		g.fillRect(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);
		g.drawImage(skyImage, 0, topY, 0);

		if (phase == 0 || phase == 1) {
			g.setColor(0xffffff);
			g.setClip(0, panelTop, ((Displayable) app).getWidth(), panelHeight);
			// The question panel and its arrows are drawn 35 pixels above panelTop through a
			// translate that is undone further down.
			g.translate(0, -35);

			g.setClip(0, panelTop - 1, ((Displayable) app).getWidth(), panelHeight);
			g.setColor(0);
			g.fillRect(indexDir + marginX, panelTop - 1, panelWidth, panelHeight + 1);

			g.setColor(0xffffff);

			g.drawRect(indexDir + marginX, panelTop - 1, panelWidth, panelHeight - 1);
			g.setClip(0, panelTop, ((Displayable) app).getWidth(), panelHeight - 3);

			for (int n = 0; n < wrappedText.length; n++) {
				((GameCanvas) app).assets.drawString(g, indexDir + marginX + 4, scrollY + 5 + panelTop + n * ((GameCanvas) app).assets.getFontHeight(), wrappedText[n], 0, 1);
			}
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());

			// The more-below arrow shows while the text is taller than the panel and isBusy has
			// not marked the bottom; the more-above arrow shows whenever scrollY is not 0.
			if ((((GameCanvas) app).lineCount * ((GameCanvas) app).assets.getLineHeight()) > panelHeight && !isBusy) {
				g.drawImage(((GameCanvas) app).moreBelowImage, (((Displayable) app).getWidth() / 2), 1 + panelTop + panelHeight, Graphics.TOP | Graphics.HCENTER);
			}
			if (scrollY != 0) {
				g.drawImage(((GameCanvas) app).moreAboveImage, (((Displayable) app).getWidth() / 2), -1 + panelTop, Graphics.BOTTOM | Graphics.HCENTER);
			}
			g.translate(0, 35);
			// The clip above was set while translated; reset it so the buttons below the panel show.
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
			((GameCanvas) app).drawButtons(buttons, ((Displayable) app).getWidth() / 2 + indexDir, 103, 96);
			((GameCanvas) app).drawButtonGroup(g, ((GameCanvas) app).menuImage, buttons);

		}

		if (phase == 2 || phase == 1) {
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
			g.setColor(0xffffff);

			g.translate(0, -30);

			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
			((GameCanvas) app).drawPanelFrame(g, indexDir + boardTop + marginX - 1, panelTop - 1, panelWidth + 2, panelHeight - 2);
			// All option buttons are hidden and the one at menuIndex is unhidden, so only it is
			// drawn in its shown state.
			for (int n = 0; n < optionButtons.size(); n++) {
				((GameAssets) optionButtons.elementAt(n)).hidden = true;
			}

			g.setColor(240, 240, 240);

			for (int n = 0; n < optionTexts.length; n++) {

				if (menuIndex == n) {
					((GameAssets) optionButtons.elementAt(menuIndex)).hidden = false;
				}

				((GameCanvas) app).drawButtons(optionButtons, ((Displayable) app).getWidth() + ((Displayable) app).getWidth() / 2 + indexDir, 107, 97 + n);
				((GameAssets) optionButtons.elementAt(3)).posX -= 10;

			}
			((GameAssets) optionButtons.elementAt(menuIndex)).hidden = false;

			// shadow is static, so it is switched off again right after this group is
			// drawn.
			GameAssets.shadow = true;
			((GameCanvas) app).drawButtonGroup(g, ((GameCanvas) app).menuImage, optionButtons);
			GameAssets.shadow = false;

			g.translate(0, 30);
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());

		}

		if (menuIndex != 3) {
			g.setColor(240, 240, 240);
		}
		((GameCanvas) app).drawButtons(optionButtons, ((Displayable) app).getWidth() + ((Displayable) app).getWidth() / 2 + ((GameCanvas) app).buttonImages[0].getWidth() / 2 + indexDir, 109, 95);

		super.paint(g);
	}

	public void paintCurrent(Graphics g) {
		if (gameMode != -1) {
			paintPipes(g);
		} else {
			paintMenu(g);
		}
	}

	/**
	 * Mode -1 passes keys straight to RoomView's keyPressed; updateMenu reads the canvas key flags
	 * each tick instead.
	 */
	public void dispatchKey(int key) {
		if (gameMode != -1) {
			handlePipeKey(key);
		} else {
			super.keyPressed(key);
		}
	}

	// shooting gallery
	public PuzzleGameScreen(GameScreen newApp, short id, int mode, int extra1) {
		// velocityX starts at its cap of 100, held in cursorY, with accelX = indexY = 5 per tick;
		// cursorX 15 is the shake amplitude and connectCount 1 the shake step, paced by selectedX.
		gameMode = 1;
		indexY = 5;
		velocityX = 100;
		accelX = indexY;
		cursorY = 100;
		isBusy = false;
		ammo = 15;
		moveSpeed = 0;
		scrollStep = 0;
		counter = 0;
		firstRound = true;
		swingDir = 1;
		swingDirection = -1;
		wobbleY = 0;
		connectCount = 1;
		cursorX = 15;
		selectedX = 0;
		isClearing = false;
		bulletIndex = -1;
		thermX = 0;
		thermY = 0;
		maxScore = 0;
		scoreCount = 0;
		pointsPerHit = 5;
		animTick = 0;
		animDelay = 2;
		app = newApp;
		screenId = id;
		duration = 90 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;
		// backdropX, centerX, boardY and the thermometer position are offsets that moveBackdrops
		// and updateThermometer shift with the ledge speed.
		backdropX = ((Displayable) app).getWidth();
		centerX = ((Displayable) app).getWidth() / 2;
		boardY = ((Displayable) app).getWidth() / 2;
		// moveSpeed is the crosshair speed in pixels per tick and scrollStep the sway step.
		moveSpeed = 3;
		scrollStep = 2;
	}

	/**
	 * Builds six ledges, each with a barrel and a sliding target, ten bullet-hole slots and the
	 * instructions, then shows page 0.
	 */
	public final void initOcean() {

		super.resetScreen();

		((GameCanvas) app).loadProgress += 10;
		skyImage = GameAssets.loadImage("/ocean2/ptpWallTile.png");
		GameAssets.loadImage("/ocean2/ptpFloor.png");
		sparkImage = GameAssets.loadImage("/ocean2/ptpCrosshair.png");
		aimX = ((Displayable) app).getWidth() / 2;
		aimY = ((Displayable) app).getHeight() / 2;

		((GameCanvas) app).loadProgress += 10;
		// scrolling ledges
		counter = ((Displayable) app).getHeight() - super.bottomMargin - skyImage.getHeight();
		starImage = GameAssets.loadImage("/ocean2/ptpLedge.png");
		tileSlots = new int[6][2];
		for (int n = 0; n < 6; n++) {
			// Six ledges 74 pixels apart span 444 pixels, centred on the screen: at width 240 the
			// offset is (444 - 240) / 2 - 37 = 65, giving x = -65, 9, 83, 157, 231 and 305. x is
			// where each ledge picture meets its mirror, since they are drawn right- and
			// left-anchored there.
			tileSlots[n][0] = n * 74 - ((444 - ((Displayable) app).getWidth()) / 2 - 37);
			tileSlots[n][1] = counter;
		}

		((GameCanvas) app).loadProgress += 10;
		// barrels
		barrelImage = GameAssets.loadImage("/ocean2/ptpBarrel.png");
		pipeGrid = new int[6][2];
		for (int n = 0; n < 6; n++) {
			pipeGrid[n][0] = tileSlots[n][0];
			// Each barrel stands on its ledge with a 3-pixel overlap.
			pipeGrid[n][1] = tileSlots[n][1] - barrelImage.getHeight() + 3;
		}

		((GameCanvas) app).loadProgress += 10;
		// bullet holes
		bulletHoleImage = GameAssets.loadImage("/ocean2/ptpBullethole.png");
		bigBulletImage = GameAssets.loadImage("/ocean2/ptpBigBullet.png");

		flagGrid = new int[10][3];
		for (int x = 0; x < 10; x++) {
			flagGrid[x][0] = 0;
			// y 1000 keeps an unused hole slot below any screen up to 1000 pixels tall, so the
			// paint and move loops pass over it.
			flagGrid[x][1] = 1000;
			flagGrid[x][2] = 0;
		}

		targetIdle = GameAssets.loadImage("/ocean2/ptpTarget0.png");
		targetHit = GameAssets.loadImage("/ocean2/ptpTarget1.png");

		sparks = new int[6][5];
		for (int n = 0; n < 6; n++) {
			sparks[n][0] = tileSlots[n][0];

			// Targets start within about a sixth of the barrel height above or below the barrel's
			// middle.
			int offsetY = Math.abs(((GameCanvas) app).random.nextInt() % (barrelImage.getHeight() / 3)) - barrelImage.getHeight() / 6;
			sparks[n][1] = tileSlots[n][1] - barrelImage.getHeight() / 2 - offsetY;

			// The speed slot starts at 0, so the loop body runs at least once; with indexY 5 it
			// yields abs((r % 5) / 2) + 1, a speed of 1 to 3 pixels per tick that cannot be 0.
			while (sparks[n][4] == 0) {
				sparks[n][4] = Math.abs(((GameCanvas) app).random.nextInt() % indexY / 2) + indexY / 4;
			}

			sparks[n][2] = 0;
			sparks[n][3] = 0;
		}

		((GameCanvas) app).loadProgress += 10;
		// thermometer
		thermometerImage = GameAssets.loadImage("/ocean2/ptpThermometer.png");
		thermX = ((Displayable) app).getWidth() / 2 - thermometerImage.getWidth() / 2;
		thermY = ((Displayable) app).getHeight() / 4 * 2;
		((Displayable) app).getHeight();
		GameAssets.loadImage("/future2/crystalOn.png");

		waterImage = GameAssets.loadImage("/ocean2/ptpwaterImg.png");

		animSprite = new GameAssets(waterImage, waterImage.getWidth() / 8, waterImage.getHeight());

		GameAssets.loadImage("/ocean2/sharkMountain.png.png");

		GameAssets.loadImage("/ocean2/ptpPorthole.png");

		((GameCanvas) app).loadProgress += 10;
		super.instructions = new String[4];
		super.instructions[0] = "Use 2, 4, 6 and 8 to aim. Press 5 to fire";
		super.instructions[1] = "Hit all the rotating targets on the barrels to release the crystal";
		super.instructions[2] = "Remember, you only have 15 bullets!";
		super.instructions[3] = "Oh No!, you have no more bullets..";

		showInstructions(0);

	}

	public void startOcean() {
		if (gameMode != 1) {
			startMode();
		} else {
			initOcean();
		}
	}

	/**
	 * FIRE spends one bullet: the aim is tested against each barrel column and that barrel's
	 * target, and a hole goes into the next slot of a ten-slot ring, overwriting the oldest.
	 */
	protected final void handleOceanFire(int n) {
		isBusy = false;
		if (n == Canvas.FIRE && !isBusy) {
			isBusy = true;
			if (ammo > 0) {

				boolean shotMiss = false;
				boolean shotHit = false;

				for (int x = 0; x < 6; x++) {
					// The aim is over a barrel when within one barrel width of its x and below its
					// top.
					if (aimX > pipeGrid[x][0] - barrelImage.getWidth() && aimX < pipeGrid[x][0] + barrelImage.getWidth() && aimY > pipeGrid[x][1]) {
						shotMiss = true;

						int difx = sparks[x][0] - aimX;
						int dify = sparks[x][1] - aimY;

						int distanceSq = difx * difx + dify * dify;
						// The squared distance is compared with width × 2 + height / 2 of the
						// target picture: for a 20×20 target the limit is 50, so the aim must lie
						// within about 7 pixels of the target centre.
						if (distanceSq < targetIdle.getWidth() * 2 + targetIdle.getHeight() / 2) {
							shotMiss = false;
							shotHit = true;
							// A first hit flags the target and zeroes its speed, so it stays put
							// on its barrel while the ledge still carries it.
							if (sparks[x][2] == 0) {
								sparks[x][2] = 1;
								sparks[x][4] = 0;
							}
						}

					}
				}

				bulletIndex++;

				if (bulletIndex > 9) {
					bulletIndex = 0;
				}

				if (shotMiss) {
					flagGrid[bulletIndex][2] = -1;
					flagGrid[bulletIndex][0] = aimX;
					flagGrid[bulletIndex][1] = aimY;
				}
				if (shotMiss == false) {
					flagGrid[bulletIndex][2] = 1;
					flagGrid[bulletIndex][0] = aimX;
					flagGrid[bulletIndex][1] = aimY;
				}
				if (shotHit == false && shotMiss == false) {
					flagGrid[bulletIndex][2] = 0;
					flagGrid[bulletIndex][0] = aimX;
					flagGrid[bulletIndex][1] = aimY;
				}

				ammo--;
				// On the last bullet the shake stops and page 3 says the bullets are gone.
				if (ammo == 0) {
					isClearing = false;
					showInstructions(3);
					ammo = 0;
				}

			}
		}
	}

	public void handleOceanKey(int key) {
		if (gameMode != 1) {
			dispatchKey(key);
		} else {
			handleOceanFire(key);
		}
	}

	/**
	 * FIRE pages through instructions 1 and 2; dismissing the last page starts the screen shake by
	 * setting isClearing.
	 */
	public final void handleOceanKeyCodes(int n) {
		if (n == Canvas.FIRE) {

			switch (super.menuSelection) {
			case 0:
				showInstructions(1);
				break;
			case 1:
				this.showInstructions(2);
				break;
			default:
				popup = null;
				isClearing = true;
				break;
			}

		}

		super.handleBaseKey(n);
	}

	public void dispatchOceanKey(int key) {
		if (gameMode != 1) {
			handleKey(key);
		} else {
			handleOceanKeyCodes(key);
		}
	}

	/**
	 * Each tick moves the crosshair with the held keys, clamps it, adds the sway drift, then moves
	 * ledges, backdrops, thermometer and targets, recounts hits and steps the water animation.
	 */
	public final void updateOceanPhysics() {
		super.tickScreen();

		if (((GameCanvas) app).keyLeft == 1) {
			aimX -= moveSpeed;
		} else if (((GameCanvas) app).keyRight == 1) {
			aimX += moveSpeed;
		}
		if (((GameCanvas) app).keyUp == 1) {
			aimY -= moveSpeed;
		} else if (((GameCanvas) app).keyDown == 1) {
			aimY += moveSpeed;
		}

		// The crosshair stays between x 0 and the width, and between topMargin and two thirds of
		// the height.
		if (aimX < 0) {
			aimX = 0;
		}
		if (aimX > ((Displayable) app).getWidth()) {
			aimX = ((Displayable) app).getWidth();
		}
		if (aimY < super.topMargin) {
			aimY = super.topMargin;
		}
		if (aimY > (((Displayable) app).getHeight() / 3) * 2) {
			aimY = (((Displayable) app).getHeight() / 3) * 2;
		}

		// crosshair sway
		if (swingDir == 1) {
			selectedY += scrollStep;
			if (firstRound) {
				if (selectedY >= 15) {
					swingDir = -1;
					firstRound = false;
				}
			} else {
				if (selectedY >= 30) {
					swingDir = -1;
				}
			}
		} else if (swingDir == -1) {
			selectedY -= scrollStep;
			if (selectedY <= -30) {
				swingDir = 1;
			}
		}

		// Vertical sway: indexX swings between about -16 and 16, adding at most one pixel a tick
		// to aimY.
		if (swingDirection == 1) {
			indexX += scrollStep;
			if (indexX >= 15) {
				swingDirection = -1;
			}
		} else if (swingDirection == -1) {
			indexX -= scrollStep;
			if (indexX <= -15) {
				swingDirection = 1;
			}
		}

		aimX += (selectedY / 10);
		aimY += (indexX / 10);

		moveLedges();
		moveBackdrops();
		updateThermometer();
		moveTargets();
		countHitTargets();
		animTick++;

		// With animDelay 2 nextFrame fires when animTick reaches 3, so the water sprite advances
		// every third tick.
		if (animTick > animDelay) {

			animSprite.nextFrame();
			animTick = 0;
		}

	}

	public void updateOcean() {
		if (gameMode != 1) {
			updateScreen();
		} else {
			updateOceanPhysics();
		}
	}

	/**
	 * Draws wall holes, ledges and barrels, holes on barrels, targets, then the bullet icons,
	 * crosshair and banner; everything before the icons is shaken vertically by wobbleY while
	 * isClearing is set.
	 */
	public final void paintOcean(Graphics g) {

		// screen shake
		selectedX++;
		if (selectedX > 1) {
			wobbleY += connectCount;
			if (wobbleY > cursorX) {
				connectCount = -connectCount;
			}
			if (wobbleY < -cursorX) {
				connectCount = -connectCount;
			}
			selectedX = 0;
		}
		if (isClearing) {
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
			g.translate(0, wobbleY);
		}
		// Wall holes, kind 0, are drawn before the ledges and barrels so those cover them; barrel
		// and target holes come after.
		for (int n = 0; n < 10; n++) {
			if (flagGrid[n][1] < ((Displayable) app).getHeight() && flagGrid[n][2] == 0) {
				g.drawImage(bulletHoleImage, flagGrid[n][0], flagGrid[n][1], Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// ledges and barrels
		for (int n = 0; n < 6; n++) {
			// Each ledge and barrel is drawn right-anchored and then mirrored left-anchored at the
			// same x, forming a symmetric shape centred there.
			g.drawImage(starImage, tileSlots[n][0], tileSlots[n][1], Graphics.TOP | Graphics.RIGHT);
			g.drawRegion(starImage, 0, 0, starImage.getWidth(), starImage.getHeight(), Sprite.TRANS_MIRROR, tileSlots[n][0], tileSlots[n][1], Graphics.TOP | Graphics.LEFT);

			g.drawImage(barrelImage, pipeGrid[n][0], pipeGrid[n][1], Graphics.TOP | Graphics.RIGHT);
			g.drawRegion(barrelImage, 0, 0, barrelImage.getWidth(), barrelImage.getHeight(), Sprite.TRANS_MIRROR, pipeGrid[n][0], pipeGrid[n][1], Graphics.TOP | Graphics.LEFT);
		}

		for (int n = 0; n < 10; n++) {
			if (flagGrid[n][1] < ((Displayable) app).getHeight() && flagGrid[n][2] != 0) {
				g.drawImage(bulletHoleImage, flagGrid[n][0], flagGrid[n][1], Graphics.VCENTER | Graphics.HCENTER);
			}

		}

		for (int n = 0; n < 6; n++) {
			// Targets are clipped to their barrel, one barrel width either side of its x, so a
			// target sliding off the barrel vanishes.
			g.setClip(pipeGrid[n][0] - barrelImage.getWidth(), pipeGrid[n][1], barrelImage.getWidth() * 2, barrelImage.getHeight());
			if (sparks[n][2] == 0) {
				g.drawImage(targetIdle, sparks[n][0], sparks[n][1], Graphics.VCENTER | Graphics.HCENTER);
			} else {
				g.drawImage(targetHit, sparks[n][0], sparks[n][1], Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
		}

		if (isClearing) {
			g.translate(0, -wobbleY);
		}
		g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
		drawIcons(g, ammo, bigBulletImage);

		g.drawImage(sparkImage, aimX, aimY, Graphics.VCENTER | Graphics.HCENTER);

		if (won) {
			drawWinBanner(g, true);
		}

		super.paint(g);
	}

	public void paintOceanMode(Graphics g) {

		if (gameMode != 1) {
			paintCurrent(g);
		} else {
			paintOcean(g);
		}

	}

	public final void drawOceanBackground(Graphics graphics) {
		graphics.setColor(35, 23, 17);
		graphics.fillRect(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
		super.drawBase(graphics);
	}

	public void paintOceanDispatch(Graphics graphics) {
		if (gameMode != 1) {
			paintScreen(graphics);
		} else {
			drawOceanBackground(graphics);
		}
	}

	/**
	 * maxScore is pointsPerHit, 5, per hit target, from 0 to 30; updateThermometer climbs toward
	 * it.
	 */
	public void countHitTargets() {
		int value = 0;
		for (int n = 0; n < 6; n++) {
			if (sparks[n][2] > 0) {
				value++;
			}
		}
		maxScore = pointsPerHit * value;
	}

	/**
	 * velocityX accelerates by accelX per tick within ±cursorY, and all ledge items move velocityX
	 * / 25 pixels a tick, at most 4. The first ledge flips the acceleration: at width 240 it turns
	 * right below -204 + 50 = -154 and left above 74 - 50 = 24, so the row swings back and forth.
	 */
	public void moveLedges() {
		velocityX += accelX;
		if (velocityX > cursorY) {
			velocityX = cursorY;
		}
		if (velocityX < -cursorY) {
			velocityX = -cursorY;
		}

		for (int n = 0; n < 6; n++) {
			tileSlots[n][0] += velocityX / 25;
			pipeGrid[n][0] = tileSlots[n][0];
			sparks[n][0] += velocityX / 25;
		}

		if (tileSlots[0][0] < -(444 - ((Displayable) app).getWidth()) + cursorY / 2) {
			accelX = indexY;
		}
		if (tileSlots[0][0] > 74 - cursorY / 2) {
			accelX = -indexY;
		}
		// Holes on barrels and targets move with the ledges; wall holes move at half that rate,
		// like the wall.
		for (int n = 0; n < 10; n++) {
			if (flagGrid[n][1] < ((Displayable) app).getHeight() && flagGrid[n][2] != 0) {
				flagGrid[n][0] += velocityX / 25;
			}
			if (flagGrid[n][1] < ((Displayable) app).getHeight() && flagGrid[n][2] == 0) {
				flagGrid[n][0] += velocityX / 50;
			}

		}
	}

	/**
	 * Shifts the backdrop offsets at half the ledge speed, backdropX and boardX the opposite way
	 * to boardY and thermX.
	 */
	public void moveBackdrops() {
		backdropX -= (velocityX / 50);
		boardY += (velocityX / 50);
		thermX += (velocityX / 50);

		boardX -= (velocityX / 50);

	}

	/**
	 * scoreCount rises one per tick toward maxScore, moving thermY up a pixel each time; reaching
	 * 6 × pointsPerHit = 30, all six targets, wins.
	 */
	public void updateThermometer() {
		centerX += (velocityX / 100);
		if (scoreCount < maxScore) {
			scoreCount++;
			thermY--;
			if (scoreCount == 6 * pointsPerHit) {
				won = true;
			}

		}
	}

	/**
	 * Targets slide left by their speed; one that gets more than three barrel widths from its
	 * barrel's x jumps to the other side, just past the barrel and one target width, so it crosses
	 * the barrel again.
	 */
	public void moveTargets() {

		for (int n = 0; n < 6; n++) {
			sparks[n][0] = sparks[n][0] - sparks[n][4];

			if (sparks[n][0] < pipeGrid[n][0] - barrelImage.getWidth() * 3) {
				sparks[n][0] = pipeGrid[n][0] + barrelImage.getWidth() + targetIdle.getWidth();
			}
			if (sparks[n][0] > pipeGrid[n][0] + barrelImage.getWidth() * 3) {
				sparks[n][0] = pipeGrid[n][0] - barrelImage.getWidth() - targetIdle.getWidth();
			}
		}
	}

	// pairs
	public PuzzleGameScreen(GameScreen newApp, short id, int mode, int extra1, int extra2) {
		gameMode = 2;

		isBusy = false;
		isClearing = false;
		nextTickTime = 0L;
		firstRound = false;
		explosions = null;
		tileImages = null;
		waterImage = null;
		topImage = null;
		thermometerImage = null;
		starImage = null;
		bigBulletImage = null;
		animSprite = null;
		// highlight colours per tile kind
		slotDone = new int[] { 0x231da7, 0xae011f, 0x1a7b01, 0xe1ca24, 0x5401c1 };

		app = newApp;
		screenId = id;
		duration = 90 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;

	}

	/**
	 * Deals the 25 tiles, loads the pictures, lays out the board and shows the instructions.
	 */
	public final void initPairs() {

		super.resetScreen();

		tileKinds = new byte[5][5];
		revealed = new boolean[5][5];
		flipPositions = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };

		((GameCanvas) app).loadProgress += 10;

		nextTickTime = 0L;
		isBusy = false;
		isClearing = false;
		explosions = new GameAssets[5];
		((GameCanvas) app).loadProgress += 10;

		for (int n = 0; n < explosions.length; n++) {
			explosions[n] = new GameAssets(0);
		}

		for (int n = 0; n < revealed.length; n++) {
			revealed[n][4] = false;
			revealed[n][3] = false;
			revealed[n][2] = false;
			revealed[n][1] = false;
			revealed[n][0] = false;
		}

		// Tile quotas by kind are 4, 4, 6, 6 and 5, totalling the 25 cells; with group sizes 2, 2,
		// 3, 3 and 5 this makes two groups each of kinds 0 to 3 and one group of kind 4.
		pieceCounts = new byte[] { 4, 4, 6, 6, 5 };

		pickedTiles = new byte[5][3];

		((GameCanvas) app).loadProgress += 10;
		((GameCanvas) app).loadStage = 200;

		for (int x = 0; x < tileKinds[0].length; x++) {
			int value;
			for (int y = 0; y < tileKinds.length; y++) {
				// Draws a random kind; when its quota is spent y is stepped back so the same cell
				// is drawn again. The loop ends because the quotas add up exactly to the cell
				// count.
				value = Math.abs(((GameCanvas) app).random.nextInt() % pieceCounts.length);
				if (pieceCounts[value] != 0) {
					tileKinds[y][x] = (byte) value;
					pieceCounts[value]--;
				} else {
					y--;
				}
			}
		}

		((GameCanvas) app).loadProgress += 10;

		pieceCounts = null;

		((GameCanvas) app).loadStage = 260;
		tileImages = new Image[5];
		for (int n = 0; n < tileImages.length; n++) {
			tileImages[n] = GameAssets.loadImage("/aztec2/pairsTile" + n + ".png");

		}
		((GameCanvas) app).loadProgress += 10;

		waterImage = GameAssets.loadImage("/aztec2/pairsUnknownTile.png");
		topImage = GameAssets.loadImage("/aztec2/aztec2Background.png");
		thermometerImage = GameAssets.loadImage("/aztec2/pairsAnim.png");
		starImage = GameAssets.loadImage("/aztec2/pairsStar.png");
		((GameCanvas) app).loadProgress += 10;

		bigBulletImage = GameAssets.loadImage("/aztec2/fernleft1.png");
		GameAssets.loadImage("/aztec2/pairsRockHead.png");

		// Six-frame flip animation: frames 0 to 2 turn a tile up, and frame 3 onward turn it back.
		animSprite = new GameAssets(thermometerImage, thermometerImage.getWidth() / 6, thermometerImage.getHeight());
		animSprite.offset_REF_PIXEL2 = -animSprite.posX >> 1;
		((GameCanvas) app).loadStage = 360;

		((GameCanvas) app).loadProgress += 10;
		layoutPairs();

		((GameCanvas) app).loadProgress += 10;

		this.setPairsInstructions();

	}

	public void updatePairs() {
		if (gameMode != 2) {
			startOcean();
		} else {
			initPairs();
		}
	}

	/**
	 * The cell is a sixth of the width, the left margin half a cell and the top margin one cell:
	 * at width 240 that is 40, 20 and 40, so the five cells end 20 pixels from the right edge. The
	 * byte casts hold only while width / 6 is at most 127.
	 */
	public void layoutPairs() {
		indexDir = (byte) (((Displayable) app).getWidth() / 6);
		panelWidth = (byte) (indexDir >> 1);
		boardTop = indexDir;
	}

	/**
	 * Ends a turn. After a mismatch, with firstRound false, it starts the flip-back at frame 3
	 * over every picked tile; matchPairs sets firstRound first, so a completed group skips it. The
	 * pick list and mismatch countdown are then cleared.
	 */
	public void reset() {
		if (!firstRound) {
			isClearing = true;
			isBusy = false;
			nextTickTime = System.currentTimeMillis() + 80L;
			animSprite.setFrame(3);

			for (int n = 0; n < swipeDir; n++) {
				flipPositions[n][0] = pickedTiles[n][0];
				flipPositions[n][1] = pickedTiles[n][1];
			}
		}

		firstRound = false;

		swipeDir = 0;
		for (int n = 0; n < pickedTiles.length; n++) {
			pickedTiles[n][0] = 0;
			pickedTiles[n][1] = 0;
			pickedTiles[n][2] = 0;

		}
		resultState = 0;
	}

	/**
	 * Input is ignored while a mismatch waits or a flip or flip-back runs. phase is the column and
	 * cursorRow the row; both stop at the board edges instead of wrapping.
	 */
	protected final void handlePairsKey(int key) {

		if (resultState > 0 || isClearing || isBusy) {
			return;
		}

		if (key == Canvas.FIRE) {
			pickTile(phase, cursorRow);
		} else if (key == Canvas.UP) {
			cursorRow--;
			if (cursorRow == -1) {
				cursorRow = 0;
			}
		} else if (key == Canvas.DOWN) {
			cursorRow++;
			if (cursorRow == tileKinds[0].length) {
				cursorRow--;
			}
		} else if (key == Canvas.RIGHT) {
			phase++;
			if (phase == tileKinds.length) {
				phase--;
			}
		} else if (key == Canvas.LEFT) {
			phase--;
			if (phase == -1) {
				phase = 0;
			}
		}

	}

	public void dispatchPairsKey(int n) {
		if (gameMode != 2) {
			handleOceanKey(n);
		} else {
			handlePairsKey(n);
		}
	}

	/**
	 * Plays the flip to frame 2 at 80 ms per frame and then frees the flip slots; the flip-back
	 * works the same way. Particles run only when no flip is showing, and the mismatch countdown
	 * in resultState calls reset when it reaches 0, turning the wrong tiles back.
	 */
	public final void updatePairsTimers() {
		super.tickScreen();

		if (isBusy) {
			// The first flip frame waits 120 ms, set by pickTile; later frames wait 80 ms.
			if (animSprite.currentFrame < 2) {
				if (System.currentTimeMillis() > nextTickTime) {

					animSprite.nextFrame();
					nextTickTime = System.currentTimeMillis() + 80L;

				}
			} else if (animSprite.currentFrame == 2) {
				if (System.currentTimeMillis() > nextTickTime) {
					animSprite.setFrame(0);
					isBusy = false;
					for (int n = 0; n < flipPositions.length; n++) {
						flipPositions[n][0] = -1;
						flipPositions[n][1] = -1;
					}
				}
			}
			return;
		}

		// Flip-back runs from frame 3 up to frameNum at 80 ms each.
		if (isClearing) {
			if (animSprite.currentFrame < animSprite.frameNum) {
				if (System.currentTimeMillis() > nextTickTime) {

					animSprite.nextFrame();
					nextTickTime = System.currentTimeMillis() + 80L;

				}
			} else if (animSprite.currentFrame == animSprite.frameNum) {
				if (System.currentTimeMillis() > nextTickTime) {
					animSprite.setFrame(0);
					isClearing = false;
					for (int n = 0; n < flipPositions.length; n++) {
						flipPositions[n][0] = -1;
						flipPositions[n][1] = -1;
					}
				}
			}
			return;
		}

		if (!isBusy) {
			for (int n = 0; n < explosions.length; n++) {
				explosions[n].updateParticles();
			}
		}

		if (lockState == 1 && won) {
			return;
		}

		if (resultState != 0) {
			resultState--;
			if (resultState == 0) {
				reset();
			}
			return;
		}

	}

	public void updatePairsDispatch() {
		if (gameMode != 2) {
			updateOcean();
		} else {
			updatePairsTimers();
		}
	}

	/**
	 * Builds 'k of n' from the pick count and the group size of the first pick's kind, for example
	 * '2 of 3' for a second kind-2 tile.
	 */
	public void updatePairsLabel(int n) {
		statusText = "" + swipeDir + " of ";
		switch (n) {
		case 0:
		case 1:
			statusText += 2;
			break;
		case 2:
		case 3:
			statusText += 3;
			break;
		case 4:
			statusText += 5;
			break;
		}
	}

	/**
	 * Ignores tiles already matched or already picked this turn. Otherwise the tile joins the pick
	 * list and a flip starts on it in flip slot 0. A kind differing from the first pick starts the
	 * mismatch countdown, unitSize >> 2 ticks (5 at unitSize 20); a full group goes to matchPairs.
	 */
	public void pickTile(byte x, byte y) {
		if (revealed[x][y]) {
			return;
		}
		for (int n = 0; n < swipeDir; n++) {
			if (pickedTiles[n][0] == x && pickedTiles[n][1] == y) {
				return;
			}
		}

		pickedTiles[swipeDir][0] = x;
		pickedTiles[swipeDir][1] = y;
		pickedTiles[swipeDir][2] = tileKinds[x][y];

		swipeDir++;

		isBusy = true;
		nextTickTime = System.currentTimeMillis() + 120L;

		flipPositions[0][0] = pickedTiles[swipeDir - 1][0];
		flipPositions[0][1] = pickedTiles[swipeDir - 1][1];

		updatePairsLabel(pickedTiles[0][2]);

		if (swipeDir > 1) {
			byte type = pickedTiles[0][2];

			for (int n = 0; n < swipeDir; n++) {
				if (type != pickedTiles[n][2]) {
					resultState = (byte) (((GameCanvas) app).unitSize >> 2);
					return;
				}
			}

			// kinds 0,1 need 2 tiles, kinds 2,3 need 3, kind 4 needs 5
			if (type == 0 || type == 1) {
				if (swipeDir == 2) {
					matchPairs();
				}
			} else if (type == 2 || type == 3) {
				if (swipeDir == 3) {
					matchPairs();
				}
			} else if (type == 4) {
				if (swipeDir == 5) {
					matchPairs();
				}
			}
		}

	}

	/**
	 * Locks the picked tiles face up, fires a particle burst centred on each (margin + index ×
	 * cell + half a cell), ends the turn without flip-back, and declares the win once no cell is
	 * still hidden.
	 */
	public void matchPairs() {
		for (int n = 0; n < swipeDir; n++) {
			revealed[pickedTiles[n][0]][pickedTiles[n][1]] = true;

			if (!explosions[n].emitParticles(
					panelWidth + (pickedTiles[n][0] * indexDir + (indexDir >> 1)),
					boardTop + (pickedTiles[n][1] * indexDir + (indexDir >> 1)),
					30, 240, starImage)) {
				System.out.println("<Pairs> Problem creating explosion");
			}
		}

		firstRound = true;
		reset();

		for (int x = 0; x < tileKinds.length; x++) {
			for (int y = 0; y < tileKinds.length; y++) {
				if (!revealed[y][x]) {
					return;
				}
			}
		}
		won = true;
	}

	/**
	 * Draws the tiled background, ferns at a quarter and three quarters of the height on both
	 * sides, the board, the picked tiles, flips, particles, the status text and a three-pixel
	 * cursor frame.
	 */
	public final void paintPairs(Graphics g) {
		for (int x = 0; x < ((Displayable) app).getHeight(); x += topImage.getHeight()) {
			for (int y = 0; y < ((Displayable) app).getWidth(); y += topImage.getWidth()) {
				g.drawImage(topImage, y, x, 0);
			}
		}

		g.drawImage(bigBulletImage, 0, ((Displayable) app).getHeight() / 4 * 1, Graphics.VCENTER | Graphics.LEFT);
		g.drawRegion(bigBulletImage, 0, 0, bigBulletImage.getWidth(), bigBulletImage.getHeight(), Sprite.TRANS_MIRROR, ((Displayable) app).getWidth(), ((Displayable) app).getHeight() / 4 * 1, Graphics.VCENTER | Graphics.RIGHT);

		g.drawImage(bigBulletImage, 0, ((Displayable) app).getHeight() / 4 * 3, Graphics.VCENTER | Graphics.LEFT);
		g.drawRegion(bigBulletImage, 0, 0, bigBulletImage.getWidth(), bigBulletImage.getHeight(), Sprite.TRANS_MIRROR, ((Displayable) app).getWidth(), ((Displayable) app).getHeight() / 4 * 3, Graphics.VCENTER | Graphics.RIGHT);

		for (int x = 0; x < tileKinds[0].length; x++) {
			for (int y = 0; y < tileKinds[0].length; y++) {
				if (revealed[y][x]) {
					// Cells under a flip animation are left out so the animation shows alone
					// there.
					if (!isTileFlying((byte) y, (byte) x)) {
						g.drawImage(tileImages[tileKinds[y][x]], panelWidth + y * indexDir, boardTop + x * indexDir, 0);
					}
				} else {
					if (!isTileFlying((byte) y, (byte) x)) {
						g.drawImage(waterImage, panelWidth + y * indexDir, boardTop + x * indexDir, 0);
					}
				}
			}
		}
		g.setColor(0xffffff);

		for (int n = 0; n < swipeDir; n++) {
			if (!isTileFlying(pickedTiles[n][0], pickedTiles[n][1])) {
				g.drawImage(tileImages[pickedTiles[n][2]], panelWidth + pickedTiles[n][0] * indexDir, boardTop + pickedTiles[n][1] * indexDir, 0);
			}
		}

		for (int n = 0; n < flipPositions.length; n++) {
			if (flipPositions[n][0] != -1) {
				animSprite.imageWidth = flipPositions[n][0] * indexDir + panelWidth;
				animSprite.direction = flipPositions[n][1] * indexDir + panelWidth;

				animSprite.paintDefault(g);

			}
		}

		if (!isBusy) {
			for (int n = 0; n < explosions.length; n++) {
				explosions[n].paint(g);
			}
		}

		if (swipeDir == 0) {
			if (popup == null) {
				((GameCanvas) app).assets.drawText("Select a tile", g, (((Displayable) app).getWidth() >> 1) - (((GameCanvas) app).assets.measureWidth("Select a tile") >> 1), ((GameCanvas) app).assets.getLineHeight() + indexDir * 6);
			}
		} else {
			((GameCanvas) app).assets.drawText(statusText, g, (((Displayable) app).getWidth() >> 1) - (((GameCanvas) app).assets.measureWidth(statusText) >> 1), ((GameCanvas) app).assets.getLineHeight() + indexDir * 6);
		}

		// The cursor is red with no pick and otherwise takes the first pick's kind colour from
		// slotDone.
		if (swipeDir == 0) {
			g.setColor(0xff0000);
		} else {
			g.setColor(slotDone[pickedTiles[0][2]]);
		}

		for (int n = 0; n < 3; n++) {
			g.drawRect(panelWidth + phase * indexDir - n, boardTop + cursorRow * indexDir - n, indexDir + n * 2, indexDir + n * 2);
		}

		if (won) {
			drawWinBanner(g, true);
		}

		super.paint(g);
	}

	public void paintPairsDispatch(Graphics g) {
		if (gameMode != 2) {
			paintOceanMode(g);
		} else {
			paintPairs(g);
		}
	}

	// true while the tile at x,y is covered by a flip animation
	public boolean isTileFlying(byte x, byte y) {
		// Negative coordinates match nothing, so the -1 marks of free slots are not reported.
		if (x < 0 || y < 0) {
			return false;
		}
		for (int n = 0; n < flipPositions.length; n++) {
			if (flipPositions[n][0] == x && flipPositions[n][1] == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * RoomView sees the key before the FIRE paging here, the reverse of the pipe puzzle's order.
	 */
	public final void handlePairsKeyCodes(int n) {
		super.handleBaseKey(n);

		if (n == Canvas.FIRE) {

			switch (super.menuSelection) {
			case 0:
				showInstructions(1);
				return;
			case 1:
				this.showInstructions(2);
				return;
			default:
				popup = null;
				break;
			}
		}

	}

	public void dispatchPairsKeyCodes(int n) {
		if (gameMode != 2) {
			dispatchOceanKey(n);
		} else {
			handlePairsKeyCodes(n);
		}
	}

	public void setPairsInstructions() {
		super.instructions = new String[3];
		super.instructions[0] = "Use left/right/up/down to select tiles, and fire to select.";
		super.instructions[1] = "Match up groups of tiles by using their colour and numbers.";
		super.instructions[2] = "Tile numbers show how many in a row are needed to save them.";
		showInstructions(0);
	}

	public void paintPairsOrBase(Graphics g) {
		if (gameMode != 2) {
			paintOceanDispatch(g);
		} else {
			super.drawBase(g);
		}
	}

	// fish feeding
	public PuzzleGameScreen(GameScreen newApp, short id, int mode, int extra1, int extra2, int extra3) {
		// Mode 3 sets itself up in the constructor through initShark; its reset branch later only
		// calls RoomView's resetScreen.
		gameMode = 3;
		cloudX = 0;
		nextTickTime = 0L;
		app = newApp;
		screenId = id;
		stateFlag = 1;
		((GameCanvas) app).clearBackground = false;
		duration = 80 * ((GameCanvas) app).unitSize;
		timer = duration;
		pauseTicks = (byte) (((GameCanvas) app).unitSize >> 1);
		initShark();
	}

	/**
	 * Resets the static fish-game state, loads the pictures, builds the sprites and sets the
	 * patrol limits for the dolphin. speedLevel, speedTimer, waveTick, mouthOpen, tailDirUp,
	 * blinkToggle and the animation times are not set here, so they keep values from any earlier
	 * instance.
	 */
	public boolean initShark() {
		fallingFish = new short[12][4];
		fishActive = new boolean[12];
		((GameCanvas) app).loadProgress += 10;
		if (fallingFish == null || fishActive == null) {
			return false;
		}
		((GameCanvas) app).loadProgress += 10;
		sharkWaterImage = GameAssets.loadImage("/ocean2/sharkWater.png");
		((GameCanvas) app).loadProgress += 10;
		sharkHeadImage = GameAssets.loadImage("/ocean2/sharkSharkHead.png");
		sharkBodyImage = GameAssets.loadImage("/ocean2/sharkSharkBody.png");
		sharkTailImage = GameAssets.loadImage("/ocean2/sharkSharkTail.png");
		pufferImage = GameAssets.loadImage("/ocean2/sharkPufferfish.png");
		dolphinImage = GameAssets.loadImage("/ocean2/sharkDolphin.png");
		fishFeedImage = GameAssets.loadImage("/ocean2/sharkFishFeed.png");
		((GameCanvas) app).loadProgress += 10;
		pipeImage = GameAssets.loadImage("/ocean2/sharkPipe.png");
		GameAssets.loadImage("/ocean2/sharkPipeEnd.png");
		pipeWaterImage = GameAssets.loadImage("/ocean2/sharkPipeWater.png");
		crystalImage = GameAssets.loadImage("/ocean2/sharkCrystal.png");
		GameAssets.loadImage("/ocean2/sharkBgTop.png");
		GameAssets.loadImage("/ocean2/sharkBgBottom.png");
		GameAssets.loadImage("/ocean2/sharkMountain.png");
		sharkBarrelImage = GameAssets.loadImage("/ocean2/sharkBarrel.png");
		sharkPostImage = GameAssets.loadImage("/ocean2/sharkPost.png");
		((GameCanvas) app).loadProgress += 10;
		explosionImage = GameAssets.loadImage("/ocean2/sharkExplosion.png");
		splashImage = GameAssets.loadImage("/ocean2/sharkSplash.png");
		rockFloorImage = GameAssets.loadImage("/ocean2/sharkRockFloor.png");
		rockEndImage = GameAssets.loadImage("/ocean2/sharkRockEnd.png");
		rockBottomRightImage = GameAssets.loadImage("/ocean2/sharkRockBottomRight.png");
		rockUpImage = GameAssets.loadImage("/ocean2/sharkRockUp.png");
		wheelHolderImage = GameAssets.loadImage("/ocean2/sharkWheelHolder.png");
		seaweedImage = GameAssets.loadImage("/ocean2/sharkSeaweed.png");
		wheelImage = GameAssets.loadImage("/ocean2/sharkWheel.png");
		cloudImage = GameAssets.loadImage("/ocean2/sharkCloud.png");
		((GameCanvas) app).loadProgress += 10;
		poleImage = GameAssets.loadImage("/ocean2/sharkPole.png");
		stage = 0;
		fillLevel = 0;
		moveStep = 1;
		// fixed point with 10 fractional bits
		pixelScale = (((Displayable) app).getWidth() << 10) / 225;
		spawnCooldown = 10;

		recalcWaterLevel();
		((GameCanvas) app).loadProgress += 10;
		bgScrollX = 0;
		shotsLeft = 6;
		splashX = -10;
		hitX = -15;
		hitY = 0;
		splashTimer = 0;
		hitTimer = 0;
		isTransitioning = false;
		transitionProgress = 0;
		transitionTarget = 0;

		headSprite = new GameAssets(sharkHeadImage,
				sharkHeadImage.getWidth() / 5, sharkHeadImage.getHeight());
		headSprite.imageWidth = ((Displayable) app).getWidth() >> 1;
		headSprite.direction = waterLevelY;
		headSprite.offset_REF_PIXEL = (sharkBodyImage.getWidth() >> 1) + headSprite.frameWidth;
		headSprite.offset_REF_PIXEL2 = headSprite.heightPx >> 1;
		((GameCanvas) app).loadProgress += 10;
		tailSprite = new GameAssets(sharkTailImage,
				sharkTailImage.getWidth() >> 2, sharkTailImage.getHeight());
		tailSprite.imageWidth = ((Displayable) app).getWidth() >> 1;
		tailSprite.direction = waterLevelY;
		tailSprite.offset_REF_PIXEL = -(sharkBodyImage.getWidth() >> 1);
		tailSprite.offset_REF_PIXEL2 = tailSprite.heightPx >> 1;

		dolphinSprite = new GameAssets(dolphinImage,
				dolphinImage.getWidth() / 5, dolphinImage.getHeight());
		dolphinSprite.imageWidth = ((Displayable) app).getWidth() >> 1;
		dolphinSprite.direction = waterLevelY;
		dolphinSprite.offset_REF_PIXEL = dolphinSprite.frameWidth >> 1;
		dolphinSprite.offset_REF_PIXEL2 = dolphinSprite.heightPx >> 1;

		pufferSprite = new GameAssets(pufferImage,
				pufferImage.getWidth() / 6, pufferImage.getHeight());
		pufferSprite.imageWidth = ((Displayable) app).getWidth() >> 1;
		pufferSprite.direction = waterLevelY;
		pufferSprite.offset_REF_PIXEL = pufferSprite.frameWidth >> 1;
		pufferSprite.offset_REF_PIXEL2 = pufferSprite.heightPx >> 1;

		((GameCanvas) app).loadProgress += 10;
		// stage was just set to 0, so the dolphin starts as the active swimmer.
		if (stage == 0) {
			activeSwimmer = dolphinSprite;
		} else if (stage == 1) {
			activeSwimmer = headSprite;
		} else if (stage == 2) {
			activeSwimmer = pufferSprite;
		}

		feedSprite = new GameAssets(fishFeedImage,
				fishFeedImage.getWidth() / 3, fishFeedImage.getHeight());
		feedSprite.offset_REF_PIXEL = feedSprite.frameWidth >> 1;
		feedSprite.offset_REF_PIXEL2 = feedSprite.heightPx >> 1;

		// Seaweed
		seaweedSprite = new GameAssets(seaweedImage,
				seaweedImage.getWidth() / 6, seaweedImage.getHeight());
		seaweedSprite.imageWidth = wheelHolderImage.getWidth() + rockBottomRightImage.getWidth();
		seaweedSprite.direction = waterLevelY + waterDepth + rockFloorImage.getHeight();
		seaweedSprite.offset_REF_PIXEL2 = seaweedImage.getHeight();

		wheelSprite = new GameAssets(wheelImage,
				wheelImage.getWidth() / 3, wheelImage.getHeight());
		wheelSprite.imageWidth = wheelHolderImage.getWidth() >> 1;
		wheelSprite.direction = waterLevelY + (wheelHolderImage.getHeight() >> 1);
		wheelSprite.offset_REF_PIXEL = wheelSprite.frameWidth >> 1;
		wheelSprite.offset_REF_PIXEL2 = wheelImage.getHeight() >> 1;

		((GameCanvas) app).loadProgress += 10;
		pipeWaterSprite = new GameAssets(pipeWaterImage,
				pipeWaterImage.getWidth() / 11, pipeWaterImage.getHeight());
		pipeWaterSprite.offset_REF_PIXEL = pipeWaterSprite.frameWidth;
		pipeWaterSprite.offset_REF_PIXEL2 = pipeWaterSprite.posX >> 1;

		movingRight = true;
		// The swimmer's centre patrols between leftLimit, past the wheel holder and half the rock,
		// and rightLimit, half a frame in from the right edge.
		leftLimit = wheelHolderImage.getWidth() + (rockBottomRightImage.getWidth() >> 1) + (activeSwimmer.frameWidth >> 1);
		rightLimit = ((Displayable) app).getWidth() - (activeSwimmer.frameWidth >> 1);

		setSharkInstructions();
		return true;
	}

	/**
	 * One tick of the fish game: slides swimmers during a stage change, updates the pressure from
	 * FIRE, launches and moves fish, scores landings, checks stage and win thresholds, moves the
	 * swimmer, and steps the animations and background scroll.
	 */
	public final void updateShark() {
		super.tickScreen();
		// During a stage change the new swimmer slides in from the right at 3 pixels a tick while
		// the old one moves right, until the new one passes transitionTarget; nothing else updates
		// meanwhile.
		if (isTransitioning) {
			activeSwimmer.imageWidth -= 3;
			previousSwimmer.imageWidth += 3;
			transitionProgress++;
			if (activeSwimmer.imageWidth < transitionTarget) {
				isTransitioning = false;
			}
			return;
		}
		if (won) {
			return;
		}
		// Holding FIRE raises speedLevel by one per tick; released, it falls by one every fourth
		// tick, within 0 to 8.
		if (((GameCanvas) app).keyFire == 1) {
			speedLevel++;
		} else {
			speedTimer++;
			if (speedTimer > 3) {
				speedTimer = 0;
				speedLevel--;
				if (speedLevel < 0) {
					speedLevel = 0;
				}
			}
		}
		if (speedLevel > 8) {
			speedLevel = 8;
		}

		if (spawnCooldown == 0) {
			// The cooldown is (8 - speedLevel) >> 2, since minus binds tighter than shift: a fish
			// launches every third tick at pressure 0, every second at 1 to 4 and every tick at 5
			// to 8. It takes the first free of twelve slots with vx = pressure + 1 and vy = -10 -
			// pressure plus -1, 0 or 1; with all slots busy none launches.
			spawnCooldown = 8 - speedLevel >> 2;
			int idx = -1;
			for (int i = 0; i < fishActive.length; i++) {
				if (!fishActive[i]) {
					idx = i;
					break;
				}
			}
			if (idx != -1) {
				fallingFish[idx][0] = (short) (wheelSprite.frameWidth >> 1);
				fallingFish[idx][1] = (short) (waterLevelY + (wheelSprite.posX >> 3));
				fallingFish[idx][2] = (short) (speedLevel + 1);
				fallingFish[idx][3] = (short) (-10 - speedLevel + ((GameCanvas) app).random.nextInt() % 2);
				fishActive[idx] = true;
			}
		} else if (spawnCooldown > 0) {
			spawnCooldown--;
		}
		// fillPercent is taken before this tick's landings, so the win test below sees the
		// previous tick's level.
		fillPercent = (byte) (fillLevel * 100 / 225);
		int wheelTop = activeSwimmer.direction - (activeSwimmer.posX >> 1) - 2;
		// update each falling fish
		for (int i = 0; i < fallingFish.length; i++) {
			if (!fishActive[i]) continue;

			// Gravity adds 2 to vy before each move: from vy -10 a fish climbs 8, 6, 4, 2 and 0
			// pixels, 20 in all, then falls.
			fallingFish[i][3] += 2;
			fallingFish[i][0] += fallingFish[i][2];
			fallingFish[i][1] += fallingFish[i][3];

			// A fish lands once it is below both waterLevelY and wheelTop.
			if (fallingFish[i][1] > waterLevelY && fallingFish[i][1] > wheelTop) {
				fishActive[i] = false;
				boolean hit = false;
				if (stage == 1) {
					int mouthLeft = headSprite.imageWidth
							+ (sharkBodyImage.getWidth() >> 1);

					int mouthRight = headSprite.frameWidth
							+ sharkBodyImage.getWidth();
					if (fallingFish[i][0] > mouthLeft - mouthRight && fallingFish[i][0] < mouthLeft) {
						hit = true;
					}

				} else if (stage == 2) {
					// the puffer is drawn mirrored, so test against its mirrored X
					int wobbleX = rightLimit - (activeSwimmer.imageWidth
							- leftLimit);
					int trueLeft = wobbleX + (activeSwimmer.frameWidth >> 1);

					int trueRight = wobbleX - (activeSwimmer.frameWidth >> 1);

					if (trueLeft > fallingFish[i][0] && trueRight < fallingFish[i][0]) {
						hit = true;
					}
				}

				// Without a stage-specific hit the fish still scores when it lands within half a
				// frame of the swimmer's x. A miss costs a fill unit only every seventh time:
				// shotsLeft counts 6 down to 0, and the next miss drops fillLevel and refills
				// shotsLeft to 6.
				if (!hit && (activeSwimmer.imageWidth + (activeSwimmer.frameWidth >> 1) <= fallingFish[i][0] || activeSwimmer.imageWidth - (activeSwimmer.frameWidth >> 1) >= fallingFish[i][0])) {
					// missed the swimmer
					if (shotsLeft > 0) {
						shotsLeft--;
					} else {
						fillLevel--;
						shotsLeft = 6;
					}
					if (fallingFish[i][0] > wheelHolderImage.getWidth() + (rockEndImage.getWidth() >> 1)) {
						splashX = fallingFish[i][0];
					}
					splashTimer = 2;

				} else {
					// A hit adds two fill units and shows the explosion for two ticks, within 3
					// pixels of the water line.
					fillLevel++;
					fillLevel++;
					hitX = fallingFish[i][0];
					hitY = waterLevelY
							+ ((GameCanvas) app).random.nextInt() % 4;
					hitTimer = 2;
				}

				// fillLevel cannot drop below the start of the current stage, 75 × stage, so
				// finished stages keep their progress.
				if (fillLevel < 75 * stage) {
					fillLevel = (short) (75 * stage);
				}

			}
		}
		if (splashTimer == 0) {
			splashX = -10;
		} else {
			splashTimer--;
		}
		if (hitTimer == 0) {
			hitX = -15;
		} else {
			hitTimer--;
		}

		// A stage ends once fillLevel passes 75 × (stage + 1), for example 76 in stage 0.
		if (fillPercent >= 100) {
			fillLevel = 225;
			won = true;
		} else if (fillLevel > 75 * (stage + 1)) {
			advanceSharkStage();
		}

		if (movingRight) {
			activeSwimmer.imageWidth += moveStep;
		} else {
			activeSwimmer.imageWidth -= moveStep;
		}

		if (activeSwimmer.imageWidth
				+ (activeSwimmer.frameWidth >> 1) >= rightLimit) {
			movingRight = false;
		} else if (activeSwimmer.imageWidth
				- (activeSwimmer.frameWidth >> 1) <= leftLimit) {
			movingRight = true;
		}

		// Animation interval by stage: 150 ms for the dolphin, 500 ms for the shark, 400 ms for
		// the puffer.
		if (System.currentTimeMillis() > nextSplashTime) {
			if (stage == 2) {
				nextSplashTime = System.currentTimeMillis() + 400L;
			} else if (stage == 0) {
				nextSplashTime = System.currentTimeMillis() + 150L;
			} else if (stage == 1) {
				nextSplashTime = System.currentTimeMillis() + 500L;
			}

			if (stage == 1) {
				tailSprite.nextFrame();
				// The shark mouth steps its frame up to frameNum, then back down to 0.
				if (!mouthOpen) {
					activeSwimmer.currentFrame++;
					if (activeSwimmer.currentFrame > activeSwimmer.frameNum) {
						activeSwimmer.currentFrame = activeSwimmer.frameNum;
						mouthOpen = true;
					}
				} else {
					activeSwimmer.currentFrame--;
					if (activeSwimmer.currentFrame < 0) {
						activeSwimmer.currentFrame = 0;
						mouthOpen = false;
					}
				}
			} else if (stage == 2) {
				// animate forward then back, pausing at each end
				if (tailDirUp) {
					activeSwimmer.nextFrame();
					if (activeSwimmer.currentFrame
							== activeSwimmer.frameNum) {
						tailDirUp = false;
						nextSplashTime += 500L;
					}
				} else {
					activeSwimmer.currentFrame--;
					if (activeSwimmer.currentFrame < 0) {
						activeSwimmer.currentFrame = 0;
						tailDirUp = true;
						nextSplashTime += 500L;
					}
				}
			} else {
				activeSwimmer.nextFrame();
			}
		}

		if (stage == 1 && System.currentTimeMillis() > nextAnimTime) {
			tailSprite.nextFrame();
			nextAnimTime = System.currentTimeMillis() + 300L;
		}
		// The wheel advances one frame every ((8 - speedLevel) >> 2) + 1 ticks, turning faster as
		// pressure rises.
		if (waveTick <= 0) {
			wheelSprite.nextFrame();
			waveTick = (byte) (8 - speedLevel >> 2);
		} else {
			waveTick--;
		}
		// blinkToggle flips each tick, so bgScrollX advances every second tick and wraps past the
		// width.
		if (blinkToggle) {
			bgScrollX++;
			if (bgScrollX > ((Displayable) app).getWidth()) {
				bgScrollX = 0;
			}
			blinkToggle = false;
		} else {
			blinkToggle = true;
		}
		// The cloud drifts one pixel left every 400 ms and re-enters at the right edge once fully
		// off screen.
		if (System.currentTimeMillis() > nextTickTime) {
			cloudX--;
			if (cloudX < -cloudImage.getWidth()) {
				cloudX = (short) (((Displayable) app).getWidth() + 1);
			}
			nextTickTime = System.currentTimeMillis() + 400L;
		}
	}

	public void updateSharkDispatch() {
		if (gameMode != 3) {
			updatePairsDispatch();
		} else {
			updateShark();
		}
	}

	/**
	 * Draws sky, ground, water, swimmer, wheel, posts, barrel, rocks, pipe, the water filling the
	 * pipe with the crystal at its front, flying fish and the splash and hit pictures, all shifted
	 * up 15 pixels, then the banner and RoomView's paint.
	 */
	public final void paintShark(Graphics g) {

		g.translate(0, -15);
		g.setClip(0, -15, ((GameCanvas) app).screenWidth, 300);

		// sky
		g.setColor(0x1695d7);
		g.fillRect(0, 0, ((GameCanvas) app).screenWidth, (((GameCanvas) app).screenHeight / 3) * 2);
		g.setColor(0xaab5a3);
		g.fillRect(0, (((GameCanvas) app).screenHeight / 3) * 2, ((Displayable) app).getWidth(), ((Displayable) app).getHeight() / 2);

		g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());

		// water
		for (int i = 0; i < waterDepth + 10;
				i += sharkWaterImage.getHeight()) {
			for (int j = 0; j < ((Displayable) app).getWidth();
					j += sharkWaterImage.getWidth()) {

				g.drawImage(sharkWaterImage, wheelHolderImage.getWidth() + j, waterLevelY + i, 0);
			}
		}

		paintSwimmer(g);

		wheelSprite.paintDefault(g);

		short pipeTop = (short) (waterLevelY + waterDepth + rockFloorImage.getHeight());
		for (int i = waterLevelY + wheelHolderImage.getHeight(); i < pipeTop; i = i + sharkPostImage.getHeight()) {
			g.drawImage(sharkPostImage, 0, i, 0);
		}

		g.drawImage(sharkBarrelImage,
				0,
				pipeTop, Graphics.LEFT | Graphics.BOTTOM);

		g.drawImage(wheelHolderImage,
				0,
				waterLevelY, 0);

		for (int k = 0; k < 1; k++) {
			g.drawImage(
					rockUpImage, wheelHolderImage.getWidth(),
					waterLevelY + rockEndImage.getHeight() + k * rockUpImage.getHeight(),
					0);

		}

		g.drawImage(
				rockBottomRightImage, wheelHolderImage.getWidth(), waterLevelY + waterDepth, 0);
		g.drawImage(
				rockEndImage, wheelHolderImage.getWidth(), waterLevelY,
				0);
		for (int i = wheelHolderImage.getWidth() + rockBottomRightImage.getWidth();
				i < ((Displayable) app).getWidth();
				i = i + rockFloorImage.getWidth()) {

			g.drawImage(
					rockFloorImage, i,
					waterLevelY + waterDepth, 0);
		}

		// pipe tiles across the bottom
		for (int i = 0; i < ((GameCanvas) app).screenWidth; i = i + pipeImage.getWidth()) {
			g.drawImage(pipeImage, i,
					waterLevelY + waterDepth + rockFloorImage.getHeight(),
					0);
		}

		// water filling the pipe
		int fillW = fillLevel * pixelScale >> 10;
		int pipeMidY = waterLevelY + waterDepth + rockFloorImage.getHeight() + (pipeImage.getHeight() >> 1);
		g.setClip(0, waterLevelY + waterDepth + rockFloorImage.getHeight(), fillW, waterLevelY + waterDepth + rockFloorImage.getHeight() + pipeImage.getHeight());
		pipeWaterSprite.direction = pipeMidY;
		g.setColor(0x2c649d);
		g.fillRect(0, pipeWaterSprite.direction - pipeWaterSprite.posX / 2, fillW, pipeWaterSprite.posX);

		g.setClip(0, 0, ((Displayable) app).getWidth(), ((Displayable) app).getHeight());
		g.drawImage(crystalImage, fillW, pipeMidY,
				Graphics.VCENTER | Graphics.HCENTER);

		if (!isTransitioning) {
			for (int i = 0; i < fishActive.length; i++) {
				if (!fishActive[i]) continue;
				// The feed frame follows vertical speed: 0 while vy is -4 or less, 1 near the top
				// of the arc, 2 once vy exceeds 2.
				if (fallingFish[i][3] > 2) {
					feedSprite.setFrame(2);
				} else {
					if (fallingFish[i][3] > -4) {
						feedSprite.setFrame(1);
					} else {
						feedSprite.setFrame(0);
					}
				}
				feedSprite.imageWidth = fallingFish[i][0];
				feedSprite.direction = fallingFish[i][1];
				feedSprite.paintDefault(g);
			}
			// updateShark parks splashX at -10 and hitX at -15 while their timers are idle.
			g.drawImage(splashImage, splashX, waterLevelY + splashImage.getHeight(),
					Graphics.TOP | Graphics.HCENTER);

			g.drawImage(explosionImage, hitX, hitY,
					Graphics.TOP | Graphics.HCENTER);

		}

		g.translate(0, 15);
		g.setClip(0, -15, ((GameCanvas) app).screenWidth, 300);

		if (won) {
			drawWinBanner(g, true);
		}

		super.paint(g);
	}

	public void paintSharkDispatch(Graphics g) {
		if (gameMode != 3) {
			paintPairsDispatch(g);
		} else {
			paintShark(g);
		}
	}

	// Draws whichever sprite is active.
	public static void paintSwimmer(Graphics g) {
		// The shark is the head sprite plus the body picture and tail sprite drawn at the head's
		// position. The puffer is drawn at x mirrored between the limits, rightLimit - (x -
		// leftLimit), so 80 with limits 50 and 200 draws at 170, with its frame order reversed and
		// a column of pole pictures; both are restored so updateShark keeps working with
		// unmirrored values.
		if (activeSwimmer == null) return;
		if (!isTransitioning) {
			activeSwimmer.paintDefault(g);
			if (stage == 1) {
				g.drawImage(sharkBodyImage,
						headSprite.imageWidth,
						headSprite.direction, Graphics.VCENTER | Graphics.HCENTER);

				tailSprite.imageWidth = headSprite.imageWidth;
				tailSprite.direction = headSprite.direction;
				tailSprite.paintDefault(g);
			}
			if (stage == 2) {
				// draw mirrored, then restore position and frame
				int ix = activeSwimmer.imageWidth;
				int frameHolder = activeSwimmer.currentFrame;

				activeSwimmer.imageWidth = rightLimit - (ix - leftLimit);
				activeSwimmer.setFrame(activeSwimmer.frameNum - frameHolder);

				for (int i = 0; i < waterDepth + poleImage.getHeight();
						i = i + poleImage.getHeight()) {
					g.drawImage(poleImage, activeSwimmer.imageWidth,
							activeSwimmer.direction + i,
							Graphics.RIGHT | Graphics.TOP);
				}

				activeSwimmer.paintDefault(g);

				activeSwimmer.setFrame(frameHolder);
				activeSwimmer.imageWidth = ix;
			}

		} else {
			// both old and new sprites visible mid-transition
			activeSwimmer.paintDefault(g);
			previousSwimmer.paintDefault(g);
			if (previousSwimmer == headSprite) {
				g.drawImage(sharkBodyImage,
						previousSwimmer.imageWidth,
						previousSwimmer.direction,
						Graphics.VCENTER | Graphics.HCENTER);

				tailSprite.imageWidth = previousSwimmer.imageWidth;
				tailSprite.direction = previousSwimmer.direction;
				tailSprite.paintDefault(g);

			} else if (activeSwimmer == headSprite) {
				g.drawImage(sharkBodyImage,
						activeSwimmer.imageWidth,
						activeSwimmer.direction,
						Graphics.VCENTER | Graphics.HCENTER);

				tailSprite.imageWidth = activeSwimmer.imageWidth;
				tailSprite.direction = activeSwimmer.direction;
				tailSprite.paintDefault(g);
			}
		}
	}

	/**
	 * Moves to the next swimmer: the old one becomes previousSwimmer, the new one starts half a
	 * frame past the right edge and the slide begins. The shark's slide target is the middle of
	 * the old limits, the puffer's is the shark's current x. The shark moves 2 pixels a tick and
	 * the puffer 3 with shotsLeft 18. Past stage 2 it only counts stage up.
	 */
	public static void advanceSharkStage() {
		stage++;
		if (stage > 2) {
			return;
		}
		isTransitioning = true;

		if ((stage + 1) == 2) {
			transitionTarget = rightLimit - (rightLimit - leftLimit >> 1);
		} else {
			transitionTarget = activeSwimmer.imageWidth;
		}
		previousSwimmer = activeSwimmer;

		if (stage == 1) {
			activeSwimmer = headSprite;
			moveStep = 2;

		} else if (stage == 2) {
			activeSwimmer = pufferSprite;
			moveStep = 3;
			shotsLeft = 6 * 3;
		}
		activeSwimmer.imageWidth = ((Displayable) app).getWidth() + (activeSwimmer.frameWidth >> 1);

		pixelScale = (((Displayable) app).getWidth() << 10) / 225;

		// movement limits for the new swimmer; the shark also counts body and tail
		int fudge = 0;
		if (stage == 1) {
			fudge = sharkBodyImage.getWidth() + tailSprite.frameWidth;
		}
		// The limits keep the whole swimmer on screen, and for the shark the half-width also
		// counts the body and tail: (frameWidth + fudge) >> 1, since + binds tighter than >>.
		leftLimit = wheelHolderImage.getWidth() + (rockBottomRightImage.getWidth() >> 1) + (activeSwimmer.frameWidth + fudge >> 1);
		rightLimit = ((Displayable) app).getWidth() - (activeSwimmer.frameWidth + fudge >> 1);
		recalcWaterLevel();
	}

	// returns true when the water level did not change
	public static boolean recalcWaterLevel() {
		// The water line is half the screen height, and the depth is the rock-end height plus one
		// rock-up height.
		int oldWaterLevelY = waterLevelY;
		int oldWaterDepth = waterDepth;

		waterLevelY = ((Displayable) app).getHeight() >> 1;
		waterDepth = rockEndImage.getHeight() + 1 * rockUpImage.getHeight();

		if (oldWaterLevelY == waterLevelY && oldWaterDepth == waterDepth) {
			return true;
		}

		return false;
	}

	/**
	 * FIRE pages through instructions 1 and 2, otherwise closing the popup; the key is not passed
	 * on to RoomView's handleBaseKey here.
	 */
	public final void handleSharkKeyCodes(int n) {
		if (n == Canvas.FIRE) {
			switch (super.menuSelection) {
			case 0:
				showInstructions(1);
				return;
			case 1:
				this.showInstructions(2);
				return;
			default:
				popup = null;
				break;
			}
		}
	}

	public void dispatchSharkKey(int n) {
		if (gameMode != 3) {
			dispatchPairsKeyCodes(n);
		} else {
			handleSharkKeyCodes(n);
		}
	}

	public void setSharkInstructions() {
		super.instructions = new String[3];
		super.instructions[0] = "Use the fire button to increase the launcher pressure and hit the targets!";
		super.instructions[1] = "You have to fill the targets full of fish before time runs out.";
		super.instructions[2] = "Try to time your pressure with the target movement and beat the clock!";
		showInstructions(0);
	}

	public void paintSharkOrBase(Graphics g) {
		if (gameMode != 3) {
			paintPairsOrBase(g);
		} else {
			super.drawBase(g);
		}
	}

	/**
	 * Mode 3 reads keyFire in updateShark, so keyPressed goes straight to RoomView.
	 */
	public void routeSharkKey(int n) {
		if (gameMode != 3) {
			dispatchPairsKey(n);
		} else {
			super.keyPressed(n);
		}
	}

	/**
	 * Mode 3 only runs RoomView's reset here, since its constructor already called initShark.
	 */
	public void updateCurrentScreen() {
		if (gameMode != 3) {
			updatePairs();
		} else {
			super.resetScreen();
		}
	}

	// lights out
	public PuzzleGameScreen(GameScreen newApp, short id, int mode, int extra1, int extra2, int extra3, int extra4) {
		// boardTop 5 is the board size; scrollY and velocityX are the cursor column and row;
		// swipeDir is an input cooldown in ticks that starts at unitSize / 2.
		gameMode = 4;
		indexDir = 0;
		panelWidth = 0;
		boardTop = 5;
		scrollY = 0;
		velocityX = 0;
		cursorY = 0;
		app = newApp;
		((GameCanvas) app).clearBackground = true;
		screenId = id;
		duration = 120 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;
		swipeDir = (byte) (((GameCanvas) app).unitSize / 2);
	}

	/**
	 * FIRE with menuSelection 1 returns to page 0; FIRE otherwise closes the popup.
	 */
	public final void handleLightsKeyCodes(int n) {
		if (n == Canvas.FIRE) {
			switch (super.menuSelection) {
			case 1:
				this.showInstructions(0);
				break;
			default:
				popup = null;
				break;
			}
		}

		super.handleBaseKey(n);
	}

	public void handleKeyRouter(int n) {
		if (gameMode != 4) {
			dispatchSharkKey(n);
		} else {
			handleLightsKeyCodes(n);
		}
	}

	public final void initLights() {
		super.resetScreen();

		tileSlots = new int[boardTop][boardTop];

		// Left margin a twelfth of the width, top margin three sixteenths of the height, cell a
		// sixth of the width: at width 240 the five 40-pixel cells run from x 20 to 220.
		indexDir = ((Displayable) app).getWidth() / 12;
		panelWidth = ((Displayable) app).getHeight() / 16 * 3;
		cursorY = ((Displayable) app).getWidth() / 6;

		((GameCanvas) app).loadProgress += 10;

		super.instructions = new String[3];
		super.instructions[1] = "Turn off all the lights to release the crystal, but beware when you switch one light the four adjacent lights will switch aswell.";
		super.instructions[0] = "Use 2, 4, 6 and 8 to select a light and press 5 to switch it";
		super.instructions[2] = "You have the crystal! You must now leave the room";

		((GameCanvas) app).loadProgress += 10;

		showInstructions(1);

		topImage = GameAssets.loadImage("/future2/lightsouttop.png");
		GameAssets.loadImage("/future2/ballWall.png");

		((GameCanvas) app).loadProgress += 10;

		tileImages = new Image[7];

		for (int n = 0; n < 7; n++) {
			tileImages[n] = GameAssets.loadImage("/future2/light" + n + ".png");
		}

		((GameCanvas) app).loadProgress += 10;

		((GameCanvas) app).loadProgress += 10;

		// Scrambles by 50 random presses from an all-dark board; a press is undone by pressing the
		// same cell again, so a board reached this way can be cleared.
		for (int x = 0; x < 50; x++) {
			pressLight(Math.abs(((GameCanvas) app).random.nextInt() % 5), Math.abs(((GameCanvas) app).random.nextInt() % 5));
		}

		// If the presses cancel out, two lights are forced fully on; won is cleared because
		// pressLight sets it whenever the board goes dark.
		if (isLightsSolved()) {
			tileSlots[1][1] = 6;
			tileSlots[3][3] = 6;
		}
		won = false;

		((GameCanvas) app).loadProgress += 10;

	}

	public void updateLightsDispatch() {
		if (gameMode != 4) {
			updateCurrentScreen();
		} else {
			initLights();
		}
	}

	/**
	 * Only values above 0 count as lit, so fading lights already count as off.
	 */
	public boolean isLightsSolved() {
		for (int n = 0; n < tileSlots[0].length; n++) {
			for (int m = 0; m < tileSlots.length; m++) {
				if (tileSlots[m][n] > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Toggles the cell and those of its four neighbours that lie on the board, then sets won when
	 * every light is out.
	 */
	public void pressLight(int x, int y) {
		toggleLight(x, y);
		if (x > 0) {
			toggleLight(x - 1, y);
		}
		if (x < (tileSlots[1].length - 1)) {
			toggleLight(x + 1, y);
		}
		if (y > 0) {
			toggleLight(x, y - 1);
		}
		if (y < (tileSlots[0].length - 1)) {
			toggleLight(x, y + 1);
		}
		if (isLightsSolved()) {
			won = true;

		}

	}

	/**
	 * A cell at 0 or fading (negative) starts brightening at 1; a brightening or lit cell (1 to 6)
	 * starts fading at -5.
	 */
	public void toggleLight(int x, int y) {
		if (tileSlots[x][y] < 1) {
			tileSlots[x][y] = 1;
		} else {
			tileSlots[x][y] = -5;
		}

	}

	// positive values brighten up to 6, negative values fade back to 0
	public void advanceLightAnim() {

		// updateLights calls this twice per tick, so 1 reaches 6 in three ticks (1, 3, 5, 6) and
		// -5 reaches 0 in three ticks (-3, -1, 0).
		for (int n = 0; n < tileSlots[0].length; n++) {
			for (int m = 0; m < tileSlots.length; m++) {
				if (tileSlots[m][n] > 0 && tileSlots[m][n] < 6) {
					tileSlots[m][n]++;
				}
				if (tileSlots[m][n] > -6 && tileSlots[m][n] < 0) {
					tileSlots[m][n]++;
				}
			}
		}

	}

	/**
	 * Animates the lights, then handles input only while the swipeDir cooldown is 0; any key
	 * restarts it at unitSize / 5 ticks. The cursor stays within 0 to 4, and once the cooldown
	 * after the winning press runs out, nextState becomes 1.
	 */
	public final void updateLights() {
		super.tickScreen();

		advanceLightAnim();
		advanceLightAnim();

		if (lockState == 1 && won) {
			return;
		}

		if (swipeDir != 0) {
			swipeDir--;

			if (swipeDir == 0 && won) {
				nextState = 1;
			}

			return;
		}

		if (((GameCanvas) app).keyFire == 1) {
			pressLight(scrollY, velocityX);
			swipeDir = (byte) (((GameCanvas) app).unitSize / 5);
		}

		if (((GameCanvas) app).keyUp == 1) {
			if (velocityX > 0) {
				velocityX--;
			}
			swipeDir = (byte) (((GameCanvas) app).unitSize / 5);
		}
		if (((GameCanvas) app).keyDown == 1) {
			if (velocityX < 4) {
				velocityX++;
			}
			swipeDir = (byte) (((GameCanvas) app).unitSize / 5);
		}
		if (((GameCanvas) app).keyRight == 1) {
			if (scrollY < 4) {
				scrollY++;
			}
			swipeDir = (byte) (((GameCanvas) app).unitSize / 5);
		}
		if (((GameCanvas) app).keyLeft == 1) {
			if (scrollY > 0) {
				scrollY--;
			}
			swipeDir = (byte) (((GameCanvas) app).unitSize / 5);
		}

	}

	public void updateCurrentMode() {
		if (gameMode != 4) {
			updateSharkDispatch();
		} else {
			updateLights();
		}
	}

	public final void paintLights(Graphics g) {
		g.setColor(0xb4b4b4);
		g.fillRect(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);
		g.drawImage(topImage, ((GameCanvas) app).screenWidth / 2, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(topImage, 0, 0, topImage.getWidth(), topImage.getHeight(), Sprite.TRANS_MIRROR, ((GameCanvas) app).screenWidth / 2, 0, 0);

		for (int n = 0; n < tileSlots[0].length; n++) {
			for (int m = 0; m < tileSlots.length; m++) {
				if (tileSlots[m][n] < 0) {

					// Fading cells use the picture for their absolute value, so -5 to -1 replay
					// the brightening steps in reverse.
					g.drawImage(tileImages[Math.abs(tileSlots[m][n])], indexDir + m * cursorY, panelWidth + n * cursorY, 0);
				} else {
					g.drawImage(tileImages[tileSlots[m][n]], indexDir + m * cursorY, panelWidth + n * cursorY, 0);
				}
			}
		}

		g.setColor(0xffff00);
		g.drawRect(indexDir + scrollY * cursorY, panelWidth + velocityX * cursorY, cursorY, cursorY);

		if (won) {
			drawWinBanner(g, true);
		}

		super.paint(g);

	}

	public void paintLightsOrBase(Graphics g) {
		if (gameMode != 4) {
			paintSharkDispatch(g);
		} else {
			paintLights(g);

		}
	}

	public void paintBaseOrLights(Graphics g) {
		if (gameMode != 4) {
			paintSharkOrBase(g);
		} else {
			super.drawBase(g);
		}

	}

	public void dispatchLightsKey(int n) {
		if (gameMode != 4) {
			routeSharkKey(n);
		} else {
			super.keyPressed(n);
		}
	}

	// cauldron sequence
	public PuzzleGameScreen(GameScreen newApp, short id, int mode, int extra1, int extra2, int extra3, int extra4, int extra5) {
		// boardTop 20 is the length in ticks of the freeze after a wrong pick, cursorY 1 the
		// velocityX value that starts it, roundLengths the base length of each of three rounds,
		// and selectedY 12 the frame count of the symbol strip.
		gameMode = 5;
		boardTop = 20;
		cursorY = 1;
		counter = 0;
		roundLengths = new byte[] { 2, 6, 10 };
		selectedY = 12;
		isBusy = false;
		app = newApp;
		screenId = id;
		duration = 120 * ((GameCanvas) app).unitSize;
		timer = duration;
		stateFlag = 1;
	}

	public final void initCauldrons() {
		super.resetScreen();

		((GameCanvas) app).loadProgress += 10;
		super.instructions = new String[3];
		super.instructions[0] = "Watch the sequence of bubbling cauldrons carefully, you will have to repeat them using the 2,4,5, 6 and 8 keys";
		super.instructions[1] = "Now you must repeat the sequence in the same order.";
		super.instructions[2] = "Ooops you just guessed incorrectly! Each time you make a mistake you will loose a coin. Once all three coins have been lost you will be locked in!";
		showInstructions(0);

		((GameCanvas) app).loadProgress += 10;
		// getRecord(2) above 3 shortens the last round by two; below 3 lengthens the first two
		// rounds by one.
		if (app.getRecord((byte) 2) > 3) {
			roundLengths[2] = (byte) (roundLengths[2] - 2);
		} else if (app.getRecord((byte) 2) < 3) {
			roundLengths[0]++;
			roundLengths[1]++;
		}

		((GameCanvas) app).loadProgress += 10;

		waterImage = GameAssets.loadImage("/medievil2/CauldronL.png");
		topImage = GameAssets.loadImage("/medievil2/CauldronR.png");
		thermometerImage = GameAssets.loadImage("/medievil2/CauldronNumbers.png");
		starImage = GameAssets.loadImage("/medievil2/Table.png");
		bigBulletImage = GameAssets.loadImage("/medievil2/potionForeground.png");
		// The foreground is cropped to its top three quarters; its height sets the floor band in
		// paintCauldronOverlay.
		bigBulletImage = Image.createImage(bigBulletImage, 0, 0, bigBulletImage.getWidth(), (bigBulletImage.getHeight() / 4) * 3, 0);

		((GameCanvas) app).loadProgress += 10;
		GameAssets.loadImage("/medievil2/potionButtress.png");
		GameAssets.loadImage("/medievil2/potionTile.png");
		tileImages = new Image[2];
		tileImages[0] = GameAssets.loadImage("/medievil2/Beaker1.png");
		tileImages[1] = GameAssets.loadImage("/medievil2/Beaker2.png");
		lifeImage = GameAssets.loadImage("/medievil2/Cauldronlife.png");

		((GameCanvas) app).loadProgress += 10;

		// One fifth of the number strip, one section per cauldron.
		indexDir = thermometerImage.getWidth() / 5;
		((Displayable) app).getWidth();

		symbolSprites = new GameAssets[5];

		try {
			((GameCanvas) app).loadProgress += 10;
			((GameCanvas) app).loadStage = 200;

			Image sequenceImage = GameAssets.loadImage("/medievil2/symbolSequence.png");

			int size = sequenceImage.getWidth() / selectedY;
			for (int n = 0; n < symbolSprites.length; n++) {
				symbolSprites[n] = new GameAssets(sequenceImage, size, sequenceImage.getHeight());
				symbolSprites[n].setY(3);
			}
			((GameCanvas) app).loadProgress += 10;
			((GameCanvas) app).loadStage = 300;

			Image stopGoImage = GameAssets.loadImage("/medievil2/stopgo.png");

			int stopGoSize = stopGoImage.getWidth() / 4;

			animSprite = new GameAssets(stopGoImage, stopGoSize, stopGoImage.getHeight());

			try {
				layoutCauldrons();
			} catch (Exception ex) {
			}

			// Moves each cauldron up 60 pixels from its layout position.
			for (int n = 0; n < symbolSprites.length; n++) {
				symbolSprites[n].direction -= 60;
			}

			((GameCanvas) app).loadStage = 320;
			((GameCanvas) app).loadProgress += 10;

			((GameCanvas) app).loadStage = 360;
			cursorRow = 2;

			// State 2 counts aimY down from 3 × unitSize ticks before the sequence plays.
			aimY = ((GameCanvas) app).unitSize * 3;
			System.gc();

		} catch (Exception ex) {
			return;
		}

	}

	public void resetScreen() {
		if (gameMode != 5) {
			updateLightsDispatch();
		} else {
			initCauldrons();
		}
	}

	protected final void handleCauldronKeyCodes(int n) {
		if (n == Canvas.FIRE) {
			popup = null;
		}

		super.handleBaseKey(n);
	}

	public void handleBaseKey(int n) {
		if (gameMode != 5) {
			handleKeyRouter(n);
		} else {
			handleCauldronKeyCodes(n);
		}
	}

	/**
	 * Final centres: cauldron 0 in the middle, 1 above, 2 left, 3 right and 4 below, matching
	 * FIRE, UP, LEFT, RIGHT and DOWN in handleCauldronPress; drawCauldron reads these imageWidth
	 * and direction values.
	 */
	public void layoutCauldrons() {

		animSprite.setPosition(0, ((Displayable) app).getHeight() - super.bottomMargin - animSprite.getHeight());

		thermY = (((GameCanvas) app).screenHeight / 2) - symbolSprites[0].getHeight() / 2;

		symbolSprites[0].setPosition((((Displayable) app).getWidth() / 2) - symbolSprites[0].frameWidth / 2, thermY);
		symbolSprites[1].setPosition((((Displayable) app).getWidth() / 2) - symbolSprites[0].frameWidth / 2, thermY - symbolSprites[0].posX / 2);
		symbolSprites[2].setPosition((((Displayable) app).getWidth() / 2) - symbolSprites[0].frameWidth / 2 - symbolSprites[0].frameWidth, thermY);
		symbolSprites[3].setPosition((((Displayable) app).getWidth() / 2) + symbolSprites[0].frameWidth / 2, thermY);
		symbolSprites[4].setPosition((((Displayable) app).getWidth() / 2) - symbolSprites[0].frameWidth / 2, thermY + symbolSprites[0].posX / 2);

		symbolSprites[0].imageWidth = ((GameCanvas) app).screenWidth / 2;
		symbolSprites[0].direction = 150;
		symbolSprites[1].imageWidth = ((GameCanvas) app).screenWidth / 2;
		symbolSprites[1].direction = 120;
		symbolSprites[2].imageWidth = ((GameCanvas) app).screenWidth / 4;
		symbolSprites[2].direction = 150;
		symbolSprites[3].imageWidth = ((GameCanvas) app).screenWidth / 4 * 3;
		symbolSprites[3].direction = 150;

		symbolSprites[4].imageWidth = ((GameCanvas) app).screenWidth / 2;
		symbolSprites[4].direction = 180;

	}

	/**
	 * Runs the freeze after a mistake, then the round state machine in cursorRow: 2 counts down, 1
	 * plays the sequence, 0 waits for the player to repeat it.
	 */
	public final void updateCauldrons() {
		super.tickScreen();

		// Freeze after a wrong pick: velocityX goes from 0 to 1, loading panelWidth with boardTop;
		// panelWidth then counts down with scrollY at -1, velocityX returns to 0 and scrollY
		// clears. With boardTop 20, input is blocked for 22 ticks.
		if (scrollY != 0) {
			if (panelWidth != 0) {
				panelWidth--;

				scrollY = -1;
			} else {

				velocityX += scrollY;

				if (velocityX == cursorY) {
					panelWidth = boardTop;
				} else if (velocityX == 0) {
					scrollY = 0;
				}
			}
		}

		// Odd stop/go frames last one tick before the sprite moves on to the next even frame.
		if (animSprite != null && animSprite.currentFrame % 2 != 0) {
			animSprite.nextFrame();
		}

		if (lockState == 1 && won) {
			return;
		}

		// Running out of time sets nextState 2, as a third mistake does.
		if (duration == 0) {
			nextState = 2;
		}

		if (cursorRow == 2) {
			// countdown before the sequence
			aimY--;
			if (aimY == 0) {
				cursorRow = 1;
			}
		} else if (cursorRow == 1) {
			// showing the sequence
			if (pieceCounts == null) {
				// The sequence is built once per round: rounds 0 and 1 add a random 0 or 1 to
				// their base length and collect it in aimX, and the last round subtracts all the
				// collected extras, its own included. With no record adjustment and extras 1, 0, 1
				// the lengths are 3, 6 and 8.
				int extra = Math.abs(((GameCanvas) app).random.nextInt() % 2);
				aimX += extra;
				if (attemptCount != 2) {
					pieceCounts = new byte[roundLengths[attemptCount] + extra];
				} else {
					pieceCounts = new byte[roundLengths[attemptCount] - aimX];
				}
				counter = pieceCounts.length;
				for (int n = 0; n < pieceCounts.length; n++) {
					pieceCounts[n] = (byte) Math.abs(((GameCanvas) app).random.nextInt() % 5);
				}
			}
			aimY++;

			// Each shown cauldron bubbles through frames 1 to frameNum - 1, skipping idle frame 0,
			// for unitSize - 1 ticks, rests at frame 0, and after a further quarter unit the next
			// one starts.
			if (aimY < ((GameCanvas) app).unitSize) {
				symbolSprites[pieceCounts[phase]].currentFrame++;
				symbolSprites[pieceCounts[phase]].currentFrame = symbolSprites[pieceCounts[phase]].currentFrame % symbolSprites[pieceCounts[phase]].frameNum;

				if (symbolSprites[pieceCounts[phase]].currentFrame == 0) {
					symbolSprites[pieceCounts[phase]].currentFrame++;
				}

			} else if (aimY == ((GameCanvas) app).unitSize) {

				symbolSprites[pieceCounts[phase]].setFrame(0);

			} else if (aimY == ((GameCanvas) app).unitSize + ((GameCanvas) app).unitSize / 4) {
				phase++;

				aimY = 0;
			}
			// Once the whole sequence has played the player's turn starts; the first round also
			// shows instruction page 1.
			if (phase == pieceCounts.length) {

				if (attemptCount == 0) {
					showInstructions(1);
				}
				cursorRow = 0;
				animSprite.nextFrame();

				phase = 0;
				aimY = 0;
			}
		} else {
			// player repeating the sequence
			if (aimY > 0) {
				aimY--;

				if (aimY == 0) {
					for (int n = 0; n < symbolSprites.length; n++) {
						symbolSprites[n].setFrame(0);

					}
					phase++;

				} else {
					symbolSprites[pieceCounts[phase]].currentFrame++;
					symbolSprites[pieceCounts[phase]].currentFrame = symbolSprites[pieceCounts[phase]].currentFrame % symbolSprites[pieceCounts[phase]].frameNum;

					if (symbolSprites[pieceCounts[phase]].currentFrame == 0) {
						symbolSprites[pieceCounts[phase]].currentFrame++;
					}

				}

			} else {
				// A fully repeated sequence ends the round: a new countdown starts, the sequence
				// is rebuilt next time, and after the third round nextState becomes 1.
				if (phase == pieceCounts.length) {
					phase = 0;
					animSprite.nextFrame();
					aimY = ((GameCanvas) app).unitSize * 3;
					cursorRow = 2;
					pieceCounts = null;
					attemptCount++;
					if (attemptCount == 1) {
						lockScreen();
					}
					for (int n = 0; n < symbolSprites.length; n++) {
						symbolSprites[n].setFrame(0);

					}

					if (attemptCount == 3) {
						nextState = 1;
					}
					counter = 0;
				}
			}

		}

	}

	/**
	 * Each mode's update calls super.tickScreen once, so RoomView's tick runs once per call
	 * whatever the mode.
	 */
	public void tickScreen() {
		if (gameMode != 5) {
			updateCurrentMode();
		} else {
			updateCauldrons();
		}
	}

	protected final void handleCauldronPress(int n) {
		// UP picks cauldron 1, LEFT 2, RIGHT 3, DOWN 4 and FIRE 0; nothing is taken while the
		// mistake freeze runs.
		if (scrollY != 0) {
			return;
		}
		// Accepts picks only in the repeat phase, after the previous pick's animation and before
		// the round's end is taken up.
		if (cursorRow == 0 && aimY <= 0 && phase < pieceCounts.length) {
			switch (n) {
			case Canvas.UP:
				checkCauldronPick(1);
				return;
			case Canvas.LEFT:
				checkCauldronPick(2);
				return;
			case Canvas.RIGHT:
				checkCauldronPick(3);
				return;
			case Canvas.DOWN:
				checkCauldronPick(4);
				break;
			case Canvas.FIRE:
				checkCauldronPick(0);
				return;
			default:
				break;
			}

		}
	}

	/**
	 * Every mode reads the key as a MIDP Canvas game action.
	 */
	public void keyPressed(int n) {
		// Mode 0 goes to handlePipeKey, 1 to handleOceanFire, 2 to handlePairsKey and 5 to
		// handleCauldronPress; modes -1, 3 and 4 reach RoomView's keyPressed.
		if (gameMode != 5) {
			dispatchLightsKey(n);
		} else {
			handleCauldronPress(n);
		}
	}

	/**
	 * A correct pick lights that cauldron and adds unitSize bubbling ticks. A wrong one starts the
	 * freeze, costs a coin in resultState, shows the mistake page once and sets nextState 2 at the
	 * third mistake. phase moves on only after a correct pick, so the player retries the same
	 * step; the return value is 1 either way.
	 */
	public byte checkCauldronPick(int n) {
		if (pieceCounts[phase] == n) {

			symbolSprites[n].setFrame(1);

			aimY += ((GameCanvas) app).unitSize;
		} else {
			scrollY = 1;
			resultState++;
			if (!isBusy) {
				this.showInstructions(2);
				isBusy = true;
			}
			if (resultState == 3) {
				nextState = 2;
			}

		}

		return 1;
	}

	public final void paintCauldrons(Graphics g) {
		super.drawBase(g);
	}

	public void drawBase(Graphics g) {
		if (gameMode != 5) {
			paintBaseOrLights(g);
		} else {
			paintCauldrons(g);
		}
	}

	/**
	 * Draws one cauldron at its imageWidth and direction: a slot indexDir wide, black when idle
	 * and grey when bubbling, showing section cauldronLoc of the number strip; the left and right
	 * halves either side; and, while bubbling, the current symbol frame clipped to one frame.
	 */
	public void drawCauldron(Graphics g, int cauldronLoc) {
		g.setClip(symbolSprites[cauldronLoc].imageWidth - indexDir / 2, symbolSprites[cauldronLoc].direction, indexDir, thermometerImage.getHeight());

		if (symbolSprites[cauldronLoc].currentFrame == 0) {
			g.setColor(0);
		} else {
			g.setColor(0xa7a6ab);
		}

		g.fillRect(symbolSprites[cauldronLoc].imageWidth - indexDir / 2, symbolSprites[cauldronLoc].direction, indexDir, thermometerImage.getHeight() - 2);
		g.drawImage(thermometerImage, symbolSprites[cauldronLoc].imageWidth - indexDir / 2 - indexDir * cauldronLoc, symbolSprites[cauldronLoc].direction, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);

		g.drawImage(waterImage, symbolSprites[cauldronLoc].imageWidth - indexDir / 2, symbolSprites[cauldronLoc].direction, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(topImage, symbolSprites[cauldronLoc].imageWidth + indexDir / 2, symbolSprites[cauldronLoc].direction, Graphics.TOP | Graphics.LEFT);

		if (symbolSprites[cauldronLoc].currentFrame != 0) {
			g.setClip(symbolSprites[cauldronLoc].imageWidth - symbolSprites[cauldronLoc].frameWidth / 2, symbolSprites[cauldronLoc].direction - symbolSprites[cauldronLoc].posX / 2, symbolSprites[cauldronLoc].frameWidth, symbolSprites[cauldronLoc].posX);
			// The frame column within the strip is currentFrame / framesY.
			g.drawImage(symbolSprites[cauldronLoc].image,
					symbolSprites[cauldronLoc].imageWidth - symbolSprites[cauldronLoc].frameWidth / 2 - symbolSprites[cauldronLoc].frameWidth * (symbolSprites[cauldronLoc].currentFrame / symbolSprites[cauldronLoc].framesY),
					symbolSprites[cauldronLoc].direction - symbolSprites[cauldronLoc].posX / 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);
		}
	}

	public final void paintCauldronOverlay(Graphics g) {

		g.setColor(0xd4d4d4);
		g.fillRect(0, 0, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight);
		g.setColor(0x555555);

		g.fillRect(0, ((GameCanvas) app).screenHeight - bigBulletImage.getHeight(), ((GameCanvas) app).screenWidth, bigBulletImage.getHeight());
		g.drawImage(starImage, 0, ((GameCanvas) app).screenHeight - bigBulletImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(starImage, 0, 0, starImage.getWidth(), starImage.getHeight(), Sprite.TRANS_MIRROR, ((GameCanvas) app).screenWidth, ((GameCanvas) app).screenHeight - bigBulletImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

		int max = symbolSprites.length;
		// Cauldrons are drawn from 4 down to 0 and then 4 once more, so the bottom one ends up
		// over its neighbours.
		for (int n = max - 1; n >= 0; n--) {
			drawCauldron(g, n);
		}

		drawCauldron(g, max - 1);

		if (popup == null) {

			animSprite.paintDefault(g);
			g.translate(0, 15);

			// The countdown shows (aimY - 1) / unitSize + 1: at unitSize 20, aimY 60 to 41 shows
			// 3, 40 to 21 shows 2 and 20 to 1 shows 1.
			if (aimY > 0 && cursorRow == 2) {
				g.setColor(0x6b5227);
				g.fillRect((((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth(" Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1)) / 2), -((GameCanvas) app).assets.getLineHeight() + ((Displayable) app).getHeight() - super.bottomMargin - 4, ((GameCanvas) app).assets.measureWidth("  Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1)), ((GameCanvas) app).assets.getLineHeight() + 5);
				g.setColor(0x000000);
				g.drawRect((((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth(" Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1)) / 2), -((GameCanvas) app).assets.getLineHeight() + ((Displayable) app).getHeight() - super.bottomMargin - 4, ((GameCanvas) app).assets.measureWidth("  Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1)), ((GameCanvas) app).assets.getLineHeight() + 5);
				g.setColor(0xffffff);
				((GameCanvas) app).assets.drawText("Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1), g, (((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth("Get Ready: " + (((aimY - 1) / ((GameCanvas) app).unitSize) + 1)) / 2), ((Displayable) app).getHeight() - super.bottomMargin - 4);

			} else if (counter != 0 && phase < counter) {
				g.setColor(0x6b5227);
				g.fillRect((((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth(" Cauldron " + (phase + 1) + "/" + counter) / 2), -((GameCanvas) app).assets.getLineHeight() + ((Displayable) app).getHeight() - super.bottomMargin - 4, ((GameCanvas) app).assets.measureWidth("  Cauldron " + (phase + 1) + "/" + counter), ((GameCanvas) app).assets.getLineHeight() + 5);
				g.setColor(0x000000);
				g.drawRect((((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth(" Cauldron " + (phase + 1) + "/" + counter) / 2), -((GameCanvas) app).assets.getLineHeight() + ((Displayable) app).getHeight() - super.bottomMargin - 4, ((GameCanvas) app).assets.measureWidth("  Cauldron " + (phase + 1) + "/" + counter), ((GameCanvas) app).assets.getLineHeight() + 5);
				g.setColor(0xffffff);
				((GameCanvas) app).assets.drawText("Cauldron " + (phase + 1) + "/" + counter, g, (((Displayable) app).getWidth() / 2) - (((GameCanvas) app).assets.measureWidth("Cauldron " + (phase + 1) + "/" + counter) / 2), ((Displayable) app).getHeight() - super.bottomMargin - 4);

			}

			g.translate(0, -15);

			// Coins left are 3 minus the mistakes counted in resultState.
			drawIcons(g, 3 - resultState, lifeImage);

		}

		super.paint(g);
	}

	public void paint(Graphics g) {
		if (gameMode != 5) {
			paintLightsOrBase(g);
		} else {
			paintCauldronOverlay(g);
		}
	}

}
