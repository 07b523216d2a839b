/*
 * Maps a seek bar's positions onto a fixed list of search radii in meters and reports the chosen
 * one when the user lets go. The list order sets the mapping, and isRadiusValid accepts the same
 * four values, so the two must change together. A static helper draws the filled circle used as a
 * map bitmap descriptor.
 */
package com.bratanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.bratanor.socialreminder.R;

import java.util.ArrayList;

public class RadiusUtils {

    public static final int KM = 1000;
    private ArrayList<Integer> mRadiusList;
    private RadiusCallbacks mCallback;
    public static final int RADIUS_TWO_KM = 2000;
    public static final int RADIUS_FIVE_KM = 5000;
    public static final int RADIUS_TEN_KM = 10000;
    public static final int RADIUS_TWENTY_FIVE_KM = 25000;
    public static final int RADIUS_FIFTY_KM = 50000;
    public static final int RADIUS_NONE = -1;
    public static final int RADIUS_MIN_KM = 1000;
    public static final int RADIUS_MAX_KM = 10;

    /**
     * The list must be filled before setMax; with four entries the bar runs from 0 to 3.
     */
    public RadiusUtils(SeekBar seekBar, RadiusCallbacks callback) {
        mRadiusList = new ArrayList<>();
        populateList();
        mCallback = callback;

        // dynamic based upon the number of elements in the list
        seekBar.setMax(mRadiusList.size() - 1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires only on release, not on each progress step, so a drag across several
                // positions reports one radius.
                mCallback.onRadiusSelected(getCurrentRadius(seekBar));
            }
        });
    }

    public static BitmapDescriptor getRadiusView(Context context) {
        // At 500 by 500 pixels, a circle of radius 250 at the center touches every edge; the
        // corners stay transparent.
        Bitmap bmp = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.blue));

        canvas.drawCircle(250, 250, 250, paint);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    private void populateList() {
        mRadiusList.add(RADIUS_TWO_KM);
        mRadiusList.add(RADIUS_FIVE_KM);
        mRadiusList.add(RADIUS_TEN_KM);
        mRadiusList.add(RADIUS_FIFTY_KM);
    }

    /**
     * Progress indexes the list: 0 gives 2000, 2 gives 10000, 3 gives 50000.
     */
    public Integer getCurrentRadius(SeekBar sb) {
        if (mRadiusList != null) {
            return mRadiusList.get(sb.getProgress());
        } else {
            return RADIUS_NONE;
        }
    }

    public static boolean isRadiusValid(int radius) {
        // Only the four list values pass; 25000 and -1 both return false.
        return radius != RADIUS_NONE && radius > 0
                && (radius == RADIUS_TWO_KM
                || radius == RADIUS_FIVE_KM
                || radius == RADIUS_TEN_KM
                || radius == RADIUS_FIFTY_KM);
    }

    public interface RadiusCallbacks {
        public void onRadiusSelected(int radius);
    }
}
