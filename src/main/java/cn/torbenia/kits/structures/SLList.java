/*
 * A singly linked list of SLListNode cells, tracked by head and tail pointers. Named adders reject
 * a name already present, and a null name counts as a value that matches only another null. Adders
 * and removers run under a fair ReentrantLock through lock() and unlock(). get, size and isEmpty
 * walk or read the nodes without taking it. Index-based calls find their bounds by calling size(),
 * which walks the whole list each time.
 */
package cn.torbenia.kits.structures;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SLList<T>
{
    /**
     * First node; null exactly when the list is empty.
     */
    private SLListNode<T> head;
    /**
     * Last node; every mutator keeps it null together with head, and keeps it pointing at the node
     * whose next is null.
     */
    private SLListNode<T> tail = null;
    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    private Lock objLocker;

    private boolean lock()
    {
        try
        {
            // Tries once without waiting, then waits up to 2 seconds. Returns false on timeout or
            // interruption.
            return objLocker.tryLock() || objLocker.tryLock( 2, TimeUnit.SECONDS );
        }
        catch( InterruptedException e ) { return false; }
    }


    private void unlock() { objLocker.unlock(); }


    //初始化方法
    public SLList()
    {
        head = null;
        objLocker = new ReentrantLock( true );
    }


    //判空
    public boolean isEmpty()
    {
        return (head == null);
    }


    //线性表头部加入一个元素
    public void addToHead( T el )
    {
        this.lock();
        head = new SLListNode<T>( el, head );

        //如果原来没有元素,更新表尾结点
        if( tail == null ) tail = head;

        this.unlock();
    }


    //表头部加入一个元素
    public void addToHead( String name, T el ) throws StructException
    {
        // Checks the whole list for a node with the same name before inserting; a match throws
        // StructException.
        SLListNode<T> tmp = head;

        this.lock();
        while( tmp != null )
        {
            if( ( tmp.name == null && name == null )
                || ( tmp.name != null && tmp.name.equals( name ) ) )
            {
               // The lock is released before throwing, so the exception does not leave it held.
               this.unlock();
               throw new StructException( "Node has exist with name [" + name + "]" );
            }
            else tmp = tmp.next;
        }
 
        head = new SLListNode<T>( name, el, head );

        //如果原来没有元素,更新表尾结点
        if( tail == null ) tail = head;

        this.unlock();
    }


    //表尾部加入一个元素
    public void addToTail( T el )
    {
        this.lock();

        //如果表非空,链到表尾
        if( !this.isEmpty() )
        {
            tail.next = new SLListNode<T>( el );
            tail = tail.next;
        }
        //表为空,只需要更新表头和表尾
        else head = tail = new SLListNode<T>( el );

        this.unlock();
    }


    //表尾部加入一个元素
    public void addToTail( String name, T el ) throws StructException
    {
        SLListNode<T> tmp = head;

        this.lock();
        while( tmp != null )
        {
            if( ( tmp.name == null && name == null )
                || ( tmp.name != null && tmp.name.equals( name ) ) )
            {
                this.unlock();
                throw new StructException( "Node has exist with name [" + name + "]" );
            }
            else tmp = tmp.next;
        }
 
        //如果表非空,链到表尾
        if( !this.isEmpty() )
        {
            tail.next = new SLListNode<T>( name, el, null );
            tail = tail.next;
        }
        //表为空,只需要更新表头和表尾
        else head = tail = new SLListNode<T>( name, el, null );

        this.unlock();
    }


    //删除表头元素
    public Object removeHead()
    {
        this.lock();
        //如果链表为空，直接返回就可以了
        if( head == null ) { this.unlock(); return null; }

        // Read under the lock and returned after unlinking.
        Object el = head.info;

        //表中只有一个元素
        if( head.equals( tail ) ) head = tail = null;
        //表中至少有俩元素，移动表头指向
        else head = head.next;
        this.unlock();

        return el;
    }


    //删除表尾元素
    public Object removeTail()
    {
        Object el = null;

        this.lock();
        if( head == null || tail == null ) { this.unlock(); return null; }
        else el = tail.info;

        //如果表中只有一个元素
        if(head.equals(tail)) head = tail = null;
        else
        {
            //找到tail的上一个结点
            SLListNode<T> tmp = head;
            // Walks from head to the node just before tail, so removing the tail takes time
            // proportional to the list length.
            while( tmp.next != null )
            {
                if( tmp.next.equals( tail ) ) break;
                tmp = tmp.next;
            }

            tail = tmp;
            tail.next = null;
        }

        this.unlock();
        return el;
    }


    //删除指定名字的元素
    public Object remove(String name)
    {
        SLListNode<T> pred = null;
        SLListNode<T> tmp = head;

        if( head == null ) return null;
        // A match at head is handed to removeHead, which takes and releases the lock by itself.
        if((head.name == null && name == null) ||
           (head.name != null && head.name.equals(name))) return removeHead();

        this.lock();
        while( tmp.next != null )
        {
            if( ( tmp.next.name == null && name == null )
                || ( tmp.next.name != null && tmp.next.name.equals( name ) ) )
            {
               // pred here holds the removed node, not a predecessor. Only the first node with a
               // matching name is unlinked, and tail moves back if that node was last.
               pred = tmp.next;
               tmp.next = pred.next;
               if( pred == tail ) tail = tmp;
               break;
            }

            tmp = tmp.next;
        }

        this.unlock();

        if( pred == null ) return null;
        else return pred.info;
    }

    
    public Object remove( int index )
    {
        SLListNode<T> pred = null;
        SLListNode<T> tmp = head;

        this.lock();
        
        // Indexes at or beyond the current size give null.
        if( index >= this.size() )
        {
            this.unlock();
            return null;
        }

        if( index == 0 )
        {
            // The lock is released before removeHead, which acquires it on its own.
            this.unlock();
            return removeHead();
        }
        
        // Stops on the node before the target. For index 2 the loop runs once, tmp becomes the
        // second node, and the third node is unlinked.
        for( int i=0; i<index-1; i++ ) tmp = tmp.next;
        
        pred = tmp.next;
        tmp.next = pred.next;
        if( pred == tail ) tail = tmp;

        this.unlock();
        return pred.info;
    }

    //取出指定名字的结点元素
    public Object get( String name )
    {
        SLListNode<T> tmp = head;

        while( tmp != null )
        {
            if( ( tmp.name == null && name == null ) ||
                ( tmp.name != null && tmp.name.equals( name ) ) ) break;
            else tmp = tmp.next;
        }

        if( tmp == null ) return null;
        else return tmp.info;
    }


    //取出指定位置的结点元素
    public Object get( int index )
    {
        SLListNode<T> tmp = head;
        
        // Indexes at or beyond size give null; otherwise the loop steps index times from head.
        if( index >= this.size() ) return null;

        for( int i=0; i<index; i++ ) tmp = tmp.next;

        return tmp.info;
    }

    public int size()
    {
        // Counts by walking every node, so each call costs time proportional to the list length.
        int count = 0;

        SLListNode<T> tmp = head;
        while( tmp != null )
        {
            count ++;
            tmp = tmp.next;
        }
        return count;
    }
}
