package org.calretra.bomberfull;

// Sends the name just entered with the final score, and reads the online tables back.
final class ScoreEnterer implements Runnable
{
    final theview owner25;

    ScoreEnterer(theview view_owner25)
    {
        owner25 = view_owner25;
    }

    @Override
    public void run()
    {
        StartupLoader.fetch(owner25, "submit?name=" + theview.urlEncode(owner25.playerName) + "&score="
                + theview.lastScore + "&version=" + owner25.versionCode);
    }
}
