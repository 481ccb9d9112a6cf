package org.calretra.bomberfull;

final class PowerupSprite extends SpriteBase
{
    double age;
    /**
     * soundPlayed starts false and age 0.0, since neither is assigned here.
     */
    boolean soundPlayed;

    PowerupSprite(theview owner)
    {
        super(owner);
        kind = 25;
        customSize = true;
        alwaysAnimate = true;
    }
}
