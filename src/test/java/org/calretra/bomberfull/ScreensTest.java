/*
 * Robolectric tests drive the Bomber activity through Play's taps, swipes, keys and timed steps.
 * They check what the view hands on to other screens: the Settings activity, the control layout
 * editor, the game-over name prompt, the score table, the store page and finishing. openSettings
 * consumes the next started intent, so it must follow the tap that starts Settings. endGame brings
 * a running game to state 1 and returns the prompt, and enterName answers it.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

// The activity's side: what the view hands to UiHandler, from Bomber's start.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private static Settings openSettings(Play play)
    {
        // Robolectric hands out each started intent once, so every openSettings call needs its own
        // start of Settings before it.
        Intent intent = shadowOf(play.bomber).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Settings is built from that very intent and set up through resume, so the tests can
        // change its preferences in place.
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    // Ends the game with the given score; the game-over prompt comes up.
    static AlertDialog endGame(Play play, int score)
    {
        theview view = play.view;
        // With no lives, no invulnerability time and the player at y -10, the two steps below end
        // the game, which the state 1 check confirms.
        view.lives = 0;
        view.player.invulnerableTimer = 0.0;
        view.player.posY = -10;
        play.step(0.05);
        view.score = score;
        play.step(3.2);
        assertEquals(1, view.state);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void enterName(AlertDialog prompt, String name)
    {
        ((EditText) shadowOf(prompt).getView()).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state and score checks made after an answer rely on this idle having run.
        Play.idle();
    }

    @Test
    public void settingsSetTheNextGamesZoomAndTheTitlesSound()
    {
        Play play = new Play();
        play.tap(505, 98);
        // Settings change between pause and resume. Sound takes effect at resume, while zoom "1"
        // shows only in the next game, as a gameHeight of 256.
        play.controller.pause();
        Settings settings = openSettings(play);
        ((ListPreference) settings.findPreference("zoomlevel")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("soundon")).setChecked(false);
        play.controller.resume();
        assertFalse(play.view.soundEnabled);
        play.newGame();
        assertEquals(256, play.view.gameHeight);
        play.key(KeyEvent.KEYCODE_BACK).step(0.5).tap(505, 98);
        openSettings(play);
        play.tap(405, 98);
        endGame(play.newGame(), 5).cancel();
        // A prompt cancelled without a name still lets a tap at (300, 200) reach state 3, and
        // Settings starts from there too.
        play.tap(300, 200);
        assertEquals(3, play.view.state);
        play.tap(505, 98);
        openSettings(play);
    }

    @Test
    public void theControlLayoutMovesResizesResetsAndSavesTheButtons()
    {
        Play play = new Play();
        theview view = play.view;
        play.tap(505, 98);
        Settings settings = openSettings(play);
        Preference customize = settings.findPreference("customize");
        // Calling the listener directly closes Settings and puts the view in state 7.
        customize.getOnPreferenceClickListener().onPreferenceClick(customize);
        assertTrue(settings.isFinishing());
        assertEquals(7, view.state);
        view.selectedControl = 1;
        // A swipe starting at (32, 37) picks control 0 instead of 1 and drags it: 100 pixels right
        // add 30 to the x of 7 that the reset below restores.
        play.swipe(32, 37, 132, 37);
        assertEquals(0, view.selectedControl);
        assertEquals(7 + 30, view.bombButtonX);
        // A tap at (285, 250) grows the selected button from width 50 to 53 and to height 63. A
        // tap at (285, 162) resets its place and size.
        play.tap(285, 250);
        assertEquals(53, view.bombButtonWidth);
        assertEquals(63, view.bombButtonHeight);
        play.tap(285, 162);
        assertEquals(7, view.bombButtonX);
        assertEquals(50, view.bombButtonWidth);
        // Leaving with the tap at (285, 117) returns to state 0 and writes the changed values
        // under the custom keys checked below.
        play.swipe(32, 37, 132, 37).tap(285, 250).tap(285, 117);
        assertEquals(0, view.state);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(play.bomber);
        assertEquals(view.bombButtonX, prefs.getInt("customBOMBBUTTONX", 0));
        assertEquals(53, prefs.getInt("customBOMBBUTTONWIDTH", 0));
        // In a new game, a tap at this offset from the saved button fires exactly one bullet.
        play.newGame().tap(view.bombButtonX + 26, view.bombButtonY - 30);
        assertEquals(1, GameTest.count(view.bullets));
    }

    @Test
    public void gameOverAsksForTheNameAndShowsItOnTheScores()
    {
        Play play = new Play().newGame();
        AlertDialog prompt = endGame(play, 20);
        assertTrue(prompt.isShowing());
        // The 20 given to endGame reads as 25 here, and the name field starts as Pilot before any
        // name is saved.
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Final score: 25"));
        assertEquals("Pilot", ((EditText) shadowOf(prompt).getView()).getText().toString());
        enterName(prompt, "Ace");
        theview view = play.view;
        assertEquals(3, view.state);
        assertEquals("Ace", view.highScoreNames[0]);
        assertEquals(25, view.highScores[0]);
        // Every local row and the full-version lines stand above the buttons and on the screen.
        view.highScoreNames[5] = "Delta";
        Map<String, Float> bottoms = new HashMap<>();
        // This canvas draws nothing and records each text's baseline plus descent, its lowest
        // point. A text drawn twice keeps its last position.
        theview.drawFrame(view, new Canvas(play.screen) {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                bottoms.put(text, y + paint.descent());
            }
        });
        assertTrue(bottoms.get("Delta") <= view.viewHeight - 135 * view.baseScale);
        assertTrue(bottoms.get("Warthog") <= view.viewHeight);
        // The name is saved as name0 in the activity's private preferences, and the next prompt
        // starts with it.
        assertEquals("Ace", play.bomber.getPreferences(Context.MODE_PRIVATE).getString("name0", ""));
        prompt = endGame(play.newGame(), 8);
        assertEquals("Ace", ((EditText) shadowOf(prompt).getView()).getText().toString());
    }

    @Test
    public void buyAndTheFullVersionButtonOpenTheStorePage()
    {
        // The first Play commits 20 games played before the second Play starts, so a tap at (276,
        // 98) on the title starts the store intent.
        new Play().bomber.getPreferences(Context.MODE_PRIVATE).edit().putInt("gamesplayed", 20).commit();
        Play play = new Play();
        play.tap(276, 98);
        Intent store = shadowOf(play.bomber).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.calretra.bomberfull", store.getDataString());
        play.newGame().tap(435, 35);
        assertEquals(store.getDataString(), shadowOf(play.bomber).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAndBackOnTheTitleCloseTheGame()
    {
        Play play = new Play();
        // Each case needs a new Play, because the first activity is already finishing.
        play.tap(405, 98);
        assertTrue(play.bomber.isFinishing());
        play = new Play();
        play.key(KeyEvent.KEYCODE_BACK);
        assertTrue(play.bomber.isFinishing());
    }
}
