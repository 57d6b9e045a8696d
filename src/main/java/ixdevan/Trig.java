package ixdevan;

// Int-based, no floating-point allowed, trig stuff.
public class Trig {
	// Values are sine in milli-units, for angle of n degrees
	private static final int [] sinTable = new int [] {
		0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242,
		259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454,
		469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643,
		656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788,
		799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899,
		906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970,
		974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000
	};
	
	// Values are tangent in milli-units, for angle of n degrees
	private static final int [] tanTable = new int [] {
		0, 17, 35, 52, 70, 87, 105, 123, 141, 158, 176, 194, 213, 231, 249, 268, 
		287, 306, 325, 344, 364, 384, 404, 424, 445, 466, 488, 510, 532, 554, 577,
		601, 625, 649, 675, 700, 727, 754, 781, 810, 839, 869, 900, 933, 966, 1000,
		1036, 1072, 1111, 1150, 1192, 1235, 1280, 1327, 1376, 1428, 1483,
		1540, 1600, 1664, 1732, 1804, 1881, 1963, 2050, 2145, 2246,
		2356, 2475, 2605, 2747, 2904, 3078, 3271, 3487, 3732, 4011,
		4331, 4705, 5145, 5671, 6314, 7115, 8144, 9514, 11430, 14301,
		19081, 28636, 57290
	};

	public static int atan2Degrees(int yy, int xx) {
		int fn = 0;
		int retVal = 0;
		
		// Don't try division when we divide by 0.
		if (xx == 0)   {
			retVal = 90;
		}
		else    { 
			// Compute arc tangent -- just the regular inverse tangent.
			// Multiply by 1000 to match the milli-unit tangent table.
			long check = 0;
			try   {
				check = Math.abs(yy) * 1000 / Math.abs(xx);
			}
			catch (Exception ee)   { 
				check = 60000; 
			}
			
			// The last entry is the 89-degree tangent, so any steeper ratio is reported as 89.
			if (check > tanTable[tanTable.length - 1])   {
				// Greater than greatest value?  Use approximation!
				retVal = 89;
			}
			else    { 
				if (check != 0)   {
					// Look for angle; linear search through the table.
					for (fn = 1; !((tanTable[fn] >= check) && 
							(tanTable[fn - 1] < check)); fn++)  { }
					// Stops at the first entry not below check, so angles round up: equal yy and
					// xx give check 1000, which is 45. The bound test above keeps the search
					// inside the table.
					retVal = fn;
				}
				else   {   
					retVal = 0; 
				}
			}
		}

		// Do tedious directional checks.
		if ((yy < 0) && (xx > 0)) {
			// Maps the first-quadrant angle into the other quadrants: 45 becomes 315 here, and 225
			// and 135 below.
			retVal = 360 - retVal;
		}
		if ((yy < 0) && (xx < 0)) {
			retVal += 180;
		}
		if ((yy > 0) && (xx < 0)) {
			retVal = 180 - retVal;  
		}
		// Overrides the rules above, which would otherwise alter the 90 set for vertical input;
		// negative yy gives 270.
		if (xx == 0) {
			retVal = yy < 0 ? 270 : 90;
		}
		// A zero yy with negative xx skips the checks above and would stay 0.
		if ((yy == 0) && (xx < 0)) {
			retVal = 180;
		}
		return(retVal);
	}

	/**
	 * val must lie in 0..360; anything else indexes outside sinTable.
	 */
	public static int cosine(int val) {
		// Returns cosine in milli-units
		if (val >= 0 && val <= 90) 
			return sinTable[90-val]; 
		else if (val > 90 && val <= 180) 
			return -sinTable[val-90]; 
		else if (val > 180 && val <= 270) 
			return -sinTable[270-val];
		else
			return sinTable[val-270];
	}

	public static int sine(int val) {
		// Returns sine in milli-units
		if (val >= 0 && val <= 90) 
			return sinTable[val]; 
		else if (val > 90 && val <= 180) 
			return sinTable[180-val]; 
		else if (val > 180 && val <= 270) 
			return -sinTable[val-180];
		else
			return -sinTable[360-val];
	}

	public static int rotateX(int x, int y, int angle) {
		return (x * cosine(angle) - y * sine(angle)) / 1000;
	}
	
	public static int rotateY(int x, int y, int angle) {
		// Each term is divided separately, so truncation can differ from the single division in
		// rotateX.
		return (x * sine(angle) / 1000 + y * cosine(angle) / 1000);
	}
}
