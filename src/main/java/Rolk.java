/*
 * While boost is at least 0.07 in magnitude, V applies one row of an Integer-keyed table of int
 * rows to the controls at ELEF and ELEF+1. row[a] raises or lowers speed and sets the top or
 * bottom target, row[2+a] calls EIC, and a row[2] of 3 calls RAGE(0). cnt then steps forward or
 * back one row, by the sign of boost, unless a Perror call returned true.
 */
import java.util.TreeMap;

class Rolk extends TreeMap
{
  static final int NULL = 0;
  static final int MAXI = 1;
  static final int MINI = 2;
  static final int PUSH = 1;
  static final int PULL = 2;
  static final int RAGE = 3;
  static volatile int mode = NULL;
  static volatile double boost = 0.00d;
  int cnt;
  static boolean isActive() { return 0.07 <= Math.abs(boost); };
  void V()
  {
    int PP = 0;
    if(0.0 < boost) PP = 0;
    if(boost < 0.0) PP = 1;
    double boost_ABS = Math.abs(boost);
    if(isActive())
    {
      // Backward motion reads the row before cnt: with size 4, cnt 0 and negative boost it reads
      // key (0-1+4)%4 = 3 and afterwards sets cnt to 3. The map must not be empty, since size() is
      // a divisor.
      int[] row = (int[])get( new Integer( (cnt-PP+size())%size() ) );
      boolean perr = false;
      for(int a=0;a<2;a++)
      {
        switch(row[0+a]){
        case 1 : 
          Marsokhod.myControl[Marsokhod.ELEF+a].vd += boost_ABS;
          Marsokhod.myControl[Marsokhod.ELEF+a].pd = Marsokhod.top[6+a];
          perr |= Marsokhod.myControl[Marsokhod.ELEF+a].Perror();
          break;
        case 2 :
          Marsokhod.myControl[Marsokhod.ELEF+a].vd -= boost_ABS;
          Marsokhod.myControl[Marsokhod.ELEF+a].pd = Marsokhod.bot[6+a];
          perr |= Marsokhod.myControl[Marsokhod.ELEF+a].Perror();
          break;
        default:
          break;
        }
        if(0 < row[2+a])
        switch(row[2+a]){
        case 1 : Marsokhod.EIC( Marsokhod.ELEF+a, 1-PP ); break;
        case 2 : Marsokhod.EIC( Marsokhod.ELEF+a, 0+PP ); break;
        default: break;
        }
      }
      if(row[2] == 3) Marsokhod.RAGE(0);
      if(perr == false)
      {
        if(PP == 0) cnt += 1;
        if(PP == 1) cnt += -1+size();
        cnt %= size();
      }
    }
  }
}
