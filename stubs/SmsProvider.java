import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK. It sends nothing and always
 * answers unpaid; the codes are fixed placeholders.
 */
public final class SmsProvider
{
	/** Tests only: makes send() answer paid. Nothing in the game sets it. */
	public static boolean testPaid;

	public SmsProvider(MIDlet midlet) {
	}

	/** Order texts; the game reads the first two. */
	public String[] getSmsTexts(int count) {
		String[] texts = new String[count < 2 ? 2 : count];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "0";
		}
		return texts;
	}

	public String getGameCode() {
		return "0";
	}

	public String getChannelCode() {
		return "0";
	}

	public String getVersionCode() {
		return "0";
	}

	public String getPlatformCode() {
		return "0";
	}

	public String getDeviceCode() {
		return "0";
	}

	/** Whether the operator charged the message: sends nothing, answers testPaid (false). */
	public boolean send(String number, String text) {
		return testPaid;
	}
}
