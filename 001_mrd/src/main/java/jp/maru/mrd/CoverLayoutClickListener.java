/*
 * Handles a click on the cover layout by only logging it, through the owning runnable's listener,
 * when LOG_LEVEL_ is above zero.
 */
package jp.maru.mrd;

import android.util.Log;
import android.view.View;

class CoverLayoutClickListener implements View.OnClickListener {
  final FailToLoadRunnable owner;

  CoverLayoutClickListener(FailToLoadRunnable o) {
    owner = o;
  }

  public void onClick(View v) {
    if (Config.LOG_LEVEL_ > 0)
      Log.v(Config.LOG_TAG_, "coverInfo.layout clicked:" + owner.listener.coverInfo.layout);
  }
}
