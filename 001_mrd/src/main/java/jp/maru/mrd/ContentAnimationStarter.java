package jp.maru.mrd;

import android.graphics.drawable.AnimationDrawable;

/**
 * Starts the popup image's frame animation once its drawable is attached to the view.
 */
class ContentAnimationStarter implements Runnable {
  final AnimationDrawable animation;

  ContentAnimationStarter(AdDialogBuilder.DialogImageLoaderResultListenerImpl l, AnimationDrawable anim) {
    animation = anim;
  }

  public void run() {
    animation.start();
  }
}
