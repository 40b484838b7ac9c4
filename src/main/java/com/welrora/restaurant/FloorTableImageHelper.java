/*
 * Resolves a table's image id to the drawable to show on the floor plan. The id can be a drawable
 * resource id, which a lazily built static map turns into a position. It can also already be a
 * position. That position indexes the floor_view_table_image typed array. A position past the
 * array's end is logged as a warning and falls back to a single round table image.
 */
package com.welrora.restaurant;

import android.content.Context;
import android.content.res.TypedArray;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;

import java.util.HashMap;

public class FloorTableImageHelper {
  /**
   * Loaded once, from the resources of whichever context is passed on the first call, and then
   * shared by every later call.
   */
  static TypedArray array = null;
  static HashMap<Integer, Integer> floorImage = null;

  public static int getFloorImageResourceId(Context context, int id) {
    // The map and the typed array are built together on the first call, so both exist before any
    // lookup below.
    if (floorImage == null) {
      floorImage = new HashMap<>();
      floorImage.put(new Integer(R.drawable.floor_rectangle_twelve), 0);
      floorImage.put(new Integer(R.drawable.floor_rectangle_ten), 1);
      floorImage.put(new Integer(R.drawable.floor_rectangle_sixteen), 2);
      floorImage.put(new Integer(R.drawable.floor_rectangle_tewnty), 3);
      floorImage.put(new Integer(R.drawable.floor_round_single_left), 4);
      floorImage.put(new Integer(R.drawable.floor_round_single_bottom), 5);
      floorImage.put(new Integer(R.drawable.floor_round_single_top), 6);
      floorImage.put(new Integer(R.drawable.floor_round_two_horizontal), 7);
      floorImage.put(new Integer(R.drawable.floor_rectangle_six_vertical), 8);
      floorImage.put(new Integer(R.drawable.floor_round_single_right), 9);

      floorImage.put(new Integer(R.drawable.floor_ic_fullscreen), 10);
      floorImage.put(new Integer(R.drawable.floor_ic_arrow_drop_down), 11);
      floorImage.put(new Integer(R.drawable.floor_ic_launcher_background), 12);
      floorImage.put(new Integer(R.drawable.floor_ic_fullscreen_exit), 13);
      floorImage.put(new Integer(R.drawable.floor_rectangle_six_horizontal), 14);
      floorImage.put(new Integer(R.drawable.floor_round_sixteen), 15);
      floorImage.put(new Integer(R.drawable.floor_button_border_color), 16);
      floorImage.put(new Integer(R.drawable.floor_rectangle_two_vertical), 17);
      floorImage.put(new Integer(R.drawable.floor_round_eight), 18);
      floorImage.put(new Integer(R.drawable.floor_round_twelve), 19);
      floorImage.put(new Integer(R.drawable.floor_rectangle_four), 20);
      floorImage.put(new Integer(R.drawable.floor_rectangle_two_horizontal), 21);
      floorImage.put(new Integer(R.drawable.floor_round_ten), 22);
      floorImage.put(new Integer(R.drawable.floor_ic_zoom_in), 23);
      floorImage.put(new Integer(R.drawable.floor_round_four), 24);
      floorImage.put(new Integer(R.drawable.floor_round_twenty), 25);
      floorImage.put(new Integer(R.drawable.floor_rectangle_eight), 26);

      array =  context.getResources().obtainTypedArray(R.array.floor_view_table_image);
    }

    // A key here means the caller passed a drawable id; for example,
    // R.drawable.floor_rectangle_ten becomes position 1. Any other value is taken as a position
    // unchanged.
    if (floorImage.containsKey(id)) {
      id = floorImage.get(id);
    }

    // getResourceId returns 0 when the entry at that position is not a resource.
    if (id < array.length())
      return array.getResourceId(id, 0);
    else {
      DishManager.eventWarning("FloorData", "Floor image not found id - " + id);
      return R.drawable.floor_round_single_top;
    }
  }
}
