/*
 * Orion runs in a child JVM in a fresh directory. The test appends 32-bit records to orion.bin
 * while the child runs, and Robot's uplink thread carries the played commands into Marsokhod. The
 * first start has no file, so the child must exit and name orion.bin in its output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OrionTest {
	static void record(File orion, int... fields) throws Exception {
		// The file is opened in append mode, so a running Orion sees each later record after the
		// ones it has already played.
		DataOutputStream myDataOutputStream = new DataOutputStream(new FileOutputStream(orion, true));
		for (int field : fields) myDataOutputStream.writeInt(field);
		myDataOutputStream.close();
	}

	@Test
	public void playsRecordsUntilExit() throws Exception {
		File dir = Files.createTempDirectory("orion").toFile(), output = new File(dir, "output.txt");
		File orion = new File(dir, "orion.bin");
		dir.deleteOnExit(); output.deleteOnExit(); orion.deleteOnExit();
		Process myProcess = Robot.start(dir, output, "Orion");
		assertTrue(myProcess.waitFor(10, TimeUnit.SECONDS));
		assertTrue(new String(Files.readAllBytes(output.toPath())).contains("orion.bin"));
		// This record holds logic 6, calib 2 and led 3, then five values in thousandths. They
		// reach controls 0, 1, 2, 4 and 5 as 1.5, -0.5, 0.25, 0.75 and -1.25, and control 3 is
		// left at 0.
		record(orion, 6, 2, 3, 1500, -500, 250, 750, -1250);
		myProcess = Robot.start(dir, output, "Orion");
		// Control 5 gets the record's last value. The test waits until control 5 turns negative
		// before checking the others.
		assertTrue(Robot.until(() -> Marsokhod.myControl[5].VD < 0));
		assertEquals(6, Marsokhod.logic); assertEquals(2, Marsokhod.calib); assertEquals(3, Marsokhod.led);
		double[] expected = { 1.5, -0.5, 0.25, 0, 0.75, -1.25 };
		for (int i = 0; i <= 5; i++) assertEquals(expected[i], Marsokhod.myControl[i].VD, 1e-6);
		assertTrue(myProcess.isAlive());
		// A record headed by ORION_EXIT must end the child.
		record(orion, Orion.ORION_EXIT, 0, 0, 0, 0, 0, 0, 0);
		assertTrue(myProcess.waitFor(10, TimeUnit.SECONDS));
	}
}
