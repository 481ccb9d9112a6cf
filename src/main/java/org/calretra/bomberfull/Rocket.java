/*
 * A looping animated sprite of kind 33 that flies at 150 units per second unless changed.
 */
package org.calretra.bomberfull;

final class Rocket extends SpriteBase
{
    double flightSpeed;
    double smokeTimer;
    double burnTime;

    Rocket(theview owner)
    {
        super(owner);
        kind = 33;
        animated = true;
        looping = true;
        flightSpeed = 150.0;
    }
}
