/*
 * Holds the game's static configuration: screen-state ids, service identifiers, and a cash-item
 * price table paired by index with product codes. getProperLanguage picks the UI language from the
 * device locale, using strAvailLanguage and strDefaultLanguage.
 */
package velnerel.game.ms3.Google;

import java.util.Locale;

public class def {

	static final int GAME_FRONT1 = 0x0101;
	static final int GAME_FRONT3 = 0x0103;	// MainChart

	static final int GAME_MENU = 0x0200;
	static final int GAME_OPTION = 0x0400;
	static final int GAME_BATTLENET = 0x30000;

	static final int GAME_HELPLIST = 0x0800;
	static final int GAME_HELPDETAIL = 0x0801;
	static final int GAME_QWINDOW = 0x2000;
	static final int GAME_SHOWRATE = 0x199;

	static final int MAIN_RGB = 0xFF942B;

	static final String strDefaultLanguage = "en";
	/**
	 * Order matters: the fuzzy match in getProperLanguage returns the first entry containing the
	 * language code.
	 */
	static final String strAvailLanguage[] = {
		"ko",		// Korean
		"en",	"ja", // Japanese
		"zh_TW", "zh_CN"
	};
	
	public static int nClientVersion = 1;

	/**
	 * An exact match on the full locale string, such as "zh_CN", wins first; otherwise the first
	 * entry containing the bare language code is used, and "en" is the fallback.
	 */
	static String getProperLanguage() {
		String strDefault = strDefaultLanguage;
		// 정확하게 일치여부 확인
		for(int i = 0; i < strAvailLanguage.length; i++)
			if( strAvailLanguage[i].compareTo(Locale.getDefault().toString()) == 0 )
				return strAvailLanguage[i];
		
		// A locale zh_HK has language "zh", which matches "zh_TW" before "zh_CN" because of array
		// order.
		for(int i = 0; i < strAvailLanguage.length; i++) {
			if( strAvailLanguage[i].contains(Locale.getDefault().getLanguage()) ) {
				strDefault = strAvailLanguage[i];
				break;
			}
		}
		
		return strDefault;
	}
	
	static final boolean bDoArmAuthentication = false;
	
	static String strExpiredAt = "2012-09-28";
	// adcolony
	static final String AdColonyID = "YOUR_ADCOLONY_APP_ID";
	static final String AdColonyZoneID = "YOUR_ADCOLONY_ZONE_ID";

	static final String Chartboost_AppID = "YOUR_CHARTBOOST_APP_ID";
	static final String Chartboost_Signature = "YOUR_CHARTBOOST_SIGNATURE";
	
	static final String Admob_FullScreenUnitID =	"YOUR_ADMOB_FULLSCREEN_UNIT_ID";
	static final String Admob_BannerUnitID =		"YOUR_ADMOB_BANNER_UNIT_ID";
	
	static final String GP_ProjectNumber = "YOUR_GP_PROJECT_NUMBER";
	
	static final String UnityAdsID = "YOUR_UNITY_ADS_ID";
	
	// 가격
	static final int nPriceCashItem[] = {
		0, 1000, 3000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 3000, 10000,
		100000, 1000, 3000, 10000, 100000};
	/**
	 * Index-aligned with nPriceCashItem; both hold 18 entries, so entry 12 is "ms3_012" at 10000.
	 */
	static final String[] strCodeCashItem = {
		"GeneralItem", "ms3_001", "ms3_002", "ms3_003", "ms3_004", "ms3_005", "ms3_006", 
		"ms3_007", "ms3_008", "ms3_009", 	"ms3_010", "ms3_011", "ms3_012", "ms3_013",
		"ms45_1k", "ms45_3k", "ms45_10k", "ms45_100k"};
}
