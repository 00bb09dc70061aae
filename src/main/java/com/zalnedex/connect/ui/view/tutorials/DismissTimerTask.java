/*
 * Closes a shown dialog after its scheduled delay and cancels the timer that ran it. If the
 * activity's mainAfterTutorial flag is set, it then sends the user on to the main screen.
 */
package com.zalnedex.connect.ui.view.tutorials;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public final class DismissTimerTask extends TimerTask {
   final AlertDialog dialog;
   final Timer timer;
   final TutorialActivity activity;

   @Override
   public void run() {
      this.dialog.dismiss();
      // Cancelling the timer after its single run lets the timer's background thread end.
      this.timer.cancel();
      if (this.activity.getMainAfterTutorial()) {
         this.activity.goToMain();
      }

   }

   DismissTimerTask(AlertDialog dialog, Timer timer, TutorialActivity activity) {
      this.dialog = dialog;
      this.timer = timer;
      this.activity = activity;
   }
}
