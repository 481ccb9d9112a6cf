/*
 * Hosts the game view. It wires the activity into theview before the layout builds the view, gives
 * the view key focus, puts it back on its title screen on resume, and suspends play whenever the
 * activity pauses.
 */
package org.calretra.bomberfull;

import android.app.Activity;
import android.os.Bundle;

import org.calretra.bomber.R;

// The launcher activity: the whole game runs in its theview.
public class Bomber extends Activity
{
    theview view;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view reads the activity's preferences while it is built.
        theview.setBomber(this);
        setContentView(R.layout.main);
        view = (theview) findViewById(R.id.gameview);
        // Keys reach the view only while it holds the focus, in touch mode too.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Puts the view on its title, which reads the settings, also on coming back from them.
        if (view.state == 0) {
            view.setGameState(0);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs after super.onPause, so play stops each time the activity leaves the foreground.
        view.suspendGame();
    }
}
