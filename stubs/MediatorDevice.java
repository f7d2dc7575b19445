// Stand-in for the mediator, the rover's bridge program to its 8 motor nodes and its sensor
// node: a device that is not to be had here, so this is not the real mediator. It listens on
// Mediator.TC on this machine and answers each 0xF0 control packet with one 0xF1 frame and each
// 0xF2 configuration packet with one 0xF3 frame, as Mediator.send(), sendCfg() and read() define
// them. The drives turn as their PWM asks (count 511 is 2.5 rad/s); the sensor node reads level
// ground at rest on 24 V. It serves one connection at a time.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class MediatorDevice
{
  static final double ENC = 18302.81845;  // encoder counts per rad, as Marsokhod.ENCrad
  static final double VEX = 0.00166737;   // rad/sec per velocity bit, as Mediator.read
  // yaw, accelerometer 0..2, tilt 0 and 1, vcc: the counts Marsokhod converts to level, still, 24 V
  static final int YAW = 509, ACC0 = 279, ACC1 = 252, ACC2 = 376, VCC = 962;
  static final int[] TLT = { 534, 518 };

  public static void main(String[] args) throws IOException
  {
    ServerSocket mySS = new ServerSocket(Mediator.TC);
    System.out.println("mediator stand-in on port " + Mediator.TC);
    for(;;)
    {
      Socket mySocket = mySS.accept();
      System.out.println(mySocket);
      try{ serve(mySocket); }
      catch(IOException e){ System.out.println(e); }
      mySocket.close();
    }
  }

  static void put16(byte[] f, int i, int v){ f[i] = (byte)( v >> 8 ); f[i+1] = (byte) v; }

  static void serve(Socket mySocket) throws IOException
  {
    DataInputStream myDataInputStream = new DataInputStream(mySocket.getInputStream());
    OutputStream myOutputStream = mySocket.getOutputStream();
    long start = System.nanoTime(), last = start;
    double[] enc = new double[8];
    byte[] a = new byte[40];
    int frames = 0;
    for(;;)
    {
      int head = myDataInputStream.read();
      if(head < 0) return;
      long now = System.nanoTime();
      int tic = (int)( ( now - start ) / 500 ) & 0xFFFF;  // 2 MHz node clock
      byte[] f = new byte[77];
      if(head == 0xF0)
      {
        myDataInputStream.readFully(a, 0, 32);
        double dt = ( now - last ) / 1e9; last = now;
        f[0] = (byte)0xF1; put16(f, 1, 0x1FF); put16(f, 3, tic);
        for(int ch=0; ch<8; ch++)
        {
          int d = ch*3;
          double w = 2.5 * ( ( (a[d+1] & 0xFF) << 8 ) | (a[d+2] & 0xFF) ) / 511;
          int encB = (int)( (long) enc[ch] & 0xFFFF );
          enc[ch] += w * dt * ENC;
          int vex = (int) Math.round( w / VEX ) & 0x7FFF;
          if( ( (a[d] & 0x04) != 0 ) != ( Mediator.SGN[ch] < 0 ) ) vex |= 0x8000;
          int b = 5 + ch*8;
          put16(f, b, tic); put16(f, b+2, (int)( (long) enc[ch] & 0xFFFF )); put16(f, b+4, encB); put16(f, b+6, vex);
        }
        int axis = frames++ & 1;
        f[69] = (byte)( YAW >> 2 ); f[70] = (byte)( ACC0 >> 2 ); f[71] = (byte)( ACC1 >> 2 );
        f[72] = (byte)( ACC2 >> 2 ); f[73] = (byte)( TLT[axis] >> 2 ); f[74] = (byte)( VCC >> 2 );
        f[75] = (byte)( (YAW & 3) << 6 | (ACC0 & 3) << 4 | (ACC1 & 3) << 2 | (ACC2 & 3) );
        f[76] = (byte)( (TLT[axis] & 3) << 6 | (VCC & 3) << 4 | axis );
      }
      else if(head == 0xF2)
      {
        myDataInputStream.readFully(a, 0, 40);
        f[0] = (byte)0xF3; f[1] = (byte)0xFF; put16(f, 2, tic);
        for(int ch=0; ch<8; ch++) put16(f, 4 + ch*8, tic);
      }
      else continue;
      myOutputStream.write(f);
      myOutputStream.flush();
    }
  }
}
