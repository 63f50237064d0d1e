/*
 * Makes a button open strURL on click: a string with no URI scheme goes to the internal link
 * handler, anything else starts an ACTION_VIEW intent, and a brief error shows if that fails.
 */
package velnerel.lib;

import android.content.Intent;
import android.net.Uri;

public class CtrlURLButton extends CtrlButton {
	public String strURL = null;
	public CtrlURLButton()
	{
		enableURLLink();
	}
	
	public interface	InternalLinkHandler {
		void onLink(String url);
	}
	
	private InternalLinkHandler onInternalPathLink;
	public CtrlButton	registerInternalLinkHandler(InternalLinkHandler onLink) {
		onInternalPathLink = onLink;
		return this;
	}
	
	
	/**
	 * Replaces any earlier click listener.
	 */
	public void	enableURLLink() {
		onClickListener = new ClickHandler()	{

			@Override
			public boolean onClick(CtrlBase sender) {
				// A null or empty URL returns false, leaving the click unhandled; a schemeless
				// link is consumed even when no handler is registered.
				if(strURL != null && strURL.length() > 0)	{
					Uri uri = Uri.parse(strURL);
					if (uri.getScheme() == null) {
						if (onInternalPathLink != null) 
							onInternalPathLink.onLink(strURL);
						return true;
					}
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						ArmActivity.theActivity.startActivity(intent);
					} catch (Exception e) {
						GameView.showBriefMsg(android.R.string.httpErrorUnsupportedScheme);
					}
					return true;
				}
				return false;
			}
		};
	}
}
