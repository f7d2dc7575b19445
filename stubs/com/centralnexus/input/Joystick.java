// Stand-in for the joystick device driver, a device that is not to be had here: it is not
// the real driver. The joystick's state comes from standard input, one line per change:
//   X Y Z R POV [BUTTON ...]
// axes from -1 to 1, POV in degrees (negative when centred), then the numbers of the buttons
// held down. poll() takes the lines that have fully arrived without blocking; the last state
// stays until another line comes.
package com.centralnexus.input;

public class Joystick {
	public static final int BUTTON3 = 1 << 2, BUTTON4 = 1 << 3, BUTTON5 = 1 << 4, BUTTON6 = 1 << 5,
			BUTTON7 = 1 << 6, BUTTON8 = 1 << 7, BUTTON9 = 1 << 8, BUTTON10 = 1 << 9;
	private float[] myAxis = new float[4];
	private float myPOV = -1.0f;
	private int myButtons = 0;
	private double myDeadZone = 0.0;
	private StringBuilder myLine = new StringBuilder();

	public static Joystick createInstance() { return new Joystick(); }

	public void setDeadZone(double zone) { myDeadZone = zone; }

	public void poll() {
		try {
			while (0 < System.in.available()) {
				int c = System.in.read();
				if (c < 0) return;
				if (c != '\n') { myLine.append((char) c); continue; }
				String[] s = myLine.toString().trim().split("\\s+");
				myLine.setLength(0);
				if (s.length < 5) continue;
				float[] axis = new float[4];
				for (int i = 0; i < 4; i++) axis[i] = Float.parseFloat(s[i]);
				float pov = Float.parseFloat(s[4]);
				int buttons = 0;
				for (int i = 5; i < s.length; i++) buttons |= 1 << (Integer.parseInt(s[i]) - 1);
				myAxis = axis; myPOV = pov; myButtons = buttons;
			}
		} catch (Exception e) { System.out.println(e); }
	}

	public boolean isButtonDown(int button) { return (myButtons & button) != 0; }

	private float axis(int i) { return (Math.abs(myAxis[i]) < myDeadZone) ? 0.0f : myAxis[i]; }
	public float getX() { return axis(0); }
	public float getY() { return axis(1); }
	public float getZ() { return axis(2); }
	public float getR() { return axis(3); }
	public float getPOV() { return myPOV; }
}
