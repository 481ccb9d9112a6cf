/*
 * A static kind-29 sprite with no animation flags set.
 */
package org.calretra.bomberfull;

final class Tree extends SpriteBase
{
    Tree(theview owner)
    {
        super(owner);
        kind = 29;
    }
}
