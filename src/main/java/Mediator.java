/*
 * Exchanges fixed-size binary frames with a downlink peer over one TCP connection, moving data
 * between those frames and the static state in Marsokhod and Control. open must run first, since
 * send, sendCfg and read all use its streams. send and sendCfg encode the PWM commands and channel
 * settings. read decodes waiting feedback frames into encoder counts, positions, velocities,
 * sensor readings and a control-period estimate.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Mediator
{
  // constants
  final static int TC = 49401; 
  static volatile String IP = "203.0.113.187"; 
  static final int[] SGN = { 1, -1, 1, -1, 1, -1, 1, -1 }; 
  /**
   * Raised once per frame sent and lowered once per F1 or F3 frame read.
   */
  static volatile long ido = 0;  // send-read difference
  /**
   * A PWM magnitude below this fraction of the channel's icr sets its eim flag in send; read
   * accepts a new direction bit only while that flag is set.
   */
  static final double EIM = 0.6;          // emergency current measure

  // variables
  private static boolean[] eim = new boolean[8];
  static volatile int[] dir = new int[8];
  static Socket mySocket;
  static DataOutputStream myDataOutputStream;
  static DataInputStream myDataInputStream;

  // open 
  public static void open() throws IOException
  {
    System.out.print ("mediator at " + IP + ":" + TC + "... ");
    mySocket = new Socket (IP, TC);
    myDataOutputStream = new DataOutputStream( mySocket.getOutputStream() );
    myDataInputStream = new DataInputStream( mySocket.getInputStream() );
    System.out.println ("ok.");
  } 

  // close 
  public static void close() throws IOException
  {
    mySocket.close();
  }

  private static long toc = 0;  // packet counter

  // send control data into downlink
  public static synchronized void send() throws IOException
  { 
    // Header 0xF0, then three bytes per channel at 1+3i (flag byte, then PWM magnitude high and
    // low), then eight ASCII bytes at 25..32; only 33 of the 34 bytes are sent.
    byte[] a = new byte[34];
    a[0] = (byte)0xF0;
    for(int i=0; i<8; i++)
    {
      int d = i*3+1;
      a[d+0] = 1;
      // The flag byte is 1 when eim is set, and bit 0x04 marks a negative PWM: icr 1000 and pwm
      // -500 give 500 < 600, so the bytes are 0x05, 0x01, 0xF4.
      eim[i] = ( Math.abs(Marsokhod.pwm[i]) < EIM*Marsokhod.icr[i] );
      if(!eim[i]) a[d+0] = 0;
      if(Marsokhod.pwm[i]<0) a[d+0] |= 0x04;
      int s = Math.abs(Marsokhod.pwm[i]);
      a[d+1] = (byte)( s >> 8 );
      a[d+2] = (byte)( s );
    }
    // append toggle bit and slope angle
    String b=String.format("%1d  %5.1f ",toc++%2,Marsokhod.SLA()*57.2958);
    // The text has at least nine characters (toggle digit, two spaces, slope in degrees at width
    // five, space); only the first eight are copied, each as its low byte.
    b.getBytes(0, 8, a, 25);
    // LED bits ride in the top bits of the toggle and the two spacer characters, one bit each;
    // these are ASCII and so have bit 7 clear.
    a[25] |= (Marsokhod.led & Marsokhod.LED_GREEN) << 7;
    a[26] |= (Marsokhod.led & Marsokhod.LED_WHITE) << 6;
    a[27] |= (Marsokhod.led & Marsokhod.LED_CALIB) << 5;

    myDataOutputStream.write(a,0,33); 
    myDataOutputStream.flush();
    ido++;
  }

  // send processor configuration info to the downlink
  public static synchronized void sendCfg() throws IOException
  { 
    // Header 0xF2, then five bytes per channel at 1+5i: icr high and low, PWM magnitude high and
    // low, and the low byte of con; 41 of the 42 bytes are sent.
    byte[] a = new byte[42];
    a[0] = (byte)0xF2;
    for(int i=0; i<8; i++)
    {
      int d = 1+i*5;
      a[d+2] = (byte)( Math.abs(Marsokhod.pwm[i]) >> 8 );
      a[d+3] = (byte)( Math.abs(Marsokhod.pwm[i]) );
      a[d+0] = (byte)( Marsokhod.icr[i] >> 8 );
      a[d+1] = (byte)( Marsokhod.icr[i] );
      a[d+4] = (byte)( Marsokhod.con[i] );
    }
    myDataOutputStream.write(a,0,41); 
    myDataOutputStream.flush();
    ido++;
  }

  private static int[] buf_tic = new int[8];
  private static int[] buf_enc = new int[8];

  // read feedback byte stream from the downlink
  public static synchronized void read() throws IOException 
  {
    int TIC = 0;
    double[] ACC = { 0, 0, 0 };        // [CON_sec] clock accumulation
    double Clk = 0;
    byte[] buff = new byte[128];                  // buffer of bytes
    int[]  scan = new int[buff.length];           // 0x..FF SCAN

    // Only whole 77-byte frames are taken; fewer bytes stay in the stream for the next call.
    while(77 <= myDataInputStream.available()) // conscious read
    {
      myDataInputStream.read(buff,0,77);
      for(int ch=0;ch<77;ch++){scan[ch]=buff[ch];if(scan[ch]<0)scan[ch]+=256;}
      String log = "";
      switch(scan[0]){
      
    case 0xF1: // WIDE MESSAGE
    {
      ido--; 
      // Mask bits 0..7 flag motor blocks and bit 8 flags the sensor block.
      Marsokhod.msk         = (scan[1] << 8) + scan[2]; 
      TIC += (scan[3] << 8) + scan[4]; 
      // NODES
      for(int ch=0;ch<8;ch++) if(0!=( Marsokhod.msk & (1<<ch)) ) {
        int a = 5 + ch*8;
        int tic = (scan[a+0] << 8) + scan[a+1]; 
        // The modular difference survives counter wrap: a previous value of 65000 and a current
        // value of 500 give (500+65536-65000)%65536 = 1036.
        int tic_delta = (tic +65536 - buf_tic[ch]) % 65536;
        if(62000<tic_delta)                               // AVR resolves PRM
          log += " "+ch+" "+tic_delta;
        ACC[0] += tic_delta * Marsokhod.CONsec( Marsokhod.con[ch] ) / Integer.bitCount( Marsokhod.msk & 0xFF );
        buf_tic[ch] = tic;
        int encA = (scan[a+2] << 8)|scan[a+3];
        int encB = (scan[a+4] << 8)|scan[a+5];
        int vex  = ((scan[a+6] << 8)|scan[a+7]) & 0x7FFF;
        int dir =                   scan[a+6] & 0x80; dir >>=7;
        if(0>SGN[ch]) dir = 1-dir;
        if(false == eim[ch]) dir = Mediator.dir[ch];  // dir confirm over PWM!=0
        int diff;
        // On a reversal the travel is the count from the last stored reading up to encB, less the
        // count from encB on to encA.
        if(dir != Mediator.dir[ch]) diff = (encB+65536 - buf_enc[ch]) % 65536 - (encA +65536 - encB) % 65536;
        else                    diff = (encA+65536 - buf_enc[ch]) % 65536;
        // The sign follows the direction held before this frame; the new direction is stored only
        // at the end of the block.
        if( 0==Mediator.dir[ch] )  Marsokhod.enc[ch] += diff; 
        else { Marsokhod.enc[ch] -= diff; vex = -vex; }
        buf_enc[ch]  = encA; 
        Marsokhod.pos[ch] = Marsokhod.ENCrad( Marsokhod.enc[ch] );
        Marsokhod.vel[ch] = vex*0.00166737/(Marsokhod.con[ch]+1);
        Mediator.dir[ch] = dir;
    } // FOR CHANNELS
      // SENSORS
      { int ch=8; if(0!=( Marsokhod.msk & (1<<ch))) {
              // The sensor block starts at 5+8·8 = 69 and ends at byte 76, the last byte of the
              // frame.
              int a = 5 + ch*8;
              // Each reading is ten bits: eight in its own byte and two packed into a+6 or a+7. A
              // byte of 0x80 with packed bits 3 gives (128<<2)|3 = 515.
              Marsokhod.yaw = ((scan[a+0] << 2) |
                             ((scan[a+6] >> 6) & 3));
              Marsokhod.gyr = Marsokhod.ADCgyr(Marsokhod.yaw);
              Marsokhod.acc[0] = ((scan[a+1] << 2) |
                                 ((scan[a+6] >> 4) & 3));
              Marsokhod.acc[1] = ((scan[a+2] << 2) |
                                 ((scan[a+6] >> 2) & 3));
              Marsokhod.acc[2] = ((scan[a+3] << 2) |
                                 ((scan[a+6] >> 0) & 3));
              Marsokhod.ACCdigest();
          int i = scan[a+7]  & 1;
              Marsokhod.tlt[i] = Marsokhod.ADCrad(i,
                                 ((scan[a+4] << 2) |
                                 ((scan[a+7] >> 6) & 3)));
              Marsokhod.vcc    = Marsokhod.ADCvcc(
                                 ((scan[a+5] << 2) |
                                 ((scan[a+7] >> 4) & 3)));
        }}
    }
    break;
    
      case 0xF3: // CONFIG MESSAGE
    {
      ido--; 
      // Config frames carry an 8-bit mask, so they have no sensor block. Their blocks sit at
      // 4+8·ch, and only the tick counter is used.
      Marsokhod.msk         = (scan[1] << 0); 
      TIC += (scan[2] << 8) + scan[3]; 
      // NODES
      for(int ch=0;ch<8;ch++) if(0!=( Marsokhod.msk & (1<<ch)) ) {
        int a = 4 + ch*8;
        int tic = (scan[a+0] << 8) + scan[a+1]; 
        int tic_delta = (tic +65536 - buf_tic[ch]) % 65536;
        if(62000<tic_delta)                               // AVR timer overflow
          log += " "+ch+" "+tic_delta;
        ACC[0] += tic_delta * Marsokhod.CONsec( Marsokhod.con[ch] ) / Integer.bitCount( Marsokhod.msk & 0xFF );
        buf_tic[ch] = tic;
      }
    }
    break;
      
      default: System.out.println(" mediator.c -> mediator.java :: corrupted tcp");
      }
      if(0 < log.length()) System.out.println("time"+log);
    }
    // Each frame adds the mean elapsed time of the motor nodes its mask flags, in seconds.
    Clk = ACC[0];                                                        // [sec]
    Control.clk += Clk;
    if(0.0 < Clk) 
    {
      double egain = 0.35; // [undim]
      // Smooths the period with gain 0.35 before Control.clip with 0.015 and 0.032: dlt 0.020 and
      // Clk 0.030 give 0.013+0.0105 = 0.0235.
      Control.dlt = Control.clip( 0.015, 
        Control.dlt*(1-egain) + Clk*egain, 0.032 );
    }
  }
}
