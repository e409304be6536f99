/*
 * Loads a layered tile map from a binary resource and draws it each frame around a camera. setData
 * fills the instance fields from DataTable entries, and init then clears old layers, builds the
 * scroll buffer, loads tiles and placed objects. paint either hands drawing to drawLayers by
 * renderMode or draws tiles, placed objects, border bars and the selection cursor, then adds
 * overlays and markers. scrollTo eases the camera toward centering a point, clamps it to the map,
 * and fires a stored callback once when waitingForCenter is set and the point is centered. Map
 * size, tile size, camera and layer arrays are static, so every instance reads and overwrites the
 * same state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
	/**
	 * Static screen size, shared by every instance; the constructor overwrites it.
	 */
	static int screenWidth, screenHeight;
	/**
	 * createBuffer sets both to 16, and loadMap then overwrites them from each layer header, so
	 * the last layer read wins.
	 */
	static byte tileWidth, tileHeight;
	/**
	 * Map size in tiles, as {columns, rows}; multiplied by the tile size it gives the map size in
	 * pixels.
	 */
	static int[] mapSize = new int[2];
	/**
	 * Top-left of the view in map pixels; it can be negative when the map is smaller than the
	 * screen, so the map sits centered.
	 */
	static int cameraX, cameraY;
	static GameScreen game;

	public static final short LAYER_OVERLAY = 20;
	public static final short LABEL_Y = 30;
	public static final short BASE_OFFSET = LABEL_Y + 1;
	public static final short DEPTH_TOP = 2000;
	public static final short DEPTH_MIDDLE = 5000;
	public static final short DEPTH_BOTTOM = 9000;
	public static final short MARGIN = 10;
	public static final short ANCHOR = LAYER_OVERLAY;
	public static final short MAX_SCROLL = 14 * 25;
	public static final short SPACING = 5 * 8;
	public static final short DEPTH_HUD = DEPTH_TOP + 1000;

	byte type;
	String name, mapData, objectData;
	static int frameCount;
	short[] extraData;
	String[] tokens;
	byte flags;
	short stateIndex;
	/**
	 * One byte array per layer, stored column by column; in each byte the low six bits index that
	 * layer's label list and the top two bits are the rotation. A byte of -1 counts as no tile.
	 */
	static byte[][] tileLayers;
	/**
	 * Flag words per layer, one per label, read through the tile index; isSolid tests flag 15 and
	 * flagState tests flag 14.
	 */
	static short[][] tileFlags;
	/**
	 * Image names per layer; loadTiles loads them as image group layer + 1.
	 */
	static String[][] tileLabels;
	static int layerCount;
	static boolean hideMap;
	static int cursorY;
	static int cursorX;
	/**
	 * -1 turns the selection cursor off; otherwise the cursor is drawn only by the instance whose
	 * type equals it.
	 */
	static int selectedType = -1;

	public static boolean useAltRender = false;
	public static byte renderMode;
	public static final byte MODE_PLAIN = 0;
	public static final byte MODE_TILES = 1;
	public static final byte MODE_OVERLAY = 2;
	public static final byte MODE_SPRITES = 3;

	public static final byte STATE_NONE = 0;
	public static final byte STATE_FIRST = 1;
	public static final byte STATE_SECOND = 2;
	public static final byte STATE_THIRD = 3;
	public static final byte STATE_FOURTH = 4;
	public static final byte STATE_FIFTH = 5;
	public static final byte STATE_SIXTH = 6;

	// {id, imageID, imageX, imageY, width, height, type}
	short[][] tileDefs = {
		{0, 100, 0, 0, 16, 16, 0},
		{1, 101, 0, 0, 16, 24, 0},
		{2, 102, 0, 0, 32, 32, 2},
		{3, 103, 0, 0, 0, 0, -2},
		{4, 104, 0, 0, 0, 0, -1},
		{5, 105, 0, 0, 80, 32, 0},
		{6, 106, 0, -16, 16, 16, 1},
		{7, 107, 0, 0, 16, 16, 0},
		{8, 108, 0, 0, 16, 16, 0},
		{9, 109, 0, 0, 16, 16, 0},
		{10, 110, 0, 0, 16, 16, 0}};
	/**
	 * Rows read as {tile definition id, x, y, flip}, where x and y give the bottom-left corner of
	 * the drawing.
	 */
	static short[][] placedObjects;
	short[][] iconEntries;

	/**
	 * Markers are drawn at LAYER_OVERLAY only while the flag is set and the position is not null;
	 * the mode picks the animation.
	 */
	static boolean showTargetMarker;
	static short[] targetPos = null;
	static byte targetMode;
	static boolean showSelectMarker;
	static short[] selectPos = null;
	static byte selectMode;
	/**
	 * Most pixels the camera moves per axis on each scrollTo call.
	 */
	public static byte scrollStep = 10;
	/**
	 * Screen point where scrollTo tries to place its target; init sets it to the middle of the
	 * screen, 20 pixels lower.
	 */
	int centerX;
	int centerY;
	/**
	 * When set, scrollTo fires the stored callback on the first call that finds the target
	 * centered, then clears the flag.
	 */
	static boolean waitingForCenter;
	DataTable callback;
	short callbackId;
	/**
	 * Off-screen image that wraps around in both axes, used by renderBuffer; the cached tile
	 * window records which tiles it holds now.
	 */
	Image buffer;
	int bufferWidth, bufferHeight;
	boolean needsFullRedraw;
	int cachedTileX, cachedTileY, cachedEndX, cachedEndY;

	public MapRenderer(GameScreen game, int viewWidth, int viewHeight)
	{
		MapRenderer.screenWidth = viewWidth;
		MapRenderer.screenHeight = viewHeight;
		setCamera(0, 0);
		MapRenderer.game = game;
	}

	public void unload()
	{
		tileLayers = null;
		tileFlags = null;
		tileLabels = null;
		System.gc();
	}

	public void setData(short[] data)
	{
		// Slots 0 to 7 of data are read in a fixed order, each resolved through DataTable.
		type = (byte)(DataTable.getInt(data[0]));
		name = (DataTable.getString(data[1]));
		mapData = (DataTable.getString(data[2]));
		objectData = (DataTable.getString(data[3]));
		stateIndex = (short)(DataTable.getInt(data[4]));
		flags = (byte)(DataTable.getInt(data[5]));
		extraData = DataTable.getShorts(data[6]);
		// The literal string "null" means no tokens; anything else is split on commas.
		if (DataTable.getString(data[7]).equals("null"))
			tokens = null;
		else
			tokens = DataTable.split(DataTable.getString(data[7]), ",");
	}

	public void init()
	{
		// Layers are dropped first, and createBuffer runs before loadTiles, so the buffer size
		// comes from the default 16-pixel tiles and not from the map's own tile size.
		unload();
		createBuffer();
		placedObjects = null;
		centerX = (MapRenderer.screenWidth / 2);
		centerY = (screenHeight / 2 + 20);
		loadTiles();
		loadObjects();
		drawNothing();
	}

	void loadObjects()
	{
		placedObjects = null;
		// Any earlier object list is dropped first, then replaced by what GameScreen parses from
		// objectData.
		placedObjects = game.parseObjects(objectData);
	}

	void loadTiles()
	{
		loadMap(mapData);
		// Image group i + 1 for layer i matches the image id 300 * (layer + 1) + tile used when
		// drawing.
		for (int i = 0; i < layerCount; i++)
			SpriteLib.loadImages(tileLabels[i], i + 1);
	}

	public void loadMap(String mapName)
	{
		// Binary layout: an unsigned layer count, then per layer width and height (unsigned
		// bytes), tile width and height (bytes), width * height tile bytes, a short label count,
		// and per label a length byte, that many name bytes and a short flag word.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(SpriteLib.loadData(mapName)));
		try
		{
			// toUnsigned keeps counts from 128 to 255 from turning negative.
			layerCount = toUnsigned(dis.readByte());
			tileLayers = new byte[layerCount][];
			tileFlags = new short[layerCount][];
			tileLabels = new String[layerCount][];
			for (int l = 0; l < layerCount; l++)
			{
				mapSize[0] = toUnsigned(dis.readByte());
				mapSize[1] = toUnsigned(dis.readByte());
				tileWidth = dis.readByte();
				tileHeight = dis.readByte();
				int tileCount = mapSize[0] * mapSize[1];
				tileLayers[l] = new byte[tileCount];
				dis.read(tileLayers[l]);
				short labelCount = dis.readShort();
				tileLabels[l] = new String[labelCount];
				tileFlags[l] = new short[labelCount];
				for (int i = 0; i < labelCount; i++)
				{
					byte len = dis.readByte();
					byte[] labelBytes = new byte[len];
					dis.read(labelBytes);
					tileLabels[l][i] = new String(labelBytes);
					tileFlags[l][i] = dis.readShort();
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			// On a read error only a message is printed, so the layer arrays keep whatever was
			// filled before the failure.
			System.out.println("************* Read Map Error !!! ******************");
		}
	}

	public void paint(Graphics g)
	{
		// Nothing is drawn until a map has been loaded.
		if (tileLayers != null)
		{
			if (useAltRender)
			{
				drawLayers(g);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
				drawTiles(g);
				drawBorders();
				drawSelectCursor();
			}
			// hideMap covers the map with a fill at LAYER_OVERLAY, and the markers that follow
			// share that depth.
			if (hideMap)
				GameScreen.fillScreen(0, LAYER_OVERLAY);
			if (showTargetMarker)
				drawTargetMarker(LAYER_OVERLAY);
			if (showSelectMarker)
				drawSelectMarker(LAYER_OVERLAY);
		}
	}

	private void drawSelectCursor()
	{
		if (selectedType == -1)
			return;
		if (type == selectedType)
		{
			// The cursor frame is 17 * (tick % 6 / 2), so it steps through 0, 17 and 34, two ticks
			// for each frame.
			SpriteLib.drawPart(158, cursorY + 1, cursorX, 17 * (Animator.tick % 6 / 2), 0, 17, 32, Graphics.BOTTOM | Graphics.LEFT, (byte)0, cursorX + 31);
		}
	}

	void drawLayers(Graphics g)
	{
		switch (renderMode)
		{
			case MODE_PLAIN :
				game.drawPlainScene(g, cameraX, cameraY, DEPTH_TOP);
				break;
			case MODE_TILES :
				game.drawTiledScene(g, cameraX, cameraY, DEPTH_TOP);
				break;
			case MODE_OVERLAY :
				GameScreen.fillScreen(0, DEPTH_TOP);
				SpriteLib.drawImage(64, cameraX, cameraY, Graphics.TOP | Graphics.LEFT, (byte) 0, DEPTH_TOP);
				break;
			// MODE_SPRITES draws nothing here.
			case MODE_SPRITES :
		}
	}

	public void fillBackground(Graphics g)
	{
		g.setColor(0);
		g.fillRect(cameraX, cameraY, 240, 320);
	}

	public void drawBorders()
	{
		// Placed objects are queued before the bars, so both use the same camera state.
		drawObjects();
		// Border bars are needed only when the map is smaller than the screen; for a map 160
		// pixels wide on a 240-pixel screen, borderWidth is 40 and the bars go at cameraX and at
		// cameraX + 200.
		int mapWidth = mapSize[0] * tileWidth;
		int mapHeight = mapSize[1] * tileHeight;
		int borderWidth = (MapRenderer.screenWidth - mapWidth) / 2;
		int borderHeight = (screenHeight - mapHeight) / 2;
		// Fill the area around a map that is smaller than the screen
		if (borderWidth > 0)
		{
			SpriteLib.fillRect((byte) 1, cameraX, cameraY, borderWidth, MapRenderer.screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 1111);
			SpriteLib.fillRect((byte) 1, cameraX + mapWidth + borderWidth, cameraY, borderWidth, MapRenderer.screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 1111);
		}
		if (borderHeight > 0)
		{
			SpriteLib.fillRect((byte) 1, cameraX, cameraY, MapRenderer.screenWidth, borderHeight, true, Graphics.TOP | Graphics.LEFT, 0, 1111);
			SpriteLib.fillRect((byte) 1, cameraX, cameraY + mapHeight + borderHeight, MapRenderer.screenWidth, borderHeight, true, Graphics.TOP | Graphics.LEFT, 0, 1111);
		}
	}

	public void drawObjects()
	{
		if (hideMap)
		{
			return;
		}
		if (placedObjects == null)
			return;
		for (int i = 0; i < placedObjects.length; i++)
		{
			// The def found by id picks the image, offset and depth type; ids with no entry are
			// skipped.
			short id = placedObjects[i][0];
			short x = placedObjects[i][1];
			short y = placedObjects[i][2];
			byte flip = (byte) placedObjects[i][3];
			int def = findTileDef(id);
			if (def == -1)
				continue;
			short imageX = tileDefs[def][2];
			short imageY = tileDefs[def][3];
			short imageID = tileDefs[def][1];
			// This local type shadows the instance field and holds the depth type from column 6 of
			// the definition.
			short type = tileDefs[def][6];
			short zOrder = y;
			// Depth types -2 and -1 go just above LAYER_OVERLAY (21 and 22), type 1 goes to
			// DEPTH_TOP, and types 0 and 2 sort by y; at y = 100 a type 0 object gets 130 and a
			// type 2 object gets 178.
			switch (type)
			{
				case -2 :
					zOrder = LAYER_OVERLAY + 1;
					break;
				case -1 :
					zOrder = LAYER_OVERLAY + 2;
					break;
				case 0 :
					zOrder = (short)(y + LABEL_Y);
					break;
				case 1 :
					zOrder = DEPTH_TOP;
					break;
				case 2 :
					zOrder = (short)(y + LABEL_Y + 48);
					break;
				default :
					break;
			}
			// This switch tests the definition index, not the id; definition 5 is drawn twice, the
			// second copy 40 pixels right and mirrored, and definitions 8 and 10 always use flip 1
			// whatever the object asks for.
			switch (def)
			{
				case 5 :
					SpriteLib.drawImage(imageID, x + imageX, y + imageY, Graphics.BOTTOM | Graphics.LEFT, flip, zOrder);
					SpriteLib.drawImage(imageID, x + imageX + 40, y + imageY, Graphics.BOTTOM | Graphics.LEFT, (byte)1, zOrder);
					break;
				case 8 :
				case 10 :
					SpriteLib.drawImage(imageID, x + imageX, y + imageY, Graphics.BOTTOM | Graphics.LEFT, (byte)1, zOrder);
					break;
				default :
					SpriteLib.drawImage(imageID, x + imageX, y + imageY, Graphics.BOTTOM | Graphics.LEFT, flip, zOrder);
					break;
			}
		}
	}

	void drawIcons()
	{
		if (iconEntries == null)
			return;
		for (int i = 0; i < iconEntries.length; i++)
		{
			short x = iconEntries[i][1];
			short y = iconEntries[i][2];
			short id = iconEntries[i][3];
			// The three-frame animation advances once per tick, and all icons share the same
			// frame.
			int frameIndex = Animator.tick % 3;
			switch (id)
			{
				case 0 :
				case 2 :
					// Ids 0 and 2 share the 17x16 sheet and ids 1 and 3 share the 16x17 sheet, and
					// the id picks the transform; only id 0 sorts by its y.
					SpriteLib.drawPart(157, x, y, frameIndex * 17, 0, 17, 16, Graphics.BOTTOM | Graphics.LEFT, (id == 0 ? (byte)0 : (byte)2), (id == 0 ? y + LABEL_Y - 8 : LABEL_Y));
					break;
				case 1 :
				case 3 :
					SpriteLib.drawPart(156, x, y, frameIndex * 16, 0, 16, 17, Graphics.BOTTOM | Graphics.LEFT, (id == 3 ? (byte)0 : (byte)1), LABEL_Y);
					break;
			}
		}
	}

	void drawNothing()
	{
	}

	public void drawTargetMarker(int zOrder)
	{
		if (targetPos == null)
			return;
		if (targetMode == 0)
		{
			byte[][] frames = {{0, 0, 16, 16}, {16, 0, 16, 16}};
			byte[][] offsets = {{34, -33}, {34, -34}};
			// Mode 0 draws a two-frame animation, the frame set by tick % 4 / 2, so each frame
			// lasts two ticks.
			int markerX = targetPos[0] - 34;
			int markerY = targetPos[1] + 34;
			SpriteLib.drawAnimation((short) 150, frames, offsets, markerX, markerY, Animator.tick % 4 / 2, false, zOrder);
		}
		else
		{
			byte[][] frames = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
			// The four offsets are subtracted from the position, so the sprite bobs to y + 1, y, y
			// - 1 and y as the frames change.
			int animFrame = Animator.tick % 4;
			byte[][] offsets = {{0, -1}, {0, 0}, {0, 1}, {0, 0}};
			SpriteLib.drawFrame(152, targetPos[0] - offsets[animFrame][0], targetPos[1] - offsets[animFrame][1], frames[animFrame], Graphics.BOTTOM | Graphics.LEFT, (byte)0, zOrder);
		}
	}

	public void drawSelectMarker(int zOrder)
	{
		if (selectPos == null)
			return;
		if (selectMode == 0)
		{
			byte[][] frames = {{0, 0, 16, 8}, {16, 0, 16, 8}};
			byte[][] offsets = {{44, -21}, {44, -22}};
			int markerX = selectPos[0] - 44;
			int markerY = selectPos[1] + 29;
			SpriteLib.drawAnimation((short) 149, frames, offsets, markerX, markerY, Animator.tick % 4 / 2, false, zOrder);
		}
		else
		{
			byte[] sequence = {0, 1, 2, 1};
			// The sequence 0, 1, 2, 1 indexed by tick % 8 / 2 plays back and forth, two ticks per
			// step; taking away the offsets puts the sprite at y + 8, y + 7 and y + 6.
			byte animFrame = sequence[Animator.tick % 8 / 2];
			byte[][] offsets = {{0, -8}, {0, -7}, {0, -6}};
			SpriteLib.drawAnimation((short) 151, new byte[][] {{0, 0, 16, 8}, {16, 0, 16, 8}, {32, 0, 16, 8}}, new byte[][] {{0, 0}, {0, 0}, {0, 0}}, selectPos[0] - offsets[animFrame][0], selectPos[1] - offsets[animFrame][1], animFrame, false, zOrder);
		}
	}

	public static void setCamera(int px, int py)
	{
		cameraX = px;
		cameraY = py;
	}

	public int clampX(int x)
	{
		// Gives the camera x that centers x: x - centerX, not below 0 and not past mapWidth -
		// screenWidth, or, for a map narrower than the screen, a fixed negative value that centers
		// it (160 wide on 240 gives -40).
		short leftBound = (short) Math.max((short) (x - centerX), 0);
		int mapWidth = mapSize[0] * tileWidth;
		short targetX = (mapWidth >= MapRenderer.screenWidth)
		                   ? (short) (Math.min(leftBound, mapSize[0] * tileWidth - MapRenderer.screenWidth))
		                   : (short) ((mapWidth - MapRenderer.screenWidth) / 2);
		return targetX;
	}

	public int clampScrollY(int y)
	{
		// Same rule as clampX for the vertical axis, using centerY and the map height.
		short topBound = (short) Math.max((short) (y - centerY), 0);
		int mapHeight = mapSize[1] * tileHeight;
		short targetY = (mapHeight >= MapRenderer.screenHeight)
			? (short) (Math.min(topBound, mapSize[1] * tileHeight - MapRenderer.screenHeight))
			: (short) ((mapHeight - MapRenderer.screenHeight) / 2);
		return targetY;
	}

	public void scrollTo(int x, int y)
	{
		// Moves at most scrollStep per call and snaps once within range; with cameraX 0, centerX
		// 120, x 300 and step 10, the gap is 180, so cameraX becomes 10.
		if (Math.abs(x - cameraX - centerX) > scrollStep)
		{
			if (x - cameraX - centerX >= scrollStep)
				cameraX += scrollStep;
			else
				cameraX -= scrollStep;
		}
		else
			cameraX = (short) (x - centerX);
		// Clamping after each step keeps the camera inside the map, or fixed at the centering
		// offset when the map is narrower than the screen.
		cameraX = (short) Math.max(cameraX, 0);
		int mapWidth = mapSize[0] * tileWidth;
		if (mapWidth >= MapRenderer.screenWidth)
			cameraX = (short) Math.min(cameraX, mapWidth - MapRenderer.screenWidth);
		else
			cameraX = (mapWidth - MapRenderer.screenWidth) / 2;
		if (Math.abs(y - cameraY - centerY) > scrollStep)
		{
			if (y - cameraY - centerY >= scrollStep)
				cameraY += scrollStep;
			else
				cameraY -= scrollStep;
		}
		else
			cameraY = (short) (y - centerY);
		cameraY = (short) Math.max(cameraY, 0);
		int mapHeight = mapSize[1] * tileHeight;
		if (mapHeight >= MapRenderer.screenHeight)
			cameraY = (short) Math.min(cameraY, mapHeight - MapRenderer.screenHeight);
		else
			cameraY = (mapHeight - MapRenderer.screenHeight) / 2;
		// The check runs after both axes have moved, so the callback fires on the call that brings
		// the camera onto the clamped target.
		if (waitingForCenter)
		{
			if (isCentered(x, y))
			{
				waitingForCenter = false;
				fireCallback();
			}
		}
	}

	public boolean isCentered(int x, int y)
	{
		// Recomputes the same clamped targets as clampX and clampScrollY and compares them with
		// the camera, so a target near an edge still counts as centered.
		short leftBound = (short) Math.max((short) (x - centerX), 0);
		int mapWidth = mapSize[0] * tileWidth;
		int targetX = (mapWidth >= MapRenderer.screenWidth)
		                   ? (short) (Math.min(leftBound, mapWidth - MapRenderer.screenWidth))
		                   : (short) (mapWidth - MapRenderer.screenWidth) / 2;
		short topBound = (short) Math.max((short) (y - centerY), 0);
		int mapHeight = mapSize[1] * tileHeight;
		int targetY = (mapHeight > MapRenderer.screenHeight)
			? (short) (Math.min(topBound, mapSize[1] * tileHeight - MapRenderer.screenHeight))
			: (mapHeight - MapRenderer.screenHeight) / 2;
		return (cameraX == targetX && cameraY == targetY);
	}

	public void setCallback(DataTable callback, short callbackId)
	{
		this.callback = callback;
		this.callbackId = callbackId;
	}

	public void fireCallback()
	{
		if (callback != null)
		{
			// The callback is cleared after it fires, so it runs only once per setCallback.
			callback.trigger(callbackId);
			callback = null;
		}
	}

	public boolean canStandAt(int x, int y)
	{
		// Points outside the walkable box are rejected: x from 0 to the last column's left edge, y
		// from tileHeight - 1 to the map height.
		if (x < 0 || x > mapSize[0] * tileWidth - tileWidth || y < tileHeight - 1 || y > mapSize[1] * tileHeight)
			return false;
		// The topmost layer that has a tile at this point decides
		for (int i = layerCount - 1; i >= 0; i--)
		{
			// The first layer from the top that has a tile decides through its solid flag, and a
			// point with no tile on any layer returns false at layer 0; the final return is
			// reached only when there are no layers.
			if (tileAt(x, y, i) != -1)
			{
				if (isSolid(x, y, i))
					return true;
				return false;
			}
			else
			{
				if (i == 0)
					return false;
			}
		}
		return true;
	}

	public boolean isSolid(int x, int y, int layer)
	{
		if (tileAt(x, y, layer) == -1)
		{
			return false;
		}
		else
			return SpriteLib.hasFlag(tileFlags[layer][tileIndex(tileAt(x, y, layer))], (byte) 15);
	}

	public int flagState(int tile, int layer)
	{
		// Gives -1 for an empty tile, 1 when flag 14 is set and 0 otherwise; drawTiles uses this
		// to skip empty tiles and to raise the depth of upper layers.
		if (tile == -1)
			return -1;
		short flags = tileFlags[layer][tileIndex(tile)];
		if (SpriteLib.hasFlag(flags, (byte) 14))
			return 1;
		else
			return 0;
	}

	public static byte tileAt(int x, int y, int layer)
	{
		// Storage is column by column: with 16-pixel tiles and 20 rows, point (40, 70) is column
		// 2, row 4, index 2 * 20 + 4 = 44; an index outside the array returns -1.
		int idx = (x / tileWidth) * mapSize[1] + (y / tileHeight);
		if (idx >= 0 && idx < tileLayers[layer].length)
			return tileLayers[layer][idx];
		else
			return -1;
	}

	public static int getRotation(int tile)
	{
		// Bits 6 and 7 of the tile byte; masking with 3 drops the sign bits that come from
		// widening a negative byte.
		return tile >> 6 & 0x3;
	}

	public static int getFlipBit(int tile)
	{
		// Shifting left by one and then right by seven leaves bit 6 in the lowest place; for 69
		// this gives 1.
		return tile << 1 >> 7 & 0x1;
	}

	public static int tileIndex(int tile)
	{
		// 0xff >> 2 is 63, so the low six bits remain and at most 64 labels per layer can be
		// addressed.
		return tile & (0xff >> 2);
	}

	static int toUnsigned(byte a)
	{
		int b = a;
		if (b < 0)
			b += 256;
		return b;
	}

	public void applyState()
	{
		// Loads the image for background ids 0, 2 or 4 of the current state; other ids request
		// nothing.
		switch (StageData.backgroundIds[stateIndex])
		{
			case 0 :
				SpriteLib.getImage(0);
				break;
			case 2 :
				SpriteLib.getImage(2);
				break;
			case 4 :
				SpriteLib.getImage(4);
				break;
		}
	}

	public static void drawBackgroundStrip(int backgroundImage, int y, int scrollRatio, int zOrder)
	{
		int imgWidth = SpriteLib.getImage(backgroundImage).getWidth();
		int imgHeight = SpriteLib.getImage(backgroundImage).getHeight();
		// Two extra copies cover the part-image at each edge; a 240-pixel screen with a 100-pixel
		// image draws 4.
		int repeatCount = (MapRenderer.screenWidth / imgWidth) + 2;
		// Parallax offset is cameraX * scrollRatio / 100; it then steps up by whole image widths
		// until it starts less than one width left of the camera. With cameraX 500, ratio 50 and
		// width 100, 250 becomes 450.
		int offsetX = (cameraX * scrollRatio * 10) / 1000;
		while ((cameraX - offsetX) >= imgWidth)
			offsetX += imgWidth;
		for (int i = 0; i < repeatCount; i++)
		{
			SpriteLib.drawPart(backgroundImage, offsetX + i * imgWidth, y, 0, 0, imgWidth, imgHeight, Graphics.TOP | Graphics.LEFT, (byte) 0, zOrder);
		}
	}

	int findTileDef(int objTileID)
	{
		for (int i = 0; i < tileDefs.length; i++)
		{
			if (tileDefs[i][0] == objTileID)
			{
				return i;
			}
		}
		return -1;
	}

	public int findObjectAt(int x, int y)
	{
		if (placedObjects == null)
			return -1;
		for (int i = 0; i < placedObjects.length; i++)
		{
			int def = findTileDef(placedObjects[i][0]);
			if (def == -1)
				continue;
			short width = tileDefs[def][4];
			short height = tileDefs[def][5];
			// Definitions of zero size cannot be hit and are skipped.
			if (width == 0 || height == 0)
				continue;
			// Objects are anchored at the bottom-left, so the hit box is x from ox to ox + width -
			// 1 and y from oy - height + 1 to oy - 1; the first match in list order wins.
			if ((x >= (placedObjects[i][1])) && (x < placedObjects[i][1] + width) && (y < placedObjects[i][2]) && (y > placedObjects[i][2] - height))
			{
				return i;
			}
		}
		return -1;
	}

	public static int maskTileIndex(int tile)
	{
		return tile & (0xff >> 2);
	}

	public int tileIndexAt(int x, int y, int layer)
	{
		// An empty tile (-1) masks to 63, not -1.
		return (maskTileIndex(tileAt(x, y, layer)));
	}

	public void drawTiles(Graphics g)
	{
		if (hideMap)
		{
			return;
		}
		// Index of the top-left visible tile in the column-by-column array: the camera column
		// times the row count, plus the camera row.
		int leftCol = (cameraX / tileWidth) * mapSize[1];
		int topRow = (cameraY / tileHeight);
		int startVisibleTile = leftCol + topRow;
		// Two extra columns and rows cover part-tiles at the edges; 240 by 320 with 16-pixel tiles
		// gives 17 columns and 22 rows.
		int numVisibleCols = (MapRenderer.screenWidth / tileWidth) + 2;
		int numVisibleRows = (MapRenderer.screenHeight / tileHeight) + 2;
		for (int currCol = 0; currCol < numVisibleCols; currCol++)
		{
			int startCurrCol = startVisibleTile + (currCol * mapSize[1]);
			int endCurrCol = startCurrCol + numVisibleRows;
			for (int index = startCurrCol; index < endCurrCol; index++)
			{
				// Indices come from layer 0's length and are used on every layer, so all layers
				// are taken to be the same size.
				if (index < tileLayers[0].length && index >= 0)
				{
					int xPos = (index / mapSize[1]) * tileWidth;
					int yPos = (index % mapSize[1]) * tileHeight;
					for (int layer = 0; layer < layerCount; layer++)
					{
						int tile = tileIndex(tileLayers[layer][index]);
						int tileState = flagState(tileLayers[layer][index], layer);
						if (tileState != -1)
						{
							int refZ = 0;
							// Layer 0 always draws at depth 0; on upper layers a tile with flag 14
							// sorts by its y, at yPos + 62, or at yPos + 78 when the tile below it
							// in the same column also has flag 14; at yPos 64 these are 126 and
							// 142.
							if (layer != 0)
							{
								switch (tileState)
								{
									case 1 :
										// At the end of the array there is no next tile, so the
										// lower depth is used.
										if (index + 1 >= tileLayers[0].length || index + 1 < 0)
										{
											refZ = yPos + LABEL_Y + 32;
										}
										else
										{
											int nextTileState = flagState(tileLayers[layer][index + 1], layer);
											if (nextTileState == 1)
											{
												refZ = yPos + LABEL_Y + 48;
											}
											else
												refZ = yPos + LABEL_Y + 32;
										}
										break;
									default :
										break;
								}
							}
							// Image id 300 * (layer + 1) + tile matches the groups loaded by
							// loadTiles; the rotation bits go in as the transform.
							SpriteLib.drawPart(300 * (layer + 1) + tile, xPos, yPos, 0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, (byte) getRotation(tileLayers[layer][index]), refZ);
						}
					}
				}
			}
		}
	}

	void createBuffer()
	{
		buffer = null;
		needsFullRedraw = true;
		tileWidth = 16;
		tileHeight = 16;
		// Screen size rounded down to whole tiles plus two tiles, so a 240 by 320 screen gets a
		// 272 by 352 buffer.
		bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
		bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
		buffer = Image.createImage(bufferWidth, bufferHeight);
	}

	void copyBuffer(Graphics g, int bufferX, int bufferY, int width, int height, int destX, int destY)
	{
		// The clip limits the whole-buffer draw to the target rectangle, and the shift places
		// buffer point (bufferX, bufferY) at (destX, destY); the clip is then reset to the full
		// screen.
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - bufferX, destY - bufferY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
	}

	void renderBuffer(Graphics g, int x, int y)
	{
		Graphics bufferG = buffer.getGraphics();
		int tileX = x / tileWidth;
		// The window runs from tileX to endTileX inclusive; drawRegion treats both ends as
		// inclusive.
		int endTileX = tileX + MapRenderer.screenWidth / tileWidth + 1;
		int tileY = y / tileHeight;
		int endTileY = tileY + MapRenderer.screenHeight / tileHeight + 1;
		// The first call after createBuffer fills the whole window and records it as cached.
		if (needsFullRedraw)
		{
			needsFullRedraw = false;
			drawRegion(bufferG, tileX, tileY, endTileX, endTileY);
			cachedTileX = tileX;
			cachedTileY = tileY;
			cachedEndX = endTileX;
			cachedEndY = endTileY;
		}
		// Only redraw the columns and rows that scrolled into view
		if (cachedTileX != tileX)
		{
			int tileXFrom;
			int tileXTo;
			if (cachedTileX < tileX)
			{
				tileXFrom = cachedEndX + 1;
				tileXTo = endTileX;
			}
			else
			{
				tileXFrom = tileX;
				tileXTo = cachedTileX - 1;
			}
			drawRegion(bufferG, tileXFrom, tileY, tileXTo, endTileY);
			cachedTileX = tileX;
			cachedEndX = endTileX;
		}
		if (cachedTileY != tileY)
		{
			int tileYFrom;
			int tileYTo;
			if (cachedTileY < tileY)
			{
				tileYFrom = cachedEndY + 1;
				tileYTo = endTileY;
			}
			else
			{
				tileYFrom = tileY;
				tileYTo = cachedTileY - 1;
			}
			drawRegion(bufferG, tileX, tileYFrom, endTileX, tileYTo);
			cachedTileY = tileY;
			cachedEndY = endTileY;
		}
		// The buffer wraps around, so the visible area may be split in up to four parts
		int srcX = x % bufferWidth;
		int srcY = y % bufferHeight;
		int srcMaxX = (x + MapRenderer.screenWidth) % bufferWidth;
		int srcMaxY = (y + MapRenderer.screenHeight) % bufferHeight;
		// When the end lies past the start on an axis, that axis does not wrap; one to four copies
		// follow, one for each wrapped piece.
		if (srcMaxX > srcX)
		{
			if (srcMaxY > srcY)
				copyBuffer(g, srcX, srcY, MapRenderer.screenWidth, MapRenderer.screenHeight, 0, 0);
			else
			{
				copyBuffer(g, srcX, srcY, MapRenderer.screenWidth, MapRenderer.screenHeight - srcMaxY, 0, 0);
				copyBuffer(g, srcX, 0, MapRenderer.screenWidth, srcMaxY, 0, MapRenderer.screenHeight - srcMaxY);
			}
		}
		else
		{
			if (srcMaxY > srcY)
			{
				copyBuffer(g, srcX, srcY, MapRenderer.screenWidth - srcMaxX, MapRenderer.screenHeight, 0, 0);
				copyBuffer(g, 0, srcY, srcMaxX, MapRenderer.screenHeight, MapRenderer.screenWidth - srcMaxX, 0);
			}
			else
			{
				copyBuffer(g, srcX, srcY, MapRenderer.screenWidth - srcMaxX, MapRenderer.screenHeight - srcMaxY, 0, 0);
				copyBuffer(g, srcX, 0, MapRenderer.screenWidth - srcMaxX, srcMaxY, 0, MapRenderer.screenHeight - srcMaxY);
				copyBuffer(g, 0, srcY, srcMaxX, MapRenderer.screenHeight - srcMaxY, MapRenderer.screenWidth - srcMaxX, 0);
				copyBuffer(g, 0, 0, srcMaxX, srcMaxY, MapRenderer.screenWidth - srcMaxX, MapRenderer.screenHeight - srcMaxY);
			}
		}
	}

	void drawRegion(Graphics bufferG, int tileX, int tileY, int endTileX, int endTileY)
	{
		// Tile positions are taken modulo the buffer size and wrap back inside the loops, so the
		// cells of any tile window land in fixed slots of the buffer.
		int screenY = tileY * tileHeight % bufferHeight;
		for (int row = tileY; row <= endTileY; row++)
		{
			int screenX = tileX * tileWidth % bufferWidth;
			for (int col = tileX; col <= endTileX; col++)
			{
				for (int layer = 0; layer < layerCount; layer++)
				{
					byte tile = tileAt(col * tileWidth, row * tileHeight, layer);
					int tIndex = maskTileIndex(tile);
					int rotation = getRotation(tile);
					if (tile != -1)
					{
						// The clip keeps each tile draw inside its own cell.
						bufferG.setClip(screenX, screenY, tileWidth, tileHeight);
						SpriteLib.paintPart(bufferG, 300 * (layer + 1) + tIndex, screenX, screenY, 0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, rotation);
						bufferG.setClip(0, 0, bufferWidth, bufferHeight);
					}
					else
					{
						// An empty tile on layer 0 is filled black so the cell's previous contents
						// are wiped; empty upper layers leave what was drawn below.
						if (layer == 0)
						{
							bufferG.setClip(screenX, screenY, tileWidth, tileHeight);
							bufferG.setColor(0);
							bufferG.fillRect(screenX, screenY, tileWidth, tileHeight);
							bufferG.setClip(0, 0, bufferWidth, bufferHeight);
						}
					}
				}
				screenX += tileWidth;
				if (screenX >= bufferWidth)
				{
					screenX -= bufferWidth;
				}
			}
			screenY += tileHeight;
			if (screenY >= bufferHeight)
			{
				screenY -= bufferHeight;
			}
		}
	}
}
