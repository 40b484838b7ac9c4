/*
 * Displays one table on the floor plan as a compound view built from the floor_floorview layout:
 * the table image sized from the table, its number, a status icon, a progress bar with a label,
 * and an order-count badge. Three constructors fill it once: from a FloorTable with a display
 * mode, from a table plus a separate number, or from JSON. Each of them first calls initView to
 * find the child views. update later resets the icon, label, badge, bar and image background from
 * the manager's table status and a GroupTable's dish counts.
 */
package com.welrora.restaurant;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.setting.PrefManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorView extends LinearLayout implements Serializable {
  final static String TAG = "FloorView";
  /**
   * Keys read by the JSON constructor. Every value is read as a string and then parsed, including
   * resource ids and coordinates.
   */
  private final static String TABLE_NO = "tableNo";
  private final static String STATUS = "status";
  private final static String PROGRESS = "progress";
  private final static String TABLE_POSITION_X = "table_position_x";
  private final static String TABLE_POSITION_Y = "table_position_y";
  private final static String TABLE_OUTLINE_COLOR = "tableOutlineColor";
  private final static String TABLE_BG_COLOR = "tableBgColor";
  private final static String IMAGE_POSITION = "image_position";
  /**
   * Set by initView from the inflated layout. Every constructor calls initView first, so these are
   * assigned before any other use.
   */
  ImageView imageView, image_table, image_order;
  TextView tv_table_no;
  TextView tvProgress, tvOrder;
  ProgressBar progressBar;
  RelativeLayout tableLayout;
  DishManager manager=null;

  RelativeLayout orderLayout;

  /**
   * Backgrounds that update picks for the table image by dish progress; it uses positions 0, 1, 3
   * and 4.
   */
  private int[] colorarray = {
      R.color.grey_v2, R.color.floor_newOrder, R.color.floor_progress1,
      R.color.floor_progress2, R.color.floor_finish, R.color.floor_disable
  };

  private String[] statusarray = {"MERGE", "CLOSED", "PAUSED ", "OCCUPIED ", "RESERVED"};

  /**
   * Layout-inflation constructors build the child views only; size, position and content stay as
   * the layout defines them.
   */
  public FloorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public FloorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * Build the view for a floor table
   *
   * @param table         table to display
   * @param mode          color resource that selects the display mode
   */
  public FloorView(Context context, FloorTable table, int mode) {
    super(context);
    this.initView();
    this.image_table.requestLayout();
    // The drawn size is half the table's stored size in dp, using integer division: _h of 75 gives
    // 37 dp, which is 74 px at 320 dpi.
    image_table.getLayoutParams().height = (int) convertDpToPixel(table._h / 2, context);
    image_table.getLayoutParams().width = (int) convertDpToPixel(table._w / 2, context);
    // mode is compared against color resource ids. floor_white shows the status widgets, paints
    // the table image with the table's own background color and makes the layout white.
    if (mode == R.color.floor_white) {
      imageView.setVisibility(VISIBLE);
      progressBar.setVisibility(VISIBLE);
      tvProgress.setVisibility(VISIBLE);
      image_table.setBackgroundResource(table._bg_color);
      tableLayout.setBackgroundColor(getResources().getColor(mode));

    } else if (mode == R.color.floor_white_default) {
      imageView.setVisibility(GONE);
      progressBar.setVisibility(GONE);
      tvProgress.setVisibility(GONE);
      tvOrder.setVisibility(GONE);
      orderLayout.setVisibility(GONE);

    } else {
      imageView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      tvProgress.setVisibility(View.VISIBLE);
      tvOrder.setVisibility(View.GONE);
      orderLayout.setVisibility(GONE);
      tableLayout.setBackgroundColor(getResources().getColor(R.color.blue_v2));
    }
    // The helper accepts either a drawable id or a position in _img.
    image_table.setImageResource(FloorTableImageHelper.getFloorImageResourceId(context, table._img));
    this.setX(table.x);
    this.setY(table.y);
    this.tv_table_no.setText(table.name.trim());
    try {
      String progress = table.progress;
      // The FloorTable constructor leaves progress empty, so a new table shows 0/5.
      if (TextUtils.isEmpty(progress))
        progress = "0";

      tvProgress.setText(String.valueOf(progress + "/5"));
      int process = Integer.parseInt(progress);
      // Each step adds 20 to the bar's current progress, so progress 3 adds 60; the label assumes
      // five steps.
      for (int i = 1; i <= process; i++) {
        progressBar.setProgress(progressBar.getProgress() + 20);
      }
    }catch (Exception ex){
      DishManager.eventError(TAG, TAG + " has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }
    String status = table.status;
    // Only exact matches change the icon. Any other text, including the empty status a new
    // FloorTable starts with, leaves the layout's icon.
    switch (status) {
      case "PAUSED":
        imageView.setImageResource(R.drawable.noti_pause);
        break;
      case "MERGE":
        imageView.setImageResource(R.drawable.noti_merge);
        break;
      case "RESERVED":
        imageView.setImageResource(R.drawable.noti_reserved);
        break;
      case "OCCUPIED":
        imageView.setImageResource(R.drawable.noti_play);
        break;
      case "CLOSED":
        imageView.setImageResource(R.drawable.noti_closed);
        break;
    }


  }

  /**
   * Build the view for a floor table with the given table number
   *
   * @param floorTableNo used for display table no
   * @param table        used for size, position and image
   */
  public FloorView(Context context, String floorTableNo, FloorTable table) {
    super(context);
    this.initView();

    image_table.requestLayout();
    image_table.getLayoutParams().height = (int) convertDpToPixel(table._h / 2, context);
    image_table.getLayoutParams().width = (int) convertDpToPixel(table._w / 2, context);

    tv_table_no.setText(floorTableNo);
    this.setX(table.x);
    this.setY(table.y);
    imageView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    tvProgress.setVisibility(View.VISIBLE);
    tvOrder.setVisibility(View.GONE);
    orderLayout.setVisibility(GONE);

    tableLayout.setBackgroundColor(getResources().getColor(R.color.blue_v2));
    image_table.setImageResource(FloorTableImageHelper.getFloorImageResourceId(context, table._img));
    // The tag holds the resolved drawable id, so the resource shown can be read back from the
    // view.
    image_table.setTag(FloorTableImageHelper.getFloorImageResourceId(context, table._img));
    tv_table_no.setGravity(Gravity.CENTER);

  }

  /**
   * Build the view from a JSON object
   *
   * @param jsonObject table data as JSON
   */
  public FloorView(Context context, JSONObject jsonObject) {
    super(context);
    this.initView();
    try {
      imageView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      tvProgress.setVisibility(View.VISIBLE);
      // Image and background are stored as raw resource ids in string form, not helper positions,
      // so they go straight to the setters.
      image_table.setImageResource(Integer.parseInt(jsonObject.getString(IMAGE_POSITION)));
      image_table.setBackgroundResource(Integer.parseInt(jsonObject.getString(TABLE_BG_COLOR)));
      this.setX(Float.parseFloat(jsonObject.getString(TABLE_POSITION_X)));
      this.setY(Float.parseFloat(jsonObject.getString(TABLE_POSITION_Y)));

      tableLayout.setBackgroundColor(getResources().getColor(R.color.floor_white));
      tv_table_no.setText(String.valueOf(jsonObject.getString(TABLE_NO)).trim());
      String progress = String.valueOf(jsonObject.getString(PROGRESS));
      tvProgress.setText(String.valueOf(progress + "/5"));
      // Same five-step scale as above: each step adds 20 to the bar.
      int process = Integer.parseInt(progress);
      for (int i = 1; i <= process; i++) {
        progressBar.setProgress(progressBar.getProgress() + 20);
      }

      switch (jsonObject.getString(STATUS)) {
        case "PAUSED":
          imageView.setImageResource(R.drawable.noti_pause);
          break;
        case "MERGE":
          imageView.setImageResource(R.drawable.noti_merge);
          break;
        case "RESERVED":
          imageView.setImageResource(R.drawable.noti_reserved);
          break;
        case "OCCUPIED":
          imageView.setImageResource(R.drawable.noti_play);
          break;
        case "CLOSED":
          imageView.setImageResource(R.drawable.noti_closed);
          break;
      }

    } catch (JSONException e) {
      e.printStackTrace();
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
  }

  /**
   * Scales by densityDpi over the 160 dpi baseline: 37 dp at 480 dpi gives 111 px.
   */
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float px = dp * (metrics.densityDpi / 160f);
    return px;
  }

  private void initView() {
    // Inflated without a parent and then added as this layout's only child, so the lookups below
    // search the inflated view.
    View view = inflate(getContext(), R.layout.floor_floorview, null);
    tv_table_no = (TextView) view.findViewById(R.id.tv_table_nocustom);
    tvProgress = (TextView) view.findViewById(R.id.flor_tv_progress);
    imageView = (ImageView) view.findViewById(R.id.img_status);
    progressBar = (ProgressBar) view.findViewById(R.id.floorprogress);
    image_table = (ImageView) view.findViewById(R.id.img_ll_right);
    tableLayout = (RelativeLayout) view.findViewById(R.id.layout_floorview);
    tvOrder = (TextView) view.findViewById(R.id.textViewNoOrder);
    orderLayout = (RelativeLayout) view.findViewById(R.id.order_layout);
    image_order=(ImageView) view.findViewById(R.id.img_order_morders);

    int size=getContext().getResources().getConfiguration().screenLayout& Configuration.SCREENLAYOUT_SIZE_MASK;
    //smaller order badge on extra large screens

    if(size==Configuration.SCREENLAYOUT_SIZE_XLARGE) {
      // These badge sizes are raw pixels, not dp.
      image_order.getLayoutParams().width = 50;
      image_order.getLayoutParams().height = 70;
    }
    else {
      image_order.getLayoutParams().width = 90;
      image_order.getLayoutParams().height = 120;
    }
      addView(view);
  }

  /**
   * A non-null group makes the status key "t:" followed by the name; without a group the name is
   * used as is.
   */
  public void update(DishManager m, String name, GroupTable g) {
    ImageView image = imageView;
    TextView label = tvProgress;
    Context c = m.getContext();
    TableStatus ts;
    if (g != null) {
      ts = m.getHashTableStatus("t:" + name);
    } else {
      ts = m.getHashTableStatus(name);
    }

    // A missing status, or EMPTY, goes to the note branch below instead.
    if (ts != null && ts.getStatus() != TableStatus.STATUS.EMPTY) {
      label.setVisibility(VISIBLE);
      image.setVisibility(VISIBLE);
      switch (ts.getStatus()) {
        case TableStatus.STATUS.OCCUPIED:
          image.setImageResource(R.drawable.noti_play);
          // Shows who holds the table: the attending staff first, then the device nickname, else
          // the generic occupied text.
          if (!TextUtils.isEmpty(ts.getAttendedBy())) {
            label.setText(c.getString(R.string.msg_table_occupied_browsing, ts.getAttendedBy()));
          } else if (!TextUtils.isEmpty(ts.getDeviceNickname())) {
            label.setText(c.getString(R.string.msg_table_occupied_browsing, ts.getDeviceNickname()));
          } else {
            label.setText(R.string.msg_table_occupied);
          }

          if (PrefManager.isDebug()) {
            DishManager.eventError("TABLE STATUS", name + " is occupied");
          }
          break;
        case TableStatus.STATUS.PAUSED:
          image.setImageResource(R.drawable.noti_pause);
          if (!TextUtils.isEmpty(ts.getAttendedBy())) {
            label.setText(c.getString(R.string.msg_table_occupied_paused, ts.getAttendedBy()));
          } else if (!TextUtils.isEmpty(ts.getDeviceNickname())) {
            label.setText(c.getString(R.string.msg_table_occupied_paused, ts.getDeviceNickname()));
          } else {
            // Without a name, a paused table shows the same text as an occupied one.
            label.setText(R.string.msg_table_occupied);
          }
          break;
        case TableStatus.STATUS.RESERVED:
          image.setImageResource(R.drawable.noti_reserved);
          // Reserved, closed and merged tables show the table note when there is one, else a fixed
          // text for that status.
          if (!TextUtils.isEmpty(ts.getTableInfo().getTableNote())) {
            label.setText(ts.getTableInfo().getTableNote());
          } else {
            label.setText(R.string.msg_table_reserved);
          }

          break;
        case TableStatus.STATUS.CLOSED:
          image.setImageResource(R.drawable.noti_closed);

          if (!TextUtils.isEmpty(ts.getTableInfo().getTableNote())) {
            label.setText(ts.getTableInfo().getTableNote());
          } else {
            label.setText(R.string.msg_table_closed);
          }
          break;
        case TableStatus.STATUS.MERGE:
          image.setImageResource(R.drawable.noti_merge);

          if (!TextUtils.isEmpty(ts.getTableInfo().getTableNote())) {
            label.setText(ts.getTableInfo().getTableNote());
          } else {
            label.setText(R.string.msg_table_merged);
          }
          break;
        // Any other status hides both icon and label.
        default:
          label.setVisibility(GONE);
          image.setVisibility(GONE);
          break;
      }

    } else {
      // With no active status, a group's note is shown with a user icon. Otherwise the label stays
      // visible but empty, and the icon is hidden.
      if (g != null && !TextUtils.isEmpty(g.getTableNote())) {
        label.setVisibility(VISIBLE);
        image.setVisibility(VISIBLE);
        label.setText(g.getTableNote());
        image.setImageResource(R.drawable.noti_user);
      } else {
        label.setVisibility(VISIBLE);
        label.setText("");
        image.setVisibility(GONE);
      }

    }

    // Without a group both stay 0, so the bar is empty and the image gets the no-order background.
    int total = 0;
    int completed = 0;
    orderLayout.setVisibility(GONE);
    if (g != null) {
      total = g.getDishesTotal();
      completed = g.getDishesCompleted();
      // The badge appears only for more than one order and is hidden otherwise.
      if(g.getOrderTotal()>1) {
        tvOrder.setText(String.valueOf(g.getOrderTotal()));
        tvOrder.setVisibility(View.VISIBLE);
        orderLayout.setVisibility(VISIBLE);
      }
      else{
        tvOrder.setVisibility(GONE);
      }

    }

    setTag(g);
    // The maximum is the dish count, so the bar shows the completed share; for example, 4 of 10
    // dishes fills 40 percent.
    progressBar.setMax(total);
    progressBar.setProgress(completed);
    // Background by progress: no dishes uses position 0, none completed position 1, all completed
    // position 4, and partly completed (for example 4 of 10) position 3.
    if (total == 0) {
      image_table.setBackgroundResource(colorarray[0]);
    } else if (completed == 0) {
      image_table.setBackgroundResource(colorarray[1]);
    } else if (completed == total) {
      image_table.setBackgroundResource(colorarray[4]);
    } else {
      image_table.setBackgroundResource(colorarray[3]);
    }

  }


}
