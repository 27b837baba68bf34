/*
 * Computes the moon's phase, illumination, phase event times and daily rise, set and highest point
 * as FixedMath fixed-point longs in which 4294967296 is one, and publishes every result through
 * static fields. computeAt rounds a time to the nearest whole value and calls computePhase, which
 * sets elongation, phaseAngle and illumination and, when asked, calls computePhaseTimes; that
 * method uses phaseTimeAt to fill phaseTime, newMoonTime and fullMoonTime. computeEvents runs
 * searchEvent, which samples computeMoonPosition six times, steps hour by hour looking for
 * altitude sign changes and peaks, and calls interpolateTime at each peak. Intermediate results
 * pass through private static fields, so calls must not overlap.
 */
package unnamed;

public abstract class SunMoonCalc2 {
  /**
   * Masking keeps only the high word, the whole part. For negative values this is the floor, so
   * the remaining low word is never negative.
   */
  private static final long signMask32 = 0xFFFFFFFF00000000L;

  /**
   * Written by computeMoonPosition and read back by searchEvent right after each call. cosH0 is
   * set in searchEvent and used by interpolateTime.
   */
  private static long moonRightAscension;
  private static long moonDeclination;
  private static long moonDistance;
  private static long cosH0;

  public static int illumination;
  private static long siderealAngle;
  public static long elongation;
  public static long phaseAngle;
  public static long phaseTime;
  public static long fullMoonTime;
  public static long newMoonTime;

  public static long secondRiseTime;
  public static long riseTime;

  public static long secondSetTime;
  public static long setTime;
  public static long riseToSet;
  public static long maxElevationTime;
  public static long maxElevation;
  /**
   * Each Missing flag is true while its event has not been found; searchEvent resets all four to
   * true.
   */
  public static boolean secondRiseMissing;
  public static boolean riseMissing;
  public static boolean secondSetMissing;
  public static boolean setMissing;
  public static boolean searchingFlag;
  private static boolean ascendingFlag;
  private static boolean roseInDay;
  private static boolean setInDay;
  private static boolean initialFlag;
  public static byte allDayPosition;

  /**
   * Finds the peak of the curve FixedMath.interpolate draws through the three altitudes in
   * current, stores its elevation in maxElevation and returns the peak time as hour plus a
   * fraction. It is called only from searchEvent, once the altitudes start to fall.
   */
  private static long interpolateTime(long[] current, int hour) {
    long event;
    long last = event = current[1];
    long prev, next;
    // offset is the interpolation fraction and starts at 0.5, on the middle sample. The coarse
    // step is about 1/12 and the fine step about 1/120 of the 0 to 1 range. Every loop stops once
    // offset leaves that range.
    long offset = 2147483648L;
    long stepSize = 35791394L;
    long amount = 357913941L;
  
    // When the first sample is above the third, both steps are negated, so the search runs toward
    // the first sample.
    if(current[0] > current[2]) {
      amount = -amount;
      stepSize = -stepSize;
    }

    // coarse search for the extremum
    do {
      prev = last;
      offset += amount;
    } while((last = FixedMath.interpolate(current[0], current[1], current[2], offset)) >= prev && offset >= 0 && offset <= 4294967296L);

    // The loop exits one step past the last value that did not fall, so this returns to the offset
    // where prev was taken.
    offset -= amount;

    // fine search in the direction that keeps increasing
    if(FixedMath.interpolate(current[0], current[1], current[2], offset + stepSize) >= prev) {
      next = prev;
      while(next >= prev && offset >= 0 && offset <= 4294967296L) {
        offset += stepSize;
        prev = next;
        next = FixedMath.interpolate(current[0], current[1], current[2], offset);
      }

      // Undoes the last step, which produced a lower value.
      offset -= stepSize;
    }
    else {
      next = prev;
      while(next >= prev && offset >= 0 && offset <= 4294967296L) {
        offset -= stepSize;
        prev = next;
        next = FixedMath.interpolate(current[0], current[1], current[2], offset);
      }

      offset += stepSize;
    }

    // prev holds the highest value reached, the altitude's sine less cosH0; its angle is kept as
    // maxElevation in degrees rounded to hundredths, as SunMoonCalc.computeTransit does, so a .995
    // shows as the next whole degree.
    maxElevation = FixedMath.round(FixedMath.multiply(FixedMath.asin(prev + cosH0), 246083499207L) * 100L) / 100L;
    // Recentre on the middle sample and double it (120/60), then add the integer argument in the
    // high word. For example offset 0.75 gives 0.25, then 0.5, and with hour 5 the result is
    // 5.5.
    offset -= 2147483648L;
    offset *= 120;
    offset /= 60;
    event = offset + ((long)hour << 32);

    return event;
  }

