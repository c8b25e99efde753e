/*
 * Reports the key events that an input method sends to this EditText to an optional listener,
 * before they reach the normal input connection. The wrapper built for each input connection reads
 * the listener field at event time, so setting or replacing the listener also affects connections
 * that already exist. A one-character backward delete arrives through deleteSurroundingText. It is
 * turned into a DEL key press and release, so the listener sees backspace as key events too.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class SoftKeyEditText extends EditText
{

    public interface OnSoftKeyListener
    {
        void onKeyPressed(KeyEvent event);
    }

    private OnSoftKeyListener mOnSoftKeyListener;

    public SoftKeyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SoftKeyEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SoftKeyEditText(Context context)
    {
        super(context);
    }

    public void setOnSoftKeyListener(OnSoftKeyListener l)
    {
        mOnSoftKeyListener = l;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Wraps whatever connection EditText creates; passing true makes the wrapper mutable,
        // allowing its target to be replaced later.
        return new SoftphoneInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    class SoftphoneInputConnection extends InputConnectionWrapper
    {

        SoftphoneInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            // The listener is only notified: it cannot block the event, and the result returned is
            // the target's.
            if (mOnSoftKeyListener != null)
            {
                mOnSoftKeyListener.onKeyPressed(event);
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength)
        {
            // Only exactly one character before the cursor counts as backspace; any other lengths
            // go straight to the target without notifying the listener.
            if (beforeLength == 1 && afterLength == 0)
            {
                // backspace
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
