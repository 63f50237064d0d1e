package velnerel.game.ms3.Google;

import velnerel.lib.Graphics;
import velnerel.lib.ImagePool;
import velnerel.lib.MSNetwork;

/**
 * The online game: the link to the game server and the in-game screen.
 */
public class BattleNet {
	public static MSNetwork NL = null;
	public static ImagePool imgGuild = new ImagePool();
	MS3 app;
	int nState = 0;
	NationInfo my = new NationInfo();
	CtrlWMMenu mvMenu = null;

	public BattleNet(MS3 app) {
		this.app = app;
		NL = new MSNetwork();
	}

	public void EnterBattleNet(int nGame) {
	}

	public void doCommand(int nCommand, String strParam) {
	}

	public void linkPage(String strLink) {
	}

	public void dispatch(Graphics g) {
	}

	public void OnInput(int nKeyCode) {
	}

	public boolean return2TopMenu() {
		return false;
	}

	public boolean doQuitAction() {
		return false;
	}
}
