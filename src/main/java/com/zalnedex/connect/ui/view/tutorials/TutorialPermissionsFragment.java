/*
 * Shows the permissions tutorial page and, each time it resumes, may start PermissionHelper to
 * request location. TutorialActivity sets skipLocationCheck while building its page list. When the
 * flag is false and location is denied, the helper is created on the host activity.
 */
package com.zalnedex.connect.ui.view.tutorials;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalnedex.connect.PermissionHelper;
import com.zalnedex.connect.R;

public final class TutorialPermissionsFragment extends Fragment {
   /**
    * Defaults to false, so a page whose setter is never called performs the check.
    */
   private boolean skipLocationCheck;

   @Override
   public void onResume() {
      super.onResume();
      // The request starts only when both fine and coarse location are denied, so holding either
      // one skips it. Because this runs on every resume, returning from a permission dialog
      // repeats the check.
      if (!this.skipLocationCheck && ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
         PermissionHelper permissionHelper = new PermissionHelper(this.requireActivity());
         permissionHelper.start();
      }

   }

   public final void setPermissionLayout(ConstraintLayout layout) {
   }

   public final void setSkipLocationCheck(boolean skipLocationCheck) {
      this.skipLocationCheck = skipLocationCheck;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_tutorial_permissions, container, false);
      this.setPermissionLayout(root.findViewById(R.id.permissionRequestLayout));
      return root;
   }
}
