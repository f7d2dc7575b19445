/*
 * Runs one control cycle of an eight-drive vehicle, with drives 0–5 handled alike as wheels and
 * drives 6–7 as the two arms, through static state that every method shares. init() must run
 * before anything else, since it creates the lookup map, the controls and the rolks that the other
 * methods dereference. Each run() either holds a calibration pose or mixes control demands into
 * target velocities in FLDrat. It then converts those targets to PWM with VELpwm_vcc, cuts PWM for
 * arms outside their limits, and exchanges data through Mediator. Afterwards it filters the gyro
 * zero and the supply voltage, updates the load estimates, the throttle and the backlash-corrected
 * positions, and rebuilds fld and fle with FLDbuild for the next cycle's FLDrat.
 */
import java.io.IOException;

public class Marsokhod {
  /**
   * Sets the index order shared by every eight-element per-drive array; only indices 6 and 7 get
   * finite limits in bot/top and a nonzero width in BCL.
   */
  static final String[] MID = {"FL","FR","CL","CR","BL","BR","AF","AR"};  // drive identifiers

  static final double MLA = 0.413;  // m, manipulator length
  static final double LEV = 0.145;  // m, manipulator lever
  static final double TLT = 0.524;  // rad, tilt range
  static final double VEL = 2.5;  // rad/sec, nominal velocity

  // Control

  static final double ANG = Math.acos( LEV / MLA );  // the position of arms close below front and over back
  static final double EXP = 1.3;  // rad, the range of arms expansion below front and over back

  static final double TOL = 0.2;  // rad, the tolerance of positioning

  // Drive Base State  -- per-drive velocity gain
  static final double[] BST =
  { 0.9896,  0.9808,  0.9703,  0.9412,
    0.9713,  0.9469,  0.8500,  0.8500, };

  /**
   * Wheel widths are zero, so the window update at the end of run() keeps bcl equal to pos for
   * them; BCL(ind) divides by this width and is only called for drives 6 and 7.
   */
  static final double[] BCL =                      // rad, backlash width of each drive
  { 0,      0,      0,      0,                     // wheels
    0,      0,      0.0524, 0.250, };              // arms

  /**
   * These weights sum to 1.0, so if the four subtracted history values all equal one expected
   * velocity v, LODlod removes exactly v.
   */
  static final double[] LOD =                      // weights of past expected velocities subtracted from measured ones
  { 0.1008, 0.2798, 0.3742, 0.2452, };

  // Odometry Base State

  static final double[] TLA =                      // tilt sensor calibration, first points
  { 625, 412 };

  static final double[] TLB =                      // tilt sensor calibration, second points
  { 444, 624 };

  static final double[][] ACC =
  {{145,413},{120,383},{75,376}};                  // accelerometer calibration per axis

  /**
   * LODlod pushes eight values per cycle and pops thirty-two in four rounds of eight; which
   * entries come out follows RingBuffer's pop order.
   */
  static RingBuffer<Double> VEX = new RingBuffer<Double>( 48, new Double( 0 ) );
  // history of expected velocities

  static final double[] XIS = {0.7, 0.47};        // throttle weights: pwm share, load

  /**
   * Numerator of the throttle in THR, used up at 0.47 per unit of summed squared lod.
   */
  static volatile double UPS = 1.5;                // throttle budget

  static volatile double RAD = 0.12;               // m, wheel radius

  static volatile int[] con =
  new int[8];

  /**
   * ICRfreq turns 511 into 8000000/512 = 15625 Hz; THR and FLDrat also treat icr as each drive's
   * full-scale PWM magnitude.
   */
  static volatile int[] icr =                      // drive clock division maximal
  new int[8];

  static volatile int msk=0xff;

  /**
   * Drives 0–5 are unbounded; run() resets the arm entries every cycle before the slope response
   * may narrow bot[7] or top[6], and a drive whose bcl leaves its range by more than TOL gets zero
   * PWM.
   */
  static volatile double[] bot =
  { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, - ANG - EXP, ANG }, // [rad]
    top =
  { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, - ANG,       ANG + EXP };

  /**
   * RADenc and ENCrad convert at 18302.81845 counts per radian, so 1 rad becomes 18302 counts
   * after the truncating cast.
   */
  static volatile long[] enc =                     // encoder counts
  new long[8];

  static volatile double[] pos =                   // rad, the position of each drive
  new double[8];

  static volatile double[] vel =
  new double[8];

  static volatile double[] vex =                   // vel on last pwm
  new double[8];

  static volatile double[] lod =
  new double[8];

  static volatile int[] pwm =
  new int[8];

