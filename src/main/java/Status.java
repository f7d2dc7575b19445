/*
 * Builds a status window and keeps it current. init lays out a toolbar of clock, supply, slope and
 * gyro readouts beside a name field and a recording toggle, above a 4-by-8 grid of labels whose
 * first row holds channel names. refresh must follow init, as it writes into those labels: it
 * fills the grid with each channel's bcl, velocity and load values, tinting velocity and load
 * cells by sign and size. While the toggle holds an open stream, refresh also appends one binary
 * record per call to a file under ../log.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class Status 
{
  final static int WIDTH = 550;            // window width
  final static int HEIGHT = 130;           // window height

  /**
   * Number of rows in both the label grid and the title column.
   */
  final static int SZE = 4;                // # stripes
  final static String[] TITLE = { "", " pos", " vel", " load" };

  /**
   * Offsets into myJLabel: channel k of row r is index r*8+k, so VEL+3 = 19 is the velocity of
   * channel 3.
   */
  final static int BCL=1*8; // backlash-corrected position
  final static int VEL=2*8; // velocity
  final static int LOD=3*8; // load

  static JToggleButton myJToggleButton;
  static JLabel[] myJLabel;
  static JLabel myJLabel_clk;
  static JLabel myJLabel_vcc;
  static JLabel myJLabel_sla;
  static JLabel myJLabel_gyr;
  static JTextField myJTextField;
  /**
   * Non-null only while recording; refresh writes a record only then.
   */
  static DataOutputStream myDataOutputStream;

  public static void init()
  {
    // The window title carries its creation time.
    JFrame myJFrame = new JFrame("Status ["+new Date()+"]");

    // SKELETON
    Container myContainer = new Container();
    myContainer.setLayout( new BorderLayout() );

    // HEAD
    JPanel head = new JPanel();
    head.setLayout( new BorderLayout() );
      // INDICATORS
      JToolBar indicate = new JToolBar();
      // Icon files are read from res under the working directory.
      indicate.add(myJLabel_clk = new JLabel("",
          new ImageIcon("res/icon.sgl.gif"),JLabel.LEFT));
      indicate.add(myJLabel_vcc = new JLabel("",
          new ImageIcon("res/icon.pow.gif"),JLabel.LEFT));
      indicate.add(myJLabel_sla = new JLabel("",
          new ImageIcon("res/icon.jus.gif"),JLabel.LEFT));
      indicate.add(myJLabel_gyr = new JLabel("",
          new ImageIcon("res/icon.ara.png"),JLabel.LEFT));
      myJLabel_sla.setFont(new Font("Courier",Font.PLAIN,12) );
      myJLabel_gyr.setFont(new Font("Courier",Font.PLAIN,12) );
      indicate.setFloatable(false);
      head.add(indicate,BorderLayout.CENTER);

    JToolBar commands = new JToolBar();
    myJTextField = new JTextField("noname",11);
    commands.add( myJTextField );
    myJToggleButton = new JToggleButton("",
          new ImageIcon("res/icon.rcb.gif"));
    myJToggleButton.setToolTipText("toggle recording");
    myJToggleButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e){
          if( myJToggleButton.isSelected() )
          {
            // The file name joins the current time in milliseconds and the text field. If opening
            // fails, the toggle is released so it does not show recording without a stream.
            try{ myDataOutputStream = 
            new DataOutputStream(new FileOutputStream(
            "../log/status"+System.currentTimeMillis()+"."+myJTextField.getText()+".bin")); }
            catch(Exception ex){ System.out.println(ex); myJToggleButton.setSelected(false); }
          }
          else
          {
            try{ myDataOutputStream.close(); }        
            catch(Exception ex){ System.out.println(ex); }
            // Clearing the field stops refresh from writing to the closed stream.
            myDataOutputStream = null;
          }
        }
      }
    );
    myDataOutputStream = null;
    commands.add( myJToggleButton );
    commands.setFloatable(false);
    head.add(commands,BorderLayout.EAST);
    myContainer.add("North",head);

    // BODY
    JPanel body = new JPanel();
    // GridLayout fills row by row, which gives the r*8+k label indexing.
    body.setLayout( new GridLayout(SZE,8) );
    myJLabel = new JLabel[32];
    for( int i=0; i<myJLabel.length; i++ ) 
    {
      myJLabel[i] = new JLabel("",JLabel.CENTER);
      // Labels must be opaque for their setBackground colours to show.
      myJLabel[i].setOpaque(true);
      body.add( myJLabel[i] );
    }
    for( int i=0; i<8; i++ ) myJLabel[0*8+i].setText(Marsokhod.MID[i]);
    myContainer.add("Center",body);

    // TAIL
    JPanel tail = new JPanel();
    tail.setLayout( new GridLayout(SZE,1) );
    // Titles line up with the four rows of the body.
    for( int i=0; i<SZE; i++ ) tail.add( new JLabel(TITLE[i]) );
    myContainer.add("West",tail);

    // PICK IT UP!
    myJFrame.getContentPane().add(myContainer);
    myJFrame.setLocation(0,0);
    myJFrame.setSize(WIDTH,HEIGHT);
    myJFrame.setVisible(true);
  }

  static void refresh()
  {
    // system time
    int ms=(int)(Control.clk*1000);
    // The clock is split into minutes, seconds and milliseconds: clk 75.25 gives 75250 ms, so SSS
    // 250, ss 15 and 1 minute, shown as 01:15:250. Minutes are not wrapped.
    int SSS=ms%1000; ms/=1000;
    int ss=ms%60;    ms/=60;
    // The control period dlt is shown in milliseconds.
    myJLabel_clk.setText(String.format(
    "%02d:%02d:%03d %4.1f ms   ",ms,ss,SSS,Control.dlt*1000));
    // vcc
    myJLabel_vcc.setText(String.format(
    "%4.1f (%4.1f) V   ",Marsokhod.vcc,Marsokhod.VCC));
    // 57.2958 converts radians to degrees.
    myJLabel_sla.setText(String.format(
    "%+4.1f\u00b0 ",Marsokhod.SLA()*57.2958));
    myJLabel_gyr.setText(String.format(
    "%+4.1f\u00b0/s",Marsokhod.gyr*57.2958));
    for(int k=0;k<8;k++)
    {
      // bcl
      myJLabel[BCL+k].setText(String.format("%6.3f",Marsokhod.bcl[k]));
      // vel
      myJLabel[VEL+k].setText(String.format("%6.3f",Marsokhod.vel[k]));
      if(0.0 < Marsokhod.vel[k])
      {
        // Positive speed tints toward green and negative toward magenta, scaled so that speed VEL
        // gives full colour: half of VEL gives C = 128 and colour (127,255,127). Zero falls to the
        // else branch and stays white.
        int C = (int)Math.round( 255*Marsokhod.vel[k]/Marsokhod.VEL );
        C = Math.min(C,255);
        myJLabel[VEL+k].setBackground(new Color(255-C,255,255-C));
      }
      else
      {
        int C = (int)Math.round(-255*Marsokhod.vel[k]/Marsokhod.VEL );
        C = Math.min(C,255);
        myJLabel[VEL+k].setBackground(new Color(255,255-C,255));
      }
      // load
      myJLabel[LOD+k].setText(String.format("%6.3f",Marsokhod.lod[k]));
      if(0.0 < Marsokhod.lod[k])
      {
        // Load tints red when positive and blue when negative, at 600 per unit, saturating from
        // 0.425 (255/600) on.
        int C = (int)Math.round(Marsokhod.lod[k]*600 );
        C = Math.min(C,255);
        myJLabel[LOD+k].setBackground(new Color(255,255-C,255-C));
      }
      else
      {
        int C = (int)Math.round(-Marsokhod.lod[k]*600 );
        C = Math.min(C,255);
        myJLabel[LOD+k].setBackground(new Color(255-C,255-C,255));
      }
    }
    // Each record is 48 per-channel doubles then 14 globals (62 doubles, 496 bytes); any write
    // error closes and drops the stream and releases the toggle: recording stops.
    if(myDataOutputStream != null)
    try
    {
      for(int k=0;k<8;k++)
      {
        myDataOutputStream.writeDouble(Marsokhod.pos[k]);
        myDataOutputStream.writeDouble(Marsokhod.vel[k]);
        myDataOutputStream.writeDouble(Marsokhod.vex[k]);
        myDataOutputStream.writeDouble(Marsokhod.pwm[k]);
        myDataOutputStream.writeDouble(Marsokhod.lod[k]);
        myDataOutputStream.writeDouble(Marsokhod.ral[k]);
      }
      myDataOutputStream.writeDouble(Control.clk);
      myDataOutputStream.writeDouble(Marsokhod.vcc);
      myDataOutputStream.writeDouble(Marsokhod.VCC);
      myDataOutputStream.writeDouble(Marsokhod.thr);
      myDataOutputStream.writeDouble(Marsokhod.gyr);
      myDataOutputStream.writeDouble(Marsokhod.grv[0]);
      myDataOutputStream.writeDouble(Marsokhod.grv[1]);
      myDataOutputStream.writeDouble(Marsokhod.grv[2]);
      myDataOutputStream.writeDouble(Marsokhod.tlt[0]);
      myDataOutputStream.writeDouble(Marsokhod.tlt[1]);
      myDataOutputStream.writeDouble(Marsokhod.bcl[6]);
      myDataOutputStream.writeDouble(Marsokhod.bcl[7]);
      myDataOutputStream.writeDouble(Marsokhod.BCL(6));
      myDataOutputStream.writeDouble(Marsokhod.BCL(7));
    }
    catch(Exception e){
      try{ myDataOutputStream.close(); } catch(Exception ex){ System.out.println(ex); }
      myDataOutputStream = null; myJToggleButton.setSelected(false); }
  }
}
