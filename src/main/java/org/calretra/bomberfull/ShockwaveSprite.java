package org.calretra.bomberfull;

final class ShockwaveSprite extends SpriteBase
{
    /**
     * smokeTimer and timeLeft default to 0.0; this constructor leaves them unset.
     */
    double smokeTimer;
    double timeLeft;
    final theview owner4;

    ShockwaveSprite(theview view_owner4)
    {
        super(view_owner4);
        owner4 = view_owner4;
        kind = 18;
        alwaysAnimate = true;
        customSize = true;
        offsetY = 5.0;
    }
}
