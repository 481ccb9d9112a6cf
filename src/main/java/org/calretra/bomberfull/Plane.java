/*
 * The aircraft sprite, kind 1, with a cruise speed and a timed invulnerability window.
 */
package org.calretra.bomberfull;

final class Plane extends SpriteBase
{
    double cruiseSpeed;
    boolean invulnerable;
    double invulnerableTimer;

    Plane(theview owner)
    {
        super(owner);
        kind = 1;
        animated = true;
        looping = true;
    }
}
