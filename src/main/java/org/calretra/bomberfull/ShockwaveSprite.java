package org.calretra.bomberfull;

final class ShockwaveSprite extends SpriteBase
{
    /**
     * smokeTimer and timeLeft default to 0.0; this constructor leaves them unset.
     */
    double smokeTimer;
    double timeLeft;

    ShockwaveSprite(theview owner)
    {
        super(owner);
        kind = 18;
        alwaysAnimate = true;
        customSize = true;
        offsetY = 5.0;
    }
}
