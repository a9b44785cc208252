/*
 * Runs a grabber game in which the player slides a grabber sideways and drops it onto statues
 * drifting right along a shelf, winning after twelve catches. resetScreen loads the images and
 * derives sizes and speeds from the screen. tickScreen moves the shelf and statues, advances the
 * hook's down-and-up swing in two sub-steps per tick, then reads keys, and paint draws the scene
 * from that same state. hookState links them: 0 lets the grabber move and fire, 1 is the descent
 * and -1 the return. Every third catch lowers the shelf and slows the hook, and each catch rerolls
 * swingSpeed, which the gauge needle shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GrabberLevel extends RoomView {
    // Gameplay state
    private int[] statueX;
    /**
     * Horizontal gap between neighbouring statue slots, a sixth of the screen width.
     */
    private int slotSpacing;
    private int hookLength;
    /**
     * Phase of the current drop, advanced by swingStep per sub-step; the hook turns back near 90
     * and finishes near 180.
     */
    private int swingAngle;
    private int swingOffset;
    private int ropeBase;
    /**
     * Lowered by one at the third, sixth and ninth catch, so later drops take more sub-steps.
     */
    private int swingStep = 5;
    /**
     * 0 is idle, 1 descending, -1 returning.
     */
    private byte hookState;
    private boolean statueCaught = false;
    private byte statuesCollected = 0;
    /**
     * Vertical span from the rope base down to the button row; the shelf starts a quarter into it
     * and each lowering moves it down a fifth.
     */
    private int shelfRange;
    private int shelfY;
    /**
     * Shelf y used while shelfMoving, stepping from the old shelfY toward the new one.
     */
    private int shelfAnimY;
    private boolean shelfMoving = false;
    /**
     * Horizontal shift of the shelf tiles, kept below scrollWrap.
     */
    private int skyScroll;
    private int scrollWrap;
    /**
     * Current drift speed; statues and shelf move by half of it per tick, and it is rerolled near
     * moveSpeed at each catch.
     */
    private byte swingSpeed;
    private byte moveSpeed;
    private short pipeX = 0;
    private short pipeY = 0;
    private short lineDx = 0;
    private short lineDy = 0;
    private int lineAngle = 0;
    private short ropeLimit = 0;

    // Images
    private Image statueImage = null;
    private Image pipeImage = null;
    private Image shelfImage = null;
    private Image arrowImage = null;
    private Image speedoImage = null;
    private Image vineImage = null;
    private Image skyImage = null;

    // Sprites
    private GameAssets grabber;

    /**
     * Constructs a GrabberLevel.
     *
     * @param screen The parent GameScreen.
     * @param theme  The level theme.
     */
    public GrabberLevel(final GameScreen screen, final short theme) {
        RoomView.app = screen;
        this.screenId = theme;
        duration = 90 * app.unitSize;
        timer = duration;
        stateFlag = 1;
    }

    // Level initialization
    public final void resetScreen() {
        super.resetScreen();

        Image grabberImage = GameAssets.loadImage("/aztec2/grabber.png");
        this.pipeImage = GameAssets.loadImage("/aztec2/grabberPipe.png");
        this.shelfImage = GameAssets.loadImage("/aztec2/grabberShelf.png");
        this.statueImage = GameAssets.loadImage("/aztec2/grabberstatue.png");
        this.arrowImage = GameAssets.loadImage("/medievil2/arrows.png");
        app.loadProgress += 10;
        this.speedoImage = GameAssets.loadImage("/aztec2/grabberSpeedo.png");
        this.vineImage = GameAssets.loadImage("/aztec2/grabberVines.png");
        this.skyImage = GameAssets.loadImage("/aztec2/grabberSky.png");
        // The frame height passed is half the image height; nextFrame is called when a drop starts
        // and again when it turns back.
        this.grabber = new GameAssets(grabberImage, grabberImage.getWidth(), grabberImage.getHeight() >> 1);
        // imageWidth serves as the grabber's left x throughout, and direction as its y; this
        // centres it.
        this.grabber.imageWidth = (app.screenWidth >> 1) - (grabberImage.getWidth() >> 1);
        app.loadStage = 320;
        app.loadProgress += 10;
        this.statueX = new int[25];
        app.loadStage = 340;
        // With a 240-pixel screen the spacing is 40, so the 25 statues start at 0, 40, ... 960 and
        // wrap once past 1000 in tickScreen.
        this.slotSpacing = app.screenWidth / 6;
        this.initStatues();
        this.ropeBase = textY << 1;
        this.grabber.direction = this.ropeBase + this.swingOffset;
        app.loadProgress += 10;
        app.loadStage = 360;
        // For example a width of 240 and unitSize 10 give 12, so statues drift 6 pixels per tick.
        this.swingSpeed = (byte) (app.screenWidth / (app.unitSize << 1));
        this.moveSpeed = this.swingSpeed;
        this.scrollWrap = 30;
        this.shelfRange = app.screenHeight - buttons[0].frameWidth - (textY << 1);
        app.loadProgress += 10;
        this.shelfY = (textY << 1) + (this.shelfRange >> 2);
        pauseTicks = (byte) (app.unitSize / 3);
        // The gauge is drawn centred on pipeX, so 9/16 of its width puts its left edge about a
        // sixteenth of its width in from the screen edge.
        this.pipeX = (short) ((this.speedoImage.getWidth() >> 1) + (this.speedoImage.getWidth() >> 4));
        this.pipeY = (short) (this.speedoImage.getHeight() >> 2);
        // At base speed this is 90, for example 12 * 180 / 24; it spans 0 at swingSpeed 0 to 180
        // at twice moveSpeed, the limits tickScreen allows.
        this.lineAngle = this.swingSpeed * 180 / (this.moveSpeed << 1);
        app.loadProgress += 10;
        this.updateLine();
        this.ropeLimit = (short) (app.screenWidth >> 1);
        this.setInstructions();
    }

    // Initializes the positions of the statues.
    private void initStatues() {
        for (int i = 0; i < this.statueX.length; ++i) {
            this.statueX[i] = this.slotSpacing * i;
        }
    }

    // Game logic update
    public final void tickScreen() {
        super.tickScreen();
        // Once won, updates stop while showHint is 1, freezing the scene behind the win banner.
        if (showHint == 1 && won) {
            return;
        }
        if (this.shelfMoving) {
            this.shelfAnimY += this.moveSpeed;
            if (this.shelfAnimY >= this.shelfY) {
                // Snaps to shelfY: with shelfY 100 and shelfAnimY 104 this gives 104 - 4 = 100.
                this.shelfAnimY -= this.shelfAnimY % this.shelfY;
                this.shelfMoving = false;
            }
        }
        for (int i = 0; i < this.statueX.length; ++i) {
            if (this.statueX[i] != -999) {
                this.statueX[i] += this.swingSpeed >> 1;
                if (this.statueX[i] > this.statueX.length * this.slotSpacing) {
                    // Past the end of the 25 slots a statue reappears one statue width left of x
                    // 0.
                    this.statueX[i] = -this.statueImage.getWidth();
                }
            }
        }
        this.skyScroll += this.swingSpeed >> 1;
        // 30 is also the spacing of the shelf tiles in paint, so the shift repeats without a jump.
        this.skyScroll %= this.scrollWrap;
        for (int j = 0; j < 2; ++j) {
            if (this.hookState != 0) {
                this.swingOffset = app.trig(this.swingAngle, 0) * this.hookLength / 100;
                this.swingAngle += this.swingStep;
            }
            else {
                this.swingOffset = 0;
                this.swingAngle = 0;
            }
            this.grabber.direction = this.ropeBase + this.swingOffset;
            // The descent turns back once swingAngle is within swingStep of 90, exactly at 90 with
            // step 5 and at 88 with step 4.
            if (Math.abs(this.swingAngle - 90) <= this.swingStep && this.hookState == 1) {
                this.hookState = -1;
                this.grabber.nextFrame();
                for (int k = 0; k < this.statueX.length; ++k) {
                    // A statue is caught when its centre lies strictly inside the middle third of
                    // the grabber frame; with the grabber at x 100 and frameWidth 30 that is
                    // between 110 and 120. The loop does not stop at a match, so one drop can take
                    // several statues.
                    if (this.statueX[k] + (this.statueImage.getWidth() >> 1) > this.grabber.imageWidth + this.grabber.frameWidth / 3 && this.statueX[k] + (this.statueImage.getWidth() >> 1) < this.grabber.imageWidth + this.grabber.frameWidth / 3 * 2) {
                        this.statueX[k] = -999;
                        this.statueCaught = true;
                        ++this.statuesCollected;
                        // nextInt() % 3 ranges from -2 to 2; a result above twice moveSpeed or
                        // below zero, possible only when moveSpeed is under 2, falls back to
                        // moveSpeed.
                        this.swingSpeed = (byte) (this.moveSpeed + app.random.nextInt() % 3);
                        if (this.swingSpeed > this.moveSpeed << 1 || this.swingSpeed < 0) {
                            this.swingSpeed = this.moveSpeed;
                        }
                        this.lineAngle = this.swingSpeed * 180 / (this.moveSpeed << 1);
                        this.updateLine();
                        if (this.statuesCollected == 12) {
                            // This is a short countdown before nextState is raised.
                            pauseTicks = (byte) (app.unitSize * 3);
                            won = true;
                            return;
                        }
                        // Reached at the third, sixth and ninth catch, taking swingStep from 5 to
                        // 4, 3 and 2; the twelfth catch returns before this.
                        if (this.statuesCollected % 3 == 0) {
                            this.shelfMoving = true;
                            this.shelfAnimY = this.shelfY;
                            this.shelfY += this.shelfRange / 5;
                            --this.swingStep;
                        }
                    }
                }
            }
            else {
                // The return ends within swingStep of 180, resetting the hook to idle and ending
                // the carried statue's drawing.
                if (Math.abs(this.swingAngle - 180) > this.swingStep || this.hookState != -1) {
                    continue;
                }
                this.hookState = 0;
                this.statueCaught = false;
                this.swingAngle = 0;
                this.hookLength = 0;
            }
        }
        // While pauseTicks is non-zero, input is ignored. It starts at unitSize/3 and ends the level once
        // it runs out after the twelfth statue.
        if (pauseTicks != 0) {
            pauseTicks--;
            if (pauseTicks == 0 && this.statuesCollected == 12) {
                nextState = 1;
                return;
            }
            return;
        }
        if (app.keyFire == 1 && this.hookState == 0) {
            // hookLength reaches from ropeBase to the top of the shelf image above shelfY.
            this.hookLength = this.shelfY - this.ropeBase - this.shelfImage.getHeight();
            this.hookState = 1;
            this.grabber.nextFrame();
            return;
        }
        // Movement is allowed only while idle and is clamped so the frame stays within the screen
        // width.
        if (app.keyLeft == 1 && this.hookState == 0) {
            this.grabber.imageWidth -= this.moveSpeed;
            if (this.grabber.imageWidth < 0) {
                this.grabber.imageWidth = 0;
                return;
            }
        }
        else if (app.keyRight == 1 && this.hookState == 0) {
            this.grabber.imageWidth += this.moveSpeed;
            if (this.grabber.imageWidth + this.grabber.frameWidth > app.screenWidth) {
                this.grabber.imageWidth = app.screenWidth - this.grabber.frameWidth;
            }
        }
    }

    // Draw everything
    public final void paint(final Graphics g) {
        for (int x = 0; x < app.screenWidth; x += this.skyImage.getWidth()) {
            g.drawImage(this.skyImage, x, 0, 0);
        }
        g.drawImage(this.vineImage, 0, (app.screenHeight >> 2) - (app.screenHeight >> 5), 0);
        g.drawImage(this.vineImage, app.screenWidth >> 1, (app.screenHeight >> 2) - (app.screenHeight >> 5), 0);
        g.setColor(17476);
        // Because skyScroll stays below 30, the first tile always begins left of x 0.
        for (int i = -50; i < app.screenWidth; i += 30) {
            if (!this.shelfMoving) {
                g.drawImage(this.shelfImage, i + this.skyScroll, this.shelfY, 0);
            }
            else {
                g.drawImage(this.shelfImage, i + this.skyScroll, this.shelfAnimY, 0);
            }
        }
        for (int j = 0; j < this.statueX.length; ++j) {
            if (this.statueX[j] != -999) {
                if (!this.shelfMoving) {
                    // Statues are bottom-anchored a quarter of the shelf image height below
                    // shelfY, and use shelfAnimY while the shelf slides so they move with it.
                    g.drawImage(this.statueImage, this.statueX[j], this.shelfY + (this.shelfImage.getHeight() >> 2), Graphics.BOTTOM | Graphics.LEFT);
                }
                else {
                    g.drawImage(this.statueImage, this.statueX[j], this.shelfAnimY + (this.shelfImage.getHeight() >> 2), Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        // The icons show how many of the twelve statues remain.
        this.drawIcons(g, 12 - this.statuesCollected, this.statueImage);
        g.drawImage(this.speedoImage, this.pipeX, this.pipeY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16711680);
        // Two adjacent lines make the needle two pixels wide.
        g.drawLine(this.pipeX, this.pipeY, this.lineDx + this.pipeX, this.lineDy + this.pipeY);
        g.drawLine(this.pipeX + 1, this.pipeY, this.lineDx + this.pipeX + 1, this.lineDy + this.pipeY);
        // The rope, carried statue, arrow and grabber are painted after RoomView's paint, so they
        // appear above what it draws.
        super.paint(g);
        // The rope is tiled from the grabber top up to the screen top.
        for (int y = this.grabber.direction; y > 0; y -= this.pipeImage.getHeight()) {
            g.drawImage(this.pipeImage, this.grabber.imageWidth + (this.grabber.frameWidth >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.statueCaught) {
            g.drawImage(this.statueImage, this.grabber.imageWidth + (this.grabber.frameWidth >> 1), this.grabber.direction + this.grabber.offset_REF_PIXEL2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.hookState == 0) {
            g.drawImage(this.arrowImage, this.grabber.imageWidth + (this.grabber.frameWidth >> 1), topMargin, Graphics.TOP | Graphics.HCENTER);
        }
        this.grabber.paintDefault(g);
        if (won) {
            this.drawWinBanner(g, true);
        }
    }

    // Updates the speedometer needle from the current speed angle
    private void updateLine() {
        // Called after reset and after each catch, whenever lineAngle changes, so the needle drawn
        // in paint follows swingSpeed.
        this.lineDx = (short) (-20 * app.trig(this.lineAngle, 1) / 100);
        this.lineDy = (short) (20 * app.trig(this.lineAngle, 0) / 100);
    }

    // Initialize level instructions
    private void setInstructions() {
        super.instructions = new String[3];
        super.instructions[0] = "Use left and right to move the grabber, and fire to send it down.";
        super.instructions[1] = "Collect the number of statues given at the top to win!";
        super.instructions[2] = "You'll need to time it carefully to beat the clock!";
        this.showInstructions(0);
    }

    // Handle menu/dialog navigation
    public final void handleBaseKey(final int key) {
        super.handleBaseKey(key);
        // After RoomView handles the key, FIRE with menuSelection 0 or 1 shows the next
        // instruction page; any other value clears popup.
        if (key == Canvas.FIRE) {
            switch (menuSelection) {
                case 0: {
                    this.showInstructions(1);
                    break;
                }
                case 1: {
                    this.showInstructions(2);
                    break;
                }
                default: {
                    popup = null;
                    break;
                }
            }
        }
    }
}
