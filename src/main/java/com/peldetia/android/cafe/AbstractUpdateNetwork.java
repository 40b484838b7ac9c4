/*
 * Base activity that keeps a status strip in step with a DishManager supplied by the subclass
 * through getManager. The strip shows cloud-backup state, network mode and the logged-in user.
 * onResume registers the activity as an observer, redraws the strip with updateNetwork (which ends
 * in refreshLogin) and resumes the auto-logout countdown; onPause unregisters and pauses that
 * countdown. The TimerCounter inner class wraps a CountDownTimer whose length comes from a
 * preference index; every user interaction restarts it, and it logs the user out when it runs out.
 * Click handlers route login, logout, password change and device screens, and client devices
 * change passwords on the controller through a background task.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.clockInOut.UI;
import com.peldetia.android.cafe.data.MyDeviceModeStatus;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.peldetia.android.cafe.v1.setup.Username;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUpdateNetwork extends Activity implements DishManagerObserver {

    /**
     * Status views are cached on the first updateNetwork call; textNetwork being null is the only
     * signal that the lookup has not run yet.
     */
    TextView textNetwork = null;
    TextView textCloud = null;
    ImageView iconNetwork = null;
    ImageView iconCloud = null;
    public ProgressBar progressBar = null;
    /**
     * Auto-logout countdown, created lazily by startTimer once someone is logged in, and kept
     * across pause and resume.
     */
    TimerCounter timer = null;

    /**
     * Redraws the cloud indicator, then the network indicator, then the user indicator via
     * refreshLogin; returns at once without touching any view when there is no manager.
     */
    public void updateNetwork() {
        DishManager manager = getManager();
        if (manager == null)
            return;

        if (textNetwork == null) {
            textNetwork = (TextView) findViewById(R.id.textViewMode);
            textCloud = (TextView) findViewById(R.id.textViewCloud);
            iconNetwork = (ImageView) findViewById(R.id.imageViewMode);
            iconCloud = (ImageView) findViewById(R.id.imageViewCloud);
        }

        // Client devices hide the cloud indicator entirely, so only non-client devices report
        // backup state.
        if (PrefManager.isClient()) {
            iconCloud.setVisibility(View.INVISIBLE);
            textCloud.setVisibility(View.GONE);
        } else {
            CloudManager cloudManager = manager.getCloudManager();
            if (cloudManager == null) {
                iconCloud.setImageResource(R.drawable.noti_cloud_red);
                textCloud.setText("");
            } else {
                ParseUser parseUser = cloudManager.getCurrentUser();
                // With an authenticated cloud user the plan decides the state in this order: a
                // disabled plan, then an expired plan, then backup progress; the first match wins.
                if (parseUser != null && parseUser.isAuthenticated()) {
                    MyPlan myPlan = cloudManager.getPlanManager();
                    if (!myPlan.getPlanEnable()) {
                        iconCloud.setImageResource(R.drawable.noti_cloud_red);
                        textCloud.setText(myPlan.getPlanDisableMessage());
                    } else if (MyPlan.isPlanExpired(this, 0)) {
                        iconCloud.setImageResource(R.drawable.noti_cloud_red);
                        textCloud.setText(R.string.msg_plan_has_expired);
                    } else {
                        // Stays -1 when the backup count query throws; in online mode that value
                        // selects the error message below.
                        int remainCount = -1;
                        try {
                            remainCount = cloudManager.getBackupOrderCount(false);
                        } catch (ParseException e) {
                        }
                        // A cloud mode of zero or below counts as offline: the icon turns red and
                        // the pending count is still shown, including -1 if the query failed.
                        if (PrefManager.getCloudMode(getContext()) <= 0) {
                            iconCloud.setImageResource(R.drawable.noti_cloud_red);
                            textCloud.setText(getString(R.string.cloud_msg_offline, remainCount));
                        } else {
                            // Online mode: 0 pending shows the plain icon and the backed-up
                            // message, a positive count shows progress in orange (e.g. 3 orders
                            // left), and -1 shows the red error state.
                            if (remainCount == 0) {
                                iconCloud.setImageResource(R.drawable.noti_cloud);
                                textCloud.setText(R.string.cloud_msg_backup);
                            } else if (remainCount > 0) {
                                iconCloud.setImageResource(R.drawable.noti_cloud_orange);
                                textCloud.setText(getString(R.string.cloud_msg_backup_progress, remainCount));
                            } else {
                                iconCloud.setImageResource(R.drawable.noti_cloud_red);
                                textCloud.setText(R.string.cloud_msg_error);
                            }
                        }
                    }
                } else {
                    // No signed-in cloud user: the icon is red, and the text warns how many orders
                    // are not backed up when there are any, otherwise it says cloud is disabled.
                    iconCloud.setImageResource(R.drawable.noti_cloud_red);
                    int remainingCount = getManager().getTotalOrderCount();
                    if (remainingCount > 0) {
                        textCloud.setText(getContext().getString(R.string.msg_transaction_not_backup, remainingCount));
                    } else {
                        textCloud.setText(R.string.cloud_msg_disabled);
                    }
                }
            }
        }

        // Exceeding the plan's device allowance overrides the mode display. Otherwise the mode
        // picks the base icon, and an ERROR or INTERMEDIATE status swaps it for the red or orange
        // variant.
        if (isPlanExceedDevices()) {
            textNetwork.setText(R.string.msg_plan_insufficient);
            iconNetwork.setImageResource(R.drawable.button_mode_client_exceeded);
        } else {
            MyDeviceModeStatus modeStatus = MyDeviceModeStatus.get(this, manager);
            switch (modeStatus.mode) {
                case STANDALONE:
                    textNetwork.setText(R.string.msg_device_standalone);
                    iconNetwork.setImageResource(R.drawable.noti_alone);
                    break;
                case CLIENT:
                    textNetwork.setText(modeStatus.message);
                    iconNetwork.setImageResource(R.drawable.noti_client);
                    switch (modeStatus.status) {
                        case ERROR:
                            iconNetwork.setImageResource(R.drawable.noti_client_red);
                            break;
                        case INTERMEDIATE:
                            iconNetwork.setImageResource(R.drawable.noti_client_orange);
                            break;
                    }
                    break;
                case CONTROLLER:
                    textNetwork.setText(modeStatus.message);
                    iconNetwork.setImageResource(R.drawable.noti_controller);
                    switch (modeStatus.status) {
                        case ERROR:
                            iconNetwork.setImageResource(R.drawable.noti_controller_red);
                            break;
                        case INTERMEDIATE:
                            iconNetwork.setImageResource(R.drawable.noti_controller_orange);
                            break;
                    }
                    break;
            }
        }

        // Runs last so every status redraw also reflects the login and timer state.
        refreshLogin();
    }

    public abstract DishManager getManager();

    /**
     * Looks up the progress bar once and zeroes it; later calls return the cached view unchanged.
     */
    public ProgressBar updateProgressBarView() {
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_quick);
            progressBar.setProgress(0);
        }
        return progressBar;
    }


    /**
     * Formats a timestamp relative to now at minute granularity, in abbreviated relative form such
     * as a number of minutes or hours ago.
     */
    String getTime(long ts) {
        return (String) DateUtils.getRelativeTimeSpanString(ts,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }


    /**
     * Opens the cloud account screen except on client devices, where the cloud indicator is hidden
     * anyway.
     */
    public void onClickCloud(View v) {
        if (PrefManager.isClient())
            return;

        startActivity(new Intent(this, CloudAccount.class));
    }

    /**
     * Returns true unless the network lock is on and the device fails the saved SSID or IP check;
     * on a failure it shows a mismatch dialog and returns false. For a config "A#B", the current
     * SSID must equal "B" and the local IP must equal "A". A disabled lock or an empty config
     * always passes.
     */
    public static boolean checkNetwork(Activity context) {

        if (PrefManager.getLockNetwork(context)) {
            String config = PrefManager.getLockNetworkConfig(context);
            if (!TextUtils.isEmpty(config)) {
                // config format: "<ip>#<ssid>"
                String[] words = config.split("#");
                String cssid = "";
                // The SSID check runs only when a non-empty second part exists; a null current
                // SSID is compared as an empty string, so it fails against any saved name.
                if (words.length > 1 && !TextUtils.isEmpty(words[1])) {
                    cssid = words[1];
                    String ssid = Utils.getWifiName(context);
                    if (ssid == null)
                        ssid = "";
                    if (ssid.compareTo(words[1]) != 0) {
                        AlertUtils.showMismatchNetworkDialog(context, words[1], words[0]);
                        return false;
                    }
                }

                boolean found = false;
                // The IP check runs when the first part is non-empty. Any exception while reading
                // the local address leaves found false, so the check fails and the dialog shows
                // the saved SSID (possibly empty) and IP.
                if (words.length > 0 && !TextUtils.isEmpty(words[0])) {
                    try {
                        String localIP = Utils.GetLocalIpAddress(true);
                        if (localIP == null)
                            localIP = "";

                        if (localIP.compareTo(words[0]) == 0)
                            found = true;
                    } catch (Exception ex) {
                    }

                    if (!found) {
                        AlertUtils.showMismatchNetworkDialog(context, cssid, words[0]);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    /**
     * With no users stored it offers to open the add-user screen; otherwise it needs a current
     * login before going on.
     */
    public void onClickOthers(final View v) {
        if (!new Users(this).isEmpty()) {
            if (getManager().getLogin() == null) {
                // Nobody is logged in: sign in first, as onClickLogout does, then clock in/out.
                getManager().getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        refreshLogin();
                        startTimer(true);
                        // Re-enters this method now that getLogin is non-null, so the second pass
                        // reaches the user prompt instead of the password dialog; a failed login
                        // ends silently.
                        onClickOthers(v);
                    }

                    @Override
                    public void notifyFailure() {
                    }
                });
                return;
            }
            // Reached only while someone is logged in.
            new UI(getActivity(), DishManager.getInstance()).askUser(getActivity());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_add_user)
                    .setMessage(R.string.msg_add_user)
                    .setCancelable(true)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent addUser = new Intent(AbstractUpdateNetwork.this, Username.class);
                            AbstractUpdateNetwork.this.startActivity(addUser);
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .show();
        }
    }

    /**
     * Controllers open the device list screen; every other mode opens the single-device screen.
     */
    public void onClickDevice(View v) {
        boolean  isController = MyDeviceModeStatus.get(this, getManager()).mode == MyDeviceModeStatus.MODE.CONTROLLER;
        startActivity(isController ? new Intent(this, Devices.class) :
                new Intent(this, MyDevice.class));
    }


    /**
     * Clears the user and counter text, then picks one of three states. If there are more users
     * than the plan allows, it shows the plan warning. Otherwise it shows the logged-in name, with
     * a timer icon while the countdown runs. With no login or no manager it shows the no-user
     * icon.
     */
    public void refreshLogin() {
        DishManager dm = getManager();
        ImageView rImage = (ImageView) findViewById(R.id.imageViewUser);
        TextView userText = (TextView) findViewById(R.id.textViewUser);
        TextView counterText = (TextView) findViewById(R.id.textViewCounter);
        userText.setText("");
        counterText.setText("");
        if(isPlanExceedUsers()){
            userText.setText(R.string.msg_plan_insufficient);
            rImage.setImageResource(R.drawable.noti_user_error);
        } else {
            if (dm != null) {
                User login = dm.getLogin();
                if (login != null && !TextUtils.isEmpty(login.getUserName())) {
                    if (timer != null && timer.isRunning())
                        rImage.setImageResource(R.drawable.noti_timer);
                    else
                        rImage.setImageResource(R.drawable.noti_user_login);
                    userText.setText(login.getUserName());

                } else {
                    rImage.setImageResource(R.drawable.noti_user_no);
                }
            } else {
                rImage.setImageResource(R.drawable.noti_user_no);
            }
        }
    }


    /**
     * Every touch or key event restarts the countdown from its full length, so auto-logout fires
     * only after that much idle time.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        startTimer(false);
    }

    /**
     * With destroy true the timer is also marked cancelled, so resetTimer and startTimer cannot
     * restart it until resume; with false only the current countdown stops. In both cases the
     * counter text is cleared.
     */
    public void stopTimer(boolean destroy) {
        if (timer != null) {
            if (destroy)
                timer.cancel();
            else
                timer.stopTimer();
        }
        TextView textCounter = (TextView) findViewById(R.id.textViewCounter);
        if (textCounter != null) {
            textCounter.setText("");
        }
    }

    /**
     * Creates the timer on first use while a login exists, then either resumes it (clearing any
     * cancel) or restarts it; without a login an existing timer is only stopped. Interactions pass
     * false, so a cancelled timer stays stopped until a resume or a successful login passes true.
     */
    synchronized public void startTimer(boolean isResume) {
        DishManager managaer = getManager();
        if (managaer != null && managaer.getLogin() != null) {
            if (timer == null) {
                // The preference is an index turned into a duration by getTimeFormatInMillies; it
                // is read only when the timer is first created.
                int time = PrefManager.getAutoLogoutTime(this);
                timer = new TimerCounter(time, new TimerListener() {
                    @Override
                    public void onTickTimer(int time) {
                        TextView textCounter = (TextView) findViewById(R.id.textViewCounter);
                        if (textCounter != null) {
                            textCounter.setText(Integer.toString(time));
                        }
                    }

                    @Override
                    public void onFinishTimer() {
                        getManager().logout();
                        timer.stopTimer();
                        TextView textCounter = (TextView) findViewById(R.id.textViewCounter);
                        if (textCounter != null) {
                            textCounter.setText("");
                        }
                        Toast.makeText(getApplicationContext(), "Auto Logout", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStartTimer() {
                        refreshLogin();
                    }
                });
            }

            if (isResume) {
                timer.resume();
            } else
                timer.resetTimer();
        } else if (timer != null) {
            timer.stopTimer();
        }
    }


    /**
     * Callbacks through which TimerCounter reports each tick in whole seconds, the finish, and
     * each fresh start.
     */
    interface TimerListener {
        void onTickTimer(int time);

        void onFinishTimer();

        void onStartTimer();
    }

    /**
     * Responds in one of three ways. With a login and a running countdown, it logs out at once.
     * With a named login, it asks through logoutDialog. Otherwise it clears any login and shows
     * the password dialog, or offers to add a user when none are stored.
     */
    public void onClickLogout(View v) {

        if (getManager() == null) {
            return;
        }

        User login = getManager().getLogin();
        // If still counting then logout
        if (timer != null && login != null && timer.isRunning()) {
            getManager().logout();
            timer.cancel();
            refreshLogin();
            return;
        }

        if (login != null && !TextUtils.isEmpty(login.getUserName())) {
            logoutDialog(v);
        } else {
            // Clears a login that has no name before prompting, so the password dialog starts from
            // a logged-out state.
            getManager().logout();

            if (!new Users(this).isEmpty()) {
                getManager().getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        refreshLogin();
                        // A successful login resumes the timer, clearing any earlier cancel.
                        startTimer(true);
                    }

                    @Override
                    public void notifyFailure() {
                    }
                });
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_add_user)
                        .setMessage(R.string.msg_add_user)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent addUser = new Intent(AbstractUpdateNetwork.this, Username.class);
                                AbstractUpdateNetwork.this.startActivity(addUser);
                            }
                        })
                        .setNegativeButton(R.string.button_no, null)
                        .show();
            }
        }
    }


    /**
     * Shows the user's name with Yes, No and More buttons plus a change-password link. Yes logs
     * out and calls onClickLogout again, which then finds no login and opens the password dialog
     * for the next user; More goes to onClickOthers while still logged in.
     */
    private void logoutDialog(View v) {
        User login = getManager().getLogin();
        if (login != null && !TextUtils.isEmpty(login.getUserName())) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            View dialoglayout =
                    getLayoutInflater().inflate(R.layout.dialog_logout_user,
                            null);

            // The link is underlined through HTML and recoloured so it reads as an action.
            TextView tvChangePwd = (TextView) dialoglayout.findViewById(R.id.tvChangePwd);

            String html = "<u>Change Password</u>";
            tvChangePwd.setText(Html.fromHtml(html));
            tvChangePwd.setTextColor(getResources().getColor(R.color.header_text_error));


            tvChangePwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserChangePasswordDialog();
                }
            });

            alertDialog.setView(dialoglayout);
            alertDialog.setTitle(login.getUserName())
                    .setMessage(R.string.msg_ask_logout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            getManager().logout();
                            refreshLogin();
                            onClickLogout(null);
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .setNeutralButton(R.string.button_more, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickOthers(null);
                        }
                    })
                    .show();
        }
    }

    /**
     * Latest password typed in the change-password dialog, read by the save step.
     */
    String passwordnew;

    /**
     * Non-client devices update the matching local user and save the whole list directly. Client
     * devices hand the change to OnClientDeviceChangePassword, which updates the controller first.
     * An empty entry only shows a toast and changes nothing.
     */
    private void openUserChangePasswordDialog() {
        final Users users = new Users(getActivity());
        // The list is loaded when the dialog opens; the click handler edits one entry and saves
        // through this same Users instance.
        final List<User> userList = users.listAll();
        final User u = getManager().getLogin();

        if (u != null && !TextUtils.isEmpty(u.getUserName())) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            View dialoglayout =
                    getLayoutInflater().inflate(R.layout.dialog_user_change_password,
                            null);
            final EditText etPassword = (EditText) dialoglayout.findViewById(R.id.et_password);
            TextView header = (TextView) dialoglayout.findViewById(R.id.tv_change_pwd_text);
            if (PrefManager.getEnableDarkMode(getActivity())) {
                header.setTextColor(getResources().getColor(R.color.white));
            }

            alertDialog.setView(dialoglayout);
            alertDialog.setTitle(u.getUserName())
                    .setCancelable(false)
                    .setPositiveButton("Reset Password",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (etPassword.getText().toString().isEmpty()) {
                                        AlertUtils.showToast(getActivity(), "Please Enter Password");
                                        return;
                                    }
                                    passwordnew = etPassword.getText().toString();
                                    if (!PrefManager.isClient()) {
                                        for (User user : userList) {
                                            // Usernames must match exactly; only the first match
                                            // is changed, and the success toast appears only if
                                            // some entry matched.
                                            if (user.getUserName().compareTo(u.getUserName()) == 0) {
                                                user.setPassword(passwordnew);
                                                users.save(getActivity());
                                                AlertUtils.showToast(getActivity(), R.string.msg_change_password_success);
                                                break;
                                            }
                                        }
                                    } else {
                                        OnClientDeviceChangePassword task = new OnClientDeviceChangePassword(getActivity(), passwordnew, u);
                                        task.execute();
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * A negative plan limit returns false. Otherwise it counts admins plus regular users, with one
     * placeholder admin counted when none exist, and returns true when the count is above the
     * limit. For example, a limit of 3 with 1 admin and 3 users gives 4 > 3, true.
     */
    private boolean isPlanExceedUsers() {
        int planCount = MyPlan.getPlanUserManagement(this);
        if (planCount >= 0) {
            Users users = new Users(this);
            List<String> userlist = new ArrayList<>();
            List<User> admiList = users.listAdmin();
            if (admiList == null || admiList.isEmpty()) {
                User user = new User();
                user.setAdmin(true);
                user.setUserName("WelneTia");
                userlist.add(user.getUserName());
            } else {
                for (User u : admiList) {
                    userlist.add(u.getUserName());
                }
            }

            List<User> adminUser = users.listUser();
            if (adminUser != null) {
                for (User u : adminUser) {
                    userlist.add(u.getUserName());
                }
            }
            return userlist.size() > MyPlan.getPlanUserManagement(this);
        }
        return false;
    }

    /**
     * Applies only on non-client devices with network auto-start; a negative device limit returns
     * false. One slot of the limit is held back: with a limit of 3, 2 clients gives 2 > 2, false,
     * and 3 clients gives 3 > 2, true.
     */
    private boolean isPlanExceedDevices() {
        boolean isNetworkAutoStart = !PrefManager.isClient() && PrefManager.isNetworkAutoStart(this);
        if (isNetworkAutoStart) {
            int planCount = MyPlan.getPlanDevices(this);
            if (planCount >= 0) {
                int count = ClientInfo.getClientCount(1);
                return count > MyPlan.getPlanDevices(this) - 1;
            }
        }
        return false;
    }

    /**
     * Only a manager that is not destroyed is observed and drawn; otherwise the screen and the
     * timer are left untouched.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(getManager()!=null && !getManager().isDestory()) {
            getManager().registerCallBack(this);
            updateNetwork();
            startTimer(true);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters under the same condition onResume used to register; the countdown is paused,
        // not cancelled, so onResume can restart it.
        if(getManager()!=null && !getManager().isDestory()) {
            getManager().unRegisterCallBack(this);
        }
        stopTimer(false);
        super.onPause();
    }


    /**
     * A restartable countdown. startTimer builds a fresh CountDownTimer only when the duration is
     * positive and not cancelled, and resetTimer restarts an existing one from full length.
     * stopTimer drops it, and cancel also blocks restarts until resume.
     */
    public class TimerCounter {
        private CountDownTimer countDownTimer = null;
        private TimerListener timerListener = null;
        /**
         * Tick interval in milliseconds, giving about one onTickTimer call per second.
         */
        private long TIME_INTERVAL = 1000;
        private long time;
        /**
         * Set by cancel and cleared only by resume; while it is set, startTimer does nothing.
         */
        boolean cancel = false;

        public TimerCounter(int time, TimerListener timerListener) {
            this.time = getTimeFormatInMillies(time);
            this.timerListener = timerListener;
        }

        synchronized public void startTimer() {
            if (time > 0 && !cancel) {
                countDownTimer = new CountDownTimer(this.time,
                        TIME_INTERVAL) {
                    // The cast applies before the division, giving whole seconds rounded down:
                    // 4999 ms reports 4.
                    public void onTick(long millisUntilFinished) {
                        if (timerListener != null)
                            timerListener.onTickTimer((int) millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        if (timerListener != null)
                            timerListener.onFinishTimer();
                    }
                };
                if (timerListener != null)
                    timerListener.onStartTimer();
                countDownTimer.start();
            }
        }

        public void cancel() {
            cancel = true;
            stopTimer();
        }

        public void resume() {
            cancel = false;
            resetTimer();
        }

        public void stopTimer() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

        /**
         * An existing countdown is cancelled and started again from its full length. With none, a
         * new one is built, which does nothing if the timer is cancelled or the duration is zero.
         */
        public void resetTimer() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer.start();
            } else {
                startTimer();
            }
        }

        /**
         * True from startTimer until stopTimer or cancel; a countdown that ends on its own stays
         * running until the stopTimer in onFinishTimer clears it.
         */
        public boolean isRunning() {
            return countDownTimer != null;
        }

        /**
         * Maps setting index 1 to 8 onto 5 s, 10 s, 20 s, 40 s, 1 min, 5 min, 10 min and 15 min,
         * e.g. 3 gives 20000. Any other value gives 0, so startTimer never starts and auto-logout
         * is off.
         */
        public long getTimeFormatInMillies(int time) {
            long timeInMillis = 0l;
            switch (time) {
                case 1:
                    timeInMillis = 5 * 1000;
                    break;
                case 2:
                    timeInMillis = 10 * 1000;
                    break;
                case 3:
                    timeInMillis = 20 * 1000 ;
                    break;
                case 4:
                    timeInMillis = 40 * 1000;
                    break;
                case 5:
                    timeInMillis = 1 * 60 * 1000;
                    break;
                case 6:
                    timeInMillis = 5 * 60 * 1000;
                    break;
                case 7:
                    timeInMillis = 10 * 60 * 1000;
                    break;
                case 8:
                    timeInMillis = 15 * 60 * 1000;
                    break;
                default:
                    timeInMillis = 0l;
                    break;
            }
            return timeInMillis;
        }

    }

    /**
     * Shows a blocking spinner as soon as it is constructed, then in the background asks the
     * controller to change the password and copies the change into the local user list.
     * doInBackground returns null on success and a message otherwise; onPostExecute picks a toast
     * or an error dialog from that.
     */
    private class OnClientDeviceChangePassword extends AsyncTask<Void, Void, String> {
        private Activity context;
        ProgressDialog progressDialog;
        private String newPassword;
        User user1;

        private OnClientDeviceChangePassword(Activity context,final String newPassword, User user1) {
            this.context = context;
            this.newPassword = newPassword;
            this.user1 = user1;
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(context.getString(R.string.dialog_set_password));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                User loggedUser = DishManager.getInstance().getControlDeviceUserInfo();
                // Refuses when the controller device's own user is the one logged in here.
                if (loggedUser!=null && loggedUser.getUserName().compareTo(DishManager.getInstance().getLogin().getUserName())==0) {
                    return  AbstractUpdateNetwork.this.getString(R.string.err_chane_pwd_not_allow);
                }

                // need to change password at the controller device
                boolean result = DishManager.getInstance().setPasswordThroughClient(user1.getUserName(), newPassword);
                // After the controller accepts, the matching local user is updated and saved; if
                // no local name matches, control falls through to the controller-failure message
                // below.
                if (result) {
                    try {
                        final Users users = new Users(context);
                        final List<User> userList = users.listAll();
                        for (User user : userList) {
                            if (user.getUserName().compareTo(user1.getUserName()) == 0) {
                                user.setPassword(newPassword);
                                users.save(context);
                                return null;
                            }
                        }
                    } catch (Exception ex) {
                        return  AbstractUpdateNetwork.this.getString(R.string.err_while_save_pwd, ex.getClass().getSimpleName()) +ex.getMessage();
                    }
                }
                return AbstractUpdateNetwork.this.getString(R.string.err_control_station_fail_save_pwd);
            } catch (Exception ex) {
                // Any other exception, including one from the controller call, becomes the
                // message; its class name is used when the message is empty.
                return TextUtils.isEmpty(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String text) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Null or empty text means success.
            if (TextUtils.isEmpty(text))
                AlertUtils.showToast(context, R.string.msg_change_password_success);
            else
                AlertUtils.showDialogMsg(context, R.string.title_error_change_password, text);
        }
    }

    @Override
    public Context getContext(){
        return getApplicationContext();
    }

    @Override
    public Activity getActivity(){
        return  this;
    }

}
