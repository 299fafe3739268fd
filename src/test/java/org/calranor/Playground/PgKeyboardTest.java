/*
 * Robolectric tests that drive PgKeyboard the way a game does and check its flags, text, caret and
 * the soft input state seen through the shadow input method manager. Each test gets a fresh
 * Activity from setUp, holding a layout with one focused plain view, and a new PgKeyboard built on
 * it. Hardware keys enter through the decor view's pre-IME dispatch. IME input goes through an
 * input connection created from the edit text. Editor actions are called on the edit text
 * directly. Most tests call open() first, so the keyboard starts in its opening state.
 */
package org.calranor.Playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

//================================================================================

@RunWith(RobolectricTestRunner.class)
public class PgKeyboardTest
{
    Activity mActivity;
    LinearLayout mLayout;
    PgKeyboard mKeyboard;
    PgEditText mEditText;

    //================================================================================

    @Before
    public void setUp()
    {
        // The game's Activity, with one focused view in its layout
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test at the first case expects the PgKeyboard constructor to place its edit text in
        // this layout, the parent of the view given focus below.
        mLayout = new LinearLayout(mActivity);
        View gameView = new View(mActivity);
        gameView.setFocusable(true);
        mLayout.addView(gameView);
        mActivity.setContentView(mLayout);
        shadowOf(mActivity).setCurrentFocus(gameView);

        // mEditText is read once here so tests can call it directly; any test that swaps the
        // keyboard's edit text must refresh this field.
        mKeyboard = new PgKeyboard(mActivity);
        mEditText = mKeyboard.mEditText;
    }

