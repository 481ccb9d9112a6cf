package org.calretra.bomberfull;

final class EnemySprite extends SpriteBase
{
    double fireCooldown;
    boolean shotDown;
    double flightSpeed;
    ShockwaveSprite smoke;

    EnemySprite(theview owner)
    {
        super(owner);
        active = true;
        looping = true;
        animated = true;
        kind = 10;
        flightSpeed = 80.0;
        // Every enemy gets its own smoke sprite, built with the same owner.
        smoke = new ShockwaveSprite(owner);
    }
}
