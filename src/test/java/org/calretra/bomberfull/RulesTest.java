/*
 * Each test starts from a new game, sets fields on the view directly, then calls private steps
 * through Play.call or steps play, and checks the exact numbers the rules produce.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

// The rules that play rests on, tried through a started game.
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Built once per test, so every test gets its own activity and game.
     */
    private final Play play = new Play().newGame();
    private final theview view = play.view;

    private void clearWave()
    {
        view.tanksToSpawn = 0;
        GameTest.flatGround(view, 20);
        GameTest.clearSprites(view.buildings);
        view.waveEndTimer = 0.0;
    }

    @Test
    public void cratersSinkTheGroundAndRelaxingLimitsItsBends() throws Exception
    {
        TerrainPoint[] ground = view.terrain;
        for (TerrainPoint point : ground) {
            point.y = 50;
        }
        // With the ground at 50, a third argument of 18.9 sinks the centre by 0.7 × 18.9 = 13.23
        // and its neighbour by 0.7 × (18.9 − columnStep), and leaves ground[23] untouched.
        play.call("craterTerrain", ground[20].x, 50.0, 18.9);
        assertEquals(50 - 0.7 * 18.9, ground[20].y, 0.001);
        assertEquals(50 - 0.7 * (18.9 - view.columnStep), ground[21].y, 0.001);
        assertEquals(50, ground[23].y, 0.001);
        // With 10.0 and 5.0 as the last two arguments, the centre drops only 1.5.
        play.call("craterTerrain", ground[30].x, 10.0, 5.0);
        assertEquals(50 - 1.5, ground[30].y, 0.001);
        // A third argument of 120 would sink the ground far below zero, but it stops at 0.
        play.call("craterTerrain", ground[40].x, 5.0, 120.0);
        assertEquals(0, ground[40].y, 0.001);
        for (TerrainPoint point : ground) {
            point.y = 60;
        }
        ground[0].y = 10;
        ground[1].y = 20;
        // After relaxing, ground[2] is pulled from 60 down to 47 toward the low start at 10 and
        // 20.
        play.call("relaxTerrain");
        assertEquals(47, ground[2].y, 0.001);
        ground[10].y = 100;
        play.call("relaxTerrain");
        // A peak at 100 is pulled to 100 + (−80 + 17) / 2 = 68.5.
        assertEquals(100 + (-80 + 17) / 2.0, ground[10].y, 0.001);
        ground[15].y = 0;
        // Flattening between points just inside ground[14] and ground[16], across a pit at
        // ground[15], sets both ends to 40.
        play.call("flattenTerrain", ground[14].x + 1, ground[16].x - 1);
        assertEquals(40, ground[14].y, 0.001);
        assertEquals(40, ground[16].y, 0.001);
    }

    @Test
    public void wavesGrowWithTheirNumber() throws Exception
    {
        // Each row is wave, vehicles to spawn and SAM sites: wave 3 gives 5 and 1, and wave 24
        // gives 16 and 10.
        int[][] waves = {{3, 5, 1}, {5, 14, 2}, {8, 10, 4}, {24, 16, 10}};
        view.burstLength = 4;
        for (int[] wave : waves) {
            play.wave(wave[0]);
            assertEquals(wave[1], view.tanksToSpawn);
            assertEquals(wave[2], GameTest.count(view.samLaunchers));
            // tankSpeed is 20 + 2 × wave, for example 68 at wave 24.
            assertEquals(20 + 2 * wave[0], view.tankSpeed, 0.001);
            // Only wave 5 has no buildings.
            assertEquals(wave[0] == 5, GameTest.count(view.buildings) == 0);
        }
        // burstLength carries over from wave to wave.
        assertEquals(4, view.burstLength);
        // After wave 24, migInterval is 18 and zsuRange is 250.
        assertEquals(18, view.migInterval, 0.001);
        assertEquals(250, view.zsuRange, 0.001);
        // Going back to wave 2 gives 4 vehicles, a migInterval of 999999 and a probZsu of 0.
        play.wave(2);
        assertEquals(4, view.tanksToSpawn);
        assertEquals(999999, view.migInterval, 0.001);
        assertEquals(0, view.probZsu, 0.001);
    }

    @Test
    public void pickupsRaiseTheirWeaponUpToItsCap() throws Exception
    {
        Pickup pickup = view.pickups[0];
        // Ten kind-8, three kind-15, one kind-9 and one kind-35 pickup, each collected by placing
        // it on the plane.
        int[] kinds = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 15, 15, 15, 9, 35};
        for (int kind : kinds) {
            pickup.alive = true;
            pickup.kind = kind;
            pickup.posX = view.player.posX;
            pickup.posY = view.player.posY;
            play.step(0.05);
            assertFalse(pickup.alive);
        }
        // burstLength starts at 1 and stops at its cap of 10, and blastLevel starts at 0 and stops
        // at 2, so the last 8 and the third 15 change nothing.
        assertEquals(10, view.burstLength);
        assertEquals(2, view.blastLevel);
        assertEquals(1, view.missileCount);
        assertEquals(1, view.clusterEquipped);
        // A new wave takes the cluster bombs away again.
        play.wave(2);
        assertEquals(0, view.clusterEquipped);
        assertEquals("Normal bombs re-equipped", view.message2);
        // A full burst and blast level leave only nukes to drop.
        for (int i = 0; i < 20; i++) {
            // With both caps reached, twenty spawns from a building all give kind 9.
            play.call("spawnPickup", view.buildings[0]);
            assertEquals(9, view.pickups[0].kind);
            view.pickups[0].alive = false;
        }
    }

    @Test
    public void anEditedSaveLosesScoreAndLives() throws Exception
    {
        view.score = 40;
        view.missileCount = 7;
        view.burstLength = 3;
        view.blastLevel = 1;
        view.lives = 2;
        // saveStats writes to the activity's private preferences, and loadGameState reads them
        // back.
        view.saveStats();
        SharedPreferences prefs = play.bomber.getPreferences(Context.MODE_PRIVATE);
        Map<String, ?> saved = prefs.getAll();
        play.call("loadGameState");
        assertEquals(40, view.score);
        assertEquals(7, view.missileCount);
        assertEquals(3, view.burstLength);
        assertEquals(2, view.lives);
        assertEquals(2, view.waveNumber);
        assertTrue(view.weaponReady);
        // Each listed key, raised by one on its own, must make the load reset score and lives to
        // 0, with missileCount within 1 of 5.
        for (String key : new String[]{"sa", "sb", "sc", "sd", "se", "ss", "ib"}) {
            SharedPreferences.Editor editor = prefs.edit();
            // Every saved value is rewritten first, so each pass differs from the good save in
            // just one key.
            saved.forEach((name, value) -> editor.putInt(name, (Integer) value));
            editor.putInt(key, (Integer) saved.get(key) + 1).commit();
            play.call("loadGameState");
            assertEquals(key, 0, view.score);
            assertEquals(key, 0, view.lives);
            assertEquals(key, 5, view.missileCount, 1);
        }
    }

    @Test
    public void theControlLayoutKeepsButtonsOnScreenAndWithinSize()
    {
        // State 7 is the control layout screen.
        view.setGameState(7);
        // Dragging the bomb button far past the bottom left clamps it to x −40, y 10.
        play.swipe(32, 37, -1000, -1000);
        assertEquals(10 - 50, view.bombButtonX);
        assertEquals(10, view.bombButtonY);
        // Dragging it far past the top right clamps it to worldWidth − 10 and worldHeight + 50.
        play.swipe(500, 300, 3000, 3000);
        assertEquals((int) view.worldWidth - 10, view.bombButtonX);
        assertEquals((int) view.worldHeight - 10 + 60, view.bombButtonY);
        // Forty taps at (285, 207) bring the selected button down to its floor of 12 by 14.
        for (int i = 0; i < 40; i++) {
            play.tap(285, 207);
        }
        assertEquals(12, view.bombButtonWidth);
        assertEquals(14, view.bombButtonHeight);
        // Tapping the nuke button at (32, 177) selects control 1, and (285, 250) then grows it to
        // 53 wide while the bomb button stays 12.
        play.tap(32, 177).tap(285, 250);
        assertEquals(1, view.selectedControl);
        assertEquals(53, view.nukeButtonWidth);
        assertEquals(12, view.bombButtonWidth);
        // Back leaves the layout screen for play.
        play.key(KeyEvent.KEYCODE_BACK);
        assertEquals(4, view.state);
    }

    @Test
    public void fireKeysDropBombsAndNukesWithinTheirLimits()
    {
        // Two presses with the cooldown cleared in between still leave only one bomb in the air.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_SPACE}) {
            GameTest.fly(view, 100, 250);
            play.key(key);
            view.bombCooldown = 0.0;
            play.key(key);
            assertEquals(1, GameTest.count(view.bullets));
            view.bullets[0].alive = false;
            view.bombCooldown = 0.0;
        }
        // With a missile in stock but weaponReady false, N drops nothing.
        view.missileCount = 1;
        play.key(KeyEvent.KEYCODE_N);
        assertEquals(0, GameTest.count(view.bullets));
        view.weaponReady = true;
        // Once the weapon is ready, each of these keys drops a nuke, mode 10.
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_V,
                KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_DPAD_LEFT}) {
            view.missileCount = 1;
            view.launchCooldown = 0.0;
            view.bombCooldown = 0.0;
            play.key(key);
            assertEquals(10, GameTest.first(view.bullets).mode);
            GameTest.first(view.bullets).alive = false;
        }
    }

    @Test
    public void thePlaneWrapsAtTheSidesMeetsTheCeilingAndLosesALifeOnTheGround()
    {
        // Nine units past the right edge, one step wraps the plane to negative x, and the left
        // edge wraps the same way.
        GameTest.fly(view, view.gameWidth + 9, 200);
        play.step(0.05);
        assertTrue(view.player.posX < 0);
        view.player.posX = -9;
        view.player.velocityX = -80;
        play.step(0.05);
        assertTrue(view.player.posX > view.gameWidth);
        // Above gameHeight, the climb is reversed and the plane is pushed back below the ceiling.
        view.player.posY = view.gameHeight + 1;
        view.player.velocityX = 0;
        view.player.velocityY = 80;
        play.step(0.05);
        assertTrue(view.player.posY < view.gameHeight);
        assertTrue(view.player.velocityY < 0);
        GameTest.flatGround(view, 20);
        // One unit below ground at 20 costs a life and leaves 0. The plane returns near x 200 with
        // about 4 s of invulnerability.
        GameTest.fly(view, 300, 19);
        play.step(0.05);
        assertEquals(0, view.lives);
        assertEquals(200, view.player.posX, 5);
        assertEquals(4.0, view.player.invulnerableTimer, 0.1);
    }

    @Test
    public void samSitesLaunchHomingMissilesThatAlsoDownMigs() throws Exception
    {
        play.wave(3);
        SamLauncher site = GameTest.first(view.samLaunchers);
        // A tiny samLaunchRate makes the site launch on the next step, and the huge value
        // afterwards stops further launches.
        view.samLaunchRate = 1e-9;
        GameTest.fly(view, site.posX + 150, 250);
        play.step(0.05);
        view.samLaunchRate = 1e9;
        PlayerSprite missile = site.missile;
        assertEquals(11, missile.kind);
        // The plane is kept 150 units to the side nearer the middle for a second while the missile
        // homes in.
        double x = site.posX < view.gameWidth / 2 ? site.posX + 150 : site.posX - 150;
        for (int i = 0; i < 20; i++) {
            GameTest.fly(view, x, 250);
            play.step(0.05);
        }
        double bearing = Math.atan2(view.player.posY - missile.posY, view.player.posX - missile.posX);
        // The missile's heading must point at the plane within 0.2 rad.
        assertEquals(bearing, missile.angle, 0.2);
        EnemySprite mig = view.migs[0];
        mig.alive = true;
        // A MiG placed on the missile is shot down by it, costing the missile and scoring 4. It
        // then falls, and once y is below 0 it is removed.
        mig.copyPosition(missile);
        int score = view.score;
        play.step(0.05);
        assertTrue(mig.shotDown);
        assertFalse(missile.alive);
        assertEquals(score + 4, view.score);
        mig.posY = -1;
        play.step(0.2);
        assertFalse(mig.alive);
    }

    @Test
    public void migsComeWithAWarningAndFireAhead() throws Exception
    {
        play.wave(3);
        view.samLaunchRate = 1e9;
        // A zero migTimer brings a MiG at once, with a warning lasting about 2 s.
        view.migTimer = 0.0;
        play.step(0.05);
        EnemySprite mig = GameTest.first(view.migs);
        assertEquals("MiG detected", view.message1);
        assertTrue(view.migWarningTimer > 1.9);
        // It enters moving left.
        assertTrue(mig.velocityX < 0);
        mig.posX = 400;
        mig.posY = 250;
        // The plane is placed migOffsetX away from it at the same height, so it fires one shell.
        GameTest.fly(view, 400 - view.migOffsetX, 250);
        play.step(0.05);
        assertEquals(1, GameTest.count(view.shells));
        // After firing, the timer restarts above 40% of migInterval.
        assertTrue(view.migTimer > view.migInterval * 0.4);
    }

    @Test
    public void veteransLeadTheirShotsAndWrecksBurnOut() throws Exception
    {
        clearWave();
        GameTest.fly(view, 300, 150);
        Tank gun = GameTest.vehicle(view, 23, 300, 200);
        // Kind 23 leads its target: with the plane moving right at 80, the shell's velocityX
        // exceeds 50.
        play.call("fireLeadShell", gun, view.player, 100.0, 200.0);
        assertTrue(GameTest.first(view.shells).velocityX > 50);
        view.shells[0].alive = false;
        gun.kind = 6;
        // Kind 6 aims at where the plane is, so straight overhead its shell has little sideways
        // speed.
        play.call("fireShell", gun, view.player.posX, view.player.posY, 100.0, 200.0);
        assertEquals(0, GameTest.first(view.shells).velocityX, 10);
        int score = view.score;
        // Two blasts on the 50-point vehicle turn it into a wreck and score 1, only once.
        play.call("detonate", 300.0, 20.0, 0);
        play.call("detonate", 300.0, 20.0, 0);
        assertEquals(16, gun.kind);
        assertEquals(score + 1, view.score);
        // The wreck stands just over 3 s, matching Tank.destroy.
        play.step(2.9);
        assertTrue(gun.alive);
        play.step(0.2);
        assertFalse(gun.alive);
    }

    @Test
    public void accuracyWavesGiveALifeOnlyForEveryHit()
    {
        // Rows are wave, shots and hits. Ending wave 6 with every shot a hit gives a life, and one
        // miss gives none. Ending waves 5 and 4 announces the accuracy wave and the cluster wave.
        int[][] endings = {{6, 2, 2}, {6, 2, 1}, {5, 1, 1}, {4, 1, 1}};
        String[] messages = {"Extra Life!", "Life not awarded - bombs aren't free!", "Wave 6 - Accuracy Wave",
                "Wave 5 - Cluster Bomb Wave!"};
        for (int i = 0; i < endings.length; i++) {
            clearWave();
            view.waveNumber = endings[i][0];
            view.waveShots = endings[i][1];
            view.waveHits = endings[i][2];
            int lives = view.lives;
            play.step(0.05);
            assertEquals(messages[i], view.message2);
            // Only the first case adds a life.
            assertEquals(i == 0 ? lives + 1 : lives, view.lives);
        }
    }

    @Test
    public void theFinalScoreCountsAccuracyAndTakesItsPlaceInTheLocalBest()
    {
        // A score of 40 with 50 launches ends as 48 in lastScore.
        view.score = 40;
        view.launches = 50;
        view.setGameState(1);
        // Game over, state 1, posts work that idle carries out.
        Play.idle();
        assertEquals(48, theview.lastScore);
        SharedPreferences.Editor editor = play.bomber.getPreferences(Context.MODE_PRIVATE).edit();
        // The local best list holds six scores, 50 down to 0, under the names P0 to P5.
        for (int i = 0; i < 6; i++) {
            editor.putInt("score" + i, 50 - 10 * i).putString("name" + i, "P" + i);
        }
        editor.commit();
        theview.lastScore = 40;
        // 40 ties P1 and goes below it at index 2, which pushes P4's 10 to index 5 and drops P5.
        view.recordHighScore("New");
        assertEquals("P1", view.highScoreNames[1]);
        assertEquals("New", view.highScoreNames[2]);
        assertEquals(40, view.highScores[2]);
        assertEquals(10, view.highScores[5]);
        assertEquals("P4", view.highScoreNames[5]);
    }

    @Test
    public void theLockedA10GunAndRocketsHitWhatTheyMeet()
    {
        view.gameMode = 1;
        clearWave();
        Tank jeep = GameTest.vehicle(view, 22, 300, 0);
        GameTest.fly(view, 250, 60);
        // Aimed down 40 units for every 50 forward, the line from (250, 60) meets the jeep at
        // (300, 20).
        view.player.angle = Math.atan2(-40, 50);
        play.key(KeyEvent.KEYCODE_SPACE).step(0.05);
        Smoke tracer = view.smokeTrails[0];
        assertTrue(tracer.alive);
        assertEquals(16, jeep.kind);
        double tail = tracer.xs[2] + tracer.xs[3];
        play.step(0.1);
        // Two corners each drift 6 × 0.1 in 0.1 s, so their sum grows by 1.2.
        assertEquals(tail + 2 * 6.0 * 0.1, tracer.xs[2] + tracer.xs[3], 0.01);
        play.step(0.6);
        // The tracer is gone within 0.75 s of firing.
        assertFalse(tracer.alive);
        view.missileCount = 1;
        GameTest.fly(view, 100, 100);
        play.key(KeyEvent.KEYCODE_N);
        Rocket rocket = GameTest.first(view.rockets);
        // The rocket leaves at exactly flightSpeed.
        assertEquals(rocket.flightSpeed, Math.hypot(rocket.velocityX, rocket.velocityY), 0.001);
        play.step(3);
        assertFalse(rocket.alive);
        // Within three seconds it has exploded and dug the ground below 20.
        assertTrue(view.terrain[(int) Math.round(rocket.posX / view.columnStep)].y < 20);
    }
}
