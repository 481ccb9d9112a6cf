/*
 * Checks the online score tables end to end. Each ended game submits its final score, and
 * awaitTables waits for the fetch that follows. Once the server is stopped, the fetch fails and
 * only the local list takes the name.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The online tables of the scores screen, with the stand-in score server where the setting points.
@RunWith(RobolectricTestRunner.class)
public class OnlineScoresTest
{
    /**
     * Polls up to 250 times 20 ms, about five seconds. fetch sets scoresLoaded even when it fails.
     */
    private static void awaitTables(theview view) throws InterruptedException
    {
        for (int i = 0; i < 250 && !view.scoresLoaded; i++) {
            Thread.sleep(20);
        }
        assertTrue(view.scoresLoaded);
    }

    @Test
    public void endedGamesJoinTheOnlineTablesInOrder() throws Exception
    {
        ScoreServer server = new ScoreServer(8787);
        try {
            Play play = new Play();
            awaitTables(play.view);
            assertTrue(play.view.hasStatsData);
            // Rows the server has no entry for read "-".
            assertEquals("-", play.view.recentNames[0]);
            ScreensTest.enterName(ScreensTest.endGame(play.newGame(), 8), "Ace");
            awaitTables(play.view);
            // The tables hold 10 and 25, the final scores, not the 8 and 20 handed to endGame.
            ScreensTest.enterName(ScreensTest.endGame(play.newGame(), 20), "Bob Two");
            awaitTables(play.view);
            theview view = play.view;
            // All three tables must list the better game first and leave the third row empty.
            for (String[] names : new String[][]{view.recentNames, view.todayNames, view.weekNames}) {
                assertEquals("Bob Two", names[0]);
                assertEquals("Ace", names[1]);
                assertEquals("-", names[2]);
            }
            assertEquals(25, view.weekScores[0]);
            assertEquals(10, view.weekScores[1]);
            assertEquals("Online ", view.statsPrefix);
            play.draw();
        } finally {
            server.stop();
        }
        // With the server stopped, the fetch fails, hasStatsData stays false, and the local best
        // list takes the name.
        Play play = new Play();
        ScreensTest.enterName(ScreensTest.endGame(play.newGame(), 8), "Cy");
        awaitTables(play.view);
        assertFalse(play.view.hasStatsData);
        assertEquals("Cy", play.view.highScoreNames[2]);
        play.draw();
    }
}
