package unnamed;

/**
 * Static utility class for computing sunrise, sunset, twilight and the sun's
 * highest point of the day, using fixed-point 32.32 arithmetic.
 */
public abstract class SunMoonCalc {
    /**
     * All results are static, and each call overwrites them, so read them before the next call.
     */
    public static boolean riseMissing; /* No rise found */
    public static boolean setMissing; /* No set found */

    public static boolean alwaysAbove; /* Raised when no crossing exists because the sun stays above the altitude */

    public static long riseTime; /* Fixed-point hours */
    public static long setTime;

    public static long maxElevationTime; /* Time of the highest altitude, fixed-point hours */
    public static long maxElevation; /* Highest altitude, in degrees */

    /**
     * Altitude of the sun at the given time, for a local sidereal angle and a
     * latitude given by its sine and cosine.
     */
    public static final long computeAltitude(long days, long siderealAngle, long latSin, long latCos) {
        // A plain division keeps the 32.32 scale of days.
        long centuries = days / 36525L;

        /* Mean longitude and mean anomaly of the sun */
        long meanLongitude = FixedMath.normalizeAngle(21023726931L + FixedMath.multiply(2698665357821L, centuries));
        long meanAnomaly = FixedMath.normalizeAngle(26800872971L + FixedMath.multiply(2698560494971L, centuries));

        /* Ecliptic longitude, with the equation of the center */
        long sunLongitude = meanLongitude + (FixedMath.multiply(143550691L, FixedMath.sin(meanAnomaly))
                + FixedMath.multiply(1499244L, FixedMath.sin(meanAnomaly + meanAnomaly)));

        /* Obliquity of the ecliptic */
        long obliquity = 1757041056L - FixedMath.multiply(974528L, centuries);
        long halfTan = FixedMath.tan(obliquity / 2L);
        long tanSquared = FixedMath.multiply(halfTan, halfTan);

        /* Right ascension and declination */
        long rightAscension = sunLongitude - FixedMath.multiply(tanSquared, FixedMath.sin(sunLongitude << 1))
                + FixedMath.multiply(FixedMath.multiply(2147483648L, FixedMath.multiply(tanSquared, tanSquared)),
                        FixedMath.sin(sunLongitude << 2));
        long declination = FixedMath.asin(FixedMath.multiply(FixedMath.sin(obliquity), FixedMath.sin(sunLongitude)));

        long hourAngle = siderealAngle - rightAscension;
        // sinCos leaves its results in FixedMath.sine and cosine, so read them before any further
        // sinCos call.
        FixedMath.sinCos(declination);
        long declinationSin = FixedMath.sine;
        long declinationCos = FixedMath.cosine;
        return FixedMath.asin(FixedMath.multiply(latSin, declinationSin)
                + FixedMath.multiply(FixedMath.multiply(latCos, declinationCos), FixedMath.cos(hourAngle)));
    }

