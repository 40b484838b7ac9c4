/*
 * Lists the current tags as removable rows followed by an add row. The tag string is split on
 * commas into tagsList, and the sentinel "add" is always appended last; getView shows the last
 * position as an add icon and every other position as PREFIX followed by the tag. deleteTag
 * expects that displayed text and strips PREFIX before removing, and getSpecialTags joins the list
 * back while skipping the sentinel. Neither addTag nor deleteTag calls notifyDataSetChanged, so
 * the caller has to.
 */
package com.peldetia.android.cafe.specialTag;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.List;

public class ViewSpacialTagAdapter extends BaseAdapter{
    Activity activity;
    String tag;
    List<String> tagsList = new ArrayList<>();
    /**
     * Shown before each tag; deleteTag strips it again, so a row's displayed text maps back to its
     * tag.
     */
    private final String PREFIX = " [X] ";

    public ViewSpacialTagAdapter(String tag,Activity activity){
        this.tag = tag;
        this.activity = activity;
        initTagList();
    }

    private void initTagList(){
        tagsList.clear();
        if(this.tag!=null && !TextUtils.isEmpty(tag)) {
            String[] tags = tag.split("\\,");
            for (String string : tags) {
                tagsList.add(string);
            }
        }
        // Appended even when there are no tags, so the list always holds at least the add row.
        tagsList.add("add");
    }

    public void addTag(String tag){
        // Replaces the whole list rather than adding one tag: the argument is the full
        // comma-separated string, with one leading comma dropped.
        this.tag = (tag.startsWith(","))?tag.substring(1):tag;
        initTagList();
    }

    public void deleteTag(String tag){
        // Strips every occurrence of PREFIX, then removes the first matching entry; a name not in
        // the list leaves the list unchanged.
        tag = tag.replace(PREFIX,"");
        tagsList.remove(tag);

    }

    public String getSpecialTags(){
        StringBuilder tag = new StringBuilder();
        int i;
        for(i = 0;i<tagsList.size();i++){
            // Skips the sentinel and also any tag literally named "add".
            if(tagsList.get(i).compareTo("add") == 0){
                continue;
            }
            // The comma depends on the index, not on what has been written, so when entry 0 is
            // skipped the result starts with a comma.
            if(i ==0){
                tag.append(tagsList.get(i));
            }else{
                tag.append(",").append(tagsList.get(i));
            }
        }

        return  tag.toString();
    }


    @Override
    public int getCount() {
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
        SpecialTagViewHolder holder;
        // Rows are recycled, so initView sets the visibility of both views every time.
        if(convertView == null){
            holder = new SpecialTagViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.custom_special_tag_view,parent,false);
            holder.tvTag = (TextView)convertView.findViewById(R.id.tv_tag);
            holder.ivAddTag = (ImageView)convertView.findViewById(R.id.iv_add_tag);
            convertView.setTag(holder);
        }else{
            holder = (SpecialTagViewHolder)convertView.getTag();
        }
        return initView(convertView,(String)getItem(position),position,holder);
    }

    private View initView(View view,String item,int pos,SpecialTagViewHolder holder){
        // The add icon is chosen by position, not by the item's text, so this holds only while the
        // sentinel stays last.
        if(tagsList.size()-1 == pos ){
            holder.tvTag.setVisibility(View.GONE);
            holder.ivAddTag.setVisibility(View.VISIBLE);

        }else{
            holder.ivAddTag.setVisibility(View.GONE);
            holder.tvTag.setVisibility(View.VISIBLE);
            holder.tvTag.setText(String.format("%s%s",PREFIX,item));
        }
        return view;
    }

    private class SpecialTagViewHolder{
        TextView tvTag;
        ImageView ivAddTag;
    }
}