  /**
   * Builds a total from time/36525, utcOffset/24 and longitude/360 and keeps the low word of that
   * total over 86400. It scales this by 360 and by the factor searchEvent also applies to
   * latitude, then both stores the result in siderealAngle and returns it.
   */
  private static long computeSiderealAngle(long time, long longitude, long utcOffset) {
    time = 103553808990208L + FixedMath.multiply(37109311203230875L, time / 36525);
    time += FixedMath.multiply(372101363636633L, -utcOffset / 24);
    time += 86400L * (longitude / 360);
    siderealAngle = time / 86400L;
    siderealAngle = FixedMath.multiply((siderealAngle - (siderealAngle & signMask32)) * 360, 74961320L);
    return siderealAngle;
  }

  /**
   * Rounds time to the nearest whole value before computing the phase. 10.3 uses 10, 10.7 uses 11,
   * and exactly 10.5 goes up.
   */
  public static final void computeAt(long time, long utcOffset, boolean withPhaseTimes) {
    long serial = time & signMask32;
    
    if((time - serial) < 2147483648L) 
      computePhase(serial, utcOffset, withPhaseTimes);
    else
      computePhase(serial + 4294967296L, utcOffset, withPhaseTimes);
  }

  public static final void computePhase(long s, long tz, boolean withPhaseTimes) {
    long T, T2, T3, T4, D, M, Mp, P;

    // The nested divides give one over 24/-tz, that is -tz/24. With tz 2, s is shifted by -1/12
    // before dividing by 36525.
    T = (s + FixedMath.divide(4294967296L, FixedMath.divide(103079215104L, -tz))) / 36525;
    // T2, T3 and T4 are the plain powers of T that the coefficients below expect.
    T2 = FixedMath.multiply(T, T);
    T3 = FixedMath.multiply(T, T2);
    T4 = FixedMath.multiply(T, T3);
    D = 22327243735L + FixedMath.multiply(33377810681942L, T) - FixedMath.multiply(141069L, T2) + T3 / 545868L - T4 / 113065000L;
    M = 26800854171L + FixedMath.multiply(2698536349456L, T) - FixedMath.multiply(11514L, T2) + T3 / 24490000L;
    FixedMath.multiply(2698560494971L, T); // result is not used
    Mp = 10117034424L + FixedMath.multiply(35771457287816L, T) + FixedMath.multiply(655266L, T2) + T3 / 69699L - T4 / 14712000L;

    elongation = 13493037704L - D - FixedMath.multiply(471431745L, FixedMath.sin(Mp)) + FixedMath.multiply(157418773L, FixedMath.sin(M))
      - FixedMath.multiply(95500722L, FixedMath.sin(D + D - Mp)) - FixedMath.multiply(49324548L, FixedMath.sin(D + D))
      - FixedMath.multiply(16041722L, FixedMath.sin(Mp + Mp)) - FixedMath.multiply(8245745L, FixedMath.sin(D));

    while(elongation >= 26986075409L) elongation -= 26986075409L;
    while(elongation < 0) elongation += 26986075409L;

    phaseAngle = FixedMath.multiply(elongation, 246083499207L);
    
    // percentage, rounded
    illumination = (int)((P = 100L * (4294967296L + FixedMath.cos(elongation)) >> 1) >> 32);
    if((P & 0xffffffffL) >= 2147483648L) illumination++;
  
    // Must run after phaseAngle is set above, because computePhaseTimes reads it.
    if(withPhaseTimes) computePhaseTimes(s, tz);
  }

