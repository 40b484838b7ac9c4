/*
 * Feeds a grid of table shapes taken from Table.elements(), one cell per element. Each cell shows
 * the element's image, scaled by the element's width, and its text in black. getView reads each
 * element straight from that list by position.
 */
package com.welrora.restaurant;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;

public class LeftTableAdapter extends BaseAdapter {
  private Context context;

  public LeftTableAdapter(Context context) {
    this.context = context;
  }

  /**
   * Decodes the whole resource, then scales it without filtering to a square of reqWidth pixels
   * per side.
   */
  public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                       int reqWidth, int reqHeight) {

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
    bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqWidth, false);
    return bitmap;
  }

  @Override
  public int getCount() {
    return Table.elements().size();
  }

  @Override
  public Object getItem(int pos) {

    return null;
  }

  @Override
  public long getItemId(int pos) {
    return 0;

  }

  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Reuses a recycled cell when one is given; otherwise inflates a new cell without a parent.
    if (convertView == null) {
      convertView = inflater.inflate(
          R.layout.floor_floorview_left_grid,
          null);
    }
    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
    imageView.requestLayout();
    // The cell's layout width sets the scale. An element at minSize gets two-thirds of it, and
    // each extra unit of width adds width/(3*maxSize). For example, width 90, maxSize 120 and w 60
    // above minSize gives 60*90/360 + 60 = 75 px, all in integer arithmetic.
    int width = imageView.getLayoutParams().width;
    // scale the table image by its width relative to the table size range
    int size = (Table.elements().get(position).w - Table.minSize) * width / (Table.maxSize * 3) + width * 2 / 3;
    Bitmap resized = decodeSampledBitmapFromResource(context.getResources(),
        FloorTableImageHelper.getFloorImageResourceId(context, Table.elements().get(position).getImagId()),
        size,
        size);
    imageView.setImageBitmap(resized);

    TextView textView = (TextView) convertView
        .findViewById(R.id.textview);
    textView.setText(Table.elements().get(position).text);
    textView.setTextColor(context.getResources()
        .getColor(R.color.black));

    return convertView;

  }

}
