/*
 * A login dialog fragment for a cloud WebDAV account. It collects a username and password, then
 * checks them on a background thread by uploading an empty test file under the user's files folder
 * and deleting it afterwards. Success is reported to a LoginDialogListener, which is the parent
 * fragment when it implements the interface and otherwise the host. That listener is bound on
 * attach and cleared on detach. Results come back to the main thread through a Handler, with what
 * 0 meaning success and -1 meaning any failure. On failure the dialog stays up with an error line.
 */
package com.priralor.android.essentialpim.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.bitfire.dav4jvm.DavResource;

import com.priralor.android.davsync.Credentials;
import com.priralor.android.davsync.HttpClient;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class LoginEPIMCloudDialog extends DialogFragment {
    LoginDialogListener loginListener;
    EditText usernameEdit;
    EditText passwordEdit;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * The username and "/test.chk" are appended to this base. For example, "user1" gives
     * ".../files/user1/test.chk".
     */
    private final String baseUrl = "https://cloud.example/remote.php/dav/files/";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting runs the focus request after the current layout pass, when the field can take
        // focus and the keyboard can attach to it.
        usernameEdit.post(new Runnable() {
            @Override
            public void run() {
                if (usernameEdit.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(usernameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment is checked before the host. When neither implements the interface,
        // attaching throws.
        if (getParentFragment() instanceof LoginDialogListener) {
            loginListener = (LoginDialogListener)getParentFragment();
        } else if(activity instanceof LoginDialogListener) {
            loginListener = (LoginDialogListener)activity;
        } else {
            throw new RuntimeException(getParentFragment().getClass().getSimpleName() + " must implement LoginDialogListener");
        }
    }

    /**
     * Resolves the listener the same way as the Activity overload, so either attach path binds it.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof LoginDialogListener) {
            loginListener = (LoginDialogListener)getParentFragment();
        } else if(context instanceof LoginDialogListener) {
            loginListener = (LoginDialogListener)context;
        } else {
            throw new RuntimeException(getParentFragment().getClass().getSimpleName() + " must implement LoginDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_epim_cloud, null);

        usernameEdit = view.findViewById(R.id.username_edit);
        passwordEdit = view.findViewById(R.id.password);
        errorText = view.findViewById(R.id.error_text);
        progressBar = view.findViewById(R.id.progress);

        // The Builder's built-in positive handler would close the dialog on every click. The
        // onResume handler replaces it, so a failed check leaves the dialog open.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.EPIMCloudLoginDialog)
                .setView(view)
                .setTitle(R.string.epim_cloud)
                .setCancelable(false)
                .setNeutralButton(R.string.register_cloud, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (loginListener != null) {
                            // Reports cancel first, then opens the registration URL in a viewer,
                            // and the dialog closes as a normal button click.
                            loginListener.onCancel();
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.registerCloudUrl))));
                    }
                })
                .setPositiveButton(R.string.ok, null) // customize in onResume
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (loginListener != null) {
                            loginListener.onCancel();
                        }
                    }
                })
                .create();


        // Both the dialog and the fragment are made non-cancelable, so neither outside taps nor
        // Back close it.
        alertDialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return alertDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a result arriving after detach cannot reach a host that is gone. The handler
        // also checks isAdded.
        loginListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every resume, so the handler is reattached each time. The dialog
        // already exists because onCreateDialog runs earlier.
        AlertDialog alertDialog = (AlertDialog) getDialog();

        Button positiveButton = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The online check comes first. When offline, only a toast is shown and no field
                // is checked.
                if (!EPIMApplication.isDeviceOnline(getActivity())) {
                    Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);

                if (TextUtils.isEmpty(usernameEdit.getText())) {
                    Toast.makeText(getActivity(), R.string.login_dialog_username_warning, Toast.LENGTH_SHORT).show();
                    usernameEdit.requestFocusFromTouch();
                } else if (TextUtils.isEmpty(passwordEdit.getText())) {
                    Toast.makeText(getActivity(), R.string.login_dialog_password_warning, Toast.LENGTH_SHORT).show();
                    passwordEdit.requestFocusFromTouch();
                } else {
                    // Bound to the main looper, so handleMessage can touch views even though the
                    // worker thread sends the message.
                    final Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            // A dialog detached meanwhile (the screen turned) drops the result:
                            // the new one stays up for another try.
                            if (!isAdded()) {
                                return;
                            }
                            // Failure hides the progress bar and shows the error line, leaving the
                            // fields as typed for another try.
                            if (msg.what==-1) {
                                progressBar.setVisibility(View.GONE);
                                errorText.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), R.string.test_connection_error, Toast.LENGTH_SHORT).show();
                            } else {
                                if (loginListener != null) {
                                    // Reads the fields again at result time and passes them on as
                                    // strings.
                                    loginListener.onLoginSet(usernameEdit.getText().toString(),
                                            passwordEdit.getText().toString());
                                }
                                // Allows state loss because the result can arrive after the host
                                // has saved its state.
                                dismissAllowingStateLoss();
                            }
                        }
                    };
                    // The network check runs off the main thread, where Android forbids network
                    // calls.
                    new Thread(() -> testConnection(handler)).start();
                }
            }

            // Runs in order: build credentials, parse the URL, build the client, then PUT an empty
            // file. A successful PUT tries a delete and reports 0. Each failure path shown reports
            // -1.
            private void testConnection(Handler handler) {
                Credentials loginCredentials;
                try {
                    loginCredentials = new Credentials(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                } catch (Exception e) {
                    // Any exception while building credentials counts as a failed login.
                    handler.sendEmptyMessage(-1);
                    return;
                }

                HttpUrl davBaseHttpUrl = HttpUrl.parse(baseUrl + usernameEdit.getText().toString() + "/test.chk");
                // HttpUrl.parse returns null for a string it cannot parse, which is treated as a
                // failed login.
                if (davBaseHttpUrl == null) {
                    handler.sendEmptyMessage(-1);
                    return;
                }

                HttpClient httpClient = new HttpClient.Builder(getActivity(), loginCredentials).build();

                DavResource davResource = new DavResource(httpClient.getOkHttpClient(), davBaseHttpUrl);
                try {
                    // Uploads an empty body. The callback sees the server's response, and a
                    // non-2xx status reports -1.
                    davResource.put(RequestBody.create("".getBytes()), null, false, response -> {
                        if (response.isSuccessful()) {
                            try {
                                // The delete's outcome is ignored. A delete that throws is only
                                // logged, and success is still reported because the upload already
                                // went through.
                                davResource.delete(null, responsed -> null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                        return null;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    public interface LoginDialogListener {
        void onLoginSet(String username, String password);
        void onCancel();
    }
}
