package org.calretra.bomberfull;

final class ExplosionSprite extends SpriteBase
{
    double rangeLeft;
    final theview owner3;

    ExplosionSprite(theview view_owner3)
    {
        super(view_owner3);
        owner3 = view_owner3;
        // Starts active, unlike bombs, flames, bonuses and powerups, which stay inactive.
        active = true;
        animated = true;
        kind = 5;
    }
}
