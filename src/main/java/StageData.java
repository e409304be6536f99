public final class StageData
{
	// The background image of each state index
	static final byte[] backgroundIds = {0, 2, 4};
}
