/*
 * Builds a bomb entity of kind 7 that always animates, with offsetY 18.0.
 */
package org.calretra.bomberfull;

final class BombSprite extends SpriteBase
{
    BombSprite(theview owner)
    {
        super(owner);
        kind = 7;
        alwaysAnimate = true;
        offsetY = 18.0;
    }
}
