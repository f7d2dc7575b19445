/*
 * Holds two lookup tables. One maps numeric intervals to integer codes by binary search. The other
 * maps integer keys to doubles in a hashtable. Either table can be filled by put calls or loaded
 * from a space-separated text file.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Hashtable;

// This class is for interval/value and simple integer/double data
// Sets of arguments can be defined from file too
public class IntervalMap {
	double[] bot, top;
	int[] val;
	int idx, err, size;
	Hashtable myHashtable;

	public IntervalMap(int x, int z) {
		bot = new double[x];
		top = new double[x];
		val = new    int[x];
		idx = 0;
		err = z;
		size = x;
		myHashtable = new Hashtable(size<<1);
	}

	/**
	 * Entries must be added in ascending, non-overlapping order for the search to work; adding
	 * more than the constructor capacity throws.
	 */
	public void put(double a, double b, int x) { bot[idx] = a; top[idx] = b; val[idx] = x; idx++; }

	public void put(int x, double y) { myHashtable.put(new Integer(x),new Double(y)); }

	/*
	 * Binary search
	 */
	public int get(double v) {
		// For [0,1]→5 and [2,3]→7, get(1.5) first moves l to 1, then h to 0, and returns err.
		int l = 0, h = size-1, m;
		while (l <= h) {
			m = (l+h) >> 1;
		    if (v < bot[m]) h = m - 1; else {
		    	if (top[m] < v) l = m + 1; else return val[m];
		    }
		}
		return err;
	}

	public double get(int x) {
		// A missing key makes the unboxing fail, which is caught, so 0.0 is returned.
		try { return ((Double)myHashtable.get(new Integer(x))).doubleValue(); }
		catch (Exception e) {
			return 0.0; }
	}

	public void Doubles(String par) {
		// size is rebuilt from the lines that are read; a bad line stops the load after the lines
		// before it.
		size = 0;
		try (DataInputStream myDataInputStream = new DataInputStream(new FileInputStream(par))) {
			String s1 = myDataInputStream.readLine();
			while (s1 != null) {
				String[] s2 = s1.split(" ");
				// Each line holds bot, top and value, separated by single spaces.
				put(Double.valueOf(s2[0]).doubleValue(), Double.valueOf(s2[1]).doubleValue(), Integer.valueOf(s2[2]).intValue());
				size++;
				s1 = myDataInputStream.readLine();
			}
		} catch (Exception e) { System.out.println(e); }
	}

	public void Integers(String par) {
		try (DataInputStream myDataInputStream = new DataInputStream(new FileInputStream(par))) {
			String s1 = myDataInputStream.readLine();
			while (s1 != null) {
				String[] s2 = s1.split(" ");
				// Each line holds an integer key and a double value.
				put(Integer.valueOf(s2[0]).intValue(), Double.valueOf(s2[1]).doubleValue());
				s1 = myDataInputStream.readLine();
			}
		} catch (Exception e) { System.out.println(e); }
	}
}
