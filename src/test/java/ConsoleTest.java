/*
 * Each test starts a console program in a child JVM through Robot.start, types joystick lines into
 * its standard input, and then waits for the Marsokhod fields that Robot's uplink thread fills
 * from the child's commands. drive() sends one line with the Y axis at -1 and the POV centred. It
 * then waits until control 0 has a forward command above 0.1. Later lines hold buttons down, and
 * the last line must make the child exit within ten seconds.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConsoleTest {
	/**
	 * Each line has the form X Y Z R POV followed by the held buttons, and it must end in a
	 * newline, because the joystick reader only takes lines that have fully arrived. The flush
	 * sends the line to the child at once rather than leaving it in a buffer.
	 */
	static void joystick(OutputStream stdin, String line) throws Exception {
		stdin.write((line + "\n").getBytes());
		stdin.flush();
	}

	static Process drive(String console) throws Exception {
		File output = File.createTempFile("console", ".txt");
		output.deleteOnExit();
		Process myProcess = Robot.start(new File("."), output, console);
		joystick(myProcess.getOutputStream(), "0 -1 0 0 -1");
		assertTrue(Robot.until(() -> 0.1 < Marsokhod.myControl[0].VD));
		return myProcess;
	}

	@Test
	public void logitechDrivesCalibratesAndEnds() throws Exception {
		Process myProcess = drive("AstronautLogitechDA");
		joystick(myProcess.getOutputStream(), "0 0 0 0 -1 4 3");
		// Buttons 4 and 3 held together must leave logic at 1 and calib at 5.
		assertTrue(Robot.until(() -> Marsokhod.logic == 1 && Marsokhod.calib == 5));
		joystick(myProcess.getOutputStream(), "0 0 0 0 -1 10");
		assertTrue(myProcess.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void sanwaDrivesSetsLogicAndEnds() throws Exception {
		Process myProcess = drive("AstronautSanwaSupply");
		joystick(myProcess.getOutputStream(), "0 0 0 0 -1 3");
		assertTrue(Robot.until(() -> Marsokhod.logic == 12));
		joystick(myProcess.getOutputStream(), "0 0 0 0 -1 4 5");
		assertTrue(myProcess.waitFor(10, TimeUnit.SECONDS));
	}
}
