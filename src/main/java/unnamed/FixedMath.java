package unnamed;

/**
 * Fixed point math. The least significant 32 bits hold the fractional
 * part (2^-32), the remaining bits hold the integer part.
 */
public abstract class FixedMath
{
	/**
	 * cordicAngles[n] = atan(1 / (1 << n)), in fixed point with 60 fractional bits.
	 * Used with cordicRotate().
	 */
	private static final long[] cordicAngles =
	{
		+905502432259640355l,
		+534549298976576474l,
		+282441168888798124l,
		+143371547418228444l,
		+71963988336308046l,
		+36017075762092178l,
		+18012932708689205l,
		+9007016009513623l,
		+4503576721087963l,
		+2251796950380270l,
		+1125899548928887l,
		+562949908682075l,
		+281474971118250l,
		+140737487656277l,
		+70368744090282l,
		+35184372077909l,
		+17592186043050l,
		+8796093022037l,
		+4398046511082l,
		+2199023255549l,
		+1099511627775l,
		+549755813887l,
		+274877906943l,
		+137438953471l,
		+68719476735l,
		+34359738367l,
		+17179869183l,
		+8589934591l,
		+4294967295l,
		+2147483647l,
		+1073741823l,
		+536870911l,
		+268435456l,
	};
	
	/**
	 * vectoringAngles[n] = atan(1 / (1 << n)), in fixed point with 48 fractional bits.
	 * Used with cordicVectoring().
	 */
	private static final long[] vectoringAngles =
	{
		+221069929750888l,
		+130505199945453l,
		+68955363498241l,
		+35002819193903l,
		+17569333089918l,
		+8793231387229l,
		+4397688649582l,
		+2198978517947l,
		+1099506035421l,
		+549755114838l,
		+274877819562l,
		+137438942549l,
		+68719475370l,
		+34359738197l,
		+17179869162l,
		+8589934589l,
		+4294967295l,
		+2147483647l,
		+1073741823l,
		+536870911l,
		+268435455l,
		+134217727l,
		+67108863l,
		+33554431l,
		+16777215l,
		+8388607l,
		+4194303l,
		+2097151l,
		+1048575l,
		+524287l,
		+262143l,
		+131071l,
		+65536l,
	};
	
	/**
	 * cordicRotate and cordicVectoring leave their results here, so sinCos and tan read
	 * the second component after one call. Concurrent calls share these fields.
	 */
	private static long cordicX;
	private static long cordicY;
	private static long cordicZ;
	
	/**
	 * Rotation by CORDIC.
	 * 
	 * @param x
	 *        start vector x, 60 fractional bits.
	 * @param y
	 *        start vector y, 60 fractional bits.
	 * @param z
	 *        angle to rotate by, 60 fractional bits.
	 * @param mode
	 *        0 = x, 1 = y, other = remaining angle.
	 * @return the value selected by the mode parameter, with 32 fractional bits.
	 */
	private static long cordicRotate(long x, long y, long z, int mode)
	{
		cordicX = x;
		cordicY = y;
		cordicZ = z;
		
		long dz_shifted = z;
		int i;
		// Each table step rotates by atan(2^-i). The sign of cordicZ is read before cordicZ is
		// updated.
		for (i = 0; i < cordicAngles.length; i++)
		{
			long xshifted = cordicX >> i;
			long yshifted = cordicY >> i;
			dz_shifted = cordicAngles[i];
			
			// if z-angle is positive, rotate in one direction
			cordicX -= cordicZ >= 0 ? yshifted : -yshifted;
			cordicY += cordicZ >= 0 ? xshifted : -xshifted;
			cordicZ -= cordicZ >= 0 ? dz_shifted : -dz_shifted;
		}
		
		// further steps with halved angles until the angle step is zero
		while (dz_shifted > 0)
		{
			// The table ends at 2^28, and for small steps atan(2^-i) is close to 2^-i, so halving
			// the last step carries on for about 28 more iterations.
			long xshifted = cordicX >> i;
			long yshifted = cordicY >> i;
			dz_shifted >>= 1;
			
			// if z-angle is positive, rotate in one direction
			cordicX -= cordicZ >= 0 ? yshifted : -yshifted;
			cordicY += cordicZ >= 0 ? xshifted : -xshifted;
			cordicZ -= cordicZ >= 0 ? dz_shifted : -dz_shifted;
			
			i++;
		}
		
		// clamp to 0 .. 1 << 60
		if (cordicX >= 1152921504606846927l) cordicX = 1152921504606846976l;
		// Values within 49 below 1 << 60 snap to exactly 1 << 60, so the results stay within 0 ..
		// 1.0.
		if (cordicY >= 1152921504606846927l) cordicY = 1152921504606846976l;
		if (cordicY < 0) cordicY = 0;
		if (cordicX < 0) cordicX = 0;
		
		// Converts from 60 to 32 fractional bits; e.g. 1 << 60 becomes 1 << 32, which is 1.0.
		cordicX >>= 28;
		cordicY >>= 28;
		cordicZ >>= 28;
		
		return mode == 0 ? cordicX : (mode == 1 ? cordicY : cordicZ);
	}
	
