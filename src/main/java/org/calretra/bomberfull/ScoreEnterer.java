/*
 * Reads playerName when run, not when built, so the name current at that moment is the one sent.
 */
package org.calretra.bomberfull;

// Sends the name just entered with the final score, and reads the online tables back.
final class ScoreEnterer implements Runnable
{
    final theview owner;

    ScoreEnterer(theview view_owner)
    {
        owner = view_owner;
    }

    @Override
    public void run()
    {
        StartupLoader.submit(owner, owner.playerName);
    }
}
