/*
 * Shows a clock-in or clock-out dialog for the logged-in user, records the chosen action, and
 * lists and prints that user's attendance history. The constructor loads the user, an Employee for
 * the user's id and its last action into shared fields, and the dialog builders read those fields
 * to pick the status label and buttons. Where PrefManager.isClient is true, askUser first runs a
 * background task that asks the control station for the last action and replaces employee and
 * info. That task then opens a dialog whose buttons send the clock action through DishManager in
 * further background tasks. viewHistory fills the print buffer that onClickPrint sends to the
 * receipt printer.
 */
package com.peldetia.android.cafe.clockInOut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UI {

    /**
     * Tag for the DishManager.eventError reports sent from the background tasks.
     */
    final static String TAG = "CLOCK_IN_OUT";
    Activity activity;
    DishManager manager;
    User user;
    /**
     * Last recorded action of the user; null means no history and reads as ACTION.UNDEFINED. It is
     * set by the constructor and replaced only by OnClientDeviceGetUerInfo.
     */
    Employee.Info info;
    Employee employee;
    /**
     * Receipt text built by viewHistory and printed by onClickPrint. It stays null until
     * viewHistory has run.
     */
    StringBuilder print = null;
    /**
     * formatTime gives a 12-hour time such as 02:05 PM, formatDate gives day, short month and
     * year, and formatDateTime adds seconds with day and month after a bar.
     */
    SimpleDateFormat formatTime, formatDate, formatDateTime;

    /**
     * Needs a logged-in user, because getUserID is called at once on the result of getLogin.
     */
    public UI(Activity act, DishManager dishManager) {
        super();
        this.manager = dishManager;
        this.activity = act;
        formatTime = new SimpleDateFormat("hh:mm aaa");
        formatDate = new SimpleDateFormat("dd MMM yyyy");
        formatDateTime = new SimpleDateFormat("hh:mm:ss aaa | dd MMM");
        user = manager.getLogin();
        employee = new Employee(activity, user.getUserID(true));
        info = employee.getLastActionInfo();
    }

    /**
     * Gives two lines, the time above the date, for example "02:05 PM" followed by the day, month
     * and year.
     */
    private String getTimePrint(long stamp) {
        Date dateStamp = new Date(stamp);
        return formatTime.format(dateStamp) + "\n" + formatDate.format(dateStamp);
    }

    private User getUser() {
        return user;
    }

    private int getUserLastAction() {

        if (info == null) {
            return Employee.ACTION.UNDEFINED;
        }
        return info.getLastAction();

    }

    /**
     * Returns 0 when there is no history. The dialogs print the time only for CLOCK_IN or
     * CLOCK_OUT, which need a non-null info, so this 0 is never shown.
     */
    private long getUserLastActionTime() {
        if (info == null) {
            return 0;
        }
        return info.getTimeStamp();
    }

    /**
     * Records the action locally through Employee. It is called only from the askUser dialog,
     * which then logs the user out.
     */
    private void clockIn() {
        employee.clockIn(getUser());
    }

    private void clockOut() {
        employee.clockOut(getUser());
    }

    /**
     * Ask the user and confirm the action and make changes if
     * confirm
     */
    public void askUser(final Context context) {
        // Client devices take the remote path, which loads the state from the control station
        // before any dialog appears, and they skip the local checks below.
        if (PrefManager.isClient()) {
            onClientDeviceClickClockin(context);
            return;
        }

        final User u;
        u = getUser();

        // With no logged-in user, or with an empty user name, no dialog is shown and nothing is
        // reported.
        if (u == null)
            return;

        if (TextUtils.isEmpty(u.getUserName())) {
            // nothing to show if user name is empty
            return;
        }

        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_clock_in_out, null);

        TextView actionTxt = (TextView) view.findViewById(R.id.textViewAction);

        TextView timeTxt = (TextView) view.findViewById(R.id.textViewTime);

        // An action value other than these three leaves the layout's own text and colour
        // untouched.
        switch (getUserLastAction()) {
            case Employee.ACTION.CLOCK_IN:
                actionTxt.setText(R.string.msg_clock_last_action_in);
                actionTxt.setBackgroundResource(R.color.green_v2);
                timeTxt.setText(getTimePrint(getUserLastActionTime()));
                break;
            case Employee.ACTION.CLOCK_OUT:
                actionTxt.setText(R.string.msg_clock_last_action_out);
                actionTxt.setBackgroundResource(R.color.blue_v2);
                timeTxt.setText(getTimePrint(getUserLastActionTime()));
                break;
            case Employee.ACTION.UNDEFINED:
                actionTxt.setText(R.string.msg_clock_last_action_unknwn);
                actionTxt.setBackgroundResource(R.color.red_v2);
                timeTxt.setText("--");
                break;
        }

        alert.setView(view);
        // Any state other than CLOCK_IN, including UNDEFINED, offers clock-in; only a current
        // CLOCK_IN offers clock-out.
        if (getUserLastAction() != Employee.ACTION.CLOCK_IN) // not clock in
            alert.setPositiveButton(R.string.button_clock_in, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // The user is logged out right after either action. Nothing in this class
                    // reloads info afterwards, so it keeps the value loaded at construction.
                    clockIn();
                    manager.logout();
                }
            });
        else // clocked in already
            alert.setPositiveButton(R.string.button_clock_out, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    clockOut();
                    manager.logout();
                }
            });

        // The history button appears only when a last action exists.
        if (getUserLastAction() != Employee.ACTION.UNDEFINED) { // has history
            alert.setNeutralButton(R.string.button_history, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    viewHistory();
                }

            });
        }


        // A button listener that does nothing still closes the dialog, which gives the cancel
        // behaviour.
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Canceled.
            }
        });

        Dialog dialog = alert.create();
        dialog.setTitle(u.getUserName());
        dialog.show();
    }

    private void onClientDeviceClickClockin(Context context) {
        /**
         * get user from control station, then show clock IN/OUT.
         */
        OnClientDeviceGetUerInfo task = new OnClientDeviceGetUerInfo(context);
        // The task runs off the UI thread and opens the dialog from onPostExecute once the control
        // station has answered.
        task.execute();
    }

    /**
     * Called only from OnClientDeviceGetUerInfo.onPostExecute, so info and employee already hold
     * the state fetched for pUser.
     */
    private void openClockInOutDialogClientDevice(User pUser, Context context) {
        final User u;
        u = pUser;

        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_clock_in_out, null);

        TextView actionTxt = (TextView) view.findViewById(R.id.textViewAction);

        TextView timeTxt = (TextView) view.findViewById(R.id.textViewTime);

        switch (getUserLastAction()) {
            case Employee.ACTION.CLOCK_IN:
                actionTxt.setText(R.string.msg_clock_last_action_in);
                actionTxt.setBackgroundResource(R.color.green_v2);
                try {
                    timeTxt.setText(getTimePrint(getUserLastActionTime()));
                } catch (NumberFormatException ex) {
                    ex.getMessage();
                }
                break;
            case Employee.ACTION.CLOCK_OUT:
                actionTxt.setText(R.string.msg_clock_last_action_out);
                actionTxt.setBackgroundResource(R.color.blue_v2);
                try {
                    timeTxt.setText(getTimePrint(getUserLastActionTime()));
                } catch (NumberFormatException ex) {
                    ex.getMessage();
                }
                break;
            case Employee.ACTION.UNDEFINED:
                actionTxt.setText(R.string.msg_clock_last_action_unknwn);
                actionTxt.setBackgroundResource(R.color.red_v2);
                timeTxt.setText("--");
                break;
        }

        alert.setView(view);
        if (getUserLastAction() != Employee.ACTION.CLOCK_IN) // not clock in
            alert.setPositiveButton(R.string.button_clock_in, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // The clock-in goes to the control station in a background task. On success
                    // the user stays logged in.
                    UserClockIn clokIn = new UserClockIn(context, u);
                    clokIn.execute();
                }
            });
        else // clocked in already
            alert.setPositiveButton(R.string.button_clock_out, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Unlike clock-in, a successful clock-out also logs the user out, inside
                    // UserClockOut.onPostExecute.
                    UserClockOut clockOut = new UserClockOut(context, u);
                    clockOut.execute();
                }
            });

        // This dialog is reached only when isClient was true in askUser, so the history button
        // appears only if that preference has changed since then.
        if (!PrefManager.isClient() && getUserLastAction() != Employee.ACTION.UNDEFINED) { // has history
            alert.setNeutralButton(R.string.button_history, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    viewHistory();
                }
            });
        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = alert.create();
        dialog.setTitle(u.getUserName());
        dialog.show();
    }

    /**
     * Lists the stored history in a dialog and, in the same loop, builds the receipt text in
     * print. That text is a header with the employee id, the current time and a rule line,
     * followed by one line per entry.
     */
    private void viewHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.button_history);
        Date date;

        List<Employee.Info> list = employee.getHistory();
        final String[] stringItem = new String[list.size()];
        print = new StringBuilder();
        print.append("\nEmployee ID: " + employee.getUserId() + "\n");
        print.append(formatDateTime.format(new Date(System.currentTimeMillis())) + "\n");
        print.append("============================\n");
        int count = 0;
        for (Employee.Info detail : list) {
            date = new Date(detail.getTimeStamp());
            String str;
            // Any action other than CLOCK_IN is labelled Out. For example, a clock-in at 9:15
            // gives "[ In  ] 09:15:00 AM | " followed by the day and month.
            if (detail.getLastAction() == Employee.ACTION.CLOCK_IN) // clock in
                str = "[ In  ] " + formatDateTime.format(date);
            else
                str = "[ Out ] " + formatDateTime.format(date);

            print.append(str + "\n");
            stringItem[count++] = str;
        }

        builder.setItems(stringItem, null);

        builder.setNeutralButton(R.string.button_back, null);

        builder.setPositiveButton(R.string.button_print, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Prints the text this method has just built, so print is filled on this path.
                onClickPrint(null); // print
            }

        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sends the current print text to the receipt printer taken from PrefManager; the view
     * argument is not read. Success shows a toast and failure does nothing.
     */
    public void onClickPrint(View view) {
        PrinterSetting ps = PrefManager.getReceiptPrinter(activity);
        AsyncTaskPrinter2 asyncTask = new AsyncTaskPrinter2(activity, activity, new OnCompleteListener() {
            public void notifySuccess() {
                AlertUtils.showToast(activity, activity.getString(R.string.msg_emplyee_enquiry_printed_via_printer, "Receipt Printer"));
            }

            @Override
            public void notifyFailure() {
            }
        }, false, print.toString(), ps);
        asyncTask.autoPrint(activity.getString(R.string.msg_printer_for_has_not_been_setup, "Receipt Printer"));
    }

    void export(long startTime, long endTime, int onShift) {
        SimpleDateFormat dateFormatCSV = new SimpleDateFormat("YYYYMMDDHHMMSS");
        SimpleDateFormat dateFormatPrint = new SimpleDateFormat("YYYY-MM-DD HH:MM");
    }

    /**
     * Sends a clock-in for the given user to the control station. doInBackground returns null on
     * success or an error message, and onPostExecute turns that into a toast or an error dialog.
     */
    private class UserClockIn extends AsyncTask<Void, Void, String> {
        Context context;
        User user;
        ProgressDialog progressDialog;

        public UserClockIn(Context context, User user) {
            this.context = context;
            this.user = user;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A false result and a JSON error both produce a message, so onPostExecute treats
                // any non-empty string as failure.
                if (manager.getControlDeviceClockIn(user)) {
                    return null;
                } else {
                    return "Clock IN has failed!";
                }
            } catch (JSONException e) {
                DishManager.eventError(TAG, "Clock IN has encountered JSONException:" + e.getMessage());
                return "Clock IN has encountered JSONException:" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
            if (TextUtils.isEmpty(msg)) {
                /**
                 * Success
                 */
                AlertUtils.showToast(context, "Clock IN Success!");
            } else {
                /**
                 * Show error
                 */
                AlertUtils.showDialogMsg(activity, R.string.title_error_clock_in_out, msg);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background call. The spinner cannot be cancelled,
            // so it stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.dialog_clock_in));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Follows the same flow as UserClockIn for clock-out, except that success also logs the user
     * out.
     */
    private class UserClockOut extends AsyncTask<Void, Void, String> {
        Context context;
        User user;
        ProgressDialog progressDialog;

        public UserClockOut(Context context, User user) {
            this.context = context;
            this.user = user;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (manager.getControlDeviceClockOut(user)) {
                    return null;
                } else {
                    return "Clock OUT has failed!";
                }
            } catch (JSONException e) {
                DishManager.eventError(TAG, "Clock OUT has encountered JSONException:" + e.getMessage());
                return "Clock OUT has encountered JSONException:" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
            if (TextUtils.isEmpty(msg)) {
                /**
                 * Success
                 */
                AlertUtils.showToast(context, "Clock OUT Success!");
                manager.logout();
            } else {
                /**
                 * Show error
                 */
                AlertUtils.showDialogMsg(activity, R.string.title_error_clock_in_out, msg);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.dialog_clock_out));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the logged-in user's last clock action from the control station, stores it in the
     * shared employee and info fields, and passes the user to the dialog builder. A null result
     * means failure.
     */
    private class OnClientDeviceGetUerInfo extends AsyncTask<Void, Void, User> {
        Context context;
        ProgressDialog progressDialog;

        public OnClientDeviceGetUerInfo(Context context) {
            this.context = context;
        }

        @Override
        protected User doInBackground(Void... params) {
            User user = manager.getLogin();
            if (user != null) {
                try {
                    String response;
                    // The reply is parsed as a JSON object for Employee.Info; a null reply is
                    // treated as no history.
                    response = manager.getControlDeviceClockInfo(user.getUserID(true));
                    // employee and info are written here on the background thread and read on the
                    // UI thread after the task finishes.
                    employee = new Employee(context, user.getUserID(true));
                    if (response != null) {
                        //there is history, so update the user's info.
                        JSONObject jsonObject = new JSONObject(response);
                        info = new Employee.Info(jsonObject);
                    } else {
                        //no history
                        info = null;
                        getUserLastAction();
                    }
                    return user;
                } catch (JSONException e) {
                    DishManager.eventError(TAG, "Clock in/out has encountered JSONException:" + e.getMessage());
                    // A bad reply drops the user, so the caller shows the generic failure message
                    // instead of the JSON error.
                    return null;
                }
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(User user) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // A null user and a user without a name both get the same error dialog; only a named
            // user opens the clock dialog.
            if (user != null) {
                if (user.getUserName() == null || TextUtils.isEmpty(user.getUserName())) {
                    AlertUtils.showDialogMsg(activity,
                            R.string.title_error_clock_in_out,
                            "Failed to get user info from Control Station!"
                    );
                } else {
                    openClockInOutDialogClientDevice(user, context);
                }
            } else {
                //Show message for user
                AlertUtils.showDialogMsg(activity,
                        R.string.title_error_clock_in_out,
                        "Failed to get user info from Control Station!"
                );
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.dialog_user_attendance));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
