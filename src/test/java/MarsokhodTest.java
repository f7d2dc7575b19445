import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MarsokhodTest {
	@BeforeClass
	public static void connect() throws Exception {
		Thread myThread = new Thread() {
			public void run() {
				try { MediatorDevice.main(new String[0]); } catch (IOException e) { System.out.println(e); }
			}
		};
		myThread.setDaemon(true);
		myThread.start();
		Mediator.IP = "127.0.0.1";
		for (int i = 0; ; i++) {
			try { Mediator.open(); break; } catch (IOException e) { if (50 < i) throw e; Thread.sleep(100); }
		}
	}

	@AfterClass
	public static void close() throws IOException { Mediator.close(); }

	static void cycles(int n) throws Exception {
		// One control cycle runs every 23 ms of wall time.
		for (int i = 0; i < n; i++) { Marsokhod.run(); Thread.sleep(23); }
	}

	static void calibrationOver() throws Exception {
		Marsokhod.logic = 0; Marsokhod.calib = 0;
		while (Control.clk < Marsokhod.cal + 1.05) cycles(1);
	}

	static void ignite() throws Exception {
		Marsokhod.logic = 1; Marsokhod.calib = 5;
		cycles(3);
		calibrationOver();
	}

	@Before
	public void init() throws Exception {
		Marsokhod.init();
		// These Rolk and Control statics are reset here by hand, before calibration.
		Rolk.boost = 0; Rolk.mode = 0; Control.upd = 0;
		calibrationOver();
	}

	@Test
	public void pushTurnsWheelsUntilCommandExpires() throws Exception {
		double[] start = Marsokhod.pos.clone();
		Marsokhod.myControl[Marsokhod.PUSH].VD = 1.0;
		// The push command lasts one second of robot clock.
		Control.upd = Control.clk + 1.0;
		cycles(20);
		// The push drives wheels 0 to 5 forward, while arm channels 6 and 7 stay at zero.
		for (int j = 0; j < 6; j++) assertTrue(0 < Marsokhod.pwm[j] && start[j] < Marsokhod.pos[j]);
		for (int j = 6; j < 8; j++) assertTrue(0 == Marsokhod.pwm[j] && start[j] == Marsokhod.pos[j]);
		while (Control.clk < Control.upd) cycles(1);
		cycles(60);
		for (int j = 0; j < 6; j++) assertEquals(0, Marsokhod.pwm[j]);
	}

	@Test
	public void calibrationMovesArmAndIgnitesArmControl() throws Exception {
		Marsokhod.logic = 1; Marsokhod.calib = 1;
		cycles(10);
		// Calibration drives channel 6 backwards and leaves channel 7 alone.
		assertTrue(Marsokhod.pwm[6] < 0 && Marsokhod.vel[6] < 0 && 0 == Marsokhod.pwm[7]);
		ignite();
		assertEquals(1.0, Marsokhod.fuse, 0.0);
		Marsokhod.myControl[Marsokhod.ELEF].VD = -1.0;
		Control.upd = Control.clk + 5.0;
		cycles(60);
		assertTrue(Marsokhod.pos[6] < -Marsokhod.ANG - 0.1);
		assertTrue(Marsokhod.bot[6] - Marsokhod.TOL < Marsokhod.pos[6]);
	}

	@Test
	public void rolkDrivesArmToLimitThenStepsOn() throws Exception {
		ignite();
		Rolk.mode = Marsokhod.ROLK_FRONT;
		Rolk.boost = 1.0;
		// The test steps for at most 400 cycles, until the chosen Rolk step count leaves zero. The
		// count must then be exactly 1, with the arm at its bottom limit.
		for (int i = 0; i < 400 && Marsokhod.myRolk[Rolk.mode].cnt == 0; i++) cycles(1);
		assertEquals(1, Marsokhod.myRolk[Rolk.mode].cnt);
		assertEquals(Marsokhod.bot[6], Marsokhod.pos[6], Marsokhod.TOL);
	}
}
