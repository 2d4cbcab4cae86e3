package com.priralor.android.essentialpim;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.todo.database.DBTasksHelper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric gives each test a new application and files but keeps the app's static fields: the
 * database helpers and password managers would go on with an earlier test's context and files,
 * the attachment import task with an earlier screen, JobIntentService's enqueuers with its job scheduler, and FileProvider with its files folder.
 * Tests call forget() first, so each opens its own.
 */
public final class AppSingletons {
    private AppSingletons() {
    }

    public static void forget() throws Exception {
        // The database helpers keep their instance, database and repositories in statics; the
        // Cupboard registry of model classes stays.
        Class<?>[] helpers = {DBEpimHelper.class, DBCalendarHelper.class, DBTasksHelper.class, DBNotesHelper.class,
                DBContactsHelper.class, DBPassHelper.class};
        for (Class<?> helper : helpers) {
            for (Field field : helper.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && !field.getType().isArray() && !field.getType().getSimpleName().equals("Cupboard")) {
                    clear(helper, field.getName());
                }
            }
        }
        clear(EPIMPasswordManager.class, "instance");
        clear(MasterPasswordManager.class, "instance");
        MasterPasswordManager.reset(); // the unlocked master password
        // A screen makes the attachment import task on opening; it keeps that screen's context.
        clear(ImportAttachmentAsyncTask.class, "instance");
        // JobIntentService keeps each service's enqueuer, and with it an earlier test's scheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // FileProvider keeps the roots it resolved for an authority, in an earlier test's folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
