/*
 * Feeds a list view with search results plus an optional trailing "more" row, shown whenever a
 * more-result string has been set. Each result row shows its size and title and a thumbnail
 * decoded from the result's local thumbnail file. Decoded thumbnails are kept in a map keyed by
 * file path, so scrolling back reuses them until clearCache recycles them all.
 */
package com.peldetia.android.cafe.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchItemAdapter extends BaseAdapter {

    static final String TAG = "SearchItemAdapter";
    Context context;
    List<SearchResult> lSearchResult;
    /**
     * When non-null, adds one extra row after the results whose item is this string.
     */
    String mMoreResult = null;
    /**
     * Counts added results separately from the list size; update and addCounter raise it, and only
     * update with false resets it.
     */
    int counter = 0;
    /**
     * Decoded 80x80 thumbnails keyed by absolute file path; a failed decode leaves no entry.
     */
    HashMap<String, Bitmap> cache = new HashMap();

    public SearchItemAdapter(Context c) {
        context = c;
        lSearchResult = new ArrayList<SearchResult>();
    }

    /**
     * Passing false clears the list and counter before adding, while true appends; a null result
     * only clears or refreshes.
     */
    public void update(SearchResult r, Boolean bEraseDate) {
        if (bEraseDate == false) {
            lSearchResult.clear();
            counter = 0;
        }
        if (r != null) {
            lSearchResult.add(r);
            counter++;
        }
        this.notifyDataSetInvalidated();
    }

    public void addCounter() {
        counter++;
    }

    public int getCounter() {
        return counter;
    }

    public void setMoreResult(String mMoreResult) {
        this.mMoreResult = mMoreResult;
    }

    /**
     * Each bitmap is recycled inside its own try, so one failure does not stop the rest. Call only
     * when no row still shows these bitmaps, because drawing a recycled bitmap throws.
     */
    public void clearCache() {

        for (Map.Entry<String, Bitmap> entry : cache.entrySet()) {
            try {
                Bitmap bm = entry.getValue();
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            } catch (Exception Exception) {
            }
        }
        cache.clear();

    }

    @Override
    public int getCount() {
        if (lSearchResult == null) {
            return 0;
        }

        // Example: three results with a more string give a count of four.
        if (mMoreResult != null) {
            return lSearchResult.size() + 1;
        }

        return lSearchResult.size();
    }

    @Override
    public Object getItem(int i) {
        // An index equal to the list size is the "more" row and returns the more string, or null
        // if it is unset.
        if (lSearchResult == null || i > lSearchResult.size()) {
            return null;
        }

        if (i == lSearchResult.size()) {
            return mMoreResult;
        }

        return lSearchResult.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        if (v == null) {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.image_item_search_result, null);
        }
        Object object = getItem(i);
        TextView label = (TextView) v.findViewById(R.id.TextViewTitle);
        ImageView imgView = (ImageView) v.findViewById(R.id.imageViewCapture);

        // Any non-result item, the more string or null, is drawn as a "more" row with its image
        // hidden.
        if (object instanceof SearchResult) {
            SearchResult sr = (SearchResult) getItem(i);
            if (sr != null) {
                // Recycled views may come from a hidden "more" row, so visibility must be
                // restored.
                imgView.setVisibility(View.VISIBLE);
                // Height is printed before width, e.g. "Size:600 x 800".
                label.setText("Size:" + sr.getHeight() + " x " + sr.getWidth() + "\n" + sr.getTitle());
                if (sr.getThumbnailFile() != null) {
                    File f = sr.getThumbnailFile();
                    Bitmap imgBit = cache.get(f.getAbsolutePath());

                    if (imgBit == null) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Scales the decode by file size: a 600,000-byte file gives 2, and
                            // anything under 250,000 bytes gives 0, clamped to 1.
                            options.inSampleSize = (int) (f.length() / 250000L);

                            if (options.inSampleSize <= 0) {
                                options.inSampleSize = 1;
                            }
                            // Scales and center-crops the decoded bitmap to an 80x80 square.
                            imgBit = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(f.getAbsolutePath(), options),
                                    80, 80);
                            cache.put(f.getAbsolutePath(), imgBit);
                        } catch (Throwable e) {
                            // On failure imgBit stays null, and the placeholder is set below.
                            Log.e(TAG, "Throwable when extractThumbnail", e);
                        }
                    }
                    if (imgBit != null) {
                        imgView.setImageBitmap(imgBit);
                    } else {
                        imgView.setImageResource(R.drawable.empty_dish);
                    }
                } else {
                    imgView.setImageResource(R.drawable.empty_dish);
                }
            }
        } else {
            imgView.setVisibility(View.INVISIBLE);
            label.setText("more");
        }

        // Lets click handlers read the row's item back from the view.
        v.setTag(object);
        return v;

    }
}