  /**
   * Finds the phase event nearest time for the quarter chosen from phaseAngle, moving by one whole
   * cycle when the first guess is too far off. It then finds the new and full moon at or after
   * that event, and shifts all three results by the utcOffset term.
   */
  public static final void computePhaseTimes(long time, long utcOffset) {
    long s, l;

    utcOffset = FixedMath.divide(4294967296L, FixedMath.divide(103079215104L, -utcOffset));
    // Only the whole part of the scaled time is kept, so s is a whole value to which phaseTimeAt
    // adds the quarter.
    s = FixedMath.multiply(FixedMath.divide(time, 1568693855191L) + 429496729600L, 53122303000L) & signMask32;

    // Picks the quarter offset l (0.25, 0, 0.75, or 0.5 outside the range) from phaseAngle.
    if(phaseAngle >= 193273528320L && phaseAngle <= 1352914698240L) {
      // In the high word, phaseAngle from 45 to under 135 gives 0.25, from 135 to under 225 gives
      // 0, and from 225 to 315 gives 0.75. Below 45 or above 315 it gives 0.5.
      if(phaseAngle >= 193273528320L && phaseAngle < 579820584960L)
        l = 1073741824L;
      else if(phaseAngle >= 579820584960L && phaseAngle < 966367641600L)
        l = 0;
      else
        l = 3221225472L;
    }
    else
      l = 2147483648L;

    phaseTime = phaseTimeAt(s, l);

    // A result, less the constant offset, that is at or more than about 13.77 before time moves to
    // the next cycle. One more than that after time moves to the previous cycle. Only one such
    // shift is made.
    if(phaseTime - 10529305599672320L <= time - 59120224829L)
      phaseTime = phaseTimeAt(s += 4294967296L, l);
    else if(phaseTime - 10529305599672320L > time + 59120224829L)
      phaseTime = phaseTimeAt(s -= 4294967296L, l);

    // utcOffset was replaced above by minus its original value over 24, so subtracting it adds the
    // original over 24.
    phaseTime -= utcOffset;
    
    if(l == 0) {
      newMoonTime = phaseTime;
    }
    else {
      // Use the next cycle when the quarter-0 result is earlier, so newMoonTime is never
      // computed from a cycle before the current one.
      newMoonTime = phaseTimeAt(s, 0);
      if(newMoonTime < phaseTime) newMoonTime = phaseTimeAt(s + 4294967296L, 0);
      newMoonTime -= utcOffset;
    }

    if(l == 2147483648L) {
      fullMoonTime = phaseTime;
    }
    else {
      fullMoonTime = phaseTimeAt(s, 2147483648L);
      if(fullMoonTime < phaseTime) fullMoonTime = phaseTimeAt(s + 4294967296L, 2147483648L);
      fullMoonTime -= utcOffset;
    }
  }

