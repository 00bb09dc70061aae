// Stand-in for data binding's TextViewBindingAdapter: sets a TextView's text only when it differs.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    /** Sets the text unless the view already shows the same characters (null counts as empty). */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(old)) {
            return;
        }
        // Ignores spans; the library resets Spanned text whose spans differ.
        if (TextUtils.equals(text, old)) {
            return;
        }
        view.setText(text);
    }
}
