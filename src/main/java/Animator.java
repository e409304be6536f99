/**
 * Static, so one count is shared by everything; tests set it to choose an animation phase.
 */
public final class Animator
{
	// The frame count that animations read; GameScreen's loop adds one a frame
	static int tick;
}
