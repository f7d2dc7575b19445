/*
 * Replays control records from orion.bin into the robot link. After opening Joyride and
 * initialising Marsokhod, each pass consumes every whole 32-byte record available, keeping the
 * last values read, then calls Joyride.downlink. The loop ends once a record sets the ORION_EXIT
 * bit in logic; any exception is printed, and the program exits either way.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;

public class Orion
{
  // run-length variables
  static final int ORION_EXIT   = 0x00000100;

  public static void main(String[] args)
  {
    Joyride.IP = "192.168.1.187"; // mothership assignment
    // A first command-line argument replaces the default host.
    if(0<args.length) Joyride.IP = args[0];
    try
    {
      DataInputStream myDataInputStream =
      new DataInputStream(new FileInputStream("orion.bin"));
      Joyride.open();
      Marsokhod.init();
      System.out.println ("Joyride opened"); 
      // main loop
      while((Marsokhod.logic & ORION_EXIT) != ORION_EXIT)
      {
        int cnt=0; // orion.bin line counter
        while( 32 <= myDataInputStream.available() )
        {
          Marsokhod.logic = myDataInputStream.readInt(); 
          Marsokhod.calib = myDataInputStream.readInt(); 
          Marsokhod.led   = myDataInputStream.readInt(); 
          // Speeds are stored as thousandths: an int of 1500 becomes 1.5.
          Marsokhod.myControl[Marsokhod.PUSH].vd = myDataInputStream.readInt()*0.001; 
          Marsokhod.myControl[Marsokhod.TURN].vd = myDataInputStream.readInt()*0.001; 
          Marsokhod.myControl[Marsokhod.DIGG].vd = myDataInputStream.readInt()*0.001; 
          Marsokhod.myControl[Marsokhod.ELEF].vd = myDataInputStream.readInt()*0.001; 
          Marsokhod.myControl[Marsokhod.ELEB].vd = myDataInputStream.readInt()*0.001; 
          cnt+=1;
        }
        Joyride.downlink();
      }
      Joyride.close();
      System.out.println ("Joyride closed"); 
    }
    catch(Exception e){ System.out.println (e); }
    System.exit(0);
  }
}
