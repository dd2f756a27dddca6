/*
 * Builds shared slide-and-fade animations once and caches them in static fields, choosing by the
 * performance-mode setting. initialize() reads CurrentGeneralSettings. In high-performance mode it
 * creates four horizontal translations and two alpha fades, each lasting animationDuration. It
 * then pairs them into four public AnimationSets. In any other mode it calls dispose(), which
 * nulls every field. Callers read the public fields directly, so they depend on initialize()
 * having run and must handle null when animations are off.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;

public class AnimationRepository {
	/**
	 * Passed to setDuration, which takes milliseconds, so every animation here runs 250 ms.
	 */
	public static final long animationDuration = 250;
	
	/**
	 * Kept private because they are used only as parts of the combined sets below.
	 */
	private static TranslateAnimation moveInFromLeftAnimation;
	private static TranslateAnimation moveOutToRightAnimation;
	private static TranslateAnimation moveInFromRightAnimation;
	private static TranslateAnimation moveOutToLeftAnimation;
	
	/**
	 * Public and also reused inside the sets. Each is null before initialize(), after dispose(),
	 * or in low-performance mode.
	 */
	public static AlphaAnimation animationFadeIn;
	public static AlphaAnimation animationFadeOut;
	
	public static AnimationSet animationFadeInAndMoveInFromLeft;
	public static AnimationSet animationFadeOutAndMoveOutToRight;
	public static AnimationSet animationFadeInAndMoveInFromRight;
	public static AnimationSet animationFadeOutAndMoveOutToLeft;

	/**
	 * Calling this again builds fresh objects and replaces every field. References that callers
	 * already hold keep pointing to the old instances.
	 */
	public static void initialize() {
		// Initialize cached animations
		CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
		// Every mode other than HIGH_PERFORMANCE falls to the else branch and disables all
		// animations.
		if (currentGeneralSettings.getPerformanceMode() == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
			// High performance mode: Activate animations
			moveInFromLeftAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			moveOutToRightAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			moveInFromRightAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			moveOutToLeftAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			
			moveInFromLeftAnimation.setDuration(animationDuration);
			moveOutToRightAnimation.setDuration(animationDuration);
			moveInFromRightAnimation.setDuration(animationDuration);
			moveOutToLeftAnimation.setDuration(animationDuration);
			
			animationFadeIn = new AlphaAnimation(0, 1);
			animationFadeOut = new AlphaAnimation(1, 0);
			
			animationFadeIn.setDuration(animationDuration);
			animationFadeOut.setDuration(animationDuration);
			
			// True makes the set's children share one interpolator. With no start offsets, the
			// fade and the slide run together over the same 250 ms.
			animationFadeInAndMoveInFromLeft = new AnimationSet(true);
			animationFadeInAndMoveInFromLeft.addAnimation(animationFadeIn);
			animationFadeInAndMoveInFromLeft.addAnimation(moveInFromLeftAnimation);
			
			animationFadeOutAndMoveOutToRight = new AnimationSet(true);
			animationFadeOutAndMoveOutToRight.addAnimation(animationFadeOut);
			animationFadeOutAndMoveOutToRight.addAnimation(moveOutToRightAnimation);
			
			animationFadeInAndMoveInFromRight = new AnimationSet(true);
			// The same animationFadeIn instance is added here and in the left-hand set, so both
			// sets hold one shared object.
			animationFadeInAndMoveInFromRight.addAnimation(animationFadeIn);
			animationFadeInAndMoveInFromRight.addAnimation(moveInFromRightAnimation);
			
			animationFadeOutAndMoveOutToLeft = new AnimationSet(true);
			animationFadeOutAndMoveOutToLeft.addAnimation(animationFadeOut);
			animationFadeOutAndMoveOutToLeft.addAnimation(moveOutToLeftAnimation);
		}
		else {
			// Low performance mode: Deactivate animations
			dispose();
		}
	}
	
	/**
	 * Only the static fields are cleared. Animations that views or callers still reference are
	 * untouched.
	 */
	public static void dispose() {
		// Dispose of all resources
		moveInFromLeftAnimation = null;
		moveOutToRightAnimation = null;
		moveInFromRightAnimation = null;
		moveOutToLeftAnimation = null;
		animationFadeIn = null;
		animationFadeOut = null;
		animationFadeInAndMoveInFromLeft = null;
		animationFadeOutAndMoveOutToRight = null;
		animationFadeInAndMoveInFromRight = null;
		animationFadeOutAndMoveOutToLeft = null;
	}
}
