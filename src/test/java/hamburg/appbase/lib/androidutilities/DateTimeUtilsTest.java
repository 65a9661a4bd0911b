/*
 * Checks how the duration and year-span helpers round and count at their edges.
 */
package hamburg.appbase.lib.androidutilities;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void aFullHourOrMinuteTakesTheLongerForm() {
        // 3600 seconds is a full hour, so the hours field appears; 60 seconds stays in minutes and
        // seconds.
        assertEquals("01:00:00", DateTimeUtils.formatDuration(3600));
        assertEquals("01:00", DateTimeUtils.formatDuration(60));
    }

    @Test
    public void aLeapDayDoesNotShiftTheAnniversary() {
        // The span is 365 days, so counting in 365.25-day years would give 0; counting by the
        // calendar anniversary gives 1.
        assertEquals(1, DateTimeUtils.yearsBetween(new GregorianCalendar(2024, Calendar.MARCH, 10),
                new GregorianCalendar(2025, Calendar.MARCH, 10)));
    }

    @Test
    public void theOrderOfTheDatesDoesNotMatter() {
        Calendar earlier = new GregorianCalendar(2000, Calendar.MARCH, 9), later = new GregorianCalendar(2020, Calendar.MARCH, 10);
        assertEquals(20, DateTimeUtils.yearsBetween(later, earlier));
        assertEquals(0, DateTimeUtils.yearsBetween(later, new GregorianCalendar(2020, Calendar.JANUARY, 1)));
    }
}