    void open()
    {
        // onOpenBegin comes before open, in the same order the example runner uses. Idling the
        // main looper runs posted work, so focus and soft input visibility can be asserted right
        // after.
        mKeyboard.onOpenBegin();
        mKeyboard.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A hardware key as Android's view root hands it on, before the IME
    boolean key(int keyCode, int metaState)
    {
        // Down time and event time are zero and repeat count is zero; only the key code and meta
        // state vary between calls.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        // Returns whether pre-IME handling consumed the key, which several tests assert.
        return mActivity.getWindow().getDecorView().dispatchKeyEventPreIme(event);
    }

    boolean key(int keyCode)
    {
        return key(keyCode, 0);
    }

    InputConnection connection()
    {
        // Each call creates a new connection from the edit text with an empty EditorInfo.
        return mEditText.onCreateInputConnection(new EditorInfo());
    }

    int visibleHeight()
    {
        // The height of the window's visible display frame; the height tests pass screen heights
        // relative to it.
        Rect r = new Rect();
        mLayout.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    ShadowInputMethodManager ime()
    {
        return shadowOf(mKeyboard.inputMethodManager());
    }

    //================================================================================
    // What a game does with the keyboard

    @Test
    public void attachAddsHiddenEditTextBesideFocusedView()
    {
        assertSame(mLayout, mEditText.getParent());
        assertEquals(1, mEditText.getLayoutParams().width);
        assertEquals(1, mEditText.getLayoutParams().height);
    }

    @Test
    public void openResetsFlagsAndShowsSoftInput()
    {
        // Flags are preset to true so the assertions below prove that open clears them.
        mKeyboard.mSwitchNext = true;
        mKeyboard.mDone = true;
        mKeyboard.mCanceled = true;
        open();

        assertEquals(InputType.TYPE_CLASS_TEXT, mEditText.getInputType());
        // open adds IME_FLAG_NO_EXTRACT_UI to the action it was given.
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, mEditText.getImeOptions());
        assertTrue(mEditText.hasFocus());
        assertTrue(ime().isSoftInputVisible());
        assertTrue(mKeyboard.mOpening && mKeyboard.mVisible);
        assertFalse(mKeyboard.mSwitchNext || mKeyboard.mDone || mKeyboard.mCanceled || mKeyboard.mActive);
    }

    @Test
    public void refreshHeightMeasuresKeyboardAndFinishesOpening()
    {
        open();
        // A screen height of half the visible height plus 101 at scale 2 is expected to yield a
        // keyboard height of 101, one above the threshold that finishes opening.
        mKeyboard.refreshHeight(visibleHeight() / 2 + 101, 2.0f);

        assertEquals(101, mKeyboard.mHeight);
        assertTrue(mKeyboard.mActive);
        assertFalse(mKeyboard.mOpening);

        // Later polls, while the keyboard still shows, lose no done action and reopen no closed keyboard
        mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A repeated poll must not clear mDone, and after close it must not set mVisible or
        // mActive again.
        mKeyboard.refreshHeight(visibleHeight() / 2 + 101, 2.0f);
        assertTrue(mKeyboard.mDone);
        mKeyboard.close();
        mKeyboard.refreshHeight(visibleHeight() / 2 + 101, 2.0f);
        assertFalse(mKeyboard.mVisible || mKeyboard.mActive);
    }

    @Test
    public void closeHidesSoftInputAndCancels()
    {
        open();
        mKeyboard.close();
        assertClosed();

        // Back while visible closes the same way
        open();
        // Back returns true, so the key is consumed before the IME or the game sees it.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertClosed();
    }

    void assertClosed()
    {
        assertFalse(ime().isSoftInputVisible());
        assertFalse(mEditText.hasFocus());
        assertTrue(mKeyboard.mCanceled);
        assertFalse(mKeyboard.mVisible || mKeyboard.mActive || mKeyboard.mOpening);
    }

    @Test
    public void resumeShowsSoftInputAgainWhileVisible()
    {
        open();
        // What a pause does
        mEditText.clearFocus();
        mKeyboard.inputMethodManager().hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        mKeyboard.onAppResume();

        assertTrue(mEditText.hasFocus());
        assertTrue(ime().isSoftInputVisible());
    }

    @Test
    public void doneLikeEditorActionsSetDone()
    {
        open();
        int[] actions = { EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND };
        for (int action : actions)
        {
            // mDone is reset on each pass so that every action has to set it on its own.
            mKeyboard.mDone = false;
            mEditText.onEditorAction(action);
            assertTrue("action " + action, mKeyboard.mDone);
        }
        // Consumed: the view's own Next handling would have moved the focus away
        assertTrue(mEditText.hasFocus());
    }

    @Test
    public void textAndSelection()
    {
        mKeyboard.setText("abc");
        assertEquals("abc", mKeyboard.getText());
        // setText leaves the caret at the end, 3 for three characters.
        assertEquals(3, mKeyboard.getSelectionEnd());

        mKeyboard.setSelection(1);
        assertEquals(1, mKeyboard.getSelectionEnd());
    }

    @Test
    public void hardwareKeysEditTextAndSetFlags()
    {
        open();
        assertTrue(key(KeyEvent.KEYCODE_A));
        assertTrue(mKeyboard.mActive);
        key(KeyEvent.KEYCODE_B);
        key(KeyEvent.KEYCODE_C);
        // With the caret at 2, between b and c, Delete removes b to give "ac".
        mKeyboard.setSelection(2);
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("ac", mKeyboard.getText());

        // Printable keys go to the end whatever the caret
        mKeyboard.setSelection(0);
        // The caret is at 0, yet D is appended, giving "acd".
        key(KeyEvent.KEYCODE_D);
        assertEquals("acd", mKeyboard.getText());

        key(KeyEvent.KEYCODE_TAB);
        assertTrue(mKeyboard.mSwitchNext);
        assertFalse(mKeyboard.mSwitchPrev);
        // Shift-Tab sets mSwitchPrev and clears mSwitchNext, the reverse of plain Tab.
        key(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        assertTrue(mKeyboard.mSwitchPrev);
        assertFalse(mKeyboard.mSwitchNext);

        assertTrue(key(KeyEvent.KEYCODE_ENTER));
        assertTrue(mKeyboard.mDone);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void imeDigitsAndDeleteAtCaret()
    {
        open();
        mKeyboard.setText("ab");
        mKeyboard.setSelection(1);
        InputConnection connection = connection();

        // Unlike hardware keys, an IME digit is inserted at the caret: "ab" with the caret at 1
        // becomes "a7b". The caret then sits after 7, so the following Delete removes it.
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        assertEquals("a7b", mKeyboard.getText());

        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("ab", mKeyboard.getText());

        // Through Del, which tells the IME that nothing was sent on
        mKeyboard.setSelection(1);
        // With the caret at 1, one character before it, "a", is deleted, even though the call
        // returns false.
        assertFalse(connection.deleteSurroundingText(1, 0));
        assertEquals("b", mKeyboard.getText());
    }

    //================================================================================
    // Edge cases of key, action and height handling

    @Test
    public void deleteAtCaretZeroOrOnEmptyText()
    {
        open();
        // Delete on empty text leaves mOpening set. On "ab" with the caret at 0 it deletes nothing
        // but still finishes opening.
        key(KeyEvent.KEYCODE_DEL);
        assertTrue(mKeyboard.mOpening);

        mKeyboard.setText("ab");
        mKeyboard.setSelection(0);
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("ab", mKeyboard.getText());
        assertTrue(mKeyboard.mActive);
        assertFalse(mKeyboard.mOpening);
    }

    @Test
    public void printableKeyWithCtrlOrAltIsNotAdded()
    {
        open();
        // Ctrl and Alt make a printable key add nothing, and opening does not finish either.
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        key(KeyEvent.KEYCODE_A, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
        assertEquals("", mKeyboard.getText());
        assertTrue(mKeyboard.mOpening);
    }

    @Test
    public void closeAfterDoneIsNotCanceled()
    {
        open();
        mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mKeyboard.close();
        // A done action before close keeps mCanceled false.
        assertTrue(mKeyboard.mDone);
        assertFalse(mKeyboard.mCanceled);
    }

    @Test
    public void refreshHeightOfHundredOrLessKeepsOpening()
    {
        open();
        mKeyboard.refreshHeight(visibleHeight() + 100, 1.0f);

        assertEquals(100, mKeyboard.mHeight);
        assertTrue(mKeyboard.mOpening);
        assertFalse(mKeyboard.mActive);
    }

    @Test
    public void enterWhileOpeningFinishesAndStaysDone()
    {
        open();
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(mKeyboard.mActive);
        assertFalse(mKeyboard.mOpening);
        assertTrue(mKeyboard.mDone);
    }

    @Test
    public void otherEditorActionsAreIgnored()
    {
        open();
        // The listener is called directly with a null event; false means the action is left to the
        // view's own handling.
        PgEditorActionListener listener = new PgEditorActionListener(mKeyboard);
        assertFalse(listener.onEditorAction(mEditText, EditorInfo.IME_ACTION_NONE, null));
        assertFalse(listener.onEditorAction(mEditText, EditorInfo.IME_ACTION_PREVIOUS, null));
        assertFalse(mKeyboard.mDone);
    }

    @Test
    public void otherImeEventsGoToWrappedConnection()
    {
        open();
        mKeyboard.setText("abc");
        InputConnection connection = connection();

        // Key-up events pass to the wrapped connection and change nothing.
        // deleteSurroundingText(2, 0) with the caret at 3 then removes "bc".
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        assertEquals("abc", mKeyboard.getText());

        connection.deleteSurroundingText(2, 0);
        assertEquals("a", mKeyboard.getText());
    }

    @Test
    public void resumeWhileClosedDoesNotShowSoftInput()
    {
        // The keyboard was never opened here, so resume must neither focus the edit text nor show
        // the soft input.
        mKeyboard.onAppResume();
        assertFalse(mEditText.hasFocus());
        assertFalse(ime().isSoftInputVisible());
    }
}
