/*
 * send() writes into a byte buffer, so its packet layout can be checked byte by byte. read() is
 * fed hand-built 0xF1 frames, so that encoder wrap, reversal within a frame, velocity sign and
 * sensor scaling can be traced through Marsokhod's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class MediatorTest {
	ByteArrayOutputStream sent = new ByteArrayOutputStream();

	@Before
	public void init() {
		Marsokhod.init();
		Mediator.myDataOutputStream = new DataOutputStream(sent);
	}

	/**
	 * This helper writes a big-endian 16-bit value into two bytes.
	 */
	static void put16(byte[] f, int i, int v) { f[i] = (byte) (v >> 8); f[i + 1] = (byte) v; }

	static void read(int tic, int encA, int encB, int vex) throws Exception {
		// The frame is 77 bytes long. It holds the 0xF1 head, 0x1FF, then eight channels of 8
		// bytes each from offset 5: tic, encA, encB and velocity. The sensor node's 8 bytes start
		// at offset 69.
		byte[] f = new byte[77];
		f[0] = (byte) 0xF1; put16(f, 1, 0x1FF);
		for (int ch = 0; ch < 8; ch++) {
			put16(f, 5 + ch * 8, tic); put16(f, 7 + ch * 8, encA); put16(f, 9 + ch * 8, encB); put16(f, 11 + ch * 8, vex);
		}
		// sensor node: yaw 513, accelerometer 279 252 376, tilt axis 1 at 600, vcc 962
		byte[] sensor = { (byte) (513 >> 2), 279 >> 2, 252 >> 2, 376 >> 2, (byte) (600 >> 2), (byte) (962 >> 2),
				(byte) (1 << 6 | 3 << 4 | 0 << 2 | 0), (byte) (0 << 6 | 2 << 4 | 1) };
		System.arraycopy(sensor, 0, f, 69, 8);
		Mediator.myDataInputStream = new DataInputStream(new ByteArrayInputStream(f));
		Mediator.read();
	}

	@Test
	public void sendPacksSignAndMagnitude() throws Exception {
		Arrays.fill(Marsokhod.pwm, 0);
		Marsokhod.pwm[0] = -300; Marsokhod.pwm[1] = 400;
		Marsokhod.led = Marsokhod.LED_GREEN;
		Mediator.send();
		byte[] a = sent.toByteArray();
		// The packet is 33 bytes: the 0xF0 head and 32 bytes of body.
		assertEquals(33, a.length);
		// Each channel is a flag byte followed by a 16-bit magnitude. For -300 the flags are 5,
		// with the 0x04 bit marking the sign, and then 0x01 0x2C. For 400 the flag byte is 1, and
		// then 0x01 0x90.
		assertArrayEquals(new byte[] { (byte) 0xF0, 5, 0x01, 0x2C, 0, 0x01, (byte) 0x90, 1, 0, 0 }, Arrays.copyOf(a, 10));
		assertEquals(0x80, a[25] & 0x80);
		sent.reset();
		Marsokhod.led = Marsokhod.LED_CALIB; // white off, calibration on: each has its own bit
		Mediator.send();
		a = sent.toByteArray();
		assertEquals(0, a[26] & 0x80);
		assertEquals(0x80, a[27] & 0x80);
	}

	@Test
	public void readFollowsTicWrapReversalAndSensors() throws Exception {
		Arrays.fill(Marsokhod.pwm, 0);
		Mediator.send();
		Mediator.dir[0] = 0;
		read(65500, 1000, 1000, 0);
		long enc = Marsokhod.enc[0];
		double clk = Control.clk;
		read(100, 1130, 1100, 0x8000 | 600); // 100 forward to 1100, then 30 back
		// The tic wraps from 65500 to 100, which is 65536 - 65500 + 100 = 136 ticks. At 2 MHz that
		// adds 68 µs to the clock.
		assertEquals(136 / 2000000.0, Control.clk - clk, 1e-12);
		assertEquals(enc + 70, Marsokhod.enc[0]);
		assertEquals(1, Mediator.dir[0]);
		read(200, 1200, 1130, 0x8000 | 600); // 70 back
		assertEquals(enc, Marsokhod.enc[0]);
		// The top bit of the velocity word gives the sign, and 600 counts times 0.00166737 gives
		// the speed in rad/s.
		assertEquals(-600 * 0.00166737, Marsokhod.vel[0], 1e-9);
		assertEquals(513, Marsokhod.yaw);
		assertEquals(1.0, Marsokhod.acc[2], 1e-9);
		assertEquals(Marsokhod.ADCrad(1, 600), Marsokhod.tlt[1], 1e-9);
		// A vcc count of 962 reads as 24.03 volts.
		assertEquals(24.03, Marsokhod.vcc, 0.01);
	}
}
