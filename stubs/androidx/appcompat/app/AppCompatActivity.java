// Small stand-in for the AndroidX class androidx.appcompat.app.AppCompatActivity.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/** A FragmentActivity, nothing more here. */
public class AppCompatActivity extends FragmentActivity {
}
