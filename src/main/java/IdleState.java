public final class IdleState extends Actor {

	public final void initStats() {}
	
	public final void onDirectionChanged() {}

	public final byte[][] getFrameData() {
		return null;
	}

	public final byte updateState() {
		// Runs the script every tick and always reports 0, so it never raises an encounter.
		this.runScript(false);
		return 0;
	}

	public final void applyLevel(int level, boolean initial) {}
}
