/*
 * A kind-13 ground site sprite that keeps a reference to its one missile.
 */
package org.calretra.bomberfull;

final class SamLauncher extends SpriteBase
{
    /**
     * The site's own missile, kind 12 while it waits on the site and 11 in flight.
     */
    PlayerSprite missile;

    SamLauncher(theview owner)
    {
        super(owner);
        kind = 13;
    }
}
