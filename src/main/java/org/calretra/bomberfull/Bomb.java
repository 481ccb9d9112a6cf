package org.calretra.bomberfull;

// A smoke puff (kind 4 or 19) drifting with the wind.
final class Bomb extends SpriteBase
{
    double timeLeft;
    final theview owner14;

    Bomb(theview view_owner14)
    {
        super(view_owner14);
        owner14 = view_owner14;
        kind = 4;
    }
}
