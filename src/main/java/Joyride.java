/*
 * Link between the operator console and the rover over one TCP socket on port TC. On the console,
 * open connects, downlink sends a 52-byte command frame and reads back 212-byte status frames, and
 * close ends the link. main is the rover side. A background thread runs Marsokhod.run, and while a
 * console is attached it calls uplink. uplink reads command frames into the shared fields and
 * answers with a status frame. The main thread accepts consoles and swaps in the newest one. Both
 * sides reuse one buffer so that each frame goes out in a single write.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Joyride {

	static volatile String IP = "203.0.113.187";
	static final int TC  = 49402;
	static final int HDR = 305419896; // 0x12345678
	static Socket mySocket;
	static DataInputStream myDataInputStream;
	static DataOutputStream myDataOutputStream;
	/**
	 * Shared scratch buffer, reset before each frame is built; nyDataOutputStream must wrap it
	 * before any frame is sent.
	 */
	static ByteArrayOutputStream nyByteArrayOutputStream = new ByteArrayOutputStream();
	static DataOutputStream nyDataOutputStream;

	public static void main(String[] args) {
		if (0 < args.length) Mediator.IP = args[0];
		try {
			nyDataOutputStream = new DataOutputStream(nyByteArrayOutputStream);
			Mediator.open();
			Marsokhod.init();
			System.out.println("Note: calibrate joints for wheel walking");
			// The control cycle runs about every 23 ms plus the time taken by run and uplink,
			// separate from connection handling.
			new Thread() {
				public void run() {
					try {
						for (;;) {
							Marsokhod.run();
							// a lost or broken console connection leaves the control cycle running
							if ((mySocket != null) && (myDataInputStream != null)) try { uplink(); } catch (IOException e) { System.out.println(e); }
							if (5 < Mediator.ido) System.out.println(Mediator.ido);
							sleep(23);
						}
					} catch (Exception e) {
						System.out.println(e);
					}
				}
			}.start();
			// accept blocks until a console connects, so this thread does nothing else.
			ServerSocket mySS = new ServerSocket(TC);
			/*
			 * myDataInputStream myDataOutputStream
			 * not to be used before initialization
			 */
			for (;;) {
				Socket myPreviousSocket = mySocket; // the newest console takes over; the previous one is closed
				mySocket = mySS.accept();
				myDataInputStream  = new DataInputStream(mySocket.getInputStream());
				myDataOutputStream = new DataOutputStream(mySocket.getOutputStream());
				// The old socket is closed only after the new streams are assigned, so the other
				// thread picks up the new connection.
				if (myPreviousSocket != null) myPreviousSocket.close();
				System.out.println(mySocket);
			}
		} catch (Exception e) {
			System.out.println(e);
			System.exit(0);
		}
	}

	/**
	 * Sends in order: header, logic, calib, led, UPS, mode, boost and six speeds, which is
	 * 4+12+4+4+4+24 = 52 bytes.
	 */
	public static void downlink() throws IOException {
		nyByteArrayOutputStream.reset();
		nyDataOutputStream.writeInt(HDR);
		nyDataOutputStream.writeInt(Marsokhod.logic);
		nyDataOutputStream.writeInt(Marsokhod.calib);
		nyDataOutputStream.writeInt(Marsokhod.led);
		nyDataOutputStream.writeFloat((float) Marsokhod.UPS);
		nyDataOutputStream.writeInt(Rolk.mode);
		nyDataOutputStream.writeFloat((float) Rolk.boost);
		for (int i = 0; i <= 5; i++) nyDataOutputStream.writeFloat((float) Marsokhod.myControl[i].vd);
		nyDataOutputStream.flush();
		byte[] payload = nyByteArrayOutputStream.toByteArray();
		// open must have run first, since it creates these streams.
		myDataOutputStream.write(payload, 0, payload.length);
		myDataOutputStream.flush();
		long deadline = System.currentTimeMillis() + 1000; // a silent rover is waited on for a second at most
		while ((0 == myDataInputStream.available()) && (System.currentTimeMillis() < deadline)) {
			try {
				Thread.sleep(2);
			} catch ( Exception x ) { System.out.println(x); }
		}
		// Every status frame that is already queued is applied, so the latest one wins; once a
		// header matches, the reads block until the rest of the frame arrives.
		while (0 < myDataInputStream.available()) {
			// A mismatch drops four bytes and tries again, so the stream only realigns on 4-byte
			// steps.
			if (HDR != myDataInputStream.readInt()) { System.out.println("hdr!"); continue; }
			// The rover's clock and step become the shared Control timing.
			Control.clk = myDataInputStream.readDouble();
		        Control.dlt = myDataInputStream.readFloat();
			// Each of the 8 joints takes 4 floats and an int, 20 bytes, for 160 bytes in all.
			for (int i = 0; i < 8; i++) {
				Marsokhod.pos[i] = myDataInputStream.readFloat();
				Marsokhod.bcl[i] = myDataInputStream.readFloat();
				Marsokhod.vel[i] = myDataInputStream.readFloat();
				Marsokhod.lod[i] = myDataInputStream.readFloat();
				Marsokhod.pwm[i] = myDataInputStream.readInt();
			} 
			Marsokhod.vcc = myDataInputStream.readFloat();
			Marsokhod.VCC = myDataInputStream.readFloat();
			Marsokhod.gyr = myDataInputStream.readFloat();
			Marsokhod.grv[0] = myDataInputStream.readFloat();
			Marsokhod.grv[1] = myDataInputStream.readFloat();
			Marsokhod.grv[2] = myDataInputStream.readFloat();
			Marsokhod.myControl[Marsokhod.PUSH].dd = myDataInputStream.readFloat();
			Marsokhod.myControl[Marsokhod.ELEF].ei = myDataInputStream.readFloat();
			Marsokhod.myControl[Marsokhod.ELEB].ei = myDataInputStream.readFloat();
			// Runs after each frame is applied, so it sees the newly received values.
			Marsokhod.PWMvex();
		} // while nonzero payload 
	}
		
	/**
	 * The read order must match the field order written by downlink.
	 */
	public static synchronized void uplink() throws IOException {
		boolean sync = false;
		while (0 < myDataInputStream.available()) {
			if (HDR != myDataInputStream.readInt()) { System.out.println("hdr!"); continue; }
			Marsokhod.logic   = myDataInputStream.readInt();
			Marsokhod.calib   = myDataInputStream.readInt();
			Marsokhod.led     = myDataInputStream.readInt();
			Marsokhod.UPS     = myDataInputStream.readFloat();
			Rolk.mode  = myDataInputStream.readInt();
			Rolk.boost = myDataInputStream.readFloat();
			sync = true; // payload received
		        // Each command keeps VD live for 1.0 on the rover clock; iVD then drops the speed
		        // to zero if no new frame arrives.
		        Control.upd = Control.clk + 1.0;
			// Commands go into VD rather than vd, so they reach the axes only through iVD.
			for (int i = 0; i <= 5; i++) Marsokhod.myControl[i].VD = myDataInputStream.readFloat();
		} // while nonzero payload 
		// The rover replies once per batch of commands and never when none arrived, so the
		// console's one-second wait is what paces the link.
		if (sync) {
			nyByteArrayOutputStream.reset();
			nyDataOutputStream.writeInt(HDR);
			// The reply is header, clk as a double, dlt, 160 joint bytes and 9 floats:
			// 4+8+4+160+36 = 212 bytes.
			nyDataOutputStream.writeDouble(Control.clk);
			nyDataOutputStream.writeFloat((float) Control.dlt);
			for (int i = 0; i < 8; i++) {
				nyDataOutputStream.writeFloat((float) Marsokhod.pos[i]);
				nyDataOutputStream.writeFloat((float) Marsokhod.bcl[i]);
				nyDataOutputStream.writeFloat((float) Marsokhod.vel[i]);
				nyDataOutputStream.writeFloat((float) Marsokhod.lod[i]);
				nyDataOutputStream.writeInt(Marsokhod.pwm[i]);
			}
			nyDataOutputStream.writeFloat((float) Marsokhod.vcc);
			nyDataOutputStream.writeFloat((float) Marsokhod.VCC);
			nyDataOutputStream.writeFloat((float) Marsokhod.gyr);
			nyDataOutputStream.writeFloat((float) Marsokhod.grv[0]);
			nyDataOutputStream.writeFloat((float) Marsokhod.grv[1]);
			nyDataOutputStream.writeFloat((float) Marsokhod.grv[2]);
			nyDataOutputStream.writeFloat((float) Marsokhod.myControl[Marsokhod.PUSH].dd);
			nyDataOutputStream.writeFloat((float) Marsokhod.myControl[Marsokhod.ELEF].ei);
			nyDataOutputStream.writeFloat((float) Marsokhod.myControl[Marsokhod.ELEB].ei);
			nyDataOutputStream.flush();
			byte[] payload = nyByteArrayOutputStream.toByteArray();
			myDataOutputStream.write(payload, 0, payload.length);
			myDataOutputStream.flush();
		}
	}

	public static void open() throws IOException {
		// Also wraps the shared buffer, because on the console side main never runs to do so.
		mySocket = new Socket(InetAddress.getByName(IP), TC);
		myDataInputStream  = new DataInputStream(mySocket.getInputStream());
		myDataOutputStream = new DataOutputStream(mySocket.getOutputStream());
		nyDataOutputStream = new DataOutputStream(nyByteArrayOutputStream);
	}

	public static void close() throws IOException {
		mySocket.close();
	}
}
