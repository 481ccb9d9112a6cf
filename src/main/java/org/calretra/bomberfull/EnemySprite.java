package org.calretra.bomberfull;

final class EnemySprite extends SpriteBase
{
    double fireCooldown;
    boolean shotDown;
    final theview owner6;
    double flightSpeed;
    ShockwaveSprite smoke;

    EnemySprite(theview view_owner6)
    {
        super(view_owner6);
        owner6 = view_owner6;
        active = true;
        looping = true;
        animated = true;
        kind = 10;
        flightSpeed = 80.0;
        // Every enemy gets its own smoke sprite, built with the same owner.
        smoke = new ShockwaveSprite(view_owner6);
    }
}
