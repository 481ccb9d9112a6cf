package org.calretra.bomberfull;

final class FlameSprite extends SpriteBase
{
    final theview owner5;

    FlameSprite(theview view_owner5)
    {
        super(view_owner5);
        owner5 = view_owner5;
        // Only kind is set, so offsetY stays 0.0 and every flag false.
        kind = 24;
    }
}
