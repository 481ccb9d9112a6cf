package org.calretra.bomberfull;

final class PlayerSprite extends SpriteBase
{
    boolean unguided;
    final theview owner7;
    double flightSpeed;

    PlayerSprite(theview view_owner7)
    {
        super(view_owner7);
        owner7 = view_owner7;
        active = true;
        animated = true;
        kind = 11;
        // unguided defaults to false; only the flight speed is set here.
        flightSpeed = 88.0;
    }
}
