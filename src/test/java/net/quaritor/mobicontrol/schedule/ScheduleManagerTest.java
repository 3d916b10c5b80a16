/*
 * Drives ScheduleManager against Robolectric's AlarmManager with a clock that reads the field now,
 * a direct executor, and a listener that logs "run" and "removed" into events. The tests then
 * check the alarm times set, cancellation, an empty schedule, and how IntervalSchedule parses and
 * steps its times.
 */
package net.quaritor.mobicontrol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final List<String> events = new ArrayList<>();
    /**
     * Starts before the 1,000,000 ms start of the first test's schedule.
     */
    private long now = 900_000L;
    private final ScheduleManager manager = new ScheduleManager(context, alarmManager, new Clock() {
        @Override
        public long currentTimeMillis() {
            return now;
        }
    }, MoreExecutors.directExecutor(), new Logger());
    private final ScheduleListener listener = new ScheduleListener() {
        @Override
        public void onSchedule() {
            events.add("run");
        }

        @Override
        public void onRemove() {
            events.add("removed");
        }
    };

    @Test
    public void alarmRunsTheListenerAndSetsTheNextAlarmUntilCancelled() {
        // Read as in the parse test: start 1000 s and end 2000 s in milliseconds and a period of 1
        // minute, so 1,000,000, 2,000,000 and 60,000 ms.
        final Schedule schedule = IntervalSchedule.parse("job", "1000,2000,1");
        manager.schedule(schedule, listener);
        final ShadowAlarmManager alarms = shadowOf(alarmManager);
        assertEquals(1_000_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());

        // Time moves to the alarm's own moment before it fires, so the next alarm is 1,000,000
        // plus one 60,000 ms period.
        now = 1_000_000L;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm reaches the listener only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1_060_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        manager.cancel("job");
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(manager.isScheduled("job"));
        // Cancel reported the removal once, after the single run.
        assertEquals(List.of("run", "removed"), events);
    }

    @Test
    public void emptyScheduleRegistersAndNeverSetsAnAlarm() {
        manager.schedule(new EmptySchedule("empty"), listener);
        assertTrue(manager.isScheduled("empty"));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void parseReadsStartEndPeriodAndRejectsOtherForms() {
        final IntervalSchedule schedule = (IntervalSchedule) IntervalSchedule.parse("id", "10,20,2");
        assertEquals(10_000L, schedule.getStartTime());
        assertEquals(20_000L, schedule.getEndTime());
        assertEquals(120_000L, schedule.getPeriod());
        assertNull(IntervalSchedule.parse("id", "10,20"));
        assertFalse(schedule.hasNextOccurrence(20_000L - 120_000L));
        // Before the start, the next time is the start.
        assertEquals(10_000L, schedule.computeNextTime(0));
        // From the start it is one period later, 130,000 ms, even though that is past the 20,000
        // ms end.
        assertEquals(130_000L, schedule.computeNextTime(10_000L));
    }
}
