/*
 * Base view for a timed room, where duration counts ticks and app.unitSize ticks make one second.
 * resetScreen loads the top bar and softkey images, restarts music and calls initButtons to build
 * the three buttons. tickScreen counts duration down and sets nextState to 2 when it reaches zero.
 * paint draws the bar, the minute:second timer computed by tick, and either the left button or an
 * open instruction popup with its Next button. drawDigits shows a number as rolling digit strips,
 * loading images per screenId on first use and rebuilding the digit bytes only when the value
 * changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoomView
{

    /**
     * With showHint at 1, a set won makes paint blink the exit button even outside the last ten
     * seconds.
     */
    protected boolean won = false;
    protected short screenId;
    public int centerX;
    public int textY;
    public static GameScreen app;
    public int topY = 0;
    protected byte pauseTicks;
    /**
     * tickScreen sets this to 2 on the tick where duration reaches exactly zero.
     */
    protected byte nextState = 0;
    public int duration;
    protected int timer;
    protected int minutes;
    protected int seconds;
    protected int reserved;
    /**
     * Only when this is 1 does paint draw and blink the right-hand exit button.
     */
    protected byte stateFlag = 0;
    protected byte blinkTicks;
    /**
     * Alternates 0 and 1; the exit button is drawn only in phase 0.
     */
    protected byte blinkPhase;
    private Image exitImage;
    protected Image crystalImage;
    byte lockState = 0;
    int topMargin = 30;
    int bottomMargin = 52;
    protected byte showHint = 1;
    /**
     * Three slots indexed by leftIndex, rightIndex and nextIndex, so those must be distinct values
     * from 0 to 2.
     */
    public GameAssets[] buttons;
    Image[] softkeys;
    Image topBar;
    public int leftIndex = 0;
    public int rightIndex = 1;
    public int nextIndex = 2;
    String[] instructions = new String[] {
        "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE", "TEN", ""
    };
    boolean active = false;
    /**
     * Non-null while an instruction dialog is open; paint then shows it with the Next button
     * instead of the left button and the exit button.
     */
    GameAssets popup;
    int menuSelection = 0;
    int dialogTimer = 0;
    Image digitOn;
    Image digitOff;
    Image counterTab;
    int digitWidth;
    int digitHeight;
    /**
     * Decimal digits of lastValue, each reduced from its character code to 0 to 9.
     */
    byte digits[];
    int lastValue;
    /**
     * When 1, a zero digit shows the upper cell of digitOff instead of the lower one.
     */
    int altStyle;

    /**
     * Opens the intro dialog at a page of instructions, so page must be 0 to 10. Nothing
     * happens while dialogMode is 0.
     */
    public final void showInstructions(int page)
    {
        if(app.dialogMode == 0)
        {
            return;
        }
        // Recomputes minutes and seconds with one second taken off.
        tick(1);
        if(app.presenterImage == null)
        {
            app.presenterImage = GameAssets.loadImage("/mainMenu/rob.png");
        }
        menuSelection = page;
        popup = new GameAssets(instructions[page], "Richard O'Brian", app, app.presenterImage, true);
        // Starts at a quarter second in ticks; paint counts it down once per frame while the popup
        // is open.
        dialogTimer = app.unitSize / 4;
    }

    protected void keyPressed(int key)
    {
    }

    protected void handleBaseKey(int key)
    {
    }

    protected RoomView()
    {
        // Starting at -999 makes the first drawDigits call with an ordinary value build the digits
        // array.
        lastValue = -999;
    }

    public void resetScreen()
    {
        centerX = app.screenWidth / 2;
        topY = 5;
        textY = 15 + topY;
        softkeys = new Image[2];
        softkeys[0] = GameAssets.loadImage("/mainMenu/gameSoftkeyLeft.png");
        softkeys[1] = GameAssets.loadImage("/mainMenu/gameSoftkeyRight.png");
        topBar = GameAssets.loadImage("/mainMenu/topBar.png");
        app.loadProgress = 0;
        if(app.player != null)
        {
            app.player.stop();
            app.stopMusic();
        }
        // Screen 5 keeps whatever music was playing; any other screen restarts the track for its
        // screenId.
        if(screenId != 5)
        {
            app.stopMusic();
            app.playMusic(screenId);
        }
        app.loadProgress = 40;
        crystalImage = GameAssets.loadImage("/mainMenu/crystalBig.png");
        app.loadProgress = 130;
        // Must come after the softkeys are loaded, since initButtons reads them; loadProgress goes
        // 0, 40, 130, then 180.
        initButtons();
    }

    /**
     * Reads softkeys, so resetScreen must load them first. leftIndex, rightIndex and nextIndex pick the
     * three slots.
     */
    public final void initButtons()
    {
        app.loadProgress = 180;
        exitImage = GameAssets.loadImage("/aztec2/exit.png");
        if(app.menuSymbol == null)
        {
            app.menuSymbol = GameAssets.loadImage("/mainMenu/menuSymbol.png");
        }
        buttons = new GameAssets[3];
        // The left button is anchored at the bottom-left corner and the right one at the
        // bottom-right.
        buttons[leftIndex] = new GameAssets(softkeys[0], null, 0, app.screenHeight, 99, null, app.menuSymbol, 0, leftIndex);
        buttons[rightIndex] = new GameAssets(softkeys[1], null, app.screenWidth, app.screenHeight, 101, null, exitImage, 0, rightIndex);
        buttons[leftIndex].heightPx = -13;
        buttons[rightIndex].heightPx = 13;
        // The Next button is centred horizontally, app.margin above the bottom edge.
        buttons[nextIndex] = new GameAssets(app.buttonImages[2], null, app.screenWidth / 2, app.getHeight() - app.margin, 103, "Next", null, 0, nextIndex);
        app.buttonImages[0].getHeight();
    }

    public void tickScreen()
    {
        duration--;
        tick(0);
        // Only the tick that reaches exactly zero sets nextState; further calls drive duration
        // negative.
        if(duration == 0)
        {
            nextState = 2;
        }
    }

    public final void tick(int secondsOff)
    {
        // Adding one second's worth of ticks rounds up, e.g. unitSize 20 and duration 1199 give
        // 1219 / 1200 = 1 minute and 1219 / 20 - 60 = 0 seconds, shown as 1:00.
        minutes = (duration + app.unitSize) / (60 * app.unitSize);
        seconds = ((duration + app.unitSize) / app.unitSize - minutes * 60) - secondsOff;
        // One second off a whole minute borrows it, giving 0:59 rather than 1:0-1.
        if(seconds < 0)
        {
            seconds += 60;
            minutes--;
        }
        if(seconds == 60)
        {
            seconds = 0;
        }
    }

    public final void lockScreen()
    {
        if(lockState == 1)
        {
            return;
        }
        lockState = 1;
    }

    public void paint(Graphics g)
    {
        g.drawImage(topBar, 0, 0, 0);
        if(stateFlag == 1 && popup == null)
        {
            // The button is drawn only in phase 0, so it flashes once blinking starts and stays
            // steady otherwise.
            if(blinkPhase == 0)
            {
                buttons[rightIndex].drawLabel(g);
            }
            // Blinks in the last ten seconds, or while the hint is on and won is set.
            if(duration < 10 * app.unitSize || showHint == 1 && won)
            {
                blinkTicks++;
                // The phase flips every unitSize/4 + 1 frames, e.g. every 6 at 20 fps. blinkTicks is a
                // byte, so unitSize/4 must stay below 127.
                if(blinkTicks > app.unitSize / 4)
                {
                    blinkPhase++;
                    blinkPhase %= 2;
                    blinkTicks = 0;
                }
            }
        }
        app.getWidth();
        app.assets.measureWidth("2:00A");
        app.getWidth();
        app.assets.measureWidth("2:00");
        drawTimer(g);
        if(popup == null)
        {
            buttons[leftIndex].drawLabel(g);
        } else
        {
            dialogTimer--;
            popup.paintMenu(g);
            buttons[nextIndex].drawLabel(g);
        }
    }

    public final void drawTimer(Graphics g)
    {
        if(seconds == 60)
        {
            seconds = 0;
        }
        // Single-digit seconds get a leading zero, e.g. 2 minutes 5 seconds gives "2:05".
        if(seconds >= 10)
        {
            // Drawn at the right edge less the margin, vertically centred on the top bar.
            app.assets.drawString(g, app.screenWidth - app.margin, topBar.getHeight() / 2, "" + minutes + ":" + seconds, 2, 3);
        } else
        {
            app.assets.drawString(g, app.screenWidth - app.margin, topBar.getHeight() / 2, "" + minutes + ":0" + seconds, 2, 3);
        }
    }

    public void drawBase(Graphics g)
    {
    }

    protected final void drawWinBanner(Graphics g, boolean showText)
    {
        // The crystal is always drawn, anchored bottom centre; the text box only when showText is
        // set and no dialog is open.
        g.drawImage(crystalImage, app.getWidth() / 2, app.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        if(!showText)
        {
            return;
        }
        if(popup != null)
        {
            return;
        }
        // The box is three line heights tall and centred vertically; text starts half a line down,
        // and the first drawString's return value moves y to the second line.
        int y = app.screenHeight / 2 - (app.assets.getLineHeight() * 3) / 2;
        g.setColor(app.themeColors[screenId][0]);
        app.fillBox(g, app.margin, y, app.screenWidth - 2 * app.margin, app.assets.getLineHeight() * 3);
        y += app.assets.getLineHeight() / 2;
        y += app.assets.drawString(g, app.screenWidth / 2, y, "You have collected the crystal", 1, 1);
        app.assets.drawString(g, app.screenWidth / 2, y, "You must now leave the room!", 1, 1);
    }

    public final void drawIcons(Graphics g, int value, Image icon)
    {

        drawDigits(g, value, icon);
    }

    protected final void loadDistanceImages()
    {
        // Runs once, because a non-null digitOn marks the images as loaded.
        if(digitOn != null)
        {
            return;
        }
        // Screens 0 and 2 have their own strips; every other screenId uses the medievil2 ones.
        switch(screenId)
        {
        case 0:
            digitOn = GameAssets.loadImage("/future2/distanceF0.png");
            digitOff = GameAssets.loadImage("/future2/distanceF1.png");
            break;

        case 2:
            digitOn = GameAssets.loadImage("/ocean2/distanceI0.png");
            digitOff = GameAssets.loadImage("/ocean2/distanceI1.png");
            break;

        default:
            digitOn = GameAssets.loadImage("/medievil2/distanceM0.png");
            digitOff = GameAssets.loadImage("/medievil2/distanceM1.png");
            break;
        }
        counterTab = GameAssets.loadImage("/mainMenu/counterTab.png");
        digitWidth = digitOn.getWidth();
        // digitOff holds two cells, so half its height is one digit cell.
        digitHeight = digitOff.getHeight() >> 1;
    }

    public final void drawDigits(Graphics g, int value, Image icon)
    {
        int x = centerX;
        int y = topY;
        if(digitOn == null)
        {
            loadDistanceImages();
        }
        // With an image under two pixels tall nothing could show in the window, so nothing is
        // drawn.
        if(digitHeight == 0)
        {
            return;
        }
        if(lastValue != value)
        {
            // E.g. 305 becomes the bytes '3','0','5', which the loop reduces to 3, 0, 5.
            digits = ("" + value).getBytes();
            lastValue = value;
            for(int n = 0; n < digits.length; n++)
            {
                digits[n] -= 48;
            }

        }
        g.drawImage(counterTab, app.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // A double-width bar left of x holds the icon, centred at x - digitWidth.
        drawBar(g, x - digitWidth * 2, y, digitWidth * 2);
        if(icon != null)
        {
            g.drawImage(icon, x - digitWidth, y + (digitHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        // A single digit is shown in two cells, a zero cell at x and the digit at x + digitWidth,
        // so 7 appears as 07.
        if(digits.length == 1)
        {
            // The clip is exactly one cell row high, so only one cell of each strip shows.
            g.setClip(x, y, 2 * digitWidth, digitHeight);
            drawBar(g, x + digitWidth, y, digitWidth);
            drawBar(g, x, y, digitWidth);
            g.drawImage(digitOff, x, y - digitHeight, 0);
            if(digits[0] != 0)
            {
                // The strip is shifted up by 9 - d cells, so 9 shows the top cell and 7 the third
                // from the top.
                g.drawImage(digitOn, x + digitWidth, y - (9 - digits[0]) * digitHeight, 0);
            } else
            {
                g.drawImage(digitOff, x + digitWidth, y - digitHeight, 0);
            }
        } else
        {
            g.setClip(x, y, digits.length * digitWidth, digitHeight);
            for(int n = 0; n < digits.length; n++)
            {
                drawBar(g, x + n * digitWidth, y, digitWidth);
                if(digits[n] != 0)
                {
                    g.drawImage(digitOn, x + n * digitWidth, y - (9 - digits[n]) * digitHeight, 0);
                } else
                if(altStyle == 1)
                {
                    g.drawImage(digitOff, x + n * digitWidth, y, 0);
                }else 
                {
                    g.drawImage(digitOff, x + n * digitWidth, y - digitHeight, 0);
                }
            }

        }
        // Restores the full-screen clip so later drawing is not confined to the digit row.
        g.setClip(0, 0, app.getWidth(), app.getHeight());
    }

    /**
     * Draws a one-pixel frame in a colour chosen by screenId with a black interior, digitHeight
     * tall; screen 1 shares the default colour.
     */
    public final void drawBar(Graphics g, int x, int y, int width)
    {
        switch(screenId)
        {
        case 0:
            g.setColor(0xe7e137);
            g.fillRect(x, y, width, digitHeight);
            g.setColor(0);
            g.fillRect(1 + x, 1 + y, -2 + width, -2 + digitHeight);
            break;

        case 2:
            g.setColor(0xa79b8f);
            g.fillRect(x, y, width, digitHeight);
            g.setColor(0);
            g.fillRect(1 + x, 1 + y, -2 + width, -2 + digitHeight);
            break;

        case 1:
        default:
            g.setColor(0xa17f4c);
            g.fillRect(x, y, width, digitHeight);
            g.setColor(0);
            g.fillRect(1 + x, 1 + y, -2 + width, -2 + digitHeight);
            break;
        }
    }
}
