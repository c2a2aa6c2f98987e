/*
 * Runs the raise-effect applet end to end: each test writes a generated picture into a temporary
 * folder, builds an HTML page from parameter pairs and opens it with AppletViewer while System.out
 * is captured. Status text and opened documents are then checked as printed lines. Pixel checks
 * read the applet's back buffer and compare it with the picture function, often after halt has
 * stopped the animation thread so a self-painted frame stays put. After each test, every viewer
 * started is closed and the real standard output is put back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the applet through AppletViewer on a page and picture of its own, as the program does,
 * and reads status text and opened pages from what AppletViewer prints.
 */
public class VisualEffectRaiseTest
{
	/**
	 * W and H are the picture's size, not the 150x90 tag size; with SIZE as blocksize the picture
	 * holds 100/20 = 5 tiles per row and 60/20 = 3 rows.
	 */
	static final int W = 100, H = 60, SIZE = 20;
	static final String COPYRIGHT = "VisualEffectRaise (C) vendor.example 2006";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * start resets this buffer, so lines() sees only output of the latest applet and what the test
	 * did to it.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Taken when the test object is built, before capture replaces System.out, so close can
	 * restore it.
	 */
	PrintStream savedOut = System.out;
	/**
	 * Holds every viewer a test opens, including a second one, so each is stopped and disposed.
	 */
	List<AppletViewer> viewers = new ArrayList<AppletViewer>();
	URL page;

