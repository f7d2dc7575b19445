/*
 * start() launches the child from the same Java installation and waits for it to connect. It then
 * wires Joyride's streams to that socket and pumps uplink() on a daemon thread until the child
 * dies. until() polls a condition for the tests.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

// Test helper: plays the robot on Joyride.TC for a program started in a child JVM. Joyride.uplink()
// takes each 52-byte command into Marsokhod and answers it with a 212-byte telemetry frame.
public class Robot {
	/**
	 * The socket is created once and reused by every start() in the same JVM. The 100 ms accept
	 * timeout lets the loop below notice that a child has died.
	 */
	static ServerSocket mySS;

	static Process start(File dir, File output, String program) throws Exception {
		Marsokhod.init();
		if (mySS == null) { mySS = new ServerSocket(Joyride.TC); mySS.setSoTimeout(100); }
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process myProcess = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
				program, "127.0.0.1").directory(dir).redirectErrorStream(true).redirectOutput(output).start();
		Socket mySocket = null;
		while (mySocket == null && myProcess.isAlive()) {
			try { mySocket = mySS.accept(); } catch (SocketTimeoutException e) { continue; }
		}
		// If the child dies without connecting, no uplink thread is started, as in Orion's first
		// run with no orion.bin.
		if (mySocket == null) return myProcess;
		Joyride.myDataInputStream = new DataInputStream(mySocket.getInputStream());
		Joyride.myDataOutputStream = new DataOutputStream(mySocket.getOutputStream());
		Joyride.nyDataOutputStream = new DataOutputStream(Joyride.nyByteArrayOutputStream);
		Thread myThread = new Thread() {
			public void run() {
				try {
					// The thread answers one command at a time with about 2 ms between calls.
					while (myProcess.isAlive()) { Joyride.uplink(); Thread.sleep(2); }
				} catch (Exception e) { System.out.println(e); }
			}
		};
		myThread.setDaemon(true);
		myThread.start();
		return myProcess;
	}

	static boolean until(Callable<Boolean> condition) throws Exception {
		// It tries up to 1000 times at 10 ms apart, about ten seconds, and then returns one final
		// check of the condition.
		for (int i = 0; i < 1000 && !condition.call(); i++) Thread.sleep(10);
		return condition.call();
	}
}
