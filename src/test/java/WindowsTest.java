/*
 * Status and Config run headless over Marsokhod's statics. One 212-byte telemetry frame goes
 * through Joyride.downlink() to the Status labels and its recording stream. Config buttons and the
 * combo box change logic, led and UPS. init() runs once for both tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class WindowsTest {
	@BeforeClass
	public static void init() {
		Marsokhod.init();
		Status.init();
		Config.init();
	}

	@Test
	public void statusShowsTelemetryAndRecords() throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream telemetry = new DataOutputStream(frame);
		// The frame holds the header, clock 125.5 and 0.023, then 8 channels of four floats and
		// one int, then nine floats. That is 4 + 8 + 4 + 160 + 36 = 212 bytes.
		telemetry.writeInt(Joyride.HDR); telemetry.writeDouble(125.5); telemetry.writeFloat(0.023f);
		for (int i = 0; i < 8; i++) {
			// The third float of each channel is 1.25 - 0.5 × i. That gives 1.25 for channel 0 and
			// -0.75 for channel 4.
			telemetry.writeFloat(0.5f); telemetry.writeFloat(0.5f); telemetry.writeFloat(1.25f - i * 0.5f);
			telemetry.writeFloat(0); telemetry.writeInt(100);
		}
		for (int i = 0; i < 9; i++) telemetry.writeFloat(i < 3 ? 24 : 0);
		Joyride.myDataInputStream = new DataInputStream(new ByteArrayInputStream(frame.toByteArray()));
		Joyride.myDataOutputStream = new DataOutputStream(new ByteArrayOutputStream());
		Joyride.nyDataOutputStream = new DataOutputStream(Joyride.nyByteArrayOutputStream);
		Joyride.downlink();
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		Status.myDataOutputStream = new DataOutputStream(record);
		Status.myJToggleButton.setSelected(true);
		Status.refresh();
		// With recording on, each refresh appends 496 bytes, so two refreshes give 2 × 496.
		Status.refresh();
		assertEquals(" 1.250", Status.myJLabel[Status.VEL].getText());
		assertEquals(new Color(127, 255, 127), Status.myJLabel[Status.VEL].getBackground());
		assertEquals("-0.750", Status.myJLabel[Status.VEL + 4].getText());
		// The clock value 125.5 s shows as 2 minutes, 5 seconds and 500 ms.
		assertTrue(Status.myJLabel_clk.getText().startsWith("02:05:500"));
		assertEquals(2 * 496, record.size());
		assertEquals(0.5, new DataInputStream(new ByteArrayInputStream(record.toByteArray())).readDouble(), 0.0);
		// doClick turns recording off, so the next refresh adds nothing.
		Status.myJToggleButton.doClick();
		Status.refresh();
		assertEquals(2 * 496, record.size());
	}

	@Test
	public void configTogglesLogicLedsAndThreshold() {
		Marsokhod.logic = 1;
		for (int i = 3; i <= 6; i++) {
			Config.myJToggleButton[i].doClick();
			// Buttons 3 to 6 each toggle bit i - 2 of logic, which is bits 1 to 4, and bit 0 stays
			// set.
			assertEquals(1 | 1 << (i - 2), Marsokhod.logic);
			Config.myJToggleButton[i].doClick();
			assertEquals(1, Marsokhod.logic);
		}
		Config.myJToggleButton[1].doClick();
		Config.myJToggleButton[2].doClick();
		Config.myJComboBox.setSelectedIndex(3);
		Marsokhod.led = 0;
		// After buttons 1 and 2 and combo index 3, refresh sets led to 3 and UPS to 2.5.
		Config.refresh();
		assertEquals(3, Marsokhod.led);
		assertEquals(2.5, Marsokhod.UPS, 0.0);
	}
}
