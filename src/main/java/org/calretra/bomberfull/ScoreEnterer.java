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
        StartupLoader.submit(owner25, owner25.playerName);
    }
}