  /**
   * Kept inside [pos - BCL, pos] at the end of run(): with BCL 0.25, bcl 1.0 and pos moving to
   * 1.3, bcl becomes 1.05; pos returning to 1.2 leaves it; pos at 1.0 pulls it to 1.0.
   */
  static volatile double[] bcl =                   // rad, backlash-corrected positions
  new double[8];

  /**
   * Updated only when all eight PWM values are zero, as 0.95 of itself plus 0.05 of the raw yaw
   * count; ADCgyr measures from this level.
   */
  static volatile double  YAW = 509;               // gyroscope zero level, filtered
  static volatile int     yaw = 509;

  static volatile double gyr = 0;

  static volatile double[] acc =
  new double[3];                                   // accelerometer

  static volatile double[] tlt =                   // tilt
  new double[2];

  static final double _VCC = 24.0265;              // nominal supply voltage

  /**
   * While every PWM is zero this is low-pass filtered toward vcc but never below it; otherwise it
   * only rises to the instant value.
   */
  static volatile double VCC = _VCC;               // preserved vcc while free running
  static volatile double vcc = _VCC;               // instant supply voltage

  static volatile double[] grv =                   // normalized gravity vector
  new double[3];

  static final int LED_GREEN = 1, LED_WHITE = 2, LED_CALIB = 4;
  static volatile int led=0;

  static volatile double lod_mea=0;
  static volatile double lod_var=0;

  // Forward Linear Drive

  static final int FLD=6;
  /**
   * Rows follow the PUSH to ELEB control indices and columns the drives; FLDrat mixes rows 0–3
   * into clp_a and rows 4–5 into clp_b, where fle rows 4–5 add arm-motion terms weighted by BCL(6)
   * and BCL(7).
   */
  static volatile double[][] fld = new double[FLD][8];  // control-to-drive velocity matrix
  static volatile double[][] fle = new double[FLD][8];  // arm motion compensation matrix

  /**
   * Set by init(), sent by run() through Mediator.sendCfg before the read, and cleared after the
   * exchange.
   */
  static volatile boolean dirty= false;            // configuration has to be sent

  // Logic Bitmap Flags

  static final int LOGIC_CALIBRATION =    1;
  static final int LOGIC_SMART_PLACE =    2;
  static final int LOGIC_SLOPE_RESPONSE = 4;
  static final int LOGIC_TURN_CONTRACT =  8;
  static final int LOGIC_LOAD_DISTRIB_V = 16;
  static final int LOGIC_LOAD_DISTRIB_S = 32;

  /**
   * While the calibration window is open, run() masks this down to LOGIC_CALIBRATION alone.
   */
  static volatile int logic = 0;

  static final int CALIB_PASSIVE=0, CALIB_ELEF_UP=1,  CALIB_ELEF_DN=2,
                                    CALIB_ELEB_UP=3,  CALIB_ELEB_DN=4, CALIB_IGNITE=5;
  /**
   * run() reopens the calibration window by copying Control.clk into cal whenever calibration
   * logic is on and calib is not passive; the window lasts while Control.clk < cal + 1.
   */
  static volatile int calib = 0;
  static volatile double   cal = 0;
  static final double CAL = 0.25;
  /**
   * Multiplies both arm vn values after calibration: any nonzero calib sets it to 0 and
   * CALIB_IGNITE sets it to 1.
   */
  static volatile double  fuse = 0;

  static volatile double[] rat = new double[8];    // target drive velocities
  static volatile double[] ral = new double[8];    // additive velocity offsets

  // Control

  static final int PUSH=0, TURN=1, DIGG=2, DRFT=3, ELEF=4, ELEB=5;
  static Control myControl[] =
  new Control[6];

  /**
   * thr comes from THR and kap from FLDrat; joi is the lod magnitude above which EIC replaces the
   * requested value for an arm.
   */
  static volatile double thr=1, kap=1, joi = 0.3;

  // Interval Map

  static IntervalMap myIntervalMap;

  // Rolls

  static Rolk[] myRolk = new Rolk[5];

  static final int ROLK_FRONT=0, ROLK_FULL=1, ROLK_REAR=2, ROLK_WORM=3, ROLK_EXTEND=4;

  static final String[] ROLK =
  { "front",
    "full",
    "rear",
    "worm",
    "extend" };

  // init

