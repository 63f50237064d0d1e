package velnerel.lib;

/**
 * Placeholder control that paints nothing and takes every input.
 */
public class CtrlDummy extends CtrlBase {
    public CtrlDummy() {
    	super();
    	// Only the high style bit is set.
    	setStyle(0x80000000);
    }
	@Override
	public void OnPaint(Graphics g) {
	}
	public boolean onInput(int x, int y, int button) {
		return true;
	}
}
