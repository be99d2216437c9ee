import java.util.Vector;

/**
 * FIFO between the socket-reading thread and the display thread. get blocks until an item is
 * there.
 */
public class Queue 
{
    private Vector items = new Vector();

    public synchronized void put(Object o)
    {
        items.addElement(o);
        notify();
    }

    public synchronized Object get()
    {
        while(items.isEmpty())
        {
            try
            {
                wait();
            }
            catch(InterruptedException e) { }
        }
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }

    public synchronized int size()
    {
        return items.size();
    }
}