	/**
	 * Vectoring by CORDIC: turns the vector (x, y) onto the x axis while
	 * accumulating the angle in z.
	 * 
	 * @param mode
	 *        0 = x, 1 = y, other = accumulated angle.
	 * @return the value selected by the mode parameter, with 32 fractional bits.
	 */
	private static long cordicVectoring(long x, long y, long z, int mode)
	{
		cordicX = x;
		cordicY = y;
		cordicZ = z;
		long dz_shifted = z;
		int i;
		for (i = 0; i < vectoringAngles.length; i++)
		{
			long xshifted = cordicX >> i;
			long yshifted = cordicY >> i;
			dz_shifted = vectoringAngles[i];
			
			// A positive y is turned downward while z grows by the step angle, so z ends up
			// holding the angle of the starting vector.
			long signedy = -cordicY;
			
			cordicX -= signedy >= 0 ? yshifted : -yshifted;
			cordicZ -= signedy >= 0 ? dz_shifted : -dz_shifted;
			cordicY += signedy >= 0 ? xshifted : -xshifted;
		}
		
		while (dz_shifted > 0)
		{
			long xshifted = cordicX >> i;
			long yshifted = cordicY >> i;
			dz_shifted >>= 1;
			
			long signedy = -cordicY;
			
			cordicX -= signedy >= 0 ? yshifted : -yshifted;
			cordicZ -= signedy >= 0 ? dz_shifted : -dz_shifted;
			cordicY += signedy >= 0 ? xshifted : -xshifted;
			
			i++;
		}
		
		// clamp to 0 .. 1 << 48
		if (cordicX > 281474976710656l) cordicX = 281474976710656l;
		// 281474976710656 is 1 << 48, which is 1.0 with 48 fractional bits; shifting by 16 brings
		// the result to 32 fractional bits.
		if (cordicY > 281474976710656l) cordicY = 281474976710656l;
		if (cordicX < 0) cordicX = 0;
		if (cordicY < 0) cordicY = 0;
		
		cordicX >>= 16;
		cordicY >>= 16;
		cordicZ >>= 16;
		
		return (mode == 0 ? cordicX : (mode == 1 ? cordicY : cordicZ));
	}
	
	/* Cordic Trig. Functions */
	/**
	 * Computes the sine of a fixed point value.
	 * 
	 * @param value
	 *        fixed point angle in radians.
	 * @return the sine, between -1 and 1 in fixed point.
	 */
	public static long sin(long value)
	{
		// Reduce value to an equivalent angle between 0 and 2 PI
		value -= multiply(26986075409l, divide(value, 26986075409l) & ~0xffffffffl);
		
		// quadrant
		long remainder = ((divide(value, 6746518852l) & ~0xffffffffl) >> 32) % 4;
		
		// Masking the quotient floors it, also for negative values, so the quadrant is 0 .. 3. The
		// angle left inside the quadrant is shifted to 60 fractional bits.
		long angle = (value - remainder * (6746518852l)) << 28;
		
		// Uses sin(q * PI/2 + a): q = 1 gives cos a, q = 2 gives -sin a, q = 3 gives -cos a.
		if (remainder == 0) return cordicRotate(700114967507363200L, 0, angle, 1);
		if (remainder == 1) return cordicRotate(700114967507363200L, 0, angle, 0);
		if (remainder == 2) return -cordicRotate(700114967507363200L, 0, angle, 1);
		return -cordicRotate(700114967507363200L, 0, angle, 0);
	}
	
