/*
 * Shows one button per Page or Group in objectList. The selected position is shaded blue, and the
 * entry named like defaultPage gets a star. In a BrowseQuick activity any tap just selects that
 * entry. Elsewhere the last entry works as an add slot: tapping it opens a "Copy From" dialog,
 * which inserts a copied or blank entry just before the last position. Taps are reported through
 * PageAdapterListner, while setSelectedBtnPos reports to QuickOrderCustomizationActivity directly.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PageGroupAdapter extends BaseAdapter {
    private final Activity activity;
    private List<Object> objectList;
    private final PageAdapterListner pageAdapterListner;
    /**
     * -1 means nothing is selected, and getView compares it with each row's position to choose the
     * blue background.
     */
    private int selectedBtnPos = -1;

    /**
     * Compared exactly with each page or group name to show the star. When null or empty, no star
     * is shown.
     */
    private String defaultPage;

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public PageGroupAdapter(Activity activity, List<Object> objectList, PageAdapterListner pageAdapterListner) {
        this.activity = activity;
        this.objectList = objectList;
        this.pageAdapterListner = pageAdapterListner;
    }

    /**
     * Both callbacks receive the text of the tapped button, which is the page or group name.
     */
    public interface PageAdapterListner {
        void onSelectPage(String s);

        void onSelectGroup(String s);
    }

    public int getSelectedBtnPos() {
        return selectedBtnPos;
    }

    /**
     * A non-negative position requires the activity to be a QuickOrderCustomizationActivity, and
     * any entry there that is not a Group is treated as a Page. This method does not call
     * notifyDataSetChanged, so the blue highlight moves only when rows are next redrawn.
     */
    public void setSelectedBtnPos(int selectedBtnPos) {
        this.selectedBtnPos = selectedBtnPos;
        if (selectedBtnPos >= 0) {
            if (getItem(selectedBtnPos) instanceof Group) {
                Group group = (Group) getItem(selectedBtnPos);
                ((QuickOrderCustomizationActivity) activity).onSelectGroup(group.getGroup_name());
            } else {
                Page page = (Page) getItem(selectedBtnPos);
                ((QuickOrderCustomizationActivity) activity).onSelectPage(page.getPage_name());
            }
        } else {
            if (activity instanceof QuickOrderCustomizationActivity) {
                ((QuickOrderCustomizationActivity) activity).onSelectNothing();
            }
        }
    }


    /**
     * For a Page, replaces the item at position when the items list is non-empty, e.g. [A, B, C]
     * at position 1 gives [A, item, C]. For an empty list it inserts, so position must then be 0.
     * Objects other than Page are ignored.
     */
    public void addObject( int position,Object o,Items item) {
        if (o instanceof Page) {
            Page page = (Page) o;
            if (page.getPageItemsList().size() != 0) {
                page.getPageItemsList().remove(position);
            }
            page.getPageItemsList().add(position, item);
        }
    }

    /**
     * Puts a fresh Items tagged "add" in place of the entry at position, which must exist.
     */
    public void reset( int position,Object o) {
        if (o instanceof Page) {
            Page page = (Page) o;
            page.getPageItemsList().remove(position);
            Items item = new Items();
            item.setTag("add");
            page.getPageItemsList().add(position, item);
        }
    }

    /**
     * Creates the list on first use if it is null and returns the live list, so changes the caller
     * makes show up in the adapter.
     */
    public List<Object> getPageList() {
        if (objectList == null) {
            objectList = new ArrayList<>();
        }
        return objectList;
    }

    /**
     * Every entry must be a Page, because each element is cast on access. Entries named exactly
     * "Add Page" are left out.
     */
    public List<Page> getPageListV2() {
        List<Page> page =  new ArrayList<>();
        for (Page p : (List<Page>) (Object) objectList ){
            if(p.getPage_name().compareTo("Add Page") != 0){
                page.add(p);
            }
        }

        return page;
    }

    public int getCount() {
        return objectList.size();
    }

    public Object getItem(int position) {
        return objectList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated for each call. Every button starts grey and only the selected position
     * is repainted blue.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.custom_quick_order_customize_pagev1, parent, false);

        final Button btnPage = (Button) v.findViewById(R.id.btn_page);
        ImageView iv_star = (ImageView) v.findViewById(R.id.iv_star);
        btnPage.setBackgroundColor(activity.getResources().getColor(R.color.text_color_grey_v3));

        if (selectedBtnPos == position) {
            btnPage.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
        }
        if (getItem(position) instanceof Group) {
            Group group = (Group) getItem(position);
            btnPage.setText(group.getGroup_name());

            if (!TextUtils.isEmpty(defaultPage) && defaultPage.compareTo(group.getGroup_name()) == 0) {
                iv_star.setVisibility(View.VISIBLE);
            }

            btnPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged runs before the callback so the new highlight is drawn.
                    // It and the callback are skipped when no listener was given, even though the
                    // selection is still stored.
                    if (activity instanceof BrowseQuick) {
                        selectedBtnPos = position;

                        if (pageAdapterListner != null) {
                            notifyDataSetChanged();
                            pageAdapterListner.onSelectGroup(btnPage.getText().toString());
                        }
                    } else {


                        // The last position is the add slot: with three entries, tapping index 2
                        // opens the dialog and leaves the selection as it was.
                        if (position == objectList.size() - 1) {
                            openDialogButtonSelection(activity, "group", position);
                        } else {

                            selectedBtnPos = position;

                            if (pageAdapterListner != null) {
                                notifyDataSetChanged();
                                pageAdapterListner.onSelectGroup(btnPage.getText().toString());
                            }
                        }
                    }
                }
            });

        } else if (getItem(position) instanceof Page) {
            Page page = (Page) getItem(position);
            btnPage.setText(page.getPage_name());

            if (!TextUtils.isEmpty(defaultPage) && defaultPage.compareTo(page.getPage_name()) == 0) {
                iv_star.setVisibility(View.VISIBLE);
            }

            // Mirrors the group branch, passing "page" to the dialog and calling onSelectPage.
            btnPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof BrowseQuick) {
                        selectedBtnPos = position;

                        if (pageAdapterListner != null) {
                            notifyDataSetChanged();
                            pageAdapterListner.onSelectPage(btnPage.getText().toString());
                        }
                    } else {

                        if (position == objectList.size() - 1) {
                            openDialogButtonSelection(activity, "page", position);
                        } else {

                            selectedBtnPos = position;

                            if (pageAdapterListner != null) {
                                notifyDataSetChanged();
                                pageAdapterListner.onSelectPage(btnPage.getText().toString());
                            }
                        }
                    }

                }
            });

        }
        return v;
    }

    /**
     * The dialog rows are "Empty" followed by every page and group the customization activity
     * returns. isFrom decides whether the new entry is a Page or a Group, whatever the type of its
     * source. pos is used only to number a blank entry.
     */
    private void openDialogButtonSelection(final Activity activity, final String isFrom, final int pos) {
        List<Object> tempList = new ArrayList<>();
        // Picking this String row creates a blank entry named after pos, e.g. the add slot at
        // index 3 gives "Page 4" or "Group 4".
        tempList.add("Empty");

        if (activity instanceof QuickOrderCustomizationActivity)
            tempList.addAll(((QuickOrderCustomizationActivity) activity).getAllPageGroupList());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Copy From ");

        LayoutInflater inflater = activity.getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.custom_quick_function_listview, null);
        builder.setView(layoutView);

        ListView listViewFunction = (ListView) layoutView.findViewById(R.id.listview);


        // This adapter's list is tempList, so copy names are checked for clashes against the
        // activity's full page and group list, not against objectList.
        final CopyFromPageGroupAdapter copyFromPageGroupAdapter = new CopyFromPageGroupAdapter(activity, tempList);
        listViewFunction.setAdapter(copyFromPageGroupAdapter);

        // The empty handler just lets the dialog close.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The tag set by CopyFromPageGroupAdapter on the tapped row decides which branch runs.
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (view.getTag() instanceof Page) {
                        Page page = (Page) view.getTag();

                        if (isFrom.compareTo("page") == 0) {

                            // A new Page is filled from the source's JSON and then renamed with
                            // the "_copy" suffix.
                            Page mPage = new Page();
                            mPage.fromJSON(page.toJSON());
                            mPage.setPage_name(copyFromPageGroupAdapter.getAppendedName(mPage));
                            // Inserted at size - 1 so the add slot stays last.
                            objectList.add(objectList.size() - 1, mPage);
                        } else {
                            Group mGroup = new Group();
                            // A Group is built from the chosen Page's JSON when the dialog came
                            // from a group slot.
                            mGroup.fromJSON(page.toJSON());
                            mGroup.setGroup_name(copyFromPageGroupAdapter.getGroupAppendedName(mGroup.getGroup_name()));
                            objectList.add(objectList.size() - 1, mGroup);
                        }
                    } else if (view.getTag() instanceof Group) {
                        Group group = (Group) view.getTag();

                        if (isFrom.compareTo("page") == 0) {

                            Page mPage = new Page();
                            mPage.fromJSON(group.toJSON());
                            mPage.setPage_name(copyFromPageGroupAdapter.getAppendedName(mPage));
                            objectList.add(objectList.size() - 1, mPage);
                        } else {
                            Group mGroup = new Group();
                            mGroup.fromJSON(group.toJSON());
                            mGroup.setGroup_name(copyFromPageGroupAdapter.getGroupAppendedName(mGroup.getGroup_name()));
                            objectList.add(objectList.size() - 1, mGroup);
                        }
                    } else if (view.getTag() instanceof String) {
                        if (isFrom.compareTo("page") == 0) {
                            Page page = new Page("Page " + (pos + 1), null);
                            objectList.add(objectList.size() - 1, page);
                        } else {
                            Group Group = new Group("Group " + (pos + 1), null);
                            objectList.add(objectList.size() - 1, Group);
                        }
                    }
                    // On a JSONException nothing is inserted, the list is not refreshed and the
                    // dialog stays open.
                    notifyDataSetChanged();
                    alertDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
