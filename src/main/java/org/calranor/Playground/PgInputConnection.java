package org.calranor.Playground;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

//================================================================================

class PgInputConnection extends InputConnectionWrapper
{
    PgKeyboard mKeyboard;

    //================================================================================

    public PgInputConnection(InputConnection target, boolean mutable, PgKeyboard keyboard)
    {
        super(target, mutable);
        mKeyboard = keyboard;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        // Only key-down events are handled here; key-up events and other keys go to the wrapped
        // connection.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                // See if there is a text
                Editable edit = mKeyboard.mEditText.getText();
                if (edit != null && edit.length() > 0)
                {
                    // Find current caret position
                    int index = mKeyboard.mEditText.getSelectionStart();
                    if (index != 0)
                    {
                        // We have a text and the caret at non-zero position ... delete previous character
                        edit.delete(index - 1, index);
                    }
                }
                // Returning false after handling tells the IME the event was not sent to the
                // target, which prevents a second deletion.
                return false;
            }

            // Digits are inserted at the caret, unlike printable keys in PgEditText which append
            // at the end.
            for (int i = 0; i < 10; i += 1)
            {
                if (event.getKeyCode() == KeyEvent.KEYCODE_0 + i)
                {
                    Editable edit = mKeyboard.mEditText.getText();
                    if (edit != null)
                    {
                        // Build a single digit string
                        char toAppend = (char) ('0' + i);
                        // Example: KEYCODE_0 + 7 gives i = 7, so "7" is inserted.
                        String strToAppend = String.valueOf(toAppend);

                        // Find current caret position and raw text insertion
                        int index = mKeyboard.mEditText.getSelectionStart();
                        edit.insert(index, strToAppend);
                    }
                    return false;
                }
            }
        }

        return super.sendKeyEvent(event);
    }

    // A single character deletion before the caret is routed through the backspace key handling
    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
        if (beforeLength == 1 && afterLength == 0)
        {
            // The result is true only if both events return true; the down event returns false on
            // this path, so the up event is never sent.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }

        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
