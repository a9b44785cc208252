import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoomView
{

    protected boolean wasHeld = false;
    protected short theme;
    public int centerX;
    public int textY;
    public static GameScreen screen;
    public int topY = 0;
    protected byte mode;
    protected byte timeUpState = 0;
    public int remainingTicks;
    protected int minutes;
    protected int seconds;
    protected int reserved;
    protected byte running = 0;
    protected byte blinkTicks;
    protected byte blinkPhase;
    private Image exitImage;
    protected Image crystalImage;
    byte finished = 0;
    int boxWidth = 30;
    int boxHeight = 52;
    protected byte showHint = 1;
    public Sprite[] buttons;
    Image[] softkeys;
    Image topBar;
    public int leftIndex = 0;
    public int rightIndex = 1;
    public int nextIndex = 2;
    String[] levelNames = new String[] {
        "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE", "TEN", ""
    };
    boolean active = false;
    Sprite dialog;
    int selectedLevel = 0;
    int dialogTimer = 0;
    Image digitOn;
    Image digitOff;
    Image counterTab;
    int digitWidth;
    int digitHeight;
    byte digits[];
    int lastValue;
    int altStyle;

    /**
     * Opens the intro dialog for level j. j indexes levelNames, so it must be 0 to 10. Nothing
     * happens while dialogMode is 0.
     */
    public final void showDialog(int j)
    {
        if(screen.dialogMode == 0)
        {
            return;
        }
        // Refreshes the shown time with one second taken off before the dialog opens.
        tick(1);
        // The presenter image is cached on the shared screen and loaded only once.
        if(screen.presenterImage == null)
        {
            screen.presenterImage = Sprite.loadImage("/mainMenu/rob.png");
        }
        selectedLevel = j;
        dialog = new Sprite(levelNames[j], "Richard O'Brian", screen, screen.presenterImage, true);
        // A quarter of a second in frames, e.g. 5 at 20 fps; paint counts it down.
        dialogTimer = screen.fps / 4;
    }

    protected void keyPressed(int i)
    {
    }

    protected void onStep(int i)
    {
    }

    protected RoomView()
    {
        // -999 makes drawDigits rebuild its digit cache on the first call.
        lastValue = -999;
    }

    public void init()
    {
        centerX = screen.canvasWidth / 2;
        topY = 5;
        textY = 15 + topY;
        softkeys = new Image[2];
        softkeys[0] = Sprite.loadImage("/mainMenu/gameSoftkeyLeft.png");
        softkeys[1] = Sprite.loadImage("/mainMenu/gameSoftkeyRight.png");
        topBar = Sprite.loadImage("/mainMenu/topBar.png");
        screen.loadProgress = 0;
        if(screen.player != null)
        {
            screen.player.stop();
            screen.stopMusic();
        }
        // Theme 5 starts no track; any player found above has already been stopped.
        if(theme != 5)
        {
            screen.stopMusic();
            screen.playMusic(theme);
        }
        screen.loadProgress = 40;
        crystalImage = Sprite.loadImage("/mainMenu/crystalBig.png");
        screen.loadProgress = 130;
        initButtons();
    }

    /**
     * Reads softkeys, so init must load them first. leftIndex, rightIndex and nextIndex pick the
     * three slots.
     */
    public final void initButtons()
    {
        screen.loadProgress = 180;
        exitImage = Sprite.loadImage("/aztec2/exit.png");
        if(screen.menuSymbol == null)
        {
            screen.menuSymbol = Sprite.loadImage("/mainMenu/menuSymbol.png");
        }
        buttons = new Sprite[3];
        buttons[leftIndex] = new Sprite(softkeys[0], null, 0, screen.canvasHeight, 99, null, screen.menuSymbol, 0, leftIndex);
        buttons[rightIndex] = new Sprite(softkeys[1], null, screen.canvasWidth, screen.canvasHeight, 101, null, exitImage, 0, rightIndex);
        buttons[leftIndex].offset = -13;
        buttons[rightIndex].offset = 13;
        buttons[nextIndex] = new Sprite(screen.buttonImages[2], null, screen.canvasWidth / 2, screen.getHeight() - screen.margin, 103, "Next", null, 0, nextIndex);
        screen.buttonImages[0].getHeight();
    }

    /**
     * Called once per frame. The time-up state is set only on the step that lands exactly on 0.
     */
    public void tick()
    {
        remainingTicks--;
        tick(0);
        if(remainingTicks == 0)
        {
            timeUpState = 2;
        }
    }

    public final void tick(int i)
    {
        // Adding one second of ticks rounds up, so the last part-second still reads 0:01. At 20
        // fps, 1180 ticks gives 1200/1200 = 1 minute and 60 - 60 = 0 seconds, so 1:00; 1179 gives
        // 0:59.
        minutes = (remainingTicks + screen.fps) / (60 * screen.fps);
        seconds = ((remainingTicks + screen.fps) / screen.fps - minutes * 60) - i;
        if(seconds == 60)
        {
            seconds = 0;
        }
    }

    public final void markFinished()
    {
        if(finished == 1)
        {
            return;
        }
        finished = 1;
    }

    public void paint(Graphics g)
    {
        g.drawImage(topBar, 0, 0, 0);
        if(running == 1 && dialog == null)
        {
            // The exit softkey is hidden on odd blink phases.
            if(blinkPhase == 0)
            {
                buttons[rightIndex].draw(g);
            }
            // Blinks in the last ten seconds, or while the hint is on and wasHeld is set.
            if(remainingTicks < 10 * screen.fps || showHint == 1 && wasHeld)
            {
                blinkTicks++;
                // The phase flips every fps/4 + 1 frames, e.g. every 6 at 20 fps. blinkTicks is a
                // byte, so fps/4 must stay below 127.
                if(blinkTicks > screen.fps / 4)
                {
                    blinkPhase++;
                    blinkPhase %= 2;
                    blinkTicks = 0;
                }
            }
        }
        screen.getWidth();
        screen.font.stringWidth("2:00A");
        screen.getWidth();
        screen.font.stringWidth("2:00");
        drawTimer(g);
        // While a dialog is open, the Next button takes the left softkey's place.
        if(dialog == null)
        {
            buttons[leftIndex].draw(g);
        } else
        if(dialog != null)
        {
            dialogTimer--;
            dialog.drawDialog(g);
            buttons[nextIndex].draw(g);
        }
    }

    public final void drawTimer(Graphics g)
    {
        if(seconds == 60)
        {
            seconds = 0;
        }
        // Single-digit seconds get a leading zero, giving 1:05 rather than 1:5.
        if(seconds >= 10)
        {
            screen.font.drawString(g, screen.canvasWidth - screen.margin, topBar.getHeight() / 2, "" + minutes + ":" + seconds, 2, 3);
        } else
        {
            screen.font.drawString(g, screen.canvasWidth - screen.margin, topBar.getHeight() / 2, "" + minutes + ":0" + seconds, 2, 3);
        }
    }

    public void paintOverlay(Graphics g)
    {
    }

    protected final void drawMessageBox(Graphics g, boolean flag)
    {
        // The crystal is always drawn, anchored bottom centre; the text box only when flag is set
        // and no dialog is open.
        g.drawImage(crystalImage, screen.getWidth() / 2, screen.getHeight(), 33);
        if(!flag)
        {
            return;
        }
        if(dialog != null)
        {
            return;
        }
        // Centres a box three lines high; text starts half a line down.
        int i = screen.canvasHeight / 2 - (screen.font.lineHeight() * 3) / 2;
        g.setColor(screen.themeColors[theme][0]);
        screen.fillBox(g, screen.margin, i, screen.canvasWidth - 2 * screen.margin, screen.font.lineHeight() * 3);
        i += screen.font.lineHeight() / 2;
        i += screen.font.drawString(g, screen.canvasWidth / 2, i, "You have collected the crystal", 1, 1);
        screen.font.drawString(g, screen.canvasWidth / 2, i, "You must now leave the room!", 1, 1);
    }

    public final void drawDistance(Graphics g, int i, Image image)
    {

        drawDigits(g, i, image);
    }

    /**
     * Loaded once. Themes 0 and 2 have their own digit art; every other theme shares one set.
     */
    protected final void loadDistanceImages()
    {
        if(digitOn != null)
        {
            return;
        }
        switch(theme)
        {
        case 0: // '\0'
            digitOn = Sprite.loadImage("/future2/distanceF0.png");
            digitOff = Sprite.loadImage("/future2/distanceF1.png");
            break;

        case 2: // '\002'
            digitOn = Sprite.loadImage("/ocean2/distanceI0.png");
            digitOff = Sprite.loadImage("/ocean2/distanceI1.png");
            break;

        default:
            digitOn = Sprite.loadImage("/medievil2/distanceM0.png");
            digitOff = Sprite.loadImage("/medievil2/distanceM1.png");
            break;
        }
        counterTab = Sprite.loadImage("/mainMenu/counterTab.png");
        digitWidth = digitOn.getWidth();
        // digitOff holds two cells stacked, so one cell is half its height.
        digitHeight = digitOff.getHeight() >> 1;
    }

    public final void drawDigits(Graphics g, int i, Image image)
    {
        int j = centerX;
        int k = topY;
        if(digitOn == null)
        {
            loadDistanceImages();
        }
        // Nothing is drawn until the digit images give a non-zero cell height.
        if(digitHeight == 0)
        {
            return;
        }
        if(lastValue != i)
        {
            // Rebuilt only when the value changes. Expects a non-negative value; '0' is 48, so
            // subtracting 48 maps each character to 0..9.
            digits = ("" + i).getBytes();
            lastValue = i;
            for(int l = 0; l < digits.length; l++)
            {
                digits[l] -= 48;
            }

        }
        g.drawImage(counterTab, screen.canvasWidth / 2, 0, 17);
        drawBar(g, j - digitWidth * 2, k, digitWidth * 2);
        if(image != null)
        {
            g.drawImage(image, j - digitWidth, k + (digitHeight >> 1), 3);
        }
        // A single digit is padded to two cells, the left drawn like a zero, so 7 shows as 07.
        if(digits.length == 1)
        {
            // The clip shows one cell of each strip.
            g.setClip(j, k, 2 * digitWidth, digitHeight);
            drawBar(g, j + digitWidth, k, digitWidth);
            drawBar(g, j, k, digitWidth);
            g.drawImage(digitOff, j, k - digitHeight, 0);
            if(digits[0] != 0)
            {
                // digitOn stacks 9 at the top down to 1, so digit d is shifted up 9 - d cells:
                // none for 9, eight for 1.
                g.drawImage(digitOn, j + digitWidth, k - (9 - digits[0]) * digitHeight, 0);
            } else
            {
                g.drawImage(digitOff, j + digitWidth, k - digitHeight, 0);
            }
        } else
        {
            g.setClip(j, k, digits.length * digitWidth, digitHeight);
            for(int i1 = 0; i1 < digits.length; i1++)
            {
                drawBar(g, j + i1 * digitWidth, k, digitWidth);
                if(digits[i1] != 0)
                {
                    g.drawImage(digitOn, j + i1 * digitWidth, k - (9 - digits[i1]) * digitHeight, 0);
                } else
                if(altStyle == 1)
                {
                    g.drawImage(digitOff, j + i1 * digitWidth, k, 0);
                }else 
                {
                    g.drawImage(digitOff, j + i1 * digitWidth, k - digitHeight, 0);
                }
            }

        }
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
    }

    /**
     * Frame in the theme colour with a black inside inset one pixel; theme 1 and unknown themes
     * share one colour.
     */
    public final void drawBar(Graphics g, int i, int j, int k)
    {
        switch(theme)
        {
        case 0: // '\0'
            g.setColor(0xe7e137);
            g.fillRect(i, j, k, digitHeight);
            g.setColor(0);
            g.fillRect(1 + i, 1 + j, -2 + k, -2 + digitHeight);
            break;

        case 2: // '\002'
            g.setColor(0xa79b8f);
            g.fillRect(i, j, k, digitHeight);
            g.setColor(0);
            g.fillRect(1 + i, 1 + j, -2 + k, -2 + digitHeight);
            break;

        case 1: // '\001'
        default:
            g.setColor(0xa17f4c);
            g.fillRect(i, j, k, digitHeight);
            g.setColor(0);
            g.fillRect(1 + i, 1 + j, -2 + k, -2 + digitHeight);
            break;
        }
    }
}
