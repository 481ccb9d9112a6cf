package org.calretra.bomberfull;

final class BombSprite extends SpriteBase
{
    final theview owner2;

    BombSprite(theview view_owner2)
    {
        super(view_owner2);
        // Holds the same reference the superclass stores in owner.
        owner2 = view_owner2;
        kind = 7;
        alwaysAnimate = true;
        offsetY = 18.0;
    }
}
