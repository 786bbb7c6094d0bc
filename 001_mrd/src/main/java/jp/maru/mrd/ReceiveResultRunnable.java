package jp.maru.mrd;

/**
 * Takes the "Connecting ..." cover off the image frame once the click was reported.
 */
class ReceiveResultRunnable implements Runnable {
  final AdDialogBuilder.DialogClickAgentResultListenerImpl listener;

  ReceiveResultRunnable(AdDialogBuilder.DialogClickAgentResultListenerImpl l) {
    listener = l;
  }

  public void run() {
    listener.buttonParent.removeView(listener.coverInfo.layout);
  }
}
