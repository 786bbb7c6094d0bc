package jp.maru.mrd;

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
    coverInfo.activityIndicator.setBackgroundDrawable(null); // stops the spinner
    coverInfo.textView.setText("Could not connect to the page.");
    coverInfo.layout.setOnClickListener(new CoverLayoutClickListener(this));
  }
}
