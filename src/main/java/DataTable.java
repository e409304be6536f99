/*
 * Reads a text resource into a table whose lines are rows and whose '|'-separated cells are stored
 * as strings in the static pool shared by all tables, each row keeping only short indexes into it.
 * The static getters turn an index back into the string, an int or a list of shorts. Since the
 * pool is shared, a second table's indexes continue where the first one's stopped.
 */
import java.util.Vector;

public final class DataTable
{
	// Every loaded value, addressed by its index
	static Vector pool = new Vector();
	short[][] rows;

	public DataTable(String resource)
	{
		String[] lines = split(new String(SpriteLib.loadData(resource)).trim(), "\n");
		rows = new short[lines.length][];
		for (int i = 0; i < lines.length; i++)
		{
			String[] cells = split(lines[i].trim(), "|");
			rows[i] = new short[cells.length];
			for (int c = 0; c < cells.length; c++)
			{
				// The index is the pool size before the add, that is the slot the cell is about to
				// take.
				rows[i][c] = (short) pool.size();
				pool.addElement(cells[c]);
			}
		}
	}

	public static String getString(short ref)
	{
		return (String) pool.elementAt(ref);
	}

	public static int getInt(short ref)
	{
		return Integer.parseInt(getString(ref));
	}

	public static short[] getShorts(short ref)
	{
		return parseShorts(getString(ref));
	}

	static short[] parseShorts(String list)
	{
		String[] parts = split(list, ",");
		short[] values = new short[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Short.parseShort(parts[i].trim());
		return values;
	}

	public static String[] split(String text, String separator)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1)
		{
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// The stage table enters its row id as the stage
	public void trigger(short id)
	{
		MapRenderer.game.enterStage(rows[id]);
	}
}
