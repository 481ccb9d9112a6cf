/*
 * Talks to the score server over HTTP. run asks only for the tables, and submit sends a name and
 * the last score. Both go through fetch, which parses the plain-text reply into three fixed tables
 * and writes them into the view's fields only after the whole reply has been read.
 */
package org.calretra.bomberfull;

import android.util.Log;

import org.calretra.bomber.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

// Fetches the online score tables when the view is built.
final class StartupLoader implements Runnable
{
    /**
     * The order here fixes each table's array index: 0 recent, 1 today, 2 week.
     */
    private static final List<String> TABLES = Arrays.asList("recent", "today", "week");
    final theview owner;

    StartupLoader(theview view_owner)
    {
        owner = view_owner;
    }

    @Override
    public void run()
    {
        fetch(owner, "scores?version=" + owner.versionCode);
    }

    // Sends the final score under the given name, and reads the tables back.
    static void submit(theview view, String name)
    {
        // The score comes from the static theview.lastScore, not from an argument. The name is
        // URL-encoded so spaces and symbols survive the query string.
        fetch(view, "submit?name=" + theview.urlEncode(name) + "&score=" + theview.lastScore + "&version="
                + view.versionCode);
    }

    /**
     * Asks the score server and fills the three online tables from its answer: a line "recent",
     * "today" or "week" opens a table, and each line after it holds a name, a tab and a score, best
     * first. Entries the answer lacks read "-" and 0. With no answer the tables stay as they are.
     * scoresLoaded is set either way.
     */
    static void fetch(theview view, String request)
    {
        try {
            URL url = new URL(view.getContext().getString(R.string.score_server) + request);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Five-second limits on connecting and reading keep an unanswering server from holding
            // the calling thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String[][] names = new String[TABLES.size()][12];
            int[][] scores = new int[TABLES.size()][12];
            for (String[] table : names) {
                Arrays.fill(table, "-");
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // Lines before the first header are skipped, because table stays -1 until one
                // appears.
                int table = -1;
                int row = 0;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (TABLES.contains(line)) {
                        // A repeated header resets row, so that table refills from its top.
                        table = TABLES.indexOf(line);
                        row = 0;
                    } else if (table >= 0 && row < 12) {
                        // Using lastIndexOf lets a name contain tabs. A line with no tab gives -1
                        // and substring throws, and a score that is not an integer makes parseInt
                        // throw. Either way the catch below leaves the old tables in place.
                        int tab = line.lastIndexOf('\t');
                        // Example: for "Bob Two\t25" the tab is at 7, so the name is "Bob Two" and
                        // the score is 25.
                        names[table][row] = line.substring(0, tab);
                        scores[table][row] = Integer.parseInt(line.substring(tab + 1));
                        // Rows beyond twelve are ignored by the row < 12 test.
                        row++;
                    }
                }
            }
            // The fields are assigned only after a complete parse, so a failure partway through
            // the stream never shows half-filled tables.
            view.recentNames = names[0];
            view.recentScores = scores[0];
            view.todayNames = names[1];
            view.todayScores = scores[1];
            view.weekNames = names[2];
            view.weekScores = scores[2];
            view.statsPrefix = "Online ";
            view.hasStatsData = true;
        } catch (IOException | RuntimeException e) {
            Log.w("Online scores", "No tables from the score server", e);
        } finally {
            // Set in finally, so anything waiting on it stops waiting after success and failure
            // alike.
            view.scoresLoaded = true;
        }
    }
}
