package velnerel.game.ms3.Google;

import java.util.Locale;

/**
 * Number formats of the status panels. Literal numbers are grouped by thousands; title numbers
 * are shortened with K, M or B above 99,999. With bSign a positive value gets a '+'.
 */
public class Misc {
	static final String[] strUnit = { "", "K", "M", "B" };

	public static String MakeLiteralNumber(long lValue, boolean bSign) {
		// Locale.US keeps comma grouping on every device. Zero and negatives get no '+'.
		String s = String.format(Locale.US, "%,d", lValue);
		return (bSign && lValue > 0) ? "+" + s : s;
	}

	public static String MakeLiteralNumber(int nValue, boolean bSign) {
		return MakeLiteralNumber((long) nValue, bSign);
	}

	public static String MakeTitleNumber(long lValue, boolean bSign) {
		long lAbs = Math.abs(lValue);
		int nUnit = 0;
		// The value is divided by 1000 while it is 100,000 or more, at most three times. 99,999
		// stays "99,999", 123,456 gives "123K" and 1,234,567,890 gives "1,234M".
		while (lAbs >= 100000 && nUnit < strUnit.length - 1) {
			lAbs /= 1000;
			nUnit++;
		}
		String s = String.format(Locale.US, "%,d", lAbs) + strUnit[nUnit];
		if (lValue < 0)
			return "-" + s;
		return (bSign && lValue > 0) ? "+" + s : s;
	}

	public static String MakeTitleNumber(int nValue, boolean bSign) {
		return MakeTitleNumber((long) nValue, bSign);
	}
}
