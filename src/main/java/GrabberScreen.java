/*
 * A timed minigame where the player slides a grabber along the top, drops it on a rope onto a
 * scrolling shelf and must collect twelve statues. resetScreen loads the images and derives
 * positions and speeds from the screen size, so it must run before tickScreen or paint use them.
 * tickScreen advances the shelf scroll, the rope swing, any grabs and the arrow-key movement.
 * paint draws everything from those same fields. The grabber's imageWidth field holds its x
 * position and its direction field holds the y of the rope end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GrabberScreen extends RoomView {
	
	// Grabber variables
	private int[] statueX;
	/**
	 * Gap between neighbouring statues: screenWidth/6, set in resetScreen.
	 */
	private int statueSpacing;
	private int dropLength;
	/**
	 * Swing angle driving the rope: 90 is treated as the bottom of the drop and 180 as the return
	 * to the top.
	 */
	private int swingAngle;
	private int ropeOffset;
	private int ropeTop;
	private int swingStep = 5;
	/**
	 * 0 means idle: only then do fire, left and right act and the aim arrow is drawn.
	 */
	private byte grabState; // -1 = rising. 1 = falling
	private boolean holdingStatue = false;
	private byte statuesCollected = 0;
	
	// Shelf variables
	private int shelfTravel;
	private int shelfY;	
	private int dropY;
	private boolean dropping = false;
	private int scrollOffset;
	/**
	 * Must equal the 30-pixel step between shelf tiles in paint, so the wrap of the offset is
	 * invisible.
	 */
	private int scrollWrap;
	
	// Speedometer variables
	private byte grabSpeed;
	/**
	 * Speed with no random change, so the speedometer needle sits at 90 degrees. It is also the
	 * drop speed of the shelf and the step of the left and right moves.
	 */
	private byte baseSpeed;
	private short speedoX = 0;
	private short speedoY = 0;
	private short lineDx = 0;
	private short lineDy = 0;
	private int arrowAngle = 0;
	private short midX = 0;
	
	// Images
	private Image statueImage = null;
	private Image pipeImage = null;
	private Image shelfImage = null;
	private Image arrowImage = null;
	private Image speedoImage = null;
	private Image vinesImage = null;
	private Image skyImage = null;
	/**
	 * Two-frame sprite: each frame is half the image height, and nextFrame flips it on the drop
	 * and on the grab.
	 */
	private GameAssets grabber;
	
	public GrabberScreen(GameScreen parent, short id) {
		app = parent;
		screenId = id;
		// The round lasts 90 units of unitSize ticks.
		duration = 90 * app.unitSize;
		timer = duration;
		stateFlag = 1;
	}
	
	public final void resetScreen() {
		super.resetScreen();
		
		// Load images
		Image grabberImage = GameAssets.loadImage("/aztec2/grabber.png");
		pipeImage = GameAssets.loadImage("/aztec2/grabberPipe.png");
		shelfImage = GameAssets.loadImage("/aztec2/grabberShelf.png");
		statueImage = GameAssets.loadImage("/aztec2/grabberstatue.png");
		arrowImage = GameAssets.loadImage("/medievil2/arrows.png");
		
		app.loadProgress += 10;
		
		speedoImage = GameAssets.loadImage("/aztec2/grabberSpeedo.png");
		vinesImage = GameAssets.loadImage("/aztec2/grabberVines.png");
		skyImage = GameAssets.loadImage("/aztec2/grabberSky.png");
		
		// The x position starts so the sprite is centred on screen.
		grabber = new GameAssets(grabberImage, grabberImage.getWidth(), grabberImage.getHeight() >> 1);
		grabber.imageWidth = ((app.screenWidth >> 1) - (grabberImage.getWidth() >> 1));
		
		app.loadStage = 320;
		
		app.loadProgress += 10;
		
		// Set up statues
		statueX = new int[25];
		app.loadStage = 340;
		statueSpacing = app.screenWidth / 6;
		initStatues();
		ropeTop = textY << 1;
		grabber.direction = ropeTop + ropeOffset;
		
		app.loadProgress += 10;
		
		// Set grab speed according to screen
		app.loadStage = 360;
		// Example: screenWidth 240 and unitSize 20 give 240/40 = 6.
		grabSpeed = (byte)(app.screenWidth / (app.unitSize << 1));
		baseSpeed = grabSpeed;
		scrollWrap = 30;
		
		//Set up shelf
		shelfTravel = app.screenHeight - buttons[0].imageWidth - (textY << 1);			
		
		app.loadProgress += 10;
		
		shelfY = (textY << 1) + (shelfTravel >> 2);
		
		pauseTicks = (byte)(app.unitSize / 3);
		
		//Set up speedometer
		speedoX = (short)((speedoImage.getWidth()>>1) + (speedoImage.getWidth() >> 4));
		speedoY = (short)(speedoImage.getHeight() >> 2);
		// The needle angle is proportional to grabSpeed, with baseSpeed at 90 and twice baseSpeed
		// at 180. Example: base 6 gives 6*180/12 = 90.
		arrowAngle = grabSpeed*180/(baseSpeed<<1);
		
		app.loadProgress += 10;
		
		updateAim();
		midX = (short)(app.screenWidth >> 1);
		setHints();
	}
	
	/**
	 * Lays the 25 statues out left to right from x 0. This is wider than the screen, so some of
	 * them start off screen.
	 */
	private void initStatues() {
		for (int i = 0; i < statueX.length; i++) {
			statueX[i] = statueSpacing * i;
			}
	}
	
	public final void tickScreen() {
		super.tickScreen();
		
		// Nothing to update once the screen is won while showHint is 1
		if (showHint == 1 && won) return;
		
		// if dropping, increase shelf fall variable and set back when it reaches proper position
		if (dropping) {
			dropY += baseSpeed;
			if (dropY >= shelfY) {
				// Snaps the falling shelf to its resting place. Example: shelfY 100 and dropY 103
				// give 103 - 3 = 100.
				dropY = dropY - (dropY % shelfY);
				dropping = false;
			}
		}
		
		// Scroll statues
		for (int i = 0; i < statueX.length; i++) {
			// -999 marks a statue already collected. It is neither moved nor drawn.
			if (statueX[i] != -999) {
				statueX[i] += (grabSpeed >> 1);
				// When a statue passes the end of the row, it re-enters from just left of the
				// screen.
				if (statueX[i] > (statueX.length*statueSpacing)) {
					statueX[i] = -statueImage.getWidth();
					}
				}
			}
		
		// Scroll shelf
		scrollOffset += (grabSpeed >> 1);
		scrollOffset %= scrollWrap;
		
		/* Animate rope if transitioning and check interactions */
		for (int i = 0; i < 2; i++) {
			// The loop body runs twice, so the rope animates two angle steps per tick.
			if (grabState != 0) {
				ropeOffset = (app.trig(swingAngle, 0) * dropLength / 100);
				swingAngle += swingStep;
				}
			else {
				ropeOffset = 0;
				swingAngle = 0;
				}
			
			grabber.direction = ropeTop + ropeOffset;
			
			/* Check if the grabber has reached the bottom and grab any statues under the pulley. */
			if ((Math.abs(swingAngle - 90) <= swingStep) && grabState == 1) {
				// The ±swingStep window is needed because the angle moves in whole steps and may
				// never equal 90 exactly. With step 5 it triggers at 85.
				grabState = -1;
				grabber.nextFrame();
				for (int j = 0; j < statueX.length; j++) {
					// A statue is taken when its centre lies in the middle third of the grabber
					// frame. One drop can take more than one statue.
					if (statueX[j] + (statueImage.getWidth() >> 1) > grabber.imageWidth + (grabber.frameWidth / 3) && statueX[j] + (statueImage.getWidth() >> 1) < grabber.imageWidth + ((grabber.frameWidth / 3) * 2)) {
						statueX[j] = -999;
						holdingStatue = true;
						statuesCollected++;
						
						// Set a new grab speed
						grabSpeed = (byte)(baseSpeed + (app.random.nextInt() % 3));
						// Out-of-range results fall back to baseSpeed, which keeps the needle
						// between 0 and 180 degrees.
						if (grabSpeed > (baseSpeed << 1) || grabSpeed < 0) grabSpeed = baseSpeed;
						
						arrowAngle = grabSpeed*180/(baseSpeed<<1);
						updateAim();
						
						if (statuesCollected == 12) {
							pauseTicks = (byte)(app.unitSize * 3);
							won = true;
							return;
							}
						
						// Drop the shelf if needed (every 3 statues).
						if (statuesCollected % 3 == 0) {
							// Every third statue the shelf animates down from its old y to a new y
							// one fifth of shelfTravel lower. The swing also gets one step slower.
							dropping = true;
							dropY = shelfY;
							shelfY += shelfTravel/5;
							swingStep--;
							}					
						}
					}
				}
			else if ((Math.abs(swingAngle - 180) <= swingStep) && grabState == -1) {
				grabState = 0;
				holdingStatue = false;
				// Resetting dropLength makes the next drop recompute its length from the current
				// shelfY.
				swingAngle = dropLength = 0;
				}
			}

		// While the delay runs, input is ignored. nextState is set only after all 12 statues.
		if (pauseTicks != 0) {
			// After a win this counts down the unitSize*3 delay, then sets nextState. Until it
			// reaches zero, keys are ignored.
			pauseTicks--;
			if (pauseTicks == 0 && statuesCollected == 12) nextState = 1;
			return;
			}
		if (app.keyFire == 1 && grabState == 0) {
			// The rope reaches down to the top of the shelf. Its length grows each time the shelf
			// drops.
			dropLength = shelfY - ropeTop - shelfImage.getHeight();
			grabState = 1;
			grabber.nextFrame();
			}
		else if (app.keyLeft == 1 && grabState == 0) {
			// Left and right moves are clamped so the whole sprite stays between x 0 and
			// screenWidth.
			grabber.imageWidth -= baseSpeed;
			if (grabber.imageWidth < 0) grabber.imageWidth = 0;
			}
		else if (app.keyRight == 1 && grabState == 0) {
			grabber.imageWidth += baseSpeed;
			if (grabber.imageWidth + grabber.frameWidth > app.screenWidth) grabber.imageWidth = app.screenWidth - grabber.frameWidth;
			}
		}
	
	public final void paint(Graphics g) {
		// Draw sky
		for (int i = 0; i < app.screenWidth; i += skyImage.getWidth()) {
			g.drawImage(skyImage, i, 0, 0);
		}		
		// Draw vines
		g.drawImage(vinesImage, 0, (app.screenHeight >> 2) - (app.screenHeight >> 5), 0);
		g.drawImage(vinesImage, app.screenWidth >> 1, (app.screenHeight >> 2) - (app.screenHeight >> 5), 0);
		
		// Draw shelves
		g.setColor(0x4444);
		// Tiles start 50 pixels left of the screen so the scroll offset, at most 29, never leaves
		// a gap at the left edge.
		for (int i = -50; i < app.screenWidth; i += 30) {
			if (!dropping) g.drawImage(shelfImage, i + scrollOffset, shelfY, 0);
			else g.drawImage(shelfImage, i + scrollOffset, dropY, 0);
			}
		
		// Draw statues
		for (int i = 0; i < statueX.length; i++) {
			if (statueX[i] == -999) continue;
			// Statues stand bottom-anchored a quarter of the shelf height below the shelf top.
			// During a drop they follow dropY.
			if (!dropping) g.drawImage(statueImage, statueX[i], shelfY + (shelfImage.getHeight() >> 2), Graphics.BOTTOM | Graphics.LEFT);
			else g.drawImage(statueImage, statueX[i], dropY + (shelfImage.getHeight() >> 2), Graphics.BOTTOM | Graphics.LEFT);
			}
		// Shows how many of the twelve statues are still needed.
		drawIcons(g, 12-statuesCollected, statueImage);
		
		// Draw speedometer
		g.drawImage(speedoImage, speedoX, speedoY, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFF0000);
		// Two lines one pixel apart draw a thicker needle from the speedometer's top centre.
		g.drawLine(speedoX, speedoY, lineDx+speedoX, lineDy+speedoY);
		g.drawLine(speedoX + 1, speedoY, lineDx+speedoX + 1, lineDy+speedoY);
		
		super.paint(g);
		
		// Draw grabber
		for (int i = grabber.direction; i > 0; i -= pipeImage.getHeight()) g.drawImage(pipeImage, grabber.imageWidth + (grabber.frameWidth >> 1), i, Graphics.BOTTOM | Graphics.HCENTER);
		if (holdingStatue) g.drawImage(statueImage, grabber.imageWidth + (grabber.frameWidth >> 1), grabber.direction + grabber.offset_REF_PIXEL2, Graphics.BOTTOM | Graphics.HCENTER);
		if (grabState == 0) g.drawImage(arrowImage, grabber.imageWidth + (grabber.frameWidth >> 1), topMargin, Graphics.TOP | Graphics.HCENTER);
		grabber.paintDefault(g);
		
		if (won) drawWinBanner(g, true);
		}
	
	private void updateAim() {
		// Needle offsets on a 20-pixel scale, taken from the two trig results divided by 100. The
		// x term is negated.
		lineDx = (short) (-20 * app.trig(arrowAngle, 1) / 100);
		lineDy = (short) (20 * app.trig(arrowAngle, 0) / 100);
		}
	
	private void setHints() {
		String[] strings = {
			"Use left and right to move the grabber, and fire to send it down.",
			"Collect the number of statues given at the top to win!",
			"You'll need to time it carefully to beat the clock!"
			};
		super.instructions = strings;
		showInstructions(0);
		}
	
	public final void handleBaseKey(int code) {
		super.handleBaseKey(code);
		switch (code) {
			// Fire steps through the hint pages. After the last page it clears popup.
			case Canvas.FIRE:
				// When menuSelection is 0, Fire shows hint page 1. When it is 1, Fire shows page
				// 2. Any other value closes the popup.
				switch (menuSelection) {
					case 0:
						showInstructions(1);
						return;
					case 1:
						showInstructions(2);
						return;
					default:
						popup = null;
						return;
					}
			}
		}
	}