  static void init()
  {
    for( int i = 0; i < 8; i++ ){ icr[ i ] = 511; con[ i ] = 0; }
    dirty = true;  // the first cycle sends icr and con to the nodes

    // map
    myIntervalMap = new IntervalMap( 1000, 0 );
    // PWMvel looks up with an int and VELpwm with a double, so both tables must load before any
    // velocity conversion.
    myIntervalMap.Doubles( "res/vel2pwm.txt" );
    myIntervalMap.Integers( "res/pwm2vel.txt" );

    // control
    for( int i = 0; i < myControl.length; i++ ){ myControl[ i ] = new Control( VEL, 0.4, 0.1, 0.1 ); };
    // Only the two arm controls get these overrides; ei = 1 matches the value run() forces during
    // calibration.
    for( int i = ELEF; i <= ELEB; i++ ){ myControl[ i ].CN = 1.25; myControl[ i ].ei = 1; };

    // rolks
    for( int i = 0; i < myRolk.length; i++ ){ myRolk[ i ] = new Rolk(); }
    // Each rolk holds numbered entries of four ints; run() calls V() on the one chosen by
    // Rolk.mode, indexed by the ROLK_* constants.
    myRolk[ ROLK_FRONT ].put( new Integer( 0 ), new int[]{ 2, 0, 1, 0 } );
    myRolk[ ROLK_FRONT ].put( new Integer( 1 ), new int[]{ 1, 0, 2, 0 } );

    myRolk[ ROLK_FULL ].put( new Integer( 0 ), new int[]{ 2, 2, 1, 0 } );
    myRolk[ ROLK_FULL ].put( new Integer( 1 ), new int[]{ 1, 1, 2, 1 } );
    myRolk[ ROLK_FULL ].put( new Integer( 2 ), new int[]{ 1, 2, 0, 1 } );

    myRolk[ ROLK_REAR ].put( new Integer( 0 ), new int[]{ 0, 1, 0, 2 } );
    myRolk[ ROLK_REAR ].put( new Integer( 1 ), new int[]{ 0, 2, 0, 1 } );

    myRolk[ ROLK_WORM].put( new Integer( 0 ), new int[]{ 2, 1, 1, 2 } );
    myRolk[ ROLK_WORM].put( new Integer( 1 ), new int[]{ 1, 2, 2, 1 } );
       
    myRolk[ ROLK_EXTEND ].put( new Integer( 0 ), new int[]{ 1, 1, 2, 1 } );
    myRolk[ ROLK_EXTEND ].put( new Integer( 1 ), new int[]{ 2, 2, 2, 1 } );
  }

  // encoder

  static void POSreset()
  {
         for( int i = 0; i < 6; i++ ){ pos[ i ] = 0; }  // zero position
         pos[ 6 ]= -ANG; pos[ 7 ]= +ANG;
    // Encoder counts are rebuilt from the reset positions and bcl is set to pos, so each backlash
    // window starts at an edge.
    for( int i = 0; i < 8; i++ ){ enc[ i ] = RADenc( pos[ i ] ); bcl[ i ]= pos[ i ]; }
  }

  static double ICRfreq( int icr ){ return 8000000.0 / (icr + 1); };

  static double ADCgyr( int count ){ return 0.0170274 * (YAW - count ); };

  /**
   * A count of 962 gives about 24.03 V, close to _VCC.
   */
  static double ADCvcc( int count ){ return 0.06768049 * count - 41.0823; }

  /**
   * Maps TLA[index] to +TLT, TLB[index] to -TLT and their midpoint to 0; for axis 0, 625 gives
   * +0.524 rad, 444 gives -0.524 and 534.5 gives 0.
   */
  static double ADCrad(int index,int count)
  { return - ( TLA[ index ] + TLB[ index ] - 2 * count ) / ( TLA[ index ] - TLB[ index ] ) * TLT; }

  /**
   * A period of 1999999 gives exactly one second.
   */
  static double CONsec(int period)
  { return ( period + 1 ) / 2000000.0; }

  static double    ENCrad(long enc){ return enc / 18302.81845; }

  static long     RADenc(double rad){ return (long) (rad * 18302.81845); }

  // velocity

  static double PWMvel_vcc( int ind, int pwm ){ return PWMvel( ind, pwm ) * vcc / _VCC; };

  /**
   * Law of cosines on sides MLA and LEV with included angle bcl[6]; at ±ANG the cosine is LEV/MLA
   * and the result is sqrt(MLA² - LEV²), about 0.387 m.
   */
  static double MLA6(){ return Math.sqrt( MLA * MLA + LEV * LEV - 2 * MLA * LEV * Math.cos( bcl[ 6 ] ) ); };   // [m]

  static double MLA7(){ return Math.sqrt( MLA * MLA + LEV * LEV - 2 * MLA * LEV * Math.cos( bcl[ 7 ] ) ); };   // [m]

