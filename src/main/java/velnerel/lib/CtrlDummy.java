/*
 * Invisible see-through control that paints nothing and reports every onInput call as handled.
 */
package velnerel.lib;

public class CtrlDummy extends CtrlBase {
    public CtrlDummy() {
    	super();
    	setStyle(CTRL_SEETHROUGH);
    }
	@Override
	public void OnPaint(Graphics g) {
	}
	public boolean onInput(int x, int y, int button) {
		return true;
	}
}
