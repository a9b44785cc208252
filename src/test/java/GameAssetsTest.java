/*
 * Tests GameAssets' text helpers and its record-store role against the game's own font and
 * resources, after Phone.start has brought the game up. It checks field splitting, line wrapping
 * with forced breaks, the shared euro glyph width, reading resource lines, UTF-8 decoding and
 * record writes and updates on a store named "test".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameAssets' text rules and its record-store role, with the game's own font and store.
 */
public class GameAssetsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void splitKeepsEmptyFieldsOnlyWhenNotStrict()
	{
		// Strict mode drops every empty field. Non-strict mode keeps an inner empty field but not
		// the trailing one.
		assertArrayEquals(new String[] { "a", "b" }, GameAssets.split("a,,b,", ',', true));
		assertArrayEquals(new String[] { "a", "", "b" }, GameAssets.split("a,,b,", ',', false));
		assertArrayEquals(new String[] { "Why?", "A", "B", "C", "2" }, GameAssets.split("Why?;A;B;C;2", ';', false));
	}

	@Test
	public void wrapTextFitsTheWidthBreaksAtPlusAndKeepsWordsWhole()
	{
		GameAssets font = Phone.screen.assets;
		int width = 100;
		String text = "Turn off all the lights to release the crystal+Then leave";
		GameAssets lines = GameAssets.wrapText(font, text, width);
		java.util.List<String> words = java.util.Arrays.asList(text.replace('+', ' ').split(" "));
		StringBuffer joined = new StringBuffer();
		for (int n = 0; n < lines.length(); n++) {
			// Each line leaves a margin of two W widths.
			assertTrue(lines.getLine(n), font.measureWidth(lines.getLine(n)) <= width - font.measureWidth("WW"));
			for (String word : lines.getLine(n).split(" ")) {
				assertTrue(word, words.contains(word));
			}
			joined.append(lines.getLine(n)).append('|');
		}
		// '+' forces a break, so "Then leave" starts its own line.
		assertTrue(joined.toString(), joined.toString().endsWith("crystal|Then leave|"));
		// A word longer than the line is broken inside.
		GameAssets word = GameAssets.wrapText(font, "WWWWWWWWWWWWWWWWWWWWWWWW", width);
		assertTrue(word.length() > 1);
		assertEquals("WWWWWWWWWWWWWWWWWWWWWWWW", word.getLine(0) + word.getLine(1) + (word.length() > 2 ? word.getLine(2) : ""));
	}

	@Test
	public void dollarAndPoundTakeTheEuroGlyphLoadedOnDemand()
	{
		// Both glyphs measure one pixel less than the euro image.
		int width = GameAssets.loadImage("/mainMenu/Font/euro.png").getWidth() - 1;
		assertEquals(width, new GameAssets(0, 0, 0, 0, 0, 0, 0, 0).measureWidth("$"));
		assertEquals(width, new GameAssets(0, 0, 0, 0, 0, 0, 0, 0).measureWidth("\u00a3"));
	}

	@Test
	public void readLinesSplitsAtCarriageReturnsAndReadsUtf8()
	{
		GameAssets grid = GameAssets.readLines("/commonFiles/pipeconnect0.txt", this);
		// The file gives seven lines, and the last one is empty.
		assertEquals("11,11,11,11,11,11", grid.getLine(1));
		assertEquals("", grid.getLine(6));
		assertEquals(7, grid.length());
		// A missing resource reads as one empty line, not null.
		GameAssets missing = GameAssets.readLines("/commonFiles/none.txt", this);
		assertEquals(1, missing.length());
		assertEquals("", missing.getLine(0));
		// The lone 0xa9 is a stray continuation byte and is skipped. C3 A9 then decodes to U+00E9,
		// followed by 'a', and -1 at the end.
		ByteArrayInputStream utf8 = new ByteArrayInputStream(new byte[] { (byte) 0xa9, (byte) 0xc3, (byte) 0xa9, 'a' });
		assertEquals(0xe9, GameAssets.readUtf8Char(utf8));
		assertEquals('a', GameAssets.readUtf8Char(utf8));
		assertEquals(-1, GameAssets.readUtf8Char(utf8));
	}

	@Test
	public void recordStoreWritesReadsBackAndUpdates()
	{
		GameAssets store = new GameAssets(0, 0, 0, 0, 0, 0);
		// Writing fails with -1 until text names the store and it is opened.
		assertEquals(-1, store.writeRecord(new byte[] { 1 }));
		store.text = "test";
		store.openStore();
		assertEquals(0, store.getSize());
		assertNull(store.readRecord(1));
		// The first record written gets id 1.
		assertEquals(1, store.writeRecord(new byte[] { 3, 1, 2 }));
		assertArrayEquals(new byte[] { 3, 1, 2 }, store.readRecord(1));
		store.updateRecord(new byte[] { 4, 2, 2 }, 1);
		assertArrayEquals(new byte[] { 4, 2, 2 }, store.readRecord(1));
		// Record id 0 never exists, so it reads null.
		assertNull(store.readRecord(0));
		assertEquals(1, store.getSize());
	}
}
