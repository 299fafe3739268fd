/*
 * A hidden edit field that handles hardware and IME keys itself, before the input method sees
 * them, and updates the owning keyboard's text and state flags. Back closes the keyboard, Delete
 * removes the character before the caret, Tab picks the switch direction, Enter marks input done
 * and printable keys are appended to the text. Delete, Enter and printable keys also complete a
 * pending open. The input connection is wrapped so soft-keyboard edits go through the same
 * keyboard object.
 */
package org.calranor.Playground;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

//================================================================================

class PgEditText extends EditText
{
    /**
     * Back-reference to the keyboard; only the (Context, PgKeyboard) constructor sets it, so key
     * handling needs that constructor.
     */
    PgKeyboard mKeyboard;

    //================================================================================

    public PgEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PgEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only this constructor sets mKeyboard; the other two leave it null, and onKeyPreIme would
     * then fail on its first key-down.
     */
    public PgEditText(Context context, PgKeyboard owner)
    {
        super(context);
        mKeyboard = owner;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // we only want to handle ACTION_DOWN
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back closes only while visible; close sets mCanceled unless mDone was
                    // already set.
                    if (mKeyboard.mVisible) {
                        mKeyboard.close();
                    }
                    break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    break;

                case KeyEvent.KEYCODE_DEL:
                {
                    Editable edit = mKeyboard.mEditText.getText();
                    // At caret 0 nothing is deleted, but a non-empty text still finishes a pending
                    // open; with "abc" and the caret at 3 the text becomes "ab".
                    if (edit != null && edit.length() > 0) {
                        int index = mKeyboard.mEditText.getSelectionStart();
                        if (index != 0) {
                            edit.delete(index-1, index);
                        }
                        FinishOpenKeyboard();
                    }
                    break;
                }

                case KeyEvent.KEYCODE_TAB:
                    // Shift+Tab asks for the previous field and plain Tab for the next, so the two
                    // flags are always opposite here.
                    mKeyboard.mSwitchPrev = event.isShiftPressed();
                    mKeyboard.mSwitchNext = !event.isShiftPressed();
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    // The open is finished first because onOpenFinish resets mDone to false;
                    // setting mDone afterwards keeps it true.
                    FinishOpenKeyboard();
                    mKeyboard.mDone = true;
                    break;

                default:
                    if (event.getKeyCharacterMap().isPrintingKey(event.getKeyCode()))
                        // add printable characters unless a modifier is held
                        if (!event.isCtrlPressed() && !event.isAltPressed())
                        {
                            char pressedKey = (char) event.getUnicodeChar();

                            // setText replaces the whole text and moves the caret to the end, so
                            // the character lands at the end wherever the caret was: "ab" plus 'c'
                            // gives "abc" with the caret at 3.
                            mKeyboard.setText(mKeyboard.getText() + pressedKey);

                            FinishOpenKeyboard();
                        }
                    break;
            }
        }

        // we consume all keys, even those that have no purpose here
        return true;
    }

    /**
     * Acts only while open() has left mOpening set; any key that edits or ends input counts as
     * proof the keyboard is showing.
     */
    void FinishOpenKeyboard()
    {
        if (mKeyboard.mOpening)
            mKeyboard.onOpenFinish();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Wraps the default connection so that soft-keyboard Delete and digit events are handled
        // by PgInputConnection with access to the keyboard.
        return new PgInputConnection(super.onCreateInputConnection(outAttrs), true, mKeyboard);
    }
}
