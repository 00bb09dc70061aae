/*
 * Hosts a paged tutorial in a ViewPager2, with a TabLayout used only as indicator dots. onCreate
 * reads an integer extra under "key" into startPage, and setupAdapter turns that value into a
 * fragment list and the mainAfterTutorial flag. The flag decides two things later: whether a tap
 * on the last page starts PermissionHelper or goes straight to MainActivity, and what happens
 * after the permission result or the timed warning dialog. The touch listener, showWarning and
 * DismissTimerTask all read that flag and call goToMain.
 */
package com.zalnedex.connect.ui.view.tutorials;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zalnedex.connect.PermissionHelper;
import com.zalnedex.connect.R;
import com.zalnedex.connect.tutorial.adapters.TutorialPagerAdapter;
import com.zalnedex.connect.ui.view.MainActivity;

import java.util.ArrayList;
import java.util.Timer;

public final class TutorialActivity extends AppCompatActivity {

  private final String tag = TutorialActivity.class.getSimpleName();

  /**
   * Stays -1 when the intent carries no extras; setupAdapter's default branch then adds no pages.
   */
  private int startPage = -1;

  private TutorialPagerAdapter adapter;

  private ViewPager2 pager;

  /**
   * Set only by setupAdapter, and true only for start page 1.
   */
  private boolean mainAfterTutorial;

  private ArrayList<Fragment> fragments = new ArrayList<>();

  public TabLayout pagerDots;

  /**
   * Needs pager to be found first, because it sets the adapter on it. Start page 4, for example,
   * gives welcome, permissions and Bluetooth pages in that order, while any value outside 1 to 4
   * leaves the list empty.
   */
  private final void setupAdapter() {
    switch(this.startPage) {
      default:
        break;

      case 1:
        this.fragments.add(new TutorialWelcomeFragment());
        this.fragments.add(new TutorialBluetoothFragment());
        TutorialPermissionsFragment permissionsPage = new TutorialPermissionsFragment();
        this.fragments.add(permissionsPage);
        this.mainAfterTutorial = true;
        // On this path the permissions page skips its own location request in onResume; the tap on
        // the last page starts PermissionHelper instead.
        permissionsPage.setSkipLocationCheck(true);
        break;

      case 2:
        this.fragments.add(new TutorialWelcomeFragment());
        this.fragments.add(new TutorialBluetoothFragment());
        this.mainAfterTutorial = false;
        break;

      case 3:
        this.fragments.add(new TutorialBluetoothFragment());
        this.mainAfterTutorial = false;
        break;

      case 4:
        this.fragments.add(new TutorialWelcomeFragment());
        TutorialPermissionsFragment permissionsFragment = new TutorialPermissionsFragment();
        this.fragments.add(permissionsFragment);
        this.mainAfterTutorial = false;
        // With false, the permissions page checks location permission each time it resumes.
        permissionsFragment.setSkipLocationCheck(false);
        this.fragments.add(new TutorialBluetoothFragment());
    }

    FragmentManager fragmentManager = this.getSupportFragmentManager();
    Lifecycle lifecycle = this.getLifecycle();
    this.adapter = new TutorialPagerAdapter(fragmentManager, lifecycle);
    this.adapter.setTutorialFragments(this.fragments);
    this.pager.setAdapter(this.adapter);
  }

  /**
   * The FLAG_ACTIVITY_CLEAR_TOP flag clears any activities above an existing MainActivity in the
   * task, rather than stacking a new copy on top.
   */
  public final void goToMain() {
    this.finish();
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.startActivity(intent);
  }

  public final TabLayout getPagerDots() {
    return this.pagerDots;
  }

  public final boolean getMainAfterTutorial() {
    return this.mainAfterTutorial;
  }

  public final void setPagerDots(TabLayout pagerDots) {
    this.pagerDots = pagerDots;
  }

  /**
   * Each call makes its own Timer, which DismissTimerTask cancels when it closes the dialog after
   * 5000 ms.
   */
  public final void showWarning(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    AlertDialog dialog = builder.create();
    dialog.show();
    Timer timer = new Timer();
    timer.schedule(new DismissTimerTask(dialog, timer, this), 5000L);
  }

  @Override
  @SuppressLint({"ClickableViewAccessibility", "NotifyDataSetChanged"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      // getInt returns 0 if the bundle lacks the key, and 0 also falls to setupAdapter's default
      // branch.
      this.startPage = extras.getInt("key");
    }

    this.setContentView(R.layout.activity_tutorial);
    this.pager = this.findViewById(R.id.tutorialPager);
    // Must come before TabLayoutMediator.attach, which requires the pager to already have an
    // adapter.
    this.setupAdapter();
    this.setPagerDots(this.findViewById(R.id.dot_layout));
    TabLayout dots = this.getPagerDots();

    // The tabs only serve as page indicator dots
    new TabLayoutMediator(dots, this.pager, true, true, (tab, position) -> {
    }).attach();

    // Only ACTION_DOWN is reported as handled; every other action returns false.
    this.pager.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        boolean handled = true;
        switch(event.getAction()) {
          default:
            handled = false;
            break;

          case MotionEvent.ACTION_DOWN:
            TutorialActivity activity = TutorialActivity.this;
            int x = (int)event.getX();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels;
            // A tap on the right third of the last page ends the tutorial
            if (x >= width / 3 * 2) {
              int currentPage = activity.pager.getCurrentItem();
              // Only the last page acts; with three pages, that is index 2.
              if (currentPage == activity.adapter.getItemCount() - 1) {
                if (activity.getMainAfterTutorial()) {
                  (new PermissionHelper(activity)).start();
                } else {
                  activity.goToMain();
                }
              }
            }

            // Runs on every down touch, wherever it lands.
            activity.adapter.notifyDataSetChanged();
        }

        return handled;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 100 is handled, and only when grantResults is non-empty. Index 1 alone
    // decides whether location counts as granted.
    if (requestCode == 100) {
      Log.v("PERMISSIONS", String.valueOf(requestCode));
      if (grantResults.length != 0) {
        boolean locationGranted = false;
        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          locationGranted = true;
        }

        // On denial the warning is shown, and DismissTimerTask later goes to main if the flag is
        // set. On a grant, the flag leads straight to main.
        if (!locationGranted) {
          Log.v(this.tag, "Location Disabled");
          this.showWarning("Warning: Location permissions are required to control your Bullfrog speaker using this app.  This does not effect your ability to play music.");
        } else if (locationGranted) {
          Log.v(this.tag, "Location Enabled");
          if (this.mainAfterTutorial) {
            this.goToMain();
          }
        }
      }
    }

  }
}
