/*
 * A looping bomb sprite of kind 2. Its mode picks the weapon, and fuse, landed and spin are used
 * by bomblets and casing halves.
 */
package org.calretra.bomberfull;

final class Bullet extends SpriteBase
{
    /**
     * 0 bomb, 1 cluster bomb, 2 bomblet, 10 nuke.
     */
    int mode;
    /**
     * Seconds until a cluster bomb may open, a landed bomblet explodes or a casing half vanishes.
     */
    double fuse;
    boolean landed;
    /**
     * Turn rate of a casing half, in radians per second.
     */
    double spin;

    Bullet(theview owner)
    {
        super(owner);
        kind = 2;
        animated = true;
        looping = true;
    }
}
