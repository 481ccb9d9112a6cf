package org.calretra.bomberfull;

// A rising bonus; its kind says what it gives.
final class Pickup extends SpriteBase
{
    final theview owner15;

    Pickup(theview view_owner15)
    {
        super(view_owner15);
        owner15 = view_owner15;
        kind = 8;
    }
}