  static double PWMvel( int ind, int pwm ){
    // Odd in pwm: the magnitude is looked up, the sign restored, and the result scaled by the
    // drive's gain in BST.
    if( 0 <= pwm ){ return          myIntervalMap.get( pwm ) * BST[ ind ]; }
    else          { return -1 * myIntervalMap.get( -pwm ) * BST[ ind ]; }
  };

  /**
   * Dividing by BST before the lookup gives a drive with lower gain a larger PWM for the same
   * velocity.
   */
  static int VELpwm( int ind, double vel ){
    if( 0 <= vel ){ return           myIntervalMap.get( vel / BST[ ind ] ); }
    else         { return -1 * myIntervalMap.get( -vel / BST[ ind ] ); }
  };

  static int VELpwm_vcc( int ind, double vel ){
    // Also divides by vcc/_VCC, so at half the nominal supply the lookup sees twice the velocity;
    // PWMvel_vcc applies the matching factor the other way.
    if( 0 <= vel ){ return           myIntervalMap.get( vel * _VCC / ( BST[ ind ] * vcc ) ); }
    else         { return -1 * myIntervalMap.get( -vel * _VCC / ( BST[ ind ] * vcc ) ); }
  };

  //// motor balancer

  // pid

  static void EIC( int ind, double ei )
  {  // ei in [0; 1]
    // Maps control index ELEF or ELEB (4, 5) to drive index 6 or 7.
    int ind6= ind-ELEF+6;
    double door = 0.5, delta = myControl[ PUSH ].dd;
    // When the arm's lod exceeds joi, the request is replaced: the front arm aims at dd, the back
    // arm at 1 - dd, and door = 1 doubles the ramp step.
    if( joi < Math.abs( lod[ ind6 ] ) ){
      if( ind == ELEF ){ ei =         0 + delta; }
      else           { ei =    1 - delta; }
                       door = 1.0; }

    // When BCL(ind6)·vel is under 0.1 the value jumps; otherwise it moves toward the target by at
    // most Control.dlt·door per call.
    if( Math.abs( BCL( ind6 ) * vel[ ind6 ] ) < 0.1 )  // nearly idle: set directly
    {  myControl[ ind ].ei = ei; }
    else if( myControl[ ind ].ei < ei ){ 
             myControl[ ind ].ei = Math.min( myControl[ ind ].ei + Control.dlt * door, ei ); }
    else { myControl[ ind ].ei = Math.max( ei, myControl[ ind ].ei - Control.dlt * door ); }
  }

  // backlash

  static double BCL( int ind )
  {
    int    dir=  0;             // motion direction

    // During calibration the backlash counts as fully taken up.
    if( Control.clk < cal + 1 ) return 1;

    // Measured velocity beyond ±0.006 rad/s decides the direction first.
    if(  0.006 < vel[ ind ] ){ dir =  1; };     // measured motion
    if( -0.006 > vel[ ind ] ){ dir = -1; };

    // Falls back to the sign of the target velocity; if that is zero too, the factor is 0.
    if( 0 == dir ){ dir = (int) Math.signum( rat[ ind ] ); };  // predicted motion
    if( 0 == dir ){ return 0; };                 // no motion expected

    if( 0 < dir )
    {  dir =   1;                                // forward slash
       // Gives the fraction of slack taken up in the motion direction, 0 to 1 within the bcl
       // window: with BCL[7] 0.25, bcl 1.05 and pos 1.2, forward gives 0.6 and backward 0.4.
       return ( pos[ ind ] - bcl[ ind ] )/ BCL[ ind ] * dir;
    }
    else
    {                                            // backward slash
       return ( bcl[ ind ] + BCL[ ind ] - pos[ ind ] )/ BCL[ ind ]; }
  }

  // throttle

  static void THR()
  {
    double sqr=0, abs=0;
    double ali=0.1;
    for( int j = 0; j < 8; j++ ){
      sqr += lod[ j ] * lod[ j ];
      double pw = Math.abs( pwm[ j ] )/((double)icr[ j ]);
      ali = Math.max( ali, pw );
      abs += pw; }
    // Divides by 0.7 times the duty shares summed relative to the largest one (ali floored at 0.1)
    // and caps at 1; with zero lod and all eight drives at full duty, 1.5/(0.7·8) is about 0.268.
    thr=Math.min( ( UPS - sqr * XIS[ 1 ] ) / ( XIS[ 0 ] * (abs/ali) ), 1 );
  }

  // accelerometer

  static double SLA()
  {  // slope angle from gravity and arm geometry
    // Starts from the angle between grv and axis 0 minus a quarter turn, then corrects by half of
    // each arm's angle at the MLA side, found by the law of cosines from MLA6 and MLA7.
    double alpha = Math.acos( grv[ 0 ] ) - 1.57079632;

    double len = MLA6();
    double b = ( MLA*MLA + len*len - LEV*LEV )/( 2*MLA*len );
    alpha -= Math.acos( b )*0.5;

    len = MLA7();
    b = ( MLA*MLA + len*len - LEV*LEV )/( 2*MLA*len );
    alpha += Math.acos( b )*0.5; return alpha; }

