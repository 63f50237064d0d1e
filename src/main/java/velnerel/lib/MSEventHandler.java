package velnerel.lib;

/**
 * Receives the result of a question window or a dialog.
 */
public interface MSEventHandler {
	/**
	 * Called with the answer chosen in the window, or by MSNetwork with 0 on success.
	 */
	void onResult(int nResult);
}
