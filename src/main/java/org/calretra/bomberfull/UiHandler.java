/*
 * Lets code on any thread ask for activity work by posting a Message whose arg1 picks the action:
 * open the store page, finish, ask for a name, or open Settings. The handler is bound to the main
 * looper, so every action runs on the UI thread, where dialogs and activity starts are allowed.
 */
package org.calretra.bomberfull;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.calretra.bomber.R;

// Carries out on the main thread what the view asks of the activity; message.arg1 says what.
final class UiHandler extends Handler
{
    final theview owner;

    UiHandler(theview view_owner)
    {
        // Binding to the main looper explicitly works even when the handler is built on a thread
        // that has no looper.
        super(Looper.getMainLooper());
        owner = view_owner;
    }

    @Override
    public void handleMessage(Message message)
    {
        Bomber activity = theview.activity;
        switch (message.arg1) {
            case 2:
            case 7:
                // The full version's store page
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=org.calretra.bomberfull")));
                break;
            case 3:
                activity.finish();
                break;
            case 4:
                // arg2 carries the final score shown in the dialog.
                askName(activity, message.arg2);
                break;
            case 8:
                activity.startActivity(new Intent(activity, Settings.class));
                break;
            default:
                // 0 and 1 only say which kind of screen is up.
                break;
        }
    }

    // The game-over prompt: the name entered goes to the score tables with the final score.
    private void askName(Bomber activity, int finalScore)
    {
        EditText name = new EditText(activity);
        name.setSingleLine();
        // Prefilled with the last name used, so a returning player can just press OK.
        name.setText(theview.getLastName());
        // The dialog has only an OK button, so dismissing it any other way records no score.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.game_over)
                .setMessage(activity.getString(R.string.final_score, finalScore))
                .setView(name)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> owner.recordHighScore(name.getText().toString()))
                .show();
    }
}
