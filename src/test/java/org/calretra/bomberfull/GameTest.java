/*
 * Drives the real activity under Robolectric and checks play from the title screen through a game.
 * The helpers count and pick live sprites, level the ground, place a vehicle and set the plane
 * flying level. Each test sets state directly on the view, then steps, taps and keys through Play
 * and checks what the rules produce.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// One test for each part of play, from Bomber's start as a player meets it.
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * Counts live entries only; the arrays also hold dead slots, so their length is not the number
     * in play.
     */
    static int count(SpriteBase[] sprites)
    {
        int count = 0;
        for (SpriteBase sprite : sprites) {
            count += sprite.alive ? 1 : 0;
        }
        return count;
    }

    static void clearSprites(SpriteBase[] sprites)
    {
        for (SpriteBase sprite : sprites) {
            sprite.alive = false;
        }
    }

    /**
     * Returns the first live entry in array order, or null when none is alive.
     */
    static <T extends SpriteBase> T first(T[] sprites)
    {
        for (T sprite : sprites) {
            if (sprite.alive) {
                return sprite;
            }
        }
        return null;
    }

    // Level ground at the given height, with no more vehicles to come.
    static void flatGround(theview view, double height)
    {
        for (TerrainPoint point : view.terrain) {
            point.y = height;
        }
        // With zero vehicles left to spawn, no new vehicle arrives to disturb the test.
        view.tanksToSpawn = 0;
    }

    // A standing vehicle on ground at height 20.
    static Tank vehicle(theview view, int kind, double x, double range)
    {
        // Always reuses slot 0 and overwrites whatever was there. deathTimer -1 marks it as a live
        // vehicle, and a cruiseSpeed of 0 keeps it standing.
        Tank tank = view.tanks[0];
        tank.alive = true;
        tank.kind = kind;
        tank.range = range;
        tank.deathTimer = -1.0;
        tank.cruiseSpeed = 0.0;
        tank.hitPoints = 50;
        tank.maxHitPoints = 50;
        tank.posX = x;
        tank.posY = 20;
        return tank;
    }

    /**
     * Points the plane along +x (angle 0) at 80 units/s with no climb.
     */
    static void fly(theview view, double x, double y)
    {
        view.player.posX = x;
        view.player.posY = y;
        view.player.angle = 0.0;
        view.player.velocityX = 80.0;
        view.player.velocityY = 0.0;
    }

    @Test
    public void startShowsTheTitleWithTheSoundSettingRead() throws Exception
    {
        // The preference is written before the activity starts, because the view reads soundon
        // while it is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("soundon", false).commit();
        Bomber bomber = Robolectric.buildActivity(Bomber.class).setup().get();
        assertEquals(0, bomber.view.state);
        assertFalse(bomber.view.soundEnabled);
        // The returned bitmap is what the game thread draws into, and it is polled below.
        Bitmap screen = DisplayStandIn.give(bomber.view, 854, 480);
        // The game thread draws the title: the new game button, and sound off.
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the button colour at (205, 370), because drawing happens on
        // another thread.
        while (screen.getPixel(205, 370) != Color.rgb(0x20, 0x80, 0x20) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Stopping the thread before the asserts keeps the pixels from changing under them.
        bomber.view.joinGameThread();
        assertEquals(Color.rgb(0x20, 0x80, 0x20), screen.getPixel(205, 370));
        assertEquals(Color.rgb(0x60, 0x20, 0x20), screen.getPixel(711, 400));
    }

    @Test
    public void newGameBuildsTheWaveAndVehiclesDriveIn()
    {
        // The tap at (176, 98) is the new-game button. It starts wave 1 in state 4, the state in
        // which GameThread steps play.
        Play play = new Play().newGame();
        theview view = play.view;
        assertEquals(4, view.state);
        assertEquals(1, view.waveNumber);
        int buildings = count(view.buildings);
        assertTrue(buildings >= 1 && buildings <= 2);
        assertTrue(count(view.trees) >= 6);
        // The terrain must reach at least to the last game column.
        assertTrue(view.terrain[view.terrain.length - 1].x >= view.gameWidth - 1);
        // One step lets the first vehicle appear.
        play.step(0.05);
        Tank tank = first(view.tanks);
        double fromMiddle = Math.abs(tank.posX - view.gameWidth / 2.0);
        // A vehicle farther from the middle than half the width starts off the screen.
        assertTrue(fromMiddle > view.gameWidth / 2.0);
        play.step(5);
        // After five more seconds it must be at least 10 units nearer the middle.
        assertTrue(Math.abs(tank.posX - view.gameWidth / 2.0) < fromMiddle - 10);
        play.draw();
        int ground = 0;
        // On the bottom pixel row, more than half of the 854 pixels must be the ground green.
        for (int x = 0; x < 854; x++) {
            ground += play.screen.getPixel(x, 479) == Color.rgb(25, 191, 45) ? 1 : 0;
        }
        assertTrue(ground > 854 / 2);
    }

    @Test
    public void aTouchTurnsThePlane()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        // A tap 100 units straight above the plane turns it to point up (pi/2) within half a
        // second.
        play.tap(view.player.posX, view.player.posY + 100).step(0.5);
        assertEquals(Math.PI / 2, view.player.angle, 0.05);
        // A vertical speed over 70 shows that its speed now follows the new heading.
        assertTrue(view.player.velocityY > 70);
        // A third finger down steers to where it touched, not to the second finger.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = 200 * i;
            points[i].y = 100;
        }
        // Pointer index 2 is shifted into the action, so the event reports that the third finger,
        // at x 400, went down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0));
        // targetX is the touched x times inverseScale: 400 pixels, not the second finger's 200.
        assertEquals(400 * view.inverseScale, view.targetX, 0.01);
    }

    @Test
    public void bombsFromTheButtonAndKeysExplodeDigAndScore()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        flatGround(view, 20);
        // The vehicle is at x 300. The plane is at x 230, 40 units above ground at 20, moving
        // right at 80, so a released bomb drifts onto the vehicle.
        Tank tank = vehicle(view, 0, 300, 0);
        fly(view, 230, 60);
        // (32, 37) in layout units is the bomb button.
        play.tap(32, 37);
        assertEquals(1, count(view.bullets));
        play.step(1.5);
        assertEquals(0, count(view.bullets));
        // Kind 16 is the wreck that Tank.destroy leaves.
        assertEquals(16, tank.kind);
        assertTrue(view.score >= 1);
        // The dead bullet slot keeps its last position, which locates the crater; the ground there
        // must sink below 19.
        assertTrue(view.terrain[(int) Math.round(view.bullets[0].posX / view.columnStep)].y < 19);
        // Each fire key must drop exactly one bomb. Three seconds from height 200 lets that bomb
        // finish before the next key is tried.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_SPACE}) {
            fly(view, 230, 200);
            play.key(key);
            assertEquals(1, count(view.bullets));
            play.step(3);
        }
    }

    @Test
    public void aDestroyedBuildingLeavesAPickupThatIsCollected()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        flatGround(view, 20);
        BombSprite building = first(view.buildings);
        // Only the chosen building stays alive, so its loss is the one being checked.
        clearSprites(view.buildings);
        building.alive = true;
        building.posY = 20;
        // Releasing 75 units before the building while flying right lands the bomb on it.
        fly(view, building.posX - 75, 60);
        play.key(KeyEvent.KEYCODE_SPACE).step(0.2);
        fly(view, 500, 250);
        play.step(1);
        assertFalse(building.alive);
        Pickup pickup = first(view.pickups);
        // Putting the plane on the pickup collects it on the next step.
        fly(view, pickup.posX, pickup.posY);
        play.step(0.05);
        assertFalse(pickup.alive);
        // Any of three bonus kinds can appear. Kind 8 raises burstLength from 1 to 2, kind 9 adds
        // a missile, and kind 15 raises blastLevel from 0 to 1.
        if (pickup.kind == 8) {
            assertEquals(2, view.burstLength);
        } else if (pickup.kind == 9) {
            assertEquals(1, view.missileCount);
        } else {
            assertEquals(15, pickup.kind);
            assertEquals(1, view.blastLevel);
        }
    }

    @Test
    public void theNukeIsArmedByItsCountdownAndDropped()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        flatGround(view, 20);
        // With a missile stocked, the countdown must arm the weapon within 3.3 s and announce it.
        view.missileCount = 1;
        play.step(3.3);
        assertTrue(view.weaponReady);
        assertEquals("--- WEAPON READY! ---", view.message1);
        fly(view, 200, 100);
        // (32, 177) is the nuke button.
        play.tap(32, 177);
        Bullet nuke = first(view.bullets);
        assertEquals(10, nuke.mode);
        assertEquals(0, view.missileCount);
        play.step(1.5);
        assertFalse(nuke.alive);
        // The nuke leaves a flash, one nukeTops sprite, and ground at height 0 beneath it.
        assertTrue(view.flashActive);
        assertTrue(count(view.nukeTops) == 1);
        assertEquals(0.0, view.terrain[(int) Math.round(nuke.posX / view.columnStep)].y, 0.001);
        play.step(0.05);
        // frameDelta reads 0.025 s after a 50 ms step, so play runs at half speed just after the
        // blast.
        assertEquals(0.025, view.frameDelta, 0.001);
    }

    @Test
    public void clusterWavesGiveBombsThatOpenIntoBomblets() throws Exception
    {
        Play play = new Play().newGame();
        theview view = play.view;
        // Wave 5 has no buildings and holds a kind-35 pickup that equips cluster bombs.
        play.wave(5);
        assertEquals(5, view.waveNumber);
        assertEquals(0, count(view.buildings));
        Pickup cluster = first(view.pickups);
        assertEquals(35, cluster.kind);
        fly(view, cluster.posX, cluster.posY);
        play.step(0.05);
        assertEquals(1, view.clusterEquipped);
        // A huge samLaunchRate keeps the SAM sites from launching during the test.
        view.samLaunchRate = 1e9;
        flatGround(view, 20);
        fly(view, 150, 250);
        play.key(KeyEvent.KEYCODE_SPACE);
        Bullet bomb = first(view.bullets);
        // With the cluster equipped, the dropped bomb is kind 38.
        assertEquals(38, bomb.kind);
        // Stepping until the bomb dies means it has opened.
        while (bomb.alive) {
            play.step(0.05);
        }
        // The casing halves keep a fifth of the bomb's speed, and push apart across its path.
        double fall = 0.0;
        for (Bullet half : view.casingHalves) {
            // Summing velocityY / 2 over the two live halves gives their average fall.
            fall += half.alive ? half.velocityY / 2 : 0.0;
        }
        // That average must be a fifth of the bomb's last vertical speed, within 5.
        assertEquals(0.2 * bomb.velocityY, fall, 5.0);
        int bomblets = 0;
        for (Bullet bullet : view.bullets) {
            // Bomblets are mode 2, kind 39, and one bomb must release eight of them.
            bomblets += bullet.alive && bullet.mode == 2 && bullet.kind == 39 ? 1 : 0;
        }
        assertEquals(8, bomblets);
        assertEquals(2, count(view.casingHalves));
        // Four seconds later every bomblet has exploded and no bullet is left.
        play.step(4);
        assertEquals(0, count(view.bullets));
    }

    @Test
    public void anAaVehicleShootsAndAHitCostsALifeThenTheBlinkingPlaneIsSafe() throws Exception
    {
        Play play = new Play().newGame();
        theview view = play.view;
        // Wave 3 brings one SAM site, silenced just below.
        play.wave(3);
        assertEquals(1, count(view.samLaunchers));
        view.samLaunchRate = 1e9;
        flatGround(view, 20);
        // A kind-6 vehicle with range 200 is armed. The loop keeps the plane 100 units above it,
        // for at most 10 s, until a shell appears.
        vehicle(view, 6, 300, 200);
        for (int i = 0; i < 200 && count(view.shells) == 0; i++) {
            fly(view, 300, 120);
            play.step(0.05);
        }
        ExplosionSprite shell = first(view.shells);
        assertTrue(shell.velocityY > 0);
        // Moving the shell onto the plane forces a hit on the next step.
        shell.posX = view.player.posX;
        shell.posY = view.player.posY;
        int lives = view.lives;
        play.step(0.1);
        assertEquals(lives - 1, view.lives);
        assertTrue(view.player.invulnerable);
        // The same shell, revived on the invulnerable plane, costs no life.
        shell.alive = true;
        shell.posX = view.player.posX;
        shell.posY = view.player.posY;
        play.step(0.05);
        assertEquals(lives - 1, view.lives);
        // The protection has ended about four seconds later.
        play.step(4);
        assertFalse(view.player.invulnerable);
    }

    @Test
    public void aClearedWaveShowsItsAccuracyAndTheNextWaveFollows()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        // With no vehicles to come and no buildings left, the next step clears the wave.
        view.tanksToSpawn = 0;
        clearSprites(view.buildings);
        view.waveShots = 4;
        view.waveHits = 3;
        play.step(0.05);
        // Three hits from four shots gives 75%.
        assertEquals("Accuracy: 75%", view.message1);
        assertEquals("Wave 2", view.message2);
        // Three seconds later wave 2 starts with vehicles queued.
        play.step(3);
        assertEquals(2, view.waveNumber);
        assertTrue(view.tanksToSpawn > 0);
    }

    @Test
    public void backPausesThenResumeAndEndGame()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        // Back does not pause at once: after 0.2 s the state is still 4, and by 0.5 s it is 2, the
        // pause screen.
        play.key(KeyEvent.KEYCODE_BACK).step(0.2);
        assertEquals(4, view.state);
        play.step(0.3);
        assertEquals(2, view.state);
        // The same (176, 98) button resumes play from the pause screen.
        play.tap(176, 98);
        assertEquals(4, view.state);
        // Losing window focus pauses, and Menu resumes.
        view.onWindowFocusChanged(false);
        assertEquals(2, view.state);
        play.key(KeyEvent.KEYCODE_MENU);
        assertEquals(4, view.state);
        // The activity's own pause goes through Bomber.onPause and suspendGame.
        play.controller.pause();
        assertEquals(2, view.state);
        play.controller.resume();
        // (405, 98) ends the game and returns to the title, state 0.
        play.tap(405, 98);
        assertEquals(0, view.state);
    }

    @Test
    public void theSoundButtonTogglesTheKeptSetting()
    {
        Play play = new Play();
        theview view = play.view;
        assertTrue(view.soundEnabled);
        // (500, 37) is the sound button on the title, and the change is stored under soundon.
        play.tap(500, 37);
        assertFalse(view.soundEnabled);
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("soundon", true));
        // The sound button at the same spot also works on the pause screen.
        play.newGame().key(KeyEvent.KEYCODE_BACK).step(0.5).tap(500, 37);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("soundon", false));
        play.tap(405, 98);
        // Returning to the title rereads the stored setting.
        assertTrue(view.soundEnabled);
    }

    @Test
    public void aSavedGameContinuesAndAnEditedOneLosesScoreAndLives()
    {
        Play play = new Play().newGame();
        theview view = play.view;
        view.score = 12;
        view.lives = 2;
        view.tanksToSpawn = 0;
        clearSprites(view.buildings);
        // Clearing the wave, then pausing and ending, leaves a saved game, so the title shows
        // splashState 1 with a continue option.
        play.step(0.05).key(KeyEvent.KEYCODE_BACK).step(0.5).tap(405, 98).draw();
        assertEquals(1, view.splashState);
        // (190, 180) continues at wave 2 with score and lives restored.
        play.tap(190, 180);
        assertEquals(4, view.state);
        assertEquals(2, view.waveNumber);
        assertEquals(12, view.score);
        assertEquals(2, view.lives);
        play.key(KeyEvent.KEYCODE_BACK).step(0.5).tap(405, 98).draw();
        // Changing "ss" after the save makes the load reject it. Play resumes at the wave, but
        // score and lives become 0.
        play.bomber.getPreferences(Context.MODE_PRIVATE).edit().putInt("ss", 999).commit();
        play.tap(190, 180);
        assertEquals(2, view.waveNumber);
        assertEquals(0, view.score);
        assertEquals(0, view.lives);
    }

    @Test
    public void everyTenthGameShowsTheSplashScreenOnce()
    {
        // Nine games are already counted, so the next one is the tenth.
        new Play().bomber.getPreferences(Context.MODE_PRIVATE).edit().putInt("gamesplayed", 9).commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("zoomlevel", "-1").commit();
        Play play = new Play();
        theview view = play.view;
        // The tenth game is played zoomed out and ended; the splash buttons keep their layout places.
        play.newGame().key(KeyEvent.KEYCODE_BACK).step(0.5).tap(405, 98).newGame();
        // State 6 is the splash screen shown in place of the tenth game.
        assertEquals(6, view.state);
        // (200, 50) leaves the splash for the title.
        play.draw().tap(200, 50);
        assertEquals(0, view.state);
        // The count is now past ten, so the next new game starts play directly.
        play.newGame();
        assertEquals(4, view.state);
    }
}
