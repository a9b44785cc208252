/*
 * Runs a timed 3x3 grid game in which ticket stacks appear in random cells for a random time and
 * the player presses keys 1 to 9 to collect a visible stack, adding its gold and silver counts to
 * two totals. tickScreen accumulates play time and moves each cell through roll, show or wait,
 * expire and reroll. keyPressed collects from a showing cell, and paint draws the grid, the totals
 * as edge bars and a countdown. The seconds value paint computes is what tickScreen checks to end
 * the room, and resetScreen must run first because it allocates cells.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TicketStackLevel extends RoomView {
    /**
     * Per cell [col][row]: [0] gold count, [1] silver count, [2] index into stackImages chosen
     * from their difference.
     */
    public byte[][][] cells;
    /**
     * col and row are loop counters shared by tickScreen and paint.
     */
    public byte col;
    byte row;
    int cellSize;
    int offsetY;
    int offsetX;
    public byte selectedCol;
    public int goldTotal;
    public int silverTotal;
    long unusedTime;
    /**
     * Cell of the last number key, kept even when out of range; paint outlines it.
     */
    int selectedX;
    int selectedY;
    /**
     * One timestamp per tick, so every cell is compared against the same time.
     */
    long frameTime;
    // Per cell: [0] lifetime in ms (positive while a stack shows, negative while waiting), [1] start time
    public long[][][] cellState = new long[3][3][2];
    public Image[] stackImages = new Image[5];
    public Image[] stackBarImages;
    public long elapsedMillis = 0L;
    public long lastTick = 0L;
    /**
     * When resumed is set, the next tick restores elapsedMillis from pausedElapsed instead of
     * adding the time since lastTick.
     */
    boolean resumed;
    long pausedElapsed;

    public TicketStackLevel() {
    }

    public TicketStackLevel(final GameScreen screen, final short theme) {
        RoomView.app = screen;
        this.screenId = theme;
        // tickScreen and paint treat duration as seconds of play.
        duration = screen.baseTime * 5 * app.unitSize;
        timer = duration;
        stateFlag = 0;
    }

    public final void resetScreen() {
        this.cells = new byte[3][3][3];
        // Example: a 240 x 320 screen gives 216, offsetX 12, cellSize 72 and offsetY 52; offsetX
        // is taken before the division by 3 because it needs the whole grid width.
        this.cellSize = app.getWidth() - app.getWidth() / 10;
        this.cellSize -= app.getWidth() % 3;
        this.offsetX = (app.getWidth() - this.cellSize) / 2;
        this.cellSize /= 3;
        this.offsetY = app.getHeight() - this.cellSize * 3;
        this.offsetY /= 2;
        int n = 0;
        try {
            // A failing load ends the loop, leaving that image and any after it null.
            while (n < this.stackImages.length) {
                this.stackImages[n] = Image.createImage("/dome/stack" + n + ".png");
                ++n;
            }
        }
        catch (Exception ex) {
        }
        this.stackBarImages = new Image[2];
        try {
            this.stackBarImages[0] = Image.createImage("/dome/stack.png");
            // The derived second image is the one the silver bar draws.
            this.stackBarImages[1] = app.buildBar(this.stackBarImages[0]);
        }
        catch (Exception ex2) {}
        instructions = new String[1];
        instructions[0] = "Use the 1-9 keys on your handset to collect gold and silver tickets++Some stacks have fewer gold than silver so be careful!!";
        this.showInstructions(0);
    }

    public final void tickScreen() {
        // seconds is the seconds part computed in paint. It goes negative once elapsed time passes
        // duration. With duration 60 and 61000 ms elapsed, it is -1.
        if (seconds <= -1) {
            nextState = 1;
            return;
        }
        // The first tick only records the time, so its delta is zero.
        if (this.lastTick == 0L) {
            this.lastTick = System.currentTimeMillis();
        }
        if (this.resumed) {
            this.elapsedMillis = this.pausedElapsed;
            this.pausedElapsed = 0L;
            this.resumed = false;
        }
        else {
            this.elapsedMillis += System.currentTimeMillis() - this.lastTick;
        }
        this.lastTick = System.currentTimeMillis();
        this.frameTime = System.currentTimeMillis();
        for (this.row = 0; this.row < this.cells[0].length; ++this.row) {
            for (this.col = 0; this.col < this.cells[0].length; ++this.col) {
                if (this.cellState[this.col][this.row][0] == 0L) {
                    // nextInt() % 5000 ranges from -4999 to 4999. Zero or less becomes a hidden
                    // wait of 100 to 5099 ms, a positive value a showing time of 101 to 5099 ms;
                    // the added 100 keeps a roll of 0 from leaving the cell at 0.
                    this.cellState[this.col][this.row][0] = app.random.nextInt() % 5000;
                    this.cellState[this.col][this.row][1] = this.frameTime;
                    if (this.cellState[this.col][this.row][0] <= 0L) {
                        this.cellState[this.col][this.row][0] -= 100L;
                    }
                    else {
                        this.cellState[this.col][this.row][0] += 100L;
                        // Gold and silver each range from 0 to 3.
                        this.cells[this.col][this.row][0] = (byte)Math.abs(app.random.nextInt() % 4);
                        this.cells[this.col][this.row][1] = (byte)Math.abs(app.random.nextInt() % 4);
                        // gold minus silver picks the image: -3 gives 0, -2 and -1 give 1, 0 gives
                        // 2, 1 gives 3, 2 or 3 give 4; gold 1 and silver 3 give -2, so index 1.
                        this.cells[this.col][this.row][2] = (byte)(this.cells[this.col][this.row][0] - this.cells[this.col][this.row][1]);
                        if (this.cells[this.col][this.row][2] < -2) {
                            this.cells[this.col][this.row][2] = 0;
                        }
                        else if (this.cells[this.col][this.row][2] < 0) {
                            this.cells[this.col][this.row][2] = 1;
                        }
                        else if (this.cells[this.col][this.row][2] == 0) {
                            this.cells[this.col][this.row][2] = 2;
                        }
                        else if (this.cells[this.col][this.row][2] < 2) {
                            this.cells[this.col][this.row][2] = 3;
                        }
                        else {
                            this.cells[this.col][this.row][2] = 4;
                        }
                    }
                }
                else if (this.cellState[this.col][this.row][0] < 0L) {
                    // A phase ends once its start time plus its length in ms is earlier than
                    // frameTime; the cell returns to 0 and is rerolled on the next tick, not this
                    // one.
                    if (-this.cellState[this.col][this.row][0] + this.cellState[this.col][this.row][1] < this.frameTime) {
                        this.cellState[this.col][this.row][0] = 0L;
                    }
                }
                else if (this.cellState[this.col][this.row][0] > 0L && this.cellState[this.col][this.row][0] + this.cellState[this.col][this.row][1] < this.frameTime) {
                    this.cellState[this.col][this.row][0] = 0L;
                }
            }
        }
    }

    /**
     * Left empty, so this room draws nothing through drawBase.
     */
    public final void drawBase(final Graphics g) {
    }

    public final void handleBaseKey(final int key) {
        if (key == Canvas.FIRE) {
            // popup is cleared before RoomView handles FIRE, so the base handler already sees it
            // gone.
            popup = null;
        }
        super.handleBaseKey(key);
    }

    public final void keyPressed(final int key) {
        // Subtracting KEY_NUM1 maps '1' to 0, so keys 1–9 fill the grid row by row from top left.
        // Java's % keeps the sign, so keys below '1' give a negative column and are rejected. The
        // selection is stored even when rejected.
        final int selected = key - Canvas.KEY_NUM1;
        this.selectedX = selected % 3;
        this.selectedY = selected / 3;
        if (this.selectedX < 0 || this.selectedX >= this.cellState.length) {
            return;
        }
        if (this.selectedY < 0 || this.selectedY >= this.cellState.length) {
            return;
        }
        // Only a showing stack can be collected; it then waits 100 ms hidden, so the same stack
        // cannot be counted twice.
        if (this.cellState[this.selectedX][this.selectedY][0] > 0L) {
            this.goldTotal += this.cells[this.selectedX][this.selectedY][0];
            this.silverTotal += this.cells[this.selectedX][this.selectedY][1];
            this.cellState[this.selectedX][this.selectedY][0] = -100L;
            this.cellState[this.selectedX][this.selectedY][1] = System.currentTimeMillis();
        }
    }

    public final void paint(final Graphics g) {
        for (this.row = 0; this.row < this.cells[0].length; ++this.row) {
            for (this.col = 0; this.col < this.cells[0].length; ++this.col) {
                if (this.cellState[this.col][this.row][0] > 0L) {
                    g.setColor(16711680);
                    g.drawImage(this.stackImages[this.cells[this.col][this.row][2]], this.offsetX + this.col * this.cellSize + this.cellSize / 2, this.row * this.cellSize + this.offsetY + this.cellSize / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                g.setColor(16777215);
                g.drawRect(this.offsetX + this.col * this.cellSize, this.row * this.cellSize + this.offsetY, this.cellSize, this.cellSize);
                // The selected cell's outline is drawn again in another color over the plain one.
                if (this.selectedX == this.col && this.selectedY == this.row) {
                    g.setColor(65280);
                    g.drawRect(this.offsetX + this.col * this.cellSize, this.row * this.cellSize + this.offsetY, this.cellSize, this.cellSize);
                }
            }
        }
        try {
            g.setColor(-16777216);
            // The gold bar fills a strip at the left edge over the middle half of the height. Its
            // clip top sits goldTotal pixels above the strip's bottom, one pixel per gold ticket:
            // with height 320 and goldTotal 30 the clip starts at 210, 30 above 240.
            g.fillRect(0, app.getHeight() / 4, app.getWidth() / 20, app.getHeight() / 2);
            g.setColor(12895767);
            g.setClip(1, app.getHeight() / 4 * 3 - this.goldTotal, -2 + app.getWidth() / 20, app.getHeight() / 2);
            // Bar tiles are laid bottom-up from three quarters of the height until past one
            // quarter.
            for (int k = app.getHeight() / 4 * 3; k > app.getHeight() / 4; k -= this.stackBarImages[0].getHeight()) {
                g.drawImage(this.stackBarImages[0], 0, k, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setClip(0, 0, app.getWidth(), app.getHeight());
            g.setColor(-16777216);
            // The silver bar mirrors the gold one at the right edge, clipped by silverTotal and
            // drawn with stackBarImages[1].
            g.fillRect(app.getWidth() - app.getWidth() / 20, app.getHeight() / 4, app.getWidth() / 20, app.getHeight() / 2);
            g.setColor(10921638);
            g.setClip(1 + app.getWidth() - app.getWidth() / 20, app.getHeight() / 4 * 3 - this.silverTotal, -2 + app.getWidth() / 20, app.getHeight() / 2);
            for (int k = app.getHeight() / 4 * 3; k > app.getHeight() / 4; k -= this.stackBarImages[0].getHeight()) {
                g.drawImage(this.stackBarImages[1], app.getWidth() - app.getWidth() / 20, k, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setClip(0, 0, app.getWidth(), app.getHeight());
            g.setColor(0);
            g.fillRect(app.getWidth() - app.assets.measureWidth("2:00A"), 1, 200, app.assets.getFontHeight());
            g.setColor(app.themeColors[app.themeIndex][0]);
            g.drawRect(app.getWidth() - app.assets.measureWidth("2:00A"), 1, 200, app.assets.getFontHeight());
            g.setColor(-10624522);
            // Example: duration 90 and 65000 ms elapsed leave 25, shown as 0:25; 25000 ms elapsed
            // leave 65, shown as 1:05 through the zero-padded branch.
            seconds = (int)(duration - this.elapsedMillis / 1000L);
            minutes = seconds / 60;
            seconds %= 60;
            if (seconds >= 10) {
                app.assets.drawText(minutes + ":" + seconds, g, app.getWidth() - app.assets.measureWidth("2:00") - 2, app.assets.getFontHeight());
            }
            else {
                app.assets.drawText(minutes + ":0" + seconds, g, app.getWidth() - app.assets.measureWidth("2:00") - 2, app.assets.getFontHeight());
            }
        }
        catch (Exception ex) {}
        // An exception skips the rest of the bars and clock for that frame; resetting the clip
        // here keeps a narrowed clip from cutting off the popup.
        g.setClip(0, 0, app.getWidth(), app.getHeight());
        if (popup != null) {
            // Counted down here as in RoomView.paint, which this room does not call.
            dialogTimer--;
            popup.paintMenu(g);
        }
    }
}
