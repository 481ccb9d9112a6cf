/*
 * Runs a side-view attack game on an Android SurfaceView: the player's plane bombs or strafes
 * waves of vehicles, buildings and SAM sites on a ground line that blasts reshape, while MiGs and
 * missiles hunt it. The constructor loads every sound and image and builds fixed sprite pools that
 * are reused through their alive flag. The static updateFrame advances the simulation by elapsed
 * time, and drawFrame paints whatever the state field selects; touches and keys are routed by that
 * same state. Objects use game units scaled by scale, while menus and HUD use base units scaled by
 * baseScale. Progress, scores and settings persist in SharedPreferences.
 */
package org.calretra.bomberfull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.calretra.bomber.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Game state lives in plain instance fields shared by the input callbacks and the static frame
 * methods. setGameState, resetGame, resumeGame, pauseGame, suspendGame and surfaceChanged
 * synchronize on holder while they change state or layout.
 */
public class theview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Owning activity, set through setBomber. The constructor, initScreenLayout and every
     * preference access go through it, so it must be set before this view is constructed or those
     * calls throw on null.
     */
    static volatile Bomber activity;
    /**
     * Handler for posts to the UI thread. Each constructed view replaces it with its own
     * UiHandler, and every message sent here carries its request code in arg1.
     */
    static volatile Handler uiHandler;
    /**
     * Final score of the last finished game including the accuracy bonus. setGameState computes it
     * on entering state 1, and recordHighScore reads it back.
     */
    static int lastScore;
    /**
     * Default joystick centre in base units, together with defaultJoyX. initScreenLayout computes
     * both from the world size; they are used when no custom position is saved and on Reset All.
     */
    int defaultJoyY;
    /**
     * Half the joystick's side in base units. The layout editor clamps it at 7 when shrinking.
     */
    int joystickRadius;
    /**
     * Joystick centre in base units, with y measured upward from the bottom edge. When the
     * joystick is on, steering angles are taken from this point.
     */
    int joystickX;
    int joystickY;
    /**
     * Ground vehicles. Kind 0, 6, 21, 22 or 23 is chosen at spawn, and only a non-zero range lets
     * a vehicle fire at the plane.
     */
    Tank[] tanks;
    /**
     * Standard-mode bombs, told apart by their mode field: 0 plain bomb, 1 cluster bomb, 2
     * bomblet, 10 nuke.
     */
    Bullet[] bullets;
    /**
     * Casing halves, kinds 36 and 37, thrown out when a cluster bomb opens. They are drawn rotated
     * and never mirrored.
     */
    Bullet[] casingHalves;
    Plane[] planes;
    /**
     * Alias of planes[0]. The plane pool has exactly one entry, so the generic move and draw loops
     * also handle the player.
     */
    Plane player;
    Blast[] blasts;
    /**
     * Enemy shells from vehicles and MiGs. Each carries rangeLeft, the distance it may still fly
     * before it fizzles.
     */
    ExplosionSprite[] shells;
    /**
     * Smoke puffs of kind 4 or 19. They are created only through spawnSmoke and end when timeLeft
     * runs out.
     */
    Bomb[] smokePuffs;
    /**
     * Buildings: kind 7 with 150 hit points or kind 28 with 400, placed on flattened ground by
     * startWave.
     */
    BombSprite[] buildings;
    /**
     * Bonus pickups that rise from destroyed structures. Kind 8, 9, 15 or 35 decides the reward on
     * contact.
     */
    Pickup[] pickups;
    /**
     * Up to two MiGs at a time. Each owns its smoke sprite, and migSmokes exposes those sprites
     * for timing and drawing.
     */
    EnemySprite[] migs;
    ShockwaveSprite[] migSmokes;
    /**
     * SAM sites, paired by index with samMissiles through their missile field, so site i always
     * launches samMissiles[i].
     */
    SamLauncher[] samLaunchers;
    /**
     * SAM missiles. Kind 12 sits on its launcher; kind 11 is in flight and homes on the plane
     * unless it is unguided.
     */
    PlayerSprite[] samMissiles;
    /**
     * Rockets of the gun mode, fired from the second button. updateFrame drives them with gravity
     * plus thrust.
     */
    Rocket[] rockets;
    /**
     * Burning-wreck sprites. Each emits a smoke puff every second until its timeLeft runs out.
     */
    ShockwaveSprite[] fires;
    /**
     * Grass tufts scattered below the ground surface at each wave start. They are removed once the
     * ground is cut away below them.
     */
    FlameSprite[] grassTufts;
    /**
     * Mushroom-cloud caps and the stems beneath them. Entry i of each array together forms one
     * cloud.
     */
    PowerupSprite[] nukeTops;
    BonusSprite[] nukeStems;
    /**
     * Trees of kinds 29 to 31. A nearby blast, a gun hit, or ground cut away beneath them removes
     * them.
     */
    Tree[] trees;
    /**
     * Gun tracers. Each holds a four-corner polygon in xs and ys, a heading, and its remaining
     * life in seconds.
     */
    Smoke[] smokeTrails;
    /**
     * Ground line of 50 points spaced columnStep apart across gameWidth. y is the height above the
     * bottom edge in game units, and the crater code clamps it at 0.
     */
    TerrainPoint[] terrain;
    /**
     * Path for the filled ground area, rebuilt on every draw.
     */
    Path terrainPath;
    /**
     * Scratch output of lineIntersection. fireGun copies its ground hit out of this point before
     * checkRayHit overwrites it.
     */
    TerrainPoint scratchPoint;
    /**
     * Output of checkRayHit; both coordinates are set to -99 on a miss.
     */
    TerrainPoint hitPoint;
    /**
     * Nose and tail probe points for the three-circle hit test on the plane, reused on every check
     * instead of being allocated.
     */
    TerrainPoint nosePoint;
    TerrainPoint spareLine;
    TerrainPoint tailPoint;
    /**
     * Path reused to clip a tracer's polygon before filling it.
     */
    Path clipPath;
    /**
     * Translucent white fill for the layout-menu cells.
     */
    Paint overlayPaint;
    /**
     * Centred label text for the menu cells, sized with scale rather than baseScale.
     */
    Paint statusPaint;
    /**
     * Brown border drawn around each layout-menu cell.
     */
    Paint frameStrokePaint;
    /**
     * Base vehicle speed for the wave in game units per second: 20 plus 2 per wave, with up to ±10
     * of random spread at spawn.
     */
    double tankSpeed;
    /**
     * Speed of vehicle shells. updateFrame also subtracts it per second from every shell's
     * rangeLeft, so range is spent at this rate even by the faster MiG shells.
     */
    double shellSpeed;
    /**
     * MiGs aim from a point this far ahead of their own x, and the draw code centres their range
     * circle on the same point.
     */
    double migOffsetX;
    /**
     * Radius around that aim point within which a MiG opens fire.
     */
    double migRange;
    /**
     * Local best table of six entries, sorted high to low and loaded from the score0..score5 and
     * name0..name5 preferences.
     */
    int[] highScores;
    String[] highScoreNames;
    /**
     * Online tables of twelve entries each, shown six per column on the score screen.
     * recordHighScore resets them to 0 and '-' before a new fetch.
     */
    int[] weekScores;
    String[] weekNames;
    int[] todayScores;
    String[] todayNames;
    int[] recentScores;
    String[] recentNames;
    /**
     * True once online tables are available. Only then does the score screen show the rotating
     * online lists.
     */
    boolean hasStatsData;
    /**
     * Text placed in front of each online table title.
     */
    String statsPrefix;
    int spareCountA;
    int spareCountB;
    /**
     * Pixels per game unit: the view height divided by gameHeight, snapped to 1 when it is within
     * 3 percent of 1.
     */
    float scale;
    /**
     * Hits scored this wave. Together with waveShots it gives the accuracy shown at wave end.
     */
    int waveHits;
    // 0 = not checked yet, 1 = a saved game can be continued, -1 = nothing to continue
    int splashState;
    /**
     * Seconds of simulated play since the game began. The steering hint is held back for the first
     * 12 of them.
     */
    double playTime;
    /**
     * Per-install game counter, stored under 'ia' and mixed into the 'sw' save checksum. It wraps
     * to 0 past 32767.
     */
    int saveCounter;
    /**
     * Random value stored under 'ib' at each new game and mixed into the 'sw' checksum.
     */
    int saltKey;
    /**
     * Number of steering inputs handled. While it is below 2, the edge-wrap hint may still show.
     */
    int steerCount;
    /**
     * Wall-clock time of the current frame in ms while playing, and 0 while paused. drawFrame sets
     * it; updateFrame and the animation timers read it.
     */
    long frameTime;
    /**
     * Seconds the simulation advances this tick. It is capped at 0.1 and halved during the early
     * part of the nuke flash.
     */
    double frameDelta;
    /**
     * Turn rate of guided SAM missiles in radians per second, set by game mode in resetGame.
     */
    double samTurnRate;
    /**
     * Whether the wave title and accuracy label are drawn at the top of the screen.
     */
    boolean showWaveLabel;
    /**
     * True while the plane is still turning towards targetAngle after the last input.
     */
    boolean planeTurning;
    /**
     * Heading the plane turns towards, in radians, measured anticlockwise from the +x axis with y
     * up.
     */
    double targetAngle;
    /**
     * Seconds left to show the message lines; they are drawn while this is positive.
     */
    double messageTimer;
    /**
     * Shared cooldown of 0.25 s for bomb drops and gun bursts. fireNuke also waits for it.
     */
    double bombCooldown;
    /**
     * Cooldown after a nuke drop or rocket launch.
     */
    double launchCooldown;
    /**
     * While this is positive the bomb-count icon is hidden, which gives a short blink on each
     * drop.
     */
    double bombIconTimer;
    /**
     * The same blink for the nuke or rocket icon.
     */
    double nukeIconTimer;
    /**
     * Seconds spent in the nuke safety-release sequence. The weapon arms after 3.2.
     */
    double safetyTimer;
    /**
     * Whether nukes may be fired. Once the safety sequence sets it, it stays set until a new game
     * or a load.
     */
    boolean weaponReady;
    /**
     * Seconds left of the flashing MiG warning. The warning shows while this timer modulo 0.5
     * exceeds 0.1.
     */
    double migWarningTimer;
    /**
     * Seconds until the next MiG. It is set to 999999 after a MiG is shot down, so no other MiG
     * comes before the next wave resets it.
     */
    double migTimer;
    /**
     * Seconds since the nuke flash began. The draw uses it to fade the white overlay.
     */
    double flashTimer;
    boolean flashActive;
    /**
     * While positive, drag events in play are ignored, so the tap that left a menu does not also
     * steer.
     */
    double touchCooldown;
    /**
     * Delay before a back or menu key toggles pause. While it runs, further presses are ignored.
     */
    double pauseTimer;
    /**
     * Seconds between shots from one MiG.
     */
    double migFireInterval;
    /**
     * Mean seconds between SAM launches per site. Each tick, a site launches when a random number
     * times this value falls below frameDelta.
     */
    double samLaunchRate;
    int waveNumber;
    /**
     * Vehicles still to appear this wave. Kills in detonate and fireGun also lower it.
     */
    int tanksToSpawn;
    /**
     * Live vehicles, recounted each tick before spawning. Dying vehicles still count until their
     * deathTimer ends.
     */
    int tanksAlive;
    double tankSpawnTimer;
    /**
     * Seconds since the wave's last target fell. The end message is shown while it is exactly 0,
     * and the next wave starts once it passes 2.8.
     */
    double waveEndTimer;
    /**
     * Seconds since lives went negative. The game-over state follows after 3.
     */
    double restartTimer;
    /**
     * Mean seconds between MiGs for this wave. Each actual gap is drawn between half and one and a
     * half times this value.
     */
    double migInterval;
    /**
     * Lives left beyond the current one. It starts at 1, and the game ends when it drops below 0.
     */
    int lives;
    int score;
    /**
     * Shots fired in the game: bombs, nukes, bursts and rockets. The final hit rate divides the
     * score by it.
     */
    int launches;
    /**
     * Nukes in standard mode, or rockets in the gun mode, held by the player.
     */
    int missileCount;
    /**
     * How many bombs may be in the air at once in standard mode, or rounds per gun burst in the
     * gun mode; ranges from 1 to 10.
     */
    int burstLength;
    /**
     * Plain and cluster bombs currently falling. It is recounted on each drop and lowered when a
     * bomb bursts, explodes or leaves the screen.
     */
    int bombsInFlight;
    /**
     * Blast size 0 to 2 passed to detonate for bombs and rockets. It resets to 0 when a life is
     * lost.
     */
    int blastLevel;
    /**
     * 1 while cluster bombs are equipped. dropBomb copies it into the bomb's mode.
     */
    int clusterEquipped;
    /**
     * Wave in which the cluster pickup was taken. From the following wave on, plain bombs return.
     */
    int clusterWave;
    /**
     * Shots fired this wave. Zero shots count as 100 percent accuracy at wave end.
     */
    int waveShots;
    /**
     * Reciprocal of scale; it turns touch pixels into game units.
     */
    float inverseScale;
    Paint bannerPaint;
    private Paint titlePaint;
    private Paint leftTextPaint;
    Paint tetherPaint;
    Paint healthBarPaint;
    Paint damageBarPaint;
    Paint terrainPaint;
    // 0 title, 1 game over, 2 paused, 3 scores, 4 playing, 5 mode select, 6 splash, 7 control layout
    int state;
    /**
     * Time at which the score screen began rotating the online tables; 0 means not started.
     */
    long statsTimer;
    /**
     * Seconds until the next gun round of the current burst.
     */
    double gunShotTimer;
    /**
     * While positive, the plane flies at the slowed gun speed of 56. Each round sets it back to
     * 0.6.
     */
    double gunSlowTimer;
    /**
     * Rounds left in the current gun burst.
     */
    int burstCount;
    /**
     * Horizontal spacing of terrain points in game units: gameWidth divided by 49.
     */
    double columnStep;
    /**
     * SoundPool stream of the gun sound, stopped when a burst ends.
     */
    int gunStreamId;
    /**
     * 0 is standard bombing; 1 is the gun-and-rocket mode chosen by the A-10 button. The mode
     * picks the plane sprite, buttons, weapons and pickups.
     */
    int gameMode;
    Paint smallTextPaint;
    Paint fadePaint;
    private Paint hintPaint;
    Paint scorePaint;
    Paint aimPaint;
    /**
     * Pixels per base unit: the smaller of view width over 569 and view height over 320, so the
     * base layout always fits the view.
     */
    float baseScale;
    /**
     * scale divided by baseScale. Multiplying a game-unit value by it gives base units, as done to
     * touch positions before button hit tests.
     */
    float scaleRatio;
    /**
     * Size of the game area measured in base units. Menus and HUD are placed against these edges.
     */
    double worldWidth;
    double worldHeight;
    /**
     * Row height, in base units, of the layout-editor menu grid.
     */
    int groundOffset;
    /**
     * Column width of that grid: a third of worldWidth.
     */
    int columnWidth;
    /**
     * Installed app version code, or 999 if the package lookup throws.
     */
    int versionCode;
    String spareTextA;
    String spareTextB;
    /**
     * Set once the first game starts. Until then, every state change posts the general update
     * message.
     */
    boolean gameStarted;
    boolean joystickEnabled;
    /**
     * Master sound switch checked by every play call, saved under 'soundon'.
     */
    boolean soundEnabled;
    /**
     * True from the start of the gun sound until it is stopped at burst end, so a burst does not
     * start a second stream.
     */
    boolean gunSoundPlaying;
    /**
     * Score per shot in percent, rounded, computed on game over.
     */
    int hitRate;
    String playerName;
    /**
     * Set by each steering input and cleared by updateFrame after counting it.
     */
    boolean steering;
    double targetX;
    double targetY;
    /**
     * Last touch position in game units. handleTouchDrag measures finger jumps from it.
     */
    double touchX;
    double touchY;
    int defaultJoyX;
    /**
     * Visible game area in game units. The width follows the screen's aspect ratio and the height
     * follows the zoom level.
     */
    int gameWidth = 569;
    int gameHeight = 320;
    /**
     * Bomb and nuke button sizes and positions in base units. X is the left edge and Y the top
     * edge, measured up from the bottom; the values here are the defaults that Reset All restores.
     */
    int bombButtonWidth = 50;
    int bombButtonHeight = 60;
    int nukeButtonWidth = 50;
    int nukeButtonHeight = 60;
    int bombButtonX = 7;
    int bombButtonY = 67;
    int nukeButtonX = 7;
    int nukeButtonY = 207;
    /**
     * Swipe movement in the layout editor not yet applied as whole units.
     */
    double swipeDx = 0.0;
    double swipeDy = 0.0;
    double swipeStartX = 0.0;
    double swipeStartY = 0.0;
    boolean swiping = false;
    // 0 = bomb button, 1 = nuke button, 2 = joystick
    int selectedControl = 0;
    /**
     * Screen to return to when the layout editor closes.
     */
    int previousState = 0;
    /**
     * Volatile flag and info strings set by background loader threads and read on other threads.
     */
    public volatile boolean scoresLoaded = false;
    public volatile String infoLine1 = "";
    public volatile String infoLine2 = "";
    public volatile String infoLine3 = "";
    public volatile String infoLine4 = "";
    public volatile String infoLine5 = "";
    /**
     * When set, the next wave start ends the process.
     */
    boolean exitRequested = false;
    /**
     * Name handed to the upload thread by uploadScore.
     */
    String pendingName = "";
    /**
     * View size in pixels, set in surfaceChanged.
     */
    int viewHeight = 1;
    int viewWidth = 1;
    /**
     * Frame time at which the last update ended. updateFrame runs only once frameTime reaches it,
     * and resuming pushes it 100 ms ahead.
     */
    long nextTickTime = 0L;
    /**
     * Running flag, set in onResume and cleared in joinGameThread before the join.
     */
    boolean gameRunning = false;
    /**
     * Zoom setting: -1 shows 448 game units of height, 0 shows 320, and 1 shows 256.
     */
    int zoomLevel = 0;
    /**
     * Spawn chances for ZSU, tank, jeep and truck, tested as cumulative bands of a single roll.
     * probVeteran is the chance that a ZSU is the veteran kind, which leads its shots.
     */
    double probTank = 0.25;
    double probZsu = 0.25;
    double probJeep = 0.25;
    double probTruck = 0.25;
    double probVeteran = 0.5;
    /**
     * Firing range of ZSU vehicles for this wave, in game units.
     */
    double zsuRange = 200.0;
    /**
     * Hit points removed by one gun round: 2 rounds kill a 100-point ZSU and 8 kill a 400-point
     * bunker.
     */
    int gunDamage = 50;
    /**
     * Up to three banner lines, shown while messageTimer is positive.
     */
    String message1 = "";
    String message2 = "";
    String message3 = "";
    String waveLabel = "";
    String accuracyLabel = "";
    /**
     * Surface holder, which also serves as the lock around state changes and layout updates.
     */
    final SurfaceHolder holder = getHolder();
    /**
     * Images by sprite kind, then by frame. Most kinds have one frame; the constructor gives
     * animated kinds longer arrays.
     */
    Drawable[][] spriteFrames;
    /**
     * Size of each kind's first frame in pixels at the current scale, with the unscaled size in
     * game units alongside. computeSpriteSizes fills all 40 kinds.
     */
    int[] spriteWidthsScaled;
    int[] spriteHeightsScaled;
    int[] spriteWidths;
    int[] spriteHeights;
    /**
     * Sound pool holding every effect. The ids below are the values its load calls return.
     */
    SoundPool soundPool;
    int soundSmallBoom;
    int soundMediumBoom;
    int soundLargeBoom;
    int soundPlaneHit;
    int soundMissileLaunch;
    int soundShot;
    int soundAtomic;
    int soundBeep;
    int soundMissileHit;
    int soundTankHit;
    int soundEmptySiteHit;
    int soundHouseFall;
    int soundButton;
    int soundWoodCrack;
    int soundGau8;
    int soundRocket;
    int soundClusterBurst;
    Drawable dropBombButton;
    Drawable dropNukeButton;
    Drawable gau8Button;
    Drawable rocketButton;
    Drawable bombIcon;
    Drawable nukeIcon;
    Drawable gau8Icon;
    Drawable rocketIcon;
    Drawable scoreIcon;
    Drawable migWarning;
    Drawable newGameButton;
    Drawable exitGameButton;
    Drawable endGameButton;
    Drawable buyGameButton;
    Drawable resumeGameButton;
    Drawable joystickButton;
    Drawable soundOnButton;
    Drawable soundOffButton;
    Drawable settingsButton;
    Drawable joystick;
    Drawable continueButton;
    Drawable modeSelectStandard;
    Drawable modeSelectA10;
    Drawable splashFullButton;
    Drawable splashMainButton;
    Drawable bonusBomb;
    Drawable bonusNuke;
    Drawable bonusGau8;
    Drawable bonusRocket;
    /**
     * Full-screen backgrounds, rescaled to the view size by initScreenLayout.
     */
    Bitmap skyBitmap;
    Bitmap instructionsBitmap;
    private Bitmap gameOverBitmap;
    Bitmap screenshotBitmap;
    /**
     * Games started on this install, read from 'gamesplayed'. It drives the tenth-game splash and
     * the new-player hint.
     */
    int gamesPlayed;
    /**
     * Game loop thread. It is created in the constructor, started only by onResume, and replaced
     * once it has terminated.
     */
    private GameThread gameThread;

    public theview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering the callback lets surface creation, size changes and destruction start, lay
        // out and stop the game.
        holder.addCallback(this);
        // The static handler now points at this view, so messages posted from any thread reach the
        // newest instance.
        uiHandler = new UiHandler(this);
        setFocusable(true);
        // Sprite pools and scratch points must exist before any drawing or reset; initArrays also
        // reads the app version.
        initArrays(context);
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();
        // Forty sprite kinds, each starting with one frame slot. Animated kinds get a longer array
        // below, and every kind from 0 to 39 receives its first image, which computeSpriteSizes
        // reads.
        spriteFrames = new Drawable[40][1];
        spriteWidthsScaled = new int[40];
        spriteHeightsScaled = new int[40];
        spriteWidths = new int[40];
        spriteHeights = new int[40];
        // Before API 21 the older constructor is used, with 4 streams on the music stream. Newer
        // devices get 8 streams tagged as game audio.
        if (Build.VERSION.SDK_INT < 21) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        } else {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            builder.setMaxStreams(8);
            soundPool = builder.build();
        }
        // Each load returns the id that later play calls need.
        soundSmallBoom = soundPool.load(app, R.raw.smboom, 1);
        soundMediumBoom = soundPool.load(app, R.raw.mdboom, 1);
        soundLargeBoom = soundPool.load(app, R.raw.lgboom, 1);
        soundPlaneHit = soundPool.load(app, R.raw.planehit, 1);
        soundMissileLaunch = soundPool.load(app, R.raw.missilelaunch, 1);
        soundShot = soundPool.load(app, R.raw.shot, 1);
        soundAtomic = soundPool.load(app, R.raw.atomic, 1);
        soundBeep = soundPool.load(app, R.raw.beep, 1);
        soundMissileHit = soundPool.load(app, R.raw.missilehit, 1);
        soundTankHit = soundPool.load(app, R.raw.tankhit, 1);
        soundEmptySiteHit = soundPool.load(app, R.raw.emptysitehit, 1);
        soundHouseFall = soundPool.load(app, R.raw.housefall, 1);
        soundButton = soundPool.load(app, R.raw.button, 1);
        soundWoodCrack = soundPool.load(app, R.raw.woodcrack, 1);
        soundGau8 = soundPool.load(app, R.raw.gau8, 1);
        soundRocket = soundPool.load(app, R.raw.rocket, 1);
        soundClusterBurst = soundPool.load(app, R.raw.clusterburst, 1);
        dropBombButton = ContextCompat.getDrawable(app, R.drawable.dropbombbutton);
        dropNukeButton = ContextCompat.getDrawable(app, R.drawable.dropnukebutton);
        gau8Button = ContextCompat.getDrawable(app, R.drawable.gau8button);
        rocketButton = ContextCompat.getDrawable(app, R.drawable.rocketbutton);
        bombIcon = ContextCompat.getDrawable(app, R.drawable.bombicon);
        nukeIcon = ContextCompat.getDrawable(app, R.drawable.nukeicon);
        gau8Icon = ContextCompat.getDrawable(app, R.drawable.gau8icon);
        rocketIcon = ContextCompat.getDrawable(app, R.drawable.rocketicon);
        scoreIcon = ContextCompat.getDrawable(app, R.drawable.scoreicon);
        migWarning = ContextCompat.getDrawable(app, R.drawable.migwarning);
        newGameButton = ContextCompat.getDrawable(app, R.drawable.newgamebutton);
        exitGameButton = ContextCompat.getDrawable(app, R.drawable.exitgamebutton);
        endGameButton = ContextCompat.getDrawable(app, R.drawable.endgamebutton);
        buyGameButton = ContextCompat.getDrawable(app, R.drawable.buygamebutton);
        resumeGameButton = ContextCompat.getDrawable(app, R.drawable.resumegamebutton);
        joystickButton = ContextCompat.getDrawable(app, R.drawable.joystickbutton);
        soundOnButton = ContextCompat.getDrawable(app, R.drawable.soundonbutton);
        soundOffButton = ContextCompat.getDrawable(app, R.drawable.soundoffbutton);
        settingsButton = ContextCompat.getDrawable(app, R.drawable.settingsbutton);
        joystick = ContextCompat.getDrawable(app, R.drawable.joystick);
        continueButton = ContextCompat.getDrawable(app, R.drawable.continuebutton);
        modeSelectStandard = ContextCompat.getDrawable(app, R.drawable.modeselectbuttonstandard);
        modeSelectA10 = ContextCompat.getDrawable(app, R.drawable.modeselectbuttona10);
        splashFullButton = ContextCompat.getDrawable(app, R.drawable.splashfullbutton);
        splashMainButton = ContextCompat.getDrawable(app, R.drawable.splashmainbutton);
        // Kind 2 is the plain bomb. Replacing a kind's slot with new Drawable[n] gives it n
        // animation frames, and animateSprites wraps at that length.
        spriteFrames[2][0] = ContextCompat.getDrawable(app, R.drawable.ironbomb);
        spriteFrames[1] = new Drawable[2];
        spriteFrames[1][0] = ContextCompat.getDrawable(app, R.drawable.plane);
        spriteFrames[1][1] = ContextCompat.getDrawable(app, R.drawable.plane2);
        spriteFrames[0] = new Drawable[2];
        spriteFrames[0][0] = ContextCompat.getDrawable(app, R.drawable.tank1);
        spriteFrames[0][1] = ContextCompat.getDrawable(app, R.drawable.tank2);
        spriteFrames[3] = new Drawable[3];
        spriteFrames[3][0] = ContextCompat.getDrawable(app, R.drawable.blast1);
        spriteFrames[3][1] = ContextCompat.getDrawable(app, R.drawable.blast2);
        spriteFrames[3][2] = ContextCompat.getDrawable(app, R.drawable.blast3);
        spriteFrames[5] = new Drawable[2];
        spriteFrames[5][0] = ContextCompat.getDrawable(app, R.drawable.bullet1);
        spriteFrames[5][1] = ContextCompat.getDrawable(app, R.drawable.bullet2);
        spriteFrames[4][0] = ContextCompat.getDrawable(app, R.drawable.smoke);
        spriteFrames[6] = new Drawable[2];
        spriteFrames[6][0] = ContextCompat.getDrawable(app, R.drawable.zsu57);
        spriteFrames[6][1] = ContextCompat.getDrawable(app, R.drawable.zsu572);
        spriteFrames[7] = new Drawable[2];
        spriteFrames[7][0] = ContextCompat.getDrawable(app, R.drawable.building);
        spriteFrames[7][1] = ContextCompat.getDrawable(app, R.drawable.building2);
        bonusBomb = ContextCompat.getDrawable(app, R.drawable.bonusbomb);
        bonusNuke = ContextCompat.getDrawable(app, R.drawable.bonusnuke);
        bonusGau8 = ContextCompat.getDrawable(app, R.drawable.bonusgau8);
        bonusRocket = ContextCompat.getDrawable(app, R.drawable.bonusrocket);
        // Pickup kinds 8 and 9 start with the bomb and nuke bonus images. resetGame swaps in the
        // gun and rocket images for the gun mode.
        spriteFrames[8][0] = bonusBomb;
        spriteFrames[9][0] = bonusNuke;
        spriteFrames[10][0] = ContextCompat.getDrawable(app, R.drawable.mig1);
        spriteFrames[13][0] = ContextCompat.getDrawable(app, R.drawable.samsite);
        spriteFrames[12] = new Drawable[2];
        // Kind 12, the missile resting on its launcher, has two identical frames, so animating it
        // changes nothing visible.
        spriteFrames[12][0] = ContextCompat.getDrawable(app, R.drawable.sam);
        spriteFrames[12][1] = ContextCompat.getDrawable(app, R.drawable.sam);
        spriteFrames[11] = new Drawable[2];
        spriteFrames[11][0] = ContextCompat.getDrawable(app, R.drawable.sam1);
        spriteFrames[11][1] = ContextCompat.getDrawable(app, R.drawable.sam2);
        spriteFrames[14] = new Drawable[4];
        spriteFrames[14][0] = ContextCompat.getDrawable(app, R.drawable.bigblast1);
        spriteFrames[14][1] = ContextCompat.getDrawable(app, R.drawable.bigblast2);
        spriteFrames[14][2] = ContextCompat.getDrawable(app, R.drawable.bigblast3);
        spriteFrames[14][3] = ContextCompat.getDrawable(app, R.drawable.bigblast4);
        spriteFrames[15][0] = ContextCompat.getDrawable(app, R.drawable.bonusblast);
        spriteFrames[16] = new Drawable[3];
        spriteFrames[16][0] = ContextCompat.getDrawable(app, R.drawable.deadtank1);
        spriteFrames[16][1] = ContextCompat.getDrawable(app, R.drawable.deadtank2);
        spriteFrames[16][2] = ContextCompat.getDrawable(app, R.drawable.deadtank3);
        spriteFrames[17][0] = ContextCompat.getDrawable(app, R.drawable.nukebomb);
        spriteFrames[18] = new Drawable[3];
        spriteFrames[18][0] = ContextCompat.getDrawable(app, R.drawable.fire1);
        spriteFrames[18][1] = ContextCompat.getDrawable(app, R.drawable.fire2);
        spriteFrames[18][2] = ContextCompat.getDrawable(app, R.drawable.fire3);
        spriteFrames[19][0] = ContextCompat.getDrawable(app, R.drawable.blacksmoke);
        spriteFrames[20] = new Drawable[4];
        spriteFrames[20][0] = ContextCompat.getDrawable(app, R.drawable.airblast1);
        spriteFrames[20][1] = ContextCompat.getDrawable(app, R.drawable.airblast2);
        spriteFrames[20][2] = ContextCompat.getDrawable(app, R.drawable.airblast3);
        spriteFrames[20][3] = ContextCompat.getDrawable(app, R.drawable.airblast4);
        spriteFrames[21][0] = ContextCompat.getDrawable(app, R.drawable.truck);
        spriteFrames[22][0] = ContextCompat.getDrawable(app, R.drawable.jeep);
        spriteFrames[23][0] = ContextCompat.getDrawable(app, R.drawable.zsu57veteran);
        spriteFrames[24][0] = ContextCompat.getDrawable(app, R.drawable.grass);
        spriteFrames[26][0] = ContextCompat.getDrawable(app, R.drawable.nukestem);
        spriteFrames[25] = new Drawable[4];
        spriteFrames[25][0] = ContextCompat.getDrawable(app, R.drawable.nuketop1);
        spriteFrames[25][1] = ContextCompat.getDrawable(app, R.drawable.nuketop2);
        spriteFrames[25][2] = ContextCompat.getDrawable(app, R.drawable.nuketop3);
        spriteFrames[25][3] = ContextCompat.getDrawable(app, R.drawable.nuketop4);
        spriteFrames[27][0] = ContextCompat.getDrawable(app, R.drawable.flash);
        spriteFrames[28] = new Drawable[2];
        spriteFrames[28][0] = ContextCompat.getDrawable(app, R.drawable.bunker1);
        spriteFrames[28][1] = ContextCompat.getDrawable(app, R.drawable.bunker2);
        spriteFrames[29][0] = ContextCompat.getDrawable(app, R.drawable.tree);
        spriteFrames[30][0] = ContextCompat.getDrawable(app, R.drawable.tree2);
        spriteFrames[31][0] = ContextCompat.getDrawable(app, R.drawable.tree3);
        spriteFrames[32] = new Drawable[2];
        spriteFrames[32][0] = ContextCompat.getDrawable(app, R.drawable.warthog1);
        spriteFrames[32][1] = ContextCompat.getDrawable(app, R.drawable.warthog2);
        spriteFrames[34] = new Drawable[2];
        spriteFrames[34][0] = ContextCompat.getDrawable(app, R.drawable.warthogdiving1);
        spriteFrames[34][1] = ContextCompat.getDrawable(app, R.drawable.warthogdiving2);
        spriteFrames[33] = new Drawable[6];
        spriteFrames[33][0] = ContextCompat.getDrawable(app, R.drawable.rocket1);
        spriteFrames[33][1] = ContextCompat.getDrawable(app, R.drawable.rocket2);
        spriteFrames[33][2] = ContextCompat.getDrawable(app, R.drawable.rocket3);
        spriteFrames[33][3] = ContextCompat.getDrawable(app, R.drawable.rocket4);
        spriteFrames[33][4] = ContextCompat.getDrawable(app, R.drawable.rocket5);
        spriteFrames[33][5] = ContextCompat.getDrawable(app, R.drawable.rocket6);
        spriteFrames[39][0] = ContextCompat.getDrawable(app, R.drawable.bomblet);
        spriteFrames[35][0] = ContextCompat.getDrawable(app, R.drawable.bonuscluster);
        spriteFrames[36][0] = ContextCompat.getDrawable(app, R.drawable.bombupperfragment);
        spriteFrames[37][0] = ContextCompat.getDrawable(app, R.drawable.bomblowerfragment);
        spriteFrames[38][0] = ContextCompat.getDrawable(app, R.drawable.clusterbomb);
        // Raw bitmaps. initScreenLayout scales them to the view once its size is known.
        skyBitmap = BitmapFactory.decodeResource(resources, R.drawable.sky);
        instructionsBitmap = BitmapFactory.decodeResource(resources, R.drawable.instructions);
        gameOverBitmap = BitmapFactory.decodeResource(resources, R.drawable.gameover);
        screenshotBitmap = BitmapFactory.decodeResource(resources, R.drawable.screenshot);
        // This reads through activity, so setBomber must have been called before the view is
        // built.
        gamesPlayed = activity.getPreferences(Context.MODE_PRIVATE).getInt("gamesplayed", 0);
        scoresLoaded = false;
        // Startup loading runs on its own thread so the constructor returns at once.
        new Thread(new StartupLoader(this)).start();
        // The thread is created unstarted; onResume starts it once the surface exists.
        gameThread = new GameThread(this);
    }

    /**
     * Back and menu keys resume from pause, arm a 0.4 s delayed pause while playing, or save and
     * close the layout editor. Other screens ignore them.
     */
    private void handleBackKey() {
        if (state == 2) {
            resumeGame();
        } else if (state == 4) {
            // The delay is armed only when none is running, so a second press within 0.4 s does
            // not restart it. updateFrame pauses the game when the delay ends.
            if (pauseTimer <= 0.0) {
                pauseTimer = 0.4F;
            }
        } else if (state == 7) {
            saveJoystickSettings();
        }
    }

    /**
     * Recomputes both coordinate systems, the paints, sprite sizes and saved control layout from
     * the view size and zoom. Example at 1280x720 and zoom 0: baseScale = min(2.2496, 2.25) =
     * 2.2496, gameHeight 320, scale 2.25, gameWidth = ceil(1280 / 2.25) = 569, scaleRatio about
     * 1.0002, columnWidth 189, and the default joystick at (484, 235).
     */
    private void initScreenLayout() {
        baseScale = (float) Math.min(viewWidth / 569.0, viewHeight / 320.0);
        // Zoom changes how many game units fit vertically. Example with zoom -1 on a 1280x720
        // view: scale = 720 / 448 ≈ 1.607 and gameWidth = ceil(1280 / 1.607) = 797, so more
        // terrain is visible.
        if (zoomLevel == -1) {
            gameHeight = 448;
        } else if (zoomLevel == 1) {
            gameHeight = 256;
        } else {
            gameHeight = 320;
        }
        scale = (float) viewHeight / gameHeight;
        // Scales within 3 percent of 1 snap to exactly 1. For example, a 325-pixel-high view at
        // zoom 0 gives 1.0156 and is drawn at 1.
        if (scale < 1.03 && scale > 0.97) {
            scale = 1.0F;
        }
        inverseScale = 1.0F / scale;
        // Width follows the screen's aspect ratio, so the terrain spans the full view width;
        // rounding up keeps the right edge covered.
        gameWidth = (int) Math.ceil(viewWidth * inverseScale);
        scaleRatio = scale / baseScale;
        // World size in base units; the HUD and the menu grid are laid out against it.
        worldWidth = gameWidth * scaleRatio;
        worldHeight = gameHeight * scaleRatio;
        groundOffset = 45;
        columnWidth = (int) (worldWidth / 3.0);
        defaultJoyX = (int) worldWidth - 160 + 75;
        defaultJoyY = (int) worldHeight - 10 - 75;
        Paint bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setARGB(255, 0, 0, 255);
        hintPaint = new Paint();
        hintPaint.setAntiAlias(true);
        hintPaint.setARGB(180, 255, 255, 255);
        Paint whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setARGB(255, 255, 255, 255);
        scorePaint = new Paint();
        scorePaint.setAntiAlias(true);
        scorePaint.setARGB(255, 255, 255, 255);
        scorePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
        // Text sizes use baseScale, so HUD and menu text keeps its size relative to the 569 by 320
        // base layout at any zoom.
        scorePaint.setTextSize(18.0F * baseScale);
        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setARGB(255, 255, 255, 255);
        smallTextPaint.setTextSize(13.0F * baseScale);
        fadePaint = new Paint();
        fadePaint.setAntiAlias(true);
        fadePaint.setARGB(255, 255, 255, 255);
        clipPath = new Path();
        tetherPaint = new Paint();
        tetherPaint.setAntiAlias(true);
        tetherPaint.setARGB(255, 255, 0, 100);
        healthBarPaint = new Paint();
        healthBarPaint.setAntiAlias(true);
        healthBarPaint.setARGB(60, 0, 174, 0);
        damageBarPaint = new Paint();
        damageBarPaint.setAntiAlias(true);
        damageBarPaint.setARGB(60, 160, 0, 0);
        terrainPaint = new Paint();
        terrainPaint.setAntiAlias(true);
        terrainPaint.setARGB(255, 25, 191, 45);
        terrainPaint.setStrokeWidth(1.0F);
        terrainPaint.setStrokeCap(Paint.Cap.ROUND);
        aimPaint = new Paint();
        aimPaint.setAntiAlias(true);
        aimPaint.setARGB(255, 255, 255, 128);
        aimPaint.setStyle(Paint.Style.STROKE);
        aimPaint.setStrokeWidth(1.5F);
        // Dash lengths scale with baseScale, so the range circles look the same on any screen.
        aimPaint.setPathEffect(new DashPathEffect(new float[]{5.0F * baseScale, 20.0F * baseScale}, 1.0F));
        bannerPaint = new Paint();
        bannerPaint.setAntiAlias(true);
        bannerPaint.setARGB(255, 255, 255, 0);
        bannerPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
        bannerPaint.setTextSize(18.0F * baseScale);
        if (zoomLevel == 1) {
            bannerPaint.setTextSize(24.0F * baseScale);
        }
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setARGB(255, 0, 0, 0);
        titlePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
        titlePaint.setTextSize(22.0F * baseScale);
        leftTextPaint = new Paint();
        leftTextPaint.setAntiAlias(true);
        leftTextPaint.setARGB(255, 0, 0, 0);
        leftTextPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
        leftTextPaint.setTextSize(16.0F * baseScale);
        statusPaint = new Paint();
        statusPaint.setAntiAlias(true);
        statusPaint.setARGB(255, 0, 0, 0);
        statusPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
        // Menu-cell labels use scale, so unlike the other text they grow with zoom.
        statusPaint.setTextSize(28.0F * scale);
        overlayPaint = new Paint();
        overlayPaint.setARGB(100, 255, 255, 255);
        frameStrokePaint = new Paint();
        frameStrokePaint.setAntiAlias(true);
        frameStrokePaint.setARGB(255, 71, 38, 0);
        frameStrokePaint.setStrokeWidth(4.0F * scale);
        // This needs the new scale, so it runs after scale is set.
        computeSpriteSizes();
        // A layout saved by the control editor replaces the defaults. The joystick falls back to
        // the defaults computed above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        bombButtonHeight = prefs.getInt("customBOMBBUTTONHEIGHT", 60);
        nukeButtonHeight = prefs.getInt("customNUKEBUTTONHEIGHT", 60);
        bombButtonWidth = prefs.getInt("customBOMBBUTTONWIDTH", 50);
        nukeButtonWidth = prefs.getInt("customNUKEBUTTONWIDTH", 50);
        bombButtonX = prefs.getInt("customBOMBBUTTONX", 7);
        bombButtonY = prefs.getInt("customBOMBBUTTONY", 67);
        nukeButtonX = prefs.getInt("customNUKEBUTTONX", 7);
        nukeButtonY = prefs.getInt("customNUKEBUTTONY", 207);
        joystickRadius = prefs.getInt("customJOYSTICKHALFWIDTH", 75);
        joystickX = prefs.getInt("customjoystickx", defaultJoyX);
        joystickY = prefs.getInt("customjoysticky", defaultJoyY);
        // Backgrounds are stretched to the exact view size.
        skyBitmap = Bitmap.createScaledBitmap(skyBitmap, viewWidth, viewHeight, true);
        instructionsBitmap = Bitmap.createScaledBitmap(instructionsBitmap, viewWidth, viewHeight, true);
        gameOverBitmap = Bitmap.createScaledBitmap(gameOverBitmap, viewWidth, viewHeight, true);
        screenshotBitmap = Bitmap.createScaledBitmap(screenshotBitmap, viewWidth, viewHeight, true);
    }

    /**
     * Leaves pause only. Pushing nextTickTime 100 ms ahead under the lock makes updateFrame skip
     * the wall time that passed while paused, instead of advancing by one large step.
     */
    final void resumeGame() {
        if (state == 2) {
            synchronized (holder) {
                nextTickTime = System.currentTimeMillis() + 100L;
            }
            setGameState(4);
        }
    }

    /**
     * Posts the general update request (arg1 1) to the UI handler.
     */
    private static void sendUpdateMessage() {
        Message message = uiHandler.obtainMessage();
        message.arg1 = 1;
        uiHandler.sendMessage(message);
    }

    /**
     * Terrain height at x by linear interpolation between the two neighbouring points. x left of 0
     * uses the first segment, and x past the last point extends the last segment. Example with
     * columnStep 11.61: x = 100 gives segment 8, and the height is terrain[8].y plus (100 -
     * terrain[8].x) times the slope to terrain[9].
     */
    private double groundHeight(double x) {
        int segment = (int) Math.floor(x / columnStep);
        if (segment < 0) {
            segment = 0;
        }
        if (segment >= terrain.length - 1) {
            segment = terrain.length - 2;
        }
        double rise = terrain[segment + 1].y - terrain[segment].y;
        double base = terrain[segment].y;
        double slope = rise / columnStep;
        return (x - terrain[segment].x) * slope + base;
    }

    /**
     * Straight-line distance in game units. The variants below measure the same thing between
     * sprite centres and terrain points.
     */
    private static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    private static double distanceToPoint(TerrainPoint point, double x, double y) {
        return Math.sqrt((x - point.x) * (x - point.x) + (y - point.y) * (y - point.y));
    }

    private static double distanceToSprite(SpriteBase sprite, double x, double y) {
        return Math.sqrt((sprite.posX - x) * (sprite.posX - x) + (sprite.posY - y) * (sprite.posY - y));
    }

    private static double distanceSpriteToPoint(SpriteBase sprite, TerrainPoint point) {
        return Math.sqrt((sprite.posX - point.x) * (sprite.posX - point.x)
                + (sprite.posY - point.y) * (sprite.posY - point.y));
    }

    private static double distanceBetweenSprites(SpriteBase first, SpriteBase second) {
        return Math.sqrt((first.posX - second.posX) * (first.posX - second.posX)
                + (first.posY - second.posY) * (first.posY - second.posY));
    }

    /**
     * Starts a burning-wreck sprite on the source. Its x is random within the source's width, and
     * its y is at the bottom of the source's drawn image. The first smoke comes after 0.5 s, and
     * its size is random: 0.5 to 1.5 times the fire image width and 0.5 to 1 times its height.
     * Returns the pool slot, which may be a recycled live fire.
     */
    private int spawnFire(SpriteBase source, double lifetime) {
        int index = findFreeSprite(fires);
        fires[index].posX = source.posX + (Math.random() - 0.5) * spriteWidths[source.kind];
        fires[index].posY = source.posY + source.offsetY - spriteHeights[source.kind] / 2;
        fires[index].smokeTimer = 0.5;
        fires[index].timeLeft = lifetime;
        fires[index].width = (int) ((Math.random() + 0.5) * spriteWidths[18]);
        fires[index].height = (int) ((Math.random() * 0.5 + 0.5) * spriteHeights[18]);
        return index;
    }

    /**
     * Claims a slot and sets only its position. The caller sets everything else, because a reused
     * slot keeps its old fields.
     */
    private static int spawnSprite(SpriteBase[] sprites, double x, double y) {
        int index = findFreeSprite(sprites);
        sprites[index].posX = x;
        sprites[index].posY = y;
        return index;
    }

    /**
     * Last name entered for the score table, or 'Pilot' if none was saved.
     */
    static String getLastName() {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("lastname", "Pilot");
    }

    // Returns the label of a control-layout menu cell; when apply is set, performs its action
    private String menuLabel(int row, int column, boolean apply) {
        // Only column 1 of the layout menu has entries, in rows 1 to 4 counted from the top. Row 0
        // stays empty because the instruction line is drawn there. With apply false only the label
        // is returned, so drawing can call this without side effects.
        String label;
        if (column == 1) {
            switch (row) {
                case 0:
                    label = "";
                    break;
                case 1:
                    if (apply) {
                        if (selectedControl == 0) {
                            // Growing adds 5 percent plus one unit, so even small sizes change,
                            // and the height follows the width at a 60:50 ratio. Example: width 50
                            // becomes 53 and height 63.
                            bombButtonWidth = (int) (bombButtonWidth * 1.05 + 1.0);
                            bombButtonHeight = (int) (bombButtonWidth * 60.0 / 50.0);
                        } else if (selectedControl == 1) {
                            nukeButtonWidth = (int) (nukeButtonWidth * 1.05 + 1.0);
                            nukeButtonHeight = (int) (nukeButtonWidth * 60.0 / 50.0);
                        } else if (selectedControl == 2) {
                            joystickRadius = (int) (joystickRadius * 1.05 + 1.0);
                        }
                    }
                    label = "size ++ ";
                    break;
                case 2:
                    if (apply) {
                        if (selectedControl == 0) {
                            // Shrinking divides by 1.05 and stops at a width of 12 (joystick
                            // radius 7). Example: width 50 becomes 47 and height 56.
                            bombButtonWidth = (int) (bombButtonWidth / 1.05);
                            if (bombButtonWidth < 12.5) {
                                bombButtonWidth = 12;
                            }
                            bombButtonHeight = (int) (bombButtonWidth * 60.0 / 50.0);
                        } else if (selectedControl == 1) {
                            nukeButtonWidth = (int) (nukeButtonWidth / 1.05);
                            if (nukeButtonWidth < 12.5) {
                                nukeButtonWidth = 12;
                            }
                            nukeButtonHeight = (int) (nukeButtonWidth * 60.0 / 50.0);
                        } else if (selectedControl == 2) {
                            joystickRadius = (int) (joystickRadius / 1.05);
                            if (joystickRadius < 7.5) {
                                joystickRadius = 7;
                            }
                        }
                    }
                    label = "size --  ";
                    break;
                case 3:
                    // Puts every control back at the constructor defaults, and the joystick at the
                    // default computed for this screen.
                    if (apply) {
                        bombButtonWidth = 50;
                        bombButtonHeight = 60;
                        nukeButtonWidth = 50;
                        nukeButtonHeight = 60;
                        bombButtonX = 7;
                        bombButtonY = 67;
                        nukeButtonX = 7;
                        nukeButtonY = 207;
                        joystickRadius = 75;
                        joystickX = defaultJoyX;
                        joystickY = defaultJoyY;
                    }
                    label = "Reset All";
                    break;
                case 4:
                    if (apply) {
                        // Saves the layout and returns to the screen the editor was opened from.
                        saveJoystickSettings();
                    }
                    label = "Done";
                    break;
                default:
                    label = "";
                    break;
            }
        } else {
            label = "";
        }
        return label;
    }

    // size: -1 air burst, 0-2 bomb blast levels, 3 nuke, 4 small impact without damage
    private Blast detonate(double x, double y, int size) {
        // Takes a blast slot, recycling slot 0 when all 15 are in use, and sets the blast's look
        // by size. The damage pass below uses radius, which stays -1 for sizes -1 and 4, so those
        // sizes hurt nothing.
        Blast blast = blasts[findFreeSprite(blasts)];
        blast.angle = 0.0;
        double radius = 0.0;
        // Size 0 is a small blast 5 units below the point, lasting 0.3 s, with a crater of radius
        // 18.9 just below it and a damage radius of 27.
        if (size == 0) {
            blast.kind = 3;
            blast.posY = y - 5.0;
            blast.width = spriteWidths[3];
            blast.height = spriteHeights[3];
            blast.timeLeft = 0.3F;
            craterTerrain(x, y + 4.0, 18.899999678134918);
            playSoundNow(soundSmallBoom);
            radius = 27.0;
        }
        // For sizes 1 and 2, only the sound and the radius (37 or 50) are picked here; their
        // sprite and crater are set further down.
        if (size == 1) {
            playSound(soundMediumBoom, 0.4F);
            radius = 37.0;
        }
        if (size == 2) {
            playSoundNow(soundLargeBoom);
            radius = 50.0;
        }
        // A nuke starts a mushroom cloud 50 units above the point, the screen flash and slow
        // motion, and a double-size flash sprite for 0.5 s. It also cuts a crater of radius 115
        // centred 66 units below, and has a damage radius of 230.
        if (size == 3) {
            // The nukeTops entry and the nukeStems entry at the same index are animated
            // together in drawFrame. Both arrays hold 5, so the slot found in one is valid in the
            // other.
            int index = spawnSprite(nukeTops, x, 50.0 + y);
            nukeTops[index].age = 0.0;
            nukeTops[index].soundPlayed = false;
            nukeStems[index].alive = true;
            nukeStems[index].posX = x;
            nukeStems[index].age = 0.0;
            flashActive = true;
            flashTimer = 0.0;
            blast.posY = y;
            blast.kind = 27;
            blast.width = spriteWidths[27] * 2;
            blast.height = spriteHeights[27] * 2;
            blast.timeLeft = 0.5;
            craterTerrain(x, y + 66.0, 115.0);
            radius = 230.0;
        }
        // An air burst makes no crater and does no damage: only a short 0.15 s sprite and a smoke
        // puff. It is used for aircraft and missiles destroyed in the air.
        if (size == -1) {
            radius = -1.0;
            blast.kind = 20;
            blast.width = spriteWidths[20];
            blast.height = spriteHeights[20];
            blast.timeLeft = 0.15F;
            blast.posY = y;
            spawnSmoke(x, y, 4);
        } else if (size == 4) {
            radius = -1.0;
            blast.kind = 3;
            blast.posY = y;
            blast.width = spriteWidths[3];
            blast.height = spriteHeights[3];
            blast.timeLeft = 0.3F;
        }
        // The blast image is sized to the radius (50 units for size 2) and centred a quarter of
        // its height, minus 4, above the point. The crater radius is 0.7 times the damage radius,
        // which is 35 for size 2.
        if (size == 2 || size == 1) {
            blast.kind = 14;
            blast.width = (int) radius;
            blast.height = (int) radius;
            blast.posY = blast.height / 4 + y - 4.0;
            blast.timeLeft = 0.3F;
            craterTerrain(x, y + 15.0, radius * 0.7F);
        }
        if (size == 2) {
            spawnSmoke(x, y + 3.0, 19);
        }
        blast.duration = blast.timeLeft;
        blast.posX = x;
        if (blast.posY < 0.0) {
            blast.posY = 0.0;
        }
        blast.frame = 0;
        // Frame timing always divides by the three frames of kind 3; for example, 0.3 s gives 102
        // ms per frame. drawFrame uses the same rule.
        blast.nextFrameTime = frameTime + (int) (blast.duration * 1000.0 / spriteFrames[3].length + 2.0);
        // Fires inside the radius drop to the new ground level so they do not float over the
        // crater.
        for (ShockwaveSprite fire : fires) {
            if (fire.alive && distanceToSprite(fire, x, y) < radius) {
                fire.posY = groundHeight(fire.posX);
            }
        }
        if (radius > 0.0) {
            boolean soundPlayed = false;
            // Vehicles in range are set on the crater floor, and those not already dying are
            // destroyed. Each kill scores a point, counts as a hit and lowers tanksToSpawn. A nuke
            // leaves a column of six black smoke puffs over each kill. Other sizes play at most
            // one hit sound per detonation, because soundPlayed is shared by all three target
            // loops.
            for (Tank tank : tanks) {
                if (tank.alive && distanceToSprite(tank, x, y) < radius) {
                    tank.posY = groundHeight(tank.posX);
                    if (tank.deathTimer <= 0.0) {
                        tank.destroy();
                        spawnFire(tank, 1.5);
                        spawnFire(tank, 1.5);
                        tanksToSpawn--;
                        score++;
                        waveHits++;
                        if (size == 3) {
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 0.75F, 19);
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 2 * 0.75F, 19);
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 3 * 0.75F, 19);
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 4 * 0.75F, 19);
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 5 * 0.75F, 19);
                            spawnSmoke(tank.posX, tank.posY + spriteHeights[19] * 6 * 0.75F, 19);
                        } else if (!soundPlayed) {
                            playSound(soundTankHit, 0.6F);
                            soundPlayed = true;
                        }
                    }
                }
            }
            // Every building is set back on the ground, whether live or not. A nuke destroys any
            // building within 172.5 units. Smaller blasts need a distance under half a building
            // width plus a quarter of the radius, which adds 6.75 for size 0. A destroyed building
            // scores a point, drops a pickup and burns for 3 s.
            for (BombSprite building : buildings) {
                building.posY = groundHeight(building.posX);
                if (building.alive && (size != 3 && distanceToSprite(building, x, y) < spriteWidths[7] / 2 + radius / 4.0
                        || size == 3 && distanceToSprite(building, x, y) < 0.75 * radius)) {
                    building.alive = false;
                    score++;
                    waveHits++;
                    spawnPickup(building);
                    spawnFire(building, 3.0);
                    if (size != 3 && !soundPlayed) {
                        playSound(soundHouseFall, 0.2F);
                        soundPlayed = true;
                    }
                }
            }
            // SAM sites use the same reach rule with the site width. A site whose missile still
            // sits on its rail also blows that missile up in the air, burns longer, and drops a
            // pickup one time in ten. A site whose missile is already flying leaves that missile
            // unguided.
            for (SamLauncher site : samLaunchers) {
                site.posY = groundHeight(site.posX);
                if (site.missile.kind == 12) {
                    site.missile.posY = site.posY + 7.0;
                }
                if (site.alive && (size != 3 && distanceToSprite(site, x, y) < spriteWidths[13] / 2 + radius / 4.0
                        || size == 3 && distanceToSprite(site, x, y) < 0.75 * radius)) {
                    site.alive = false;
                    spawnFire(site, 1.0);
                    score++;
                    waveHits++;
                    if (site.missile.kind == 12) {
                        explodeSprite(site.missile, -1);
                        spawnFire(site, 1.0);
                        spawnFire(site, 1.0);
                        if (size != 3 && !soundPlayed) {
                            playSound(soundMissileHit, 0.5F);
                            soundPlayed = true;
                        }
                        if (Math.random() < 0.1) {
                            spawnPickup(site);
                        }
                    } else {
                        site.missile.unguided = true;
                        if (size != 3 && !soundPlayed) {
                            playSoundNow(soundEmptySiteHit);
                            soundPlayed = true;
                        }
                    }
                }
            }
            // Trees fall within three quarters of the radius, or when the crater has cut the
            // ground below them, since a tree's height is not updated before this test.
            for (Tree tree : trees) {
                if (tree.alive && (distanceToSprite(tree, x, y) < 0.75 * radius || tree.posY > groundHeight(tree.posX))) {
                    tree.alive = false;
                }
            }
        }
        // Re-grounds everything after the crater changed the terrain.
        settleOnGround();
        return blast;
    }

    // Levels the terrain points between two x positions to their average height
    private void flattenTerrain(double fromX, double toX) {
        // Point indexes covering the range are the floor of the left edge and the ceiling of the
        // right, clamped to the array. Example with spacing 11.6: the span 200 to 230 gives points
        // 17 to 20, and those four points are set to their mean.
        columnStep = (double) gameWidth / (terrain.length - 1);
        int first = (int) Math.floor(fromX / columnStep);
        if (first < 0) {
            first = 0;
        }
        int last = (int) Math.ceil(toX / columnStep);
        if (last > terrain.length - 1) {
            last = terrain.length - 1;
        }
        // A range that rounds to a single point leaves the ground unchanged.
        if (first != last) {
            double total = 0.0;
            for (int i = first; i <= last; i++) {
                total += terrain[i].y;
            }
            double average = total / (last - first + 1);
            for (; first <= last; first++) {
                terrain[first].y = average;
            }
        }
    }

    /**
     * Lowers points within radius of (x, y) by 0.7 times how far inside the radius they are,
     * clamped at 0; for example, a point 5 units from the centre of an 18.9-radius crater drops
     * 9.7. Points just outside the radius, within one spacing horizontally and above y, drop by
     * 0.3 of the radius, so a blast below a steep wall still cuts the wall down. relaxTerrain then
     * limits the slope changes.
     */
    private void craterTerrain(double x, double y, double radius) {
        for (TerrainPoint point : terrain) {
            double dist = distanceToPoint(point, x, y);
            if (dist < radius) {
                point.y -= (radius - dist) * 0.7;
                if (point.y < 0.0) {
                    point.y = 0.0;
                }
            } else if (Math.abs(point.x - x) <= columnStep && point.y > y) {
                point.y -= 0.3 * radius;
            }
        }
        relaxTerrain();
    }

    /**
     * Input for the layout editor. x and y arrive in game units with y up and are turned into base
     * units first. A press either triggers a menu cell or picks the control under the finger;
     * moves shift the picked control by 0.3 of the finger's movement.
     */
    private void handleTouchAt(double x, double y, boolean down) {
        double worldX = scaleRatio * x;
        double worldY = scaleRatio * y;
        if (down) {
            swiping = true;
            swipeStartX = worldX;
            swipeStartY = worldY;
            swipeDx = 0.0;
            swipeDy = 0.0;
            // Rows count down from the top edge and columns across from the left, matching the
            // grid drawn in drawControlSelect. For example, with worldHeight 320, a press at y 250
            // gives row 1, 'size ++'. Only a press outside every labelled cell can change the
            // selection.
            if (menuLabel((int) Math.floor((worldHeight - worldY) / groundOffset), (int) Math.floor(worldX / columnWidth),
                    true).length() == 0) {
                if (isOnBombButton(worldX, worldY)) {
                    selectedControl = 0;
                } else if (isOnNukeButton(worldX, worldY)) {
                    selectedControl = 1;
                } else if (joystickEnabled && worldX > joystickX - joystickRadius && worldX < joystickX + joystickRadius
                        && worldY > joystickY - joystickRadius && worldY < joystickY + joystickRadius) {
                    selectedControl = 2;
                }
            }
        } else if (swiping) {
            // Fractions carry over between events, so slow swipes still move the control once they
            // add up to a whole unit. For example, a 2-unit finger move adds 0.6 and moves nothing
            // yet.
            swipeDx += 0.3F * (worldX - swipeStartX);
            swipeDy += 0.3F * (worldY - swipeStartY);
            swipeStartX = worldX;
            swipeStartY = worldY;
            if (Math.abs(swipeDx) > 1.0 || Math.abs(swipeDy) > 1.0) {
                int dx = (int) swipeDx;
                swipeDx -= dx;
                int dy = (int) swipeDy;
                swipeDy -= dy;
                if (selectedControl == 0) {
                    bombButtonX = dx + bombButtonX;
                    bombButtonY += dy;
                    // Clamped so at least 10 units of the button stay inside the base area
                    // horizontally, and its top edge stays between 10 and worldHeight - 10 plus
                    // its height.
                    bombButtonX = Math.min(Math.max(10 - bombButtonWidth, bombButtonX), (int) worldWidth - 10);
                    bombButtonY = Math.min(Math.max(10, bombButtonY), (int) worldHeight - 10 + bombButtonHeight);
                } else if (selectedControl == 1) {
                    nukeButtonX = dx + nukeButtonX;
                    nukeButtonY += dy;
                    nukeButtonX = Math.min(Math.max(10 - nukeButtonWidth, nukeButtonX), (int) worldWidth - 10);
                    nukeButtonY = Math.min(Math.max(10, nukeButtonY), (int) worldHeight - 10 + nukeButtonHeight);
                } else if (selectedControl == 2) {
                    joystickX = dx + joystickX;
                    joystickY += dy;
                    // The joystick centre may move up to its radius past the edges.
                    joystickX = Math.min(Math.max(10 - joystickRadius, joystickX), (int) worldWidth - 10 + joystickRadius);
                    joystickY = Math.min(Math.max(10 - joystickRadius, joystickY), (int) worldHeight - 10 + joystickRadius);
                }
            }
        }
    }

    /**
     * Plays at the given volume with no loop and at normal rate, only when sound is enabled.
     */
    private void playSound(int soundId, float volume) {
        if (soundEnabled) {
            soundPool.play(soundId, volume, volume, 0, 0, 1.0F);
        }
    }

    /**
     * Draws the control layout screen: terrain and the grass tufts as a backdrop, the current
     * buttons and joystick, a blinking frame round the selected control, and the menu cells.
     */
    private void drawControlSelect(Canvas canvas) {
        canvas.drawBitmap(skyBitmap, 0.0F, 0.0F, null);
        // The ground outline is drawn segment by segment, then the area beneath it is filled by
        // clipping to a path closed along the bottom corners of the view.
        for (int i = 0; i < terrain.length - 1; i++) {
            float pointX = (float) terrain[i].x;
            canvas.drawLine(scale * pointX, (float) (viewHeight - terrain[i].y * scale), (float) (terrain[i + 1].x * scale),
                    (float) (viewHeight - terrain[i + 1].y * scale), terrainPaint);
        }
        terrainPath.reset();
        terrainPath.moveTo((float) terrain[0].x * scale, (float) (viewHeight - terrain[0].y * scale));
        for (int i = 1; i < terrain.length; i++) {
            terrainPath.lineTo((float) terrain[i].x * scale, (float) (viewHeight - terrain[i].y * scale));
        }
        terrainPath.lineTo(viewWidth, viewHeight);
        terrainPath.lineTo(0.0F, viewHeight);
        canvas.save();
        canvas.clipPath(terrainPath);
        canvas.drawPaint(terrainPaint);
        canvas.restore();
        drawSprites(canvas, grassTufts);
        drawText(canvas, "Select a button, then swipe anywhere to move it", (float) worldWidth / 2.0F,
                (float) (worldHeight - 0.7F * groundOffset), titlePaint);
        // the selected control blinks
        if (System.currentTimeMillis() % 500L < 400L) {
            // The highlight extends 15 units past the button on every side; for the joystick it is
            // its full square.
            if (selectedControl == 0) {
                drawBaseRect(canvas, bombButtonX - 15, bombButtonY - bombButtonHeight - 15, bombButtonWidth + 30,
                        bombButtonHeight + 30, hintPaint);
            } else if (selectedControl == 1) {
                drawBaseRect(canvas, nukeButtonX - 15, nukeButtonY - nukeButtonHeight - 15, nukeButtonWidth + 30,
                        nukeButtonHeight + 30, hintPaint);
            } else if (selectedControl == 2) {
                drawBaseRect(canvas, joystickX - joystickRadius, joystickY - joystickRadius, joystickRadius * 2,
                        joystickRadius * 2, hintPaint);
            }
        }
        // Button images follow the game mode, so the layout is edited with the images used in
        // play.
        if (gameMode == 1) {
            drawSpriteSized(canvas, rocketButton, nukeButtonX, nukeButtonY, nukeButtonWidth, nukeButtonHeight);
        } else {
            drawSpriteSized(canvas, dropNukeButton, nukeButtonX, nukeButtonY, nukeButtonWidth, nukeButtonHeight);
        }
        if (gameMode == 1) {
            drawSpriteSized(canvas, gau8Button, bombButtonX, bombButtonY, bombButtonWidth, bombButtonHeight);
        } else {
            drawSpriteSized(canvas, dropBombButton, bombButtonX, bombButtonY, bombButtonWidth, bombButtonHeight);
        }
        if (joystickEnabled) {
            // The joystick image is drawn from its top-left corner, with a line from the centre
            // towards targetAngle. Joystick positions are in base units, so dividing by scaleRatio
            // gives the game units that drawScaledLine expects.
            drawSpriteSized(canvas, joystick, joystickX - joystickRadius, joystickY + joystickRadius, joystickRadius * 2,
                    joystickRadius * 2);
            drawScaledLine(canvas, joystickX / scaleRatio, joystickY / scaleRatio,
                    (float) (joystickX + joystickRadius * Math.cos(targetAngle)) / scaleRatio,
                    (float) (joystickY + joystickRadius * Math.sin(targetAngle)) / scaleRatio, terrainPaint);
        }
        // All 40 grid cells are queried with apply false. Only cells with a label get a
        // translucent box, four border lines and centred text.
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 4; column++) {
                String label = menuLabel(row, column, false);
                if (label.length() != 0) {
                    double left = columnWidth * column;
                    double top = worldHeight - groundOffset * row;
                    double right = (column + 1) * columnWidth - 2;
                    double bottom = worldHeight - ((row + 1) * groundOffset - 2);
                    canvas.drawRect((float) (baseScale * left), (float) (viewHeight - baseScale * top),
                            (float) (baseScale * right), (float) (viewHeight - baseScale * bottom), overlayPaint);
                    canvas.drawLine(baseScale * (float) left, viewHeight - (float) bottom * baseScale,
                            baseScale * (float) left, viewHeight - (float) top * baseScale, frameStrokePaint);
                    canvas.drawLine(baseScale * (float) right, viewHeight - (float) bottom * baseScale,
                            baseScale * (float) right, viewHeight - (float) top * baseScale, frameStrokePaint);
                    canvas.drawLine(baseScale * (float) left, viewHeight - (float) top * baseScale,
                            baseScale * (float) right, viewHeight - (float) top * baseScale, frameStrokePaint);
                    canvas.drawLine(baseScale * (float) left, viewHeight - (float) bottom * baseScale,
                            baseScale * (float) right, viewHeight - (float) bottom * baseScale, frameStrokePaint);
                    drawText(canvas, label, (column + 0.5F) * columnWidth - 1.0F,
                            (float) (worldHeight - (row + 0.7F) * groundOffset), statusPaint);
                }
            }
        }
    }

    /**
     * Draws a line between points given in game units with y up, converted to pixels with scale.
     */
    private void drawScaledLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1 * scale, viewHeight - scale * y1, x2 * scale, viewHeight - scale * y2, paint);
    }

    /**
     * Draws a filled strip 3 game units tall with its bottom edge at bottom; used for health bars.
     */
    private void drawScaledRect(Canvas canvas, float left, float bottom, float width, Paint paint) {
        canvas.drawRect(left * scale, viewHeight - (3.0F + bottom) * scale, scale * (left + width),
                viewHeight - scale * bottom, paint);
    }

    /**
     * Draws a drawable at its intrinsic size times baseScale, with its top-left corner at (x, y)
     * in base units and y measured up from the bottom.
     */
    private void drawSprite(Canvas canvas, Drawable sprite, double x, double y) {
        double top = viewHeight - baseScale * y;
        double left = baseScale * x;
        sprite.setBounds((int) Math.round(left), (int) Math.round(top),
                (int) Math.round(left + sprite.getIntrinsicWidth() * baseScale),
                (int) Math.round(top + sprite.getIntrinsicHeight() * baseScale));
        sprite.draw(canvas);
    }

    /**
     * Same as drawSprite, but with an explicit size in base units.
     */
    private void drawSpriteSized(Canvas canvas, Drawable sprite, double x, double y, int width, int height) {
        double top = viewHeight - baseScale * y;
        double left = baseScale * x;
        sprite.setBounds((int) Math.round(left), (int) Math.round(top), (int) Math.round(left + width * baseScale),
                (int) Math.round(top + height * baseScale));
        sprite.draw(canvas);
    }

    /**
     * Draws text at base-unit coordinates; the paint's alignment decides which part of the text x
     * refers to.
     */
    private void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, baseScale * x, viewHeight - baseScale * y, paint);
    }

    /**
     * Draws active sprites centred on their game position and scaled by scale. A customSize sprite
     * takes its size from width and height instead of its image. offsetY is added as an upward
     * offset of the drawn centre.
     */
    private void drawSprites(Canvas canvas, SpriteBase[] sprites) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive) {
                // Sizes come from the kind's first frame at the current scale, unless the sprite
                // carries its own width and height.
                int width = spriteWidthsScaled[sprite.kind];
                int height = spriteHeightsScaled[sprite.kind];
                float screenY = (float) sprite.posY * scale;
                float screenX = (float) sprite.posX * scale;
                if (sprite.customSize) {
                    width = Math.round(sprite.width * scale);
                    height = Math.round(sprite.height * scale);
                }
                // Only rotated or mirrored sprites need the canvas state saved and restored.
                if (sprite.animated || sprite.looping) {
                    canvas.save();
                }
                if (sprite.animated) {
                    // Sprite angles are anticlockwise with y up, while the canvas rotates
                    // clockwise with y down, hence the sign change.
                    double degrees = -Math.toDegrees(sprite.angle);
                    // keep the sprite upright when it points to the left
                    if (sprite.looping && Math.abs(sprite.angle) > Math.PI / 2) {
                        canvas.scale(1.0F, -1.0F, screenX, viewHeight - screenY);
                        degrees *= -1.0;
                    }
                    canvas.rotate((float) degrees, screenX, viewHeight - screenY);
                } else if (sprite.looping && sprite.velocityX < 0.0) {
                    canvas.scale(-1.0F, 1.0F, screenX, viewHeight - screenY);
                }
                // Bounds are centred on the position raised by offsetY. The frame index is applied
                // to the kind's own frame array, so it must be below that array's length.
                int top = viewHeight - (int) (screenY + sprite.offsetY * scale + height / 2);
                int left = (int) (screenX - width / 2);
                spriteFrames[sprite.kind][sprite.frame].setBounds(left, top, width + left, height + top);
                spriteFrames[sprite.kind][sprite.frame].draw(canvas);
                if (sprite.animated || sprite.looping) {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Shows two banner lines for 4 s and clears the third.
     */
    private void showMessage(String first, String second) {
        message1 = first;
        message2 = second;
        message3 = "";
        messageTimer = 4.0;
    }

    /**
     * Shows three banner lines for 4 s.
     */
    private void showMessage3(String first, String second, String third) {
        message1 = first;
        message2 = second;
        message3 = third;
        messageTimer = 4.0;
    }

    /**
     * Must run before any view is constructed; see the activity field.
     */
    public static void setBomber(Bomber bomber) {
        theview.activity = bomber;
    }

    /**
     * Steers a vehicle towards its current terrain point. slope is the climb angle to that point,
     * whichever side it lies on.
     */
    private void moveTank(Tank tank, boolean steer) {
        double slope = Math.atan2(terrain[tank.segment].y - tank.posY, Math.abs(terrain[tank.segment].x - tank.posX));
        double speed = tank.cruiseSpeed;
        // tanks slow down on steep climbs
        if (slope > Math.PI / 4) {
            // Above 45 degrees of climb, speed scales down linearly but never below 40 percent.
            // For example, 50 degrees gives 0.44 of cruise speed and 60 degrees hits the 0.4
            // floor.
            speed *= Math.max(0.4, 1.0 - slope / (Math.PI / 2));
        }
        // When steering, velocity points straight at the target while the drawn angle eases
        // towards it.
        if (steer) {
            double pointX = terrain[tank.segment].x;
            double heading = Math.atan2(terrain[tank.segment].y - tank.posY, pointX - tank.posX);
            tank.velocityX = Math.cos(heading) * speed;
            tank.velocityY = Math.sin(heading) * speed;
            // Unwraps the heading across ±π so the blend below turns the short way round.
            if (Math.abs(heading - tank.angle) > Math.PI) {
                if (tank.angle < 0.0 && heading > 0.0) {
                    heading -= 2 * Math.PI;
                }
                if (tank.angle > 0.0 && heading < 0.0) {
                    heading += 2 * Math.PI;
                }
            }
            // The blend factor is the fraction of a third of a terrain gap covered this tick, at
            // most 1. Example: a 0.02 s tick at speed 20 with spacing 11.6 gives 0.4 / 3.87 ≈ 0.10
            // of the way per tick.
            double blend = Math.min(frameDelta * tank.cruiseSpeed / (columnStep / 3.0), 1.0);
            tank.angle = heading * blend + tank.angle * (1.0 - blend);
            if (tank.angle < -Math.PI) {
                tank.angle += 2 * Math.PI;
            }
            if (tank.angle > Math.PI) {
                tank.angle -= 2 * Math.PI;
            }
        } else {
            // Without steering, the angle snaps straight to the new direction.
            setVelocityTowards(tank, terrain[tank.segment].x, terrain[tank.segment].y, speed);
        }
    }

    /**
     * Paints one frame for the current state; a null canvas draws nothing. Title, scores, mode
     * select, splash and layout editor each have their own screen, and state 1 draws nothing here.
     * Play and pause share the full game scene, with pause adding its buttons on top.
     */
    static void drawFrame(theview view, Canvas canvas) {
        if (canvas != null) {
            if (view.state != 4 && view.state != 2) {
                if (view.state != 1) {
                    if (view.state == 3) {
                        view.drawScoreScreen(canvas);
                    } else if (view.state == 0) {
                        view.drawTitleScreen(canvas);
                    } else if (view.state == 5) {
                        canvas.drawBitmap(view.instructionsBitmap, 0.0F, 0.0F, null);
                        canvas.drawARGB(180, 0, 0, 0);
                        view.drawSprite(canvas, view.modeSelectStandard, 150.0, 260.0);
                        view.drawSprite(canvas, view.modeSelectA10, 150.0, 166.0);
                    } else if (view.state == 6) {
                        canvas.drawBitmap(view.screenshotBitmap, 0.0F, 0.0F, null);
                        view.drawSprite(canvas, view.splashMainButton, 20.0, 65.0);
                        view.drawSprite(canvas, view.splashFullButton, 320.0, 65.0);
                    } else if (view.state == 7) {
                        view.drawControlSelect(canvas);
                    }
                }
            } else {
                // While paused, frameDelta is zeroed so the timers this method advances (cloud
                // growth and icon blinks) stand still.
                if (view.state == 2) {
                    view.frameDelta = 0.0;
                }
                canvas.drawBitmap(view.skyBitmap, 0.0F, 0.0F, null);
                // A frameTime of 0 while paused keeps animateSprites from advancing frames already
                // timed against the clock. updateFrame reads the value set here.
                if (view.state == 4) {
                    view.frameTime = System.currentTimeMillis();
                } else {
                    view.frameTime = 0L;
                }
                // Tracers are filled polygons clipped from their four corners, fading with their
                // life; 0.6 s of life left gives alpha 76.
                for (Smoke trail : view.smokeTrails) {
                    if (trail.alive) {
                        view.clipPath.reset();
                        view.clipPath.moveTo((float) trail.xs[0] * view.scale, view.viewHeight - (float) trail.ys[0] * view.scale);
                        for (int i = 1; i < trail.xs.length; i++) {
                            view.clipPath.lineTo((float) trail.xs[i] * view.scale,
                                    view.viewHeight - (float) trail.ys[i] * view.scale);
                        }
                        view.fadePaint.setAlpha((int) (trail.life / 2.0 * 255.0));
                        canvas.save();
                        canvas.clipPath(view.clipPath);
                        canvas.drawPaint(view.fadePaint);
                        canvas.restore();
                    }
                }
                // Each nukeTops entry and its nukeStems partner rise 20 units/s and grow
                // for 5 s, with the sound 0.52 s in. The partner's height spans from the ground up
                // to the nukeTops sprite.
                for (int i = 0; i < view.nukeTops.length; i++) {
                    // At age 2 s the cap is 140 by 60 and has risen 40 units, and the stem is 50
                    // wide.
                    if (view.nukeTops[i].alive) {
                        view.nukeTops[i].age += view.frameDelta;
                        if (view.nukeTops[i].age > 5.0) {
                            view.nukeTops[i].alive = false;
                            view.nukeStems[i].alive = false;
                        }
                        if (view.nukeTops[i].age > 0.52 && !view.nukeTops[i].soundPlayed) {
                            view.playSoundNow(view.soundAtomic);
                            view.nukeTops[i].soundPlayed = true;
                        }
                        view.nukeTops[i].posY += 20.0 * view.frameDelta;
                        view.nukeTops[i].width = (int) (100.0 + 20.0 * view.nukeTops[i].age);
                        view.nukeTops[i].height = (int) (40.0 + 10.0 * view.nukeTops[i].age);
                        double ground = view.groundHeight(view.nukeTops[i].posX);
                        view.nukeStems[i].posY = (view.nukeTops[i].posY + ground) / 2.0 - 15.0;
                        view.nukeStems[i].height = (int) (view.nukeTops[i].posY - ground);
                        view.nukeStems[i].width = (int) (40.0 + 5.0 * view.nukeTops[i].age);
                    }
                }
                // Trees and clouds are drawn before the ground fill, so the terrain covers their
                // lower parts.
                view.drawSprites(canvas, view.trees);
                view.drawSprites(canvas, view.nukeStems);
                view.drawSprites(canvas, view.nukeTops);
                for (int i = 0; i < view.terrain.length - 1; i++) {
                    float pointX = (float) view.terrain[i].x;
                    float startX = view.scale * pointX;
                    float startY = view.viewHeight - (float) view.terrain[i].y * view.scale;
                    float nextX = (float) view.terrain[i + 1].x;
                    canvas.drawLine(startX, startY, view.scale * nextX,
                            view.viewHeight - (float) view.terrain[i + 1].y * view.scale, view.terrainPaint);
                }
                view.terrainPath.reset();
                view.terrainPath.moveTo((float) view.terrain[0].x * view.scale,
                        view.viewHeight - (float) view.terrain[0].y * view.scale);
                for (int i = 1; i < view.terrain.length; i++) {
                    view.terrainPath.lineTo((float) view.terrain[i].x * view.scale,
                            view.viewHeight - (float) view.terrain[i].y * view.scale);
                }
                view.terrainPath.lineTo(view.viewWidth, view.viewHeight);
                view.terrainPath.lineTo(0.0F, view.viewHeight);
                canvas.save();
                canvas.clipPath(view.terrainPath);
                canvas.drawPaint(view.terrainPaint);
                canvas.restore();
                // Dashed range circles are drawn only for vehicles reaching beyond 60 units; only
                // ZSU spawns set a non-zero range, and dying vehicles are skipped.
                for (Tank tank : view.tanks) {
                    if (tank.alive && tank.range > 60.0 && tank.deathTimer <= 0.0) {
                        canvas.drawCircle((float) tank.posX * view.scale, (float) (view.viewHeight - tank.posY * view.scale),
                                (float) tank.range * view.scale, view.aimPaint);
                    }
                }
                // MiG circles are centred migOffsetX ahead of the MiG, the same point its firing
                // test uses.
                for (EnemySprite mig : view.migs) {
                    if (mig.alive && !mig.shotDown) {
                        canvas.drawCircle((float) (mig.posX - view.migOffsetX) * view.scale,
                                (float) (view.viewHeight - mig.posY * view.scale), (float) view.migRange * view.scale,
                                view.aimPaint);
                    }
                }
                // Frame periods in ms per pool. Each blast gets its own period derived from its
                // duration.
                view.animateSprites(view.planes, 100);
                view.animateSprites(view.shells, 100);
                view.animateSprites(view.tanks, 150);
                view.animateSprites(view.buildings, 250);
                view.animateSprites(view.nukeTops, 150);
                for (Blast blast : view.blasts) {
                    if (blast.alive) {
                        int frameMillis = (int) (blast.duration * 1000.0 / view.spriteFrames[3].length + 2.0);
                        view.animateSprites(new SpriteBase[]{blast}, frameMillis);
                    }
                }
                view.animateSprites(view.samMissiles, 100);
                view.animateSprites(view.rockets, 100);
                view.animateSprites(view.fires, 200);
                view.animateSprites(view.migSmokes, 160);
                // Draw order sets the layering: structures and pickups, then projectiles, SAMs,
                // MiGs and shells, then the plane and vehicles, grass in front of vehicles, and
                // effects last.
                view.drawSprites(canvas, view.buildings);
                view.drawHealthBars(view.buildings, canvas);
                view.drawSprites(canvas, view.pickups);
                view.drawSprites(canvas, view.bullets);
                view.drawSprites(canvas, view.casingHalves);
                view.drawSprites(canvas, view.rockets);
                view.drawSprites(canvas, view.samLaunchers);
                view.drawHealthBars(view.samLaunchers, canvas);
                view.drawSprites(canvas, view.samMissiles);
                view.drawSprites(canvas, view.migs);
                view.drawSprites(canvas, view.shells);
                // the plane blinks while invulnerable
                if (!view.player.invulnerable || view.frameTime % 200L < 100L) {
                    view.drawSprites(canvas, view.planes);
                }
                view.drawSprites(canvas, view.tanks);
                // Damaged live vehicles get a bar 6 units above their image, green for the hit
                // points left and red for the rest.
                for (Tank tank : view.tanks) {
                    if (tank.alive && tank.hitPoints < tank.maxHitPoints && tank.deathTimer <= 0.0) {
                        float barWidth = view.spriteWidths[tank.kind];
                        float filled = (float) ((double) barWidth * tank.hitPoints / tank.maxHitPoints);
                        float barY = (float) (tank.posY + view.spriteHeights[tank.kind] / 2 + tank.offsetY + 6.0);
                        view.drawScaledRect(canvas, (float) tank.posX - barWidth / 2.0F, barY, filled, view.healthBarPaint);
                        view.drawScaledRect(canvas, (float) tank.posX - barWidth / 2.0F + filled, barY, barWidth - filled,
                                view.damageBarPaint);
                    }
                }
                view.drawSprites(canvas, view.grassTufts);
                view.drawSprites(canvas, view.blasts);
                view.drawSprites(canvas, view.smokePuffs);
                view.drawSprites(canvas, view.fires);
                view.drawSprites(canvas, view.migSmokes);
                // A launched missile stays tethered to its site by a line while both exist.
                for (SamLauncher site : view.samLaunchers) {
                    if (site.alive) {
                        boolean missileAlive = site.missile.alive;
                        if (site.missile.kind != 12 & missileAlive) {
                            view.drawScaledLine(canvas, (float) site.posX, (float) site.posY, (float) site.missile.posX,
                                    (float) site.missile.posY, view.tetherPaint);
                        }
                    }
                }
                // The nuke or rocket button appears only when there is ammunition and weaponReady
                // is set.
                if (view.missileCount > 0 && view.weaponReady) {
                    if (view.gameMode == 1) {
                        view.drawSpriteSized(canvas, view.rocketButton, view.nukeButtonX, view.nukeButtonY,
                                view.nukeButtonWidth, view.nukeButtonHeight);
                    } else {
                        view.drawSpriteSized(canvas, view.dropNukeButton, view.nukeButtonX, view.nukeButtonY,
                                view.nukeButtonWidth, view.nukeButtonHeight);
                    }
                }
                if (view.gameMode == 1) {
                    view.drawSpriteSized(canvas, view.gau8Button, view.bombButtonX, view.bombButtonY, view.bombButtonWidth,
                            view.bombButtonHeight);
                } else {
                    view.drawSpriteSized(canvas, view.dropBombButton, view.bombButtonX, view.bombButtonY,
                            view.bombButtonWidth, view.bombButtonHeight);
                }
                // Icons stay hidden while their blink timer runs down after a shot.
                if (view.bombIconTimer <= 0.0) {
                    if (view.gameMode == 1) {
                        view.drawSprite(canvas, view.gau8Icon, 7.0, view.worldHeight - 7.0);
                    } else {
                        view.drawSprite(canvas, view.bombIcon, 7.0, view.worldHeight - 7.0);
                    }
                } else {
                    view.bombIconTimer -= view.frameDelta;
                }
                if (view.nukeIconTimer <= 0.0) {
                    if (view.gameMode == 1) {
                        view.drawSprite(canvas, view.rocketIcon, 53.0, view.worldHeight - 7.0);
                    } else {
                        view.drawSprite(canvas, view.nukeIcon, 53.0, view.worldHeight - 7.0);
                    }
                } else {
                    view.nukeIconTimer -= view.frameDelta;
                }
                view.drawSprite(canvas, view.scoreIcon, 127.0, view.worldHeight - 7.0);
                // The MiG warning flashes for 2 s and is hidden whenever the timer modulo 0.5 is
                // 0.1 or less. It is positioned in game units but sized with baseScale.
                if (view.migWarningTimer >= 0.0) {
                    view.migWarningTimer -= view.frameDelta;
                    if (view.migWarningTimer % 0.5 > 0.1) {
                        Drawable warning = view.migWarning;
                        double left = view.gameWidth / 2 - 20;
                        double bottom = view.gameHeight - 20;
                        double top = view.viewHeight - bottom * view.scale;
                        double screenLeft = left * view.scale;
                        warning.setBounds((int) Math.round(screenLeft), (int) Math.round(top),
                                (int) Math.round(screenLeft + warning.getIntrinsicWidth() * view.baseScale),
                                (int) Math.round(top + warning.getIntrinsicHeight() * view.baseScale));
                        warning.draw(canvas);
                    }
                }
                // HUD numbers: burstLength minus bombs in flight, missiles, score, and lives
                // (never shown below 0).
                view.drawText(canvas, Integer.toString(view.burstLength - view.bombsInFlight), 43.0F,
                        (float) view.worldHeight - 27.0F, view.scorePaint);
                view.drawText(canvas, Integer.toString(view.missileCount), 100.0F, (float) view.worldHeight - 27.0F,
                        view.scorePaint);
                view.drawText(canvas, Integer.toString(view.score), 153.0F, (float) view.worldHeight - 19.0F,
                        view.smallTextPaint);
                view.drawText(canvas, Integer.toString(Math.max(view.lives, 0)), 153.0F, (float) view.worldHeight - 32.0F,
                        view.smallTextPaint);
                // Every sixth wave is an accuracy wave and shows its running accuracy; with no
                // shots yet it shows 0 percent. For example, 9 hits from 12 shots shows 75%.
                if (view.waveNumber % 6 == 0) {
                    view.accuracyLabel = "Accuracy: "
                            + (view.waveShots == 0 ? 0 : (int) ((double) view.waveHits / view.waveShots * 100.0)) + "%";
                } else {
                    view.accuracyLabel = "";
                }
                if (view.showWaveLabel) {
                    view.drawScaledText(canvas, view.waveLabel, view.gameWidth / 2, view.gameHeight - 20, view.scorePaint);
                    view.drawScaledText(canvas, view.accuracyLabel, view.gameWidth / 2,
                            view.gameHeight - 20 - view.scorePaint.getFontSpacing(), view.scorePaint);
                }
                if (view.messageTimer > 0.0) {
                    view.drawScaledText(canvas, view.message1, view.gameWidth / 2, view.gameHeight * 3 / 4, view.bannerPaint);
                    view.drawScaledText(canvas, view.message2, view.gameWidth / 2,
                            view.gameHeight * 3 / 4 - view.bannerPaint.getFontSpacing(), view.bannerPaint);
                    view.drawScaledText(canvas, view.message3, view.gameWidth / 2,
                            view.gameHeight * 3 / 4 - 2.0F * view.bannerPaint.getFontSpacing(), view.bannerPaint);
                }
                // One or two plus signs mark the blast level next to the weapon icon of the
                // current mode.
                if (view.gameMode == 1) {
                    if (view.blastLevel == 1 || view.blastLevel == 2) {
                        view.drawText(canvas, "+", 55.0F, (float) view.worldHeight - 18.0F, view.smallTextPaint);
                    }
                    if (view.blastLevel == 2) {
                        view.drawText(canvas, "+", 55.0F, (float) view.worldHeight - 29.0F, view.smallTextPaint);
                    }
                } else {
                    if (view.blastLevel == 1 || view.blastLevel == 2) {
                        view.drawText(canvas, "+", 1.0F, (float) view.worldHeight - 17.0F, view.smallTextPaint);
                    }
                    if (view.blastLevel == 2) {
                        view.drawText(canvas, "+", 1.0F, (float) view.worldHeight - 27.0F, view.smallTextPaint);
                    }
                }
                // Joystick overlay, drawn the same way as in the layout editor.
                if (view.joystickEnabled) {
                    view.drawSpriteSized(canvas, view.joystick, view.joystickX - view.joystickRadius,
                            view.joystickY + view.joystickRadius, view.joystickRadius * 2, view.joystickRadius * 2);
                    view.drawScaledLine(canvas, view.joystickX / view.scaleRatio, view.joystickY / view.scaleRatio,
                            (float) (view.joystickX + view.joystickRadius * Math.cos(view.targetAngle)) / view.scaleRatio,
                            (float) (view.joystickY + view.joystickRadius * Math.sin(view.targetAngle)) / view.scaleRatio,
                            view.terrainPaint);
                }
                // white flash after a nuke
                if (view.flashActive && view.flashTimer <= 3.0) {
                    // Alpha falls from 230 by 115 per second of flash, so it is 115 after 1 s and
                    // clamped to 0 from 2 s on.
                    int alpha = (int) (230.0 - 230.0 * view.flashTimer / 2.0);
                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }
                    canvas.drawARGB(alpha, 255, 255, 255);
                }
                // Pause overlay: resume, end and settings buttons, plus the sound toggle.
                if (view.state == 2) {
                    view.drawSprite(canvas, view.resumeGameButton, 130.0, 135.0);
                    view.drawSprite(canvas, view.endGameButton, 359.0, 135.0);
                    view.drawSprite(canvas, view.settingsButton, 459.0, 135.0);
                    if (view.soundEnabled) {
                        view.drawSprite(canvas, view.soundOnButton, 471.0, 59.0);
                    } else {
                        view.drawSprite(canvas, view.soundOffButton, 471.0, 59.0);
                    }
                }
            }
        }
    }

    /**
     * The hit sound plays on every call, but scoring and the smoke trail happen only once per MiG,
     * guarded by shotDown. The smoke starts at the MiG's tail and lasts 3 s. Standard mode scores
     * 4 points for the kill and the gun mode 1.
     */
    private void shootDownMig(EnemySprite mig) {
        playSound(soundPlaneHit, 0.6F);
        if (!mig.shotDown) {
            waveHits++;
            mig.shotDown = true;
            mig.smoke.smokeTimer = 0.2F;
            mig.smoke.timeLeft = 3.0;
            mig.smoke.width = (int) ((Math.random() + 0.5) * spriteWidths[18]);
            mig.smoke.height = (int) ((Math.random() * 0.5 + 0.5) * spriteHeights[18]);
            mig.smoke.posX = mig.posX - Math.cos(mig.angle) * (spriteWidths[10] / 2 - 3);
            mig.smoke.posY = mig.posY - Math.sin(mig.angle) * (spriteWidths[10] / 2 - 3);
            mig.smoke.alive = true;
            if (gameMode == 1) {
                score++;
                showHint("--- Splash one bandit ---");
            } else {
                score += 4;
                showMessage("--- Splash one bandit ---", "(MiG hit by SAM)");
            }
            // No further MiG appears until startWave resets the timer.
            migTimer = 999999.0;
        }
    }

    /**
     * Points the sprite at (x, y) and sets its velocity in that direction at the given speed.
     */
    private static void setVelocityTowards(SpriteBase sprite, double x, double y, double speed) {
        sprite.angle = Math.atan2(y - sprite.posY, x - sprite.posX);
        sprite.velocityX = Math.cos(sprite.angle) * speed;
        sprite.velocityY = Math.sin(sprite.angle) * speed;
    }

    /**
     * Spawns a shell at the shooter, aimed straight at (x, y); range is how far it may fly.
     */
    private void fireShell(SpriteBase shooter, double x, double y, double speed, double range) {
        int index = spawnSprite(shells, shooter.posX, shooter.posY);
        shells[index].rangeLeft = range;
        playSound(soundShot, 0.5F);
        setVelocityTowards(shells[index], x, y, speed);
    }

    /**
     * Removes the sprite and detonates at its position; size is as in detonate.
     */
    private void explodeSprite(SpriteBase sprite, int size) {
        sprite.alive = false;
        detonate(sprite.posX, sprite.posY, size);
    }

    // Aims a shell at where the target will be, solving for the intercept time
    private void fireLeadShell(SpriteBase shooter, SpriteBase target, double speed, double range) {
        // Finds the intercept time t by solving |d + v t| = speed · t as a quadratic, where d is
        // the target's offset from the shooter and v its velocity. The minus root is tried first,
        // and the plus root when that one is negative. Example: shooter at (0,0), target at
        // (100,0) moving at (0,50), speed 150: the minus root is -0.707 and the plus root 0.707,
        // so the shell aims at (100, 35.4) before scatter.
        double sx = shooter.posX;
        double sy = shooter.posY;
        double tx = target.posX;
        double ty = target.posY;
        double vx = target.velocityX;
        double vy = target.velocityY;
        double time = (-2.0 * sx * vx + 2.0 * tx * vx - 2.0 * sy * vy + 2.0 * ty * vy - Math.sqrt((2.0 * sx * vx
                - 2.0 * tx * vx + 2.0 * sy * vy - 2.0 * ty * vy)
                * (2.0 * sx * vx - 2.0 * tx * vx + 2.0 * sy * vy - 2.0 * ty * vy)
                - 4.0 * (-sx * sx - sy * sy + 2.0 * sx * tx - tx * tx + 2.0 * sy * ty - ty * ty)
                * (speed * speed - vx * vx - vy * vy)))
                / (2.0 * (speed * speed - vx * vx - vy * vy));
        if (time < 0.0) {
            time = (-2.0 * sx * vx + 2.0 * tx * vx - 2.0 * sy * vy + 2.0 * ty * vy + Math.sqrt((2.0 * sx * vx - 2.0 * tx * vx
                    + 2.0 * sy * vy - 2.0 * ty * vy) * (2.0 * sx * vx - 2.0 * tx * vx + 2.0 * sy * vy - 2.0 * ty * vy) - (sx
                    * 2.0 * tx + (-sx * sx - sy * sy) - tx * tx + sy * 2.0 * ty - ty * ty) * 4.0
                    * (speed * speed - vx * vx - vy * vy))) / (2.0 * (speed * speed - vx * vx - vy * vy));
        }
        double hitX = target.posX + target.velocityX * time;
        double hitY = time * target.velocityY + target.posY;
        // Scatter of up to 7.5 units in x and 10 in y keeps shots from being perfect.
        fireShell(shooter, hitX + (Math.random() - 0.5) * 15.0, (Math.random() - 0.5) * 20.0 + hitY, speed, range);
    }

    /**
     * Starts a new game, or prepares one to be loaded, under the holder lock. A new game also
     * rereads the zoom setting and updates the save counters.
     */
    private void resetGame(boolean newGame) {
        synchronized (holder) {
            if (newGame) {
                int oldZoom = zoomLevel;
                // Zoom is stored as a string preference, hence the parse. The layout is rebuilt
                // only when the zoom changed.
                zoomLevel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("zoomlevel", "0"));
                if (oldZoom != zoomLevel) {
                    initScreenLayout();
                }
            }
            gameStarted = true;
            // Together with the pools startWave clears, the clears here leave nothing over from
            // the old game.
            loadHighScores();
            weaponReady = false;
            safetyTimer = 0.0;
            statsTimer = 0L;
            clearSprites(tanks);
            clearSprites(bullets);
            clearSprites(planes);
            clearSprites(blasts);
            clearSprites(shells);
            clearSprites(smokePuffs);
            clearSprites(buildings);
            clearSprites(pickups);
            clearSprites(migs);
            clearSprites(samLaunchers);
            clearSprites(samMissiles);
            clearSprites(rockets);
            gunSoundPlaying = false;
            migWarningTimer = -1.0;
            messageTimer = -1.0;
            // One extra life, so the second crash ends the game.
            lives = 1;
            score = 0;
            launches = 0;
            waveShots = 0;
            waveHits = 0;
            waveNumber = 0;
            playTime = 0.0;
            // With waveNumber 0, startWave restores the starting loadout and advances to wave 1.
            startWave(0);
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            // The counter rises by one per new game, wrapping to 0 past 32767, and a new salt is
            // drawn. Both feed the 'sw' checksum, so a continued game must reuse the stored pair.
            saveCounter = prefs.getInt("ia", 0);
            if (newGame) {
                saveCounter++;
                if (saveCounter > 32767) {
                    saveCounter = 0;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ia", saveCounter);
                saltKey = (int) (32767.0 * Math.random());
                editor.putInt("ib", saltKey);
                // saveStats writes the game state for waveNumber + 1, so stepping down first
                // stores wave 1 as the resume point. saveGameState writes nothing while the state
                // is still 0.
                waveNumber--;
                saveStats();
                waveNumber++;
                // Games played is counted in the preferences, and this game's zoom is kept so a
                // resume uses the same layout.
                gamesPlayed = prefs.getInt("gamesplayed", 0);
                gamesPlayed++;
                editor.putInt("gamesplayed", gamesPlayed);
                editor.putInt("thisgamezoomlevel", zoomLevel);
                editor.commit();
            } else {
                // A continued game reads back the salt stored when it began.
                saltKey = prefs.getInt("ib", 0);
            }
            // The steering target starts level and to the right, at the joystick's edge.
            targetX = joystickX + joystickRadius;
            targetY = joystickY;
            targetAngle = 0.0;
            player.frame = 0;
            gameMode = 0;
            if (gameMode == 1) {
                player.kind = 32;
                samTurnRate = 1.1309733552923256;
                spriteFrames[8][0] = bonusGau8;
                spriteFrames[9][0] = bonusRocket;
                weaponReady = true;
            } else {
                gameMode = 0;
                player.kind = 1;
                samTurnRate = 1.2566370614359172;
                spriteFrames[8][0] = bonusBomb;
                spriteFrames[9][0] = bonusNuke;
            }
            // The plane starts at (130, 170) flying right at 80 units per second. nextTickTime 100
            // ms ahead keeps the first update from counting the setup time.
            player.posX = 130.0;
            player.posY = 170.0;
            player.alive = true;
            player.cruiseSpeed = 80.0;
            player.velocityX = 80.0;
            player.velocityY = 0.0;
            player.angle = 0.0;
            player.invulnerableTimer = 0.0;
            nextTickTime = System.currentTimeMillis() + 100L;
            setGameState(4);
        }
    }

    private static void clearSprites(SpriteBase[] sprites) {
        for (SpriteBase sprite : sprites) {
            sprite.alive = false;
        }
    }

    /**
     * Advances each sprite that is due and is either moving or always animated by one frame, and
     * schedules its next step frameMillis later. Frames wrap at the kind's frame count, so a
     * one-frame kind stays on frame 0.
     */
    private void animateSprites(SpriteBase[] sprites, int frameMillis) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive && sprite.nextFrameTime <= frameTime
                    && (sprite.velocityX != 0.0 || sprite.velocityY != 0.0 || sprite.alwaysAnimate)) {
                sprite.frame++;
                sprite.nextFrameTime = frameTime + frameMillis;
                if (sprite.frame >= spriteFrames[sprite.kind].length) {
                    sprite.frame = 0;
                }
            }
        }
    }

    /**
     * Draws bars only for damaged sprites, on top of their image. For example, a 30-unit-wide site
     * at 100 of 200 hit points gets 15 units of green and 15 of red.
     */
    private void drawHealthBars(SpriteBase[] sprites, Canvas canvas) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive && sprite.hitPoints < sprite.maxHitPoints) {
                float barWidth = spriteWidths[sprite.kind];
                float filled = (float) ((double) barWidth * sprite.hitPoints / sprite.maxHitPoints);
                float barY = (float) (sprite.posY + spriteHeights[sprite.kind] / 2 + sprite.offsetY);
                drawScaledRect(canvas, (float) sprite.posX - barWidth / 2.0F, barY, filled, healthBarPaint);
                drawScaledRect(canvas, (float) sprite.posX - barWidth / 2.0F + filled, barY, barWidth - filled, damageBarPaint);
            }
        }
    }

    /**
     * Intersects segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) and writes the crossing point to
     * result, even when it returns false. Lines are solved in slope form with the vertical cases
     * handled apart; parallel lines, or two vertical ones, return false.
     */
    private static boolean lineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
            double y4, TerrainPoint result) {
        double dy1 = y2 - y1;
        double dx1 = x2 - x1;
        double dy2 = y4 - y3;
        double dx2 = x4 - x3;
        if (dx1 != 0.0 && dx2 != 0.0) {
            double m1 = dy1 / dx1;
            double m2 = dy2 / dx2;
            double c1 = y1 - m1 * x1;
            double c2 = y3 - m2 * x3;
            if (m1 == m2) {
                return false;
            }
            result.x = (c2 - c1) / (m1 - m2);
            result.y = (c2 * m1 - c1 * m2) / (m1 - m2);
        } else if (dx2 != 0.0) {
            double m2 = dy2 / dx2;
            result.x = x1;
            result.y = m2 * x1 + (y3 - m2 * x3);
        } else {
            if (dx1 == 0.0) {
                return false;
            }
            double m1 = dy1 / dx1;
            result.x = x3;
            result.y = m1 * x3 + (y1 - m1 * x1);
        }
        // The crossing lies inside both segments when its squared distance to each end of a
        // segment is under that segment's squared length. Example: (0,0)-(10,0) and (5,-5)-(5,5)
        // meet at (5,0); the distances 25 and 25 are both under 100 for each segment, so the
        // result is true.
        double length1 = squaredDistance(x1, y1, x2, y2);
        double length2 = squaredDistance(x3, y3, x4, y4);
        return squaredDistanceToPoint(result, x1, y1) < length1 && squaredDistanceToPoint(result, x2, y2) < length1
                && squaredDistanceToPoint(result, x3, y3) < length2 && squaredDistanceToPoint(result, x4, y4) < length2;
    }

    /**
     * Reports whether the screen diagonal is at least 6 inches, from the display metrics; any
     * error is logged and reported as false. Example: 1280x720 at 320 dpi is 4.0 by 2.25 inches, a
     * diagonal of 4.6, so false.
     */
    private static boolean checkTablet(Context context) {
        boolean large = false;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            double widthInches = metrics.widthPixels / metrics.xdpi;
            double heightInches = metrics.heightPixels / metrics.ydpi;
            if (Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0)) >= 6.0) {
                large = true;
            }
        } catch (Throwable t) {
            Log.w("Tablet detection", "Failed to compute screen size", t);
        }
        return large;
    }

    /**
     * Touch dispatch. Outside play, only presses act on menus, plus moves in the layout editor.
     * Coordinates are turned into game units with y up, then into base units for button tests.
     */
    private boolean onTouch(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (state != 4) {
            if (action == MotionEvent.ACTION_DOWN) {
                double y = (viewHeight - event.getY()) * inverseScale;
                double x = event.getX() * inverseScale;
                if (state != 0 && state != 3) {
                    if (state == 2) {
                        double worldX = scaleRatio * x;
                        double worldY = scaleRatio * y;
                        // While paused, the new-game button's place holds resume. A press on the
                        // buy button's area does nothing here.
                        if (isOnNewGameButton(worldX, worldY)) {
                            playButtonSound();
                            resumeGame();
                            touchCooldown = 0.25;
                        } else if (!isOnBuyButton(worldX, worldY)) {
                            if (isOnExitButton(worldX, worldY)) {
                                playButtonSound();
                                // End game goes to the title and makes it recheck whether a saved
                                // game can be continued.
                                setGameState(0);
                                splashState = 0;
                            } else if (isOnSoundButton(worldX, worldY)) {
                                toggleSound();
                                playButtonSound();
                            } else if (isOnSettingsButton(worldX, worldY)) {
                                playButtonSound();
                                Message message = uiHandler.obtainMessage();
                                message.arg1 = 8;
                                uiHandler.sendMessage(message);
                            }
                        }
                    } else if (state == 1) {
                        // Any press on the game-over state moves on to the score screen.
                        setGameState(3);
                    } else if (state == 5) {
                        double worldX = scaleRatio * x;
                        double worldY = scaleRatio * y;
                        // Mode buttons: standard occupies y 186 to 260 and the A-10 button y 92 to
                        // 166, matching where drawFrame places their tops at 260 and 166.
                        if (worldX > 150.0 && worldX < 430.0 && worldY < 260.0 && worldY > 186.0) {
                            playButtonSound();
                            gameMode = 0;
                            resetGame(true);
                        } else if (worldX > 150.0 && worldX < 430.0 && worldY < 166.0 && worldY > 92.0) {
                            playButtonSound();
                            gameMode = 1;
                            resetGame(true);
                        }
                    } else if (state == 7) {
                        handleTouchAt(x, y, true);
                    } else if (state == 6) {
                        double worldX = scaleRatio * x;
                        double worldY = scaleRatio * y;
                        // On the splash screen, the button at x 320 posts arg1 2. The one at x 20
                        // returns to the title, with a short cooldown so the press does not carry
                        // over.
                        if (worldX > 320.0 && worldX < splashFullButton.getIntrinsicWidth() + 320 && worldY < 65.0
                                && worldY > 65 - splashMainButton.getIntrinsicHeight()) {
                            playButtonSound();
                            Message message = uiHandler.obtainMessage();
                            message.arg1 = 2;
                            uiHandler.sendMessage(message);
                        } else if (worldX > 20.0 && worldX < splashMainButton.getIntrinsicWidth() + 20 && worldY < 65.0
                                && worldY > 65 - splashMainButton.getIntrinsicHeight()) {
                            playButtonSound();
                            state = 0;
                            touchCooldown = 0.25;
                        }
                    }
                } else {
                    // The title and score screens share one button layout.
                    double worldX = scaleRatio * x;
                    double worldY = scaleRatio * y;
                    if (isOnNewGameButton(worldX, worldY)) {
                        playButtonSound();
                        // every tenth game shows the splash screen once
                        if (gamesPlayed > 0 && gamesPlayed % 10 == 0) {
                            // Example: on the 20th game, the key 'splashscreen20' is set the first
                            // time, so that splash shows once; later presses at the same count
                            // start the game directly.
                            String key = "splashscreen" + gamesPlayed;
                            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                            boolean showSplash;
                            if (!prefs.getBoolean(key, false)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(key, true);
                                editor.commit();
                                showSplash = true;
                            } else {
                                showSplash = false;
                            }
                            if (showSplash) {
                                state = 6;
                                sendUpdateMessage();
                            } else {
                                gameMode = 0;
                                resetGame(true);
                            }
                        } else {
                            gameMode = 0;
                            resetGame(true);
                        }
                        touchCooldown = 0.25;
                    } else if (splashState == 1 && worldX > 130.0 && worldX < 252.0 && worldY < 216.0 && worldY > 142.0) {
                        if (splashState == 1) {
                            loadGameState();
                        }
                        touchCooldown = 0.2F;
                    } else if (isOnBuyButton(worldX, worldY)) {
                        playButtonSound();
                        Message message = uiHandler.obtainMessage();
                        message.arg1 = 7;
                        uiHandler.sendMessage(message);
                    } else if (isOnExitButton(worldX, worldY)) {
                        playButtonSound();
                        Message message = uiHandler.obtainMessage();
                        message.arg1 = 3;
                        uiHandler.sendMessage(message);
                    } else if (isOnSoundButton(worldX, worldY)) {
                        toggleSound();
                        playButtonSound();
                    } else if (isOnSettingsButton(worldX, worldY)) {
                        playButtonSound();
                        Message message = uiHandler.obtainMessage();
                        message.arg1 = 8;
                        uiHandler.sendMessage(message);
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves drive swiping in the layout editor, and lifting the finger ends the swipe.
                double y = (viewHeight - event.getY()) * inverseScale;
                handleTouchAt(event.getX() * inverseScale, y, false);
            } else if (action == MotionEvent.ACTION_UP) {
                swiping = false;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // In play, each finger going down is a press: on a button it fires, elsewhere it
            // steers.
            double y = (viewHeight - event.getY()) * inverseScale;
            handleTouchDown(event.getX() * inverseScale, y);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A further finger is read from the pointer that went down.
            double y = (viewHeight - event.getY(event.getActionIndex())) * inverseScale;
            handleTouchDown(event.getX(event.getActionIndex()) * inverseScale, y);
        } else if (action == MotionEvent.ACTION_MOVE && !(touchCooldown > 0.0)) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                double x;
                double y;
                if (i == 0) {
                    x = event.getX() * inverseScale;
                    y = (viewHeight - event.getY()) * inverseScale;
                } else {
                    x = event.getX(i) * inverseScale;
                    y = (viewHeight - event.getY(i)) * inverseScale;
                }
                handleTouchDrag(x, y);
            }
        }
        // Every event is reported as consumed.
        return true;
    }

    // Checks the sprite against the player's nose, centre and tail
    private boolean hitsPlayer(SpriteBase sprite) {
        // A coarse test comes first: within the plane's width plus 3. Then three circles of radius
        // width/6 + 3 are checked at the nose, centre and tail, a third of the width either side
        // of the centre along the heading. For example, a 36-unit-wide plane has circles of radius
        // 9 at 12 units ahead and behind.
        if (distanceBetweenSprites(sprite, player) < spriteWidths[player.kind] + 3.0) {
            nosePoint.x = player.posX + Math.cos(player.angle) * spriteWidths[player.kind] / 3.0;
            nosePoint.y = player.posY + Math.sin(player.angle) * spriteWidths[player.kind] / 3.0;
            tailPoint.x = player.posX - Math.cos(player.angle) * spriteWidths[player.kind] / 3.0;
            tailPoint.y = player.posY - Math.sin(player.angle) * spriteWidths[player.kind] / 3.0;
            boolean nearTail = distanceSpriteToPoint(sprite, tailPoint) < spriteWidths[player.kind] / 6 + 3.0;
            boolean nearCentre = distanceBetweenSprites(sprite, player) < spriteWidths[player.kind] / 6 + 3.0;
            boolean nearNose = distanceSpriteToPoint(sprite, nosePoint) < spriteWidths[player.kind] / 6 + 3.0;
            if (nearNose || nearCentre || nearTail) {
                return true;
            }
        }
        return false;
    }

    // Tests the gun ray against the target's rotated box and puts an impact blast where it hits
    private boolean checkRayHit(SpriteBase target, SpriteBase shooter, double endX, double endY, double angle) {
        // Tests the segment from the shooter to (endX, endY) against the target. reach is half the
        // diagonal of the target's box, with offsetY added to the half height.
        double startX = shooter.posX;
        double startY = shooter.posY;
        TerrainPoint hit = hitPoint;
        double halfHeight = spriteHeights[target.kind] / 2 + target.offsetY;
        double halfWidth = spriteWidths[target.kind] / 2;
        double reach = Math.sqrt(halfHeight * halfHeight + halfWidth * halfWidth);
        double centerX = target.posX;
        double centerY = target.posY;
        double length = distance(startX, startY, endX, endY);
        double gap;
        // When the centre is no farther than the segment length from either end, the gap is the
        // perpendicular distance to the ray's line; otherwise it is the distance to the nearer
        // endpoint.
        if (!(distance(centerX, centerY, startX, startY) > length) && !(distance(centerX, centerY, endX, endY) > length)) {
            double dirX = (endX - startX) / length;
            double dirY = (endY - startY) / length;
            double relX = centerX - startX;
            double relY = centerY - startY;
            double along = relX * dirX + relY * dirY;
            double offX = relX - dirX * along;
            double offY = relY - dirY * along;
            gap = Math.sqrt(offX * offX + offY * offY);
        } else {
            gap = Math.min(distance(centerX, centerY, endX, endY), distance(centerX, centerY, startX, startY));
        }
        // Too far from the ray to touch the box: a miss, marked by -99.
        if (gap > reach) {
            hit.x = -99.0;
            hit.y = -99.0;
        } else {
            double hw = spriteWidths[target.kind] / 2;
            double hh = spriteHeights[target.kind] / 2;
            if (target.customSize) {
                hw = target.width / 2;
                hh = target.height / 2;
            }
            // These are the corners of the target's box rotated by its angle, in order round the
            // box. customSize targets use their width and height as the box size.
            double[] cornersX = new double[4];
            double[] cornersY = new double[4];
            cornersX[0] = target.posX + Math.cos(target.angle) * hw + Math.cos(target.angle + Math.PI / 2) * hh;
            cornersY[0] = target.posY + Math.sin(target.angle) * hw + Math.sin(target.angle + Math.PI / 2) * hh;
            cornersX[1] = target.posX + Math.cos(target.angle) * hw + Math.cos(target.angle - Math.PI / 2) * hh;
            cornersY[1] = target.posY + Math.sin(target.angle) * hw + Math.sin(target.angle - Math.PI / 2) * hh;
            cornersX[2] = target.posX - Math.cos(target.angle) * hw + Math.cos(target.angle - Math.PI / 2) * hh;
            cornersY[2] = target.posY - Math.sin(target.angle) * hw + Math.sin(target.angle - Math.PI / 2) * hh;
            cornersX[3] = target.posX - Math.cos(target.angle) * hw + Math.cos(target.angle + Math.PI / 2) * hh;
            double backY = target.posY - hw * Math.sin(target.angle);
            cornersY[3] = hh * Math.sin(target.angle + Math.PI / 2) + backY;
            double closest = 999999.0;
            // Each of the four box edges is crossed with the ray, and the crossing nearest the
            // shooter is kept. The check after this loop closes the box from corner 3 back to
            // corner 0.
            for (int i = 0; i < 3; i++) {
                if (lineIntersection(startX, startY, endX, endY, cornersX[i], cornersY[i], cornersX[i + 1], cornersY[i + 1],
                        scratchPoint)) {
                    double dist = squaredDistanceToPoint(scratchPoint, startX, startY);
                    if (dist < closest) {
                        hit.x = scratchPoint.x;
                        hit.y = scratchPoint.y;
                        closest = dist;
                    }
                }
            }
            if (lineIntersection(startX, startY, endX, endY, cornersX[3], cornersY[3], cornersX[0], cornersY[0],
                    scratchPoint)) {
                double dist = squaredDistanceToPoint(scratchPoint, startX, startY);
                if (dist < closest) {
                    hit.x = scratchPoint.x;
                    hit.y = scratchPoint.y;
                    closest = dist;
                }
            }
            // No edge was crossed, which is also a miss.
            if (closest >= 999998.0) {
                hit.x = -99.0;
                hit.y = -99.0;
            }
        }
        if (hit.x == -99.0) {
            return false;
        }
        // A hit leaves a small impact blast turned to face along the ray and set 5 units back
        // towards the shooter. One is placed for every target the ray crosses.
        Blast impact = detonate(hit.x, hit.y, 4);
        impact.angle = Math.PI / 2 + angle;
        impact.posX -= Math.cos(angle) * 5.0;
        impact.posY -= Math.sin(angle) * 5.0;
        return true;
    }

    /**
     * Squared distances skip the square root where only comparisons are needed.
     */
    private static double squaredDistance(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    private static double squaredDistanceToPoint(TerrainPoint point, double x, double y) {
        return (x - point.x) * (x - point.x) + (y - point.y) * (y - point.y);
    }

    /**
     * Smoke puffs live in smokePuffs. Kind 4 lasts 2 s and drifts 6 units/s to the right; kind
     * 19 lasts 4 s and drifts 4.
     */
    private int spawnSmoke(double x, double y, int kind) {
        // Any kind other than 4 gets the longer life and slower drift.
        int index = spawnSprite(smokePuffs, x, y);
        if (kind == 4) {
            smokePuffs[index].timeLeft = 2.0;
            smokePuffs[index].velocityX = 6.0;
        } else {
            smokePuffs[index].timeLeft = 4.0;
            smokePuffs[index].velocityX = 4.0;
        }
        smokePuffs[index].kind = kind;
        return index;
    }

    private static int countActive(SpriteBase[] sprites) {
        int count = 0;
        for (SpriteBase sprite : sprites) {
            if (sprite.alive) {
                count++;
            }
        }
        return count;
    }

    /**
     * UTF-8 encoding for use in URLs. Falls back to US-ASCII, and then to an empty string if
     * neither charset is supported.
     */
    static String urlEncode(String text) {
        String encoded;
        try {
            encoded = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                encoded = URLEncoder.encode(text, "US-ASCII");
            } catch (UnsupportedEncodingException e1) {
                encoded = "";
            }
        }
        return encoded;
    }

    /**
     * Cluster pickups exist only in standard mode. They start 27 units above the point and rise at
     * 16 units per second.
     */
    private void spawnClusterPickup(double x, double y) {
        if (gameMode == 0) {
            int index = findFreeSprite(pickups);
            pickups[index].posX = x;
            pickups[index].posY = 27.0 + y;
            pickups[index].velocityY = 16.0;
            pickups[index].kind = 35;
        }
    }

    /**
     * Allocates every sprite pool once. The arrays are fixed in size, and sprites are reused
     * through their alive flag.
     */
    private void initArrays(Context context) {
        checkTablet(context);
        // Score tables start empty; loadHighScores and recordHighScore replace them.
        highScores = new int[6];
        highScoreNames = new String[6];
        weekScores = new int[12];
        weekNames = new String[12];
        todayScores = new int[12];
        todayNames = new String[12];
        recentScores = new int[12];
        recentNames = new String[12];
        waveLabel = "";
        accuracyLabel = "";
        tanks = new Tank[10];
        for (int i = 0; i < tanks.length; i++) {
            tanks[i] = new Tank(this);
        }
        bullets = new Bullet[40];
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet(this);
        }
        // Casing halves rotate with their angle and are never mirrored, so they start marked as
        // animated and not looping.
        casingHalves = new Bullet[8];
        for (int i = 0; i < casingHalves.length; i++) {
            casingHalves[i] = new Bullet(this);
            casingHalves[i].animated = true;
            casingHalves[i].looping = false;
            casingHalves[i].kind = 36;
        }
        // A single-entry plane pool lets the generic move and draw loops cover the player.
        planes = new Plane[1];
        planes[0] = new Plane(this);
        player = planes[0];
        blasts = new Blast[15];
        for (int i = 0; i < blasts.length; i++) {
            blasts[i] = new Blast(this);
        }
        smokePuffs = new Bomb[30];
        for (int i = 0; i < smokePuffs.length; i++) {
            smokePuffs[i] = new Bomb(this);
        }
        shells = new ExplosionSprite[15];
        for (int i = 0; i < shells.length; i++) {
            shells[i] = new ExplosionSprite(this);
        }
        buildings = new BombSprite[3];
        for (int i = 0; i < buildings.length; i++) {
            buildings[i] = new BombSprite(this);
        }
        pickups = new Pickup[4];
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = new Pickup(this);
        }
        migs = new EnemySprite[2];
        for (int i = 0; i < migs.length; i++) {
            migs[i] = new EnemySprite(this);
        }
        // Mig smoke sprites are the smoke objects owned by each mig, so both arrays share them.
        migSmokes = new ShockwaveSprite[migs.length];
        for (int i = 0; i < migs.length; i++) {
            migSmokes[i] = migs[i].smoke;
        }
        samMissiles = new PlayerSprite[10];
        for (int i = 0; i < samMissiles.length; i++) {
            samMissiles[i] = new PlayerSprite(this);
        }
        // One site per missile, each wired to the missile with the same index. startWave clears
        // both pools before claiming them in pairs, so the claimed indexes agree.
        samLaunchers = new SamLauncher[samMissiles.length];
        for (int i = 0; i < samLaunchers.length; i++) {
            samLaunchers[i] = new SamLauncher(this);
            samLaunchers[i].missile = samMissiles[i];
        }
        rockets = new Rocket[10];
        for (int i = 0; i < rockets.length; i++) {
            rockets[i] = new Rocket(this);
        }
        fires = new ShockwaveSprite[15];
        for (int i = 0; i < fires.length; i++) {
            fires[i] = new ShockwaveSprite(this);
        }
        grassTufts = new FlameSprite[24];
        for (int i = 0; i < grassTufts.length; i++) {
            grassTufts[i] = new FlameSprite(this);
        }
        nukeTops = new PowerupSprite[5];
        for (int i = 0; i < nukeTops.length; i++) {
            nukeTops[i] = new PowerupSprite(this);
        }
        nukeStems = new BonusSprite[5];
        for (int i = 0; i < nukeStems.length; i++) {
            nukeStems[i] = new BonusSprite(this);
        }
        trees = new Tree[20];
        for (int i = 0; i < trees.length; i++) {
            trees[i] = new Tree(this);
        }
        smokeTrails = new Smoke[8];
        for (int i = 0; i < smokeTrails.length; i++) {
            smokeTrails[i] = new Smoke(this);
        }
        // Fifty ground points; groundHeight and the vehicle path need at least two.
        terrain = new TerrainPoint[50];
        for (int i = 0; i < terrain.length; i++) {
            terrain[i] = new TerrainPoint(this);
        }
        terrainPath = new Path();
        // Scratch points used by the hit tests instead of allocating on each call.
        scratchPoint = new TerrainPoint(this);
        hitPoint = new TerrainPoint(this);
        nosePoint = new TerrainPoint(this);
        spareLine = new TerrainPoint(this);
        tailPoint = new TerrainPoint(this);
        // If the version lookup fails, 999 is used.
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            versionCode = 999;
        }
    }

    /**
     * Score screen: local best on the left, the online tables when available, fixed notes, and the
     * menu buttons.
     */
    private void drawScoreScreen(Canvas canvas) {
        canvas.drawBitmap(gameOverBitmap, 0.0F, 0.0F, null);
        leftTextPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
        // Line height in base units: the paint's spacing divided back by baseScale.
        float lineHeight = leftTextPaint.getFontSpacing() / baseScale;
        drawText(canvas, "Local Best:", 10.0F, 260.0F, leftTextPaint);
        // Names are loaded on first use if the table has never been read.
        if (highScoreNames[0] == null) {
            loadHighScores();
        }
        float nameY = 260.0F;
        for (String name : highScoreNames) {
            nameY -= lineHeight;
            drawText(canvas, name, 10.0F, nameY, leftTextPaint);
        }
        leftTextPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
        float scoreY = 260.0F;
        for (int value : highScores) {
            scoreY -= lineHeight;
            drawText(canvas, String.valueOf(value), 160.0F, scoreY, leftTextPaint);
        }
        if (hasStatsData) {
            if (statsTimer <= 0L) {
                statsTimer = System.currentTimeMillis();
            }
            // online tables rotate every five seconds
            String title;
            int[] scores;
            String[] names;
            // In each 15 s cycle, 0 to 5 s shows the last-15-minutes table, 5 to 10 s today, and
            // 10 to 15 s this week.
            if ((System.currentTimeMillis() - statsTimer) % 15000L > 10000L) {
                title = statsPrefix + "This Week:";
                names = weekNames;
                scores = weekScores;
            } else if ((System.currentTimeMillis() - statsTimer) % 15000L > 5000L) {
                title = statsPrefix + "Today:";
                names = todayNames;
                scores = todayScores;
            } else {
                title = statsPrefix + "Last 15 Minutes:";
                names = recentNames;
                scores = recentScores;
            }
            leftTextPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
            drawText(canvas, title, 180.0F, 260.0F, leftTextPaint);
            float y = 260.0F;
            // Entries 0 to 5 fill the first column and 6 to 11 the second; shorter arrays simply
            // stop early.
            for (int i = 0; i < names.length && i < 6; i++) {
                y -= lineHeight;
                drawText(canvas, names[i], 180.0F, y, leftTextPaint);
            }
            leftTextPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            y = 260.0F;
            for (int i = 0; i < scores.length && i < 6; i++) {
                y -= lineHeight;
                drawText(canvas, "" + scores[i], 330.0F, y, leftTextPaint);
            }
            y = 260.0F;
            leftTextPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
            for (int i = 6; i < names.length && i < 12; i++) {
                y -= lineHeight;
                drawText(canvas, names[i], 360.0F, y, leftTextPaint);
            }
            leftTextPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            y = 260.0F;
            for (int i = 6; i < scores.length && i < 12; i++) {
                y -= lineHeight;
                drawText(canvas, "" + scores[i], 510.0F, y, leftTextPaint);
            }
        }
        leftTextPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
        drawText(canvas, "In full version:", 10.0F, 110.0F, leftTextPaint);
        float lineY = 110.0F - lineHeight;
        drawText(canvas, "-Keep upgrades", 10.0F, lineY, leftTextPaint);
        lineY -= lineHeight;
        drawText(canvas, "after death", 10.0F, lineY, leftTextPaint);
        lineY -= lineHeight;
        drawText(canvas, "-Fly an", 10.0F, lineY, leftTextPaint);
        lineY -= lineHeight;
        drawText(canvas, "A-10", 10.0F, lineY, leftTextPaint);
        drawText(canvas, "Warthog", 10.0F, lineY - lineHeight, leftTextPaint);
        drawSprite(canvas, newGameButton, 130.0, 135.0);
        drawSprite(canvas, buyGameButton, 230.0, 135.0);
        drawSprite(canvas, exitGameButton, 359.0, 135.0);
        drawSprite(canvas, settingsButton, 459.0, 135.0);
        if (soundEnabled) {
            drawSprite(canvas, soundOnButton, 471.0, 59.0);
        } else {
            drawSprite(canvas, soundOffButton, 471.0, 59.0);
        }
    }

    /**
     * Rectangle in base units, extending up from its bottom edge by height.
     */
    private void drawBaseRect(Canvas canvas, float left, float bottom, float width, float height, Paint paint) {
        canvas.drawRect(left * baseScale, viewHeight - (bottom + height) * baseScale, baseScale * (left + width),
                viewHeight - baseScale * bottom, paint);
    }

    /**
     * Text at game-unit coordinates.
     */
    final void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, scale * x, viewHeight - scale * y, paint);
    }

    /**
     * Drops a pickup at the source, 27 units up and rising at 16 units per second, then picks its
     * kind.
     */
    private void spawnPickup(SpriteBase source) {
        int index = findFreeSprite(pickups);
        pickups[index].posX = source.posX;
        pickups[index].posY = source.posY + 27.0;
        pickups[index].velocityY = 16.0;
        double roll = Math.random();
        // A bomb bonus (kind 8) comes for a roll under 0.33, or always on the first wave of the
        // gun mode, unless burstLength plus bomb pickups on screen already reaches 10. Otherwise a
        // roll under 0.66 gives blast power (kind 15) while blastLevel plus bomb pickups is under
        // 2; the rest give a nuke or rockets (kind 9). Example: standard mode, roll 0.5,
        // blastLevel 0 and no bomb pickups gives kind 15.
        if (!(roll < 0.33) && (gameMode != 1 || waveNumber != 1) || burstLength + countBonusBombs() >= 10) {
            if (roll < 0.66 && blastLevel + countBonusBombs() < 2) {
                pickups[index].kind = 15;
            } else {
                pickups[index].kind = 9;
            }
        } else {
            pickups[index].kind = 8;
        }
    }

    // Takes the first unused sprite, or recycles the first one when all are in use
    private static int findFreeSprite(SpriteBase[] sprites) {
        // Marks the slot alive and resets its frame. Other fields keep their old values, so
        // callers must set every field they rely on. Recycling slot 0 replaces whatever it held.
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].alive) {
                sprites[i].alive = true;
                sprites[i].frame = 0;
                return i;
            }
        }
        sprites[0].alive = true;
        sprites[0].frame = 0;
        return 0;
    }

    private void startWave(int buildingCount) {
        // A pending exit ends the process at the wave boundary.
        if (exitRequested) {
            System.exit(0);
        }
        // Wave 0 is reached only from resetGame; it restores the starting loadout before the first
        // wave.
        if (waveNumber == 0) {
            tankSpeed = 20.0;
            shellSpeed = 80.0;
            tanksToSpawn = 5;
            missileCount = 0;
            burstLength = 1;
            bombsInFlight = 0;
            clusterEquipped = 0;
            clusterWave = 0;
            if (gameMode == 1) {
                burstLength = 2;
                missileCount = 0;
            }
            blastLevel = 0;
            migOffsetX = 160.0;
            migRange = 133.0;
            migFireInterval = 0.7;
            samLaunchRate = 11.0;
        }
        // Ground objects, effects and SAM missiles from the last wave are cleared, while bombs,
        // shells, pickups and MiGs carry over.
        clearSprites(tanks);
        clearSprites(samMissiles);
        clearSprites(buildings);
        clearSprites(samLaunchers);
        clearSprites(fires);
        clearSprites(blasts);
        clearSprites(nukeStems);
        clearSprites(nukeTops);
        clearSprites(trees);
        clearSprites(grassTufts);
        waveNumber++;
        // Cluster bombs end once the wave in which they were taken is over.
        if (clusterEquipped != 0 && waveNumber > clusterWave) {
            clusterEquipped = 0;
            showMessage("Wave complete.", "Normal bombs re-equipped");
        }
        // Example: wave 1 has 3 vehicles at speed 22 with shell speed 83. From wave 14 on, the
        // count stays at 16.
        tanksToSpawn = Math.min(waveNumber + 2, 16);
        tankSpeed = waveNumber * 2 + 20;
        shellSpeed = 80.0F + 3.0F * waveNumber;
        waveLabel = "Wave " + waveNumber;
        accuracyLabel = "";
        showWaveLabel = true;
        // The spawn mix is rebuilt from the base case. Each threshold below overrides the earlier
        // ones, so the last matching block wins, and MiGs start at wave 3.
        if (waveNumber > 0) {
            migInterval = 999999.0;
            probTank = 0.5;
            probZsu = 0.0;
            probJeep = 0.0;
            probTruck = 0.5;
            probVeteran = 0.0;
            zsuRange = 100.0;
            if (gameMode == 1) {
                probTank = 0.1F;
                probZsu = 0.0;
                probJeep = 0.4F;
                probTruck = 0.5;
                probVeteran = 0.0;
            }
        }
        if (waveNumber >= 3) {
            migInterval = 40.0;
            probTank = 0.25;
            probZsu = 0.2F;
            probJeep = 0.25;
            probTruck = 0.3F;
            probVeteran = 0.0;
            zsuRange = 120.0;
        }
        if (waveNumber >= 6) {
            migInterval = 30.0;
            probTank = 0.25;
            probZsu = 0.3F;
            probJeep = 0.3F;
            probTruck = 0.15F;
            probVeteran = 0.0;
            zsuRange = 150.0;
        }
        if (waveNumber >= 8) {
            migInterval = 22.0;
            probTank = 0.25;
            probZsu = 0.4F;
            probJeep = 0.25;
            probTruck = 0.1F;
            probVeteran = 0.3F;
        }
        if (waveNumber >= 12) {
            probVeteran = 0.6F;
            migInterval = 18.0;
            zsuRange = 180.0;
        }
        if (waveNumber >= 18) {
            probVeteran = 0.8F;
            migInterval = 18.0;
            zsuRange = 210.0;
        }
        if (waveNumber >= 24) {
            probVeteran = 0.9F;
            migInterval = 18.0;
            zsuRange = 250.0;
        }
        // The first MiG of a wave comes after a full interval.
        migTimer = migInterval;
        generateTerrain();
        // Every fifth wave in standard mode is a cluster wave: a cluster pickup 80 units above the
        // middle of the ground, and 7 extra vehicles instead of buildings.
        if (waveNumber % 5 == 0 && gameMode == 0) {
            spawnClusterPickup(gameWidth / 2, groundHeight(gameWidth / 2) + 80.0);
            tanksToSpawn += 7;
        } else {
            // A count of 0 means 1 or 2 buildings at random; a load passes the saved count.
            if (buildingCount == 0) {
                buildingCount = (int) Math.ceil(Math.random() * 2.0);
            }
            for (int i = 0; i < buildingCount; i++) {
                int index = findFreeSprite(buildings);
                // Half the picks are buildings with 150 hit points and half bunkers with 400.
                if (Math.random() < 0.5) {
                    buildings[index].kind = 7;
                    buildings[index].maxHitPoints = 150;
                    buildings[index].hitPoints = 150;
                } else {
                    buildings[index].kind = 28;
                    buildings[index].maxHitPoints = 400;
                    buildings[index].hitPoints = 400;
                }
                placeOnGround(buildings[index]);
            }
        }
        // From wave 3 there is one SAM site per two waves, up to 10, so wave 3 has 1 and wave 8
        // has 4. Each missile starts on its rail pointing up, 6 units right of and 7 above the
        // site.
        if (waveNumber >= 3) {
            int siteCount = Math.min(waveNumber / 2, samLaunchers.length);
            for (int i = 0; i < siteCount; i++) {
                int site = findFreeSprite(samLaunchers);
                int missile = findFreeSprite(samMissiles);
                placeOnGround(samLaunchers[site]);
                samLaunchers[site].maxHitPoints = 200;
                samLaunchers[site].hitPoints = 200;
                samMissiles[missile].posX = samLaunchers[site].posX + 6.0;
                samMissiles[missile].posY = samLaunchers[site].posY + 7.0;
                samMissiles[missile].kind = 12;
                samMissiles[missile].velocityX = 0.0;
                samMissiles[missile].velocityY = 0.0;
                samMissiles[missile].angle = Math.PI / 2;
            }
        }
        // Each grassTufts sprite is placed at a random height below the ground surface. settleOnGround
        // removes it once the ground drops below it.
        for (FlameSprite grass : grassTufts) {
            grass.alive = true;
            grass.posX = Math.random() * gameWidth;
            grass.posY = Math.random() * groundHeight(grass.posX);
        }
        // Between 6 and 20 trees, each of three kinds with roughly equal odds; the rest of the
        // pool is cleared.
        int treeCount = (int) Math.ceil(6.0 + Math.random() * (trees.length - 6));
        for (int i = 0; i < trees.length; i++) {
            if (i < treeCount) {
                trees[i].alive = true;
                trees[i].posX = Math.random() * gameWidth;
                trees[i].posY = groundHeight(trees[i].posX);
                double roll = Math.random();
                if (roll < 0.33F) {
                    trees[i].kind = 29;
                } else if (roll < 0.67F) {
                    trees[i].kind = 30;
                } else {
                    trees[i].kind = 31;
                }
            } else {
                trees[i].alive = false;
            }
        }
        // Later placements flatten the ground again, so earlier sites and buildings are
        // re-grounded here.
        for (SamLauncher site : samLaunchers) {
            if (site.alive) {
                site.posY = groundHeight(site.posX);
                site.missile.posY = site.posY + 7.0;
            }
        }
        for (BombSprite building : buildings) {
            if (building.alive) {
                building.posY = groundHeight(building.posX);
            }
        }
        // The plane is lifted to 40 above the new ground if it would start within 20 of it.
        if (player.posY < groundHeight(player.posX) + 20.0) {
            player.posY = groundHeight(player.posX) + 40.0;
        }
    }

    private void drawTitleScreen(Canvas canvas) {
        // Title screen: the instructions backdrop and menu buttons, plus Continue when a saved
        // game still has lives.
        canvas.drawBitmap(instructionsBitmap, 0.0F, 0.0F, null);
        for (int pass = 0; pass < 2; pass++) {
            drawSprite(canvas, buyGameButton, 230.0, 135.0);
            drawSprite(canvas, exitGameButton, 359.0, 135.0);
            drawSprite(canvas, newGameButton, 130.0, 135.0);
            drawSprite(canvas, settingsButton, 459.0, 135.0);
            // splashState caches this check. 'se' holds the saved lives, and a value of 0 or more
            // means a game can be continued. loseLife and leaving a game reset splashState to 0 so
            // the check runs again.
            if (splashState == 0) {
                if (activity.getPreferences(Context.MODE_PRIVATE).getInt("se", -1) >= 0) {
                    splashState = 1;
                } else {
                    splashState = -1;
                }
            }
            if (splashState == 1) {
                drawSprite(canvas, continueButton, 130.0, 216.0);
            }
            if (joystickEnabled) {
                drawSprite(canvas, joystick, worldWidth - 160.0, worldHeight - 10.0);
            }
            if (soundEnabled) {
                drawSprite(canvas, soundOnButton, 471.0, 59.0);
            } else {
                drawSprite(canvas, soundOffButton, 471.0, 59.0);
            }
        }
    }

    // Places a ground structure at a random x and levels the ground under it
    private void placeOnGround(SpriteBase sprite) {
        // x lies between 110 and 30 units short of the right edge, for example 110 to 539 for a
        // width of 569. Relaxing can move flattened points, so flattening and relaxing run twice.
        sprite.posX = Math.random() * (gameWidth - 30 - 110) + 110.0;
        flattenTerrain(sprite.posX - spriteWidths[sprite.kind] / 2, sprite.posX + spriteWidths[sprite.kind] / 2);
        relaxTerrain();
        flattenTerrain(sprite.posX - spriteWidths[sprite.kind] / 2, sprite.posX + spriteWidths[sprite.kind] / 2);
        relaxTerrain();
        sprite.posY = groundHeight(sprite.posX);
    }

    /**
     * The hit area is the button plus a 15-unit margin on each side, in base units with y up; the
     * button itself spans x to x + width and y - height to y.
     */
    private boolean isOnBombButton(double x, double y) {
        return x > bombButtonX - 15 && x < bombButtonX + bombButtonWidth + 15 && y < bombButtonY + 15
                && y > bombButtonY - bombButtonHeight - 15;
    }

    /**
     * Full volume.
     */
    private void playSoundNow(int soundId) {
        if (soundEnabled) {
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    /**
     * Single-line banner shown for 4 s.
     */
    private void showHint(String text) {
        message1 = text;
        message2 = "";
        message3 = "";
        messageTimer = 4.0;
    }

    /**
     * Removes sprites more than 50 units outside the game area.
     */
    private void removeOffscreen(SpriteBase[] sprites) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive && (sprite.posX < -50.0 || sprite.posX > gameWidth + 50 || sprite.posY < -50.0
                    || sprite.posY > gameHeight + 50)) {
                sprite.alive = false;
            }
        }
    }

    /**
     * The nuke button takes presses only while ammunition remains, during its icon blink, or in
     * the layout editor; otherwise taps there steer instead.
     */
    private boolean isOnNukeButton(double x, double y) {
        return (missileCount > 0 || !(nukeIconTimer <= 0.0) || state == 7) && x > nukeButtonX - 15
                && x < nukeButtonX + nukeButtonWidth + 15 && y < nukeButtonY + 15 && y > nukeButtonY - nukeButtonHeight - 15;
    }

    /**
     * Advances the game by the wall time since the last tick. It is skipped until frameTime
     * reaches nextTickTime, which resuming sets 100 ms ahead. Because the delta is capped, a 250
     * ms stall gives one 0.1 s step.
     */
    static void updateFrame(theview view) {
        if (view.nextTickTime <= view.frameTime) {
            view.frameDelta = (view.frameTime - view.nextTickTime) / 1000.0F;
            if (view.frameDelta > 0.1F) {
                view.frameDelta = 0.1F;
            }
            view.playTime += view.frameDelta;
            // The delayed back-key toggle fires here.
            if (view.pauseTimer > 0.0) {
                view.pauseTimer -= view.frameDelta;
                if (view.pauseTimer <= 0.0) {
                    if (view.state == 2) {
                        view.resumeGame();
                    } else if (view.state == 4) {
                        view.pauseGame();
                    }
                }
            }
            // slow motion during the first part of the nuke flash
            if (view.flashActive) {
                view.flashTimer += view.frameDelta;
                if (view.flashTimer < 1.3F) {
                    view.frameDelta /= 2.0;
                }
                if (view.flashTimer > 2.0) {
                    view.flashActive = false;
                    view.flashTimer = 0.0;
                }
            }
            // During the flash, timers count down by the slowed delta.
            view.tankSpawnTimer -= view.frameDelta;
            view.messageTimer -= view.frameDelta;
            if (view.bombCooldown >= 0.0) {
                view.bombCooldown -= view.frameDelta;
            }
            if (view.launchCooldown >= 0.0) {
                view.launchCooldown -= view.frameDelta;
            }
            if (view.touchCooldown >= 0.0) {
                view.touchCooldown -= view.frameDelta;
            }
            view.tanksAlive = countActive(view.tanks);
            // A spawn is due every max(6 - wave, 3) seconds (5 s on wave 1, 3 s from wave 3 on),
            // and only while fewer than 9 vehicles live, which leaves one pool slot free.
            if (view.tanksToSpawn > 0 && view.tankSpawnTimer <= 0.0) {
                view.tankSpawnTimer = Math.max(6 - view.waveNumber, 3);
                if (view.tanksAlive < view.tanks.length - 1) {
                    Tank tank = view.tanks[findFreeSprite(view.tanks)];
                    // Vehicles enter just outside either edge, aiming at the end ground point on
                    // that side.
                    if (Math.random() < 0.5) {
                        tank.posX = view.gameWidth + 10;
                        tank.posY = view.terrain[view.terrain.length - 1].y;
                        tank.segment = view.terrain.length - 1;
                    } else {
                        tank.posX = -10.0;
                        tank.posY = view.terrain[0].y;
                        tank.segment = 0;
                    }
                    tank.deathTimer = -1.0;
                    // Cruise speed varies by up to 10 either way around the wave speed.
                    tank.cruiseSpeed = view.tankSpeed + (Math.random() - 0.5) * 20.0;
                    // One roll is tested against cumulative bands: ZSU, then tank, jeep and truck.
                    // Example at wave 3: under 0.2 is a ZSU, under 0.45 a tank, under 0.7 a jeep,
                    // and under 1.0 a truck. Jeeps move twice as fast and trucks 1.5 times.
                    double roll = Math.random();
                    if (roll < view.probZsu) {
                        if (Math.random() < view.probVeteran) {
                            tank.kind = 23;
                        } else {
                            tank.kind = 6;
                        }
                        tank.range = view.zsuRange;
                        tank.maxHitPoints = 100;
                        tank.hitPoints = 100;
                    } else if (roll < view.probZsu + view.probTank) {
                        tank.kind = 0;
                        tank.range = 0.0;
                        tank.maxHitPoints = 200;
                        tank.hitPoints = 200;
                    } else if (roll < view.probZsu + view.probTank + view.probJeep) {
                        tank.kind = 22;
                        tank.range = 0.0;
                        tank.cruiseSpeed *= 2.0;
                        tank.maxHitPoints = 50;
                        tank.hitPoints = 50;
                    } else if (roll < view.probZsu + view.probTank + view.probJeep + view.probTruck) {
                        tank.kind = 21;
                        tank.range = 0.0;
                        tank.cruiseSpeed *= 1.5;
                        tank.maxHitPoints = 50;
                        tank.hitPoints = 50;
                    }
                    // The vehicle heads for the terrain point it entered beside.
                    setVelocityTowards(tank, view.terrain[tank.segment].x, view.terrain[tank.segment].y, tank.cruiseSpeed);
                    view.tanksToSpawn--;
                    view.tanksAlive++;
                }
            }
            // The wave ends once everything has spawned and no vehicles, buildings or SAM missiles
            // remain. A site whose missile is gone does not hold the wave open.
            if (view.tanksToSpawn <= 0 && view.tanksAlive <= 0 && countActive(view.buildings) <= 0
                    && countActive(view.samMissiles) <= 0) {
                // The summary runs once, while waveEndTimer is still exactly 0.
                if (view.waveEndTimer == 0.0) {
                    int accuracy = 100;
                    if (view.waveShots > 0) {
                        accuracy = (int) ((double) view.waveHits / view.waveShots * 100.0);
                    }
                    // On an accuracy wave, full accuracy earns a life; otherwise the message
                    // announces the next wave and whether it is an accuracy or cluster wave. For
                    // example, ending wave 5 announces wave 6 as the accuracy wave.
                    if (view.waveNumber % 6 == 0 && view.player.alive) {
                        if (accuracy >= 100) {
                            view.showMessage3("Accuracy: " + accuracy + "%", "Extra Life!", "Wave " + (view.waveNumber + 1));
                            view.lives++;
                        } else if (view.gameMode == 1) {
                            view.showMessage3("Accuracy: " + accuracy + "%", "Life not awarded - ammo isn't free!",
                                    "Wave " + (view.waveNumber + 1));
                        } else {
                            view.showMessage3("Accuracy: " + accuracy + "%", "Life not awarded - bombs aren't free!",
                                    "Wave " + (view.waveNumber + 1));
                        }
                    } else if ((view.waveNumber + 1) % 6 == 0) {
                        view.showMessage3("Accuracy: " + accuracy + "%", "Wave " + (view.waveNumber + 1) + " - Accuracy Wave",
                                "Get 100% accuracy this wave to earn extra life");
                    } else if ((view.waveNumber + 1) % 5 == 0 && view.gameMode == 0) {
                        view.showMessage("Accuracy: " + accuracy + "%",
                                "Wave " + (view.waveNumber + 1) + " - Cluster Bomb Wave!");
                    } else {
                        view.showMessage("Accuracy: " + accuracy + "%", "Wave " + (view.waveNumber + 1));
                    }
                    view.waveHits = 0;
                    view.waveShots = 0;
                    // Stats are saved with the wave counters just reset, so a resume starts at the
                    // next wave.
                    view.saveStats();
                }
                view.waveEndTimer += view.frameDelta;
                // The next wave begins 2.8 s after the summary.
                if (view.waveEndTimer > 2.8F) {
                    view.startWave(0);
                    view.waveEndTimer = 0.0;
                }
            }
            // Nukes arm through four messages 0.8 s apart and are ready after 3.2 s.
            if (view.missileCount > 0 && !view.weaponReady) {
                view.safetyTimer += view.frameDelta;
                if (view.safetyTimer < 0.8) {
                    view.showMessage("-1st safety released-", "");
                } else if (view.safetyTimer < 1.6) {
                    view.showMessage("-1st safety released-", "-2nd safety released-");
                } else if (view.safetyTimer < 2.4) {
                    view.showMessage("-3rd safety released-", "");
                } else if (view.safetyTimer < 3.2) {
                    view.showMessage("-3rd safety released-", "-4th safety released-");
                } else {
                    view.showHint("--- WEAPON READY! ---");
                    view.weaponReady = true;
                }
            }
            // The game-over state follows 3 s after the last life is lost.
            if (view.lives < 0) {
                view.restartTimer += view.frameDelta;
                if (view.restartTimer > 3.0) {
                    view.setGameState(1);
                    view.restartTimer = 0.0;
                }
            }
            // Invulnerability lasts while the timer is positive; loseLife sets it to 4 s.
            if (view.player.invulnerableTimer > 0.0) {
                view.player.invulnerable = true;
                view.player.invulnerableTimer -= view.frameDelta;
            } else {
                view.player.invulnerable = false;
            }
            view.updateTanks();
            for (EnemySprite mig : view.migs) {
                if (mig.alive) {
                    mig.fireCooldown -= view.frameDelta;
                    boolean readyToFire = mig.fireCooldown <= 0.0;
                    boolean canFire = !mig.shotDown & readyToFire;
                    // A MiG fires when the plane is within migRange of the point migOffsetX ahead
                    // of it, at most once per migFireInterval. It fires lead shells at 1.8 times
                    // the vehicle shell speed, with a range of 9999.
                    if (distanceToSprite(view.player, mig.posX - view.migOffsetX, mig.posY) <= view.migRange & canFire
                            & view.player.alive) {
                        mig.fireCooldown = view.migFireInterval;
                        view.fireLeadShell(mig, view.player, 1.8 * view.shellSpeed, 9999.0);
                    }
                    if (mig.posX < -50.0) {
                        mig.alive = false;
                    }
                    // A shot-down MiG falls under 90 units/s² of gravity, points along its path,
                    // and trails smoke from its tail. It explodes at size 2 on reaching the
                    // ground, leaving the smoke there.
                    if (mig.shotDown) {
                        mig.velocityY -= 90.0 * view.frameDelta;
                        mig.angle = Math.atan2(mig.velocityY, mig.velocityX);
                        mig.smoke.posX = mig.posX - Math.cos(mig.angle) * (view.spriteWidths[10] / 2 - 3);
                        mig.smoke.posY = mig.posY - Math.sin(mig.angle) * (view.spriteWidths[10] / 2 - 3);
                        if (mig.posY < view.groundHeight(mig.posX)) {
                            view.explodeSprite(mig, 2);
                            mig.smoke.posX = mig.posX + Math.cos(mig.angle) * (view.spriteWidths[10] / 2);
                            mig.smoke.posY = view.groundHeight(mig.smoke.posX);
                        }
                    }
                }
            }
            for (SamLauncher site : view.samLaunchers) {
                // The chance per tick is frameDelta / samLaunchRate. For example, a 0.02 s tick
                // with rate 11 gives about 0.18 percent, roughly one launch every 11 s per loaded
                // site.
                if (site.alive && Math.random() * view.samLaunchRate < view.frameDelta && site.missile.alive
                        && site.missile.kind == 12) {
                    site.missile.kind = 11;
                    site.missile.unguided = false;
                    site.missile.velocityY = site.missile.flightSpeed;
                    view.playSound(view.soundMissileLaunch, 0.7F);
                }
            }
            // Fires emit smoke every second; the first puff comes after the 0.5 s that spawnFire
            // sets.
            for (ShockwaveSprite fire : view.fires) {
                if (fire.alive) {
                    fire.smokeTimer -= view.frameDelta;
                    fire.timeLeft -= view.frameDelta;
                }
                if (fire.timeLeft < 0.0) {
                    fire.alive = false;
                }
                if (fire.smokeTimer < 0.0) {
                    fire.smokeTimer = 1.0;
                    view.spawnSmoke(fire.posX, fire.posY + 10.0, 19);
                }
            }
            // MiG smoke uses the same timing, and shootDownMig starts its first puff after 0.2 s.
            for (ShockwaveSprite fire : view.migSmokes) {
                if (fire.alive) {
                    fire.smokeTimer -= view.frameDelta;
                    fire.timeLeft -= view.frameDelta;
                }
                if (fire.timeLeft < 0.0) {
                    fire.alive = false;
                }
                if (fire.smokeTimer < 0.0) {
                    fire.smokeTimer = 1.0;
                    view.spawnSmoke(fire.posX, fire.posY + 10.0, 19);
                }
            }
            view.migTimer -= view.frameDelta;
            // The next MiG comes after 0.5 to 1.5 intervals. It enters 500 units beyond the right
            // edge and 50 below the top, flying left at its flight speed, with a 2 s warning.
            if (view.migTimer < 0.0) {
                view.migTimer = view.migInterval * (0.5 + Math.random());
                int index = spawnSprite(view.migs, view.gameWidth + 500, view.gameHeight - 50);
                if (view.zoomLevel == -1) {
                    view.migs[index].posY -= 15.0;
                }
                view.migs[index].maxHitPoints = 150;
                view.migs[index].hitPoints = 150;
                view.migs[index].velocityX = -view.migs[index].flightSpeed;
                view.migs[index].velocityY = 0.0;
                SpriteBase mig = view.migs[index];
                mig.angle = Math.atan2(mig.velocityY, mig.velocityX);
                view.migs[index].shotDown = false;
                view.migs[index].smoke.alive = false;
                view.migWarningTimer = 2.0;
                view.showMessage("MiG detected", "Get low!");
                view.playSound(view.soundBeep, 0.75F);
            }
            // The plane wraps horizontally: 8 units past the right edge it reappears at -5, and 8
            // past the left edge at gameWidth + 5.
            if (view.player.posX > view.gameWidth + 8) {
                view.player.posX = -5.0;
                if (view.gamesPlayed < 2 && view.steerCount < 2 && view.playTime > 12.0) {
                    view.showHint("tap the screen to steer the plane");
                }
            }
            if (view.player.posX < -8.0) {
                view.player.posX = view.gameWidth + 5;
            }
            // Hitting the top edge turns the climb into a descent and cancels any turn in
            // progress.
            if (view.player.posY >= view.gameHeight) {
                view.player.posY = view.gameHeight;
                view.player.velocityY = -Math.abs(view.player.velocityY);
                view.player.angle = Math.atan2(view.player.velocityY, view.player.velocityX);
                view.planeTurning = false;
            }
            // Touching the ground costs a life and bounces the plane upwards; while invulnerable,
            // only the bounce happens.
            if (view.player.posY <= view.groundHeight(view.player.posX)) {
                view.loseLife();
                view.player.velocityY = Math.abs(view.player.velocityY);
                view.player.angle = Math.atan2(view.player.velocityY, view.player.velocityX);
            }
            // The gun mode shows its level sprite unless a turn is under way.
            if (!view.steering && !view.planeTurning) {
                if (view.gameMode == 1) {
                    view.player.kind = 32;
                }
            } else {
                if (view.steering) {
                    view.steerCount++;
                    view.steering = false;
                }
                // Turns at 2π rad per second the short way round, snapping to the target once the
                // remaining turn fits in one tick. Example: heading 0, target π/2 and a 0.02 s
                // tick give 1.571 > 0.126, so the heading grows by 0.126.
                double turn = view.targetAngle - view.player.angle;
                if (Math.abs(turn) > 0.002) {
                    if (Math.abs(turn) <= 2 * Math.PI * view.frameDelta) {
                        view.player.angle = view.targetAngle;
                        view.planeTurning = false;
                    } else {
                        view.planeTurning = true;
                        if (turn < Math.PI && turn > 0.0 || turn < -Math.PI) {
                            view.player.angle += 2 * Math.PI * view.frameDelta;
                        } else {
                            view.player.angle -= 2 * Math.PI * view.frameDelta;
                            // Clockwise turns show the diving sprite of the gun mode.
                            if (view.gameMode == 1) {
                                view.player.kind = 34;
                            }
                        }
                        if (view.player.angle < -Math.PI) {
                            view.player.angle += 2 * Math.PI;
                        }
                        if (view.player.angle > Math.PI) {
                            view.player.angle -= 2 * Math.PI;
                        }
                    }
                }
                // Velocity follows the heading at cruise speed.
                view.player.velocityX = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                view.player.velocityY = Math.sin(view.player.angle) * view.player.cruiseSpeed;
            }
            if (view.gameMode == 1) {
                // the gun slows the plane while firing
                if (view.gunSlowTimer > 0.0) {
                    view.player.cruiseSpeed = 56.0;
                    view.player.velocityX = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                    view.player.velocityY = Math.sin(view.player.angle) * view.player.cruiseSpeed;
                    view.gunSlowTimer -= view.frameDelta;
                } else {
                    view.player.cruiseSpeed = 80.0;
                    view.player.velocityX = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                    view.player.velocityY = Math.sin(view.player.angle) * view.player.cruiseSpeed;
                }
                // Burst rounds fire every 0.08 s, each one extending the slowdown to 0.6 s, and
                // the gun sound stops after the last round.
                if (view.burstCount > 0) {
                    view.gunShotTimer -= view.frameDelta;
                    if (view.gunShotTimer < 0.0) {
                        view.fireGun();
                        view.burstCount--;
                        view.gunShotTimer = 0.08F;
                        view.gunSlowTimer = 0.6;
                        if (view.burstCount == 0) {
                            if (view.soundEnabled) {
                                view.soundPool.stop(view.gunStreamId);
                                view.gunSoundPlaying = false;
                            }
                            view.gunShotTimer = -1.0;
                        }
                    }
                }
            }
            for (PlayerSprite missile : view.samMissiles) {
                if (missile.alive && missile.kind == 11) {
                    // Guided missiles wrap at the edges like the plane; unguided ones fly off and
                    // are removed.
                    if (missile.posX > view.gameWidth + 8 && !missile.unguided) {
                        missile.posX = -5.0;
                    }
                    if (missile.posX < -8.0 && !missile.unguided) {
                        missile.posX = view.gameWidth + 5;
                    }
                    // Ground contact gives a size 0 explosion with its crater.
                    if (missile.posY <= view.groundHeight(missile.posX)) {
                        view.explodeSprite(missile, 0);
                    }
                    if (view.hitsPlayer(missile)) {
                        view.playSound(view.soundMissileHit, 0.75F);
                        view.loseLife();
                        missile.alive = false;
                        view.spawnSmoke(view.player.posX, view.player.posY, 4);
                    }
                    // A missile passing within half a MiG width of a MiG shoots it down and bursts
                    // in the air.
                    for (EnemySprite mig : view.migs) {
                        if (mig.alive && distanceBetweenSprites(missile, mig) < view.spriteWidths[10] / 2) {
                            view.playSound(view.soundMissileHit, 0.75F);
                            view.shootDownMig(mig);
                            view.explodeSprite(missile, -1);
                        }
                    }
                    // homing towards the player
                    if (view.player.alive) {
                        double bearing = Math.atan2(view.player.posY - missile.posY, view.player.posX - missile.posX);
                        double turn = bearing - missile.angle;
                        // Homes at samTurnRate radians per second the short way round, snapping
                        // once the remaining turn fits in one tick.
                        if (Math.abs(turn) > 0.002F && !missile.unguided) {
                            if (Math.abs(turn) <= view.samTurnRate * view.frameDelta) {
                                missile.angle = bearing;
                            } else {
                                if (turn < 3.14 && turn > 0.0 || turn < -3.14) {
                                    missile.angle += view.samTurnRate * view.frameDelta;
                                } else {
                                    missile.angle -= view.samTurnRate * view.frameDelta;
                                }
                                if (missile.angle < -Math.PI) {
                                    missile.angle += 2 * Math.PI;
                                }
                                if (missile.angle > Math.PI) {
                                    missile.angle -= 2 * Math.PI;
                                }
                            }
                        }
                    }
                    missile.velocityX = Math.cos(missile.angle) * missile.flightSpeed;
                    missile.velocityY = Math.sin(missile.angle) * missile.flightSpeed;
                }
            }
            // Expired blasts leave a smoke puff; in the gun mode, small impacts leave one only 15
            // percent of the time.
            for (Blast blast : view.blasts) {
                if (blast.alive) {
                    blast.timeLeft -= view.frameDelta;
                    if (blast.timeLeft <= 0.0) {
                        blast.alive = false;
                        if (view.gameMode == 1 && blast.kind == 3) {
                            if (Math.random() < 0.15F) {
                                view.spawnSmoke(blast.posX, blast.posY, 19);
                            }
                        } else {
                            view.spawnSmoke(blast.posX, blast.posY + 20.0, 19);
                        }
                    }
                }
            }
            for (Bomb puff : view.smokePuffs) {
                if (puff.alive) {
                    puff.timeLeft -= view.frameDelta;
                    if (puff.timeLeft <= 0.0) {
                        puff.alive = false;
                    }
                }
            }
            for (Pickup pickup : view.pickups) {
                if (pickup.alive) {
                    // Pickups sway sideways at 25 times the cosine of their height over 8 while
                    // rising.
                    pickup.velocityX = 25.0 * Math.cos(pickup.posY / 8.0);
                    // A pickup is collected when the centres are closer than half the sum of the
                    // pickup and plane widths. A bomb pickup adds one to burstLength, up to 10.
                    // Kind 9 gives 4 rockets in the gun mode or one nuke. Blast power rises to at
                    // most 2, and the cluster pickup equips cluster bombs for the current wave.
                    if (distanceBetweenSprites(pickup, view.player) < (view.spriteWidths[8]
                            + view.spriteWidths[view.player.kind]) / 2) {
                        pickup.alive = false;
                        if (pickup.kind == 8) {
                            view.burstLength++;
                            if (view.gameMode == 1 && view.burstLength == 3) {
                                view.showHint("Burst length increased");
                            }
                            if (view.burstLength > 10) {
                                view.burstLength = 10;
                            }
                        } else if (pickup.kind == 9) {
                            if (view.gameMode == 1) {
                                view.missileCount += 4;
                            } else {
                                view.missileCount++;
                            }
                        } else if (pickup.kind == 15) {
                            if (view.blastLevel == 0) {
                                view.showHint("Blast power increased");
                            }
                            view.blastLevel++;
                            if (view.blastLevel > 2) {
                                view.blastLevel = 2;
                            }
                        } else if (pickup.kind == 35) {
                            view.clusterEquipped = 1;
                            view.clusterWave = view.waveNumber;
                            view.showHint("Cluster bombs equipped!");
                        }
                    }
                }
            }
            // gun tracers widen as they fade
            for (Smoke trail : view.smokeTrails) {
                if (trail.alive) {
                    double spread = view.frameDelta * 3.0;
                    double left = trail.heading + Math.PI / 2;
                    double right = trail.heading - Math.PI / 2;
                    // Corners 0 and 3 move to the left of the heading and corners 1 and 2 to the
                    // right, widening the tracer by 3 units per second on each side.
                    trail.xs[0] += Math.cos(left) * spread;
                    trail.xs[3] += Math.cos(left) * spread;
                    trail.ys[0] += Math.sin(left) * spread;
                    trail.ys[3] += Math.sin(left) * spread;
                    trail.xs[1] += Math.cos(right) * spread;
                    trail.xs[2] += Math.cos(right) * spread;
                    trail.ys[1] += Math.sin(right) * spread;
                    trail.ys[2] += Math.sin(right) * spread;
                    trail.advance(view.frameDelta);
                    trail.life -= view.frameDelta;
                    if (trail.life <= 0.0) {
                        trail.alive = false;
                    }
                }
            }
            if (view.gameMode != 1) {
                for (Bullet bomb : view.bullets) {
                    if (bomb.alive) {
                        double ground = view.groundHeight(bomb.posX);
                        // Landed bomblets wait out their fuse of up to 0.4 s, then explode at size
                        // 0.
                        if (bomb.mode == 2 && bomb.landed) {
                            bomb.fuse -= view.frameDelta;
                            if (bomb.fuse <= 0.0) {
                                view.explodeSprite(bomb, 0);
                            }
                        }
                        // On reaching the ground, a nuke detonates, a bomblet stops, and a plain
                        // or cluster bomb explodes at the current blast level.
                        if (bomb.posY <= ground) {
                            if (bomb.mode == 10) {
                                view.explodeSprite(bomb, 3);
                            } else if (bomb.mode == 2) {
                                bomb.velocityY = 0.0;
                                bomb.velocityX = 0.0;
                                bomb.landed = true;
                            } else {
                                view.bombsInFlight--;
                                view.explodeSprite(bomb, view.blastLevel);
                            }
                        } else if (bomb.mode == 1) {
                            // cluster bomb opens above the ground and scatters bomblets
                            bomb.fuse -= view.frameDelta;
                            // A cluster bomb opens once 0.7 s have passed and it is within 140
                            // units of the ground. It releases 8 bomblets with up to 60 units/s of
                            // spread across its path plus jitter, and two casing halves thrown
                            // apart at 40 units/s and spinning at 180°/s. If it reaches the ground
                            // first, it explodes like a plain bomb.
                            if (bomb.posY <= ground + 140.0 && bomb.fuse <= 0.0) {
                                for (int i = 0; i < 8; i++) {
                                    Bullet bomblet = view.bullets[findFreeSprite(view.bullets)];
                                    bomblet.posX = bomb.posX + (Math.random() - 0.5) * 3.0;
                                    bomblet.posY = bomb.posY + (Math.random() - 0.5) * 3.0;
                                    bomblet.angle = bomb.angle;
                                    bomblet.velocityX = bomb.velocityX + (Math.random() - 0.5) * 20.0;
                                    bomblet.velocityY = bomb.velocityY + (Math.random() - 0.5) * 20.0;
                                    double spread = (Math.random() - 0.5) * 120.0;
                                    bomblet.velocityX += Math.cos(bomb.angle + Math.PI / 2) * spread;
                                    bomblet.velocityY += spread * Math.sin(bomb.angle + Math.PI / 2);
                                    bomblet.kind = 39;
                                    bomblet.mode = 2;
                                    bomblet.fuse = Math.random() * 0.4;
                                    bomblet.landed = false;
                                }
                                Bullet upper = view.casingHalves[findFreeSprite(view.casingHalves)];
                                Bullet lower = view.casingHalves[findFreeSprite(view.casingHalves)];
                                upper.kind = 36;
                                lower.kind = 37;
                                upper.copyPosition(bomb);
                                lower.copyPosition(bomb);
                                upper.velocityX = bomb.velocityX * 0.2F;
                                upper.velocityY = bomb.velocityY * 0.2F;
                                lower.velocityX = bomb.velocityX * 0.2F;
                                lower.velocityY = bomb.velocityY * 0.2F;
                                upper.velocityX += 40.0 * Math.cos(bomb.angle + Math.PI / 2);
                                upper.velocityY += 40.0 * Math.sin(bomb.angle + Math.PI / 2);
                                lower.velocityX += 40.0 * Math.cos(bomb.angle - Math.PI / 2);
                                lower.velocityY += 40.0 * Math.sin(bomb.angle - Math.PI / 2);
                                upper.spin = Math.toRadians(180.0);
                                lower.spin = Math.toRadians(-180.0);
                                lower.fuse = 1.0;
                                upper.fuse = 1.0;
                                view.playSound(view.soundClusterBurst, 0.5F);
                                bomb.alive = false;
                                view.bombsInFlight--;
                                view.spawnSmoke(bomb.posX, bomb.posY, 4);
                            }
                        }
                        // Any bomb within the height of the kind-0 vehicle image from a live
                        // vehicle's centre explodes there.
                        for (Tank tank : view.tanks) {
                            if (tank.alive && tank.deathTimer <= 0.0 && distanceBetweenSprites(tank, bomb) < view.spriteHeights[0]) {
                                if (bomb.mode == 10) {
                                    view.explodeSprite(bomb, 3);
                                } else if (bomb.mode == 2) {
                                    view.explodeSprite(bomb, 0);
                                } else {
                                    view.bombsInFlight--;
                                    view.explodeSprite(bomb, view.blastLevel);
                                }
                            }
                        }
                    }
                }
                for (Bullet fragment : view.casingHalves) {
                    if (fragment.alive) {
                        fragment.fuse -= view.frameDelta;
                        if (fragment.fuse <= 0.0) {
                            fragment.alive = false;
                        }
                        // Spin decays by 1.5 times itself per second, and the halves vanish after
                        // 1 s.
                        fragment.spin -= fragment.spin * 1.5 * view.frameDelta;
                        fragment.angle += fragment.spin * view.frameDelta;
                    }
                }
            } else {
                for (Rocket rocket : view.rockets) {
                    if (rocket.alive) {
                        // Rockets feel 90 units/s² of gravity and 200 units/s² of thrust along
                        // their heading, and puff smoke every 0.1 s. Collisions use the tip, 3
                        // units short of the front of the image.
                        rocket.velocityY -= 90.0 * view.frameDelta;
                        rocket.angle = Math.atan2(rocket.velocityY, rocket.velocityX);
                        rocket.velocityX += Math.cos(rocket.angle) * 200.0 * view.frameDelta;
                        rocket.velocityY += Math.sin(rocket.angle) * 200.0 * view.frameDelta;
                        rocket.smokeTimer -= view.frameDelta;
                        if (rocket.smokeTimer <= 0.0) {
                            view.spawnSmoke(rocket.posX, rocket.posY, 4);
                            rocket.smokeTimer = 0.1F;
                        }
                        double tipX = Math.cos(rocket.angle) * (view.spriteWidths[33] / 2 - 3) + rocket.posX;
                        double tipY = Math.sin(rocket.angle) * (view.spriteWidths[33] / 2 - 3) + rocket.posY;
                        // The tip explodes on the ground, a vehicle, a MiG, a SAM site or a
                        // building, each within a reach tied to that target's image. Each later
                        // check runs only if the rocket is still alive.
                        if (tipY <= view.groundHeight(tipX)) {
                            view.detonate(tipX, tipY, view.blastLevel);
                            rocket.alive = false;
                        }
                        if (rocket.alive) {
                            for (Tank tank : view.tanks) {
                                if (tank.alive && distanceToSprite(tank, tipX, tipY) < view.spriteHeights[0]) {
                                    view.detonate(tipX, tipY, view.blastLevel);
                                    rocket.alive = false;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (EnemySprite mig : view.migs) {
                                if (mig.alive && distanceToSprite(mig, tipX, tipY) < view.spriteWidths[10] / 2) {
                                    view.playSound(view.soundMissileHit, 0.75F);
                                    view.shootDownMig(mig);
                                    view.detonate(tipX, tipY, -1);
                                    rocket.alive = false;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (SamLauncher site : view.samLaunchers) {
                                if (site.alive && distanceToSprite(site, tipX, tipY) < view.spriteHeights[13]) {
                                    view.detonate(tipX, tipY, view.blastLevel);
                                    rocket.alive = false;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (BombSprite building : view.buildings) {
                                if (building.alive && distanceToSprite(building, tipX, tipY) < view.spriteHeights[7] / 2) {
                                    view.detonate(tipX, tipY, view.blastLevel);
                                    rocket.alive = false;
                                }
                            }
                        }
                    }
                }
            }
            for (ExplosionSprite shell : view.shells) {
                if (shell.alive) {
                    // Shells hit the plane by the same three-circle test as hitsPlayer, with
                    // radius width/6 + 2 and a coarse reach of the plane's width.
                    if (distanceBetweenSprites(shell, view.player) < view.spriteWidths[view.player.kind]) {
                        view.nosePoint.x = view.player.posX
                                + Math.cos(view.player.angle) * view.spriteWidths[view.player.kind] / 3.0;
                        view.nosePoint.y = view.player.posY
                                + Math.sin(view.player.angle) * view.spriteWidths[view.player.kind] / 3.0;
                        view.tailPoint.x = view.player.posX
                                - Math.cos(view.player.angle) * view.spriteWidths[view.player.kind] / 3.0;
                        view.tailPoint.y = view.player.posY
                                - Math.sin(view.player.angle) * view.spriteWidths[view.player.kind] / 3.0;
                        boolean nearTail = distanceSpriteToPoint(shell, view.tailPoint) < view.spriteWidths[view.player.kind] / 6 + 2;
                        boolean nearCentre = distanceBetweenSprites(shell, view.player) < view.spriteWidths[view.player.kind] / 6 + 2;
                        boolean nearNose = distanceSpriteToPoint(shell, view.nosePoint) < view.spriteWidths[view.player.kind] / 6 + 2;
                        if (nearNose || nearCentre || nearTail) {
                            view.playSound(view.soundPlaneHit, 0.9F);
                            view.loseLife();
                            shell.alive = false;
                            view.spawnSmoke(shell.posX, shell.posY, 4);
                        }
                    }
                    // Range is spent at the vehicle shell speed per second. A shell that fizzles
                    // or hits the ground leaves a puff.
                    shell.rangeLeft -= view.frameDelta * view.shellSpeed;
                    if (shell.rangeLeft < 0.0) {
                        shell.alive = false;
                        view.spawnSmoke(shell.posX, shell.posY, 4);
                    }
                    if (shell.posY < view.groundHeight(shell.posX)) {
                        shell.alive = false;
                        view.spawnSmoke(shell.posX, shell.posY, 4);
                    }
                }
            }
            for (Bullet bomb : view.bullets) {
                if (bomb.alive) {
                    // Gravity pulls bombs at 90 units/s² and points them along their path;
                    // bomblets stop falling once on the ground.
                    if (bomb.mode != 2) {
                        bomb.velocityY -= 90.0 * view.frameDelta;
                        bomb.angle = Math.atan2(bomb.velocityY, bomb.velocityX);
                    } else if (bomb.posY > view.groundHeight(bomb.posX)) {
                        bomb.velocityY -= 90.0 * view.frameDelta;
                        bomb.angle = Math.atan2(bomb.velocityY, bomb.velocityX);
                    }
                }
            }
            // Gravity is applied to the casing halves, then every moving pool advances by velocity
            // times frameDelta.
            view.applyGravity(view.casingHalves);
            view.moveSprites(view.tanks);
            view.moveSprites(view.planes);
            view.moveSprites(view.bullets);
            view.moveSprites(view.rockets);
            view.moveSprites(view.shells);
            view.moveSprites(view.smokePuffs);
            view.moveSprites(view.pickups);
            view.moveSprites(view.samMissiles);
            view.moveSprites(view.migs);
            view.moveSprites(view.casingHalves);
            // Bombs more than 50 units outside the game area are dropped and lower the in-flight
            // count.
            for (Bullet bomb : view.bullets) {
                if (bomb.alive && (bomb.posX < -50.0 || bomb.posX > view.gameWidth + 50 || bomb.posY < -50.0
                        || bomb.posY > view.gameHeight + 50)) {
                    bomb.alive = false;
                    view.bombsInFlight--;
                }
            }
            view.removeOffscreen(view.shells);
            view.removeOffscreen(view.pickups);
            view.removeOffscreen(view.samMissiles);
            // The next delta is measured from this frame.
            view.nextTickTime = view.frameTime;
        }
    }

    /**
     * Euler step: position plus velocity times frameDelta.
     */
    final void moveSprites(SpriteBase[] sprites) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive) {
                sprite.posX += sprite.velocityX * frameDelta;
                sprite.posY += sprite.velocityY * frameDelta;
            }
        }
    }

    /**
     * Fixed button boxes in base units, matching the images drawn with their top-left corner at x
     * 130, 359 or 459 and a top edge of 135.
     */
    private static boolean isOnNewGameButton(double x, double y) {
        return x > 130.0 && x < 223.0 && y < 135.0 && y > 61.0;
    }

    /**
     * The same 90 units/s² of gravity as the other falling sprites.
     */
    final void applyGravity(SpriteBase[] sprites) {
        for (SpriteBase sprite : sprites) {
            if (sprite.alive) {
                sprite.velocityY -= 90.0 * frameDelta;
            }
        }
    }

    private static boolean isOnExitButton(double x, double y) {
        return x > 359.0 && x < 452.0 && y < 135.0 && y > 61.0;
    }

    /**
     * Buttons whose size depends on their image take the drawable's intrinsic size.
     */
    private boolean isOnBuyButton(double x, double y) {
        return x > 230.0 && x < buyGameButton.getIntrinsicWidth() + 230 && y < 135.0 && y > 61.0;
    }

    private boolean isOnSoundButton(double x, double y) {
        return x > 471.0 && x < soundOnButton.getIntrinsicWidth() + 471 && y < 59.0
                && y > 59 - soundOnButton.getIntrinsicHeight();
    }

    private static boolean isOnSettingsButton(double x, double y) {
        return x > 459.0 && x < 552.0 && y < 135.0 && y > 61.0;
    }

    /**
     * Caches each kind's first-frame size, scaled for drawing and unscaled for collisions. It must
     * rerun whenever scale changes, which initScreenLayout does.
     */
    private void computeSpriteSizes() {
        for (int i = 0; i < 40; i++) {
            spriteWidthsScaled[i] = Math.round(spriteFrames[i][0].getIntrinsicWidth() * scale);
            spriteHeightsScaled[i] = Math.round(spriteFrames[i][0].getIntrinsicHeight() * scale);
            spriteWidths[i] = spriteFrames[i][0].getIntrinsicWidth();
            spriteHeights[i] = spriteFrames[i][0].getIntrinsicHeight();
        }
    }

    /**
     * Press in play, in game units: the bomb button, the nuke button, or otherwise a steering
     * target.
     */
    private void handleTouchDown(double x, double y) {
        touchX = x;
        touchY = y;
        if (isOnBombButton(scaleRatio * x, scaleRatio * y)) {
            dropBomb();
        } else if (isOnNukeButton(scaleRatio * x, scaleRatio * y)) {
            fireNuke();
        } else {
            targetX = x;
            targetY = y;
            // With the joystick, the heading is the direction from the joystick centre, in base
            // units; without it, the direction from the plane to the finger.
            if (joystickEnabled) {
                steering = true;
                targetAngle = Math.atan2(scaleRatio * y - joystickY, scaleRatio * x - joystickX);
            } else {
                steering = true;
                targetAngle = Math.atan2(y - player.posY, x - player.posX);
            }
        }
    }

    /**
     * Per-vehicle logic: dying vehicles only count down, while the others may fire and follow the
     * ground points.
     */
    final void updateTanks() {
        for (Tank tank : tanks) {
            if (tank.alive) {
                if (tank.deathTimer > 0.0) {
                    tank.deathTimer -= frameDelta;
                    if (tank.deathTimer <= 0.0) {
                        tank.alive = false;
                    }
                } else {
                    // Within range, the firing chance per tick is frameDelta / 0.8, about once
                    // every 0.8 s. The shell starts 10 units above the vehicle by shifting the
                    // vehicle for the call, and veterans lead their shots.
                    if (Math.random() * 0.8 < frameDelta && distanceBetweenSprites(tank, player) <= tank.range
                            && tank.deathTimer <= 0.0 && player.alive) {
                        tank.posY += 10.0;
                        if (tank.kind == 23) {
                            fireLeadShell(tank, player, shellSpeed, tank.range);
                        } else {
                            fireShell(tank, player.posX, player.posY, shellSpeed, tank.range);
                        }
                        tank.posY -= 10.0;
                    }
                    // A vehicle passing its target point's x moves on to the next point in its
                    // direction, and at either end of the terrain it turns back towards the
                    // neighbouring point. For example, a vehicle moving right towards point 5
                    // targets point 6 once it passes terrain[5].x.
                    if (tank.velocityX <= 0.0 && tank.posX < terrain[tank.segment].x) {
                        if (tank.segment - 1 >= 0) {
                            tank.segment--;
                            moveTank(tank, true);
                        } else {
                            tank.segment++;
                            moveTank(tank, false);
                        }
                    }
                    if (tank.velocityX > 0.0 && tank.posX > terrain[tank.segment].x) {
                        if (tank.segment + 1 < terrain.length) {
                            tank.segment++;
                            moveTank(tank, true);
                        } else {
                            tank.segment--;
                            moveTank(tank, false);
                        }
                    }
                    // Velocity and angle are refreshed every tick so the vehicle follows changes
                    // in ground height.
                    moveTank(tank, true);
                }
            }
        }
    }

    /**
     * Drag in play: moving onto a button fires only when the finger jumped more than 25 game units
     * since the last event. Smaller moves on a button do nothing; anywhere else they steer.
     */
    private void handleTouchDrag(double x, double y) {
        double moved = distance(x, y, touchX, touchY);
        touchX = x;
        touchY = y;
        if (isOnBombButton(scaleRatio * x, scaleRatio * y) && moved > 25.0) {
            dropBomb();
        } else if (isOnNukeButton(scaleRatio * x, scaleRatio * y) && moved > 25.0) {
            fireNuke();
        } else if (!isOnBombButton(scaleRatio * x, scaleRatio * y) && !isOnNukeButton(scaleRatio * x, scaleRatio * y)) {
            targetX = x;
            targetY = y;
            if (joystickEnabled) {
                steering = true;
                targetAngle = Math.atan2(scaleRatio * y - joystickY, scaleRatio * x - joystickX);
            } else {
                steering = true;
                targetAngle = Math.atan2(y - player.posY, x - player.posX);
            }
        }
    }

    /**
     * Counts bomb pickups still on screen so spawnPickup can keep the bomb total capped.
     */
    private int countBonusBombs() {
        int count = 0;
        for (Pickup pickup : pickups) {
            if (pickup.alive && pickup.kind == 8) {
                count++;
            }
        }
        return count;
    }

    // Limits how sharply the terrain slope may change between neighbouring points
    private void relaxTerrain() {
        // One pass from left to right compares the slope change at each point with 17 units. A
        // rise that steepens too fast lowers the next point to the limit, and a drop that bends
        // too fast lowers the current point by half the excess. For example, heights 10, 10, 40
        // change slope by 30, so the third point becomes 27.
        for (int i = 1; i < terrain.length - 1; i++) {
            double leftGradient = terrain[i].y - terrain[i - 1].y;
            double gradientChange = terrain[i + 1].y - terrain[i].y - leftGradient;
            if (gradientChange > 17.0) {
                terrain[i + 1].y = leftGradient + terrain[i].y + 17.0;
                if (terrain[i + 1].y < 0.0) {
                    terrain[i + 1].y = 0.0;
                }
            }
            if (gradientChange < -17.0) {
                terrain[i].y += (gradientChange + 17.0) / 2.0;
                if (terrain[i + 1].y < 0.0) {
                    terrain[i + 1].y = 0.0;
                }
            }
        }
    }

    private void generateTerrain() {
        // Random walk: the first point is 0 to 70 high, and the gradient starts within ±30 and
        // drifts by up to ±8.5 per point. A step that would leave the 0 to 70 band repeats the
        // previous height and resets the gradient to 0.
        columnStep = (double) gameWidth / (terrain.length - 1);
        terrain[0].y = Math.random() * 70.0;
        terrain[0].x = 0.0;
        double gradient = 60.0 * (Math.random() - 0.5);
        for (int i = 1; i < terrain.length; i++) {
            gradient += (Math.random() - 0.5) * 17.0;
            terrain[i].y = terrain[i - 1].y + gradient;
            if (terrain[i].y > 70.0) {
                terrain[i].y = terrain[i - 1].y;
                gradient = 0.0;
            }
            if (terrain[i].y < 0.0) {
                terrain[i].y = terrain[i - 1].y;
                gradient = 0.0;
            }
            terrain[i].x = (double) i / (terrain.length - 1) * gameWidth;
        }
    }

    final void loseLife() {
        // Invulnerable planes ignore hits. Otherwise a life and all upgrades are lost, and the
        // plane explodes as an air burst, or as a size 1 blast on the ground. It respawns at (200,
        // 200) flying right with 4 s of invulnerability, and the game state is saved.
        if (!player.invulnerable) {
            lives--;
            burstLength = 1;
            missileCount = 0;
            blastLevel = 0;
            safetyTimer = 0.0;
            clusterEquipped = 0;
            if (player.posY > groundHeight(player.posX)) {
                detonate(player.posX, player.posY, -1);
            } else {
                detonate(player.posX, player.posY, 1);
            }
            player.posX = 200.0;
            player.posY = 200.0;
            player.velocityY = 0.0;
            player.velocityX = 80.0;
            player.angle = 0.0;
            player.invulnerableTimer = 4.0;
            planeTurning = false;
            if (lives < 0) {
                player.alive = false;
            }
            // The save stores the current wave, so a continued game repeats it; the title then
            // rechecks whether to offer Continue.
            saveGameState();
            splashState = 0;
        }
    }

    private void dropBomb() {
        // Fired from the bomb button or key, at most once every 0.25 s.
        if (player.alive && !(bombCooldown > 0.0)) {
            bombCooldown = 0.25;
            bombIconTimer = 0.1F;
            if (gameMode == 1) {
                // In the gun mode, a new burst of burstLength rounds starts only after the
                // slowdown from the last round has ended. Each burst counts as one shot.
                if (gunSlowTimer <= 0.0) {
                    gunShotTimer = 0.0;
                    gunSlowTimer = 0.6;
                    burstCount = burstLength;
                    waveShots++;
                    launches++;
                    if (soundEnabled && !gunSoundPlaying) {
                        gunStreamId = soundPool.play(soundGau8, 1.0F, 1.0F, 10, 0, 1.0F);
                        gunSoundPlaying = true;
                    }
                }
            } else {
                // In standard mode, plain and cluster bombs in the air are recounted, and a new
                // bomb drops only while that count is below burstLength. It starts with the
                // plane's position, heading and velocity.
                bombsInFlight = 0;
                for (Bullet bomb : bullets) {
                    if (bomb.alive && bomb.mode != 10 && bomb.mode != 2) {
                        bombsInFlight++;
                    }
                }
                if (bombsInFlight < burstLength) {
                    int index = findFreeSprite(bullets);
                    waveShots++;
                    launches++;
                    bombsInFlight++;
                    bullets[index].posX = player.posX;
                    bullets[index].posY = player.posY;
                    bullets[index].angle = player.angle;
                    bullets[index].velocityY = player.velocityY;
                    bullets[index].velocityX = player.velocityX;
                    bullets[index].mode = clusterEquipped;
                    // Cluster bombs open no sooner than 0.7 s after release.
                    if (clusterEquipped == 0) {
                        bullets[index].kind = 2;
                    } else {
                        bullets[index].kind = 38;
                        bullets[index].fuse = 0.7;
                    }
                }
            }
        }
    }

    // Fires one gun round: traces it to the ground, digs a crater and damages whatever it crosses
    final void fireGun() {
        // Takes the first free tracer, or recycles slot 0.
        int index = 0;
        while (true) {
            if (index >= smokeTrails.length) {
                smokeTrails[0].alive = true;
                index = 0;
                break;
            }
            if (!smokeTrails[index].alive) {
                smokeTrails[index].alive = true;
                break;
            }
            index++;
        }
        Smoke trail = smokeTrails[index];
        trail.life = 0.6F;
        // The heading gets up to 0.04 rad of random spread either way.
        double heading = player.angle + (Math.random() - 0.5) * 0.08F;
        trail.heading = heading;
        double startX = player.posX;
        double startY = player.posY;
        int step;
        int segment;
        // Walks terrain segments from the plane's column in the firing direction until the ray
        // crosses one. If the ray leaves the terrain, it ends a full game width away.
        if (Math.cos(heading) > 0.0) {
            segment = (int) Math.floor(startX / columnStep) + 1;
            step = 1;
        } else {
            segment = (int) Math.floor(startX / columnStep);
            step = -1;
        }
        while (true) {
            if (segment <= 0 || segment >= terrain.length - 1) {
                scratchPoint.x = startX + Math.cos(heading) * gameWidth;
                scratchPoint.y = startY + Math.sin(heading) * gameWidth;
                break;
            }
            if (lineIntersection(startX, startY, Math.cos(heading) * gameWidth + startX, Math.sin(heading) * gameWidth + startY,
                    terrain[segment].x, terrain[segment].y, terrain[segment + 1].x, terrain[segment + 1].y, scratchPoint)) {
                break;
            }
            segment += step;
        }
        // The ground hit is copied out now, because checkRayHit reuses scratchPoint.
        double hitX = scratchPoint.x;
        double hitY = scratchPoint.y;
        for (TerrainPoint point : terrain) {
            // ground next to buildings and SAM sites is dug out less
            boolean sheltered = false;
            for (BombSprite building : buildings) {
                if (building.alive && distanceToSprite(building, hitX, hitY) < 20.0) {
                    sheltered = true;
                }
            }
            for (SamLauncher site : samLaunchers) {
                if (site.alive && distanceToSprite(site, hitX, hitY) < 20.0) {
                    sheltered = true;
                }
            }
            double dist = distanceToPoint(point, hitX, hitY);
            // Digs a crater of radius 20 at the hit, at a fifth of the depth next to a building or
            // SAM site. Ground within one spacing horizontally and above the hit drops 6.
            if (dist < 20.0) {
                if (sheltered) {
                    point.y -= (20.0 - dist) * 0.7 * 0.2;
                } else {
                    point.y -= (20.0 - dist) * 0.7;
                }
                if (point.y < 0.0) {
                    point.y = 0.0;
                }
            } else if (Math.abs(point.x - hitX) <= columnStep && point.y > hitY) {
                point.y -= 6.0;
            }
        }
        relaxTerrain();
        // Tracer corners lie 1 unit either side of the heading, at the plane's nose and at the hit
        // point.
        trail.xs[0] = player.posX + Math.cos(heading) * spriteWidths[player.kind] * 0.5 + 1.0 * Math.cos(Math.PI / 2 + heading);
        trail.ys[0] = player.posY + Math.sin(heading) * spriteWidths[player.kind] * 0.5 + 1.0 * Math.sin(Math.PI / 2 + heading);
        trail.xs[1] = player.posX + Math.cos(heading) * spriteWidths[player.kind] * 0.5 + 1.0 * Math.cos(heading - Math.PI / 2);
        trail.ys[1] = player.posY + Math.sin(heading) * spriteWidths[player.kind] * 0.5 + 1.0 * Math.sin(heading - Math.PI / 2);
        trail.xs[2] = 1.0 * Math.cos(heading - Math.PI / 2) + hitX;
        trail.ys[2] = 1.0 * Math.sin(heading - Math.PI / 2) + hitY;
        trail.xs[3] = 1.0 * Math.cos(Math.PI / 2 + heading) + hitX;
        trail.ys[3] = 1.0 * Math.sin(Math.PI / 2 + heading) + hitY;
        double puffX = trail.xs[0] - 2.0;
        double smokeX = Math.random() * 4.0 + puffX;
        double puffY = trail.ys[0] - 2.0;
        spawnSmoke(smokeX, Math.random() * 4.0 + puffY, 4);
        // Every target the ray crosses loses 50 hit points; a 200-point tank therefore needs 4
        // rounds. Kills score and drop pickups as in detonate, and trees snap at once.
        for (Tank tank : tanks) {
            if (tank.alive && checkRayHit(tank, player, hitX, hitY, heading) && tank.deathTimer <= 0.0) {
                tank.hitPoints -= gunDamage;
                if (tank.hitPoints <= 0) {
                    tank.destroy();
                    spawnFire(tank, 1.5);
                    spawnFire(tank, 1.5);
                    tanksToSpawn--;
                    score++;
                    waveHits++;
                    playSound(soundTankHit, 0.6F);
                }
            }
        }
        for (EnemySprite mig : migs) {
            if (mig.alive && checkRayHit(mig, player, hitX, hitY, heading)) {
                mig.hitPoints -= gunDamage;
                if (mig.hitPoints <= 0) {
                    shootDownMig(mig);
                }
            }
        }
        for (BombSprite building : buildings) {
            if (building.alive && checkRayHit(building, player, hitX, hitY, heading)) {
                building.hitPoints -= gunDamage;
                if (building.hitPoints <= 0) {
                    building.alive = false;
                    score++;
                    waveHits++;
                    spawnPickup(building);
                    spawnFire(building, 3.0);
                    playSound(soundHouseFall, 0.2F);
                }
            }
        }
        for (SamLauncher site : samLaunchers) {
            if (site.alive && checkRayHit(site, player, hitX, hitY, heading)) {
                site.hitPoints -= gunDamage;
                if (site.hitPoints <= 0) {
                    site.alive = false;
                    spawnFire(site, 1.0);
                    score++;
                    waveHits++;
                    if (site.missile.kind == 12) {
                        explodeSprite(site.missile, -1);
                        spawnFire(site, 1.0);
                        spawnFire(site, 1.0);
                        playSound(soundMissileHit, 0.5F);
                        if (Math.random() < 0.1) {
                            spawnPickup(site);
                        }
                    } else {
                        site.missile.unguided = true;
                        playSoundNow(soundEmptySiteHit);
                    }
                }
            }
        }
        for (Tree tree : trees) {
            if (tree.alive) {
                tree.posY = groundHeight(tree.posX);
                if (checkRayHit(tree, player, hitX, hitY, heading)) {
                    playSound(soundWoodCrack, 1.0F);
                    spawnSmoke(tree.posX, tree.posY + 5.0 + Math.random() * 10.0, 4);
                    spawnSmoke(tree.posX, tree.posY + 17.0 + Math.random() * 10.0, 4);
                    tree.alive = false;
                }
            }
        }
        // Re-grounds everything on the cratered terrain.
        settleOnGround();
    }

    // Drops ground objects back onto the terrain after it changed
    private void settleOnGround() {
        // Vehicles that are not dying re-aim at their ground point to match the new slope.
        for (Tank tank : tanks) {
            if (tank.alive) {
                tank.posY = groundHeight(tank.posX);
                if (tank.deathTimer <= 0.0) {
                    moveTank(tank, true);
                }
            }
        }
        for (BombSprite building : buildings) {
            if (building.alive) {
                building.posY = groundHeight(building.posX);
            }
        }
        for (SamLauncher site : samLaunchers) {
            if (site.alive) {
                site.posY = groundHeight(site.posX);
                if (site.missile.kind == 12) {
                    site.missile.posY = site.posY + 7.0;
                }
            }
        }
        // Grass left above the lowered ground is removed.
        for (FlameSprite grass : grassTufts) {
            if (grass.alive && grass.posY > groundHeight(grass.posX)) {
                grass.alive = false;
            }
        }
        for (Tree tree : trees) {
            if (tree.alive) {
                tree.posY = groundHeight(tree.posX);
            }
        }
    }

    private void fireNuke() {
        // Needs ammunition and both cooldowns clear.
        if (player.alive && !(bombCooldown > 0.0) && !(launchCooldown > 0.0) && missileCount > 0) {
            nukeIconTimer = 0.2F;
            // The gun mode fires a rocket along the plane's heading at its flight speed, with a
            // 0.25 s cooldown.
            if (gameMode == 1) {
                launchCooldown = 0.25;
                playSoundNow(soundRocket);
                missileCount--;
                Rocket rocket = rockets[findFreeSprite(rockets)];
                launches++;
                waveShots++;
                rocket.posX = player.posX;
                rocket.posY = player.posY;
                rocket.angle = player.angle;
                rocket.velocityX = Math.cos(rocket.angle) * rocket.flightSpeed;
                rocket.velocityY = Math.sin(rocket.angle) * rocket.flightSpeed;
                rocket.burnTime = 0.8F;
            } else if (weaponReady) {
                launchCooldown = 0.4F;
                missileCount--;
                int index = findFreeSprite(bullets);
                launches++;
                waveShots++;
                bullets[index].posX = player.posX;
                bullets[index].posY = player.posY;
                bullets[index].angle = player.angle;
                bullets[index].velocityY = player.velocityY;
                bullets[index].velocityX = player.velocityX;
                bullets[index].mode = 10;
                bullets[index].kind = 17;
            }
        }
    }

    // Saves progress with checksums so an edited save can be detected
    private void saveGameState() {
        // Nothing is written from the title state. Keys 'sa' to 'sg' hold wave, missiles, burst
        // length, blast level, lives, launches and mode. 'sv' and 'sw' are checksums of those
        // values together with the save counter and salt, computed in long so the products cannot
        // overflow int before the modulo.
        if (state != 0) {
            SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt("sa", waveNumber);
            editor.putInt("sb", missileCount);
            editor.putInt("sc", burstLength);
            editor.putInt("sd", blastLevel);
            editor.putInt("se", lives);
            editor.putInt("sf", launches);
            editor.putInt("sg", gameMode);
            editor.putInt("sv", (int) (((long) waveNumber * missileCount * 39L
                    + (long) waveNumber * burstLength * blastLevel * lives * 74L) % 30854L));
            editor.putInt("sw", (int) (((long) saveCounter * waveNumber * 3L * burstLength + saltKey
                    + (long) lives * waveNumber) % 31640L));
            editor.commit();
        }
    }

    final void saveStats() {
        // Writes the score with its own checksum, the cluster state and a building count of 0. It
        // then saves the game state with the wave one higher, so a resume starts at the following
        // wave.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("ss", score);
        editor.putInt("st", (int) ((long) score * score * 23L % 29475L));
        editor.putInt("su", 0);
        editor.putInt("sh", clusterEquipped);
        editor.putInt("si", clusterWave);
        editor.commit();
        waveNumber++;
        saveGameState();
        waveNumber--;
    }

    private void loadGameState() {
        // Continues a saved game. resetGame(false) runs first to restore the save counter and salt
        // that the checksums need, then the saved values overwrite its defaults.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        gameMode = prefs.getInt("sg", 0);
        resetGame(false);
        waveNumber = prefs.getInt("sa", 1);
        missileCount = prefs.getInt("sb", 0);
        int oldZoom = zoomLevel;
        // The saved game's zoom replaces the current one, and the screen is laid out again when
        // they differ.
        zoomLevel = prefs.getInt("thisgamezoomlevel", zoomLevel);
        if (oldZoom != zoomLevel) {
            initScreenLayout();
        }
        // In standard mode, saved nukes come back already armed.
        if (gameMode != 1) {
            weaponReady = missileCount > 0;
        }
        burstLength = prefs.getInt("sc", 0);
        blastLevel = prefs.getInt("sd", 0);
        lives = prefs.getInt("se", -1);
        launches = prefs.getInt("sf", 0);
        score = prefs.getInt("ss", 0);
        clusterEquipped = prefs.getInt("sh", 0);
        clusterWave = prefs.getInt("si", 0);
        // On any checksum mismatch the game still loads, but score and lives are set to 0 and
        // missiles are capped at 5.
        boolean tampered = prefs.getInt("sv", 0) != (int) (((long) waveNumber * missileCount * 39L
                + (long) waveNumber * burstLength * blastLevel * lives * 74L) % 30854L)
                || prefs.getInt("st", 0) != (int) ((long) score * score * 23L % 29475L)
                || prefs.getInt("sw", 0) != (int) (((long) saveCounter * waveNumber * 3L * burstLength + saltKey
                + (long) lives * waveNumber) % 31640L);
        if (tampered) {
            score = 0;
            lives = 0;
            missileCount = Math.min(missileCount, 5);
        }
        // startWave increments the wave, so stepping back first resumes exactly the saved wave.
        waveNumber--;
        startWave(prefs.getInt("su", 0));
        // Gives 1.4 s of invulnerability at the start of the resumed wave.
        player.invulnerableTimer = 1.4F;
    }

    private void loadHighScores() {
        // Fills fresh arrays from 'score0'..'score5' and 'name0'..'name5', using 0 and '-' when a
        // value is missing.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        highScores = new int[6];
        highScoreNames = new String[6];
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = prefs.getInt("score" + i, 0);
            highScoreNames[i] = prefs.getString("name" + i, "-");
        }
    }

    private void toggleSound() {
        // Flips sound and saves it under 'soundon' in the default preferences.
        soundEnabled = !soundEnabled;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .edit();
        editor.putBoolean("soundon", soundEnabled);
        editor.commit();
    }

    private void playButtonSound() {
        playSoundNow(soundButton);
    }

    private void saveJoystickSettings() {
        // Writes the layout under the keys initScreenLayout reads, then returns to the screen that
        // opened the editor.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .edit();
        editor.putInt("customBOMBBUTTONHEIGHT", bombButtonHeight);
        editor.putInt("customNUKEBUTTONHEIGHT", nukeButtonHeight);
        editor.putInt("customBOMBBUTTONWIDTH", bombButtonWidth);
        editor.putInt("customNUKEBUTTONWIDTH", nukeButtonWidth);
        editor.putInt("customBOMBBUTTONX", bombButtonX);
        editor.putInt("customBOMBBUTTONY", bombButtonY);
        editor.putInt("customNUKEBUTTONX", nukeButtonX);
        editor.putInt("customNUKEBUTTONY", nukeButtonY);
        editor.putInt("customJOYSTICKHALFWIDTH", joystickRadius);
        editor.putInt("customjoystickx", joystickX);
        editor.putInt("customjoysticky", joystickY);
        editor.commit();
        setGameState(previousState);
    }

    final void recordHighScore(String name) {
        // Inserts the last score into the local table from the bottom up: each lower entry is
        // pushed down a slot and the new score takes its place, so the lowest falls off. Example:
        // [100, 80, 60, 40, 20, 10] with 70 becomes [100, 80, 70, 60, 40, 20]. An equal score goes
        // below the existing one.
        int finalScore = lastScore;
        playerName = name;
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        loadHighScores();
        for (int i = highScores.length - 1; i >= 0; i--) {
            if (highScores[i] < finalScore) {
                if (i < highScores.length - 1) {
                    highScores[i + 1] = highScores[i];
                    highScoreNames[i + 1] = highScoreNames[i];
                }
                highScores[i] = finalScore;
                highScoreNames[i] = name;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < highScores.length; i++) {
            editor.putInt("score" + i, highScores[i]);
            editor.putString("name" + i, highScoreNames[i]);
        }
        editor.putString("lastname", name);
        editor.commit();
        // Online tables are blanked and marked unloaded before the background submission thread
        // starts, then the score screen is shown.
        weekScores = new int[12];
        weekNames = new String[12];
        for (int i = 0; i < weekScores.length; i++) {
            weekScores[i] = 0;
            weekNames[i] = "-";
        }
        todayScores = new int[12];
        todayNames = new String[12];
        for (int i = 0; i < todayScores.length; i++) {
            todayScores[i] = 0;
            todayNames[i] = "-";
        }
        recentScores = new int[12];
        recentNames = new String[12];
        for (int i = 0; i < recentScores.length; i++) {
            recentScores[i] = 0;
            recentNames[i] = "-";
        }
        hasStatsData = false;
        scoresLoaded = false;
        new Thread(new ScoreEnterer(this)).start();
        setGameState(3);
    }

    final boolean handleKey(int keyCode) {
        // Back on the title posts arg1 3; elsewhere, back and menu act through handleBackKey.
        // Search is swallowed. Other keys may fire weapons and then return false, so the system
        // still sees them.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == 0) {
                Message message = uiHandler.obtainMessage();
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            } else {
                handleBackKey();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleBackKey();
        } else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                dropBomb();
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_B
                    || keyCode == KeyEvent.KEYCODE_V || keyCode == KeyEvent.KEYCODE_N
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                fireNuke();
            }
            handled = false;
        }
        return handled;
    }

    final void setGameState(int newState) {
        // Changes the screen under the holder lock and tells the UI thread. Entering the layout
        // editor remembers where to return and selects the bomb button.
        synchronized (holder) {
            if (newState == 7) {
                previousState = state;
                selectedControl = 0;
            }
            state = newState;
            // Title, game-over and score states post arg1 0 once a game has started. Any other
            // state, and any state before the first game, posts the general update.
            if (state != 0 && state != 1 && state != 3 || !gameStarted) {
                sendUpdateMessage();
            } else {
                Message message = uiHandler.obtainMessage();
                message.arg1 = 0;
                uiHandler.sendMessage(message);
            }
            // Returning to the title reloads the joystick and sound settings.
            if (state == 0) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                joystickEnabled = defaults.getBoolean("joystickon", false);
                joystickEnabled = false;
                soundEnabled = defaults.getBoolean("soundon", true);
            }
            if (state == 1) {
                // The final score adds up to a quarter of the score, scaled by hit rate. Example:
                // 40 points from 50 launches is an 80 percent hit rate, which adds 40 / 4 * 80 /
                // 100 = 8 for a final 48. No launches counts as 100 percent.
                if (launches > 0) {
                    hitRate = (int) Math.round(100.0 * score / launches);
                } else {
                    hitRate = 100;
                }
                lastScore = score + score / 4 * hitRate / 100;
                // The final score goes to the UI thread as arg2, with arg1 4.
                Message message = uiHandler.obtainMessage();
                message.arg1 = 4;
                message.arg2 = lastScore;
                uiHandler.sendMessage(message);
            }
        }
    }

    final String[] getInfoLines() {
        return new String[]{infoLine2, infoLine3, infoLine4, infoLine5, infoLine1};
    }

    final void pauseGame() {
        // Only a running game pauses.
        synchronized (holder) {
            if (state == 4) {
                setGameState(2);
            }
        }
    }

    final void uploadScore(String name) {
        // The name is set before the upload thread starts.
        pendingName = name;
        new Thread(new ScoreUploader(this)).start();
    }

    public final synchronized void suspendGame() {
        // A running game pauses, a finished game falls back to the title, and the title is
        // re-entered to refresh its settings and UI message.
        synchronized (holder) {
            if (state == 4) {
                setGameState(2);
            }
            if (state == 1) {
                setGameState(0);
            }
            if (state == 0) {
                setGameState(0);
            }
        }
    }

    final void resetZoomLevel() {
        // Stored as a string because resetGame parses this preference as text.
        zoomLevel = 0;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .edit();
        editor.putString("zoomlevel", Integer.toString(zoomLevel));
        editor.commit();
    }

    public final void onResume() {
        // A Java thread cannot be started twice, so a terminated game thread is replaced; a
        // running one only has its flag set.
        if (gameThread.getState() == Thread.State.NEW) {
            gameRunning = true;
            gameThread.start();
        } else if (gameThread.getState() == Thread.State.TERMINATED) {
            gameThread = new GameThread(this);
            gameRunning = true;
            gameThread.start();
        } else {
            gameRunning = true;
        }
    }

    public final void joinGameThread() {
        // Clears gameRunning first, then waits for the thread to end, retrying if the wait is
        // interrupted.
        boolean retry = true;
        gameRunning = false;
        // keep waiting until the game thread has finished
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases are not handled.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus pauses a running game.
        if (!hasFocus) {
            pauseGame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A new surface size rebuilds the layout under the holder lock.
        synchronized (holder) {
            viewWidth = width;
            viewHeight = height;
            initScreenLayout();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Surface creation starts or resumes the game thread.
        onResume();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Surface destruction waits for the game thread to stop.
        joinGameThread();
    }
}
