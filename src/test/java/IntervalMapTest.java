/*
 * Two text files are loaded into one IntervalMap. The doubles file maps real ranges to integers,
 * and the integers file maps keys to reals. The asserts pin the lookup edges in both directions.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IntervalMapTest {
	@Test
	public void readsIntervalsAndValuesFromFiles() throws Exception {
		File doubles = File.createTempFile("doubles", ".txt"), integers = File.createTempFile("integers", ".txt");
		Files.write(doubles.toPath(), "0 0.5 0\n0.5 1.5 1\n1.5 2.5 2".getBytes());
		Files.write(integers.toPath(), "1 0.25\n2 0.75".getBytes());
		// The -9 is what get(double) returns outside every range. The asserts at 2.6 and -0.1 show
		// this for both ends.
		IntervalMap myIntervalMap = new IntervalMap(1000, -9);
		myIntervalMap.Doubles(doubles.getPath());
		myIntervalMap.Integers(integers.getPath());
		assertEquals(0, myIntervalMap.get(0.2));
		assertEquals(1, myIntervalMap.get(1.0));
		assertEquals(2, myIntervalMap.get(2.4));
		assertEquals(-9, myIntervalMap.get(2.6));
		assertEquals(-9, myIntervalMap.get(-0.1));
		// Key 2 was read from the file as 0.75, while key 3, which the file does not contain,
		// reads 0.0.
		assertEquals(0.75, myIntervalMap.get(2), 0.0);
		assertEquals(0.0, myIntervalMap.get(3), 0.0);
		doubles.delete(); integers.delete();
	}
}
