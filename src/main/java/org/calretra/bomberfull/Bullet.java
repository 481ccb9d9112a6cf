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
    final theview owner11;

    Bullet(theview view_owner11)
    {
        super(view_owner11);
        owner11 = view_owner11;
        kind = 2;
        animated = true;
        looping = true;
    }
}
