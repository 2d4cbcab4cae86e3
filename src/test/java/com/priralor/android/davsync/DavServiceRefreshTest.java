package com.priralor.android.davsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.priralor.android.calendar.CalendarViewModel;
import com.priralor.android.todo.TodoViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calendar and to-do screens run their attachment sync when their view model reports the end
 * of a DavService refresh: each model asks the service for its own module and hears only its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DavServiceRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the service reports the refresh done (or 5 s pass). */
    private static void waitForEnd(androidx.lifecycle.MutableLiveData<Boolean> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!Boolean.FALSE.equals(value.getValue()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The next startService request (binding requests are recorded too, without an action). */
    private Intent nextRequest() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getAction() == null);
        return intent;
    }

    @Test
    public void aRefreshRequestEndsWithRefreshingFalseForItsOwnModuleOnly() throws Exception {
        DavService service = Robolectric.setupService(DavService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DavService.class), service.onBind(null));

        TodoViewModel tasks = new TodoViewModel(app);
        tasks.initialize(3);
        CalendarViewModel calendar = new CalendarViewModel(app);
        calendar.initialize(1);
        idle();

        tasks.refresh();
        Intent request = nextRequest();
        assertEquals(DavService.class.getName(), request.getComponent().getClassName());
        assertEquals("refreshCollections", request.getAction());
        assertEquals(3, request.getIntExtra("davServiceID", -1));

        service.onStartCommand(request, 0, 1);
        waitForEnd(tasks.isRefreshing());
        assertFalse(tasks.isRefreshing().getValue());
        assertNull(calendar.isRefreshing().getValue());

        calendar.refresh();
        service.onStartCommand(nextRequest(), 0, 2);
        waitForEnd(calendar.isRefreshing());
        assertFalse(calendar.isRefreshing().getValue());
    }
}
