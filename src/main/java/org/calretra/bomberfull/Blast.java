/*
 * A timed blast sprite of kind 3 that always animates and is drawn at its own width and height.
 */
package org.calretra.bomberfull;

final class Blast extends SpriteBase
{
    double timeLeft;
    /**
     * The blast's whole time, which its frames share.
     */
    double duration;

    Blast(theview owner)
    {
        super(owner);
        kind = 3;
        animated = true;
        // The drawn size comes from width and height.
        customSize = true;
        alwaysAnimate = true;
    }
}
