/*
 * Adapts TextWatcher to a one-method callback. Only afterTextChanged is acted on, so the callback
 * runs once per edit and receives the full current text as a String.
 */
package util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that passes the new text on.
 */
public final class SimpleTextWatcher implements TextWatcher {

    public interface Callback {
        void onTextChanged(String text);
    }

    private final Callback callback;

    private SimpleTextWatcher(Callback callback) {
        this.callback = callback;
    }

    public static SimpleTextWatcher of(Callback callback) {
        return new SimpleTextWatcher(callback);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // toString copies the text, so the callback can keep it after the Editable changes again.
        callback.onTextChanged(s.toString());
    }
}
