/*
 * Starts the game, waits until the room list is drawn, checks the version strings and the count of
 * text lines on screen, then exits with the right soft key and checks that the MIDlet ended and
 * drawing stopped.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public class StartTest
{
	/**
	 * Rows of the phone's screen with white (text) pixels, counted as separate lines of text.
	 */
	static int textLines()
	{
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
		int lines = 0;
		boolean inLine = false;
		for (int y = 0; y < image.getHeight(); y++) {
			boolean text = false;
			for (int x = 0; x < image.getWidth(); x++) {
				// Alpha is masked off, so only pure white pixels count as text.
				text |= (image.getRGB(x, y) & 0xffffff) == 0xffffff;
			}
			if (text && !inLine) {
				// Counted only on a white row that follows a blank one, so a line several pixels
				// tall counts once.
				lines++;
			}
			inLine = text;
		}
		return lines;
	}

	@Test
	public void startsOnTheRoomListAndExits() throws Exception
	{
		Phone.start();
		// Waiting for more than two draws means the display image holds a drawn frame before its
		// pixels are read.
		Phone.waitFor("the room list drawn", 5000, () -> Phone.screen.state == 11 && Phone.screen.drawCounter > 2);
		assertEquals("1.0.0", Phone.app.version);
		assertEquals("1.1", Phone.app.buildId);
		// The crystals, nine rooms and the version line.
		assertEquals(11, textLines());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getMIDletContext(Phone.app) == null);
		assertEquals(0, Phone.screen.drawEnabled);
	}
}
