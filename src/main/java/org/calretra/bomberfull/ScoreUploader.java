/*
 * Identical to ScoreEnterer except that the name comes from pendingName, read at the moment run
 * executes.
 */
package org.calretra.bomberfull;

// Sends the final score under the name handed to uploadScore, and reads the online tables back.
final class ScoreUploader implements Runnable
{
    final theview owner;

    ScoreUploader(theview view_owner)
    {
        owner = view_owner;
    }

    @Override
    public void run()
    {
        StartupLoader.submit(owner, owner.pendingName);
    }
}
