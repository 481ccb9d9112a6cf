/*
 * Builds an active, animated kind-5 entity; the constructor leaves rangeLeft at 0.0.
 */
package org.calretra.bomberfull;

final class ExplosionSprite extends SpriteBase
{
    double rangeLeft;

    ExplosionSprite(theview owner)
    {
        super(owner);
        active = true;
        animated = true;
        kind = 5;
    }
}
