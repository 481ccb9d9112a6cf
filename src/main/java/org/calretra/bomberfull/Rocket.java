package org.calretra.bomberfull;

final class Rocket extends SpriteBase
{
    double flightSpeed;
    double smokeTimer;
    double burnTime;
    final theview owner18;

    Rocket(theview view_owner18)
    {
        super(view_owner18);
        owner18 = view_owner18;
        kind = 33;
        animated = true;
        looping = true;
        flightSpeed = 150.0;
    }
}
