/*
 * Sets kind 4 on construction and carries a timeLeft countdown.
 */
package org.calretra.bomberfull;

// A smoke puff (kind 4 or 19) drifting with the wind.
final class Bomb extends SpriteBase
{
    double timeLeft;

    Bomb(theview owner)
    {
        super(owner);
        kind = 4;
    }
}
