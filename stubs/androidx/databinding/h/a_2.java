// Stand-in for the data binding TextView adapter: sets a TextView's text only when it differs.
package androidx.databinding.h;

import android.text.TextUtils;
import android.widget.TextView;

public class a_2 {

    /** Sets the text unless the view already shows the same characters (null counts as empty). */
    public static void b(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(old)) {
            return;
        }
        if (TextUtils.equals(text, old)) {
            return;
        }
        view.setText(text);
    }
}
