/*
 * Drives five fixed banner slots inside a notification layout: error, warning, blue, green and
 * gray. setupNoti fills a slot with text, an action button, an optional second button and an icon,
 * or hides it when the message is empty. A slot the user closes is recorded in notiCloseId under
 * its notification id. Later setupNoti calls keep that slot hidden until onClickShowNotification
 * reopens every closed slot. Either initialize overload must run before setupNoti, because every
 * view lookup goes through notiLayout. setupMyPlanNotification and notiBlueCheckOnlineMenu decide
 * which banners to show, and the blue publish banner leads on to publicMenuDialog.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPublishQRMenu;
import com.peldetia.android.cafe.helper.EmailUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TopNotiDrawer {
    /**
     * These ids become each slot layout's tag and the keys of notiCloseId.
     */
    static final String NOTI_ID_SYNC = "Sync Online Menu";
    static final String NOTI_ID_VERIFY_EMAIL = "NOTI_ID_VERIFY_EMAIL";
    static final String NOTI_ID_RENEW_PLAN = "NOTI_ID_RENEW_PLAN";

    /**
     * Slot indices 1 to 5 select the views whose ids end in _1 to _5. setupNoti needs one of these
     * values, because any other leaves all its views null.
     */
    public static final int NOTI_ERROR = 1;
    public static final int NOTI_WARNING = 2;
    public static final int NOTI_MSG_BLUE = 3;
    public static final int NOTI_MSG_GREEN = 4;
    public static final int NOTI_MSG_GRAY = 5;


    /**
     * Maps a notification id to the slot layout the user closed. The close button adds entries,
     * onClickShowNotification removes them all, and setupNoti with an empty message removes its
     * own id.
     */
    public Map<String,View> notiCloseId = new HashMap<>();
    /**
     * Root of the banner area. It stays null until initialize runs.
     */
    View notiLayout=null;

    /**
     * Stores the root and hides all five slots, because each setupNoti call here has an empty
     * message.
     */
    public boolean initialize(@NonNull View view) {
        notiLayout = view;
        setupNoti(NOTI_ERROR, null, null, null, true, null);
        setupNoti(NOTI_WARNING, null, null, null, true, null);
        setupNoti(NOTI_MSG_BLUE, null, null, null, true, null);
        setupNoti(NOTI_MSG_GREEN, null, null, null, true, null);
        setupNoti(NOTI_MSG_GRAY, null, null, null, true, null);
        return true;
    }

    /**
     * Finds the root inside the activity and wires the open icon to reopen closed banners. Unlike
     * the View overload, it leaves the slots as they are.
     */
    public boolean initialize(@NonNull final Activity activity) {
        notiLayout = activity.findViewById(R.id.layout_notification);
        activity.findViewById(R.id.image_noti_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShowNotification(v);
            }
        });
        return true;
    }

    /**
     * Makes every closed slot visible again and empties the map through the iterator, so removing
     * entries does not break the loop. For example, after the verify-email banner is closed, the
     * map holds NOTI_ID_VERIFY_EMAIL. One tap shows that banner again and leaves the map empty.
     */
    public void onClickShowNotification(View view) {
        Iterator<Map.Entry<String, View>> iter = notiCloseId.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, View> entry = iter.next();
            entry.getValue().setVisibility(View.VISIBLE);
            iter.remove();
        }
    }

    public void setupMyPlanNotification(final Activity activity, final DishManager manager, CloudManager cloudManager) {
        boolean needVerifying = false;

        cloudManager.getPlanObject();

        // PLAN_EXPIRED
        if (MyPlan.isPlanExpired(activity, 0)) {
            int allowanceDay = MyPlan.getPlanAllowanceDays(activity);
            // Picks the full-expiry text when there are no allowance days, or when the plan is
            // expired even counting them. Otherwise it uses the text that names the remaining
            // allowance. For example, with 7 allowance days and no expiry at 7, the message is
            // built with "7".
            String mag =  ((allowanceDay==0 || MyPlan.isPlanExpired(activity, allowanceDay))) ?
                    activity.getString(R.string.msg_plan_has_expired_free_plan)
                    : activity.getString(R.string.msg_plan_has_yet_expired_free_plan, Integer.
                    toString(allowanceDay));
            // With clearVerify true there is no close button, so the renew banner can't be
            // dismissed and stays until the plan state changes.
            setupNoti(NOTI_ERROR, NOTI_ID_RENEW_PLAN, activity.getString(R.string.noti_button_renew), mag, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.getUI().onClickRenew(activity);
                }
            });
        }
        else {
            setupNoti(NOTI_ERROR, NOTI_ID_RENEW_PLAN, null, null, true, null);
        }

        // Without a current user, needVerifying stays false and the warning slot is hidden.
        if (manager.getCloudManager().getCurrentUser() != null) {
            needVerifying = !manager.getCloudManager().isUserEmailVerified();
        }

        // PLAN_VERIFY EMAIL
        if (needVerifying) {
            // Here the close button is shown. setupNoti stores the close button as the action
            // button's tag, so after resending the email the click fires the close button. That
            // hides the banner and records NOTI_ID_VERIFY_EMAIL as closed.
            setupNoti(NOTI_WARNING, NOTI_ID_VERIFY_EMAIL, activity.getString(R.string.noti_button_verify_email), activity.getString(R.string.noti_text_verify_email), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailUtils.resendEmail(manager.getCloudManager().getCurrentUser());
                    if (v.getTag()!=null && v.getTag() instanceof View) {
                        ((View)v.getTag()).performClick();
                    }
                }
            });
        }
        else {
            setupNoti(NOTI_WARNING, NOTI_ID_VERIFY_EMAIL, null, null, true, null);
        }
        {
            // The blue, green and gray slots are cleared with a null id, so they hide without
            // touching notiCloseId.
            setupNoti(NOTI_MSG_BLUE, null, null, null, true, null);

        }

        {
            setupNoti(NOTI_MSG_GREEN, null, null, null, true, null);
        }

        setupNoti(NOTI_MSG_GRAY, null, null, null, true, null);

    }

    /**
     * Shorthand with no second button and no icon.
     */
    public void setupNoti(int index, String notiId, String buttonText, String msg, boolean clearVerify, View.OnClickListener onClickListener) {
        setupNoti(index, notiId, buttonText, msg, clearVerify, onClickListener,
                null, null, null);
    }
    /**
     * Looks up the six views of the chosen slot, then either shows and fills them or hides the
     * slot. It also sets the layout's tag to notiId, which the close button reads later.
     */
    public void setupNoti(int index, String notiId, String buttonText, String msg, boolean clearVerify, View.OnClickListener onClickListener,
                          String buttonShowText, View.OnClickListener onClickShowListener, Integer imageIcon) {
        View layoutNoti = null;
        ImageView buttonClose = null;
        TextView textNoti = null;
        Button buttonNoti = null;
        Button buttonNotiShow = null;
        ImageView imageIconView = null;
        switch (index) {
            case NOTI_ERROR:
                layoutNoti = this.notiLayout.findViewById(R.id.layoutNoti_1);
                buttonClose = this.notiLayout.findViewById(R.id.buttonClose_1);
                buttonNoti = this.notiLayout.findViewById(R.id.buttonNoti_1);
                textNoti = this.notiLayout.findViewById(R.id.textNoti_1);
                buttonNotiShow = this.notiLayout.findViewById(R.id.buttonNoti_1a);
                imageIconView = this.notiLayout.findViewById(R.id.imageIcon_1);
                break;
            case NOTI_WARNING:
                layoutNoti = this.notiLayout.findViewById(R.id.layoutNoti_2);
                buttonClose = this.notiLayout.findViewById(R.id.buttonClose_2);
                buttonNoti = this.notiLayout.findViewById(R.id.buttonNoti_2);
                textNoti = this.notiLayout.findViewById(R.id.textNoti_2);
                buttonNotiShow = this.notiLayout.findViewById(R.id.buttonNoti_2a);
                imageIconView = this.notiLayout.findViewById(R.id.imageIcon_2);
                break;
            case NOTI_MSG_BLUE:
                layoutNoti = this.notiLayout.findViewById(R.id.layoutNoti_3);
                buttonClose = this.notiLayout.findViewById(R.id.buttonClose_3);
                buttonNoti = this.notiLayout.findViewById(R.id.buttonNoti_3);
                textNoti = this.notiLayout.findViewById(R.id.textNoti_3);
                buttonNotiShow = this.notiLayout.findViewById(R.id.buttonNoti_3a);
                imageIconView = this.notiLayout.findViewById(R.id.imageIcon_3);
                break;
            case NOTI_MSG_GREEN:
                layoutNoti = this.notiLayout.findViewById(R.id.layoutNoti_4);
                buttonClose = this.notiLayout.findViewById(R.id.buttonClose_4);
                buttonNoti = this.notiLayout.findViewById(R.id.buttonNoti_4);
                textNoti = this.notiLayout.findViewById(R.id.textNoti_4);
                buttonNotiShow = this.notiLayout.findViewById(R.id.buttonNoti_4a);
                imageIconView = this.notiLayout.findViewById(R.id.imageIcon_4);
                break;
            case NOTI_MSG_GRAY:
                layoutNoti = this.notiLayout.findViewById(R.id.layoutNoti_5);
                buttonClose = this.notiLayout.findViewById(R.id.buttonClose_5);
                buttonNoti = this.notiLayout.findViewById(R.id.buttonNoti_5);
                textNoti = this.notiLayout.findViewById(R.id.textNoti_5);
                buttonNotiShow = this.notiLayout.findViewById(R.id.buttonNoti_5a);
                imageIconView = this.notiLayout.findViewById(R.id.imageIcon_5);
                break;
        }
        // A null or empty message hides the slot. Anything else shows it.
        if (!TextUtils.isEmpty(msg)) {
            layoutNoti.setVisibility(View.VISIBLE);
            if (clearVerify) {
                buttonClose.setVisibility(View.GONE);
            }
            else {
                buttonClose.setVisibility(View.VISIBLE);
                // The close button carries its slot layout as its tag. On click it hides the
                // layout and, if the layout's tag is a String, records it as closed. A slot set up
                // with a null id can be closed but is not restored by onClickShowNotification.
                buttonClose.setTag(layoutNoti);
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if (tag!=null && tag instanceof View) {
                            View layout = (View)tag;
                            layout.setVisibility(View.GONE);
                            if (layout.getTag()!=null && layout.getTag() instanceof String) {
                                notiCloseId.put((String)layout.getTag(), layout);
                            }
                        }
                    }
                });
            }
            if (onClickListener!=null) {
                buttonNoti.setText(buttonText);
                buttonNoti.setOnClickListener(onClickListener);
                // Points the action button at the close button, so its listener can dismiss the
                // banner with performClick.
                buttonNoti.setTag(buttonClose);
                buttonNoti.setVisibility(View.VISIBLE);
            }
            else {
                buttonNoti.setVisibility(View.GONE);
            }
            // The message is rendered as HTML. API 24 and above take the legacy-mode flag, and
            // older versions use the one-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textNoti.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textNoti.setText(Html.fromHtml(msg));
            }
            // A banner the user closed earlier stays hidden even though its contents were just
            // refreshed.
            if (!TextUtils.isEmpty(notiId) && this.notiCloseId.get(notiId)!=null) {
                layoutNoti.setVisibility(View.GONE);
            }
            if (onClickShowListener!=null) {
                buttonNotiShow.setText(buttonShowText);
                buttonNotiShow.setOnClickListener(onClickShowListener);
                buttonNotiShow.setTag(buttonClose);
                buttonNotiShow.setVisibility(View.VISIBLE);
            }
            else {
                buttonNotiShow.setVisibility(View.GONE);
            }
            if (imageIcon!=null) {
                imageIconView.setImageResource(imageIcon);
                imageIconView.setVisibility(View.VISIBLE);
            }
            else {
                imageIconView.setVisibility(View.GONE);
            }
        }
        else {
            // Clearing a slot also forgets that it was closed, so the next time the same id gets a
            // message it shows again.
            layoutNoti.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(notiId) && this.notiCloseId.get(notiId)!=null) {
                this.notiCloseId.remove(notiId);
            }
        }
        // The tag is set last in both branches. The close listener reads this current id when it
        // runs.
        layoutNoti.setTag(notiId);
    }

    public void notiBlueCheckOnlineMenu(final Activity activity) {
        int planWebsite = MyPlan.getPlanWebsiteMenu(activity);
        // The publish banner is hidden for clients, when the website-menu plan value is 0, when
        // there is no online version above 0, or when the local and online menu versions match.
        // For example, a local version 5 against online version 4 shows it.
        if (PrefManager.isClient() || planWebsite==0 || PrefManager.getOnlineMenuVer(activity)<=0 ||
                PrefManager.getMenuVer(activity) == PrefManager.getOnlineMenuVer(activity)) {
            setupNoti(NOTI_MSG_BLUE, null, null, null, true, null);
        }
        else {
            setupNoti(NOTI_MSG_BLUE,
                    NOTI_ID_SYNC,
                    activity.getString(R.string.noti_button_publish),
                    activity.getString(R.string.noti_text_publish_menu),
                    false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hiding with an empty message also drops NOTI_ID_SYNC from the closed
                            // set before the dialog opens.
                            setupNoti(NOTI_MSG_BLUE, NOTI_ID_SYNC, null,
                                    null, true, null);
                            publicMenuDialog(false, activity);
                        }
                    });
        }

    }

    /**
     * Asks whether to publish the menu online. If finish is true, a "no" also finishes the
     * activity.
     */
    public void publicMenuDialog(final boolean finish, final Activity activity) {
        MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(activity);
        messageDialogBuilder
                .setMessageTitle(R.string.title_publish_online)
                .setMessageMessage2(activity.getString(R.string.msg_publish_online))
                .setPositiveText(activity.getString(R.string.button_yes))
                .setNegativeText(activity.getString(R.string.button_no))
                .setNeutralText(null)
                .setMessageCancelable(true)
                .addMessageDialogListener(messageDialogBuilder.new MessageDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DishManager dishManager = DishManager.getInstance();
                        // Nothing happens on "yes" when no DishManager instance exists.
                        if (dishManager != null) {
                            if (MyPlan.getPlanWebsiteMenu(activity) == 0) {
                                // Only when the website-menu plan value is 0 does this ask for a
                                // cloud login. If that call returns false and finish is set, the
                                // activity is finished. The publish task below starts either way.
                                if (dishManager.getUI().isUserCloudLogin(activity, true, finish, activity.getString(R.string.text_plan_website_menu), true)) {

                                }
                                else {
                                    if (finish) {
                                        activity.finish();
                                    }
                                }
                            }
                            AsyncTaskPublishQRMenu taskPublishQRMenu = new AsyncTaskPublishQRMenu(activity, true, finish, new OnCompleteListener() {
                                @Override
                                public void notifyFailure() {
                                }

                                @Override
                                public void notifySuccess() {
                                }
                            });
                            // Runs the publish task through TaskHelper with the activity and the
                            // same finish flag.
                            TaskHelper.execute(activity, taskPublishQRMenu);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) {
                            activity.finish();
                        }
                    }
                })
        ;

        // The dialog is built and shown immediately; the listeners above handle its result.
        messageDialogBuilder.create().show();
    }


}
