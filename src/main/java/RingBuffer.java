/**
 * Fixed-size circular array pre-filled with INIT. push writes at head and sets tail to the
 * following slot, the oldest one, so later pops cycle through all slots oldest first. pop never
 * checks for emptiness: with capacity 3, zeros, and one push of 4, five pops give 0, 0, 4, 0, 0.
 */
public class RingBuffer<Item> 
{
  public Item[] myItem;
  public int head = 0;
  public int tail = 0;

  public RingBuffer(int CAPACITY, Item INIT)
  { 
    myItem = (Item[]) new Object[CAPACITY];
    for(int c=0; c<CAPACITY; c++) myItem[c] = INIT;
  }
  public void push(Item item)
  {
    head %= myItem.length;
    myItem[head++] = item;
    tail = head % myItem.length;
  }
  public Item pop()
  {
    Item item = myItem[tail++];
    tail %= myItem.length;
    return item;
  }

  public static void main(String[] argv)
  {
    RingBuffer<Double> r = new RingBuffer<Double>(3,new Double(0));
    for(int c=0;c<3;c++) System.out.println(String.format("%6.3f",r.pop())); 
    System.out.println("-----"); 
    r.push(new Double(4));
    for(int c=0;c<2;c++) System.out.println(String.format("%6.3f",r.pop())); 
    for(int c=0;c<3;c++) System.out.println(String.format("%6.3f",r.pop())); 
  }
}
