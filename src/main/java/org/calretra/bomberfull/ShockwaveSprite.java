package org.calretra.bomberfull;

final class ShockwaveSprite extends SpriteBase
{
    /**
     * dx and dy default to 0.0; this constructor leaves them unset.
     */
    double dx;
    double dy;
    final theview owner4;

    ShockwaveSprite(theview view_owner4)
    {
        super(view_owner4);
        owner4 = view_owner4;
        kind = 18;
        solid = true;
        blocking = true;
        speed = 5.0;
    }
}
