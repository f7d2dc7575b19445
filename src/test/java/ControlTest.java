/*
 * Each test builds a Control and steps it by hand, checking the velocity and position loops and
 * the expiry of commands. Control keeps its clock values in statics, so the @Before method resets
 * them before each test: a 0.023 step with clk and upd at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ControlTest {
	@Before
	public void cycle() { Control.dlt = 0.023; Control.clk = 0.0; Control.upd = 0.0; }

	@Test
	public void velocityReachesSetPointWithClippedControl() {
		Control myControl = new Control(2.5, 0.4, 0.1, 0.1);
		myControl.vd = 1.0;
		myControl.V();
		// A jump from rest to vd 1.0 saturates the first step's output cn at the first constructor
		// argument, 2.5. The next 300 steps must settle vn within 0.01 of the set point.
		assertEquals(2.5, myControl.cn, 0.0);
		for (int i = 0; i < 300; i++) myControl.V();
		assertEquals(1.0, myControl.vn, 0.01);
	}

	@Test
	public void velocitySlowsBeforePositionBound() {
		Control myControl = new Control(1.25, 0.4, 0.1, 0.1);
		myControl.vd = 2.5;
		for (int i = 0; i < 2000; i++) {
			// With bounds -1.0 and 0.5 and a requested speed of 2.5, pn must never pass 0.5 + EP
			// on any step. It must end at the bound with vn near zero.
			myControl.V(-1.0, 0.5);
			assertTrue(myControl.pn < 0.5 + myControl.EP);
		}
		assertEquals(0.5, myControl.pn, myControl.EP);
		assertEquals(0.0, myControl.vn, 0.1);
	}

	@Test
	public void positionReachesSetPoint() {
		Control myControl = new Control(1.25, 0.4, 0.1, 0.1);
		myControl.pd = 1.0;
		for (int i = 0; i < 2000; i++) myControl.VP();
		assertEquals(1.0, myControl.pn, myControl.EP);
		assertTrue(!myControl.Perror());
	}

	@Test
	public void commandDropsOnceClockPassesUpdate() {
		Control myControl = new Control(2.5, 0.4, 0.1, 0.1);
		myControl.VD = 1.5;
		Control.upd = 1.0;
		// While clk 0.0 is before upd 1.0, iVD copies VD into vd. Once clk is at 1.5, past upd,
		// the same call sets vd to 0.
		myControl.iVD();
		assertEquals(1.5, myControl.vd, 0.0);
		Control.clk = 1.5;
		myControl.iVD();
		assertEquals(0.0, myControl.vd, 0.0);
	}
}
