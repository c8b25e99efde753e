/*
 * Abstract list activity that shows a back-to-call view while the call repository reports
 * non-terminal calls, relabelling it to cancel a transfer or a forward when one is in progress. It
 * is the Softphone call repository listener only between onResume and onPause, so updates reach it
 * only in the foreground. Tapping the view cancels all transfers and brings the configured call
 * activity to the front.
 */
package cz.dorvezo.components;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

public abstract class BackToCallListActivity extends SoftphoneListActivity implements View.OnClickListener, Softphone.CallRepositoryListener {
   private View mBackToCallView;

   @Override
   protected void onStart() {
      super.onStart();
      // The view is looked up once; the subclass layout must contain an element with id
      // back_to_call by the first onStart.
      if (mBackToCallView == null) {
         mBackToCallView = findViewById(R.id.back_to_call);
         mBackToCallView.setOnClickListener(this);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The current count is applied before registering, so the view is right even if no change
      // event follows.
      onCallRepositoryChanged(Instance.Calls.getNonTerminalCallCount());
      Softphone.setCallRepositoryListener(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Clearing the listener stops repository callbacks reaching a paused activity.
      Softphone.setCallRepositoryListener(null);
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.back_to_call) {
         Util.cancelAllTransfers();
         Intent intent = new Intent(this, Settings.callActivity);
         // REORDER_TO_FRONT brings an existing call activity instance forward instead of stacking
         // a new one.
         intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         startActivity(new Intent(intent));
      }
   }

   @Override
   public void onCallRepositoryChanged(int count) {
      // A count of zero uses GONE, so the hidden view takes no layout space.
      mBackToCallView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
      boolean isTransfering = (Util.getFirstCallBeeingTransfered() != null);
      // A transfer wins: forwarding is checked only when no transfer is found, giving the label
      // order transfer, forward, then back to call.
      boolean isForwarding  = (!isTransfering && (Util.getFirstCallBeeingForwarded() != null));
      try {
         TextView tv = (TextView)mBackToCallView;
         if (isTransfering) {
            tv.setText(R.string.cancel_transfer);
         } else {
            if (isForwarding) {
               tv.setText(R.string.cancel_forward);
            } else {
               tv.setText(R.string.back_to_call);
            }
         }
      }
      catch (ClassCastException e) {
         // the view is not a TextView; its text is left unchanged
      }
   }
}