	/**
	 * Computes the cosine of a fixed point value.
	 * 
	 * @param value
	 *        fixed point angle in radians.
	 * @return the cosine, between -1 and 1 in fixed point.
	 */
	public static long cos(long value)
	{
		// Reduce value to an equivalent angle between 0 and 2 PI
		value -= multiply(26986075409l, divide(value, 26986075409l) & ~0xffffffffl);
		
		// quadrant
		long remainder = ((divide(value, 6746518852l) & ~0xffffffffl) >> 32) % 4;
		
		long angle = (value - remainder * (6746518852l)) << 28;
		
		// Uses cos(q * PI/2 + a): q = 1 gives -sin a, q = 2 gives -cos a, q = 3 gives sin a.
		if (remainder == 0) return cordicRotate(700114967507363200L, 0, angle, 0);
		if (remainder == 1) return -cordicRotate(700114967507363200L, 0, angle, 1);
		if (remainder == 2) return -cordicRotate(700114967507363200L, 0, angle, 0);
		return cordicRotate(700114967507363200L, 0, angle, 1);
	}
	
	public static long cosine;
	public static long sine;
	
	/**
	 * Computes the cosine and the sine of a fixed point value in one pass,
	 * into cosine and sine.
	 * @param value
	 *        fixed point angle in radians.
	 */
	public static void sinCos(long value)
	{
		// Reduce value to an equivalent angle between 0 and 2 PI
		value -= multiply(26986075409l, divide(value, 26986075409l) & ~0xffffffffl);
		
		// quadrant
		long remainder = ((divide(value, 6746518852l) & ~0xffffffffl) >> 32) % 4;
		long angle = (value - remainder * (6746518852l)) << 28;
		
		if (remainder == 0)
		{
			cosine = cordicRotate(700114967507363200L, 0, angle, 0);
			// cordicY still holds the other component from the same rotation.
			sine = cordicY;
		}
		else if (remainder == 1)
		{
			cosine = -cordicRotate(700114967507363200L, 0, angle, 1);
			sine = cordicX;
		}
		else if (remainder == 2)
		{
			cosine = -cordicRotate(700114967507363200L, 0, angle, 0);
			sine = -cordicY;
		}
		else
		{
			cosine = cordicRotate(700114967507363200L, 0, angle, 1);
			sine = -cordicX;
		}
	}
	
	/**
	 * Computes the tangent of a fixed point value.
	 * 
	 * @param value
	 *        fixed point angle in radians.
	 * @return the tangent in fixed point.
	 */
	public static long tan(long value)
	{
		// Reduce value to an equivalent angle between 0 and 2 PI
		value -= multiply(26986075409l, divide(value, 26986075409l) & ~0xffffffffl);
		
		// quadrant
		long remainder = ((divide(value, 6746518852l) & ~0xffffffffl) >> 32) % 4;
		
		// Get sine and cosine from CORDIC
		long angle = (value - remainder * (6746518852l)) << 28;
		
		// Only the side effect is used; both components are read back from cordicX and cordicY.
		cordicRotate(700114967507363200L, 0, angle, 0);
		
		// odd quadrants are shifted by 90 degrees
		if (remainder == 0 || remainder == 2) return divide(cordicY, cordicX);
		return -divide(cordicX, cordicY);
	}
	
	/* Inverse Trig. Functions */
	/**
	 * Computes the arc sine of a fixed point value.
	 * 
	 * @param value
	 *        fixed point value between -1 and 1.
	 * @return the arc sine in radians; zero for zero, other values outside -1 to 1 are returned unchanged.
	 */
	public static long asin(long value)
	{
		if (value == 0) return 0;
		// 4294967296 is 1.0.
		if (value > 4294967296l || value < -4294967296l) return value; // Fixed Point invalid input.
		
		// Computes atan(v / sqrt(1 - v*v)); 6746518852 is a quarter of the 2 PI constant, and the
		// two such terms cancel.
		return 6746518852l - (6746518852l - atan(divide(value, sqrt(4294967296l - multiply(value, value)))));
	}
	
