/*
 * Lists import candidates: files whose names start with a prefix from the fragment arguments,
 * gathered from the app's external files folder (or, before Android Q, the app's external storage
 * folder), its EPIMBackup subfolder and, before Q, the app's external files folder as a third
 * source. The files are merged, sorted by name and shown in a list. Tapping a file asks for
 * confirmation, while the context menu offers deletion or direct import. Both import routes pass
 * the file path to the host activity's ResultListener. onCreate must read the prefix before
 * onActivityCreated first builds the list.
 */
package com.priralor.android.essentialpim.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImportFragment extends ListFragment
{

    /**
     * Compares names only, ignoring case, so "b.epim" sorts after "A.epim"; names equal except for
     * case compare as 0 and keep their gathered order because Collections.sort is stable.
     */
    private static Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };

    /**
     * The host activity, cast in onActivityCreated after the first list load; it stays null until
     * then, so imports can only start once it is set.
     */
    private ResultListener resultListener;
    /**
     * Must be non-null before reloadFileList runs, since String.startsWith throws on a null
     * argument.
     */
    private String filePrefix;

    /**
     * Android recreates fragments through this no-arg constructor; the prefix survives recreation
     * only through the arguments set in newInstance.
     */
    public ImportFragment() { }

    private void notifyImport(final String fileName) {
        resultListener.importPressed(fileName);
    }

    /**
     * Tests the bare file name, not the path, and is case-sensitive, unlike the sort order.
     */
    private boolean matchesPrefix(File f) {
        return f.getName().startsWith(filePrefix);
    }

    private void confirmImport(final String fileName) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        // The message shows the full path, because callers pass File.getPath().
        dlg.setMessage(String.format(getString(R.string.prompt_confirm_restore), fileName));
        dlg.setPositiveButton(getString(R.string.prompt_import), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface in, int c) {
                notifyImport(fileName);
            }
        });
        // A null listener just dismisses the dialog without notifying the host.
        dlg.setNegativeButton(getString(R.string.cancel), null);
        dlg.create().show();
    }

    /**
     * Rebuilds the adapter from scratch on each call, so deleted or newly added files appear only
     * after another reload.
     */
    private void reloadFileList() {
        ArrayList<File> fileList = new ArrayList<>();

        File fileDirectoryPath;
        File[] files;
        // From Android Q on, the app-specific external folder is the first source, so the third
        // source below is skipped to avoid listing it twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileDirectoryPath = getActivity().getExternalFilesDir(null);
            files = fileDirectoryPath.listFiles();
        } else {
            fileDirectoryPath = EPIMApplication.getExternalStorageDirectory(getActivity());
            files = fileDirectoryPath.listFiles();
        }
        // File.listFiles returns null when the folder is missing or unreadable, so each source is
        // skipped in that case.
        if (files != null)
        {
            for (File f: files) {
                File file =new File(f.toURI());
                if ((!file.isDirectory()) && matchesPrefix(f))
                    fileList.add(file);
            }
        }
        File fileBackupPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileBackupPath = new File(getActivity().getExternalFilesDir(null), "EPIMBackup");
        } else {
            fileBackupPath = new File(EPIMApplication.getExternalStorageDirectory(getActivity()), "EPIMBackup");
        }

        File[] filesBackup = fileBackupPath.listFiles();
        if (filesBackup != null)
        {
            for (File f: filesBackup) {
                File file = new File(f.toURI());
                if ((!file.isDirectory()) && matchesPrefix(f))
                    fileList.add(file);
            }
        }

        // Before Q only; getAppFilesExtDir creates the folder first, so a missing folder yields an
        // empty array rather than null.
        File[] appspecific = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? null : getAppFilesExtDir().listFiles();
        if (appspecific != null) {
            for (File f: appspecific) {
                File file = new File(f.toURI());
                if (!file.isDirectory() && matchesPrefix(f)) {
                    fileList.add(file);
                }
            }
        }

        // Sorting happens after all sources are merged, so backup files and top-level files are
        // interleaved by name.
        Collections.sort(fileList, fileNameComparator);

        // ArrayAdapter renders each File through toString, which gives its path, in the R.id.title
        // view.
        ArrayAdapter<File> adapter = new ArrayAdapter<File>(getActivity(), R.layout.item_import, R.id.title, fileList.toArray(new File[fileList.size()]));
        setListAdapter(adapter);
    }

    /**
     * Call this instead of the constructor so onCreate finds the prefix under filePrefixKey.
     */
    public static ImportFragment newInstance(String filePrefix) {
        ImportFragment fragment = new ImportFragment();
        Bundle args = new Bundle();
        args.putString(filePrefixKey, filePrefix);
        fragment.setArguments(args);
        return fragment;
    }

    public File getAppFilesExtDir() {
        File appFilesExtDir = getActivity().getExternalFilesDir(null);
        // The mkdirs result is ignored; listFiles on the returned folder still returns null if it
        // could not be created.
        appFilesExtDir.mkdirs();
        return  appFilesExtDir;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());
        reloadFileList();
        // Throws ClassCastException if the host activity does not implement ResultListener.
        resultListener = (ResultListener) getActivity();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu info position indexes the current adapter, which matches the sorted array built
        // in reloadFileList.
        final String fileName = ((ArrayAdapter<File>) getListAdapter()).getItem(mi.position).getPath();
        if (item.getItemId() == R.id.delete) {
            android.app.AlertDialog dlg = new DeleteDialog(getActivity(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface in, int c) {
                    File file = new File(fileName);
                    // The list is reloaded only when the file still existed; the delete result is
                    // not checked, so a failed delete leaves the file listed.
                    if (file.exists()) {
                        file.delete();
                        reloadFileList();
                    }
                }
            });
            dlg.setMessage(String.format(getString(R.string.prompt_confirm_delete_backup), fileName));
            dlg.show();
            return true;
        } else if (item.getItemId() == R.id.importItem) {
            notifyImport(fileName);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from newInstance; without arguments getArguments returns null
        // and this line throws.
        filePrefix = getArguments().getString(filePrefixKey);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.restore_file_context, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String fileName = ((ArrayAdapter<File>) l.getAdapter()).getItem(position).getPath();
        confirmImport(fileName);
    }

    /**
     * The shared key that newInstance writes and onCreate reads.
     */
    private static final String filePrefixKey = "filePrefix";

    public interface ResultListener {
        void importPressed(String fileName);
    }

}
