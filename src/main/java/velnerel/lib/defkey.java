/*
 * Shared constants and mutable settings: Android key codes under short names, colour values,
 * layout sizes, market codes, and a packed pointer-event format. In that format the top byte
 * carries flag bits and the low 24 bits hold a coordinate pair.
 */
package velnerel.lib;

import android.view.KeyEvent;

public class defkey {
	public static int RandomSeed=1;
	
	/**
	 * The sign bit alone, equal to Integer.MIN_VALUE.
	 */
	public static final int POINTER_NULL		= 0x80000000;
	public static final int POINTER_KEY			= 0x01000000;//mask for keyinput
	public static final int POINTER_PRESSED		= 0x02000000;
	public static final int POINTER_DRAGGED     = 0x04000000;
	/**
	 * Union of the pressed, dragged, released and long-click bits (0x02+0x04+0x08+0x10).
	 */
	public static final int POINTER_EVENT		= 0x1E000000;
	public static final int POINTER_RELEASED    = 0x08000000;
	public static final int POINTER_LONGCLICK   = 0x10000000;
	public static final int POINTER_IM          = 0x20000000;
	/**
	 * A plain duration, not a flag bit like its neighbours.
	 */
	public static final int POINTER_LONGCLICK_TIME   = 500;
	public static final int POINTER_WORKAREA    = 0x40000000;

	public static int FONT_SIZE=23;
	/**
	 * These colours keep the top byte zero and hold their value in the low 24 bits.
	 */
	public static final int BUTTON_SELECTED_COLOR=0x00ff942b;
	public static final int BUTTON_FOCUSED_COLOR=0x00292e32;
	public static final int BUTTON_STATIC_COLOR=0x00414549;
	public static final int BUTTON_MONEY_COLOR=0x0080419d;
	public static final int BUTTON_STATIC_ALERTCOLOR=0x00ff0000;
	public static final int BUTTON_BASE_COLOR=0x00000000;
	public static final int BUTTON_TEXT_COLOR=0x00ffffff;
	public static final int BUTTON_UNFOCUSED_COLOR=0x00000000;
	
	/**
	 * Unlike the button colours, its top byte is 0x80.
	 */
	public static int TRANSPARENT_BACKGROUND_COLOR=0x80000000;
	public static final int SCROLL_BAR_SIZE=13;
	public static final int SCROLL_TOKEN_SIZE=4;
	public static int FINGER_POINT_SIZE=8;
	
	public static int KEYBOARD_SIZE=120;
	
	/**
	 * Keeps only the flag byte and drops the coordinates.
	 */
	public static final int POINTER_PARAM(int value)	{ return value & ~0x00ffffff; }
	public static final int POINTER_VALUE(int value)	{ return value & 0x00ffffff; }
	/**
	 * X sits in bits 0-11 and Y in bits 12-23, so each ranges 0..4095; e.g. 0x02005064 is a press
	 * at x=100, y=5.
	 */
	public static final int POINTER_X(int value)		{ return value & 0x00000fff; }
	public static final int POINTER_Y(int value)		{ return (value & 0x00fff000)>>12; }

	public static final int KEY_NUM0	= KeyEvent.KEYCODE_0; //7
	public static final int KEY_NUM1	= KeyEvent.KEYCODE_1;//8
	public static final int KEY_NUM2	= KeyEvent.KEYCODE_2;//9
	public static final int KEY_NUM3	= KeyEvent.KEYCODE_3;
	public static final int KEY_NUM4	= KeyEvent.KEYCODE_4;
	public static final int KEY_NUM5	= KeyEvent.KEYCODE_5;
	public static final int KEY_NUM6	= KeyEvent.KEYCODE_6;
	public static final int KEY_NUM7	= KeyEvent.KEYCODE_7;
	public static final int KEY_NUM8	= KeyEvent.KEYCODE_8;
	public static final int KEY_NUM9	= KeyEvent.KEYCODE_9;
	public static final int KEY_STAR	= KeyEvent.KEYCODE_STAR;
	public static final int KEY_POUND	= KeyEvent.KEYCODE_POUND;
	public static final int KEY_UP		= KeyEvent.KEYCODE_DPAD_UP;//19
	public static final int KEY_DOWN	= KeyEvent.KEYCODE_DPAD_DOWN;//20
	public static final int KEY_LEFT	= KeyEvent.KEYCODE_DPAD_LEFT;//21
	public static final int KEY_RIGHT	= KeyEvent.KEYCODE_DPAD_RIGHT;//22
	public static final int KEY_FIRE	= KeyEvent.KEYCODE_SPACE;//62
	public static final int KEY_CALL	= KeyEvent.KEYCODE_CALL;
	public static final int KEY_VOL_UP	= KeyEvent.KEYCODE_VOLUME_UP;//24
	public static final int KEY_VOL_DOWN= KeyEvent.KEYCODE_VOLUME_DOWN;//25
	public static final int KEY_COML	= KeyEvent.KEYCODE_MENU;
	public static final int KEY_COMR	= KeyEvent.KEYCODE_ENTER;
	public static final int KEY_CLR		= KeyEvent.KEYCODE_CLEAR;
	
	/**
	 * Adding POINTER_KEY lifts these far above the small Android key codes above, so the two kinds
	 * cannot collide.
	 */
	public static final int KEY_PGUP	= POINTER_KEY+1024;
	public static final int KEY_PGDN	= POINTER_KEY+1025;
	public static final int KEY_CLOSE	= POINTER_KEY+1023;
	public static final int CHAT_KEY	= 1;

	/**
	 * Defaults to 4, the value of CT_Google.
	 */
	public static int COMM_TYPE=4;
	/**
	 * These codes start at 0 while the BT_ codes start at 1, so matching names differ in value,
	 * e.g. CT_TSTORE is 0 and BT_TStore is 1.
	 */
	public static final int CT_TSTORE=0;
	public static final int CT_OZ=1;
	public static final int CT_OLLE=2;
	public static final int CT_iStore=3;
	public static final int CT_Google=4;
	/**
	 * Defaults to 4, matching BT_GooglePlay.
	 */
	public static int TargetMarket=4;
	public static final int BT_TStore=1;
	public static final int BT_OZStore=2;
	public static final int BT_OlleMarket=3;
	public static final int BT_GooglePlay=4;
	public static final int BT_LGSmart=5;
	public static final int BT_LGSmartN=6;
	public static final int BT_SamSungApps=7;
	public static final int BT_Apple=8;
	public static final int BT_Naver=9;
	
	
	
}
