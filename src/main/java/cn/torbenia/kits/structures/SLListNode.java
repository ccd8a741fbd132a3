/*
 * A list cell holding an optional name, a payload and the next link; the shorter constructors pass
 * null for the name and for next.
 */
package cn.torbenia.kits.structures;

public class SLListNode<T>
{
    public String name;
    public Object info;
    protected SLListNode<T> next;

    public SLListNode( String aName, T anObject, SLListNode<T> aListNode )
    {
        this.name = aName;
        this.info = anObject;
        this.next = aListNode;
    }


    public SLListNode( T anObject, SLListNode<T> aListNode )
    {
       this( null, anObject, aListNode );
    }


    public SLListNode( T anObject ) { this( null, anObject, null ); }
}
