/*
 * Flies a shrinking copy of one view toward another, for an add-to-task effect. createAnimLayout
 * adds a transparent full-window LinearLayout on top of the activity's decor view.
 * setAddTaskAnimation then places an ImageView inside that layout at the source view's window
 * position and runs a combined scale-and-translate set on it for 800 ms. When the set ends, the
 * copy is hidden and the optional AddTaskAnimationListener receives the start and end events.
 */
package com.dalteria.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AnimationUtils {

	/**
	 * Each call appends a new overlay to the decor view, so the returned layout covers the whole
	 * window and draws above the existing content.
	 */
	public static ViewGroup createAnimLayout(Activity context) { 
		ViewGroup rootView = (ViewGroup) context.getWindow().getDecorView(); 
		LinearLayout animLayout = new LinearLayout(context); 
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
		animLayout.setLayoutParams(lp); 
		animLayout.setBackgroundResource(android.R.color.transparent); 
		rootView.addView(animLayout); 
		return animLayout; 
	}

	/***
	 * add animation for add task
	 * @param context 
	 * @param fromView
	 * @param toView
	 */
	public static void setAddTaskAnimation(Activity context,final View fromView, View toView, final AddTaskAnimationListener listener) {
		 
		ViewGroup animLayout = createAnimLayout(context);
		
		final ImageView image = new ImageView(context);
		animLayout.addView(image);
		
		int[] loc_to = new int[2]; // loc[0]即为当前View在窗口中的x坐标,
		// loc[1]为y坐标
		int[] loc_from = new int[2];
		
		fromView.getLocationInWindow(loc_from);
		toView.getLocationInWindow(loc_to);
		
		ViewGroup.LayoutParams from = fromView.getLayoutParams();
		ViewGroup.LayoutParams to = toView.getLayoutParams();
		
		// Sizes come from layout params, not measured sizes, so WRAP_CONTENT or MATCH_PARENT
		// arrive here as their negative constants; the margins put the copy exactly where the
		// source sits in the window.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(from.width, from.height);
		lp.leftMargin = loc_from[0];
		lp.topMargin = loc_from[1];
		image.setLayoutParams(lp);

		if (fromView != null && fromView instanceof ImageView) {
			ImageView imgSrc = (ImageView) fromView; 
			image.setImageDrawable(imgSrc.getDrawable() == null ? null : imgSrc.getDrawable()); 
		}

		// Offset from the source's top-left to the centre of the target: a source at (100,400) and
		// a target at (300,50) sized 80x60 give translateX = 300-100+40 = 240 and translateY =
		// 50-400+30 = -320.
		int translateX = loc_to[0]- loc_from[0]+to.width/2;
		int translateY = loc_to[1]- loc_from[1]+to.height/2;
		
		TranslateAnimation translate_x = new TranslateAnimation(0, translateX,  
				0, 0);
		translate_x.setInterpolator(new LinearInterpolator()); 
		translate_x.setRepeatCount(0); 
		translate_x.setFillAfter(true); 

		TranslateAnimation translate_y = new TranslateAnimation(0, 0, 0, translateY);
		translate_y.setInterpolator(new LinearInterpolator()); 
		translate_y.setRepeatCount(0); 
		translate_x.setFillAfter(true); 

		// Without pivot arguments the scale runs around the image's top-left corner, so that
		// corner follows the translation while the image shrinks to a fifth.
		ScaleAnimation scale = new ScaleAnimation(1f, 0.2f, 1f, 0.2f);
		scale.setInterpolator(new LinearInterpolator()); 
		scale.setFillAfter(true); 

		// false lets each child keep its own linear interpolator; the duration set below applies
		// to all three children, so they run in parallel.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);

		set.addAnimation(scale);
		set.addAnimation(translate_y);
		set.addAnimation(translate_x);
		// 动画的执行时间
		set.setDuration(800);
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(listener != null){
					listener.onAnimationStart(animation);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The set does not fill after, so the copy would jump back to its start position
				// at the end; hiding it prevents that.
				image.setVisibility(View.GONE);
				
				if(listener != null){
					listener.onAnimationEnd(animation);
				}
			}

		});
		image.startAnimation(set);
	}
	
	/**
	 * Optional callback for setAddTaskAnimation; repeat events are not forwarded.
	 */
	public static interface AddTaskAnimationListener{
		void onAnimationStart(Animation animation);
		void onAnimationEnd(Animation animation);
	}
}
