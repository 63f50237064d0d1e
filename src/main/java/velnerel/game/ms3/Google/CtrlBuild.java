/*
 * Lets the player plan construction or, when bBuild is false, demolition across up to five
 * building types, with one drag bar and one label in each 56-pixel row. Each row reads three
 * integer arguments from the text file: the current count, the amount one turn changes, and the
 * bar's upper limit. Moving a bar recomputes the turns needed and the idle land, then narrows
 * every bar's allowed range from those totals. updateInfo must therefore run before
 * updateViewport.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;

public class CtrlBuild extends CtrlBase{
	int nUsingTurn, nWasteLand;
	CtrlDragBar[] bar = new CtrlDragBar[5];
	int[] fUnit = new int[5];
	int[] nCurrent = new int[5];
	int[] nUT = new int[5];		//Using turn in each type
	String[] strBuild = {"농장", "마을", "병영", "시장", "성"};
	int[] rgbType = {0xff00, 0xa0f3, 0xff8000, 0xf7bb1d, 0xa0a0a0};
	int nAvail = 5;			//Available
	boolean bConstruct = true;
	int nLeftTurn = NationInfo.nLeftTurn;

	public CtrlBuild(MSTextFile aFile, float w, float h, boolean bBuild){
		bConstruct = bBuild;
		// Demolition mode leaves out the fifth type, so array slots at nAvail and beyond stay
		// unused.
		nAvail = bBuild ? 5 : 4;
		for(int i=0, pos=0;i<nAvail;i++){
			fUnit[i] = aFile.getIntArg(i*3+2);
			nCurrent[i] = aFile.getIntArg(i*3+1);
			bar[i] = new CtrlDragBar(0, aFile.getIntArg(i*3+3), 1, nCurrent[i]) {
				public void OnSelChange(int nSelect) {
					super.OnSelChange(nSelect);
					CtrlBuild.this.updateInfo();
					CtrlBuild.this.updateViewport();
				}
			};
			bar[i].setBounds(190, pos, w - 200, 56);
			bar[i].rgbOld = rgbType[i];
			// Marks the new part of a bar with a lighter blend of the row color when building, and
			// in red when demolishing.
			bar[i].rgbNew = bBuild ? Graphics.getRGB(50, rgbType[i], 0xFFFFFF) : 0xff0000;
			bar[i].setID(i);
			addChild(bar[i]);

			// Labels take IDs 10 and up so updateInfo can find them by getChildByID and relabel
			// them.
			addChild(new CtrlStatic(png.prepareImages(PNGList.MSR_COMMON, 28+i), strBuild[i])).setBounds(0, pos, 190, 56).setID(10+i);

			pos += 56;
		}
		updateInfo();
		updateViewport();
	}
	void updateInfo(){
		int used = 0;
		nUsingTurn = 0;
		for(int i=0;i<nAvail;i++){
			int now = bar[i].nSelect;
			// The fifth type is not counted against land, so it never changes the wasteland
			// figure.
			if(i != 4) used += now;
			// A row's turns are its change from the current count divided by its per-turn unit,
			// passed through MathExt.intMost; a change of 10 with a unit of 4 gives 2.5 before
			// that call.
			nUT[i] = MathExt.intMost((float)Math.abs(now - nCurrent[i]) / fUnit[i]);
			((CtrlStatic)getChildByID(10+i)).rgbFont = (now != nCurrent[i]) ? 0xffffff : 0xa0a0a0;
			nUsingTurn += nUT[i];
			getChildByID(10+i).setText(strBuild[i] + " " + now + "\n(" + now*100/bar[i].nMax + "%)");
		}
		nWasteLand = NationInfo.nLand - used;
	}
	void updateViewport(){
		for(int i=0;i<nAvail;i++){
			// Adds this bar's own turns back so it is not limited by itself; with 10 turns left, 6
			// in use in total and 2 of them here, this bar may spend 6.
			int remain = NationInfo.nLeftTurn - nUsingTurn + nUT[i];		//Turn remain after constructing

			if(bConstruct){
				// Building is capped by the turns left, counted from the current count because remain
				// holds this bar's own turns, and, except for type 4, by the wasteland left beside
				// this bar's choice; the range never drops below the current count.
				int maxVIP = i == 4 ? nCurrent[i] + remain * fUnit[i] : Math.min(nCurrent[i] + remain * fUnit[i], bar[i].nSelect + nWasteLand);
				bar[i].setViewPort(nCurrent[i], Math.max(nCurrent[i], maxVIP));
			}else{
				// Demolition can lower a count by what the remaining turns allow, but not below 0,
				// or below 10 for type 1; a current count of 20, remain of 3 and unit of 4 give a
				// floor of 8.
				bar[i].setViewPort(Math.max(i==1 ? 10 : 0, nCurrent[i] - remain * fUnit[i]), nCurrent[i]);
			}
		}
	}
	public void OnPaint(Graphics g) {
		CtrlRichTextBox.drawColorString(g, "&F8&요구 턴 :&F15&" + nUsingTurn + "&F8&, 황무지 :&F15&" + nWasteLand, width / 2, nAvail * 56, Graphics.TOP | Graphics.HCENTER);
	}
	public String toString(){
		// Returns null when the plan costs no turns; otherwise returns each bar's selection minus
		// its nMin, separated by commas.
		if(nUsingTurn == 0) return null;
		String aRet = "";
		for(int i=0;i<nAvail;i++){
			if(i > 0) aRet += ",";
			aRet += Integer.toString(bar[i].nSelect - bar[i].nMin);
		}
		return aRet;
	}
}
