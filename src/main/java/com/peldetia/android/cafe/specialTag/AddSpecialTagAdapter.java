/*
 * Shows a comma-separated list of all tags as checkbox rows and tracks which ones are picked for
 * one dish. The full list comes from the constructor's string or, after updateTagList, from the
 * value SpecialTag stores; the dish's current tags sit in a separate working list. Callers use
 * initialToogle to seed a row's check from the dish's tags and toggle for later taps, and both
 * fill tempList. getTags joins tempList back into a comma-separated string, and getView reads the
 * same list, so redrawn rows show the picked state.
 */
package com.peldetia.android.cafe.specialTag;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddSpecialTagAdapter extends BaseAdapter{
    List<String> tagsList = new ArrayList<>();
    List<String> currentDishtagsList = new ArrayList<>();
    /**
     * Tags picked so far, in picking order; both the row checks and getTags read this list.
     */
    List<String> tempList = new ArrayList<>();
    String tag,currentDishTags;
    Activity activity;


    public AddSpecialTagAdapter(String tag,Activity activity,String currentDishTags){
        this.tag = tag;
        this.activity = activity;
        this.currentDishTags = currentDishTags;
        initList();
    }

    private void initList(){
        // Arrays.asList gives a fixed-size list; split keeps empty pieces between commas but drops
        // trailing ones, so "a,,b" gives three rows and "a,b," gives two.
        tagsList = Arrays.asList(tag.split("\\,"));
        // Entries are appended and never cleared here, so a later updateTagList call adds the same
        // dish tags a second time.
        if(currentDishTags!=null) {
            String[] temp = currentDishTags.split("\\,");
            for(int i = 0;i<temp.length;i++){
                currentDishtagsList.add(temp[i]);
            }
        }
    }

    public void updateTagList(){
        tag = SpecialTag.getAllTag(activity);
        initList();
    }

    @Override
    public int getCount() {
        if(tagsList == null)
            return 0;
        return tagsList.size();
    }

    @Override
    public Object getItem(int position) {
        return tagsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView, so no state carries over
        // between positions.
        convertView = LayoutInflater.from(activity).inflate(R.layout.custom_special_tag_dialog_view,parent,false);
        initView(convertView,(String)getItem(position),position);
        return convertView;
    }

    private void initView(View view,String item,int pos){
        TextView tvTag = (TextView)view.findViewById(R.id.tv_tag);
        CheckBox chTag = (CheckBox) view.findViewById(R.id.ch_tag);
        View viewLine = view.findViewById(R.id.view_line);
        LinearLayout layoutView = (LinearLayout)view.findViewById(R.id.layout_view);
        LinearLayout layoutEdit = (LinearLayout)view.findViewById(R.id.layout_edit);
        layoutEdit.setVisibility(View.GONE);
        layoutView.setVisibility(View.VISIBLE);
        viewLine.setVisibility(View.VISIBLE);
        tvTag.setText(item);
        // The check comes from tempList, not from the dish's tags; a row shows checked only after
        // initialToogle or toggle has put its tag there.
        chTag.setChecked(tempList.contains(item));
        // The last row gets no divider below it.
        if(pos == tagsList.size() -1 )
            viewLine.setVisibility(View.GONE);
    }

    public void clearTempList(){
        tempList.clear();
    }

    /**
     * Matches the first equal entry and removes it, so each occurrence answers true once: with
     * dish tags "vegan", two calls with "vegan" return true and then false.
     */
    public boolean isTagAdded(String item){
        for(int i = 0;i<currentDishtagsList.size();i++){
            if(currentDishtagsList.get(i).compareTo(item) == 0){
                currentDishtagsList.remove(currentDishtagsList.get(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Because isTagAdded consumes its match, a tag is added to tempList at most as many times as
     * the dish lists it.
     */
    public void initialToogle(CheckBox chTag,String tag){
        if(isTagAdded(tag)){
            tempList.add(tag);
            chTag.setChecked(true);
        }else{
            chTag.setChecked(false);
        }
    }


    public void toggle(CheckBox chTag,String tag){
        // List.remove(Object) drops only the first equal entry.
        if(tempList.contains(tag)){
            tempList.remove(tag);
            chTag.setChecked(false);
        }else{
            tempList.add(tag);
            chTag.setChecked(true);
        }
    }

    /**
     * Joins the picked tags with commas in picking order: picking vegan and then alcohol gives
     * "vegan,alcohol", and picking nothing gives an empty string.
     */
    public String getTags(){
        StringBuilder tag = new StringBuilder();
        int i;
        for(i=0;i< tempList.size();i++){
            if(i==0){
                tag.append(tempList.get(i));
            }else{
                tag.append(",").append(tempList.get(i));
            }
        }

        return tag.toString();
    }

}
