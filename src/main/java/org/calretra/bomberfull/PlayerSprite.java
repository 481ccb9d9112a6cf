package org.calretra.bomberfull;

final class PlayerSprite extends SpriteBase
{
    boolean unguided;
    double flightSpeed;

    PlayerSprite(theview owner)
    {
        super(owner);
        active = true;
        animated = true;
        kind = 11;
        // unguided defaults to false; only the flight speed is set here.
        flightSpeed = 88.0;
    }
}
