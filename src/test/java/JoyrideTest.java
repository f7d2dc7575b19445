/*
 * The test plays the console end of one Joyride link. It writes a single command and checks that
 * uplink() spreads the command over the Marsokhod, Rolk and Control statics. It also checks that
 * exactly one telemetry frame comes back.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class JoyrideTest {
	@Test
	public void uplinkTakesCommandAndAnswersTelemetry() throws Exception {
		Marsokhod.init();
		// The test listens on Joyride.TC itself, so that Joyride.open() connects to it.
		ServerSocket mySS = new ServerSocket(Joyride.TC);
		Joyride.IP = "127.0.0.1";
		Joyride.open(); // Joyride's end of a connected pair; the accepted end plays the console
		Socket console = mySS.accept();
		DataOutputStream command = new DataOutputStream(console.getOutputStream());
		// The command is laid out as header, logic, calib, led, UPS, Rolk mode, boost and six
		// control speeds. That is 13 four-byte fields, or 52 bytes.
		command.writeInt(Joyride.HDR);
		command.writeInt(6); command.writeInt(1); command.writeInt(3);
		command.writeFloat(2.0f); command.writeInt(4); command.writeFloat(-0.5f);
		for (int i = 0; i <= 5; i++) command.writeFloat(0.25f * i);
		command.flush();
		while (Joyride.myDataInputStream.available() < 52) Thread.sleep(5);
		Control.clk = 7.0;
		Joyride.uplink();
		assertEquals(6, Marsokhod.logic); assertEquals(1, Marsokhod.calib); assertEquals(3, Marsokhod.led);
		assertEquals(2.0, Marsokhod.UPS, 0.0); assertEquals(4, Rolk.mode); assertEquals(-0.5, Rolk.boost, 0.0);
		for (int i = 0; i <= 5; i++) assertEquals(0.25 * i, Marsokhod.myControl[i].VD, 0.0);
		// With clk set to 7.0, the uplink puts the command's deadline upd at 8.0.
		assertEquals(8.0, Control.upd, 0.0);
		DataInputStream telemetry = new DataInputStream(console.getInputStream());
		assertEquals(Joyride.HDR, telemetry.readInt());
		assertEquals(7.0, telemetry.readDouble(), 0.0);
		// The 12 bytes already read are the header and the clock. Reading the other 200 bytes and
		// then finding none left proves that the frame is exactly 212 bytes long.
		telemetry.readFully(new byte[212 - 12]);
		Thread.sleep(50);
		assertEquals(0, telemetry.available());
		console.close(); mySS.close();
	}
}