  // forward

  static void FLDbuild()
  {
    double lev = LEV, mla=MLA, rad = RAD;
    int ind=0, f=0;

    // Push drives 0–5 equally and leaves the arms still.
    fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;  // push

    ind = 0; f=1; // turn
    // Each column pair (0,1), (2,3), (4,5) turns in opposite directions, the outer pairs weighted
    // by 5.30 times MLA6 or MLA7 plus 0.04.
    fld[ f ][ ind++ ]= +5.30*MLA6()+0.04; fld[ f ][ ind++ ]= -fld[f][0];
    fld[ f ][ ind++ ]= 1;                   fld[ f ][ ind++ ]= -1;
    fld[ f ][ ind++ ]= +5.30*MLA7()+0.04; fld[ f ][ ind++ ]= -fld[f][4];
    fld[ f ][ ind++ ]= 0;                   fld[ f ][ ind++ ]= 0;

    // Scales the row so the larger outer weight is 1: with both arms at ANG, reach 0.387 gives
    // 2.09, h is about 0.479 and the middle pair gets ±0.479.
    double h = 1.0/Math.max(fld[1][0],fld[1][4]);
    for( int i = 0; i < 8; i++ ){ fld[ f ][ i ] *= h; }

    ind = 0; f=2; // dig
    // Dig moves only drive 1; drift runs pairs (0,1) and (4,5) in opposite senses and leaves the
    // middle pair still.
    fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 1; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;
    ind = 0; f=3; // drift
    fld[ f ][ ind++ ]= -1; fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;
                   fld[ f ][ ind++ ]= +1; fld[ f ][ ind++ ]= -1; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;

    ind = 0; f=4; // front arm
    fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;
    fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 1; fld[ f ][ ind++ ]= 0;

    ind = 0; f=5; // back arm
    fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0;
    fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 0; fld[ f ][ ind++ ]= 1;

    ind = 0; f=4; // front arm compensation
    double len=MLA6();
    // ei splits the front-arm effect: -effect·ei on drives 0–1 and +effect·(1 - ei) on drives 2–5.
    double effect = lev * mla * Math.sin(-bcl[6])/(rad*len);
    fle[ f ][ ind++ ]=-effect * myControl[ELEF].ei;
    // Java evaluates the left index ind++ before the right side, so fle[f][ind-2] reads the column
    // just written and copies it forward.
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=+effect * (1-myControl[ELEF].ei);
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]= 0;
    fle[ f ][ ind++ ]= 0;

    // Geometric terms: drives 0–1 lose a reach term and the middle pair gains a half-weighted
    // lever term.
    double arm = mla * (mla - lev * Math.cos(-bcl[6]))/(len*len);
    fle[ f ][ 0 ]-= arm;
    fle[ f ][ 1 ]-= arm;
    
    arm= 0.5*lev*(lev-mla*Math.cos(-bcl[6]))/(len*len);
    fle[ f ][ 2 ]+= arm;
    fle[ f ][ 3 ]+= arm;