    /**
     * Finds the time of the sun's highest altitude on the given day, and that altitude.
     * The results are saved in `maxElevationTime` and `maxElevation`.
     */
    public static final void computeTransit(long date, long timeZone, long longitude, long latitude) {
        /* Day boundary nearest to the date */
        long dayStart = date & ~0xffffffffL;
        // The nearest half-day point at or below the date. For example, 10.3 gives 9.5 and 10.7
        // gives 10.5.
        long dayBoundary = date - dayStart < 2147483648L ? dayStart - 2147483648L : dayStart + 2147483648L;
        long centuries = dayBoundary / 36525L;

        /* Local sidereal time, as an angle */
        long siderealSeconds = 103553808990208L + FixedMath.multiply(37109311203230875L, centuries)
                + FixedMath.multiply(372101363636633L, -timeZone / 24L) + 86400L * (longitude / 360L);
        long siderealDays = siderealSeconds / 86400L;
        long siderealAngle = FixedMath.multiply((siderealDays - (siderealDays & ~0xffffffffL)) * 360L, 74961320L);

        /* First estimate of the hour */
        long meanLongitude = FixedMath.normalizeAngle(21023726931L + FixedMath.multiply(2698665357821L, centuries));
        long hour = FixedMath.floor(FixedMath.multiply(meanLongitude - siderealAngle, 246083499207L) / 15L);
        // A negative estimate is wrapped forward by one day.
        if (hour < 0L) {
            hour += 103079215104L; /* 24 hours */
        }
        long transitHour = hour;
        long sidereal = ((hour >> 32) - 1L) * 1127498368L + siderealAngle;
        long dayOffset = FixedMath.multiply(hour - 4294967296L, 178956970L);

        FixedMath.sinCos(FixedMath.multiply(latitude, 74961320L));
        long latSin = FixedMath.sine;
        long latCos = FixedMath.cosine;
        if (latCos == 0L) {
            latCos += 1L; /* Keep the cosine non-zero */
        }

        /* Three samples, one hour apart */
        long before = computeAltitude(dayBoundary + dayOffset, sidereal, latSin, latCos);
        long nextOffset = dayOffset + 178956970L;
        long nextSidereal = sidereal + 1127498368L;
        long middle = computeAltitude(dayBoundary + nextOffset, nextSidereal, latSin, latCos);
        long afterOffset = nextOffset + 178956970L;
        long afterSidereal = nextSidereal + 1127498368L;
        long after = computeAltitude(dayBoundary + afterOffset, afterSidereal, latSin, latCos);

        /* Shift the samples until the middle one is the highest */
        while (middle < before) {
            // Each shift moves the window one hour. The loops end only once the middle sample is
            // at least as high as its neighbours.
            transitHour -= 4294967296L;
            after = middle;
            middle = before;
            afterOffset -= 178956970L;
            afterSidereal -= 1127498368L;
            // The new earlier sample lies two hours before the new after sample.
            before = computeAltitude(dayBoundary + afterOffset - 2 * 178956970L, afterSidereal - 2 * 1127498368L, latSin, latCos);
        }
        while (middle < after) {
            transitHour += 4294967296L;
            before = middle;
            middle = after;
            afterOffset += 178956970L;
            afterSidereal += 1127498368L;
            after = computeAltitude(dayBoundary + afterOffset, afterSidereal, latSin, latCos);
        }

        /* Coarse search for the maximum of the interpolated curve */
        long position = 2147483648L;
        // Position runs from 0 to 1.0 across the three samples, with 0.5 on the middle one. The
        // search moves toward the higher neighbour and stops at either end of that range.
        long fineStep = 35791394L;
        long coarseStep = 35791394L * 10L;
        long value = middle;
        if (before > after) {
            coarseStep = -coarseStep;
            fineStep = -fineStep;
        }
        long best;
        do {
            best = value;
            position += coarseStep;
        } while ((value = FixedMath.interpolate(before, middle, after, position)) >= best
                && position >= 0L && position <= 4294967296L);

        /* Fine search around the coarse maximum */
        long start = position - coarseStep;
        long peak;
        long probe = FixedMath.interpolate(before, middle, after, start + fineStep);
        if (probe >= best) {
            long probePosition = start + fineStep;
            while (probe >= best && probePosition >= 0L && probePosition <= 4294967296L) {
                best = probe;
                probePosition += fineStep;
                probe = FixedMath.interpolate(before, middle, after, probePosition);
            }
            peak = probePosition - fineStep;
        } else {
            long previous = best;
            while (previous >= best && start >= 0L && start <= 4294967296L) {
                best = previous;
                start -= fineStep;
                previous = FixedMath.interpolate(before, middle, after, start);
            }
            peak = start + fineStep;
        }

        // Maps the position to an hour offset from transitHour. For example, a peak at 0.75 gives
        // (0.75 - 0.5) * 2 = +0.5 hours.
        long transit = ((peak - 2147483648L) << 1) + transitHour;
        if (transit < 0L) {
            transit += 103079215104L; /* 24 hours */
            best = computeAltitude(dayBoundary + FixedMath.multiply(transit, 178956970L),
                    afterSidereal + 27059960837L + FixedMath.multiply(1127498368L, transit), latSin, latCos);
        }
        // The altitude is converted from radians to degrees with the factor used in
        // computeHorizon.
        maxElevation = FixedMath.round(FixedMath.multiply(best, 246083499207L) * 100L) / 100L;
        maxElevationTime = transit;
    }

    /**
     * Computes the times when the sun crosses a given altitude for a location, date, and time zone.
     *
     * @param when 1 = civil, 2 = nautical, 3 = astronomical twilight, any other value = sunrise/sunset
     * @param date date, in fixed-point days
     * @param longitude longitude, in fixed-point degrees (converted to radians internally)
     * @param latitude latitude, in fixed-point degrees (converted to radians internally)
     * @param timeZone time zone offset, added to the results
     *
     * The times are saved in `riseTime` and `setTime`; `riseMissing` and
     * `setMissing` are raised when no crossing was found.
     */
    public final static void computeRiseSet(int when, long date, long longitude, long latitude, long timeZone) {
        // These defaults stay in place for any crossing that is not found. The -100 value is never
        // shifted by the time zone.
        riseMissing = true; /* No rise found yet */
        setMissing = true; /* No set found yet */
        setTime = riseTime = -100; /* Invalid value */

        long altitude;
        switch (when) {
            case 1: /* Civil twilight */
                altitude = -449767923L; /* -6 degrees */
                break;

            case 2: /* Nautical twilight */
                altitude = -899535846L; /* -12 degrees */
                break;

            case 3: /* Astronomical twilight */
                altitude = -1349303770L; /* -18 degrees */
                break;

            default: /* Sunrise/sunset */
                altitude = -62442780L; /* -0.833 degrees */
                break;
        }
        /* Round to the nearest whole day */
        long day = date & 0xFFFFFFFF00000000L;
        // For example, 5.4 rounds down to day 5.0 and 5.6 rounds up to 6.0.
        if ((date & 0xFFFFFFFFL) >= 0x80000000L)
            day += 0x100000000L;

        /* Degrees to radians */
        long longitudeRad = FixedMath.multiply(longitude, 74961320L);
        long latitudeRad = FixedMath.multiply(latitude, 74961320L);

        // Reset only once. The set search runs last, so when both searches fail, its outcome
        // decides alwaysAbove.
        alwaysAbove = false;

        /* Rise search */
        computeHorizon(altitude, day, longitudeRad, latitudeRad);

        /* Set search */
        computeHorizon(-altitude, day, longitudeRad, latitudeRad);

        /* Apply time zone */
        if (!riseMissing)
            riseTime += timeZone;
        // The offset is added only to times that were found.
        if (!setMissing)
            setTime += timeZone;
    }