	@Before
	public void capture() throws Exception
	{
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// The image parameter defaults to picture.png, so this is the file the applet loads.
		for(int y = 0; y < H; y++) for(int x = 0; x < W; x++) img.setRGB(x, y, picture(x, y));
		ImageIO.write(img, "png", new File(folder.getRoot(), "picture.png"));
		// Autoflush makes each println land in out at once, before the test reads it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void close()
	{
		for(AppletViewer v : viewers)
		{
			v.close();
		}
		System.setOut(savedOut);
	}

	// Never grey and never white, so bevels, grid lines and text stand out from it.
	static int picture(int x, int y)
	{
		// For x below 100 and y below 60 the red and green parts stay at most 198 and 177, so
		// every value is a legal colour; picture(10, 20) is (20, 60, 255).
		return new Color(2 * x, 3 * y, 255).getRGB();
	}

	VisualEffectRaise start(String... params) throws Exception
	{
		Map<String, String> p = new HashMap<String, String>();
		// Flat key/value pairs; params are put afterwards and replace them, so start("border",
		// "3") changes only border.
		String[] defaults = { "regcode", "", "image", "picture.png", "loading", "1", "border", "0", "delay", "5", "url", "next.html", "blocksize", "" + SIZE, "maxraise", "5" };
		for(int c = 0; c < defaults.length; c += 2) p.put(defaults[c], defaults[c + 1]);
		for(int c = 0; c < params.length; c += 2) p.put(params[c], params[c + 1]);
		StringBuilder html = new StringBuilder("<applet code=\"VisualEffectRaise.class\" width=150 height=90>\n");
		for(Map.Entry<String, String> e : p.entrySet()) html.append("<param name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">\n");
		File file = folder.newFile();
		Files.writeString(file.toPath(), html + "</applet>\n");
		page = file.toURI().toURL();
		// Waits before reset, so the countdown window is avoided and any output printed while
		// waiting is dropped.
		outsideCountdown();
		out.reset();
		AppletViewer v = new AppletViewer(file.getPath());
		viewers.add(v);
		VisualEffectRaise applet = (VisualEffectRaise)v.applet;
		// Polls at most 500 times 20 ms, ten seconds, for the picture to load.
		for(int c = 0; c < 500 && !applet.ready; c++) Thread.sleep(20);
		assertTrue("picture loaded", applet.ready);
		Thread.sleep(100);
		return applet;
	}

	// The unregistered countdown runs in the first 20 seconds of every tenth minute (local time);
	// a test waits until it cannot run into it. The applet stays unregistered.
	static void outsideCountdown() throws InterruptedException
	{
		while(true)
		{
			Calendar now = Calendar.getInstance();
			// Seconds into the current ten-minute block, 0 to 599; at 12:37:15 that is 7 * 60 + 15
			// = 435, which is accepted.
			int t = now.get(Calendar.MINUTE) % 10 * 60 + now.get(Calendar.SECOND);
			if(t > 21 && t < 585) return;
			Thread.sleep(500);
		}
	}

	// Ends the animation loop the way the applet's run() expects, after a whole frame.
	static void halt(VisualEffectRaise applet) throws InterruptedException
	{
		Thread t = applet.demoThread;
		applet.demoThread = null;
		// Waits at most five seconds; the assert fails if the loop has not ended by then.
		t.join(5000);
		assertFalse(t.isAlive());
	}

	static int[] painted(VisualEffectRaise applet)
	{
		synchronized(applet)
		{
			// Copies W*H pixels row by row, so pixel (x, y) ends up at index y * W + x.
			return ((BufferedImage)applet.bufferImage).getRGB(0, 0, W, H, null, 0, W);
		}
	}

	List<String> lines()
	{
		return Arrays.asList(out.toString().split("\n"));
	}

	static void mouse(VisualEffectRaise applet, int id)
	{
		// Only a press carries a click count of 1; (30, 30) lies inside the picture.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 30, 30, id == MouseEvent.MOUSE_PRESSED ? 1 : 0, false, MouseEvent.BUTTON1));
	}

	static boolean showsPicture(int[] frame, int x0, int y0, int x1, int y1)
	{
		for(int y = y0; y < y1; y++) for(int x = x0; x < x1; x++) if(frame[y * W + x] != picture(x, y)) return false;
		return true;
	}

	@Test
	public void tilesRiseOverTheirShadow() throws Exception
	{
		VisualEffectRaise applet = start();
		assertEquals(new Dimension(W, H), applet.getSize());
		halt(applet);
		applet.paint(applet.getGraphics());
		int[] frame = painted(applet);
		int grey = new Color(120, 120, 120).getRGB();
		int raised = 0;
		for(int tile = 0; tile < applet.maxTiles; tile++)
		{
			int h = applet.squareHeight[tile];
			assertTrue("height " + h, h >= 0 && h <= 5);
			// Tile 7 starts at px = 7 % 5 * 20 = 40 and py = 7 / 5 * 20 = 20.
			int px = tile % (W / SIZE) * SIZE, py = tile / (W / SIZE) * SIZE;
			// Later tiles reach at most 5 pixels into this one, so its far corner is its own.
			if(h > 0 && px + SIZE + h <= W && py + SIZE + h <= H)
			{
				raised++;
				int x = px + SIZE - 2, y = py + SIZE - 2;
				// Shifted down and right by h, the pixel two inside the tile's corner still shows
				// the picture, while the next pixel below or to the right is grey.
				assertEquals(picture(x, y), frame[(y + h) * W + x + h]);
				assertEquals(grey, frame[(y + 1 + h) * W + x + h]);
				assertEquals(grey, frame[(y + h) * W + x + 1 + h]);
			}
		}
		// Makes sure at least one tile passed the checks, so the loop was not skipped entirely.
		assertTrue(raised > 0);
	}

	@Test
	public void borderIsAGreyBevel() throws Exception
	{
		VisualEffectRaise applet = start("border", "3");
		int[] frame = painted(applet);
		Color grey = new Color(128, 128, 128);
		for(int c = 0; c < 3; c++)
		{
			// H / 2 * W is where row 30 starts; the three leftmost pixels are the bright side and
			// the three rightmost the dark side.
			assertEquals(grey.brighter().getRGB(), frame[H / 2 * W + c]);
			assertEquals(grey.darker().getRGB(), frame[H / 2 * W + W - 1 - c]);
		}
		assertNotEquals(grey.brighter().getRGB(), frame[H / 2 * W + 3]);
	}

	@Test
	public void hoverShowsThePlainPictureAndTheTarget() throws Exception
	{
		VisualEffectRaise applet = start();
		mouse(applet, MouseEvent.MOUSE_MOVED);
		assertTrue(lines().contains("status: next.html"));
		Thread.sleep(100);
		int[] frame = painted(applet);
		// Only the top half is compared, since the white credit label is drawn somewhere in the
		// frame.
		assertTrue(showsPicture(frame, 0, 0, W, H / 2));
		assertTrue("credit label", Arrays.stream(frame).anyMatch(rgb -> rgb == Color.white.getRGB()));
		mouse(applet, MouseEvent.MOUSE_EXITED);
		assertTrue(lines().contains("status: " + COPYRIGHT));
		Thread.sleep(100);
		assertFalse(showsPicture(painted(applet), 0, 0, W, H));

		// A second applet; start cleared out, so only its own output is checked.
		applet = start("url", "none");
		mouse(applet, MouseEvent.MOUSE_MOVED);
		assertEquals(Arrays.asList("proginfo:  ", "status: "), lines());
	}

	@Test
	public void clickOpensTheTarget() throws Exception
	{
		VisualEffectRaise applet = start();
		mouse(applet, MouseEvent.MOUSE_PRESSED);
		assertTrue(lines().contains("showDocument: " + new URL(page, "next.html")));

		applet = start("url", "NONE");
		mouse(applet, MouseEvent.MOUSE_PRESSED);
		// The uppercase spelling must suppress the click just as well.
		assertFalse(out.toString().contains("showDocument:"));
	}

	@Test
	public void unregisteredCountdown() throws Exception
	{
		assertFalse(start("regcode", "ABC123").isRegistered);
		// A code that does not match leaves the applet unregistered too.
		VisualEffectRaise applet = start("regcode", "VISUALEFFECTRAISEVIS");
		assertFalse(applet.isRegistered);
		halt(applet);
		// With the thread halted, setting a countdown value lets paint draw the countdown screen:
		// black from the corner and a yellow line.
		applet.unregTimeout = 5;
		applet.paint(applet.getGraphics());
		int[] frame = painted(applet);
		assertEquals(Color.black.getRGB(), frame[0]);
		assertTrue("countdown line", Arrays.stream(frame).anyMatch(rgb -> rgb == Color.yellow.getRGB()));
		mouse(applet, MouseEvent.MOUSE_PRESSED);
		// Instead of the url parameter, the click opens the fixed notice page in a new window
		// through the two-argument showDocument.
		assertEquals("showDocument: http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectRaise _blank", lines().get(lines().size() - 1));
		assertFalse(out.toString().contains("next.html"));
	}

	@Test
	public void restartResumesWithoutReloading() throws Exception
	{
		VisualEffectRaise applet = start();
		Thread t = applet.demoThread;
		Image buffer = applet.bufferImage;
		applet.stop();
		t.join(5000);
		assertFalse(t.isAlive());
		applet.start();
		// A restart must keep the loaded back buffer and not load the picture again.
		assertSame(buffer, applet.bufferImage);
		int[] before = painted(applet);
		Thread.sleep(100);
		// Two snapshots 100 ms apart differ, so the animation runs again.
		assertFalse(Arrays.equals(before, painted(applet)));
	}

} // end class VisualEffectRaiseTest