  /**
   * Adds the quarter to the cycle, builds c as a polynomial in the cycle and the scaled t, and
   * adds the periodic series chosen by the quarter. It then scales c by the same factor used for
   * phaseAngle.
   */
  private static final long phaseTimeAt(long cycle, long quarter) {
    long t, t2, t3, c, c2, m, mp, f, m2, mp2, mp3, f2;
    cycle += quarter;
    t = FixedMath.divide(cycle, 5312230300057L);
    t2 = FixedMath.multiply(t, t);
    t3 = FixedMath.multiply(t2, t);
    c = 181033145349128L + FixedMath.multiply(2213651924L, cycle) + FixedMath.multiply(8830L, t2) - FixedMath.multiply(11L, t3)
      + FixedMath.multiply(24737L, FixedMath.sin(12485557555L + FixedMath.multiply(9960110665L, t) - FixedMath.multiply(687620L, t2)));

    m = 26927920416L + FixedMath.multiply(2181775927L, cycle) - FixedMath.multiply(2496L, t2) - FixedMath.multiply(260L, t3);
    mp = 22940060619L + FixedMath.multiply(28921345680L, cycle) + FixedMath.multiply(804379L, t2) + FixedMath.multiply(926L, t3);
    f = 1596406267L + FixedMath.multiply(29285177076L, cycle) - FixedMath.multiply(123896L, t2) - FixedMath.multiply(179L, t3);

    m2 = m + m;
    mp2 = mp + mp;
    mp3 = mp2 + mp;
    f2 = f + f;

    // quarter within 42949672 (0.01) of 0 or 0.5 uses the first correction series. Within 0.01 of
    // 0.25 or 0.75 it uses the second. Any other quarter gets no periodic correction.
    if(quarter < 42949672L || FixedMath.abs(quarter - 2147483648L) < 42949672L) {
      c += FixedMath.multiply(12998292L - FixedMath.multiply(29459L, t), FixedMath.sin(m)) +
        FixedMath.multiply(157418L, FixedMath.sin(m2)) -
        FixedMath.multiply(30494265L, FixedMath.sin(mp)) +
        FixedMath.multiply(1206877L, FixedMath.sin(mp2)) -
        FixedMath.multiply(29984L, FixedMath.sin(mp3)) +
        FixedMath.multiply(779597L, FixedMath.sin(f + f)) -
        FixedMath.multiply(382302L, FixedMath.sin(m + mp)) -
        FixedMath.multiply(554713L, FixedMath.sin(m - mp)) +
        FixedMath.multiply(29984L, FixedMath.sin(f2 + m)) -
        FixedMath.multiply(29984L, FixedMath.sin(f2 - m)) -
        FixedMath.multiply(44976L, FixedMath.sin(f2 + mp)) +
        FixedMath.multiply(74961L, FixedMath.sin(f2 - mp)) +
        FixedMath.multiply(37480L, FixedMath.sin(m + mp + mp));
    }
    else if(FixedMath.abs(quarter - 1073741824L) < 42949672L || FixedMath.abs(quarter - 3221225472L) < 42949672L) {
      c2 = c + (FixedMath.multiply(12900843L - FixedMath.multiply(29984L, t), FixedMath.sin(m)) +
        FixedMath.multiply(157418L, FixedMath.sin(m2)) -
        FixedMath.multiply(47075709L, FixedMath.sin(mp)) +
        FixedMath.multiply(667155L, FixedMath.sin(mp2)) -
        FixedMath.multiply(29984L, FixedMath.sin(mp3)) +
        FixedMath.multiply(592194L, FixedMath.sin(f2)) -
        FixedMath.multiply(892039L, FixedMath.sin(m + mp)) -
        FixedMath.multiply(352318L, FixedMath.sin(m - mp)) +
        FixedMath.multiply(22488L, FixedMath.sin(f2 + m)) -
        FixedMath.multiply(29984L, FixedMath.sin(f2 - m)) -
        FixedMath.multiply(44976L, FixedMath.sin(f2 + mp)) +
        FixedMath.multiply(157418L, FixedMath.sin(f2 - mp)) +
        FixedMath.multiply(22488L, FixedMath.sin(m + mp2)) +
        FixedMath.multiply(29984L, FixedMath.sin(m - mp2)) -
        FixedMath.multiply(22488L, FixedMath.sin(m2 + mp)));

      // Quarters below 0.5, which here means near 0.25, add the extra cos terms; quarters near
      // 0.75 subtract them.
      if(quarter < 2147483648L) c = c2 + (209891L - FixedMath.multiply(29984L, FixedMath.cos(m)) + FixedMath.multiply(22488L, FixedMath.cos(mp)));
      else c = c2 + (-209891L + FixedMath.multiply(29984L, FixedMath.cos(m)) - FixedMath.multiply(22488L, FixedMath.cos(mp)));
    }
    
    return FixedMath.multiply(c, 246083499207L);
  }

