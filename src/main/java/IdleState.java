public final class IdleState extends Actor {

	public final void updateAi() {}
	
	public final void onDirectionChanged() {}

	public final byte[][] getFrameData() {
		return null;
	}

	public final byte updateState() {
		this.moveStep(false);
		return 0;
	}

	public final void onMove(int i, boolean bool) {}
}
