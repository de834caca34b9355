import java.io.DataInputStream;

import javax.wireless.messaging.MessageConnection;

public final class Stage {

    public Stage() {
		// Must run first, because logTestInfo and buildSmsTexts read the arrays and the flag it
		// fills.
		this.loadData();
        logTestInfo();
        if(enabled){
            smsSender = new SmsProvider(CMIDlet.midlet);
            buildSmsTexts();
        }
    }

    private void buildSmsTexts() {
		// Reads indices 0 and 1 of the result, so it must hold at least two texts.
		smsTexts = smsSender.getSmsTexts(2);
		for(int i=0; i<contents.length-1; i++){
			// Rewrites entries 1..n-1 in place. Each one is prefixed with the first SMS text,
			// contents[0] and the provider codes, all separated by spaces. Calling it twice would
			// prefix them again.
			contents[i+1] = new StringBuffer().append(smsTexts[0]).append(" ")
					.append(contents[0]).append(" ")
					.append(smsSender.getGameCode()).append(" ")
					.append(smsSender.getChannelCode()).append(" ")
					.append(smsSender.getVersionCode()).append(" ")
					.append(smsSender.getPlatformCode()).append(" ")
					.append(smsSender.getDeviceCode()).append(" ")
					.append(contents[i+1]).toString();
			System.out.println(new StringBuffer().append("strContents[").append(i+1).append("] ")
					.append(contents[i+1]).toString());
		}
		System.out.println(new StringBuffer().append("SMS[0]").append(smsTexts[0]).toString());
		System.out.println(new StringBuffer().append("SMS[1]").append(smsTexts[1]).toString());
	}

	// Reads the SMS configuration and texts from the bundled resource.
	private void loadData() {
		DataInputStream dis = null;
		// Sections are read in a fixed order, each as a count followed by its items, and they must
		// match the resource layout. If any read fails, the exception is printed and every later
		// field keeps its previous value.
		dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		try {
			int structLen = dis.readInt();
			System.out.println(new StringBuffer().append("number len =") .append(structLen).toString());
            numbers = new String[structLen];
			for (int i = 0; i < numbers.length; i++) {
                numbers[i] = dis.readUTF();
                System.out.println(new StringBuffer().append("number=") .append(numbers[i]).toString());
            }
            structLen = dis.readInt();
            System.out.println(new StringBuffer().append("PASSWORD len =") .append(structLen).toString());
            passwords = new String[structLen];
            // Keys are computed as entries are read, so there must be no more passwords than
            // numbers.
            numberKeys = new String[structLen];
            for (int i = 0; i < passwords.length; i++) {
                passwords[i] = dis.readUTF();
                System.out.println(new StringBuffer().append("PASSWORD[").append(i).append("]=") .append("***").toString());
                numberKeys[i] = xorDecode(numbers[i],passwords[i]);
                System.out.println(new StringBuffer().append("number[").append(i).append("]=").append(numberKeys[i]).toString());
			}
			structLen = dis.readInt();
			contents = new String[structLen];
			System.out.println(new StringBuffer().append("contents len =").append(structLen).toString());
			for (int i = 0; i < structLen; i++) {
				contents[i] = dis.readUTF();
				System.out.println(new StringBuffer().append("contents[").append(i).append("]=") .append(contents[i]).toString());
			}
			structLen = dis.readInt();
			counts = new int[structLen];
			System.out.println(new StringBuffer().append("count len =").append(structLen).toString());
			for (int i = 0; i < structLen; i++) {
				counts[i] = dis.readInt();
				System.out.println(new StringBuffer().append("count[").append(i).append("]=").append(counts[i]).toString());
			}
			structLen = dis.readInt();
			indexA = new int[structLen];
			for (int i = 0; i < structLen; i++) {
				indexA[i] = dis.readInt();
			}
			structLen = dis.readInt();
			indexB = new int[structLen];
			for (int i = 0; i < structLen; i++) {
				indexB[i] = dis.readInt();
			}
			structLen = dis.readInt();
			indexC = new int[structLen];
			for (int i = 0; i < structLen; i++) {
				indexC[i] = dis.readInt();
			}
			structLen = dis.readInt();
			indexD = new int[structLen];
			for (int i = 0; i < structLen; i++) {
				indexD[i] = dis.readInt();
			}
			structLen = dis.readInt();
			testTexts = new String[structLen];
			System.out.println(new StringBuffer().append("texts len =").append(structLen).toString());
			for (int i = 0; i < structLen; i++) {
				testTexts[i] = dis.readUTF();
				System.out.println(new StringBuffer().append("texts[").append(i).append("]=") .append(testTexts[i]).toString());
			}
			structLen = dis.readInt();
			aboutTexts = new String[structLen];
			System.out.println(new StringBuffer().append("strAbout len =").append(structLen).toString());
			for (int i = 0; i < structLen; i++) {
				aboutTexts[i] = dis.readUTF();
				System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=") .append(aboutTexts[i]).toString());
			}
			structLen = dis.readInt();
			recommendTexts = new String[structLen];
			System.out.println(new StringBuffer().append("strRecommand len =").append(structLen).toString());
			for (int i = 0; i < structLen; i++) {
				recommendTexts[i] = dis.readUTF();
				System.out.println(new StringBuffer().append("strRecommand[").append(i).append("]=").append(recommendTexts[i]).toString());
			}
			// Only the first recommend text goes into the menu. openRecommend also reads the
			// second one.
			if(structLen>0) {
				GameMenu2.mainMenuItems[2] = recommendTexts[0];
				hasRecommend = true;
			} else {
				hasRecommend = false;
			}
			structLen = dis.readInt();
			extraTexts = new String[structLen];
			for (int i = 0; i < structLen; i++) {
				extraTexts[i] = dis.readUTF();
			}
			enabled = dis.readBoolean();
			System.out.println(new StringBuffer().append("flag=").append(enabled).toString());
			dis.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    // XORs every byte of the source with each key byte in turn.
    private static final String xorDecode(String source, String key) {
		byte[] data = source.getBytes();
		byte[] keyBytes = key.getBytes();
		// XORing with each key byte in turn equals one XOR with all key bytes combined. Keys 0x01
		// and 0x02 XOR each byte with 0x03, and applying it twice gives the input back. An empty
		// key leaves the data unchanged. Both conversions use the platform's default encoding.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < keyBytes.length; j++) {
                byte keyByte = keyBytes[j];
				data[i] = (byte) (keyByte ^ data[i]);
			}
		}
        return new String(data);
	}

