/*
 * Passes editor actions from the input method to the owning keyboard, which decides whether the
 * action ends input.
 */
package org.calranor.Playground;

import android.view.KeyEvent;
import android.widget.TextView;

//================================================================================

public class PgEditorActionListener implements TextView.OnEditorActionListener
{
    PgKeyboard mOwner;

    //================================================================================

    public PgEditorActionListener(PgKeyboard owner)
    {
        mOwner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // True marks the action handled so TextView skips its default; false lets TextView run its
        // default handling.
        return mOwner.onAction(actionId);
    }
}
