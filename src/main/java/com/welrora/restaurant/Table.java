package com.welrora.restaurant;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Each constructed table also registers its image in the shared FloorData and widens the static
 * width range, so the range spans every table built.
 */
public class Table extends AppCompatActivity {

    private int img;
    public String id;
    public int h;
    public int w;
    public String text;

    public static int maxSize = 0;
    public static int minSize = 0;
    public Table(int img, String text,  String id, int h, int w)

    {
        this.img = img;
        this.id = id;
        this.h=h;
        this.w=w;
        this.text=text;

        addTablemap(id,img);

        // Zero in both bounds marks "no table yet", so the first table seeds both bounds with its
        // width; a first width of 0 leaves the bounds unseeded for the next table.
        if (this.minSize==0 && this.maxSize==0)
        {
            this.maxSize=w;
            this.minSize=w;
        }
        if (w>this.maxSize)
        {
            this.maxSize=w;
        }
        if (w<this.minSize)
        {
            this.minSize=w;
        }

    }

    static void addTablemap(String id,int img){
        FloorData.getInstance().addTableMap(id,img);
    }

    static public ArrayList<Table> elements() {
        return FloorData.getInstance().getTableArrayList();
    }

    /**
     * The image comes from the shared FloorData map keyed by id, not the img field, so a later
     * registration under the same id wins.
     */
    int getImagId(){
        return FloorData.getInstance().getTableImage(this.id);
    }
}
