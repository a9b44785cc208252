/*
 * Bundles several unrelated roles into one class, and the constructor that is called picks the
 * role: particle burst, sound player, menu label, sprite-sheet animator, tutorial dialog box, list
 * of text lines, record-store wrapper and bitmap font with text readers. The roles reuse the same
 * public fields with different meanings. In the sprite role posX holds the frame height. In the
 * font role frames holds glyph images indexed by character code and offset_REF_PIXEL holds the
 * line height. The dialog role wraps its body text into a line-list instance using the game
 * screen's font object, then paints it with drawFrame and drawTextAligned. Static fields such as
 * cache, prevHash, st, strBuf and menuImages are shared by every instance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameAssets {

	/**
	 * In the label role these fields hold the real position and image size. In the sprite role
	 * posX holds the frame height, imageWidth and direction hold the draw point, imageHeight holds
	 * the sheet width and heightPx holds the sheet height.
	 */
	public int posX, posY;
	public Image[] frames;
	public int imageHeight, imageWidth;
	public int direction;
	public int currentFrame;
	public boolean hidden;
	public boolean active;

	/**
	 * Particle attributes
	 */
	public static Image particleImage = null;
	public short originX;
	public short originY;
	/**
	 * One row per particle holding x, y, dx, dy and distance travelled, with positions in
	 * sixteenths of a pixel. An x of -999 marks a particle that has finished.
	 */
	public short[][] particles;
	public short maxDistance;

	/**
	 * Sound attributes
	 */
	public Player player;
	public VolumeControl volumeControl;

	public GameAssets() {
	}

	/**
	 * Particle system constructor
	 */
	public GameAssets(int tag) {
		// The tag only selects this overload. transform is reused in this role as the count of
		// finished particles, which updateParticles compares with the particle count.
		originX = 0;
		originY = 0;
		particles = null;
		maxDistance = 0;
		transform = 0;
		active = false;
	}

	/**
	 * Spawns a burst of particles around the given position.
	 * Each particle holds x, y, dx, dy and the distance travelled.
	 */
	public boolean emitParticles(int x, int y, int count, int maxDist, Image img) {
		// A null image returns false before any field changes, so a burst already running keeps
		// going.
		if (img == null) {
			return false;
		}
		particleImage = img;
		maxDistance = (short) maxDist;
		particles = new short[count][5];
		// Addition binds tighter than the shift, so the origin is (x + jitter) * 16 with a jitter
		// from -4 to 4. For x = 10 and a jitter of 3 the origin is 208, which paint draws at 208
		// >> 4 = 13.
		originX = (short) (x + ((GameScreen) midlet.currentScreen).random.nextInt() % 5 << 4);
		originY = (short) (y + ((GameScreen) midlet.currentScreen).random.nextInt() % 5 << 4);
		transform = 0;
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = originX;
			particles[i][1] = originY;
			// The remainder of a possibly negative int gives a speed from -29 to 29 sixteenths of
			// a pixel per update on each axis.
			particles[i][2] = (byte) (((GameScreen) midlet.currentScreen).random.nextInt() % 30);
			particles[i][3] = (byte) (((GameScreen) midlet.currentScreen).random.nextInt() % 30);
			// retry particles that are too slow
			if (particles[i][2] == 0 && particles[i][3] == 0 || Math.abs(particles[i][2] + particles[i][3]) < 15) {
				// Decrementing i makes the loop redraw the same slot. Speeds are redrawn whenever
				// dx + dy is under 15 in magnitude, so opposite pairs such as 20 and -20 are
				// redrawn too.
				i--;
			}
		}
		active = true;
		return true;
	}

	/**
	 * Each call moves every live particle by its speed and adds the Manhattan length of that step
	 * to its distance. A particle is retired on the first update that finds its distance already
	 * above maxDistance. With dx 16, dy -8 and a maximum of 100, the distance is 120 after five
	 * updates and the sixth update retires it.
	 */
	public void updateParticles() {
		if (active && particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i][0] != -999) {
					if (particles[i][4] > maxDistance) {
						transform++;
						particles[i][0] = -999;
					} else {
						particles[i][0] += particles[i][2];
						particles[i][1] += particles[i][3];
						particles[i][4] += Math.abs(particles[i][2]) + Math.abs(particles[i][3]);
					}
				}
			}
			// The burst deactivates only once every particle is retired. A new emitParticles call
			// resets the counter.
			if (transform == particles.length) {
				active = false;
			}
		}
	}

	public void paint(Graphics g) {
		if (active && particles != null) {
			if (particleImage == null) {
				System.out.println("<ParticleSystem> Trying to render null image");
				return;
			}
			for (int i = 0; i < particles.length; i++) {
				if (particles[i][0] != -999) {
					// Shifting right by 4 turns the fixed-point coordinates back into pixels, and
					// the image is centred on that point.
					g.drawImage(particleImage, particles[i][0] >> 4, particles[i][1] >> 4, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Sound player constructor
	 */
	public GameAssets(int tagA, int tagB) {
	}

	/**
	 * The player is realized and prefetched here so that later starts need not acquire resources
	 * first; any failure returns false. The volume control is optional, and without one the level
	 * stays as the platform set it.
	 */
	public boolean loadSound(InputStream stream, String type, int volume) {
		try {
			player = Manager.createPlayer(stream, type);
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			return false;
		}
		volumeControl = (VolumeControl) player.getControl("VolumeControl");
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
		return true;
	}

	/**
	 * Needs a successful loadSound; a missing player raises an exception that is caught and
	 * reported as false. Setting the loop count on a player that is already started also throws
	 * and returns false. In the Mobile Media API a count of -1 loops indefinitely.
	 */
	public boolean play(int loopCount) {
		try {
			player.setLoopCount(loopCount);
			player.start();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean stop() {
		try {
			player.stop();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPlaying() {
		// True only in the STARTED state; a player that is stopped, even if prefetched, counts as
		// not playing.
		if (player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	public void setVolume(int volume) {
		// Does nothing when the loaded player offered no volume control.
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}

	/**
	 * The reference is cleared only when both stop and close succeed, so playing again needs a new
	 * loadSound.
	 */
	public boolean closePlayer() {
		try {
			player.stop();
			player.close();
			player = null;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a menu label. i is the normal frame and hv the second frame. alignAs moves (x, y)
	 * from an anchor point to the top-left corner. frame is stored in currentFrame and id in
	 * frameWidth, while heightPx starts at 0 and later shifts the icon sideways.
	 */
	public GameAssets(Image i,Image hv, int x, int y, int alignAs,String text,Image image,int frame,int id) {
		heightPx = 0;
		active = false;
		direction = 0;
		hidden = false;
		
		// The shifts use the first image's size. For a 64 by 32 image at (100, 50), code 105 gives
		// (68, 34). Codes outside the switch leave the point as given.
		switch (alignAs) {
			case 99:
				y-= i.getHeight();
				break;
			case 103: // upper Center
				x-= (i.getWidth() /2);
				y-= i.getHeight();
				break;
			case 105: // center
				x-= (i.getWidth() /2);
				y-= (i.getHeight() /2);
				break;
			case 107: // bottom center
				x-= (i.getWidth() /2);
				break;
			// With no break this case falls into 109, so bottom right subtracts both the height
			// and the full width.
			case 101: // bottom right
				y-= i.getHeight();
			case 109: // center right
				x-= i.getWidth();
		}
		
		frames = new Image[2];
		try{
			frames[0] = i;
			frames[1] = hv;
		}catch(Exception e){
		}
		posX = x;
		posY = y;
		// The label's size always comes from the first frame, whichever frame is drawn.
		imageWidth = frames[0].getWidth();
		imageHeight = frames[0].getHeight();
		currentFrame = frame;
		frameWidth = id;
		// setText runs after the resets above, so an arrow label ends up active with a direction,
		// while any other text leaves direction at 0 and active false.
		setText(text);
		this.image = image;
		
	}
	
	/**
	 * Recomputes posX only, using the constructor's codes. Code 99 is absent here and leaves the
	 * value unshifted. Codes 101 and 109 subtract the full width, and codes 103, 105 and 107
	 * subtract half of it.
	 */
	public void alignX(int align,int alignAs){
		switch (alignAs) {
		case 101: // bottom right
			align-= frames[0].getWidth();
			break;
		case 103: // upper Center
			align-= (frames[0].getWidth() /2);
			break;
		case 105: // center
			align-= (frames[0].getWidth() /2);
			break;
		case 107: // bottom center
			align-=(frames[0].getWidth() /2);
			break;

		case 109: // center right
			align-= frames[0].getWidth();
			break;
	}
	posX = align;
	}
	
	public String text;
	public Image image;
	/**
	 * Null keeps the current text. "<<" and ">>" set direction to -1 or 1 and mark the label
	 * active, so drawLabel slides the arrow sideways; other strings leave both fields unchanged.
	 */
	public void setText(String text){
		if (text == null)return;
		if (text.equals("<<")){
			direction = -1;
			active = true;
		}
		else if (text.equals(">>")){
			direction = 1;
			active = true;
		}
		this.text = text;
	}

	/**
	 * frameNum picks which image is drawn. Here hidden set to true suppresses only the image; the
	 * text or icon below is still drawn.
	 */
	public void drawLabel(Graphics g) {
		if (!hidden) {
			// With shadow on, copies offset 15 pixels to each side are drawn first. The centre
			// copy is then clipped 5 pixels in from each side and drawn over them. Afterwards the
			// clip is widened to 1000 by 1000 rather than restored.
			if (shadow) {
				g.drawImage(frames[frameNum], posX -15, posY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(frames[frameNum], posX +15, posY, Graphics.TOP | Graphics.LEFT);
				g.setClip(posX +5, posY, frames[frameNum].getWidth() -10, frames[frameNum].getHeight());
				g.drawImage(frames[frameNum], posX , posY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0,0,1000,1000);
			}
			else 
				g.drawImage(frames[frameNum], posX , posY, Graphics.TOP | Graphics.LEFT);
			
		}

		if (text != null){
			
			if (active){
				// Arrow text sits at the label centre plus -direction * spacing / 2 + direction *
				// offset. For posX 0, width 100, direction -1, spacing 20 and offset 3, the text
				// is centred at 50 + 10 - 3 = 57.
				game.assets.drawString(g, posX +imageWidth /2 + direction * (-(((GameScreen) game).spacing /2)) + direction * ((GameScreen) game).offset, posY + imageHeight /2, text, 1, 3);
			}
			else
				game.assets.drawString(g, posX +imageWidth /2, posY + imageHeight/2, text, 1, 3);
		}
		else {
			// With no text, the icon is centred on the label and pushed right by heightPx pixels.
			if (image != null)
				g.drawImage(image, posX + imageWidth/2 + heightPx, posY + imageHeight/2, Graphics.VCENTER | Graphics.HCENTER );
		}
	}
	
	public int heightPx;
	
	/**
	 * Scale2x pixel art upscaling, returns an image twice as wide and high
	 */
	public static int[] scaleImage2x(int[] pixels, int width, int height) {
		// pixels must hold width * height values row by row. The result is a row-major image 2 *
		// width wide, so each source pixel fills the 2 by 2 block starting at index.
		int[] newPixels = new int[pixels.length * 4];

		int a, b, c, d, x, y, index;
		for (x = 0; x < width; x++) {
			for (y = 0; y < height; y++) {

				// a, b, c and d are the left, right, upper and lower neighbours, clamped so that
				// an edge pixel stands in for a neighbour that is missing.
				a = pixels[Math.max(0, x - 1) + y * width];
				b = pixels[Math.min(width - 1, x + 1) + y * width];
				c = pixels[x + Math.max(0, y - 1) * width];
				d = pixels[x + Math.min(height - 1, y + 1) * width];

				index = (x) * 2 + (y) * 2 * (2 * width);
				// If the vertical or horizontal neighbours match, the block is a plain copy.
				// Otherwise each corner takes a neighbour's colour only when its two adjacent
				// neighbours agree, e.g. the top-left takes a when a equals c.
				if (c == d || a == b) {
					newPixels[index] = pixels[x + y * width];
					newPixels[index + 1] = pixels[x + y * width];
					newPixels[index + 2 * width] = pixels[x + y * width];
					newPixels[index + 2 * width + 1] = pixels[x + y * width];
					} else {

					newPixels[index] = (a == c ? a : pixels[x + y * width]);
					newPixels[index + 1] = (c == b ? b : pixels[x + y
					* width]);
					newPixels[index + 2 * width] = (a == d ? a
					: pixels[x + y * width]);
					newPixels[index + 2 * width + 1] = (d == b ? b
					: pixels[x + y * width]);

				}
			}
		}
		return newPixels;
	}
	
	/**
	 * Synchronized because it uses the shared static buffer and stack. Each byte of the platform
	 * encoding becomes one char, so multi-byte characters come out split. Strict mode drops tokens
	 * that are empty or all spaces: with a comma separator, "a,,b" gives {a, b} when strict and
	 * {a, "", b} otherwise. A trailing empty token is dropped in both modes.
	 */
	public static synchronized String[] split(String string, char separator, boolean strict) {
		strBuf = new StringBuffer();
		st = new Stack();

		byte[] bString = string.getBytes();
		for (int i = 0; i < bString.length; i++) {
			if (bString[i] != separator) {
				strBuf.append((char) bString[i]);
				} else {
				if ((strBuf.toString().trim().length() != 0) || (!strict))
					st.addElement (strBuf.toString());
				strBuf = new StringBuffer();
			}
		} if (strBuf.length() != 0) {
			st.addElement (strBuf.toString());
		}

		String[] array = new String[st.size ()];
		for (int i = 0; i < array.length; i++) {
			// The stack pops the last token first, so filling the array from its end keeps the
			// input order.
			array[array.length - 1 - i] = (String) st.pop();
		}
		st = null;
		strBuf = null;
		return array;
	}
	
	public void setY(int val){
		// Besides setting y, this multiplies frameNum by the new y, and drawLabel then picks its
		// image by that product.
		posY = val;
		frameNum *= posY;
	}
	
	/**
	 * In the sprite role refX and refY are added to the draw point and offset_REF_PIXEL and
	 * offset_REF_PIXEL2 are subtracted. The font and dialog roles reuse offset_REF_PIXEL for the
	 * line height and the box top.
	 */
	public int refX,refY,offset_REF_PIXEL,offset_REF_PIXEL2;
	
	public void setRefPixelPosition (int x,int y){
		refX = x;
		refY = y;
	}
	
	public void defineReferencePixel(int x, int y){
		offset_REF_PIXEL = x;
		offset_REF_PIXEL2 = y;
		
	}
	
	/**
	 * Sprite constructor using the whole image as a single frame
	 * 
	 * @param i
	 */
	public GameAssets(Image i) {
		// posY of 1 is the column divisor in paint. hidden set to true means visible, because
		// paint returns early when hidden is false. active is cleared after setImage, so getWidth
		// and getHeight report the whole image.
		posY = 1;
		imageWidth = 0;
		direction = currentFrame = 0;
		hidden = true;
		transform = 0;
		stopAtEnd = 0;
		holdLastFrame = 0;
		setImage(i,i.getWidth(), i.getHeight());
		active = false;
	}

	/**
	 * Constructor for generating an Image sprite based on a sprite sheet with the given frame size
	 */
	public GameAssets(final Image image, int width, int height) {
		// Same start as the single-frame constructor, but active stays true from setImage, so the
		// size getters report one frame.
		posY = 1;
		imageWidth = 0;
		direction = currentFrame = 0;
		hidden = true;
		transform = 0;
		stopAtEnd = 0;
		holdLastFrame = 0;
		setImage(image,width, height);
	}

	/**
	 * transform is the Sprite transform passed to drawRegion. stopAtEnd and holdLastFrame are
	 * flags set to 0 or 1, read by paint and nextFrame.
	 */
	public byte transform, stopAtEnd,holdLastFrame;

	/**
	 * initialise the selected Image with a chosen sprite sheet
	 * 
	 * @param image
	 * @param width frame width
	 * @param height frame height
	 */
	public void setImage(Image image, int width, int height) {
		// A null image is replaced by a blank 20 by 20 image so the sizes below stay valid. Any
		// exception, such as a zero frame width, is printed and leaves the fields partly set.
		try {
			if (image == null) {
				image = Image.createImage(20, 20);
			}
			this.image = image;
			frameWidth = width;
			posX = height;
			active = true;
			imageHeight = this.image.getWidth();
			heightPx  = this.image.getHeight();
			
			// frameNum becomes the last frame index (columns times rows minus one) and framesY the
			// column count. A 128 by 64 sheet with 32 by 32 frames gives 4 columns, 2 rows,
			// frameNum 7 and framesY 4.
			frameNum = (imageHeight / frameWidth) * (heightPx / posX)-1;
			framesY = (byte) (imageHeight / frameWidth);
		} catch (Exception e) {
			System.err.println ("<CustomSprite> Failed initialisation: " + e.toString());
		}
	}

	/**
	 * Render at the origin
	 */
	public void paintDefault(Graphics g) {
		paint(g, 0, 0);
	}

	/**
	 * Render to paramater Graphics
	 */
	public void paint(Graphics g, int xx, int yy) {
		// Without a frameIndex, frame f is read from column (f / posY) % framesY and row f /
		// framesY; with 4 columns and 32 by 32 frames, frame 5 comes from (32, 32). The
		// destination is imageWidth + refX - offset_REF_PIXEL across and direction + refY -
		// offset_REF_PIXEL2 down, inside the caller's translation.
		if (!hidden)return;
		g.translate(xx, yy);
		if (frameIndex == null){
			g.drawRegion(image, ((currentFrame / posY) % framesY)  * frameWidth,((currentFrame / framesY) * posX), frameWidth, posX, transform, imageWidth +refX-offset_REF_PIXEL , direction +refY -offset_REF_PIXEL2, Graphics.LEFT|Graphics.TOP);
		}else{
			// With a frameIndex, the entry for currentFrame picks a cell in the first row only.
			// When active is false the whole image is drawn instead.
			if (active)g.drawRegion (image,(frameIndex[currentFrame] % framesY) * frameWidth,0,frameWidth,posX,transform,imageWidth +refX-offset_REF_PIXEL , direction +refY -offset_REF_PIXEL2,Graphics.LEFT|Graphics.TOP);
			else {g.drawImage(image,imageWidth +refX-offset_REF_PIXEL , direction +refY -offset_REF_PIXEL2,Graphics.LEFT|Graphics.TOP);}
		}
		g.translate(-xx, -yy);
		
		// After the last frame has been drawn once, a stop-at-end sprite sets hidden to false, so
		// later paints skip it.
		if (stopAtEnd == 1){
			if (currentFrame == frameNum)
				hidden = false;
		}
	}

	public void setPosition (int x, int y){
		// The position is kept in imageWidth and direction, which paint uses as the top-left draw
		// point.
		imageWidth = x;
		direction = y;
	}
	public void nextFrame(){
		// The post-increment compares the old value. For frameNum 7, frame 7 becomes 8 and then 0,
		// or is pulled back to 7 when holdLastFrame is 1.
		if (currentFrame++ == frameNum){
			if (holdLastFrame == 1)currentFrame--;
			else currentFrame = 0;
		}
	}

	public int getWidth() {
		// Frame width when active, otherwise the whole image width kept in imageHeight.
		if (active)
			return frameWidth;
		else 
		return imageHeight;
	}
	
	public int getHeight() {
		// Frame height, kept in posX, when active; otherwise the whole image height.
		if (active)
			return posX;
		else 
		return  this.heightPx;
	}

	/**
	 * currentFrame attribute setter method
	 * 
	 * @param f
	 */
	public void setFrame(int f) {
		currentFrame = f;
	}

	/* Variables */
	
	public byte framesY;
	
	/**
	 * Animation attributes
	 */
	public int frameNum;
	/**
	 * Width of one frame in the sprite role; the label constructor stores its id here instead.
	 */
	public int frameWidth;

	/**
	 * Optional map from animation step to sheet cell. When it is null, paint steps through the
	 * cells in order.
	 */
	public int[] frameIndex;
	public static char newLn = '\n';
	/**
	 * One entry per character code, set to 1 once a load has been tried, so a missing glyph file
	 * is not requested again on every draw.
	 */
	public byte[] loaded;
	public static Stack st;
	public static StringBuffer strBuf;
	public static byte defaultW = 0;
	/**
	 * The upper-cased text from the latest loadGlyphsFor call, read straight after by measureWidth
	 * and drawTextAligned.
	 */
	public char[] strCh;
	public byte[] chSize;
	public RecordStore recordStore;
	
	/**
	 * Lays out a tutorial box. refY is the left margin and currentFrame the box width. posX is the
	 * box height: the corner image height plus one font line per wrapped line plus one more.
	 * offset_REF_PIXEL is the box top, placed just above the presenter image. posY and frameNum
	 * hold the tip of the pointer toward the presenter.
	 */
	public void setupMenuItem(final String body,final String title,GameCanvas canvas,Image presenter,boolean presenterLeft){
		text = title;
		screen = canvas;
		image = presenter;
		active = presenterLeft;
		refY = ((GameScreen) canvas).margin;
		currentFrame = canvas.screenWidth - ((GameScreen) canvas).margin * 2;
		// The menu images must be loaded before their height is used below.
		loadMenuImages();
		// Wraps the body with the screen's font to the box width. The same body text returns the
		// cached line list.
		comp = wrapText(screen.assets,body, currentFrame);
		posX = menuImages[0].getHeight() + screen.assets.getFontHeight() * (comp.length() + 1);
		offset_REF_PIXEL = (screen.screenHeight -image.getHeight() - posX);
		refX = offset_REF_PIXEL; 
		if (presenterLeft) {
			// The pointer tip x lies midway between the presenter's inner edge and the screen
			// centre, on the presenter's side.
			posY = image.getWidth() + ((screen.screenWidth /2 - image.getWidth())/2);
		} else {
			posY = screen.screenWidth / 2 + ((screen.screenWidth /2 - image.getWidth())/2);
		}
		frameNum = offset_REF_PIXEL + posX;
		// The tip y starts at the box bottom and moves halfway toward a point a quarter of the
		// presenter's height above the screen bottom. With screen height 320, presenter height
		// 100, box top 140 and box height 80, the tip y is 220 + (320 - 25 - 220) / 2 = 257.
		frameNum += (screen.screenHeight - (image.getHeight() /4) - frameNum) /2;
	}
    
	public GameAssets(final String body,final String title,GameCanvas canvas,Image presenter,boolean presenterLeft){
		posY = frameNum = 0;
		setupMenuItem(body, title, canvas, presenter, presenterLeft);
	}

	/**
	 * Loaded once and then shared. Slot 1 is the top corner mirrored for the top-right, slot 3 is
	 * the bottom piece rotated 90 degrees and drawn at the bottom-left, and slot 4 is the top bar.
	 */
	public static Image[] loadMenuImages() {
		if (menuImages != null)return menuImages;
		menuImages = new Image[5];
		menuImages[0] = loadImage("/mainMenu/tutorialTop.png");
		menuImages[2] = loadImage("/mainMenu/tutorialBottom.png");
		menuImages[4] = loadImage("/mainMenu/tutorialBar.png");
		menuImages[1] = Image.createImage(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), Sprite.TRANS_MIRROR);
		menuImages[3] = Image.createImage(menuImages[2], 0, 0, menuImages[2].getWidth(), menuImages[2].getHeight(), Sprite.TRANS_ROT90);
		return menuImages;
	}
	public static Image[] menuImages;
	public static int globalOffsetY  = 0;
	
	/**
	 * refX serves as a running y cursor. It starts at the box top, advances by half a corner
	 * height, then by the title height returned by drawString, another half, and then each body
	 * line's height.
	 */
	public void paintMenu(Graphics g) {
		g.translate(0, -globalOffsetY);
		
		drawFrame(g,refY, offset_REF_PIXEL, currentFrame,posX);
		refX = offset_REF_PIXEL;
		refX += (menuImages[0].getHeight() / 2);
		refX += (screen.assets.drawString(g, screen.screenWidth /2, refX, text, 1, 3));
		refX += (menuImages[0].getHeight() / 2);
		for (int i = 0; i < comp.length(); i++) {
			refX += (screen.assets.drawTextAligned(g, screen.screenWidth /2, refX, comp.getLine (i), 1, 0));
		}
		if (active)g.drawImage(image, 0, screen.screenHeight,Graphics.BOTTOM | Graphics.LEFT);
		else g.drawImage(image,screen.screenWidth ,screen.screenHeight,Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x251770);
		// Nineteen lines from the tip to points along the box bottom, from 9 pixels left to 9
		// right of centre, fill the pointer wedge. The two black lines at 10 pixels outline it.
		for (int i = -9; i <  10; i++){
			g.drawLine(posY, frameNum, screen.screenWidth /2+i, offset_REF_PIXEL +posX-1);
		}
		g.setColor(0x00);
		g.drawLine(posY, frameNum, screen.screenWidth /2-10, offset_REF_PIXEL +posX-1);
		g.drawLine(posY, frameNum, screen.screenWidth /2+10, offset_REF_PIXEL +posX-1);
		
		// Subtracting the current y translation sets y back to 0 outright, clearing any
		// translation the caller had set as well as the scroll.
		g.translate(0, -g.getTranslateY());
	}
    
	public void drawFrame (Graphics g,int x, int y, int w, int h) {
		// Uses the shared menu images, so loadMenuImages must have run first.
		drawFrame (g, x, y, w, h, menuImages);
    }
    
    /**
     * Expects five images in the loadMenuImages order. The corners are drawn last so they cover
     * the ends of the fills and outlines.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, Image[] img) {
		System.out.println ("w= "+w);
		System.out.println ("h= "+h);
		System.out.println ("x= "+x);
		System.out.println ("y= "+y);
		g.setColor(0x251770);
		// x and y are the box's left and top edges. The two rectangles form a cross that leaves
		// the corners to the corner images. The corner width is used for both insets, so the
		// corners are taken to be square.
		g.fillRect(x+img[0].getWidth(), y, w-img[0].getWidth()*2, h);
		g.fillRect(x, y+img[0].getHeight(), w, h-img[0].getWidth()*2);
		g.setColor(0x9991DA);
		// The top bar image is clipped to the span between the two corners; the clip is then
		// widened to 1000 by 1000.
		g.setClip(x+img[0].getWidth(), y, w-img[0].getWidth()*2, img[4].getHeight());
		
		g.drawImage(img[4], x+img[0].getWidth(), y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0,0,1000,1000);
		g.setColor(0x00);
		// Black outlines run along each edge between the corners, one pixel inside the right and
		// bottom edges.
		g.drawLine(x+img[0].getWidth(), y+0, w - img[0].getWidth() + x, y+0);
		g.drawLine(x+img[0].getWidth(), y+h-1, w - img[0].getWidth()+ x, y+h-1);
		g.drawLine(x, y+img[0].getWidth(), x, h - img[0].getWidth() + y);
		g.drawLine(x+w-1, y+img[0].getWidth(), w+x-1, h - img[0].getWidth() + y);
		g.drawImage(img[0], x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(img[1], w + x, y, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(img[2], w + x, h + y, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawImage(img[3], x, h + y, Graphics.BOTTOM | Graphics.LEFT);
	}

	public Stack lines;
	public GameCanvas screen;
	public GameAssets comp;
	public static GameCanvas game;
	/**
	 * When true, drawLabel draws each label image three times, with a narrowed centre copy.
	 */
	public static boolean shadow = false;

	/**
	 * Line list constructor
	 */
	public GameAssets(final int ln, final int iw, final int ih, final int xoff, final int yoff) { 
		// The arguments are ignored; only the line list is created.
		lines = new Stack ();
	}

	public void addLine (final String s) {
		lines.addElement(s);
	}

	public String getLine (final int i) {
		// An out-of-range index yields a space followed by the index, e.g. " 5", instead of
		// throwing.
		if (i < 0) return " " + i;
		if (i >= lines.size()) { return " " + i; }
		return ((String) lines.elementAt (i));
	}

	public int length () {
		return lines.size ();
	}

	/**
	 * Record store constructor
	 */
	public GameAssets (int i, int i2, int i3, int i4, int i5, int i6) {
		// text holds the record store name and must be set before openStore.
		text = "";
	}

	/**
	 * Opens the named store, creating it if absent, and reports the outcome as a message instead
	 * of throwing. On failure it also tries to close any store already held.
	 */
	public String openStore () {
		try {
			recordStore = RecordStore.openRecordStore (text, true);
			return "RMS open(or creation) success";
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore ();
			} catch (Exception e2) {

			}
			return "RMS open(or creation) exception";
		}
	}

	public int getSize () {
		try {
			// Returns the record count, or -1 when no store is open or the query fails.
			return recordStore.getNumRecords ();
		} catch (Exception e2) {

		}
		return -1;
	}

	public byte[] readRecord (int id) {
		try {
			// Record ids start at 1, so id 0 and any failed read return null.
			if (id == 0) throw new Exception ("RMS index starts at 1");
			return recordStore.getRecord (id);
		} catch (Exception e2) {

		}

		return null;
	}

	public byte writeRecord (byte[] array) {
		try {
			// Appends the whole array as a new record and returns 1 on success or -1 on failure;
			// the new record's id is not returned.
			recordStore.addRecord (array, 0, array.length);
			return 1;
		} catch (Exception e1) {
			return -1;
		}
	}

	public void updateRecord (byte[] array, int index) {
		try {
			// Replaces record index with the whole array; a failure is ignored.
			recordStore.setRecord (index, array, 0, array.length);
		} catch (Exception e3) {

		}
	}

	/**
	 * Image Loader
	 */
	public static Image loadImage(final String str) {
		// Returns null and prints the path when the resource cannot be loaded, so callers must
		// check the result.
		try {
	        return Image.createImage (str);
		} catch (Exception e) {
			System.out.println ("<Image Loader> Failed to load: " + str);
		}
		return null;
	}

	/**
	 * Bitmap font constructor
	 */
	public GameAssets (final int screenWidthMax, final int tbXOffset, final int tbYOffset, final int tbMenuPanelHeight,final int baseY, final int currentFrame, final int maxAge, final int maxLines) {
		// The arguments are ignored. Any failure, including a missing space glyph, leaves the font
		// partly built without an error.
		try {
			loadFont(false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * loaded must already exist; loadGlyphsFor creates it on the first missing glyph. Clearing
	 * both tables makes glyphs load again on next use.
	 */
	public void clearGlyphs () {
		for (int i = 0; (i < frames.length); i++) {
            loaded[i] = 0;
            frames[i] = null;
        }
	}
	

	/**
	 * Font Initialisation
	 */
	public void loadFont(final boolean firstTime) throws IOException {
		// Slots are indexed by character code. With firstTime set, every code from 32 to 126 is
		// loaded; otherwise only space, '.', 'A', 'D', 'G', 'I', 'N' and 'O', and the rest arrive
		// later through loadGlyphsFor. Code 36 loads the euro image.
		if (frames == null) {
			frames = new Image[127];
			chSize = new byte[127];
		}
		for (int i = 32; i < frames.length; i++) {
            if (firstTime || (i == 32) || (i == 46) || (i == 65) || (i == 68) || (i == 71) || (i == 73) || (i == 78) || (i == 79)) {
                if (i == 36) {
                	frames[i] = loadImage("/mainMenu/Font/euro.png");
                } else {
                	frames[i] = loadImage("/mainMenu/Font/" + (i) + ".png");
                }
                if (frames[i] != null) {
       				// The advance is one pixel less than the image width, so neighbouring glyphs
       				// overlap by a pixel.
       				chSize[i] = (byte) (frames[i].getWidth() - 1);
       			}
            }
        }
		// The line height is the space glyph's height, so the space image must load.
		offset_REF_PIXEL = frames[32].getHeight();
	}

	/**
	 * Upper-cases the text and loads any glyph images that are still missing
	 */
	public void loadGlyphsFor(String s) {
		// Upper-casing means only upper-case glyph files are needed. Codes at or above the table
		// size are skipped here and again when drawing.
		strCh = s.toUpperCase().toCharArray();
		for (int i = 0; i < strCh.length; i++) {
			// the pound sign uses the '$' glyph slot
			switch (strCh[i]) {
				// Code 163 is beyond the table, so it is mapped before the load below.
				case '\u00a3':
					strCh[i] = '$';
					break;
				default:
					break;
			}
			if (strCh[i] < frames.length && frames[strCh[i]] == null) {
				if (loaded == null) {
					loaded = new byte[frames.length];
				}
				// Each missing glyph is tried once; a failed load leaves the slot null and its
				// width 0.
				if (loaded[strCh[i]] == 0) {
					loaded[strCh[i]]++;
					frames[strCh[i]] = loadImage(strCh[i] == 36 ? "/mainMenu/Font/euro.png" : "/mainMenu/Font/" + (int) strCh[i] + ".png");
					if (frames[strCh[i]] != null) {
						chSize[strCh[i]] = (byte) (frames[strCh[i]].getWidth() - 1);
					}
				}
			}
		}
	}

	public synchronized int measureWidth(final Object o) {
		// Sums the advance widths of the upper-cased text, and characters without a glyph add 0.
		// With two glyphs 10 pixels wide, "AB" measures 9 + 9 = 18.
		int result = 0;
		loadGlyphsFor(o.toString());
		if ((o == null) || (o.toString().length() == 0)) {
			return 0;
		}
		for (int i = 0; i < strCh.length; i++) {
			if ((strCh[i] < 0) || (strCh[i] >= frames.length)) {
				continue;
			}
			result += chSize[strCh[i]];
		}
		return result;
	}

	public int drawString(Graphics g, int x, int y, final String s, int alignH,
			int alignV) {
		return drawTextAligned(g, x, y, s, alignH, alignV);
	}
	/**
	 * Set Glyph Image method 
	 *
	 * @param ch 
	 * @param img 
	 */
	public void setGlyph(final char ch, final Image img) {
		// Unlike glyphs loaded from files, a glyph set here advances by its full width. ch must be
		// below 127.
		chSize[ch] = (byte) img.getWidth();
		frames[ch] = img;
	}

	public synchronized int drawText(final String str, final Graphics g, final int x, final int y) {
		return drawString(g, x, y, str, 0, 0);
	}

	public synchronized int drawTextCopy(final String str, final Graphics g, final int x, final int y) {
		return drawString(g, x, y, str, 0, 0);
	}

	/**
	 * Draws text with the bitmap font.
	 * alignH: 0 left, 1 center, 2 right; alignV: 0 top, 1 bottom, 3 center.
	 * Returns the tallest glyph height drawn.
	 */
	public synchronized int drawTextAligned(final Graphics g, int x, int y, final Object o, final int alignH, final int alignV) {
		// Null text draws nothing and returns the line height.
		if (o == null) { return offset_REF_PIXEL; }
		refY = offset_REF_PIXEL;
		loadGlyphsFor(o.toString());
		// Glyph tops start at y + 2 - lineHeight, then shift with alignV. With line height 16 and
		// y 100, alignV 0 draws at 86, alignV 3 at 94 and alignV 1 at 102.
		y += 2;
		y -= offset_REF_PIXEL;
		// The width is measured only when some alignment needs it, and frameNum holds it as
		// scratch. Centring subtracts half the width, so a 60 pixel string centred at x 100 starts
		// at 70.
		if ((alignH != 0) || (alignV != 0)) {
			frameNum = 0;
			for (int i = 0; i < strCh.length; i++) {
				if ((strCh[i] < 0) || (strCh[i] >= frames.length)) {
					continue;
				}
				frameNum += chSize[strCh[i]];
			}
			if (alignH == 1) {
				x -= (frameNum / 2);
			}
			if (alignH == 2)
			{
				x -= frameNum;
			}
			if (alignV == 1)
			{
				y += offset_REF_PIXEL;
			}
			if (alignV == 3)
			{
				y += (offset_REF_PIXEL/2);
			}
        }

        for (int i = 0; i < strCh.length; i++) {
        	if ((strCh[i] < 0) || (strCh[i] >= frames.length)) {
                continue;
            }
        	if (frames[strCh[i]] == null) {
                continue;
            }

            // refY tracks the tallest glyph drawn and is never less than the line height; callers
            // add the returned value to their cursor.
            if (frames[strCh[i]].getHeight() > refY) refY =  frames[strCh[i]].getHeight();
            g.drawImage(frames[strCh[i]], x, y, Graphics.TOP | Graphics.LEFT);
            x += chSize[strCh[i]];
        }

        return refY;
    }

    public int getLineHeight() {
        return offset_REF_PIXEL;
    }

    public int getFontHeight() {
        return offset_REF_PIXEL;
    }

    /**
     * The line list from the latest wrapText call; prevHash is the hash of that call's text.
     */
    public static GameAssets cache; 

    public static int prevHash = -1;
   
    /**
     * Splits text into lines that fit the given width; '+' forces a line break.
     * The last result is cached by the text's hash.
     */
    public static GameAssets wrapText(final GameAssets f, final String s, final int stringLength) {
    	// The cache is keyed by the text's hash alone, so repeating the same text returns the
    	// earlier lines even with another font or width.
    	if (prevHash == s.hashCode()) {
            if (cache != null) {
                return cache;
            }
        }
        prevHash = s.hashCode();
        GameAssets rs = new GameAssets (0,0,0,0,0);
        StringBuffer lineContainer = new StringBuffer();
        byte[] chars = s.getBytes();
        // The width of "WW" is kept as a margin, so lines break that much before the given width.
        final int wrapOffset = f.measureWidth("WW");
        int maxStringLength = stringLength-wrapOffset;
        for (int i = 0; i < s.length(); i++) {
            // A plus sign ends the line and is not copied.
            if (chars[i] == '+') {
                rs.addLine(lineContainer.toString());
                lineContainer = new StringBuffer();
            } else if (chars[i] == ' ') {
                // A space that would overflow ends the line and is dropped rather than starting
                // the next line.
                if (f.measureWidth(lineContainer.toString() + " ") > maxStringLength) {
                    rs.addLine(lineContainer.toString());
                    lineContainer = new StringBuffer();
                } else {
                    lineContainer.append(" ");
                }
            } else if (f.measureWidth(lineContainer.toString() + (char) chars[i]) > maxStringLength) {
                // When a character overflows, the last word moves whole to a new line. A line with
                // no space breaks inside the word instead.
                if (lineContainer.toString().lastIndexOf(' ') != -1) {
                    final String lastWord = lineContainer.toString().substring(lineContainer.toString().lastIndexOf(' ') + 1);
                    rs.addLine(new StringBuffer(lineContainer.toString().substring(0, lineContainer.toString().lastIndexOf(' '))).toString());
                    lineContainer = new StringBuffer(lastWord + (char) chars[i]);
                } else {
                	rs.addLine(lineContainer.toString());
                    lineContainer = new StringBuffer().append((char) chars[i]);
                }
            } else {
                lineContainer.append((char) chars[i]);
            }
        }
        // The remainder is always added, so the result has at least one line, even for empty text.
        rs.addLine(lineContainer.toString());
        cache = rs;
        return rs;
    }

	/**
	 * Each byte becomes one char with no decoding. A missing resource or a read error returns what
	 * was read so far, possibly the empty string.
	 */
	public static String readTextResource(final Object parent,final String path){
		StringBuffer strb = new StringBuffer();
        try {
            InputStream is = parent.getClass().getResourceAsStream(path);
            int ch;
            while ((ch = is.read()) != -1) {
                strb.append((char) ch);
            }
            is.close();
        } catch (Exception e) {
        }
        return strb.toString();
    }
    
    /**
     * Reads a UTF-8 text resource into lines; '\r' or 0x01 ends a line, '\n' and '$' are skipped.
     */
    public static GameAssets readLines(final String path,final Object parent){
		// A missing resource gives a null stream, which readUtf8Char treats as end of input, so
		// the result is one empty line.
		GameAssets r = new GameAssets (0,0,0,0,0);
		try {
			InputStream is = getResourceStream(path,parent);
			int ch;
			StringBuffer buff = new StringBuffer();
			while ((ch = readUtf8Char(is)) != -1){
				// Skipping '\n' lets "\r\n" end one line, not two. '$' is dropped from the text
				// entirely.
				if (ch == '\n'){
                	continue;
               }else if ((ch == '\r') || (ch == 1)) {
                    r.addLine(buff.toString());
                    buff = new StringBuffer();
                } else if (ch == '$') {
               } else {
                    buff.append((char) ch);
                }
            }
            r.addLine(buff.toString());
            if (is != null) is.close();
        } catch (Exception e) {
        	r = null;
        }
	 // An exception discards the partial result and the whole read starts again.
	 if (r == null)r = readLines(path,parent);
        return r;
    }
    
    public static InputStream getResourceStream (final String path,final Object resourcesLoader) {
    		// Looks the path up through the class of the given object and returns null when the
    		// resource is absent.
    		return  resourcesLoader.getClass().getResourceAsStream(path);
    }
    
    /**
     * Decodes one UTF-8 character from the stream, -1 at the end or on error
     */
     public static int readUtf8Char (final InputStream is) {
    		// A lead byte sets how many continuation bytes follow and supplies its payload bits;
    		// each continuation byte adds six bits at the next lower position. For bytes 0xC3
    		// 0xA9, the lead gives 3 << 6 = 192 and the continuation adds 0x29 = 41, giving 233.
    		// Stray continuation bytes are skipped, and a stream that ends inside a sequence
    		// returns -1.
    		int result = -1;
    		if (is == null) return -1;
        	boolean finished = false;
    		try {
	    		int mbLen = 0;
	    		int unicode = 0;
	    		int read;
	            while (!finished && (read = is.read ()) != -1) {
	                if (mbLen > 0 && (read & 0xC0) == 0x80) {
	                    --mbLen;
	                    unicode |= ((read & 0x3F) << mbLen * 6);
	                    if (mbLen == 0) {
	                        result = unicode;
	                    	finished = true;
	                        break;
	                    }
	                } else {
	                    mbLen = 0;
	                    unicode = 0;
	                    if ((read & 0x80) == 0) {
	                        result = read;
	                        finished = true;
	                        break;
	                    } else if ((read & 0xE0) == 0xC0) {
	                        mbLen = 1;
	                        unicode = (read & 0x1F) << 6;
	                    } else if ((read & 0xF0) == 0xE0) {
                            mbLen = 2;
                            unicode = (read & 0x0F) << 12;
	                    } else if ((read & 0xF8) == 0xF0) {
	                        mbLen = 3;
	                        unicode = (read & 0x7) << 18;
	                    } 
	                }
	            }
    		}catch(Exception e){
            System.out.println(e.toString());
			}
    		
        return result;
    }
}
