package org.calretra.bomberfull;

final class BonusSprite extends SpriteBase
{
    /**
     * age defaults to 0.0; this constructor does not assign it.
     */
    double age;

    BonusSprite(theview owner)
    {
        super(owner);
        kind = 26;
        customSize = true;
    }
}
