package org.calretra.bomberfull;

final class PlayerSprite extends SpriteBase
{
    boolean charging;
    final theview owner7;
    double maxEnergy;

    PlayerSprite(theview view_owner7)
    {
        super(view_owner7);
        owner7 = view_owner7;
        active = true;
        animated = true;
        kind = 11;
        // charging defaults to false; only the energy ceiling is set here.
        maxEnergy = 88.0;
    }
}