  /**
   * Evaluates angle terms that grow linearly with time less utcOffset/24, sums periodic series
   * into pp, pc and pl, and derives right ascension, declination and distance into the private
   * fields that searchEvent reads.
   */
  public static final void computeMoonPosition(long time,  long utcOffset) {
    long p, m, n, d, b, om, e, b2, d2, pp, pc, pl, r, q;
    p = (time + (-utcOffset / 24));
    m = 2604614197L + FixedMath.multiply(157200533L, p);
    n = 1610170354L + FixedMath.multiply(155871437L, p);
    d = 1112787371L + FixedMath.multiply(157832296L, p);
    b = 3553492731L + FixedMath.multiply(145441302L, p);
    om = 1491826825L - FixedMath.multiply(631763L, p);
    e = 4265443690L + FixedMath.multiply(11758669L, p);

    // keep the fractional revolution and convert it to radians
    m = FixedMath.multiply((m - (m & signMask32)), 26986075409L);
    n = FixedMath.multiply((n - (n & signMask32)), 26986075409L);
    d = FixedMath.multiply((d - (d & signMask32)), 26986075409L);
    b = FixedMath.multiply((b - (b & signMask32)), 26986075409L);
    om = FixedMath.multiply((om - (om & signMask32)), 26986075409L);
    e = FixedMath.multiply((e - (e & signMask32)), 26986075409L);

    b2 = b + b;
    d2 = d + d;

    // sinCos returns through shared cosine and sine, so each pair must be read
    // before the next call.
    FixedMath.sinCos(n);
    pp = 4294967296L - FixedMath.multiply(465059058L, FixedMath.cosine);
    pc = FixedMath.multiply(450026673L, FixedMath.sine);
    
    FixedMath.sinCos(n - b2);
    pp -= FixedMath.multiply(80745385L, FixedMath.cosine);
    pc -= FixedMath.multiply(91482803L, FixedMath.sine);

    FixedMath.sinCos(b2);
    pp -= FixedMath.multiply(63522566L, FixedMath.cosine);
    pc += FixedMath.multiply(42391327L, FixedMath.sine);
    
    FixedMath.sinCos(n + n - b2);
    pp += FixedMath.multiply(7773890L, FixedMath.cosine);
    pc -= FixedMath.multiply(3951369L, FixedMath.sine);
    
    pp -= FixedMath.multiply(6313601L, FixedMath.cos(n + n));
    pp -= FixedMath.multiply(4509715L, FixedMath.cos(b2 - e));
    
    FixedMath.sinCos(n - b2 + e);
    pp -= FixedMath.multiply(3221225L, FixedMath.cosine);
    pc -= FixedMath.multiply(4037269L, FixedMath.sine);
      
    pc -= FixedMath.multiply(176308407L, FixedMath.sin(d2 + om + om));
    pc -= FixedMath.multiply(76407468L, FixedMath.sin(d2 + om));
    pc += FixedMath.multiply(76192719L, FixedMath.sin(om));
    pc -= FixedMath.multiply(14516989L, FixedMath.sin(n - d2 - (om + om)));
    pc -= FixedMath.multiply(13271448L, FixedMath.sin(e));
    pc -= FixedMath.multiply(8160437L, FixedMath.sin(d2));
    pc -= FixedMath.multiply(6184752L, FixedMath.sin(n + om));
    pc -= FixedMath.multiply(6184752L, FixedMath.sin(n - d2 - om));
    pc -= FixedMath.multiply(4853313L, FixedMath.sin(n + d2 + om + om));

    pl = FixedMath.multiply(1699003162L, FixedMath.sin(d + om));
    pl += FixedMath.multiply(352187318L, FixedMath.sin(d));
    pl += FixedMath.multiply(139887084L, FixedMath.sin(n - d - om));
    pl += FixedMath.multiply(46901042L, FixedMath.sin(n + d + om));
    pl += FixedMath.multiply(28604482L, FixedMath.sin(n - d));
    pl -= FixedMath.multiply(27659589L, FixedMath.sin(n + d - b2 + om));
    pl -= FixedMath.multiply(14216341L, FixedMath.sin(d - b2 + om));
    pl -= FixedMath.multiply(13056700L, FixedMath.sin(d - b2));
    pl -= FixedMath.multiply(10307921L, FixedMath.sin(n - d - b2 - om));
    pl += FixedMath.multiply(9706626L, FixedMath.sin(n + d));
    pl -= FixedMath.multiply(4638564L, FixedMath.sin(n + d - b2));
    pl -= FixedMath.multiply(3393024L, FixedMath.sin(d - om));
    pl += FixedMath.multiply(3350074L, FixedMath.sin(d + b2 + om));

    // atan(r / sqrt(1 - r*r)) is the angle whose sine is r. Right ascension is therefore m plus
    // the arcsine of pc over sqrt(pp - pl*pl), and declination is the arcsine of pl over sqrt(pp).
    // Distance scales sqrt(pp).
    r = FixedMath.divide(pc, FixedMath.sqrt(pp - FixedMath.multiply(pl, pl)));
    q = FixedMath.sqrt(pp);
    moonRightAscension = m + FixedMath.atan(FixedMath.divide(r, FixedMath.sqrt(4294967296L - FixedMath.multiply(r, r))));
    r = FixedMath.divide(pl, q);
    moonDeclination = FixedMath.atan(FixedMath.divide(r, FixedMath.sqrt(4294967296L - FixedMath.multiply(r, r))));
    moonDistance = FixedMath.multiply(259457857659L, q);
  }

