package jp.maru.mrd.wall.mediation;

import android.app.Activity;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

/**
 * Drives the GameFeat SDK's wall; WallMediationLoader creates it only once it found the SDK's
 * class.
 */
class GamefeatController {
	private GameFeatAppController _controller;

	boolean activate(Activity activity) {
		GameFeatAppController controller = new GameFeatAppController();
		if (!controller.activate(activity)) {
			return false;
		}
		_controller = controller;
		return true;
	}

	void showWall(Activity activity, String param) {
		if (_controller != null) {
			_controller.showWall(activity, param);
		}
	}
}