    /**
     * Finds the time when the sun crosses the given altitude; a positive altitude
     * selects the setting, otherwise the rising.
     * @return event time in fixed-point hours, or 0
     * with `riseMissing`/`setMissing`/`alwaysAbove` flags set as appropriate
     */
    public final static long computeHorizon(long altitude, long day, long longitude, long latitude) {
        // A positive altitude selects the set and is negated, so both searches use the same
        // altitude and differ only in direction.
        long eventAngle = 13493037704L; /* pi */

        long direction;
        if (altitude > 0L) {
            direction = -1L;
            altitude = -altitude;
        } else {
            direction = 1L;
        }

        long centuries = FixedMath.multiply(day, 117589L); /* Days to centuries */

        /* Two refinement passes */
        for (int i = 0; i < 2; i++) {
            long meanLongitude = FixedMath.normalizeAngle(21023726931L + FixedMath.multiply(2698665357821L, centuries));
            long meanAnomaly = FixedMath.normalizeAngle(26800872971L + FixedMath.multiply(2698560494971L, centuries));

            long equationOfCenter = FixedMath.multiply(143550691L, FixedMath.sin(meanAnomaly))
                    + FixedMath.multiply(1499244L, FixedMath.sin(meanAnomaly + meanAnomaly));

            long sunLongitude = meanLongitude + equationOfCenter;

            long equationOfTime = FixedMath.multiply(184854533L, FixedMath.sin(sunLongitude + sunLongitude))
                    - FixedMath.multiply(3972930L, FixedMath.sin(sunLongitude * 4L))
                    - equationOfCenter;

            long obliquity = 1757041056L - FixedMath.multiply(974528L, centuries);
            long declination = FixedMath.asin(FixedMath.multiply(FixedMath.sin(obliquity), FixedMath.sin(sunLongitude)));

            // Because correction contains eventAngle - pi, each pass yields pi - equationOfTime -
            // longitude ∓ acos, whatever the previous angle was. Only centuries carries the
            // earlier estimate into the next pass.
            long correction = eventAngle - 13493037704L + equationOfTime;

            FixedMath.sinCos(latitude);
            long latCos = FixedMath.cosine;
            long latSin = FixedMath.sine;
            FixedMath.sinCos(declination);
            long declinationCos = FixedMath.cosine;
            long declinationSin = FixedMath.sine;

            /* Cosine of the hour angle at the crossing */
            long cosHourAngle = FixedMath.divide(FixedMath.sin(altitude) - FixedMath.multiply(latSin, declinationSin),
                    FixedMath.multiply(latCos, declinationCos));

            /* The altitude is never reached */
            if (cosHourAngle >= 4294967296L) {
                // On a miss the method returns 0 and leaves riseTime and setTime untouched.
                if (direction < 0L) setMissing = true;
                else riseMissing = true;
                alwaysAbove = false;
                return 0L;
            }

            /* The sun stays above the altitude */
            if (cosHourAngle <= -4294967296L) {
                if (direction < 0L) setMissing = true;
                else riseMissing = true;
                alwaysAbove = true;
                return 0L;
            }

            eventAngle -= correction + longitude + FixedMath.acos(cosHourAngle) * direction;
            // The second pass re-evaluates the sun's position at the first estimate of the event
            // time.
            centuries = FixedMath.multiply(day + FixedMath.divide(eventAngle, 26986075409L), 117589L); /* Angle / 2 pi */
        }

        /* Radians to degrees, then degrees to hours */
        long hours = FixedMath.multiply(eventAngle, 246083499207L) / 15L;

        /* Save event, and return it */
        if (direction < 0L) {
            setMissing = false;
            setTime = hours;
        } else {
            riseMissing = false;
            riseTime = hours;
        }
        // For example, an eventAngle of pi gives 180 degrees, which is 12.0 hours before the time
        // zone is added.
        return hours;
    }
}