  /**
   * Fills the public event fields from one searchEvent pass. allDayPosition is 0 when the moon rose
   * or set within the day, otherwise +1 or -1 from ascendingFlag.
   */
  public static final void computeEvents(long time, long longitude, long latitude, long utcOffset) {
    searchEvent(time, longitude, latitude, utcOffset);
    
    // When the pass ends still searching, searchingFlag takes initialFlag, which becomes false
    // once any peak was bracketed.
    if(searchingFlag) 
      searchingFlag = initialFlag;

    if(roseInDay || setInDay)
      allDayPosition = 0;
    else
      allDayPosition = ascendingFlag ? (byte)1 : (byte)-1;

    // The second rise and set pair is used when both were found, otherwise the first pair if both
    // of those were. riseToSet is always the absolute gap, and it stays unchanged when neither
    // pair is complete.
    if(secondRiseMissing || secondSetMissing) {
       if(!riseMissing && !setMissing) {
         riseToSet = setTime - riseTime;
         if(riseToSet < 0) riseToSet = -riseToSet;
       }
    }
    else {
      riseToSet = secondSetTime - secondRiseTime;
      if(riseToSet < 0) riseToSet = -riseToSet;
    }
  }
  
  /**
   * Samples the moon at six points half a unit apart, then steps hour by hour from -24 to 47,
   * computing at each hour the altitude sine less cosH0. A fall after a rise marks a peak, and a
   * sign change marks a rise or set. Returns early once the events it needs are settled.
   */
  private static final void searchEvent(long time, long longitude, long latitude, long utcOffset) {
    long serial, start, siderealTimeAtMidnight, h0, sinLat, cosLat, prevRa, prevDec, prevAlt;
    boolean climbing;
    int a, hour;
    long[][] positions = new long[6][3];
    long[] altitudes = new long[3];

    serial = time & signMask32;
    // start is the nearest whole value minus 0.5 in both branches: 10.3 gives 9.5 and 10.7 gives
    // 10.5. The samples then run from start - 0.5 to start + 2.
    if((time - serial) < 2147483648L) start = serial - 2147483648L;
    else start = serial + 2147483648L;

    time = start - 2147483648L;
    siderealTimeAtMidnight = computeSiderealAngle(start, longitude, utcOffset);

    for(a = 0; a < 6; a++, time += 2147483648L) {
      computeMoonPosition(time, utcOffset);
      positions[a][0] = moonRightAscension;
      positions[a][1] = moonDeclination;
      positions[a][2] = moonDistance;
      if(a > 0) {
        // Each right ascension is raised by the wrap constant until it exceeds the previous one,
        // so interpolating across three samples never jumps back at the wrap.
        while(positions[a][0] <= positions[a - 1][0])
          positions[a][0] += 26986075409L;
      }
    }

    // h0 depends only on the second sample's distance. cosH0 is subtracted from every altitude
    // below, so a rise or set shows as a sign change.
    h0 = FixedMath.multiply(74961320L, 388982303096L - FixedMath.divide(179035711733L, positions[1][2]));
    latitude = FixedMath.multiply(latitude, 74961320L);

    FixedMath.sinCos(latitude);

    sinLat = FixedMath.sine;
    cosLat = FixedMath.cosine;

    cosH0 = FixedMath.cos(h0);

    prevRa = positions[0][0];
    prevDec = positions[0][1];
    prevAlt = 0;
    secondSetMissing = true;
    setMissing = true;
    secondRiseMissing = true;
    riseMissing = true;
    searchingFlag = true;
    ascendingFlag = false;
    roseInDay = false;
    setInDay = false;
    climbing = false;
    initialFlag = true;
    hour = -24;

    do {
      int b = 0;
      long slot, frac, ra, dec, lst, lstNext, haPrev, haNext, haMid, decMid, cosDec, alt;

      // b picks a window of three consecutive samples and slot the position in it. For example
      // hour 5 gives b = 1 and slot 6 (frac 0.25). b never exceeds 3, so b + 2 stays inside
      // positions.
      if(hour >= 0) {
        b++;
        if(hour >= 12) {
          b++;
          if(hour >= 24) {
            b++;
            slot = hour - 23;
          }
          else slot = hour - 11;
        }
        else slot = hour + 1;
      }
      else slot = hour + 13;

      frac = (slot << 32) / 24;

      ra = FixedMath.interpolate(positions[b][0], positions[b + 1][0], positions[b + 2][0], frac);
      dec = FixedMath.interpolate(positions[b][1], positions[b + 1][1], positions[b + 2][1], frac);

      lst = siderealTimeAtMidnight + FixedMath.multiply((long)hour << 32, 1127498368L);
      lstNext = lst + 1127498368L;

      // Keeps ra at or above prevRa across the wrap, so the two hour angles differ smoothly.
      if(ra < prevRa) ra += 26986075409L;
      
      haPrev = lst - prevRa;
      haNext = lstNext - ra;
      // haMid and decMid average the previous and current hour, and they feed the midpoint
      // altitude used for rise and set times.
      haMid = haNext + haPrev >> 1;
      decMid = dec + prevDec >> 1;

      FixedMath.sinCos(dec);
      cosDec = FixedMath.cosine;
      alt = FixedMath.multiply(sinLat, FixedMath.sine) + FixedMath.multiply(FixedMath.multiply(cosLat, cosDec), FixedMath.cos(haNext)) - cosH0;

      // On the first pass only, the altitude of the first sample is also computed to seed prevAlt
      // and climbing. ascendingFlag is true when the hour -24 altitude is not negative.
      if(hour == -24) {
        long cosPrevDec;
        FixedMath.sinCos(prevDec);
        cosPrevDec = FixedMath.cosine;
        prevAlt = FixedMath.multiply(sinLat, FixedMath.sine) + FixedMath.multiply(FixedMath.multiply(cosLat, cosPrevDec), FixedMath.cos(haPrev)) - cosH0;
        climbing = alt >= prevAlt;
        ascendingFlag = alt >= 0;
      }

      // altitudes slides over the last three altitudes; the first drop after a rise brackets a peak
      // for interpolateTime.
      if(climbing) {
        altitudes[0] = altitudes[1];
        altitudes[1] = prevAlt;
        if(alt < prevAlt) {
          climbing = false;
          altitudes[2] = alt;

          if(searchingFlag) {
            // While still searching, any peak is accepted. Afterwards, only a peak found at hours
            // 0 to 24 whose time lies in 0 to 24 replaces the earlier one. searchingFlag clears
            // once maxElevationTime is inside that range.
            maxElevationTime = interpolateTime(altitudes, hour);
          }
          else {
            long found;
            if(hour >= 0 && hour <= 24 && (found = interpolateTime(altitudes, hour)) < 103079215104L && found >= 0)
              maxElevationTime = found;
          }
          initialFlag = false;
          
          if(maxElevationTime < 103079215104L && maxElevationTime >= 0) searchingFlag = false;
        }
      }
      else 
        if(alt >= prevAlt) climbing = true; 

      // altitude changes sign within this hour
      if((prevAlt < 0 && alt >= 0) || (alt < 0 && prevAlt >= 0)) {
        // Fits qa t² + qb t + prevAlt through prevAlt at 0, altMid at 0.5 and alt at 1. For
        // example, -0.5, 0 and 1 give qa 1, qb 0.5, disc 2.25 and root t 0.5.
        long cosDecMid, sinDecMid, altMid, sum, qa, qb, disc;
        FixedMath.sinCos(decMid);
        cosDecMid = FixedMath.cosine;
        sinDecMid = FixedMath.sine;

        altMid = FixedMath.multiply(sinLat, sinDecMid) + FixedMath.multiply(FixedMath.multiply(cosLat, cosDecMid), FixedMath.cos(haMid)) - cosH0;
        sum = altMid + altMid + altMid + altMid;
        qa = alt + alt - sum + (prevAlt + prevAlt);
        qb = sum - (prevAlt + prevAlt + prevAlt) - alt;
        disc = FixedMath.multiply(qb, qb) - FixedMath.multiply(qa + qa + qa + qa, prevAlt);

        if(disc >= 0) {
          long root, t, eventTime, cosHa;
          root = FixedMath.sqrt(disc);
          
          t = FixedMath.divide(-qb + root, qa + qa);
          // The plus-root solution is kept unless it lies outside 0 to 1. The event time adds
          // interpolateTime's fine step to hour plus t; 103079215104 below is 24 in the high word.
          if(t > 4294967296L || t < 0) t = FixedMath.divide(-qb - root, qa + qa);
          eventTime = ((long)hour << 32) + t + 35791394L;

          // A rise is recorded when no second rise is pending or it falls before 24. A rise before
          // 24 promotes a pending set at or after 0 to setTime and clears the second set. The pass
          // ends on a rise at or after 24, when secondRiseMissing is still true, or when riseTime
          // exists and searching is over.
          if(prevAlt < 0 && alt > 0) {
            if(secondRiseMissing || eventTime < 103079215104L) {
              secondRiseTime = eventTime;

              if(eventTime < 103079215104L) {
                if(!secondSetMissing && secondSetTime >= 0) {
                  setTime = secondSetTime;
                  setMissing = false;
                }
                secondSetMissing = true;
                ascendingFlag = true;
                roseInDay = eventTime >= 0;
              }
              if(secondSetMissing) secondRiseMissing = false;
              else searchingFlag = false;
            }
            if(eventTime >= 103079215104L || secondRiseMissing || (!riseMissing && !searchingFlag)) {
              System.gc();
              return;
            }
          }
          // A set in 0 to 24 promotes a pending second rise to riseTime if there is none yet, and
          // marks setInDay. A set before 0 drops the pending rise, and a set at or after 24 marks
          // riseMissing. The pass ends once a rise at or after 0 is pending or the set is at or
          // after 24.
          if(prevAlt > 0 && alt < 0) {
            secondSetTime = eventTime;
            secondSetMissing = false;
            if(eventTime < 103079215104L) {
              if(eventTime >= 0 && !secondRiseMissing && riseMissing) {
                riseTime = secondRiseTime;
                secondRiseMissing = true;
                riseMissing = false;
              }
              ascendingFlag = false;
              if(eventTime < 0) {
                secondRiseMissing = true;
              }
              else
                setInDay = true;
            }
            else 
              riseMissing = true;
            if((!secondRiseMissing && secondRiseTime >= 0) || eventTime >= 103079215104L) {
              System.gc();
              return;
            }
          }

          FixedMath.sinCos(haPrev + FixedMath.multiply(t, haNext - haPrev));
          cosHa = FixedMath.cosine;
          // result is not used
          FixedMath.divide(FixedMath.atan(FixedMath.divide(-FixedMath.multiply(cosDecMid, FixedMath.sine),
            FixedMath.multiply(cosLat, sinDecMid) - FixedMath.multiply(FixedMath.multiply(sinLat, cosDecMid), cosHa))), 74961320L);
        }
      }

      // The current hour becomes the previous one for the next step's hour angle, midpoint and
      // sign-change test.
      prevRa = ra;
      prevDec = dec;
      prevAlt = alt;
    }
    while(++hour < 48);

    System.gc();
  }  
}
