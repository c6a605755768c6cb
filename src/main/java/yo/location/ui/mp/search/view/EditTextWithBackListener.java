package yo.location.ui.mp.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search editor: tells its listener when the back key closes the soft keyboard, which an
 * EditText does not report by itself.
 */
public class EditTextWithBackListener extends AppCompatEditText {

    public interface EditTextImeBackListener {
        /**
         * True when the listener consumed the back key.
         */
        boolean onImeBack(EditTextWithBackListener editor, String text);
    }

    private EditTextImeBackListener onImeBack;

    public EditTextWithBackListener(Context context) {
        super(context);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        onImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBack != null) {
            CharSequence text = getText();
            if (onImeBack.onImeBack(this, text == null ? "" : text.toString())) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
