package org.calretra.bomberfull;

final class BonusSprite extends SpriteBase
{
    /**
     * age defaults to 0.0; this constructor does not assign it.
     */
    double age;
    final theview owner8;

    BonusSprite(theview view_owner8)
    {
        super(view_owner8);
        owner8 = view_owner8;
        kind = 26;
        customSize = true;
    }
}