	/**
	 * Computes the arc cosine of a fixed point value.
	 * 
	 * @param value
	 *        fixed point value between -1 and 1.
	 * @return the arc cosine in radians; values outside -1 to 1 are returned unchanged.
	 */
	public static long acos(long value)
	{
		if (value > 4294967296l || value < -4294967296l) return value; // Fixed Point invalid input.
		
		return 6746518852l - atan(divide(value, sqrt(4294967296l - multiply(value, value))));
	}
	
	/**
	 * Computes the arc tangent of a fixed point value by CORDIC vectoring.
	 * 
	 * @param value
	 *        fixed point value.
	 * @return the arc tangent in radians, zero for zero.
	 */
	public static long atan(long value)
	{
		if (value == 0) return 0;
		
		// Uses atan(-v) = -atan(v), so vectoring always starts from (1, |v|); the shift by 16
		// converts to 48 fractional bits. Above 1.0 it starts from (1 / v, 1), which has the same
		// angle, so no shift overflows.
		if (value < 0) return -atan(-value);
		if (value > 4294967296l) return (cordicVectoring(divide(4294967296l, value) << 16, 281474976710656l, 0, 2));
		
		return (cordicVectoring(281474976710656l, value << 16, 0, 2));
	}
	
	public static long floor(long value)
	{
		// Floors the value, also for negative values; e.g. -0.5 gives -1.0.
		return (value & ~0xffffffffl);
	}
	
	public static long round(long x)
	{
		int sign = 0;
		if (x < 0)
		{
			x = -x;
			sign = 1;
		}
		
		// Adding 0.5 before truncating rounds halves away from zero; e.g. -2.5 gives -3.0.
		long y = (x + 2147483648l) & ~0xffffffffl;
		
		if (sign != 0) return -y;
		
		return y;
	}
	
	/**
	 * Square root by 16 Newton steps.
	 */
	public static long sqrt(long value)
	{
		// + binds tighter than >>, so the start value is (value + 1.0) / 2; each step is x = (x +
		// value / x) / 2.
		long number = value + 4294967296l >> 1;
		
		for (int i = 0; i < 16; i++)
		{
			number = number + divide(value, number) >> 1;
		}
		return number;
	}
	
	public static long abs(long i)
	{
		if (i < 0l) return -i;
		return i;
	}
	
	/* Arithmetic Functions */
	/**
	 * 32*32 bit fixed point multiply.
	 * 
	 * @return Fixed point product of two parameters.
	 */
	public static long multiply(long x, long y)
	{
		boolean negative1 = x < 0;
		boolean negative2 = y < 0;
		if (negative1) x = -x;
		if (negative2) y = -y;
		
		long result = multiplyCore(x, y);
		if ((negative1 && !negative2) || (!negative1 && negative2)) result = -result;
		return result;
	}
	
	/**
	 * Fixed point multiply of two non-negative values, rounded.
	 */
	private static long multiplyCore(long x, long y)
	{
		long i0, i1;
		
		// Both factors below 1.0 keep the raw product within 64 unsigned bits; the mask drops the
		// sign bits that the shift copies in.
		if (x < 4294967296l && y < 4294967296l)
		{
			i0 = (x * y) >> 32 & 0xffffffffl;
			// Bit 31 of the dropped fraction rounds the result up.
			if ((x * y & 0x80000000l) != 0l) i0++;
		}
		else
		{
			multiplyWide(x, y);
			i0 = mulLow;
			i1 = mulHigh;
			// Keeps bits 32 .. 95 of the 128-bit product, which is the 32.32 result.
			i0 = (i0 >> 32) & 0xffffffffl | (i1 << 32) & 0xffffffff00000000l;
			if ((mulLow & 0x80000000l) != 0) i0++;
		}
		return i0;
	}
	
