/*
 * JUnit tests that run GameScreen, MapRenderer and SpriteLib on MicroEmulator's headless device.
 * Before each test the MapRenderer statics that tests change are reset and a fresh GameScreen
 * enters stage zero. Most tests then paint into an off-screen image and compare single pixels with
 * the colour constants; because paintAt fills with EMPTY first, a pixel still EMPTY means nothing
 * was drawn there. Other tests drive keyPressed with game-action codes or call the map and queue
 * methods directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class MapRendererTest
{
	static final int GRASS = 0x33aa33, WATER = 0x2255cc, BRIDGE = 0x885522, TREE = 0x115511, WALL = 0x555555;
	static final int ROCK = 0x777777, HUT = 0xcc3333, GATE = 0x663300, LANTERN = 0xffee00, MARK = 0xdd99dd;
	static final int TARGET = 0xffff00, TARGET_1 = 0x00ffff, SELECT = 0xff0000, SELECT_1 = 0xff00ff;
	static final int BLACK = 0, EMPTY = 0x123456;

	GameScreen game;
	MapRenderer map;
	Image screen;

	// MicroEmulator's device, set up as its own Headless does, with Headless's display-less context
	@BeforeClass
	public static void device() throws Exception
	{
		// The emulator field is private, so reflection reads it; initParams then sets up the
		// default device from its XML description, so that Canvas and Image can be created.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		((Common) emulator.get(new Headless())).initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	@Before
	public void start()
	{
		// These are statics, so a value one test sets would carry into the next test unless reset
		// here.
		MapRenderer.hideMap = MapRenderer.useAltRender = MapRenderer.waitingForCenter = false;
		MapRenderer.selectedType = -1;
		MapRenderer.targetMode = MapRenderer.selectMode = 0;
		Animator.tick = 0;
		game = new GameScreen();
		map = game.map;
		screen = Image.createImage(MapRenderer.screenWidth, MapRenderer.screenHeight);
	}

	// Paints the screen over a colour that nothing draws and reads the pixel at (x, y)
	int paintAt(int x, int y)
	{
		Graphics g = screen.getGraphics();
		g.setColor(EMPTY);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		game.paint(g);
		return pixel(x, y);
	}

	int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	void press(int action)
	{
		game.keyPressed(game.getKeyCode(action));
	}

	@Test
	public void startShowsStageZeroTilesObjectsAndTargetMarker()
	{
		assertEquals("Meadow", map.name);
		assertNull(map.tokens);
		// Stage zero's start tile is column 3, row 3: focus x = 3*16 = 48 and y = (3+1)*16 - 1 =
		// 63.
		assertEquals(48, game.focus[0]);
		assertEquals(63, game.focus[1]);
		assertEquals(TARGET, paintAt(50, 62));
		assertEquals(GRASS, pixel(8, 8));
		assertEquals(TREE, pixel(88, 104));
		assertEquals(ROCK, pixel(40, 88));
		assertEquals(HUT, pixel(100, 150));
	}

	@Test
	public void truncatedMapPrintsReadMapError()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			// The failure is expected as printed text, so standard output is captured and restored
			// in finally.
			map.loadMap("truncated.map");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().indexOf("Read Map Error") != -1);
	}

	@Test
	public void arrowKeysWalkWhereOneMayStandAndTheCameraFollows()
	{
		// From x 48 five presses reach 128, column 8; the sixth would reach 144, column 9, which
		// canStandAt refuses, so the focus stays at 128.
		for (int i = 0; i < 6; i++)
			press(Canvas.RIGHT);
		assertEquals("the pond at column 9 stops the walk", 8 * 16, game.focus[0]);
		press(Canvas.UP);
		assertEquals(2 * 16 + 15, game.focus[1]);
		for (int step = 1; step <= 4; step++)
		{
			map.scrollTo(game.focus[0], game.focus[1]);
			// The camera moves at most scrollStep per call and stops at 40, which is 128 less 88,
			// half of the 176-pixel screen.
			assertEquals(Math.min(step * MapRenderer.scrollStep, 128 - 88), MapRenderer.cameraX);
		}
		assertEquals(0, MapRenderer.cameraY);
	}

	@Test
	public void scrollToStopsAtTheMapEdges()
	{
		// Forty calls are enough for the camera to reach its limit of 384 - 176 = 208 on each
		// axis, the map size less the screen size.
		for (int i = 0; i < 40; i++)
			map.scrollTo(383, 383);
		assertEquals(384 - 176, MapRenderer.cameraX);
		assertEquals(384 - 176, MapRenderer.cameraY);
		assertEquals(MapRenderer.cameraX, map.clampX(383));
		assertEquals(MapRenderer.cameraY, map.clampScrollY(383));
		map.scrollTo(0, 15);
		assertEquals(384 - 176 - MapRenderer.scrollStep, MapRenderer.cameraX);
		for (int i = 0; i < 40; i++)
			map.scrollTo(0, 15);
		assertEquals(0, MapRenderer.cameraX);
		assertEquals(0, MapRenderer.cameraY);
	}

	@Test
	public void terrainAnswersTilesFlagsAndWhereOneMayStand()
	{
		int tile = MapRenderer.tileAt(9 * 16, 2 * 16, 0);
		assertEquals(1, map.tileIndexAt(9 * 16, 2 * 16, 0));
		assertEquals(1, MapRenderer.getRotation(tile));
		assertEquals(1, MapRenderer.getFlipBit(tile));
		assertEquals(-1, MapRenderer.tileAt(0, 0, 1));
		assertFalse(map.isSolid(0, 0, 1));
		assertTrue(map.isSolid(0, 0, 0));
		assertEquals(1, map.flagState(MapRenderer.tileAt(5 * 16, 6 * 16, 1), 1));
		assertEquals(0, map.flagState(MapRenderer.tileAt(0, 0, 0), 0));
		assertEquals(-1, map.flagState(-1, 1));
		// The bottom-left point of a 16-pixel square must keep it inside the 384-pixel map, so x
		// 368 passes and x 369 fails, and y must be at least 15.
		assertTrue(map.canStandAt(0, 15));
		assertTrue(map.canStandAt(384 - 16, 15));
		assertFalse(map.canStandAt(-1, 15));
		assertFalse(map.canStandAt(384 - 15, 15));
		assertFalse(map.canStandAt(0, 14));
		assertFalse(map.canStandAt(0, 385));
		assertFalse("water", map.canStandAt(16 * 16, 9 * 16 + 15));
		assertTrue("a bridge on the upper layer", map.canStandAt(16 * 16, 10 * 16 + 15));
		assertFalse("a tree on the upper layer", map.canStandAt(5 * 16, 7 * 16 + 15));
	}

	@Test
	public void callbackEntersStageOneOnceCentredWithBorders()
	{
		// The callback runs only once the camera is centred, so the first scrollTo from (100, 100)
		// leaves stage zero in place.
		MapRenderer.setCamera(100, 100);
		map.setCallback(game.stages, (short) 1);
		MapRenderer.waitingForCenter = true;
		map.scrollTo(game.focus[0], game.focus[1]);
		assertEquals("Meadow", map.name);
		for (int i = 0; i < 10; i++)
			map.scrollTo(game.focus[0], game.focus[1]);
		assertEquals("Hut", map.name);
		// A camera at -24 puts map x 0 at screen x 24, so screen (10, 10) lies outside the map and
		// is black, and the target pixel is map (50, 62) shifted by 24 on each axis.
		assertEquals(-24, MapRenderer.cameraX);
		assertEquals(-24, MapRenderer.cameraY);
		assertEquals(BLACK, paintAt(10, 10));
		assertEquals(WALL, pixel(30, 30));
		assertEquals(TARGET, pixel(24 + 48 + 2, 24 + 62));
	}

	@Test
	public void altRenderersDrawBackgroundTilesAndOverlay()
	{
		SpriteLib.images.remove(new Integer(0));
		map.applyState();
		assertNotNull(SpriteLib.images.get(new Integer(0)));
		MapRenderer.useAltRender = true;
		MapRenderer.renderMode = MapRenderer.MODE_PLAIN;
		assertEquals(0x88bbee, paintAt(100, 8));
		assertEquals(BLACK, pixel(100, 100));
		MapRenderer.renderMode = MapRenderer.MODE_TILES;
		MapRenderer.setCamera(48, 0);
		assertEquals(GRASS, paintAt(8, 8));
		assertEquals(WATER, pixel(9 * 16 - 48 + 2, 2 * 16 + 2));
		// The wrap-around buffer, after the camera has moved, splits the screen in four parts
		MapRenderer.setCamera(120, 120);
		assertEquals(BRIDGE, paintAt(16 * 16 - 120 + 2, 10 * 16 - 120 + 2));
		assertEquals(WATER, pixel(16 * 16 - 120 + 2, 170));
		assertEquals("a column that scrolled in", WATER, pixel(16 * 16 - 120 + 2, 9 * 16 - 120 + 2));
		MapRenderer.renderMode = MapRenderer.MODE_OVERLAY;
		assertEquals(0xffffff, paintAt(8, 8));
		assertEquals(BLACK, pixel(100, 100));
		MapRenderer.renderMode = MapRenderer.MODE_SPRITES;
		assertEquals(EMPTY, paintAt(100, 100));
	}

	@Test
	public void backgroundStripScrollsInParallax()
	{
		MapRenderer.setCamera(1, 0);
		MapRenderer.drawBackgroundStrip(999, 0, 50, 0);
		SpriteLib.paintQueue(screen.getGraphics());
		assertEquals(0x0000ff, pixel(0, 0));
		MapRenderer.drawBackgroundStrip(999, 0, 100, 0);
		SpriteLib.paintQueue(screen.getGraphics());
		assertEquals(0xff0000, pixel(0, 0));
	}

	@Test
	public void unloadFreesTheMap()
	{
		map.unload();
		assertNull(MapRenderer.tileLayers);
		assertEquals(EMPTY, paintAt(8, 8));
	}

	@Test
	public void queuePaintsInDepthOrderAtTheCameraOffset()
	{
		MapRenderer.setCamera(5, 5);
		// With camera (5, 5), map (10, 10) is screen (5, 5), and 20 is TOP|LEFT. Green has depth 1
		// and paints first though queued second. Blue shares depth 5 with red but was queued
		// later, so it covers red's top-left 2 by 2 corner and red shows at (8, 8).
		SpriteLib.fillRect((byte) 0, 10, 10, 4, 4, true, 20, 0xff0000, 5);
		SpriteLib.fillRect((byte) 0, 10, 10, 4, 4, true, 20, 0x00ff00, 1);
		SpriteLib.fillRect((byte) 0, 10, 10, 2, 2, true, 20, 0x0000ff, 5);
		SpriteLib.paintQueue(screen.getGraphics());
		assertEquals(0x0000ff, pixel(5, 5));
		assertEquals(0xff0000, pixel(8, 8));
	}

	@Test
	public void transformBytesMirrorAndFlip()
	{
		// Mirroring brings the image's top-right pixel to the top-left, flipping brings the
		// bottom-left pixel there, and doing both brings the bottom-right pixel.
		int[] topLeft = {0xff0000, 0x0000ff, 0x00ff00, 0xffffff};
		for (byte transform = 0; transform < 4; transform++)
		{
			SpriteLib.drawPart(999, 0, 0, 0, 0, 2, 2, 20, transform, 0);
			SpriteLib.paintQueue(screen.getGraphics());
			assertEquals(topLeft[transform], pixel(0, 0));
		}
	}

	@Test
	public void objectsDrawInDepthOrderByTypeAndDefsFiveEightTenDrawTheirOwn()
	{
		// Each row places the definition in field 0 at map position (field 1, field 2); pairs at
		// one position check which definition's type draws on top.
		MapRenderer.placedObjects = new short[][] {{0, 0, 48, 0}, {4, 0, 48, 0}, {0, 32, 48, 0}, {2, 32, 48, 0}, {6, 80, 64, 0}, {2, 80, 48, 0}, {4, 128, 48, 0}, {3, 128, 48, 0}, {5, 0, 96, 1}, {8, 96, 96, 0}, {10, 128, 96, 0}};
		assertEquals("type 0 over type -1", ROCK, paintAt(2, 40));
		assertEquals("type 2 over type 0", HUT, pixel(34, 40));
		assertEquals("type 1 over type 2", LANTERN, pixel(82, 40));
		assertEquals("type -1 over type -2", MARK, pixel(130, 40));
		assertEquals("the gate's second half", GATE, pixel(60, 90));
		assertEquals(0xcc00cc, pixel(98, 90));
		assertEquals(0x0088ff, pixel(130, 90));
	}

	@Test
	public void fireSelectsTheObjectUnderTheFocus()
	{
		game.focus[0] = 32;
		game.focus[1] = 95;
		press(Canvas.FIRE);
		assertEquals(SELECT, paintAt(34, 97));
		game.focus[0] = 0;
		press(Canvas.FIRE);
		assertEquals(GRASS, paintAt(34, 97));
	}

	@Test
	public void findObjectAtTakesTheObjectsBounds()
	{
		// Object 0 covers x 32 to 47 and y 81 to 95, a 16-pixel square whose bottom-left is (32,
		// 95); each miss lies one pixel outside an edge.
		assertEquals(0, map.findObjectAt(32, 95));
		assertEquals(0, map.findObjectAt(47, 81));
		assertEquals(-1, map.findObjectAt(48, 95));
		assertEquals(-1, map.findObjectAt(31, 95));
		assertEquals(-1, map.findObjectAt(32, 96));
		assertEquals(-1, map.findObjectAt(32, 80));
		assertEquals("an object with no size", -1, map.findObjectAt(48, 127));
	}

	@Test
	public void markersAnimateWithTheTickInBothModes()
	{
		MapRenderer.selectPos = new short[] {0, 95};
		MapRenderer.showSelectMarker = true;
		int[][] colours = {{TARGET, SELECT}, {TARGET_1, SELECT_1}};
		for (byte mode = 0; mode < 2; mode++)
		{
			MapRenderer.targetMode = MapRenderer.selectMode = mode;
			// Both markers show at tick 0 and are gone at tick 2, so they blink with Animator.tick
			// while the mode picks their colours.
			Animator.tick = 0;
			assertEquals(colours[mode][0], paintAt(48, 63));
			assertEquals(colours[mode][1], pixel(0, 102));
			Animator.tick = 2;
			assertEquals(GRASS, paintAt(48, 63));
			assertEquals(GRASS, pixel(0, 102));
		}
	}

	@Test
	public void selectCursorShowsForTheStagesType()
	{
		MapRenderer.cursorX = 100;
		MapRenderer.cursorY = 20;
		assertEquals(GRASS, paintAt(25, 90));
		MapRenderer.selectedType = 0;
		assertEquals(0xaaaaff, paintAt(25, 90));
	}

	@Test
	public void hideMapBlacksOutTheMapButNotTheMarkers()
	{
		MapRenderer.hideMap = true;
		assertEquals(BLACK, paintAt(8, 8));
		assertEquals(BLACK, pixel(40, 88));
		assertEquals(TARGET, pixel(50, 62));
		MapRenderer.useAltRender = true;
		MapRenderer.renderMode = MapRenderer.MODE_TILES;
		assertEquals(BLACK, paintAt(8, 8));
		assertEquals(TARGET, pixel(50, 62));
	}

	@Test
	public void iconsDrawEachKind()
	{
		// Four icons set 20 pixels apart, with kinds 0 to 3 in field 3; even kinds and odd kinds
		// draw in two different colours.
		map.iconEntries = new short[][] {{0, 0, 40, 0}, {0, 20, 40, 1}, {0, 40, 40, 2}, {0, 60, 40, 3}};
		paintAt(0, 0);
		for (int id = 0; id < 4; id++)
			assertEquals(id % 2 == 0 ? 0x66ffaa : 0xff66aa, pixel(id * 20 + 2, 38));
	}
}
