package org.calretra.bomberfull;

final class SamLauncher extends SpriteBase
{
    /**
     * The site's own missile, kind 12 while it waits on the site and 11 in flight.
     */
    PlayerSprite missile;
    final theview owner17;

    SamLauncher(theview view_owner17)
    {
        super(view_owner17);
        owner17 = view_owner17;
        kind = 13;
    }
}
