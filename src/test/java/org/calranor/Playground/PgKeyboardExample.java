package org.calranor.Playground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//================================================================================

/**
 * Does the part of a game's Activity and prints what the game would poll after each step.
 * Run with: mvn -B test -Dtest=PgKeyboardExample
 */
@RunWith(RobolectricTestRunner.class)
public class PgKeyboardExample
{
    PgKeyboard mKeyboard;

    //================================================================================

    @Test
    public void run()
    {
        // The game's Activity, with one focused view in its layout
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View gameView = new View(activity);
        gameView.setFocusable(true);
        layout.addView(gameView);
        activity.setContentView(layout);
        // PgKeyboard is built after this line, so the focused game view and its layout already
        // exist when the hidden field is added beside it.
        shadowOf(activity).setCurrentFocus(gameView);

        mKeyboard = new PgKeyboard(activity);
        mKeyboard.onOpenBegin();
        mKeyboard.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
        // Runs the tasks queued on the main looper, so the first print shows settled state.
        shadowOf(Looper.getMainLooper()).idle();
        print("open");

        // The game measures the keyboard each frame; a height above 100 finishes opening
        mKeyboard.refreshHeight(800, 1.0f);
        // The stored height is this value minus the visible frame height divided by the scale, so
        // it depends on the emulated screen.
        print("refreshHeight(800, 1)");

        // Hardware keys, as Android's view root hands them on
        View decor = activity.getWindow().getDecorView();
        for (int keyCode : new int[] { KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X })
        {
            // Pre-IME dispatch is the path the keyboard sees before any IME, as a game's window
            // would deliver it.
            decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        print("typed h, i, x");

        // A digit and a backspace, as an IME sends them
        InputConnection connection = mKeyboard.mEditText.onCreateInputConnection(new EditorInfo());
        // The digit goes in at the caret, not at the end like hardware keys.
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        print("IME digit 7");
        // Removes one character before the caret, which is a backspace.
        connection.deleteSurroundingText(1, 0);
        print("IME backspace");

        mKeyboard.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        print("IME done action");

        mKeyboard.close();
        print("close");
    }

    void print(String step)
    {
        // Pads the step name to 24 columns so the state fields line up across prints.
        System.out.println(String.format("%-24s text=\"%s\" caret=%d visible=%b active=%b opening=%b"
                + " done=%b canceled=%b height=%d", step, mKeyboard.getText(), mKeyboard.getSelectionEnd(),
                mKeyboard.mVisible, mKeyboard.mActive, mKeyboard.mOpening, mKeyboard.mDone,
                mKeyboard.mCanceled, mKeyboard.mHeight));
    }
}
