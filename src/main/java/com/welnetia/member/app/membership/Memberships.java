/*
 * Member list screen, opened from the home grid's Memberships icon. It lists the live (not
 * deleted) members of the signed-in owner, and the search action narrows the list to members whose
 * member id, name, email or phone contains the typed text. Tapping a member opens its orders
 * screen; a long press offers to delete it. The import action opens the file picker, which hands
 * the chosen JSON file back through setImportJsonFile; the import runs when this screen is shown
 * again.
 */
package com.welnetia.member.app.membership;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnetia.member.R;
import com.welnetia.member.app.BaseActivity;
import com.welnetia.member.app.FolderActivity;
import com.welnetia.member.app.notify.NotifiyManager;
import com.welnetia.member.app.order.MembershipOrders;
import com.welnetia.member.app.util.DialogUtils;
import com.welnetia.member.sdk.Cloud;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.MembershipManagement;
import com.welnetia.member.sdk.manager.ErrorCallback;
import com.welnetia.member.sdk.manager.membership.MemberApi;
import com.welnetia.member.sdk.manager.membership.MemberApiFactory;
import com.welnetia.member.sdk.thread.ExecutorManager;
import com.parse.ParseUser;

import java.io.File;
import java.util.List;

public class Memberships extends BaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView list;
    private ProgressBar progress;
    private MemberAdapter adapter;

    private MemberApi memberApi;

    /**
     * Text in the search box; empty lists every member of the owner.
     */
    private String keyword = "";

    /**
     * Set by the file picker while this screen is in the background, imported in onResume.
     */
    private File importJsonFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_members);

        setupToolbar();
        showBackActionBar();
        setTitle(getString(R.string.title_memberships));

        memberApi = MemberApiFactory.getInstance();

        progress = (ProgressBar) findViewById(R.id.progress);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new MemberAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        // Member changes made elsewhere (import, delete) arrive here as broadcasts and reload the
        // list.
        registerNotify(new NotifiyManager.NotifyCallback() {
            @Override
            public void onReceive(Context context, int notificationType) {
                if (notificationType != NotifiyManager.MEMBERSHIP_CREDIT_DELETED) {
                    loadMembers();
                }
            }
        });

        loadMembers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (importJsonFile != null) {
            File file = importJsonFile;
            importJsonFile = null;
            importMembers(file);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterNotify();
        super.onDestroy();
    }

    /**
     * Called by FolderActivity with the file the user picked.
     */
    public void setImportJsonFile(File file) {
        importJsonFile = file;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.memberships, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    keyword = newText != null ? newText.trim() : "";
                    loadMembers();
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionImport) {
            startActivity(new Intent(this, FolderActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The owner is the signed-in Parse user; without one nothing is listed.
     */
    private String getOwnerId() {
        ParseUser user = Cloud.getInstance().getCurrentUser();
        return user != null ? user.getObjectId() : null;
    }

    /**
     * Queries on the serial executor and fills the list on the UI thread.
     */
    private void loadMembers() {
        final String ownerId = getOwnerId();
        if (ownerId == null) {
            adapter.clear();
            showToast(ErrorCallback.MSG_LOGIN_REQUIRED);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        final String query = keyword;
        final MemberApi.SearchManagementCallback callback = new MemberApi.SearchManagementCallback() {
            @Override
            public void onSuccess(final List<MembershipManagement> found) {
                // The memberships are resolved here, off the UI thread, so getView does not query
                // the database.
                for (MembershipManagement membershipManagement : found) {
                    membershipManagement.getMembership();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer search may have started meanwhile; only its result is shown.
                        if (query.equals(keyword)) {
                            adapter.setItems(found);
                            progress.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(query)) {
                    memberApi.searchExcludeDeleted(ownerId, callback);
                } else {
                    memberApi.searchContainsExcludeDeleted(query, callback);
                }
            }
        });
    }

    /**
     * Imports on the serial executor with a progress dialog; the list reloads through the
     * MEMBERSHIP_ADDED broadcast.
     */
    private void importMembers(final File file) {
        showProgress(getString(R.string.title_memberships), getString(R.string.dialog_msg_please_wait), false);
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                memberApi.importMembersFromJSON(file, new MemberApi.ImportCallback() {
                    @Override
                    public void doingImport(String progress) {
                        updateProgressMessage(progress);
                    }

                    @Override
                    public void onSuccess() {
                        dismissProgress();
                        sendNotify(NotifiyManager.MEMBERSHIP_ADDED);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        dismissProgress();
                        showToast(errorMessage);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Membership membership = adapter.getItem(position).getMembership();
        if (membership == null) {
            return;
        }
        Intent intent = new Intent(this, MembershipOrders.class);
        intent.putExtra(MembershipOrders.MEMBERSHIP_ID, membership.getId().longValue());
        intent.putExtra(MembershipOrders.MEMBERSHIP_NAME, membership.getName());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Membership membership = adapter.getItem(position).getMembership();
        if (membership == null) {
            return false;
        }
        DialogUtils.showDeleteMember(this, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMember(membership.getMemberId());
            }
        });
        return true;
    }

    /**
     * Marks the member and its management rows deleted; the list reloads through the
     * MEMBERSHIP_DELETED broadcast.
     */
    private void deleteMember(final String memberId) {
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                memberApi.deleteByMemberId(memberId, new MemberApi.DeleteCallback() {
                    @Override
                    public void onDeleteSuccess(Membership success) {
                        sendNotify(NotifiyManager.MEMBERSHIP_DELETED);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showToast(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * One row per management row: the member's name, then its member id and phone or email.
     */
    private static class MemberAdapter extends ArrayAdapter<MembershipManagement> {

        MemberAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        void setItems(List<MembershipManagement> items) {
            clear();
            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView txtName = (TextView) view.findViewById(android.R.id.text1);
            TextView txtDetail = (TextView) view.findViewById(android.R.id.text2);

            Membership membership = getItem(position).getMembership();
            if (membership != null) {
                txtName.setText(membership.getName());
                String contact = !TextUtils.isEmpty(membership.getPhone()) ? membership.getPhone() : membership.getEmail();
                if (TextUtils.isEmpty(contact)) {
                    txtDetail.setText(membership.getMemberId());
                } else if (TextUtils.isEmpty(membership.getMemberId())) {
                    txtDetail.setText(contact);
                } else {
                    txtDetail.setText(membership.getMemberId() + "  " + contact);
                }
            } else {
                txtName.setText(null);
                txtDetail.setText(null);
            }
            return view;
        }
    }
}