    ind = 0; f=5; // back arm compensation
    len=MLA7();
    effect= lev * mla * Math.sin(+bcl[7])/(rad*len);
    // Mirrors the front case: +effect·(1 - ei) on drives 0–3 and -effect·ei on drives 4–5, then
    // geometric terms on drives 4–5 and the middle pair.
    fle[ f ][ ind++ ]=+effect * (1-myControl[ELEB].ei);
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]=-effect * myControl[ELEB].ei;
    fle[ f ][ ind++ ]=fle[f][ind-2];
    fle[ f ][ ind++ ]= 0;
    fle[ f ][ ind++ ]= 0;

    arm = mla * (mla - lev * Math.cos(+bcl[7]))/(len*len);
    fle[ f ][ 4 ]-= arm;
    fle[ f ][ 5 ]-= arm;

    arm= 0.5*lev*(lev-mla*Math.cos(+bcl[7]))/(len*len);
    fle[ f ][ 2 ]+= arm;
    fle[ f ][ 3 ]+= arm;
  }

  /**
   * Scratch arrays FLDrat reuses each cycle: demand mix, arm mix with compensation, and velocity
   * limit per drive.
   */
  private static double[] clp_a = new double[8];
  private static double[] clp_b = new double[8];
  private static double[] clp_c = new double[8];

  static void FLDrat()
  {
    double bcl6 = BCL( 6 );
    double bcl7 = BCL( 7 );
    // Arm compensation uses 90% measured and 10% commanded arm velocity; during calibration only
    // the commanded one.
    double ang = 0.9;
           if( Control.clk < cal + 1 ) ang = 0;

    kap =  1;
    for( int i = 0; i < 8; i++ )
    {
         clp_a[ i ] = 0;
      for( int j = 0; j <= 3; j++ ){ clp_a[ i ] += fld[ j ][ i ] * myControl[ j ].vn; }

         clp_b[ i ] = 0;
      for( int j = 4; j <= 5; j++ ){ clp_b[ i ] += fld[ j ][ i ] * myControl[ j ].vn; }

      clp_b[ i ] = clp_b[ i ] + fle[ 4 ][ i ] * bcl6 * ( vel[ 6 ] * ang + myControl[ ELEF ].vn * ( 1-ang ) )
                  +     fle[ 5 ][ i ]* bcl7 * ( vel[ 7 ] * ang + myControl[ ELEB ].vn * ( 1-ang ) );
      // Velocity the drive reaches at the throttled PWM thr·icr under the present supply.
      clp_c[ i ] = PWMvel_vcc( i, (int) Math.round( thr*icr[ i ] ) );
      // kap becomes the largest scale up to 1 that keeps the demand within clp_c beside the arm
      // part: with clp_c 2, clp_b 0.5 and clp_a 3, equal signs give 0.5, opposite signs 0.833;
      // clp_b above clp_c forces 0.
      if( clp_b[ i ] <= clp_c[ i ] )
      {
        if( clp_a[ i ] != 0 )
        {
          if(  0 < clp_a[ i ] * clp_b[ i ] ){ kap =    Math.min( kap, + ( clp_c[ i ] - Math.abs( clp_b[ i ] ) ) / Math.abs( clp_a[ i ] ) ); }
          else                              { kap =    Math.min( kap, + ( clp_c[ i ] + Math.abs( clp_b[ i ] ) ) / Math.abs( clp_a[ i ] ) ); }
        }
      }
      else      { kap =  0; }
    }
    kap = Math.max( kap, 0 );
    for( int i = 0; i < 8; i++ ){ rat[ i ] = clp_a[ i ] * kap + clp_b[ i ]; }

    // Scaling vn of controls 0–3 by kap leaves them holding the demand actually applied.
    for( int j = 0; j <= 3; j++ ){ myControl[ j ].vn *= kap; }
  }

  // load distribution

  static void LODlod()
  {
    for( int j = 0; j < 8; j++ )
    {
      VEX.push( new Double( vex[ j ] ) );
        // lod starts as the measured velocity before the weighted history of expected velocities
        // is removed.
        lod[ j ] = vel[ j ];   // [rad/sec]
    }
    for( int k = 0; k < LOD.length; k++ )
    {
      for( int j = 0; j < 8; j++ ){ lod[ j ] -= LOD[ k ] * VEX.pop().doubleValue(); }
    }

    lod_mea = 0;
    for( int j = 0; j < 6; j++ ){ lod_mea += lod[ j ]; }
    // Mean and variance cover drives 0–5 only; multiplying by 0.166667 divides by six.
    lod_mea *= 0.166667;

    lod_var = 0;
    for( int j = 0; j < 6; j++ ){ lod_var += ( lod[ j ] - lod_mea ) * ( lod[ j ] - lod_mea ); }
    lod_var *= 0.166667;
  }

  static void RAGE( double riga )
  {
    double ee4 = 0.0598850000 * Math.sin( -bcl[ 6 ] ) / ( RAD * MLA6() );
    double ee5 = 0.0598850000 * Math.sin( +bcl[ 7 ] ) / ( RAD * MLA7() );
    double   e40 = ee4* BCL( 6 ) * vel[ 6 ];
    double   e41 = ee5* BCL( 7 ) * vel[ 7 ];

    // The 0.01 floor skips the split when both arm terms are nearly zero.
    double norm = 2*( e40 * e40 + e41 * e41 );
    if( 0.01 < norm )
    {
      // The two targets sum to ((3 - 2riga)e40² + (1 + 2riga)e41²)/norm, which is 1 at riga 0.5;
      // there, with e41 = 0, each gets 0.5.
      double e44=e40*e40+(2*riga-1)*e40*e41+2*riga*e41*e41; e44/=norm;
      double e45=2*(1-riga)*e40*e40+(1-2*riga)*e40*e41+e41*e41; e45/=norm;

      EIC( 4, e44 );
      EIC( 5, e45 );
    }
  }

  static void ACCdigest()
  {
    // Overwrites acc in place, so it must hold raw counts on entry: ACC[i][0] maps to -1,
    // ACC[i][1] to +1 and their midpoint to 0.
    for( int i = 0; i < 3; i++ ) // raw counts to normalized acceleration
    { acc[ i ] = ( ACC[ i ][ 0 ] + ACC[ i ][ 1 ] - 2 * acc[ i ] ) / ( ACC[ i ][ 0 ] - ACC[ i ][ 1 ] ); }

    double len=0;
    for( int i = 0; i < 3; i++ ){ len +=acc[ i ]*acc[ i ]; }
    len = 0.2/Math.sqrt( len );
    // Adds a step of length 0.2 along the new reading and renormalizes, so grv follows the
    // measured direction gradually.
    for( int i = 0; i < 3; i++ ){ grv[ i ]+=acc[ i ]*len; }

    len=0;
    for( int i = 0; i < 3; i++ ){ len+= grv[ i ]*grv[ i ]; }
    len = 1.0 / Math.sqrt( len );
    for( int i = 0; i < 3; i++ ){ grv[ i ] = grv[ i ] * len; }
  }

  // expected velocities

         public static void PWMvex(){
           // Records the velocity expected from each PWM just set, at the present supply, for
           // LODlod's history.
           for( int index = 0; index < 8; index++ ){ vex[ index ]=PWMvel_vcc(index,pwm[index]); }
         }

  // onRun

  public static void run()throws IOException
  {
    // Starts at 1 and stays 1 only if every drive's PWM is zero this cycle.
    int majority = 1;
    double majout = 0.95;

    // initialize
    for( int j = 0; j < 8; j++ ){ ral[ j ] = 0; }
    if( ( logic & LOGIC_CALIBRATION ) == LOGIC_CALIBRATION && calib != CALIB_PASSIVE ){ cal = Control.clk; }

    if( Control.clk < cal + 1 )
    {
      // Only the calibration bit survives, all six controls are stopped and both arm ei values are
      // set to 1.
      led |= LED_CALIB; logic &= LOGIC_CALIBRATION;
      for( int j =   0; j <=   5; j++ ){ myControl[ j ].vn = 0; }
           myControl[ ELEF ].ei = 1; myControl[ ELEB ].ei = 1;

      if( ( logic & LOGIC_CALIBRATION ) == LOGIC_CALIBRATION )
      {  if( 0 < calib ){ fuse = 0; }
        switch( calib ){
          case CALIB_ELEF_UP: myControl[ ELEF ].vn = -CAL; break;
          case CALIB_ELEF_DN: myControl[ ELEF ].vn = +CAL; break;
          case CALIB_ELEB_UP: myControl[ ELEB ].vn = +CAL; break;
          case CALIB_ELEB_DN: myControl[ ELEB ].vn = -CAL; break;
          case CALIB_IGNITE: ral[ 6 ] = -0.16;
                  ral[ 7 ] = -0.16; fuse = 1; break;
        }
      }
      // Positions and encoder counts return to the reference pose on every calibration cycle.
      POSreset();
    }
    else
    {
      led &= ~LED_CALIB;
      for( int j = 0; j <= 5; j++ ){ myControl[ j ].iVD(); }
      // Arm placement choices are skipped while a rolk is active.
      if( !Rolk.isActive() )
      {
        if( ( logic & LOGIC_SMART_PLACE ) == LOGIC_SMART_PLACE )
        {
          double dd = myControl[PUSH].dd;

          // Here the sign of each arm's vd picks dd or 1 - dd; in the other branch any vd beyond
          // 0.01 sets the target to 1.
          if( myControl[ ELEF ].vd < 0    ){ EIC( ELEF, 1.0 - dd ); }
          if( myControl[ ELEF ].vd > 0    ){ EIC( ELEF,   0 + dd ); }

          if( myControl[ ELEB ].vd > 0    ){ EIC( ELEB,   0 + dd ); }
          if( myControl[ ELEB ].vd < 0    ){ EIC( ELEB, 1.0 - dd ); }
        }
        else
        {
          if( 0.01 < Math.abs( myControl[ ELEF ].vd ) ){ EIC( ELEF, 1.0 ); }
          if( 0.01 < Math.abs( myControl[ ELEB ].vd ) ){ EIC( ELEB, 1.0 ); }
        }
      }

      if( ( logic & LOGIC_TURN_CONTRACT ) == LOGIC_TURN_CONTRACT )
      {   double   contract = Math.min( 0.5*Math.abs( myControl[ TURN ].vn ), 1.25 );
        if( 0.1 < contract ){ myControl[ ELEF ].vd += contract; myControl[ ELEB ].vd -= contract;
                         EIC( ELEF, 0.666 ); EIC( ELEB, 0.666 ); } }

      myRolk[ Rolk.mode ].V();
      for( int j =   0; j <= 3; j++ ){ myControl[ j ].V(); }
      for( int j = ELEF; j <= ELEB; j++ ){ int jj=j-ELEF+6; myControl[ j ].V( bot[ jj ], top[ jj ] ); }
      myControl[ ELEF ].vn *= fuse;
      myControl[ ELEB ].vn *= fuse;
    }

                 // Uses the fld and fle built at the end of the previous cycle.
                 FLDrat();
    // Offsets apply only while push vn exceeds 0.05 and use last cycle's lod: 0.2 below the mean
    // with variance 0.1 gives 5·0.2·0.1 = 0.1, clipped to ±0.3.
    if( .05 < Math.abs( myControl[ PUSH ].vn ) ){ if( ( logic & LOGIC_LOAD_DISTRIB_V ) == LOGIC_LOAD_DISTRIB_V ){ for( int j = 0; j <  6; j++ ){ ral[ j ] =            Control.clip( -0.3, 5*(lod_mea-lod[j])*lod_var,0.3 ); } } }

      for( int j = 0; j < 8; j++ ){ pwm[ j ] = VELpwm_vcc( j, rat[ j ]+ral[ j ] ); } // drive PWM

      // Restores the arm limits, undoing any narrowing from the last slope response.
      int jj=6;   bot[ jj ] =-ANG - EXP; top[ jj ] =-ANG;
           jj=7;  bot[ jj ] = ANG;     top[ jj ] = ANG + EXP;
    // Only the arms can trip this, since the wheel limits are infinite.
    for( int j = 0; j < 8; j++ ){
      if( bcl[ j ] < bot[ j ]-TOL
          ||
          top[ j ]+TOL < bcl[ j ] ){ pwm[ j ] = 0; }}

      // Runs after the limit cut so vex matches the PWM actually used.
      PWMvex();

           // Configuration goes out before the regular read and send.
           if( dirty ){ Mediator.sendCfg(); }

    Mediator.read();
    Mediator.send();

      for( int j = 0; j < 8; j++ ){ majority&=(pwm[j]==0)?1:0; }
      if(  majority == 1 )
      {
        YAW=majout*YAW+(1-majout)*yaw;
        VCC=Math.max(majout*VCC+(1-majout)*vcc,vcc);
      }
      else{ VCC=Math.max(VCC,vcc); }

    dirty= false;

    if( ( logic & LOGIC_SLOPE_RESPONSE ) == LOGIC_SLOPE_RESPONSE )
    {
      double sla = SLA();
      double s = Math.sin( Math.abs( sla ) );
      double cs2 = s*s - 1; // -cos squared
      double alpha = 0.0598850000 * cs2;
      double mla2 = MLA*MLA;
      double  c=alpha*alpha*mla2*s*s*(mla2+LEV*LEV*cs2);
      c=(Math.sqrt(c)-alpha*alpha) / (alpha*mla2);
      // c comes from the slope angle; positive sla raises the back arm's lower limit, otherwise
      // the front arm's upper limit drops, and if bP returns false for the new limits that arm's
      // target goes to 1.
      c=Math.acos(c);

      if( 0 < sla ){ bot[ 7 ] = c; if( !myControl[ ELEB ].bP( bot[ 7 ], top[ 7 ] ) ){ EIC( ELEB, 1.0 ); } }
      else       { top[ 6 ] =-c; if( !myControl[ ELEF ].bP( bot[ 6 ], top[ 6 ] ) ){ EIC( ELEF, 1.0 ); } }
    }

                 // Load and throttle are refreshed for the next cycle, then each bcl is clamped
                 // into [pos - BCL, pos].
                 LODlod(); THR(); for( int j = 0; j < 8; j++ ){ if( bcl[ j ] + BCL[ j ] < pos[ j ] ){ bcl[ j ] = pos[ j ] - BCL[ j ]; }
                                                                if( pos[ j ]           < bcl[ j ] ){ bcl[ j ] =                pos[ j ]; } }
                 // Rebuilds the mixing rows from the new bcl and the ei values EIC set this cycle.
                 FLDbuild();

    // vd is cleared for the next cycle, and arm pn and pd start from the backlash-corrected
    // positions.
    for( int j = 0; j <=   5; j++ ){ myControl[ j ].vd = 0; }
    for( int j = ELEF; j <= ELEB; j++ ){ myControl[ j ].pn = bcl[j-ELEF+6]; myControl[ j ].pd = bcl[j-ELEF+6]; }
  }

}
