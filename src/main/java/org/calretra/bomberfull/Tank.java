/*
 * A ground vehicle sprite, kind 0 when built, that drives toward terrain points. Once destroyed it
 * becomes a stopped kind-16 wreck with a countdown.
 */
package org.calretra.bomberfull;

final class Tank extends SpriteBase
{
    /**
     * Index of the terrain point the vehicle drives towards.
     */
    int segment;
    double cruiseSpeed;
    /**
     * Above 0 while the vehicle burns out as a wreck; live vehicles hold -1.
     */
    double deathTimer;
    /**
     * Firing range; 0 for unarmed kinds.
     */
    double range;

    Tank(theview owner)
    {
        super(owner);
        kind = 0;
        animated = true;
        looping = true;
    }

    // Turns the vehicle into a burning wreck that stands for 3 s, after which updateTanks drops it.
    void destroy()
    {
        kind = 16;
        velocityX = 0.0;
        velocityY = 0.0;
        // A stopped sprite animates only when flagged, so the wreck's frames keep burning.
        alwaysAnimate = true;
        // The countdown starts at 3 s. RulesTest finds the wreck still alive after 2.9 s and gone
        // by 3.1 s.
        deathTimer = 3.0;
    }
}
