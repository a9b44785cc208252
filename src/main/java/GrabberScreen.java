import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GrabberScreen extends GameScreen {
	
	// Grabber variables
	private int[] statueX;
	private int statueSpacing;
	private int dropLength;
	private int swingAngle;
	private int ropeOffset;
	private int ropeTop;
	private int swingStep = 5;
	private byte grabState; // -1 = rising. 1 = falling
	private boolean holdingStatue = false;
	private byte statuesCollected = 0;
	
	// Shelf variables
	private int shelfTravel;
	private int shelfY;	
	private int dropY;
	private boolean dropping = false;
	private int scrollOffset;
	private int scrollWrap;
	
	// Speedometer variables
	private byte grabSpeed;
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
	private AnimatedSprite grabber;
	
	public GrabberScreen(GameHost parent, short id) {
		host = parent;
		screenId = id;
		initialX = 90 * ((GameContext)host).unit;
		currentX = initialX;
		phase = 1;
	}
	
	public final void load() {
		super.load();
		
		// Load images
		Image grabberImage = AnimatedSprite.loadImage("/aztec2/grabber.png");
		pipeImage = AnimatedSprite.loadImage("/aztec2/grabberPipe.png");
		shelfImage = AnimatedSprite.loadImage("/aztec2/grabberShelf.png");
		statueImage = AnimatedSprite.loadImage("/aztec2/grabberstatue.png");
		arrowImage = AnimatedSprite.loadImage("/medievil2/arrows.png");
		
		((GameContext)host).progress += 10;
		
		speedoImage = AnimatedSprite.loadImage("/aztec2/grabberSpeedo.png");
		vinesImage = AnimatedSprite.loadImage("/aztec2/grabberVines.png");
		skyImage = AnimatedSprite.loadImage("/aztec2/grabberSky.png");
		
		grabber = new AnimatedSprite(grabberImage, grabberImage.getWidth(), grabberImage.getHeight() >> 1);
		grabber.x = ((((GameContext)host).width >> 1) - (grabberImage.getWidth() >> 1));
		
		((GameContext)host).stage = 320;
		
		((GameContext)host).progress += 10;
		
		// Set up statues
		statueX = new int[25];
		((GameContext)host).stage = 340;
		statueSpacing = ((GameContext)host).width / 6;
		initStatues();
		ropeTop = cell << 1;
		grabber.y = ropeTop + ropeOffset;
		
		((GameContext)host).progress += 10;
		
		// Set grab speed according to screen
		((GameContext)host).stage = 360;
		// e.g. width 240 and unit 10 give a speed of 12.
		grabSpeed = (byte)(((GameContext)host).width / (((GameContext)host).unit << 1));
		baseSpeed = grabSpeed;
		scrollWrap = 30;
		
		//Set up shelf
		shelfTravel = ((GameContext)host).height - sprites[0].x - (cell << 1);			
		
		((GameContext)host).progress += 10;
		
		shelfY = (cell << 1) + (shelfTravel >> 2);
		
		endDelay = (byte)(((GameContext)host).unit / 3);
		
		//Set up speedometer
		speedoX = (short)((speedoImage.getWidth()>>1) + (speedoImage.getWidth() >> 4));
		speedoY = (short)(speedoImage.getHeight() >> 2);
		// Starts at 90 because grabSpeed equals baseSpeed here.
		arrowAngle = grabSpeed*180/(baseSpeed<<1);
		
		((GameContext)host).progress += 10;
		
		updateAim();
		midX = (short)(((GameContext)host).width >> 1);
		setHints();
	}
	
	private void initStatues() {
		for (int i = 0; i < statueX.length; i++) {
			statueX[i] = statueSpacing * i;
			}
	}
	
	public final void update() {
		super.update();
		
		// Nothing to update once the screen is finished while in exit state 1
		if (exitState == 1 && finished) return;
		
		// if dropping, increase shelf fall variable and set back when it reaches proper position
		if (dropping) {
			dropY += baseSpeed;
			if (dropY >= shelfY) {
				// dropY starts at the old shelfY, which is below the new one, so this snaps it
				// back to shelfY (e.g. shelfY 100, dropY 104 gives 100).
				dropY = dropY - (dropY % shelfY);
				dropping = false;
			}
		}
		
		// Scroll statues
		for (int i = 0; i < statueX.length; i++) {
			// -999 marks a collected statue. It is skipped here and in paint.
			if (statueX[i] != -999) {
				statueX[i] += (grabSpeed >> 1);
				// Past the last slot a statue comes back in just left of the screen.
				if (statueX[i] > (statueX.length*statueSpacing)) {
					statueX[i] = -statueImage.getWidth();
					}
				}
			}
		
		// Scroll shelf
		scrollOffset += (grabSpeed >> 1);
		// Wraps at 30, the spacing of shelf tiles in paint, so the shelf scrolls without a seam.
		scrollOffset %= scrollWrap;
		
		/* Animate rope if transitioning and check interactions */
		for (int i = 0; i < 2; i++) {
			if (grabState != 0) {
				ropeOffset = (((GameContext)host).trig(swingAngle, 0) * dropLength / 100);
				swingAngle += swingStep;
				}
			else {
				ropeOffset = 0;
				swingAngle = 0;
				}
			
			grabber.y = ropeTop + ropeOffset;
			
			/* Check if the grabber has reached the bottom and grab any statues under the pulley. */
			if ((Math.abs(swingAngle - 90) <= swingStep) && grabState == 1) {
				// The state flips before the scan, so a drop with nothing under the grabber still
				// rises empty.
				grabState = -1;
				grabber.nextFrame();
				for (int j = 0; j < statueX.length; j++) {
					// A statue is taken when its centre lies in the middle third of the grabber.
					// Several can be taken in one drop.
					if (statueX[j] + (statueImage.getWidth() >> 1) > grabber.x + (grabber.width / 3) && statueX[j] + (statueImage.getWidth() >> 1) < grabber.x + ((grabber.width / 3) * 2)) {
						statueX[j] = -999;
						holdingStatue = true;
						statuesCollected++;
						
						// Set a new grab speed
						grabSpeed = (byte)(baseSpeed + (((GameContext)host).random.nextInt() % 3));
						if (grabSpeed > (baseSpeed << 1) || grabSpeed < 0) grabSpeed = baseSpeed;
						
						// Maps speed onto 0..180 with baseSpeed at 90, e.g. baseSpeed 4 and
						// grabSpeed 6 give 135.
						arrowAngle = grabSpeed*180/(baseSpeed<<1);
						updateAim();
						
						// Returns at once, so the 12th statue never drops the shelf.
						if (statuesCollected == 12) {
							endDelay = (byte)(((GameContext)host).unit * 3);
							finished = true;
							return;
							}
						
						// Drop the shelf if needed (every 3 statues).
						if (statuesCollected % 3 == 0) {
							dropping = true;
							dropY = shelfY;
							// Each drop lowers the shelf by a fifth of shelfTravel.
							shelfY += shelfTravel/5;
							swingStep--;
							}					
						}
					}
				}
			else if ((Math.abs(swingAngle - 180) <= swingStep) && grabState == -1) {
				grabState = 0;
				holdingStatue = false;
				swingAngle = dropLength = 0;
				}
			}

		// While the delay runs, input is ignored. complete is set only after all 12 statues.
		if (endDelay != 0) {
			endDelay--;
			if (endDelay == 0 && statuesCollected == 12) complete = 1;
			return;
			}
		// Input acts only when the grabber is idle, and fire wins over left and right.
		if (((GameContext)host).fireHeld == 1 && grabState == 0) {
			// Drop length that brings the grabber down to the top of the shelf.
			dropLength = shelfY - ropeTop - shelfImage.getHeight();
			grabState = 1;
			grabber.nextFrame();
			}
		else if (((GameContext)host).leftHeld == 1 && grabState == 0) {
			grabber.x -= baseSpeed;
			if (grabber.x < 0) grabber.x = 0;
			}
		else if (((GameContext)host).rightHeld == 1 && grabState == 0) {
			grabber.x += baseSpeed;
			if (grabber.x + grabber.width > ((GameContext)host).width) grabber.x = ((GameContext)host).width - grabber.width;
			}
		}
	
	public final void paint(Graphics g) {
		// Draw sky
		for (int i = 0; i < ((GameContext)host).width; i += skyImage.getWidth()) {
			g.drawImage(skyImage, i, 0, 0);
		}		
		// Draw vines
		g.drawImage(vinesImage, 0, (((GameContext)host).height >> 2) - (((GameContext)host).height >> 5), 0);
		g.drawImage(vinesImage, ((GameContext)host).width >> 1, (((GameContext)host).height >> 2) - (((GameContext)host).height >> 5), 0);
		
		// Draw shelves
		g.setColor(0x4444);
		for (int i = -50; i < ((GameContext)host).width; i += 30) {
			if (!dropping) g.drawImage(shelfImage, i + scrollOffset, shelfY, 0);
			else g.drawImage(shelfImage, i + scrollOffset, dropY, 0);
			}
		
		// Draw statues
		for (int i = 0; i < statueX.length; i++) {
			if (statueX[i] == -999) continue;
			if (!dropping) g.drawImage(statueImage, statueX[i], shelfY + (shelfImage.getHeight() >> 2), 32 | 4);
			else g.drawImage(statueImage, statueX[i], dropY + (shelfImage.getHeight() >> 2), 32 | 4);
			}
		drawStatues(g, 12-statuesCollected, statueImage);
		
		// Draw speedometer
		g.drawImage(speedoImage, speedoX, speedoY, 16 | 1);
		g.setColor(0xFF0000);
		g.drawLine(speedoX, speedoY, lineDx+speedoX, lineDy+speedoY);
		g.drawLine(speedoX + 1, speedoY, lineDx+speedoX + 1, lineDy+speedoY);
		
		super.paint(g);
		
		// Draw grabber
		for (int i = grabber.y; i > 0; i -= pipeImage.getHeight()) g.drawImage(pipeImage, grabber.x + (grabber.width >> 1), i, 32 | 1);
		if (holdingStatue) g.drawImage(statueImage, grabber.x + (grabber.width >> 1), grabber.y + grabber.offsetY, 32 | 1);
		// The aim arrow shows only while the grabber is idle.
		if (grabState == 0) g.drawImage(arrowImage, grabber.x + (grabber.width >> 1), groundY, 16 | 1);
		grabber.draw(g);
		
		if (finished) drawResult(g, true);
		}
	
	private void updateAim() {
		lineDx = (short) (-20 * ((GameContext)host).trig(arrowAngle, 1) / 100);
		lineDy = (short) (20 * ((GameContext)host).trig(arrowAngle, 0) / 100);
		}
	
	private void setHints() {
		String[] strings = {
			"Use left and right to move the grabber, and fire to send it down.",
			"Collect the number of statues given at the top to win!",
			"You'll need to time it carefully to beat the clock!"
			};
		super.hints = strings;
		setPage(0);
		}
	
	public final void onKeyPressed(int code) {
		super.onKeyPressed(code);
		switch (code) {
			// Key 8 steps through the hint pages. After the last page it clears pending.
			case 8:
				switch (page) {
					case 0:
						setPage(1);
						return;
					case 1:
						setPage(2);
						return;
					default:
						pending = null;
						return;
					}
			}
		}
	}
