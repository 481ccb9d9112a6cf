package org.calretra.bomberfull;

// Sends the final score under the name handed to uploadScore, and reads the online tables back.
final class ScoreUploader implements Runnable
{
    final theview owner26;

    ScoreUploader(theview view_owner26)
    {
        owner26 = view_owner26;
    }

    @Override
    public void run()
    {
        StartupLoader.submit(owner26, owner26.pendingName);
    }
}
