package org.calranor.Playground;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Drives the soft keyboard through a hidden 1x1 edit text and exposes state flags polled by the
 * caller.
 */
public class PgKeyboard
{
    Activity mActivity;

    PgEditText mEditText;

    //================================================================================

    boolean mVisible = false;
    boolean mSwitchNext = false;
    boolean mSwitchPrev = false;
    boolean mActive = false;
    boolean mDone = false;
    boolean mCanceled = false;
    boolean mOpening = false;
    int mHeight = 0;

    //================================================================================

    public PgKeyboard(Activity currentActivity)
    {
        // Remember current activity
        mActivity = currentActivity;

        // Create the hidden edit text
        Context context = focusView().getContext();
        // focusView() must be non-null here; the constructor needs a focused view with a ViewGroup
        // parent.
        mEditText = new PgEditText(context, this);

        // Make the view tiny (1x1 px) to not consume visual space
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
        mEditText.setLayoutParams(lp);

        // Add the sub-view to current parent
        ViewGroup parent = (ViewGroup) focusView().getParent();
        // The edit text is added next to the focused view, so it shares that view's window token.
        parent.addView(mEditText);

        // Watch the editor actions
        mEditText.setOnEditorActionListener(new PgEditorActionListener(this));
    }

    // The view that currently has focus
    View focusView()
    {
        return mActivity.getCurrentFocus();
    }

    InputMethodManager inputMethodManager()
    {
        return (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //================================================================================
    // Methods called just before opening the keyboard

    public void onOpenBegin()
    {
        mVisible = true;
        mSwitchNext = false;
        mSwitchPrev = false;
        mActive = false;
        mDone = false;
        mCanceled = false;
    }

    public void open(int inputType, int imeOptions)
    {
        // Never use the full-screen extract editor
        imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        // Set the specific editor attributes
        mEditText.setImeOptions(imeOptions);
        mEditText.setInputType(inputType);

        // Open the virtual keyboard
        mEditText.requestFocus();
        inputMethodManager().showSoftInput(mEditText, 0);

        // mOpening stays true until the first key edit or a measured keyboard height calls
        // onOpenFinish().
        mOpening = true;
        mVisible = true;
        mActive = false;
        mDone = false;
        mCanceled = false;
    }

    //================================================================================
    // Methods called just after opening the keyboard

    public void onOpenFinish()
    {
        mOpening = false;
        mVisible = true;
        mActive = true;
        mDone = false;
    }

    //================================================================================
    // Methods called just before the keyboard is closed

    public void close()
    {
        // Close the virtual keyboard
        IBinder windowToken = mEditText.getWindowToken();
        inputMethodManager().hideSoftInputFromWindow(windowToken, 0);
        mEditText.clearFocus();

        // If the keyboard was closed without a done action
        if (!mDone)
            mCanceled = true;

        mVisible = false;
        mActive = false;
        mOpening = false;
    }

    //================================================================================

    public void onAppResume()
    {
        // Focus and the soft input are lost on pause, so they are restored if the keyboard should
        // still show.
        if (mVisible)
        {
            mEditText.requestFocus();
            inputMethodManager().showSoftInput(mEditText, 0);
        }
    }

    //================================================================================

    public void refreshHeight(int min_height, float scale)
    {
        // Compare the visible window height with the screen height
        ViewGroup activityRootView = (ViewGroup) focusView().getParent();
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        // Visible height in scaled units. Example: 1600 px visible with scale 2 gives 800, and
        // min_height 1200 leaves mHeight 400.
        int visibleHeight = (int) ((r.bottom - r.top) / scale);
        mHeight = min_height - visibleHeight;

        // Lets pretend that if keyboard is higher then 100 units
        // it is present on the screen, and opening is finished if it was still opening
        if (mHeight > 100 && mOpening)
            onOpenFinish();
    }

    //================================================================================

    public boolean onAction(int actionId)
    {
        // Done, Go, Next, Search and Send mark the input as done.
        // Others (e.g. None, Previous) will simply be ignored.
        switch (actionId)
        {
            // NEXT also ends input here, while Tab sets mSwitchNext instead.
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
                // Set internal state of keyboard
                mDone = true;
                return true;

            default:
                // Ignored
                return false;
        }
    }

    //================================================================================

    public void setText(String text)
    {
        mEditText.setText(text);
        // The caret goes to the end so later appends and deletions start there.
        mEditText.setSelection(mEditText.length());
    }

    public String getText()
    {
        return mEditText.getText().toString();
    }

    public void setSelection(int index)
    {
        mEditText.setSelection(index);

    }

    public int getSelectionEnd()
    {
        return mEditText.getSelectionEnd();
    }
}
