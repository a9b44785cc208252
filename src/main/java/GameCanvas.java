import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas members the rooms reach through a (GameCanvas) cast: screen size, timing, held keys,
 * the bitmap font, button labels and the theme colours.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	// Ticks per second: GameScreenThread sleeps 50 ms between frames.
	public int						unitSize		= 20;
	public int						screenWidth;
	public int						screenHeight;
	public int						loadProgress;
	public int						loadStage;
	public Random					random			= new Random();
	// 1 while that game action is held, else 0.
	public int						keyUp, keyDown, keyLeft, keyRight, keyFire;
	public GameAssets				assets;
	// [0] answer option, [1] Back, [2] wide button.
	public Image[]					buttonImages;
	public Image					menuImage, moreAboveImage, moreBelowImage;
	public int						lineCount;
	public boolean					clearBackground	= true;
	// Crystals won so far.
	public int						baseTime;
	// One colour per zone: future, medieval, ocean, aztec, none, dome.
	public int[][]					themeColors		= { { 0x1c3f78 }, { 0x5c3a12 }, { 0x0f5a66 }, { 0x3f5a12 }, { 0x333333 }, { 0x6b5410 } };
	public int						themeIndex;

	protected GameCanvas()
	{
		super(false);
	}

	/**
	 * The label's id is kept in frameWidth (the 9-argument constructor's last argument).
	 */
	public void addButton(int image, String text, int x, int y, int align, int id, Stack buttons)
	{
		removeButton(id, buttons);
		buttons.addElement(new GameAssets(buttonImages[image], null, x, y, align, text, null, 0, id));
	}

	public static void removeButton(int id, Stack buttons)
	{
		for (int n = buttons.size() - 1; n >= 0; n--) {
			if (((GameAssets) buttons.elementAt(n)).frameWidth == id) {
				buttons.removeElementAt(n);
			}
		}
	}

	public void drawButtons(Stack buttons, int x, int align, int id)
	{
		for (int n = 0; n < buttons.size(); n++) {
			if (((GameAssets) buttons.elementAt(n)).frameWidth == id) {
				((GameAssets) buttons.elementAt(n)).alignX(x, align);
			}
		}
	}

	public void drawButtonGroup(Graphics g, Image marker, Stack buttons)
	{
		for (int n = 0; n < buttons.size(); n++) {
			GameAssets button = (GameAssets) buttons.elementAt(n);
			button.drawLabel(g);
			if (!button.hidden && marker != null) {
				g.drawImage(marker, button.posX, button.posY + button.imageHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}

	public void drawPanelFrame(Graphics g, int x, int y, int w, int h)
	{
		GameAssets.drawFrame(g, x, y, w, h, GameAssets.loadMenuImages());
	}

	public String[] wrapLines(String text, int width, GameAssets font)
	{
		GameAssets wrapped = GameAssets.wrapText(font == null ? assets : font, text, width);
		String[] lines = new String[wrapped.length()];
		for (int n = 0; n < lines.length; n++) {
			lines[n] = wrapped.getLine(n);
		}
		lineCount = lines.length;
		return lines;
	}

	/**
	 * 100 times the sine (which 0) or cosine (which 1) of the angle in degrees.
	 */
	public int trig(int degrees, int which)
	{
		double radians = Math.toRadians(degrees);
		return (int) Math.floor(100 * (which == 0 ? Math.sin(radians) : Math.cos(radians)) + 0.5);
	}

	/**
	 * The same image in grey, for the silver bar.
	 */
	public Image buildBar(Image bar)
	{
		int[] pixels = new int[bar.getWidth() * bar.getHeight()];
		bar.getRGB(pixels, 0, bar.getWidth(), 0, 0, bar.getWidth(), bar.getHeight());
		for (int n = 0; n < pixels.length; n++) {
			int grey = (((pixels[n] >> 16) & 0xff) + ((pixels[n] >> 8) & 0xff) + (pixels[n] & 0xff)) / 3;
			pixels[n] = (pixels[n] & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(pixels, bar.getWidth(), bar.getHeight(), true);
	}
}
