// Stand-in for the GameFeat SDK's controller (an ad service, not to be had here): activating it
// always works, and its wall is a plain dialog that shows the wall parameter it was given.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class GameFeatAppController {

	public boolean activate(Context context) {
		return context != null;
	}

	public void showWall(Activity activity, String param) {
		new AlertDialog.Builder(activity).setTitle("GameFeat").setMessage(param).show();
	}
}
