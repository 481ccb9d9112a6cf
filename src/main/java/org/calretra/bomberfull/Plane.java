package org.calretra.bomberfull;

final class Plane extends SpriteBase
{
    double cruiseSpeed;
    boolean invulnerable;
    double invulnerableTimer;
    final theview owner12;

    Plane(theview view_owner12)
    {
        super(view_owner12);
        owner12 = view_owner12;
        kind = 1;
        animated = true;
        looping = true;
    }
}
