/*
 * Binds a list of PriceDish entries to grid cells inflated from self_order_new_dish. Each cell
 * shows the dish thumbnail, name, price label and price, a chef badge, and a tick when the shared
 * SelfOrderHelper.mOrder holds a pending detail for that dish and price. Cells come from a pool of
 * inflated views rather than the framework's convertView. getView takes the first pool view at or
 * after the position that has no parent, and inflates and pools a new one when none is free. Taps
 * are forwarded with the bound PriceDish to the single registered listener.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderMenuGridGridAdapter extends BaseAdapter
{
    public static final String          TAG = SelfOrderMenuGridGridAdapter.class
                                                    .getSimpleName();

    private Context mContext;
    /**
     * Number of grid columns. It is zero until setColCount runs, and hasPaddingLeft divides by it,
     * so getView throws ArithmeticException if it is called while this is still zero.
     */
    private int                         mColCount;
    private DishManager                 mDishManager;
    private List< PriceDish >           mDataList;
    private Typeface                 mTypeFaceDish;
    private int 					 mPadding;
    /**
     * Pool of inflated cells, each tagged with its ViewHolder under R.id.view_holder_tag; it grows
     * whenever getView finds no free view.
     */
    private ArrayList<View>				mConvertViewList;

    /**
     * Caches the child views of one cell so rebinding a pooled cell skips the findViewById
     * lookups.
     */
    static class ViewHolder
    {
        View rootView;
        ImageView imageViewDish;
        ImageView imageViewChef;
        TextView textViewName;
        TextView textViewPriceName;
        TextView textViewPrice;
        ImageButton imageButtonAdd;
        ImageView imageViewChecked;
    }

    public SelfOrderMenuGridGridAdapter(Context context, Typeface typeFaceDish, Order order, int padding) {
        this.mContext = context;
        this.mTypeFaceDish = typeFaceDish;
        this.mPadding = padding;
        mDishManager = DishManager.getInstance();

        // mColCount is still 0 here because setColCount can only be called after construction, so
        // the pool is sized with zero columns and starts empty; cells are then created on demand
        // in getView.
        initConvertViewList();
    }

    private void initConvertViewList()
    {
        // mContext must be an Activity; this cast and the ones in getView throw ClassCastException
        // otherwise.
        int screenHeight = DisplayTools.getScreenHeight( (Activity) mContext );
        int itemHeight = (int) DisplayTools.pxFromDp(mContext, 255);
        int padding = (int) DisplayTools.pxFromDp(mContext, 70);
        int bottomHeight = (int) DisplayTools.pxFromDp(mContext, 68);

        screenHeight = screenHeight - padding - bottomHeight;

        // Rows that fit between the top and bottom bars, plus 40 spare rows. Example at 2 px per
        // dp on a 1920 px screen: item 510, bars 140 and 136, so (1920 - 276) / 510 = 3, plus 40
        // gives 43 rows, and 3 columns would give 129 pooled cells.
        int row =  screenHeight / itemHeight + 40;
        int col = mColCount;
        int maxSize = col * row;


        mConvertViewList = new ArrayList<View>();
        for (int i = 0; i < maxSize; i++) {
            ViewHolder holder = new ViewHolder();
            View convertView = ( (Activity) mContext ).getLayoutInflater().inflate(R.layout.self_order_new_dish, null, false);
            holder.rootView = convertView.findViewById( R.id.layout_container );
            holder.imageButtonAdd = (ImageButton) convertView
                    .findViewById( R.id.image_button_add );
            holder.imageViewChecked = (ImageView) convertView.findViewById( R.id.image_view_checked );
            holder.imageViewDish = (ImageView) convertView.findViewById( R.id.image_view_dish );
            holder.imageViewChef = (ImageView) convertView.findViewById( R.id.image_view_chef );
            holder.textViewName = (TextView) convertView.findViewById( R.id.text_view_name );
            holder.textViewPriceName = (TextView) convertView.findViewById( R.id.text_view_price_name );
            holder.textViewPrice = (TextView) convertView.findViewById( R.id.text_view_price );
            convertView.setTag( R.id.view_holder_tag, holder );

            mConvertViewList.add(convertView);
        }
    }

    public void setData( List< PriceDish > dataList )
    {
        this.mDataList = dataList;
        // The list is kept as passed, not copied, and the attached grid then calls getView again
        // for it.
        notifyDataSetChanged();
    }

    public void setColCount( int col )
    {
        this.mColCount = col;
    }

    @Override
    public int getCount()
    {
        // A null list, as before the first setData, shows an empty grid.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public PriceDish getItem( int position )
    {
        return mDataList == null ? null : mDataList.get(position);
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    private boolean hasPaddingLeft( int position )
    {
        // True for the first cell of each row; with 3 columns, positions 0, 3 and 6 get the left
        // padding.
        return position % mColCount == 0;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder = null;
        // The framework's convertView is discarded, and only a pool view without a parent is
        // reused.
        convertView = getConvertView(position);

        if(convertView == null) {
            Logging.writeLog(TAG, "convertview == null");
            holder = new ViewHolder();
            convertView = ( (Activity) mContext ).getLayoutInflater().inflate(R.layout.self_order_new_dish, parent, false);
            holder.rootView = convertView.findViewById( R.id.layout_container );
            holder.imageButtonAdd = (ImageButton) convertView
                    .findViewById( R.id.image_button_add );
            holder.imageViewChecked = (ImageView) convertView.findViewById( R.id.image_view_checked );
            holder.imageViewDish = (ImageView) convertView.findViewById( R.id.image_view_dish );
            holder.imageViewChef = (ImageView) convertView.findViewById( R.id.image_view_chef );
            holder.textViewName = (TextView) convertView.findViewById( R.id.text_view_name );
            holder.textViewPriceName = (TextView) convertView.findViewById( R.id.text_view_price_name );
            holder.textViewPrice = (TextView) convertView.findViewById( R.id.text_view_price );
            convertView.setTag( R.id.view_holder_tag, holder );

            // Pooling the new cell lets a later getView reuse it once the grid detaches it.
            mConvertViewList.add(convertView);
        }
        else{
            Logging.writeLog(TAG,"convertview != null");
            holder = (ViewHolder) convertView.getTag( R.id.view_holder_tag );
        }
        
        // The cell gets left padding only in the first column, plus 22 dp on top, mPadding on the
        // right and none at the bottom.
        holder.rootView.setPadding(hasPaddingLeft( position ) ? mPadding : 0, (int) DisplayTools.pxFromDp(mContext, 22), mPadding, 0);
        final PriceDish priceDish = getItem( position );
        if ( priceDish != null ) {
            // Only the first picture of the dish is used; a null thumbnail falls back to the logo
            // drawable.
            final Picture image = priceDish
                    .getDish()
                    .getPicture( 0 );

            Bitmap icon = mDishManager.getImageThumb(image, true);

            if ( icon == null ) {
                holder.imageViewDish.setImageResource( R.drawable.logo_white );
            } else {
                holder.imageViewDish.setImageBitmap( icon );
            }
            
                                                   
            // The typeface tag marks a name view that already has mTypeFaceDish, so a pooled cell
            // gets it set only once.
            if(holder.textViewName.getTag() == null && mTypeFaceDish != null)
            {            	
            	holder.textViewName.setTypeface(mTypeFaceDish);
            	holder.textViewName.setTag(mTypeFaceDish);
            }
            

            holder.textViewName.setText(SelfOrderHelper.getDishName( priceDish.getDish().getName(), mDishManager ) );
            holder.textViewPriceName.setText( mDishManager.pricesName.getPrintableName(priceDish.getIndicatedPrice().getNameId()));
            holder.textViewPrice.setText( SelfOrderHelper.getPrice( mContext, priceDish.getIndicatedPrice().getValue() ) );

            if ( priceDish.getDish().isChefRecommeded() ) {
                holder.imageViewChef.setVisibility( View.VISIBLE );
                holder.imageViewChecked.setImageResource( R.drawable.self_demo_chef_recommendation );
            } else {
                holder.imageViewChef.setVisibility( View.GONE );
                holder.imageViewChecked.setImageBitmap(null);
            }

            List< OrderDetail > orderDetails = null;

            try {
                String dishName;
                // The pending detail is matched by dish id, the price's printable name and the
                // price value; the name is Standard when its id is not found. Any exception leaves
                // orderDetails null, which hides the tick below.
                Name name = mDishManager.pricesName.findName(priceDish.getIndicatedPrice().getNameId());
                if(name != null)
                    dishName = name.getName();
                else
                    dishName = "Standard";

                orderDetails = SelfOrderHelper.mOrder.findPendingOrderDetail(
                        priceDish.getDish().getId(),
                        dishName,
                        priceDish.getIndicatedPrice().getValue(), null );
            } catch ( Exception e ) {

            }

            if ( orderDetails != null && orderDetails.size() > 0 ) {
                holder.imageViewChecked.setVisibility( View.VISIBLE );
                holder.imageViewChecked.setImageResource( R.drawable.self_demo_ic_tick );
            } else {
                holder.imageViewChecked.setVisibility( View.GONE );
                holder.imageViewChecked.setImageBitmap(null);
            }

            // The dish travels in the view tags and the listeners read it at tap time, so a pooled
            // cell rebound to another position reports the dish it currently shows.
            holder.imageButtonAdd.setTag(priceDish);
            holder.imageButtonAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAddPressed( (PriceDish) v.getTag());
                    }
                }
            });

            holder.rootView.setTag(R.id.price_dish_tag,priceDish);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                       mListener.onItemPressed( (PriceDish) v.getTag(R.id.price_dish_tag));
                    }
                }
            });
            holder.imageButtonAdd.setClickable(true);
        }

        return convertView;
    }

    // Returns the first cached view from the given position on that has no parent;
    // running past the end of the cache ends in the catch and yields null.
    private View getConvertView(int position) {
        View convertView = null;
            try {
                // Because the search starts at position, a free view at a lower index is skipped;
                // a position at or past the pool size gets null, so getView inflates a new cell.
                for(int i = position; ; i++){
                    convertView = mConvertViewList.get(i);
                    if(convertView != null)
                    {
                        if(convertView.getParent() == null)
                        {
                            return convertView;
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;
    }

    public interface SelfOrderMenuGridGridAdapterListener
    {
        void onAddPressed( PriceDish item );

        void onItemPressed( PriceDish item );
    }

    /**
     * Only one listener is held: each add call replaces the previous one, and while it is null,
     * taps do nothing.
     */
    private SelfOrderMenuGridGridAdapterListener mListener;

    public void addSelfOrderMenuGridGridAdapterListener(
            SelfOrderMenuGridGridAdapterListener listener )
    {
        this.mListener = listener;
    }
}