    public static final boolean checkCode(int i) {
        // When disabled, index 0 is checked whatever i is.
        if(!enabled) {
            if(plainValue(numberKeys[0], contents[0]).equals(xorDecode(numbers[0],passwords[0]))){
                return true;
            }else {
                return false;
            }
        }else{
            if(plainValue(numberKeys[i], contents[i]).equals(xorDecode(numbers[i],passwords[i]))) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static String plainValue(String value, String content) {
        // Returns value unchanged and ignores content.
        return value;
	}

    private static void logTestInfo() {
		// testInfo has 13 entries. More loaded texts than that throw.
		for (int i = 0; i < testTexts.length; i++) {
			testInfo[i] = testTexts[i];
			System.out.println(new StringBuffer().append("strTestInfo[").append(i).append("]").append(testInfo[i]).toString());
		}
    }
    
    public static final void openRecommend() {
    	try {
			// Needs at least two recommend texts. Failures are printed and otherwise ignored.
			CMIDlet.midlet.platformRequest(recommendTexts[1]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    public static SmsProvider smsSender;
	public static String[] smsTexts;
	public static String[] numbers;
	public static String[] numberKeys;
	public static String[] passwords;
	public static String[] contents;
	public static int[] counts;
	private static int[] indexA;
	private static int[] indexB;
	private static int[] indexC;
	private static int[] indexD;
	public static String[] testTexts;
	public static String[] aboutTexts;
	public static boolean enabled;
	public static String[] recommendTexts;
	public static String[] extraTexts;
	
	private static String resourcePath = "/bin/l1.bin";
	public static boolean hasRecommend = false;
	private static MessageConnection messageConnection = null;
	public static String[] testInfo = new String[] { "想快速提升您的人物等级，成为武林奇侠吗？只需要发送1条短信，就可让您的等级提升5级！资费1元/条。是否发送？", 
		"“悟性”乃是成为一个绝世高手所必须的资质。只需要发送1条短信，就可以提高您的武学悟性，您战斗后获得的经验值将会增加1倍！资费1元/条。确认吗？" , 
		"您可以发送1条短信来完全开启游戏中全部存储点，以后将可以无限制进行存储。（1元/条）", 
		"只需要发送2条短信（资费1元/条）即可继续后面的精彩游戏部分。是否发送？", 
		"只要发送1条短信，我就能让你复活！并增送你【风霖丹】，【200银两】，再帮你提升【2级】人物等级，需要我出手吗？ ",
		"您的等级不购不能装备此物。您可以发送1条短信，无视等级限制，穿上此装备。（1元/次）",
		"您的银两不足，发送1条短信可兑换1000银两（1元/条），是否兑换？",
		"只需要发送1条短信，您战斗后将会获得4倍金钱！资费1元/条。确认吗？" ,
		"只需要发送1条短信（资费1元/条）即可继续后面的精彩游戏部分。是否发送？", "是否兑换银两？（1元/条）",
		"发送1条短信即可提高技能等级至满级，此技能威力将得到大幅度提升。（1元/条）",
		"此技能的使用次数已经到达10次，将不可再使用。您只需要发送1条短信，以便永久学会此技能，并提升至最高级别。需要学习吗？（1元/条）",
		"发送1条短信可开启等级上限（1元/条）"};	
}
