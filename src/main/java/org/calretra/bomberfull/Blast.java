package org.calretra.bomberfull;

final class Blast extends SpriteBase
{
    double timeLeft;
    /**
     * The blast's whole time, which its frames share.
     */
    double duration;
    final theview owner13;

    Blast(theview view_owner13)
    {
        super(view_owner13);
        owner13 = view_owner13;
        kind = 3;
        animated = true;
        // The drawn size comes from width and height.
        customSize = true;
        alwaysAnimate = true;
    }
}
