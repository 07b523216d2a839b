/*
 * Builds view animations that share a 500 ms duration and one linear interpolator: fades, slides
 * measured in fractions of the view's own size, and in/out sets that combine a fade with a
 * vertical slide. It also tweens a button's background between two theme colors and rotates a view
 * about its center. The two button colors are read from resources once, when the class loads, so
 * SRApplication must exist before first use.
 */
package com.bratanor.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

public class AnimUtils {
	public final static int LayoutAnimationDuration= 500;
	public final static int ViewAnimationDuration= 1500;
	public static  int COLOR_SELECTED_BUTTON_RES_ID    	=R.color.theme_accent;
	public static int COLOR_UNSELECTED_BUTTON_RES_ID  	=R.color.theme_primary;
	
	/**
	 * Resolved once at class initialization; later changes to the resources are not picked up.
	 */
	private static int COLOR_SELECTED_BUTTON = SRApplication.getInstance().getResources().getColor(COLOR_SELECTED_BUTTON_RES_ID);
	private static int COLOR_UNSELECTED_BUTTON = SRApplication.getInstance().getResources().getColor(COLOR_UNSELECTED_BUTTON_RES_ID);
	private final static Interpolator interpulator = new LinearInterpolator();

	public static AnimationSet getInAnimation() {
		// Passing true makes both children use the set's interpolator rather than their own linear
		// one, and the set's duration is applied to every child.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(getFadeInAnimation());
		set.addAnimation(getSlideInFromBottomAnimation());
		set.setDuration(LayoutAnimationDuration);
		return set;
	}
	public static AnimationSet getOutAnimation() {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(getFadeOutAnimation());
		set.addAnimation(getSlideOutToBottomAnimation());
		set.setDuration(LayoutAnimationDuration);
		return set;
	}
	public static Animation getFadeInAnimation() {
        AlphaAnimation alphaAnimationIn = new AlphaAnimation( 0f , 1f);
        alphaAnimationIn.setDuration(LayoutAnimationDuration);
        alphaAnimationIn.setInterpolator(interpulator);
        return alphaAnimationIn;
	}
	public static Animation getFadeOutAnimation() {
	    AlphaAnimation alphaAnimationOut= new AlphaAnimation( 1f,0f);
        alphaAnimationOut.setDuration(LayoutAnimationDuration);
        alphaAnimationOut.setInterpolator(interpulator);
        return  alphaAnimationOut;
	}
	public static Animation getNoAnimation() {
        // Alpha stays at 1 from start to end, so the view runs a 500 ms animation with no visible
        // change.
        AlphaAnimation alphaAnimationNo= new AlphaAnimation( 1f,1f);
        alphaAnimationNo.setDuration(LayoutAnimationDuration);
        alphaAnimationNo.setInterpolator(interpulator);
        return  alphaAnimationNo;
	}
	public static Animation getSlideInFromLeftAnimation() {
	    // With RELATIVE_TO_SELF, -1f means one full view width to the left, so a 200 px wide view
	    // starts 200 px left of its place and ends at 0.
	    TranslateAnimation slideInAnimation= new TranslateAnimation
                                ( Animation.RELATIVE_TO_SELF, -1f,    Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f );
        slideInAnimation.setDuration(LayoutAnimationDuration);
        slideInAnimation.setInterpolator(interpulator);
        return  slideInAnimation;
   }
    public static Animation getSlideOutToLeftAnimation() {
	    // Ends one width left of the resting place. View animations move only the drawing, not the
	    // layout bounds.
	    TranslateAnimation slideOutAnimation= new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, -1f,
                                        Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f );
        slideOutAnimation.setDuration(LayoutAnimationDuration);
        slideOutAnimation.setInterpolator(interpulator);
        return  slideOutAnimation;

    }
    public static Animation getSlideInFromRightAnimation() {
	    // Starts one view width to the right (1f) and ends in place.
	    TranslateAnimation slideInFromRightAnimation= new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 1f,    Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f );
        slideInFromRightAnimation.setDuration(LayoutAnimationDuration);
        slideInFromRightAnimation.setInterpolator(interpulator);
        return  slideInFromRightAnimation;

    }
    public static Animation getSlideInFromBottomAnimation() {
	    // Y runs from 1f to 0f, from one full view height below up to the resting position.
	    TranslateAnimation slideInAnimation= new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 1f,    Animation.RELATIVE_TO_SELF, 0f );
        slideInAnimation.setDuration(LayoutAnimationDuration);
        slideInAnimation.setInterpolator(interpulator);
        return  slideInAnimation;
    }
    public static Animation getSlideOutToBottomAnimation(){
	    // Mirror of the slide-in: Y goes from 0f to 1f, ending one view height below.
	    TranslateAnimation  slideOutAnimation= new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 1f );
        slideOutAnimation.setDuration(LayoutAnimationDuration);
        slideOutAnimation.setInterpolator(interpulator);
        return slideOutAnimation;
    }
    public static Animation getSlideOutToRightAnimation(){
	    TranslateAnimation slideOutToRightAnimation= new TranslateAnimation
                                        (Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 1f,
                                                Animation.RELATIVE_TO_SELF, 0f,    Animation.RELATIVE_TO_SELF, 0f );
        slideOutToRightAnimation.setDuration(LayoutAnimationDuration);
        slideOutToRightAnimation.setInterpolator(interpulator);
        return  slideOutToRightAnimation;
    }
	
	/**
	 * Only ColorDrawable backgrounds can be animated; the cast fails for other types, and with no
	 * background there is nothing to animate, so the view is left unchanged.
	 */
	public static void animateButtonBackground(final View view, boolean selected) {
        ColorDrawable background;
        try {
            background = (ColorDrawable) view.getBackground();
        }catch (Exception e){
            return;
        }
        if (background == null) return;
        int colorFrom = background.getColor();
		int colorTo = selected? COLOR_SELECTED_BUTTON : COLOR_UNSELECTED_BUTTON;

        // Equal colors skip the animator, so repeated calls with the same state do nothing
        // visible.
        if(colorFrom!=colorTo){
	        // ArgbEvaluator blends alpha, red, green and blue between the two colors. No duration
	        // is set, so ValueAnimator's default applies.
	        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),  colorFrom, colorTo);
	        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	
	            @Override
	            public void onAnimationUpdate(ValueAnimator animator) {
	            	// Each frame writes the interpolated color into the view's background.
	            	view.setBackgroundColor((Integer)animator.getAnimatedValue());
	            }
	
	        });
	        colorAnimation.start();
        }
    }
	
	public static void rotateView(View view, float fromDegrees, float toDegrees){
		// A pivot of 0.5/0.5 of the view's own size is its center.
		final RotateAnimation rotate = new RotateAnimation(
                fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(400);
        // fillAfter keeps the final angle after the 400 ms run, e.g. rotateView(v, 0, 180) leaves
        // the view upside down. fillBefore applies the start angle before the run begins.
        rotate.setFillAfter(true);
        rotate.setFillBefore(true);

        view.startAnimation(rotate);
	}
}
