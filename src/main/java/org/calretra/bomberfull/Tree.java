package org.calretra.bomberfull;

final class Tree extends SpriteBase
{
    final theview owner16;

    Tree(theview view_owner16)
    {
        super(view_owner16);
        owner16 = view_owner16;
        kind = 29;
    }
}
