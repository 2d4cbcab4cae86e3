/*
 * Copies every non-deleted local contact into the given device account in a background task, then
 * records the resulting raw contact id against each local row. tryUpdateData starts a task only
 * when none is running or the last one has finished, and it passes the application context. The
 * constructor binds the account to the repository before execution begins. The listener and
 * current task are static, so setProcessListener can reattach callbacks to an export that is
 * already running. The listener hears onStart before the work and onStop after it.
 */
package com.priralor.android.contacts.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.specifications.ContactDeleted;

public class ContactAccountExportTask extends AsyncTask<Account, Void, Void> {

    private static ProcessListener processListener;
    private static ContactAccountExportTask currentTask;

    private ContentResolver contentResolver = null;
    private DBContactsHelper dbHelper;
    private EPIMAccountRepository accountRepository;
    private ContentResolver backupResolver;
    private Context context;


    public ContactAccountExportTask(@NonNull Context context, ProcessListener processListener,
                                    @NonNull Account account) {
        this.contentResolver = context.getContentResolver();
        dbHelper = DBContactsHelper.getInstance(context);
        accountRepository = dbHelper.getEPIMAccountRepository();
        // The account is fixed on the repository here, before execute runs, and doInBackground
        // copies contacts into the account set at this point.
        accountRepository.setAccount(account);
        backupResolver = context.getContentResolver();
        ContactAccountExportTask.processListener = processListener;
        this.context = context;
    }

    public static AsyncTask.Status getAsyncStatus() {
        return currentTask != null ? currentTask.getStatus() : null;
    }

    public static void setProcessListener(ProcessListener listener) {
        ContactAccountExportTask.processListener = listener;
    }

    public static void tryUpdateData(@NonNull Context context, ContactAccountExportTask.ProcessListener listener,
                                     @NonNull Account account) {

        if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
            currentTask = new ContactAccountExportTask(context.getApplicationContext(), listener, account);
            currentTask.execute(account);
        }
    }

    @Override
    protected Void doInBackground(Account... accounts) {

        // Contacts are read in pages of 100 ordered by _id; for example, 250 contacts give
        // ceil(2.5) = 3 pages at offsets 0, 100 and 200, while 0 contacts give no pages.
        final int SQL_LIMIT = 100;
        int count = accountRepository.getContactRepository().getItemCount(new ContactDeleted(false));
        int steps = (int) Math.ceil(count / (double) SQL_LIMIT);

        for (int i = 0; i < steps; i++) {
            for (ContactContainer c : accountRepository.get(i * SQL_LIMIT, SQL_LIMIT, "_id", new ContactDeleted(false))) {
                // A failure on one contact is only printed, so the loop continues with the next
                // contact and the failed row is not updated.
                try {
                    accountRepository.createContactWithData(c);
                    // Writes the contact's raw_contact_id back to the local row with the same _id,
                    // after its copy in the account has been created.
                    ContentValues values = new ContentValues(2);
                    values.put("_id", c.getId());
                    values.put("raw_contact_id", c.contact.getRawContactId());
                    accountRepository.update(values);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (processListener != null) {
            processListener.onStop();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (processListener != null) {
            processListener.onStart();
        }
    }

    public interface ProcessListener {
        void onStart();

        void onStop();
    }
}
