package velnerel.lib;

import android.net.Uri;

/**
 * Receives the picture the activity got from the gallery or the camera.
 */
public interface MSUriReciever {
	void onReceive(Uri uri);
}
