/*
 * Builds a one-off snapshot of how the device is networked (standalone, client or controller) plus
 * a traffic-light status and a user-facing message for display. The static get method reads
 * preferences first and, when networking auto-start is on, checks the connection manager in a
 * fixed order: whether it exists, whether the network is shut down, then the role-specific
 * handler. Each branch overwrites status and message, so the last assignment reached wins. Nothing
 * is cached; call get again for a fresh reading.
 */
package com.peldetia.android.cafe.data;

import android.app.Activity;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.network.ConnectionManager;
import com.welnetia.sdk.network.Controller;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;

public class MyDeviceModeStatus {
    public static enum MODE {
        STANDALONE, CLIENT, CONTROLLER
    }

    public static enum STATUS {
        OK, INTERMEDIATE, ERROR
    }

    /**
     * Defaults mean a freshly built instance reads as standalone and OK, which is exactly what get
     * returns when auto-start is off.
     */
    public MODE mode = MODE.STANDALONE;

    public STATUS status = STATUS.OK;
    /**
     * Stays null when auto-start is off or when the local address lookup throws.
     */
    public String IP = null;
    public String message = null;

    /**
     * Walks the checks from coarse to fine, so an earlier failure (no manager, network shut down)
     * hides the finer client/controller details.
     */
    public static MyDeviceModeStatus get(Activity act, DishManager dm) {
        MyDeviceModeStatus res = new MyDeviceModeStatus();
        if (!PrefManager.isNetworkAutoStart(act)) {
            res.mode = MODE.STANDALONE;
            res.status = STATUS.OK;
        } else {
            // Any lookup failure is swallowed; the status below is still computed with IP left
            // null.
            try {
                res.IP = Utils.GetLocalIpAddress(true);
            } catch (Exception e1) {
            }
            // Mode is set before any connection check, so even an ERROR result still reports which
            // role was configured.
            if (PrefManager.isClient()) {
                res.mode = MODE.CLIENT;
            } else {
                res.mode = MODE.CONTROLLER;
            }


            ConnectionManager cm = dm.getConnectionManager();
            if (cm == null) {
                res.status = STATUS.ERROR;
                res.message = act.getString(R.string.network_not_ready);
            } else if (cm.isNetworkShutdown()) {
                String wifiStatus = cm.getWifiStatus(act, PrefManager.isClient());
                // An empty Wi-Fi status is taken to mean Wi-Fi itself is fine, so the shutdown is
                // explained by receiver state instead; a non-empty one is shown verbatim as the
                // error message.
                if (TextUtils.isEmpty(wifiStatus)) {
                    if (cm.isActiveReceiver() || cm.isReceiverEnable()) {
                        if (cm.isBusyRegisterNetwork()) {
                            res.status = STATUS.INTERMEDIATE;
                            res.message = act.getString(R.string.network_is_busy);
                        } else {
                            res.status = STATUS.ERROR;
                            res.message = act.getString(R.string.network_has_stop);
                        }
                    } else {
                        res.status = STATUS.INTERMEDIATE;
                        res.message = act.getString(R.string.network_not_start);
                    }
                } else {
                    // wifi not connected
                    res.status = STATUS.ERROR;
                    res.message = wifiStatus;
                }
            } else {
                // ask controller if connected

                if (PrefManager.isClient()) {
                    boolean isConnected = false;
                    if (cm.getHandler() instanceof Client) {
                        try {
                            ClientInfo ci = ((Client) cm.getHandler()).getController();
                            if (ci != null) {
                                // Any non-GRANT state is an error; only the message differs
                                // between PENDING and every other state.
                                if (ci.getStatus() != ClientInfo.STATUS.GRANT) {
                                    res.status = STATUS.ERROR;
                                    if (ci.getStatus() != ClientInfo.STATUS.PENDING) {
                                        res.message = act.getString(R.string.network_deny_controller);
                                    } else {
                                        res.message = act.getString(R.string.network_pending_controller);
                                    }
                                } else if (ci.getTxHandler() != null && ci.getTimeLastError() <= ci.getTimeLastSuccess()) {
                                    if (PrefManager.getMenuVer(act) <= 0) {
                                        res.status = STATUS.ERROR;
                                        res.message = act.getString(R.string.network_msg_menu_not_sync);
                                    } else {
                                        // The sign of this count selects the case: zero means
                                        // nothing waiting, negative means a send error, positive
                                        // is the number of items still queued.
                                        int num = dm.getCountSendToController();
                                        if (num == 0) {
                                            int controllerMenuVer = dm.getControllerMenuVer();
                                            // A controller menu version of 0 or less is ignored;
                                            // for example controller 7 against local 5 reports not
                                            // synced, controller 5 against local 5 goes on to the
                                            // lock check.
                                            if (controllerMenuVer > 0 && controllerMenuVer > PrefManager.getMenuVer(act)) {
                                                res.status = STATUS.INTERMEDIATE;
                                                res.message = act.getString(R.string.network_msg_menu_not_sync);
                                            } else {
                                                if (PrefManager.isReportLock(act)) {
                                                    res.status = STATUS.OK;
                                                    res.message = act.getString(R.string.system_lock);
                                                } else {
                                                    res.status = STATUS.OK;
                                                    res.message = act.getString(R.string.sync_msg_done);
                                                }
                                            }
                                        } else if (num < 0) {
                                            // error
                                            res.status = STATUS.ERROR;
                                            res.message = act.getString(R.string.sync_msg_error);
                                        } else {
                                            // pending
                                            res.status = STATUS.INTERMEDIATE;
                                            res.message = act.getString(R.string.sync_msg_pending, num);
                                        }
                                    }
                                } else {
                                    res.status = STATUS.INTERMEDIATE;
                                    res.message = act.getString(R.string.network_drop_controller);
                                }
                                // Set only after a controller record was found and its branch
                                // finished; if getController returns null or anything above
                                // throws, this is skipped and the ERROR below overrides whatever
                                // was set.
                                isConnected = true;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (!isConnected) {
                        res.status = STATUS.ERROR;
                        res.message = act.getString(R.string.network_not_connect_controller);
                    }
                } else {
                    // Controller mode
                    if (cm.getHandler() instanceof Controller) {
                        int activeWorkers = ((Controller) cm.getHandler()).getActiveWorkers();
                        // Zero connected workers is INTERMEDIATE rather than ERROR; the count is
                        // shown in the message either way.
                        if (activeWorkers == 0) {
                            res.status = STATUS.INTERMEDIATE;
                        } else {
                            res.status = STATUS.OK;
                        }
                        res.message = act.getString(R.string.network_num_active_client, activeWorkers);
                    } else {
                        res.status = STATUS.ERROR;
                        res.message = act.getString(R.string.network_controller_unknown);
                    }
                }
            }
        }
        return res;
    }
}
