package org.calretra.bomberfull;

final class PowerupSprite extends SpriteBase
{
    double age;
    /**
     * soundPlayed starts false and age 0.0, since neither is assigned here.
     */
    boolean soundPlayed;
    final theview owner9;

    PowerupSprite(theview view_owner9)
    {
        super(view_owner9);
        owner9 = view_owner9;
        kind = 25;
        customSize = true;
        alwaysAnimate = true;
    }
}
