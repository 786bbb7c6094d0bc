package jp.maru.mrd;

import android.view.View;

/**
 * Ends the wait of the "Connecting ..." cover when the landing page could not be had: the spinner
 * stops and the cover says so.
 */
class FailToLoadRunnable implements Runnable {
  final AdDialogBuilder.DialogClickAgentResultListenerImpl listener;

  FailToLoadRunnable(AdDialogBuilder.DialogClickAgentResultListenerImpl l) {
    listener = l;
  }

  public void run() {
    AdDialogBuilder.CoverInfo coverInfo = listener.coverInfo;
    View indicator = coverInfo.activityIndicator;
    if (indicator != null) {
      indicator.setBackgroundDrawable(null); // stops the spinner
    }
    if (coverInfo.textView != null) {
      coverInfo.textView.setText("Could not connect to the page.");
    }
    if (coverInfo.layout != null) {
      coverInfo.layout.setOnClickListener(new CoverLayoutClickListener(this));
    }
  }
}
