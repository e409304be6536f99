/*
 * Loads resources and images and defers drawing through a depth-sorted queue: the draw and fill
 * methods only record an int entry in map coordinates, and paintQueue replays the entries shifted
 * by the camera, then clears them. Images are cached by id in a Hashtable, filled in bulk by
 * loadImages or lazily by getImage from a PNG named after the id.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLib
{
	// Sprite transforms for the transform bytes 0 none, 1 mirrored, 2 flipped, 3 both
	static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
	static Hashtable images = new Hashtable();
	// Entries {depth, image id or -1 for a rectangle, x, y, srcX, srcY, width, height, anchor, transform, color}, ascending depth
	static Vector queue = new Vector();

	public static byte[] loadData(String name)
	{
		InputStream in = SpriteLib.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] chunk = new byte[1024];
			int count;
			// Reads 1024-byte chunks until read returns -1; on a read error the message is printed
			// and the bytes read so far are returned.
			while ((count = in.read(chunk)) > 0)
				out.write(chunk, 0, count);
			in.close();
		}
		catch (IOException e)
		{
			System.out.println("Read Data Error: " + name);
		}
		return out.toByteArray();
	}

	static Image createImage(String name)
	{
		try
		{
			return Image.createImage(SpriteLib.class.getResourceAsStream("/" + name + ".png"));
		}
		catch (IOException e)
		{
			System.out.println("Read Image Error: " + name);
			return null;
		}
	}

	public static void loadImages(String[] names, int group)
	{
		for (int i = 0; i < names.length; i++)
			images.put(new Integer(300 * group + i), createImage(names[i]));
	}

	public static Image getImage(int id)
	{
		Image image = (Image) images.get(new Integer(id));
		if (image == null)
		{
			image = createImage(String.valueOf(id));
			images.put(new Integer(id), image);
		}
		return image;
	}

	public static boolean hasFlag(short flags, byte bit)
	{
		// For example flags 6 and bit 1 give (6 >> 1) & 1 = 1, so true, while bit 0 gives 0.
		return (flags >> bit & 1) == 1;
	}

	static void queue(int[] entry)
	{
		int i = queue.size();
		// Steps back only past entries of greater depth, so a new entry goes after those of equal
		// depth and equal depths paint in the order they were queued.
		while (i > 0 && ((int[]) queue.elementAt(i - 1))[0] > entry[0])
			i--;
		queue.insertElementAt(entry, i);
	}

	public static void drawPart(int id, int x, int y, int srcX, int srcY, int width, int height, int anchor, byte transform, int zOrder)
	{
		queue(new int[] {zOrder, id, x, y, srcX, srcY, width, height, anchor, transform, 0});
	}

	public static void drawImage(int id, int x, int y, int anchor, byte transform, int zOrder)
	{
		Image image = getImage(id);
		drawPart(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, zOrder);
	}

	public static void drawFrame(int id, int x, int y, byte[] frame, int anchor, byte transform, int zOrder)
	{
		drawPart(id, x, y, frame[0], frame[1], frame[2], frame[3], anchor, transform, zOrder);
	}

	public static void drawAnimation(short id, byte[][] frames, byte[][] offsets, int x, int y, int frame, boolean mirrored, int zOrder)
	{
		drawFrame(id, x + offsets[frame][0], y + offsets[frame][1], frames[frame], Graphics.BOTTOM | Graphics.LEFT, (byte) (mirrored ? 1 : 0), zOrder);
	}

	public static void fillRect(byte strokeStyle, int x, int y, int width, int height, boolean filled, int anchor, int color, int zOrder)
	{
		// Rectangles reuse the image slots: srcX holds the stroke style and srcY is 1 when filled,
		// and paintQueue draws them with x, y as the top-left corner.
		queue(new int[] {zOrder, -1, x, y, strokeStyle, filled ? 1 : 0, width, height, anchor, 0, color});
	}

	public static void paintPart(Graphics g, int id, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform)
	{
		// A BOTTOM anchor is resolved here: MicroEmulator's drawRegion puts it one pixel low
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// For example a BOTTOM|LEFT part 16 high at y 100 becomes TOP|LEFT at y 84, covering
			// the same rows.
			y -= height;
			anchor += Graphics.TOP - Graphics.BOTTOM;
		}
		g.drawRegion(getImage(id), srcX, srcY, width, height, TRANSFORMS[transform], x, y, anchor);
	}

	// Paints the queue in ascending depth at the camera's offset, then empties it
	public static void paintQueue(Graphics g)
	{
		for (int i = 0; i < queue.size(); i++)
		{
			int[] e = (int[]) queue.elementAt(i);
			// An entry at x 10 with cameraX 5 paints at screen x 5.
			int x = e[2] - MapRenderer.cameraX;
			int y = e[3] - MapRenderer.cameraY;
			if (e[1] != -1)
				paintPart(g, e[1], x, y, e[4], e[5], e[6], e[7], e[8], e[9]);
			else
			{
				g.setColor(e[10]);
				g.setStrokeStyle(e[4]);
				if (e[5] == 1)
					g.fillRect(x, y, e[6], e[7]);
				else
					g.drawRect(x, y, e[6], e[7]);
			}
		}
		queue.removeAllElements();
	}
}