	private static long mulLow, mulHigh;
	
	/**
	 * Multiplies two values from their 32 bit halves, leaving the low
	 * 64 bits of the product in mulLow and the high bits in mulHigh.
	 * 
	 * @param u
	 *        first value.
	 * @param v
	 *        second value.
	 */
	private static void multiplyWide(long u, long v)
	{
		long u0, v0, w0;
		long u1, v1, w1, w2, t;
		
		u0 = u & 0xffffffffl;
		// The arithmetic >> makes this work only for non-negative inputs, and callers pass
		// magnitudes.
		u1 = u >> 32;
		v0 = v & 0xffffffffl;
		v1 = v >> 32;
		w0 = u0 * v0;
		t = u1 * v0 + u0 * v1 + (w0 >> 32 & 0xffffffffl);
		w1 = t & 0xffffffffl;
		w2 = u1 * v1 + (t >> 32 & 0xffffffffl);
		
		mulLow = w1 << 32 | w0 & 0xffffffffl;
		mulHigh = w2 + (w1 >> 32 & 0xffffffffl);
	}
	
	/**
	 * 32*32 bit fixed point divide.
	 * 
	 * @return Fixed point division of two parameters, Long.MAX_VALUE when dividing by zero.
	 */
	
	public static long divide(long x, long y)
	{
		// Dividing by zero gives Long.MAX_VALUE, whatever the sign of x.
		if (y == 0l) return Long.MAX_VALUE;
		
		boolean negative1 = x < 0;
		boolean negative2 = y < 0;
		if (negative1) x = -x;
		if (negative2) y = -y;
		long result;
		
		// x below 2^31 keeps x << 32 within a positive long.
		if ((x & 0xffffffff80000000l) == 0l) // if x doesn't overflow
		{
			result = (x << 32) / y; // multiply and divide in one operation
		}
		else
		{
			result = multiplyCore(x, reciprocalCore(y));
		}
		
		if ((negative1 && !negative2) || (!negative1 && negative2)) result = -result;
		
		return result;
	}
	
	/**
	 * Reciprocal of a positive fixed point value, refined by one Newton step.
	 * 
	 * @return Long.MAX_VALUE for values up to 2.
	 */
	private static long reciprocalCore(long value)
	{
		if (value <= 2) return Long.MAX_VALUE;
		
		// Long.MIN_VALUE / value, doubled and negated, estimates 2^64 / value, which is 1 / value
		// in 32.32.
		long r = (0x8000000000000000l / value) << 1; // first estimate
		
		if (r < 0)r = -r;
		
		// 8589934592 is 2.0, so this Newton step computes r * (2 - value * r).
		long nb = 8589934592l - multiplyCore(value, r);
		r = multiplyCore(r, nb);
		
		return r;
	}
	
	/* Fixed Point Interpolation */
	/**
	 * Computes fixed point quadratic interpolation between three fixed point values.
	 * 
	 * @return fixed point interpolation value. Interpolation will happen between
	 *         x1 and x2. t represents the relative position between x1 and x2.
	 *         A value of (0) results in x1 being returned, a value of (1)
	 *         results in x2 being returned. Values in between return a quadratic
	 *         curve between x1 and x2.
	 */
	public static final long interpolate(long x0, long x1, long x2, long t)
	{
		// t = 0 gives x0, t = 0.5 gives x1 (the inner factor is then zero), and t = 1.0 gives x2.
		long d = x1 - x0;
		return (x0 + multiply(t, d + d + multiply(x2 - x1 - d, t + t - 4294967296l)));
	}
	
	/**
	 * Converts the angle to a value between 0 and 2 PI.
	 * 
	 * @param angle
	 *        fixed point angle value.
	 * @return the angle between 0 and 2 PI
	 */
	public static final long normalizeAngle(long angle)
	{
		// Steps one 2 PI per iteration, so large angles loop many times; an angle of exactly 2 PI
		// is kept as it is.
		for (; (angle > 26986075409l); angle -= 26986075409l);
		for (; (angle < 0); angle += 26986075409l);
		return angle;
	}
}
