package org.calretra.bomberfull;

final class PowerupSprite extends SpriteBase
{
    double cooldown;
    /**
     * ready starts false and cooldown 0.0, since neither is assigned here.
     */
    boolean ready;
    final theview owner9;

    PowerupSprite(theview view_owner9)
    {
        super(view_owner9);
        owner9 = view_owner9;
        kind = 25;
        blocking = true;
        solid = true;
    }
}
