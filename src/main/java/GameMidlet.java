/*
 * Runs the game: the first startApp creates the GameScreen and starts its loop thread, and every
 * call shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	GameScreen screen;

	protected void startApp()
	{
		if (screen == null)
		{
			screen = new GameScreen();
			new Thread(screen).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.running = false;
		screen.map.unload();
	}
}
