/**
 * Key bits: 1 UP, 2 DOWN, 4 LEFT, 8 RIGHT, 65536 left soft, 131072 right soft,
 * 262144 FIRE, 524288 second back key, 32768 shop key.
 * The canvas feeds keyPressed/keyReleased and calls update() once per frame
 * before the game logic.
 */
public final class KeyState
{
	private static int current;
	private static int previous;
	private static int justPressed;
	// Keys pressed since the last update, so a quick tap still counts.
	private static int tapped;

	private static int toBit(int keyCode) {
		switch (keyCode) {
			case -1:
			case 50:	// '2'
				return 1;
			case -2:
			case 56:	// '8'
				return 2;
			case -3:
			case 52:	// '4'
				return 4;
			case -4:
			case 54:	// '6'
				return 8;
			case -5:
			case 53:	// '5'
				return 262144;
			case -6:
				return 65536;
			case -7:
				return 131072;
			case 48:	// '0'
			case -8:	// CLEAR
				return 524288;
			case 35:	// '#'
				return 32768;
			default:
				return 0;
		}
	}

	public static final synchronized void keyPressed(int keyCode) {
		int bit = toBit(keyCode);
		current |= bit;
		tapped |= bit;
	}

	public static final synchronized void keyReleased(int keyCode) {
		current &= ~toBit(keyCode);
	}

	// Once per frame: keys newly down, plus taps pressed and released since the last frame.
	public static final synchronized void update() {
		justPressed = (current & ~previous) | tapped;
		previous = current;
		tapped = 0;
	}

	// Any bit of mask newly down this frame; does not consume it.
	public static final boolean isJustPressed(int mask) {
		return (justPressed & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (current & mask) != 0;
	}

	public static final boolean anyPressed() {
		return justPressed != 0;
	}

	public static final synchronized void reset() {
		current = 0;
		previous = 0;
		justPressed = 0;
		tapped = 0;
	}
}
