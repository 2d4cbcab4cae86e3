/*
 * Checks that the Room databases built by AppModule and the helpers DBEpimHelper, DBNotesHelper
 * and DBPassHelper see each other's rows in the same files. The helpers are created and write a
 * tag before Room opens anything. Room then reads that tag and writes a tag, a tree and a group,
 * which the helpers look up again, the last two through their global ids.
 */
package com.priralor.android.essentialpim.dataBaseRoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag;
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree;
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.di.modules.AppModule;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.passwords.database.DBPassHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * The Room databases that AppModule gives the main activities open the files that the Cupboard
 * helpers made, and each side reads what the other wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAndCupboardTest {

    @Before
    public void forgetSingletons() throws Exception {
        AppSingletons.forget();
    }

    /**
     * Runs a suspending DAO call to completion on the test thread with runBlocking and returns its
     * result. The lambda hands its Continuation to the DAO as the last argument, which lets Java
     * call Room's suspend functions.
     */
    private static <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    @Test
    public void roomOpensTheHelpersFilesAndBothSeeTheSameRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The helpers are obtained and a tag is written before AppModule builds the Room
        // databases, so Room opens files the helpers already made.
        DBEpimHelper epimHelper = DBEpimHelper.getInstance(context);
        DBNotesHelper notesHelper = DBNotesHelper.getInstance(context);
        DBPassHelper passHelper = DBPassHelper.getInstance(context);
        // The second argument, 88, is what Room must return as the global id of "home".
        epimHelper.getTagRepository().put(new com.priralor.android.essentialpim.models.Tag(null, 88L, "home", 0L));

        AppModule module = new AppModule();
        EpimDB epimDB = module.roomEpimDB(context);
        NotesDB notesDB = module.roomNotesDB(context);
        PassDB passDB = module.roomPassDB(context);

        Tag home = await((scope, c) -> epimDB.tagDao().getByTagName("home", c));
        assertEquals(Long.valueOf(88L), home.getGlobalId());
        // The last constructor argument, 77, is the global id that the helper's repository must
        // report for "work".
        await((scope, c) -> epimDB.tagDao().insert(new Tag(null, 5L, "work", 77L), c));
        // The tree carries global id 300 and the group global id 400, and the helpers find them
        // later by these values.
        await((scope, c) -> notesDB.treeDao().insert(new Tree(null, null, 0L, 5L, "Recipes", 300L), c));
        await((scope, c) -> passDB.groupDao().insert(new Group(null, false, 0L, 5L, "Banks", 0, 400L), c));

        assertEquals(77L, epimHelper.getTagRepository().getFirst(new TagByValue("work")).getGlobalId());
        // resolveGlobalId turns global id 300 into the helper's own row id for the Tree model, and
        // get loads that row.
        assertEquals("Recipes", notesHelper.getTreeRepository().get(notesHelper.resolveGlobalId(300L,
                com.priralor.android.notes.models.Tree.class, notesHelper.getWritableDatabase())).getTitle());
        // For the group, only the fact that the helper finds a row for global id 400 is checked.
        assertNotNull(passHelper.getGroupRepository().get(passHelper.resolveGlobalId(400L,
                com.priralor.android.passwords.models.Group.class, passHelper.getWritableDatabase())));
    }
}
