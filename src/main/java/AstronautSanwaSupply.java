/*
 * Console-side driver for a second kind of joystick. It runs the same connect, poll, send and
 * refresh cycle as the other console driver, with a near-zero dead zone. Z and R swap roles: Z
 * drives boost and R drives DIGG. Button 3 switches on two logic features. The loop ends only when
 * buttons 4 and 5 are held together, and it sleeps 30 ms per pass on top of the wait inside
 * downlink.
 */
import com.centralnexus.input.Joystick;

public class AstronautSanwaSupply {

	public static void main(String[] par) {
		Joyride.IP = "192.168.1.187";
		if (0 < par.length) Joyride.IP = par[0];
		try { 
			Joystick myJoystick = Joystick.createInstance();
			myJoystick.setDeadZone(0.01);
			Control myControl = new Control(1.0, 1.0, 0.10, 0.10);
			Joyride.open();
			Marsokhod.init();
			Status.init();
			Config.init();
			// Button 5 also raises the calibration flag, so pressing the exit chord passes through
			// calibration mode for at least one pass.
			while (!(myJoystick.isButtonDown(Joystick.BUTTON4)
					&& myJoystick.isButtonDown(Joystick.BUTTON5))) {
				myJoystick.poll();
				// V -- only in V kind of control
				myControl.vd = 0.2;
				// rr takes the larger of the two drive axes, so either drive direction alone is
				// enough to leave the 0.2 rest value of the speed scale.
				double rr = Math.max(Math.abs(myJoystick.getY()),Math.abs(myJoystick.getX()));
				if (0.0 < rr) myControl.vd = myControl.vn;
				if (0.99 < rr) myControl.vd = 1.0;
				myControl.V();
				// Resetting each pass keeps calib passive unless a button below is held now, and
				// leaves led holding only the GUI toggles ORed in later.
				Marsokhod.calib = Marsokhod.CALIB_PASSIVE;
				Marsokhod.led = 0x0;
				Rolk.boost = -1.25 * myJoystick.getZ();
				Marsokhod.myControl[Marsokhod.PUSH].vd =  -2.5 * myControl.vn * myJoystick.getY();
				Marsokhod.myControl[Marsokhod.TURN].vd =  2.5 * myControl.vn * myJoystick.getX();
				// For example, R = 0.5 with vn at 1.0 gives DIGG vd = 1.25.
				Marsokhod.myControl[Marsokhod.DIGG].vd =  2.5 * myControl.vn * myJoystick.getR();
				Marsokhod.myControl[Marsokhod.ELEF].vd = 0.00;
				Marsokhod.myControl[Marsokhod.ELEB].vd = 0.00;
				if (myJoystick.isButtonDown(Joystick.BUTTON9)) { Marsokhod.myControl[Marsokhod.ELEF].vd -= 0.75; Marsokhod.calib = Marsokhod.CALIB_ELEF_UP; }
				if (myJoystick.isButtonDown(Joystick.BUTTON10)) { Marsokhod.myControl[Marsokhod.ELEF].vd += 0.75; Marsokhod.calib = Marsokhod.CALIB_ELEF_DN; }
				if (myJoystick.isButtonDown(Joystick.BUTTON7)) { Marsokhod.myControl[Marsokhod.ELEB].vd += 0.75; Marsokhod.calib = Marsokhod.CALIB_ELEB_UP; }
				if (myJoystick.isButtonDown(Joystick.BUTTON8)) { Marsokhod.myControl[Marsokhod.ELEB].vd -= 0.75; Marsokhod.calib = Marsokhod.CALIB_ELEB_DN; }
				if (myJoystick.isButtonDown(Joystick.BUTTON5)) {
					Marsokhod.logic |= Marsokhod.LOGIC_CALIBRATION; // Calibration in process
					if (myJoystick.isButtonDown(Joystick.BUTTON6)) Marsokhod.calib = Marsokhod.CALIB_IGNITE;
				} else Marsokhod.logic &= ~ Marsokhod.LOGIC_CALIBRATION;
				// These flags are only set here; they are cleared through the configuration
				// toggles, which Config.refresh keeps in step with logic.
				if (myJoystick.isButtonDown(Joystick.BUTTON3)) Marsokhod.logic |= Marsokhod.LOGIC_SLOPE_RESPONSE | Marsokhod.LOGIC_TURN_CONTRACT;
				if (0.0f <= myJoystick.getPOV()) {
					// 90 maps to 1 and 180 to 2, before the modulo by the rolk count.
					Rolk.mode = Math.round(myJoystick.getPOV() / 90.0f);
					Rolk.mode %= Marsokhod.myRolk.length;
				} // integer value = 0 90 180 270
				Config.refresh();
				Joyride.downlink();
				Status.refresh();
				// The sleep paces the loop when downlink returns quickly, for instance when the
				// rover answers at once.
				try { Thread.sleep(30); } catch ( Exception e ) { System.out.println(e); }
			}
			Joyride.close();
		} catch (Exception e) { System.out.println(e); }
		System.exit(0);
	}
	
}
