package org.calretra.bomberfull;

final class FlameSprite extends SpriteBase
{
    FlameSprite(theview owner)
    {
        super(owner);
        // Only kind is set, so offsetY stays 0.0 and every flag false.
        kind = 24;
    }
}
