/*
 * Game canvas: the constructor loads the stage table and enters its first row, then run raises
 * Animator.tick, scrolls the map toward the focus and repaints every 50 ms until running goes
 * false. Keys move the focus a tile at a time or select the object under it. enterStage loads a
 * row into MapRenderer and puts the focus, target marker and camera on the stage's start tile.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable
{
	MapRenderer map;
	DataTable stages;
	short[] focus;
	boolean running = true;

	public GameScreen()
	{
		map = new MapRenderer(this, getWidth(), getHeight());
		stages = new DataTable("stages.txt");
		enterStage(stages.rows[0]);
	}

	void enterStage(short[] row)
	{
		map.setData(row);
		map.init();
		map.applyState();
		// The focus is the bottom left pixel of the stage's start tile
		focus = new short[] {(short) (map.extraData[0] * MapRenderer.tileWidth), (short) ((map.extraData[1] + 1) * MapRenderer.tileHeight - 1)};
		MapRenderer.targetPos = focus;
		MapRenderer.showTargetMarker = true;
		MapRenderer.showSelectMarker = false;
		MapRenderer.setCamera(map.clampX(focus[0]), map.clampScrollY(focus[1]));
	}

	/**
	 * Parses ';'-separated comma lists, so "1,2;3" gives {{1, 2}, {3}}; the exact text "null"
	 * returns null.
	 */
	short[][] parseObjects(String data)
	{
		if (data.equals("null"))
			return null;
		String[] rows = DataTable.split(data, ";");
		short[][] objects = new short[rows.length][];
		for (int i = 0; i < rows.length; i++)
			objects[i] = DataTable.parseShorts(rows[i]);
		return objects;
	}

	void drawPlainScene(Graphics g, int x, int y, int zOrder)
	{
		g.translate(-x, -y);
		map.fillBackground(g);
		g.translate(x, y);
		MapRenderer.drawBackgroundStrip(StageData.backgroundIds[map.stateIndex], y, 50, zOrder);
	}

	void drawTiledScene(Graphics g, int x, int y, int zOrder)
	{
		map.renderBuffer(g, x, y);
	}

	static void fillScreen(int color, int zOrder)
	{
		SpriteLib.fillRect((byte) 0, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, Graphics.TOP | Graphics.LEFT, color, zOrder);
	}

	protected void paint(Graphics g)
	{
		map.paint(g);
		map.drawIcons();
		SpriteLib.paintQueue(g);
	}

	protected void keyPressed(int keyCode)
	{
		int x = focus[0];
		int y = focus[1];
		switch (getGameAction(keyCode))
		{
			case LEFT :
				x -= MapRenderer.tileWidth;
				break;
			case RIGHT :
				x += MapRenderer.tileWidth;
				break;
			case UP :
				y -= MapRenderer.tileHeight;
				break;
			case DOWN :
				y += MapRenderer.tileHeight;
				break;
			case FIRE :
				// FIRE never moves the focus: the select marker goes to fields 1 and 2 of the
				// found placedObjects row, or is hidden when findObjectAt gives -1.
				int selected = map.findObjectAt(x, y);
				MapRenderer.showSelectMarker = selected != -1;
				if (selected != -1)
					MapRenderer.selectPos = new short[] {MapRenderer.placedObjects[selected][1], MapRenderer.placedObjects[selected][2]};
				return;
		}
		if (map.canStandAt(x, y))
		{
			focus[0] = (short) x;
			focus[1] = (short) y;
		}
	}

	public void run()
	{
		while (running)
		{
			Animator.tick++;
			map.scrollTo(focus[0], focus[1]);
			repaint();
			// serviceRepaints waits for the pending paint to finish, so each frame is drawn before
			// the thread sleeps.
			serviceRepaints();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
