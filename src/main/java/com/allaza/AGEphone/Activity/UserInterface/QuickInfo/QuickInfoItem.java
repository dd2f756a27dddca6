package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomScrollView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomScrollingViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.RootView;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Class which combines triggering view and description information about a
 * QuickInfoItem.
 *
 * Implements QuickInfoViewOnClickListener to automatically recognize when the
 * user disables a particular QuickInfoItem
 */
public class QuickInfoItem implements QuickInfoView.QuickInfoViewOnClickListener {

	private static final String LOG_TAG = "QuickInfoItem";
	
	// Identifier string of this item
	private String identifier;

	// Related triggering view
	private View triggeringView;

	// Priority of this item
	private int priority;

	// Description text which should be displayed by an QuickInfo bubble
	private String descriptionText;
	
	// QuickInfoView created for this item
	private QuickInfoView quickInfoView;

	// QuickInfoItem state tracking
	private boolean isAvailable = false;
	/**
	 * Mirrors the persisted state read in initialize. It stays false when QuickInfo bubbles are
	 * off.
	 */
	private boolean isEnabled = false;
	/**
	 * Set through triggeringViewGetsVisible and triggeringViewGetsInvisible.
	 */
	private boolean isTriggeringViewVisible = false;
	
	// Overlapping of the triggering view and the QuickInfoView
	private Point triggeringViewOverlapping = new Point(); 

	// Quick info item configuration flags	
	protected boolean useCheckBox = false;
	protected boolean useInfoIcon = false;

	// Data for a scrolled triggering view within a scrollView
	protected boolean isTriggeringViewWithinAScrollView = false;
	protected Point localPositionOfTriggeringViewWithinScrollView = new Point();
	/**
	 * Stays -1 unless the parent walk finds the triggering view inside a ListView.
	 */
	protected int positionIndexOfTriggeringViewWithinListView = -1; 
	/**
	 * Null when no CustomScrollingViewInterface ancestor is found, and again after
	 * ScrollableQuickInfoItem.hideQuickInfoView.
	 */
	protected CustomScrollingViewInterface scrollViewContainingTriggeringView = null;
	protected Point localPositionOfTriggeringViewWithinChildViewOfListView = new Point();
	
	protected Point globalPositionOfScrollViewContainingTriggeringView = new Point();
	/**
	 * Sum of layout offsets up to and including RootView, filled by
	 * gatherTrigggeringViewPositionData.
	 */
	protected Point globalPositionOfTriggeringView = new Point();
	
	
	/**
	 * Constructor
	 * 
	 * @param identifier Unique identifier string for this QuickInfoItem, used to toggle the state of a particular item. 
	 *                   Must NOT be null.
	 * @param triggeringView Related triggering view
	 * @param generalDescriptionText Description text which should be displayed by an QuickInfo bubble
	 * @param generalPriority Priority of the QuickInfo bubble
	 */
	public QuickInfoItem(String identifier, 
			View triggeringView, String generalDescriptionText, 
			int generalPriority) {
		
		// initialize registers this item with the manager before it reads the triggering view's
		// context. A null view there would leave the item registered, so the checks come first.
		if(identifier == null)
			throw new NullPointerException();
		if(triggeringView == null)
			throw new NullPointerException();
		if(generalDescriptionText == null)
			throw new NullPointerException();
		
		initialize(identifier, 
				triggeringView, generalDescriptionText, 
				generalPriority);
	}
	

	/**
	 * Constructor
	 * 
	 * @param identifier Unique identifier string for this QuickInfoItem, used to toggle the state of a particular item. 
	 *                   Must NOT be null.
	 * @param triggeringView Related triggering view
	 * @param generalDescriptionText Description text which should be displayed by an QuickInfo bubble
	 * @param generalPriority Priority of the QuickInfo bubble
	 * @param firstStartDescriptionText Description text which should be displayed at the first program start
	 * @param firstStartPriority Priority of the QuickInfo bubble at the first program start 
	 */
	public QuickInfoItem(String identifier, 
			View triggeringView, String generalDescriptionText, 
			int generalPriority,
			String firstStartDescriptionText, 
			int firstStartPriority) {
		
		if(identifier == null)
			throw new NullPointerException();
		if(triggeringView == null)
			throw new NullPointerException();
		if(generalDescriptionText == null)
			throw new NullPointerException();
		if(firstStartDescriptionText == null)
			throw new NullPointerException();
		
		// Only the first-start variant is switched on here. The -1 values fill the unused upgrade
		// priority and version.
		initialize(identifier, 
				triggeringView, generalDescriptionText, 
				generalPriority,
				true, firstStartDescriptionText, 
				firstStartPriority,
				false, null,
				-1, -1);
	}

	
	/**
	 * Constructor
	 * 
	 * @param identifier Unique identifier string for this QuickInfoItem, used to toggle the state of a particular item. 
	 *                   Must NOT be null.
	 * @param triggeringView Related triggering view
	 * @param generalDescriptionText Description text which should be displayed by an QuickInfo bubble
	 * @param generalPriority Priority of the QuickInfo bubble
	 * @param upgradeDescriptionText Description text which should be displayed at a upgrade
	 * @param upgradePriority Priority of the QuickInfo bubble at an upgrade
	 * @param upgradeTargetVersion AGEphone version which new QuickInfo content should be shown
	 */ 
	public QuickInfoItem(String identifier, 
			View triggeringView, String generalDescriptionText, 
			int generalPriority,
			String upgradeDescriptionText, int upgradePriority, int upgradeTargetVersion) {
		
		if(identifier == null)
			throw new NullPointerException();
		if(triggeringView == null)
			throw new NullPointerException();
		if(generalDescriptionText == null)
			throw new NullPointerException();
		if(upgradeDescriptionText == null)
			throw new NullPointerException();
		
		// The upgrade text applies only when the previous version is at most the target and the
		// current version is at least the target. Example: with target 5, an upgrade from 4 to 6
		// or from 5 to 6 uses it, and an upgrade from 6 to 7 does not.
		initialize(identifier, 
				triggeringView, generalDescriptionText, 
				generalPriority,
				false, null,
				-1,
				true, upgradeDescriptionText,
				upgradePriority,
				upgradeTargetVersion);
	}
	

	/**
	 * Constructor
	 * 
	 * @param identifier Unique identifier string for this QuickInfoItem, used to toggle the state of a particular item. 
	 *                   Must NOT be null.
	 * @param triggeringView Related triggering view
	 * @param generalDescriptionText Description text which should be displayed by an QuickInfo bubble
	 * @param generalPriority Priority of the QuickInfo bubble
	 * @param firstStartDescriptionText Description text which should be displayed at the first program start
	 * @param firstStartPriority Priority of the QuickInfo bubble at the first program start 
	 * @param upgradeDescriptionText Description text which should be displayed at a upgrade
	 * @param upgradePriority Priority of the QuickInfo bubble at an upgrade
	 * @param upgradeTargetVersion AGEphone version which new QuickInfo content should be shown
	 */
	public QuickInfoItem(String identifier, 
			View triggeringView, String generalDescriptionText, 
			int generalPriority,
			String firstStartDescriptionText, 
			int firstStartPriority,
			String upgradeDescriptionText, int upgradePriority, int upgradeTargetVersion) {
		
		if(identifier == null)
			throw new NullPointerException();
		if(triggeringView == null)
			throw new NullPointerException();
		if(firstStartDescriptionText == null)
			throw new NullPointerException();
		if(upgradeDescriptionText == null)
			throw new NullPointerException();
		
		// On the first program start the first-start text wins, even if the upgrade conditions
		// also hold.
		initialize(identifier, 
				triggeringView, generalDescriptionText, 
				generalPriority,
				true, firstStartDescriptionText, 
				firstStartPriority,
				true, upgradeDescriptionText,
				upgradePriority,
				upgradeTargetVersion);
	}
	
	
	/**
	 * Initialize this item
	 */
	private void initialize(String identifier, 
			View triggeringView, String generalDescriptionText, 
			int generalPriority,
			boolean useSpecialHandlingOnFirstStart, String firstStartDescriptionText, 
			int firstStartPriority,
			boolean useSpecialHandlingOnUpgrade, String upgradeDescriptionText, 
			int upgradePriority,
			int upgradeTargetVersion) {
		
		// If the functionality to use different QuickInfo contents at the first program start is enabled
		if(useSpecialHandlingOnFirstStart && 
				UpgradeManager.isFirstProgramStart()) {
			
			// set priority and descriptionText based on the first program start
			initialize(identifier, 
					triggeringView, 
					firstStartDescriptionText, 
					firstStartPriority);
		}
		
		// If the functionality to use different QuickInfo contents at an upgrade is enabled
		else if(useSpecialHandlingOnUpgrade	&& 
				UpgradeManager.isUpgrade() &&
				UpgradeManager.getLastVersion() <= upgradeTargetVersion &&
				UpgradeManager.getCurrentVersion() >= upgradeTargetVersion) {
			
			// set priority and descriptionText based on an upgrade
			initialize(identifier, 
					triggeringView, 
					upgradeDescriptionText, 
					upgradePriority);			
		}
		
		else {
			
			// set general priority and descriptionText
			initialize(identifier, 
					triggeringView, 
					generalDescriptionText, 
					generalPriority);
		}
	}
	
	
	/**
	 * Initialize this item
	 */
	private void initialize(String identifier, View triggeringView, String descriptionText, int priority) {
		// Initialize item
		this.identifier = identifier;
		this.triggeringView = triggeringView;
		this.descriptionText = descriptionText;
		this.priority = priority;

		// Register itself at the QuickInfoManager (but only when QuickInfo bubbles are shown)
		if(AGEphoneProfile.showQuickInfoBubbles()) {
			// Outside QuickInfo mode the item is never registered and isEnabled stays false, so
			// updateAvailableState can never make it available.
			QuickInfoManager.addItem(this);

			Context context = this.triggeringView.getContext();
			this.isEnabled = isEnabled(context, this.identifier);
		}
	}
	

	/**
	 * Dispose this item
	 */
	public void dispose() {
		// unregister itself from the QuickInfoManager (but only when QuickInfo bubbles are shown)
		if(AGEphoneProfile.showQuickInfoBubbles()) {
			QuickInfoManager.removeItem(this);
		}
	}
	
	
	/**
	 * Checks if the QuickInfoItem with the given identifier is enabled 
	 */
	public static boolean isEnabled(Context context, String identifier) {
		boolean isEnabled = false;

		// Check if this item is enabled
		SharedPreferences sharedPreferences = context.getSharedPreferences("QuickInfoManager", 0);
		
		// -1 means "never disabled". It is both the default for a missing key and the value kept
		// when the stored entry has the wrong type, so both cases read as enabled.
		long lastDisabledTimecode = -1;
		try {
			// Fails if a value of another type is stored -> remove it
			lastDisabledTimecode = sharedPreferences.getLong(identifier, -1);
		} catch(ClassCastException e) {
			// A value of another type under this key would throw on every call, so it is dropped
			// and the item counts as enabled.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(identifier);
			editor.commit();
		}

		// The stored long is the wall-clock time in milliseconds of the last disable. An item
		// disabled at 1000 stays disabled until a reset is recorded at 1000 or later. A reset at
		// 2000 re-enables it without touching this entry.
		if(lastDisabledTimecode < 0)
			isEnabled = true;
		else {
			// If the item was disabled before the last reset
			if(lastDisabledTimecode <= QuickInfoManager.getLastQuickInfoResetTimecode())
				isEnabled = true;
		}

		return isEnabled;
	}
	
	
	/**
	 * Called by the QuickInfoManager when this items trigger view gets visible 
	 */
	public void triggeringViewGetsVisible() {
		this.isTriggeringViewVisible = true;
		
		updateAvailableState();
	}
	

	/**
	 * Called by the QuickInfoManager when this items trigger view gets invisible 
	 */
	public void triggeringViewGetsInvisible() {
		this.isTriggeringViewVisible = false;
		
		updateAvailableState();
	}
	

	/**
	 * Disables this item for the QuickInfoManager
	 * @param context Related context
	 */
	public void disableItem(Context context) {
		// Only disable the item if QuickInfo bubbles are shown
		if(AGEphoneProfile.showQuickInfoBubbles()) {
			this.isEnabled = false;
			
			// The disable is persisted before availability is updated, so the manager drops the
			// item with its state already stored.
			QuickInfoItem.disableItem(context, identifier);
			
			updateAvailableState();
		}
	}
	
	
	/**
	 * Sets the passed QuickInfoItem to disabled state
	 */
	public static void disableItem(Context context, String identifier) {
		// Mark this item as disabled
		SharedPreferences sharedPreferences = context.getSharedPreferences("QuickInfoManager", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Storing the time rather than a flag lets a later QuickInfo reset re-enable the item by
		// comparison alone, without clearing each key.
		editor.putLong(identifier, System.currentTimeMillis());
		editor.commit();
	}
	
	
	/**
	 * Reenables this item for the QuickInfoManager
	 * @param context Related context
	 */
	void reenableItem(Context context) {
		// Only continue if this item is disabled
		if(this.isEnabled == false) {
			// isEnabled is set before the update, so updateAvailableState can report the item as
			// available again if its view is visible.
			this.isEnabled = true;
			
			// Mark this item as enabled 
			SharedPreferences sharedPreferences = context.getSharedPreferences("QuickInfoManager", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Removing the key has the same effect as a reset. A missing entry reads as -1, which
			// isEnabled treats as enabled.
			editor.remove(identifier);
			editor.commit();
	
			updateAvailableState();
		}
	}
	

	/**
	 * Updates the current available state of this item
	 */
	private void updateAvailableState() {
		boolean initiallyWasAvailable = this.isAvailable;
		
		// An item is available only while it is enabled and its triggering view is visible. The
		// manager hears only about transitions, so repeated calls that change nothing send
		// nothing.
		this.isAvailable = (this.isEnabled && this.isTriggeringViewVisible);
		
		// If the available state was changed
		if(initiallyWasAvailable != this.isAvailable) {
			if(this.isAvailable)
				QuickInfoManager.itemBecomesAvailable(this);
			else
				QuickInfoManager.itemIsNotAvailableAnymore(this);
		}		
	}
	
	
	/**
	 * Returns the identifier of this item 
	 */
	public String getIdentifier() {
		return this.identifier;
	}
	
	
	/**
	 * Returns the triggering view of this QuickInfo item
	 */
	public View getTriggeringView() {
		return this.triggeringView;
	}
	
	
	/**
	 * Returns the priority of this QuickInfo item
	 */
	public int getPriority() {
		return this.priority;
	}
	
	
	/**
	 * Returns the description text of this QuickInfo item
	 */
	public String getDescriptionText() {
		return this.descriptionText;
	}
	
	
	/**
	 * Returns the current enabled state of this QuickInfo item
	 */
	public boolean isEnabled() {
		return this.isEnabled;
	}

	
	/**
	 * Returns the current available state of this QuickInfo item
	 */
	public boolean isAvailable() {
		return this.isAvailable;
	}

	
	/**
	 * Shows the QuickInfoView of this QuickInfo item
	 * @param containerForItemViews
	 * @return the QuickInfoView which was shown
	 */
	QuickInfoView showQuickInfoView(ViewGroup containerForItemViews) {
		QuickInfoView resultingQuickInfoView;
		
		// A view is built once per show. hideQuickInfoView clears it, so the next call builds a
		// new one from fresh position data.
		if(this.quickInfoView != null) {
			// Only choose the current item if a QuickInfoView has already been created for it
			resultingQuickInfoView = this.quickInfoView;
		}
		else {
			// Create the needed QuickInfoView for this item
			this.gatherTrigggeringViewPositionData();
			
			// The bubble is placed from the layout position without any scroll offset; a scrolled
			// container is reported, but the bubble is still built.
			if(this.isTriggeringViewWithinAScrollView) {
				ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "The basic QuickInfoView is not meant to be used within a scrollview!");
			}
			
			Rect triggeringViewRect = new Rect(this.globalPositionOfTriggeringView.x,
					this.globalPositionOfTriggeringView.y,
					this.globalPositionOfTriggeringView.x + this.triggeringView.getWidth(),
					this.globalPositionOfTriggeringView.y + this.triggeringView.getHeight());
			
			// This also writes the computed overlap into triggeringViewOverlapping.
			this.quickInfoView = QuickInfoItem.calculateQuickInfoView(containerForItemViews,
					triggeringViewRect,
					this.triggeringViewOverlapping,
					QuickInfoManager.HorizontalDisplacementType.INSIDE,
					QuickInfoManager.VerticalDisplacementType.INSIDE,
					this.descriptionText,
					this,
					this.useCheckBox,
					this.useInfoIcon);

			resultingQuickInfoView = this.quickInfoView;
		}
		
		return resultingQuickInfoView;
	}

	
	/**
	 * Hides the QuickInfoView which was formerly returned by showQuickInfoView()
	 */
	void hideQuickInfoView() {
		ManagedLog.iTagged(LOG_TAG, "QuickInfoItem", "removeCurrentItemUsage() removing item: %s", this.getIdentifier());
		QuickInfoItem.hideQuickInfoView(this.quickInfoView);
		// Cleared so the next showQuickInfoView builds a new view. With a fade, the old view is
		// removed later.
		this.quickInfoView = null;
	}
	
	
	/**
	 * Private method, which calculates the positions of some view data relative to the device's global position  
	 */
	private void gatherTrigggeringViewPositionData() {
		View setTriggeringView = this.getTriggeringView();
		// Start from the view's own offset within its parent; each loop step adds one ancestor's
		// offset. getLeft/getTop ignore scrolling, so positions inside a scroll view are content
		// coordinates.
		this.globalPositionOfTriggeringView.x = setTriggeringView.getLeft();
		this.globalPositionOfTriggeringView.y = setTriggeringView.getTop();
		
		// Walks up to and including RootView, so the global position is the sum of offsets up to
		// that point.
		ViewParent currentViewToCheckParent = setTriggeringView.getParent();
		while(currentViewToCheckParent != null) {
			// If the view is the direct child of a listView 
			if(currentViewToCheckParent.getParent() instanceof ListView) {
				// Store this information
				this.localPositionOfTriggeringViewWithinChildViewOfListView.x = this.globalPositionOfTriggeringView.x;
				// Here the current parent is the list row, and its offset has not been added yet.
				// The value is therefore the triggering view's position inside the row, which
				// onScroll adds to the row's current top.
				this.localPositionOfTriggeringViewWithinChildViewOfListView.y = this.globalPositionOfTriggeringView.y;
			}
			
			// Add this magnitude to the global position of the scrollview
			if(currentViewToCheckParent instanceof View) {
				View viewParent = (View) currentViewToCheckParent;
				// This runs before the scroll view is detected further down. So it adds only the
				// ancestors above the scroll view to the scroll view's own offset, which is set on
				// detection.
				if(this.isTriggeringViewWithinAScrollView) {
					this.globalPositionOfScrollViewContainingTriggeringView.x += viewParent.getLeft();
					this.globalPositionOfScrollViewContainingTriggeringView.y += viewParent.getTop();
				}
			}
			
			// Grab the scrollview as container for the triggering view
			if(currentViewToCheckParent instanceof CustomScrollingViewInterface) {
				this.isTriggeringViewWithinAScrollView = true;
				this.scrollViewContainingTriggeringView = (CustomScrollingViewInterface)currentViewToCheckParent;
				
				// Captured before this scroll view's own offset is added at the end of the
				// iteration, so it is relative to the scroll view's content origin.
				// onScrollChanged subtracts the scroll offset from it.
				this.localPositionOfTriggeringViewWithinScrollView.x = this.globalPositionOfTriggeringView.x;
				this.localPositionOfTriggeringViewWithinScrollView.y = this.globalPositionOfTriggeringView.y;
				this.globalPositionOfScrollViewContainingTriggeringView.x = this.scrollViewContainingTriggeringView.getLeft();
				this.globalPositionOfScrollViewContainingTriggeringView.y = this.scrollViewContainingTriggeringView.getTop();
				
				// Check if the setTriggeringView is located within a list view
				if(currentViewToCheckParent instanceof ListView) {
					ListView listView = (ListView) currentViewToCheckParent;
					// Adapter position of the row that holds the triggering view. onScroll
					// compares it with the first visible position.
					this.positionIndexOfTriggeringViewWithinListView = listView.getPositionForView(setTriggeringView);
				}				
			}			

			// Add this magnitude to the global values
			if(currentViewToCheckParent instanceof View) {
				View viewParent = (View) currentViewToCheckParent;
				this.globalPositionOfTriggeringView.x += viewParent.getLeft();
				this.globalPositionOfTriggeringView.y += viewParent.getTop();
			}

			// RootView's own offset is still included; nothing above it is.
			if(currentViewToCheckParent instanceof RootView)
				break;
			
			currentViewToCheckParent = currentViewToCheckParent.getParent();
		}
	}
	
	
	/**
	 * Builds the QuickInfoView structure for the passed parameters
	 */
	private static QuickInfoView calculateQuickInfoView(ViewGroup containerForItemViews, Rect originalTriggeringViewRect, Point triggerViewOverlapping, QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType, QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType, String descriptionText, QuickInfoView.QuickInfoViewOnClickListener quickInfoViewOnClickListener, boolean useCheckBox, boolean useInfoIcon) {

		Context context = containerForItemViews.getContext();
		
		// Check if the triggering view will be visible, based on the two triggering view displacement parameters
		boolean triggeringViewIsVisible = false;
		// Only INSIDE/INSIDE counts as an on-screen triggering view. The scrolled-out variants
		// pass other types and get zero overlap.
		if(triggeringViewHorizontalDisplacementType == QuickInfoManager.HorizontalDisplacementType.INSIDE &&
			triggeringViewVerticalDisplacementType == QuickInfoManager.VerticalDisplacementType.INSIDE) {
			
			triggeringViewIsVisible = true;
		}
			
		
		//
		// Step 1: 
		//    Base calculations: triggering view position, margins, width, height 
		//    and resulting rectangles
		// 

		// Calculate sizes
		int availableWidth = containerForItemViews.getWidth();
		int availableHeight = containerForItemViews.getHeight();
		int availableHalfWidth = availableWidth / 2;
		int availableHalfHeight = availableHeight / 2;

		// Calculate member variables of the QuickInfoView
		Point targetPosition = new Point();

		Rect boxPosition = new Rect();
		// Example: a 480x800 container gives halves of 240 and 400, so radius 240/24 = 10, breach
		// 20 and box margin 10. The radius is 0 when the smaller half is below 24.
		int usedArcRadius = Math.min(availableHalfWidth, availableHalfHeight) / 24;
		int usedBreachWidth = usedArcRadius * 2;
		int usedBoxMargin = usedBreachWidth / 2;

		// Declare local triggering view rectangle (for with optional overlapping taken into account)
		Rect triggeringViewRect = new Rect(originalTriggeringViewRect);
		
		// If the triggering view will be visible
		if(triggeringViewIsVisible) {
			//
			// Calculate the target position of the QuickInfoView
			// when the triggering view will be visible
			//
			
			// Calculate overlapping of triggering view and quickinfo view
			int triggeringViewOverlappingWidth = usedBreachWidth;
			// The overlap is the larger of the breach width and 10% of the triggering view. It
			// drops to 10% when the breach is not narrower than the view. Example: a 300 px wide
			// view with breach 20 gives 30; a 15 px wide view gives 1.
			if(triggeringViewOverlappingWidth < triggeringViewRect.width()) {
				// Convert the overlapping to a 10 percent value 
				if(triggeringViewOverlappingWidth < (triggeringViewRect.width() * 0.1f)) 
					triggeringViewOverlappingWidth = (int) (triggeringViewRect.width() * 0.1f);
			}
			else {
				triggeringViewOverlappingWidth = (int) (triggeringViewRect.width() * 0.1f);
			}
			
			int triggeringViewOverlappingHeight = usedBreachWidth;
			if(triggeringViewOverlappingHeight < triggeringViewRect.height()) {
				// Convert the overlapping to a 10 percent value 
				if(triggeringViewOverlappingHeight < (triggeringViewRect.height() * 0.1f)) 
					triggeringViewOverlappingHeight = (int) (triggeringViewRect.height() * 0.1f);
			}
			else {
				triggeringViewOverlappingHeight = (int) (triggeringViewRect.height() * 0.1f);
			}

			// Half the overlap is cut from each side, so the target reaches that far into the
			// triggering view. An overlap of 30 gives 15 per side.
			int triggeringViewOverlappingHalfWidth = triggeringViewOverlappingWidth / 2;
			int triggeringViewOverlappingHalfHeight = triggeringViewOverlappingHeight / 2;
			
			// Recalculate triggering view rectangle based on overlapping
			triggeringViewRect.left += triggeringViewOverlappingHalfWidth;
			triggeringViewRect.right -= triggeringViewOverlappingHalfWidth;
			triggeringViewRect.top += triggeringViewOverlappingHalfHeight;
			triggeringViewRect.bottom -= triggeringViewOverlappingHalfHeight;
			
			// Store the overlapping values
			triggerViewOverlapping.x = triggeringViewOverlappingHalfWidth;
			// The half-overlap is written back through the caller's Point. ScrollableQuickInfoItem
			// adds its y to the threshold for switching bubbles.
			triggerViewOverlapping.y = triggeringViewOverlappingHalfHeight;
		}
		else {
			//
			// Calculate the target position of the QuickInfoView
			// when the triggering view will be NOT visible
			//

			triggerViewOverlapping.x = 0;
			triggerViewOverlapping.y = 0;
		}

		
		// Initialize two helping position variables
		QuickInfoManager.HorizontalDisplacementType horizontalBoxPositionRelativeToTriggeringView;
		QuickInfoManager.VerticalDisplacementType verticalBoxPositionRelativeToTriggeringView;
		
		// If the triggering view is on the right half of the screen, the QuickInfoView is placed 
		// to the left, ending at the triggering view 
		if(triggeringViewRect.left >= availableHalfWidth) {
			// Set target to the left side of the triggering view
			targetPosition.x = triggeringViewRect.left;
			
			// Set horizontal box margins
			boxPosition.left = usedBoxMargin;
			// Example with width 480 and margin 10: a view whose left edge is at 300 gives target
			// 300 and a box from 10 to 290. The test uses the left edge, so a view that straddles
			// the middle falls through to the centered case.
			boxPosition.right = targetPosition.x - usedBoxMargin;
			
			// placed left
			horizontalBoxPositionRelativeToTriggeringView = QuickInfoManager.HorizontalDisplacementType.LEFT;
		}
		// If the triggering view is on the left half of the screen, the QuickInfoView is placed 
		// to the right, starting at the triggering view 
		else if(triggeringViewRect.right <= availableHalfWidth) {
			// Set target to the right side of the triggering view
			targetPosition.x = triggeringViewRect.right;
			
			// Set horizontal box margins
			boxPosition.left = targetPosition.x + usedBoxMargin;
			boxPosition.right = availableWidth - usedBoxMargin;
			
			// placed right
			horizontalBoxPositionRelativeToTriggeringView = QuickInfoManager.HorizontalDisplacementType.RIGHT;
		}
		else {
			// Set target to the center of the triggering view
			targetPosition.x = triggeringViewRect.centerX();

			// Set horizontal box margins
			boxPosition.left = usedBoxMargin;
			// A view straddling the middle gets a box across the full width with the target at its
			// center. The vertical branch below works the same way.
			boxPosition.right = availableWidth - usedBoxMargin;
			
			// placed horizontal centered within the screen 
			horizontalBoxPositionRelativeToTriggeringView = QuickInfoManager.HorizontalDisplacementType.INSIDE;
		}
		
		// If the triggering view is on the lower half of the screen, the QuickInfoView is placed 
		// above, ending at the triggering view 
		if(triggeringViewRect.top >= availableHalfHeight) {
			// Set target to the top side of the triggering view
			targetPosition.y = triggeringViewRect.top;
			
			// Set vertical box margins
			boxPosition.top = usedBoxMargin;
			boxPosition.bottom = targetPosition.y - usedBoxMargin;
			
			// placed above
			verticalBoxPositionRelativeToTriggeringView = QuickInfoManager.VerticalDisplacementType.ABOVE;
		}
		// If the triggering view is on the upper half of the screen, the QuickInfoView is placed 
		// below, starting at the triggering view
		else if(triggeringViewRect.bottom <= availableHalfHeight) {
			// Set target to the bottom side of the triggering view
			targetPosition.y = triggeringViewRect.bottom;
			
			// Set vertical box margins
			boxPosition.top = targetPosition.y + usedBoxMargin;
			boxPosition.bottom = availableHeight - usedBoxMargin;
			
			// placed below
			verticalBoxPositionRelativeToTriggeringView = QuickInfoManager.VerticalDisplacementType.BELOW;
		}
		else {
			// Set target to the center of the triggering view
			targetPosition.y = triggeringViewRect.centerY();

			// Set vertical box margins
			boxPosition.top = usedBoxMargin;
			boxPosition.bottom = availableHeight - usedBoxMargin;
			
			// placed vertical centered withing the screen
			verticalBoxPositionRelativeToTriggeringView = QuickInfoManager.VerticalDisplacementType.INSIDE;
		}

		
		//
		// Step 2: 
		//    Create all the views
		// 
		
		// Build up structure of the quick info view
		QuickInfoView quickInfoView = new QuickInfoView(context,
				boxPosition,
				targetPosition,
				usedArcRadius,
				usedBreachWidth);
		
		// These variables are used to set the static member variable content in the QuickInfoView
		boolean contentIsStatic = true;
		View contentView;
		
		// Core QuickInfo-QuickInfoView, which provides the description and maybe also image information
		TextView textViewForQuickInfoContent = new TextView(context);
		textViewForQuickInfoContent.setText(descriptionText);
		textViewForQuickInfoContent.setTextColor(android.graphics.Color.WHITE);

		// use layout around quick info content view if the icon is asked to be shown
		if(useInfoIcon) {
			LinearLayout layoutAroundContentView = new LinearLayout(context);
			layoutAroundContentView.setOrientation(LinearLayout.HORIZONTAL);
			
			// add icon view
			ImageView viewForInformationIcon = new ImageView(context);
			viewForInformationIcon.setImageResource(R.drawable.icon_quick_info);
			viewForInformationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			float infoIconWidthFactorFromScreenWidth = 0.10f;
			int informationViewWidth = (int) (availableWidth * infoIconWidthFactorFromScreenWidth);
			LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(informationViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutAroundContentView.addView(viewForInformationIcon, infoLayoutParams);
			
			// add content view into layout
			LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutAroundContentView.addView(textViewForQuickInfoContent, contentLayoutParams);
			
			// use layout around quick info content view as main content view in quick info box
			contentView = layoutAroundContentView;
		}
		else {
			// use only content view as main content view in quick info box
			contentView = textViewForQuickInfoContent;
		}
		
		// use layout around main content view if the checkbox is asked to be shown
		ViewGroup layoutAroundMainContentViewOrTextView = null;
		CheckBox quickInfoCheckBox = null;
		if(useCheckBox) {
			LinearLayout layoutAroundMainContentView = new LinearLayout(context);
			layoutAroundMainContentView.setOrientation(LinearLayout.VERTICAL);

			// Add layout around the main content view to the QuickInfoView
			quickInfoView.addView(layoutAroundMainContentView,  new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Layout main content rectangle
			LinearLayout.LayoutParams mainContentRectLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutAroundMainContentView.addView(contentView,  mainContentRectLayoutParams);
			
			// Create checkbox for disabling the whole quickinfo bubble
			quickInfoCheckBox = new CheckBox(context);
			quickInfoCheckBox.setText("Do not bother me again");
			quickInfoCheckBox.setId(QuickInfoView.CHECKBOX_ID);
			
			// Use the standard checkbox drawables for the checked and unchecked state
			StateListDrawable quickInfoCheckBoxDrawable = new StateListDrawable();
			{
				quickInfoCheckBoxDrawable.addState(
						new int[] { android.R.attr.state_checked },
						context.getResources().getDrawable(android.R.drawable.checkbox_on_background));
				quickInfoCheckBoxDrawable.addState(
						StateSet.WILD_CARD,
						context.getResources().getDrawable(android.R.drawable.checkbox_off_background));
			}
			quickInfoCheckBox.setButtonDrawable(quickInfoCheckBoxDrawable);

	        // Give some distance between the checkbox drawable and its text
			int checkBoxLeftPadding = quickInfoCheckBoxDrawable.getIntrinsicWidth() + (usedArcRadius / 2);
	        quickInfoCheckBox.setPadding(checkBoxLeftPadding,  0, 0, 0);
	        
	        // Make the text of the checkbox smaller
			quickInfoCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewForQuickInfoContent.getTextSize() * 0.5f);
			quickInfoCheckBox.setSingleLine();
	        
			// Add checkbox to the layout 
			LinearLayout.LayoutParams checkboxLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
		    		quickInfoCheckBoxDrawable.getIntrinsicHeight());
			
			checkboxLayoutParameters.gravity = Gravity.CENTER;
			
			layoutAroundMainContentView.addView(quickInfoCheckBox,  checkboxLayoutParameters);

			// Use the layout as main content view
			contentView = layoutAroundMainContentView;
			
			// and keep it to insert a scrollview later
			layoutAroundMainContentViewOrTextView = layoutAroundMainContentView;
		}
		else {
			// Add contentView directly to the QuickInfoView
			quickInfoView.addView(contentView,  new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// Measure quickInfoView to start the measuring/layouting flow of the bubble itself
		quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
				View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));  
		
		// Layout assigns real sizes. The checkbox width read next stays zero until this has run.
		quickInfoView.layout(0, 0, availableWidth, availableHeight); 

		// Calculate the minimum width of the quickinfo view
		int minimumQuickInfoViewWidth = 0;
		if(useCheckBox) {
			// The checkbox's laid-out width becomes the lower limit for every later width
			// reduction.
			minimumQuickInfoViewWidth = Math.max(minimumQuickInfoViewWidth, quickInfoCheckBox.getWidth());
		}

		// Initialize quickInfoView with its final box rectangle
		quickInfoView.updateBoxPosition(boxPosition);

		// Measure quickInfoView again after updating it with a fixed box position
		quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
				View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));  
		
		// Second pass, so the contentView sizes reflect the final box. The reduction tests below
		// compare them with getContentRect.
		quickInfoView.layout(0, 0, availableWidth, availableHeight); 

		// Check if a reduction of the quick info view's width needs to be done 
		// Reduce it in the direction of the triggering view as much as possible
		// Allow only a minimum width defined as minimumQuickInfoViewWidth, to allow deactivation of the bubble by the user
		if((contentView.getWidth() < quickInfoView.getContentRect().width() ||
			contentView.getHeight() < quickInfoView.getContentRect().height()) &&

			contentView.getWidth() > (contentView.getHeight() * 2) && 
			contentView.getWidth() > minimumQuickInfoViewWidth) {
			
			// Calculate a test box rectangle and resize it
			Rect testBoxRect = new Rect(boxPosition);
			// The reduction is at most half the content width and never goes below the minimum
			// width. Example: content rect 400 and checkbox 250 give min(200, 150) = 150.
			int quickInfoViewSizeReductionOnWidth = Math.min(quickInfoView.getContentRect().width() / 2, quickInfoView.getContentRect().width() - minimumQuickInfoViewWidth);
			{
				// Check if the target is on the right or left border
				if(targetPosition.x < boxPosition.centerX()) {
					// Only reduce the width of the quickinfoview, which will extend the depth of the bubble
					testBoxRect.right -= quickInfoViewSizeReductionOnWidth / 1;
					
					// Do not move anything
				}
				else if(targetPosition.x > boxPosition.centerX()) {
					// Only reduce the width of the quickinfoview, which will extend the depth of the bubble
					testBoxRect.left += quickInfoViewSizeReductionOnWidth / 1;
					
					// Do not move anything
				}
				else {
					// Reduce the width of the quickinfoview, which will extend the depth of the bubble
					testBoxRect.right -= quickInfoViewSizeReductionOnWidth / 2;
					// Trimming the side away from the target keeps the pointed end fixed. With the
					// target exactly at the box center, half the reduction comes off each side.
					testBoxRect.left += quickInfoViewSizeReductionOnWidth / 2;
				}
			}
			
			// test it with a fixed box position
			quickInfoView.updateBoxPosition(testBoxRect);

			// Measure quickInfoView again after updating it with a fixed box position
			quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));  
			
			// The trial box is kept only if the laid-out content still fits. Otherwise the
			// original box is restored and laid out again, so later checks see its sizes.
			quickInfoView.layout(0, 0, availableWidth, availableHeight); 
			
			// If the content still fits into the reduced box rectangle 
			if(contentView.getWidth() <= quickInfoView.getContentRect().width() &&
				contentView.getHeight() <= quickInfoView.getContentRect().height()) {

				// set checked and changed rectangle as global rectangle to use
				boxPosition = testBoxRect;
			}
			else {
				// Reset the initial box rectangle to the quickInfoView 
				quickInfoView.updateBoxPosition(boxPosition);
				
				quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
						View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));  
				
				quickInfoView.layout(0, 0, availableWidth, availableHeight); 
			}
		}

		{
			// If the box is larger than its content, shrink it to the content size
			if((contentView.getWidth() < quickInfoView.getContentRect().width() &&
					contentView.getWidth() > minimumQuickInfoViewWidth) ||
					contentView.getHeight() < quickInfoView.getContentRect().height()) {

				// Calculate a test box rectangle and resize it
				Rect testBoxRect = new Rect(boxPosition);

				// Shrinks by the unused width, but not below the minimum width. Example: content
				// rect 400, content 260 and no checkbox give a reduction of 140.
				int quickInfoViewSizeReductionOnWidth = Math.min(quickInfoView.getContentRect().width() - contentView.getWidth(), quickInfoView.getContentRect().width() - minimumQuickInfoViewWidth);

				// Set new box size in the direction of the triggering view to it as much as possible
				switch(horizontalBoxPositionRelativeToTriggeringView) {
				
					case LEFT: {
						// The box lies left of the target, so its far left edge moves in and the
						// edge at the target stays put.
						testBoxRect.left += quickInfoViewSizeReductionOnWidth;
						break;
					}
					
					case RIGHT: {
						// The box lies right of the target, so only the far right edge moves in.
						testBoxRect.right -= quickInfoViewSizeReductionOnWidth;
						break;
					}
					
					case INSIDE: {
						// INSIDE re-centers the narrowed box on the triggering view, then shifts
						// it back into 0..availableWidth without changing its width. Example:
						// width 200 around center 450 in a 480 px container gives 350..550, which
						// is shifted by 70 to 280..480.
						int nowTestBoxRectWidth = testBoxRect.width() - quickInfoViewSizeReductionOnWidth;
						testBoxRect.left = triggeringViewRect.centerX() - (nowTestBoxRectWidth / 2);
						testBoxRect.right = triggeringViewRect.centerX() + (nowTestBoxRectWidth / 2);
						
						// Reposition the test box within the available area, if it exceeds the border after repositioning to the horizontal center 
						if(testBoxRect.right > availableWidth) {
							int movementAmount = testBoxRect.right - availableWidth;  
							testBoxRect.left -= movementAmount;
							testBoxRect.right -= movementAmount;
						}
						else if(testBoxRect.left < 0) {
							int movementAmount = -(testBoxRect.left);  
							testBoxRect.left += movementAmount;
							testBoxRect.right += movementAmount;
						}
						break;
					}
				}

				// Set new box size in the direction of the triggering view to it as much as possible
				quickInfoViewSizeReductionOnWidth = quickInfoView.getContentRect().height() - contentView.getHeight();
				switch(verticalBoxPositionRelativeToTriggeringView) {
				
					case ABOVE: {
						// The box lies above the target, so only its top edge moves down.
						testBoxRect.top += quickInfoViewSizeReductionOnWidth;
						break;
					}
					
					case BELOW: {
						testBoxRect.bottom -= quickInfoViewSizeReductionOnWidth;
						break;
					}
					
					case INSIDE: {
						// The same centering and clamping as the horizontal case, applied to
						// 0..availableHeight.
						int nowTestBoxRectHeight = testBoxRect.height() - quickInfoViewSizeReductionOnWidth;
						testBoxRect.top = triggeringViewRect.centerY() - (nowTestBoxRectHeight / 2);
						testBoxRect.bottom = triggeringViewRect.centerY() + (nowTestBoxRectHeight / 2);
						
						// Reposition the test box within the available area, if it exceeds the border after repositioning to the vertical center 
						if(testBoxRect.bottom > availableHeight) {
							int movementAmount = testBoxRect.bottom - availableHeight;  
							testBoxRect.top -= movementAmount;
							testBoxRect.bottom -= movementAmount;
						}
						else if(testBoxRect.top < 0) {
							int movementAmount = -(testBoxRect.top);  
							testBoxRect.top += movementAmount;
							testBoxRect.bottom += movementAmount;
						}
						break;
					}
				}

				// Test it with a fixed box position
				quickInfoView.updateBoxPosition(testBoxRect);
				
				// Set checked and changed rectangle as global rectangle to use
				boxPosition = testBoxRect;
			}
			
			// Otherwise, if the size of the box is still too small, the content will be made scrollable
			else if(contentView.getWidth() > quickInfoView.getContentRect().width() ||
					contentView.getHeight() > quickInfoView.getContentRect().height() || 
					textViewForQuickInfoContent.getLineBounds(textViewForQuickInfoContent.getLineCount()-1, null) > contentView.getHeight()) {
				
				//
				// Build a scrollview into the hierarchy to allow scrolling for the quickinfo text view
				//
				
				// Create scrollview and remove the text view from its current parent 
				ScrollView scrollableQuickInfoViewContent = new ScrollView(context);
				// This branch runs when the content overflows the box, or when the last line's
				// baseline lies below the content view's bottom, meaning text is clipped.
				ViewGroup textViewParent = (ViewGroup) textViewForQuickInfoContent.getParent();
				textViewParent.removeView(textViewForQuickInfoContent);
				
				scrollableQuickInfoViewContent.addView(textViewForQuickInfoContent);
				
				if(useInfoIcon) {
					textViewParent.addView(scrollableQuickInfoViewContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				}
				else if(useCheckBox) {
					// Index 0 keeps the scrolling text above the checkbox in the vertical layout.
					layoutAroundMainContentViewOrTextView.addView(scrollableQuickInfoViewContent, 0, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				}
				else {
					quickInfoView.addView(scrollableQuickInfoViewContent, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				}
				
				// The content is scrollable and therefore not static anymore
				contentIsStatic = false;
			}
		}
		
		//
		// Step 3: 
		//    Create container view and put QuickInfo view into it
		// 

		// Check if animation should be used
		SipTypes.PerformanceMode usedPerformanceMode =
			SipTypes.PerformanceMode.readCurrentPerformanceMode();
		
		// Merge target position and box rectangle to the area needed by the QuickInfoView
		Rect neededPositionAndSize = new Rect(Math.min(targetPosition.x, boxPosition.left),
				Math.min(targetPosition.y, boxPosition.top),
				Math.max(targetPosition.x, boxPosition.right),
				Math.max(targetPosition.y, boxPosition.bottom));

		// Scale factor of the animation
		float animationScaleFactor = (usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) ? 1.1f : 1.0f;

		// Add some empty space around the needed area
		int neededPositionAndSizeAdditionalHalfWidth = 3;
		int neededPositionAndSizeAdditionalHalfHeight = 3;
		neededPositionAndSize.left -= neededPositionAndSizeAdditionalHalfWidth;
		neededPositionAndSize.right += neededPositionAndSizeAdditionalHalfWidth;
		neededPositionAndSize.top -= neededPositionAndSizeAdditionalHalfHeight;
		neededPositionAndSize.bottom += neededPositionAndSizeAdditionalHalfHeight;

		// Box rectangle and target position relative to the container rectangle of the QuickInfoView
		Rect quickInfoViewContainerBoxRect = new Rect(boxPosition.left - neededPositionAndSize.left,
				boxPosition.top - neededPositionAndSize.top,
				boxPosition.right - neededPositionAndSize.left,
				boxPosition.bottom - neededPositionAndSize.top);
		// Example: target (300,500) and box (10,10,290,480) give a needed area of (10,10,300,500),
		// padded to (7,7,303,503). The box then becomes (3,3,283,473) and the target (293,493) in
		// the view's own coordinates.
		Point quickInfoViewContainerTargetPosition = new Point(targetPosition.x - neededPositionAndSize.left,
				targetPosition.y - neededPositionAndSize.top);

		// Create layout for QuickInfoView, which fits around the needed area
		RelativeLayout.LayoutParams quickInfoViewContainingRelativeLayoutParams = new RelativeLayout.LayoutParams(neededPositionAndSize.width(), 
				neededPositionAndSize.height());

		quickInfoViewContainingRelativeLayoutParams.leftMargin = neededPositionAndSize.left;
		quickInfoViewContainingRelativeLayoutParams.topMargin = neededPositionAndSize.top;
		// Clamped at 0 where the 3 px padding reaches past the container's right or bottom edge.
		quickInfoViewContainingRelativeLayoutParams.rightMargin = Math.max(0, availableWidth - neededPositionAndSize.right);
		quickInfoViewContainingRelativeLayoutParams.bottomMargin = Math.max(0, availableHeight - neededPositionAndSize.bottom);

		// Add the QuickInfoView to the container
		containerForItemViews.addView(quickInfoView, quickInfoViewContainingRelativeLayoutParams);
		
		// Layout the container after adding the QuickInfoView
		containerForItemViews.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
				View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));

		// The view is attached and laid out at its final size before its box and target are
		// switched to coordinates local to that size.
		containerForItemViews.layout(0, 0, availableWidth, availableHeight); 
		
		quickInfoView.updateBoxPositionAndTarget(quickInfoViewContainerBoxRect, quickInfoViewContainerTargetPosition);
		
		// Layout the container after changing box position and target of the QuickInfoView
		containerForItemViews.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), 
				View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY));

		// Second pass, so the view picks up the new box and target before drawing is prepared.
		containerForItemViews.layout(0, 0, availableWidth, availableHeight); 
		
		// Prepare the QuickInfoView for drawing
		quickInfoView.prepareForDrawing(triggeringViewIsVisible, true, contentIsStatic);
		
		// Animation runs only in high-performance mode. In other modes hideQuickInfoView also
		// removes the view without a fade.
		if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
			// Start the desired animation
			quickInfoView.initializeAnimation(quickInfoViewContainerBoxRect, triggeringViewHorizontalDisplacementType, triggeringViewVerticalDisplacementType, animationScaleFactor);
			quickInfoView.startAnimation(GlobalClassAccess.getCallManager().isCallActive());
		}
		 
		// Finish initialization of the quick info view
		quickInfoView.finishInitialization(useCheckBox,
				quickInfoViewOnClickListener);

		
		// The returned view is already attached to containerForItemViews.
		return quickInfoView;
	}
	
	
	/**
	 * Implementation of the QuickInfoViewOnClickListener
	 * @param quickInfoView
	 */
	@Override
	public void onQuickInfoWasClicked(QuickInfoView quickInfoView) {
		
		// Disable this item
		disableItem(quickInfoView.getContext());
		
		// Show the user that this QuickInfoBubble has now been disabled,
		// if the user still wants to see this information
		if(QuickInfoManager.doesUserWantFurtherQuickInfoCancelationDialogs()) {
			QuickInfoCancelationDialog cancelationDialog = new QuickInfoCancelationDialog();
			cancelationDialog.show();
		}
	}


	/**
	 * Extended QuickInfoItem class which implements additional functionality for
	 * QuickInfoItems which are triggered by a view located inside a scrollable container view
	 */
	public static class ScrollableQuickInfoItem extends QuickInfoItem 
		implements CustomScrollView.OnScrollChangedListener, ListView.OnScrollListener {
		
		private QuickInfoView scrolledLeftOrAboveQuickInfoView;
		private QuickInfoView scrolledRightOrBelowQuickInfoView;
		
		/**
		 * Always true for a ListView; otherwise taken from the orientation of the first child's
		 * LinearLayout.
		 */
		private boolean isScrollingVertical;

		/**
		 * Records which of the three bubbles is shown; INSIDE/INSIDE is the basic one.
		 */
		private QuickInfoManager.HorizontalDisplacementType currentHorizontalDisplacement;
		private QuickInfoManager.VerticalDisplacementType currentVerticalDisplacement;

		private ScrollableQuickInfoItemVisibilityCallback visibilityCallback;
		
	
		private Point displacementTriggeringViewToBasicQuickInfoView = new Point();
		
		String scrolledLeftOrAboveText;
		String scrolledRightOrBelowText;

		
	
		/**
		 * The ScrolledQuickInfoItem indicates when the triggeringView is scrolled too far to the right or left,
		 * to be not visible anymore in the visible rectangle of the scrollview
		 *  
		 * @param identifier Unique identifier string for this QuickInfoItem, used to toggle the state of a particular item. 
		 *                   Must NOT be null.
		 * @param triggeringView Related triggering view
		 * @param generalDescriptionText Description text which should be displayed by an QuickInfo bubble
		 * @param generalDescriptionScrolledLeftOrAboveText Description text which should be displayed by an scrolled to left or above QuickInfo bubble
		 * @param generalDescriptionScrolledRightOrBelowText Description text which should be displayed by an scrolled to right or below QuickInfo bubble
		 * @param generalPriority Priority of the QuickInfo bubble
		 */
		public ScrollableQuickInfoItem(String identifier, View triggeringView, String generalDescriptionText, String generalDescriptionScrolledLeftOrAboveText, String generalDescriptionScrolledRightOrBelowText, int generalPriority) {
			super(identifier, triggeringView, generalDescriptionText, generalPriority);
			
			// The scrolled texts are taken only when the item is enabled at construction.
			if(super.isEnabled()) {
				scrolledLeftOrAboveText = generalDescriptionScrolledLeftOrAboveText;
				scrolledRightOrBelowText = generalDescriptionScrolledRightOrBelowText;
			}
			else {
				scrolledLeftOrAboveText = "";
				scrolledRightOrBelowText = "";
			}
		}
		
		
		// Implementation of the QuickInfoItem member which registers an listener to the scroll container
		// and changes the displayed QuickInfoBubble, when the triggering view gets scrolled out of visible area
		@Override
		QuickInfoView showQuickInfoView(ViewGroup containerForItemViews) { 
			QuickInfoView resultingQuickInfoView;

			if(super.quickInfoView != null) {
				// Only choose the current item if a QuickInfoView has already been created for it
				resultingQuickInfoView = super.quickInfoView;
			}
			else {
				//
				// Create required quickInfoViews for this type of QuickInfoItem
				//
				
				super.gatherTrigggeringViewPositionData();
				
				if(super.isTriggeringViewWithinAScrollView == false) {
					ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "The ScrollableQuickInfoView is meant to be used within a scrollview!");
				}
				
				Rect triggeringViewRect = new Rect(super.globalPositionOfTriggeringView.x,
						super.globalPositionOfTriggeringView.y,
						super.globalPositionOfTriggeringView.x + super.triggeringView.getWidth(),
						super.globalPositionOfTriggeringView.y + super.triggeringView.getHeight());

				boolean triggeringViewVisible = true;
				boolean scrolledRightOrBelow = true;

				if(this.localPositionOfTriggeringViewWithinScrollView.y > this.scrollViewContainingTriggeringView.getHeight()) {
					// The triggering view is below the visible area and is invisible
					triggeringViewVisible = false;
					// The horizontal checks below run after these and override
					// scrolledRightOrBelow whenever they match.
					scrolledRightOrBelow = true;
				}
				else if((this.localPositionOfTriggeringViewWithinScrollView.y + super.triggeringView.getHeight()) < 0) {
					// The triggering view is above the visible area and is invisible
					triggeringViewVisible = false;
					scrolledRightOrBelow = false;
				}

				if(this.localPositionOfTriggeringViewWithinScrollView.x > this.scrollViewContainingTriggeringView.getWidth()) {
					// The triggering view is right of the visible area and is invisible
					triggeringViewVisible = false;
					scrolledRightOrBelow = true;
				}
				else if((this.localPositionOfTriggeringViewWithinScrollView.x + super.triggeringView.getWidth()) < 0) {
					// The triggering view is left of the visible area and is invisible
					triggeringViewVisible = false;
					scrolledRightOrBelow = false;
				}

				
				// Check if the scrollViewContainingTriggeringView is a ListView, which is always
				// vertical scrolling, as ListViews cannot be scrolled horizontally
				if(this.scrollViewContainingTriggeringView instanceof ListView) {
					this.isScrollingVertical = true;
				}
				else {
					// Check if the scollviews inner child view a layouter for horizontal or vertical scrolling
					View scrollViewInnerView = this.scrollViewContainingTriggeringView.getChildAt(0);
					// Other scroll views are classified by the orientation of their first child.
					// Anything other than a LinearLayout is reported, and isScrollingVertical
					// keeps its field default of false.
					if(scrollViewInnerView instanceof LinearLayout) {
						LinearLayout scrollViewInnerLinearLayout = (LinearLayout) scrollViewInnerView;
						
						// Check if the view is meant to be scrolling either vertically or horizontally
						switch (scrollViewInnerLinearLayout.getOrientation()) {
						case LinearLayout.HORIZONTAL:
							this.isScrollingVertical = false;
							break;

						default:
							this.isScrollingVertical = true;
							break;
						}
					}
					else {
						ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Invalid view layout");
					}
				}
				
				
				Rect rectUsedForBasicQuickInfoView;

				// Calculate scrolling offset
				final int scrollerTargetScrolledNearlyToEndOffset = 3;
				
				if(triggeringViewVisible) {
					rectUsedForBasicQuickInfoView = triggeringViewRect;
				}
				else {
					// An out-of-sight triggering view gets a rectangle 3 px inside the scroll
					// view's bottom (or right) edge. Example: scroll view top 100, height 600 and
					// a 50 px view give top 697 and bottom 746.
					if(isScrollingVertical) {
						rectUsedForBasicQuickInfoView = new Rect(
								triggeringViewRect.left,
								this.globalPositionOfScrollViewContainingTriggeringView.y + this.scrollViewContainingTriggeringView.getHeight() - scrollerTargetScrolledNearlyToEndOffset,
								triggeringViewRect.right,
								this.globalPositionOfScrollViewContainingTriggeringView.y + this.scrollViewContainingTriggeringView.getHeight() - scrollerTargetScrolledNearlyToEndOffset + triggeringViewRect.height() - 1);
					}
					else {				
						rectUsedForBasicQuickInfoView = new Rect(
								this.globalPositionOfScrollViewContainingTriggeringView.x + this.scrollViewContainingTriggeringView.getWidth() - scrollerTargetScrolledNearlyToEndOffset,
								triggeringViewRect.top,
								this.globalPositionOfScrollViewContainingTriggeringView.x + this.scrollViewContainingTriggeringView.getWidth() - scrollerTargetScrolledNearlyToEndOffset + triggeringViewRect.width() - 1,
								triggeringViewRect.bottom);
					}
				}
				
				
				//
				// Create the basic QuickInfoView
				//
				
				super.quickInfoView = QuickInfoItem.calculateQuickInfoView(containerForItemViews,
						rectUsedForBasicQuickInfoView,
						super.triggeringViewOverlapping,
						QuickInfoManager.HorizontalDisplacementType.INSIDE,
						QuickInfoManager.VerticalDisplacementType.INSIDE,
						this.getDescriptionText(),
						this,
						super.useCheckBox, 
						super.useInfoIcon);
				
				
				// Store the displacement between the triggering view rectangle and the box of the basic QuickInfoView
				RelativeLayout.LayoutParams basicQuickInfoViewContainingRelativeLayoutParams = (RelativeLayout.LayoutParams)super.quickInfoView.getLayoutParams();
				// Offset from the rectangle's top-left to the box's top-left in container
				// coordinates. onScrollChanged adds it to the triggering view's current position
				// so the bubble moves along with the view.
				this.displacementTriggeringViewToBasicQuickInfoView.set(
						(basicQuickInfoViewContainingRelativeLayoutParams.leftMargin + super.quickInfoView.getBoxRect().left) - rectUsedForBasicQuickInfoView.left,
						(basicQuickInfoViewContainingRelativeLayoutParams.topMargin + super.quickInfoView.getBoxRect().top) - rectUsedForBasicQuickInfoView.top);
				
				//
				// Create scrolledLeftOrAboveQuickInfoView using a different set of position data
				// 

				// Calculate target rect
				Rect leftOrAboveScrolledTriggeringViewRect;
				if(this.isScrollingVertical) {
					// A rectangle of the view's height sitting just outside the scroll view's top
					// (or left) edge. Example: scroll view top 100 and a 50 px view give 47..100.
					leftOrAboveScrolledTriggeringViewRect = new Rect(
						triggeringViewRect.left,
						this.globalPositionOfScrollViewContainingTriggeringView.y - triggeringViewRect.height() - scrollerTargetScrolledNearlyToEndOffset,
						triggeringViewRect.right,
						this.globalPositionOfScrollViewContainingTriggeringView.y);
				}
				else {
					leftOrAboveScrolledTriggeringViewRect = new Rect(
						this.globalPositionOfScrollViewContainingTriggeringView.x - triggeringViewRect.width() - scrollerTargetScrolledNearlyToEndOffset,
						triggeringViewRect.top,
						this.globalPositionOfScrollViewContainingTriggeringView.x,
						triggeringViewRect.bottom);
				}
				
				Point leftOrAboveScrolledTriggeringViewOverlapping = new Point();

				// Create QuickInfo view
				this.scrolledLeftOrAboveQuickInfoView = QuickInfoItem.calculateQuickInfoView(containerForItemViews,
						leftOrAboveScrolledTriggeringViewRect,
						leftOrAboveScrolledTriggeringViewOverlapping,
						this.isScrollingVertical ? QuickInfoManager.HorizontalDisplacementType.INSIDE : QuickInfoManager.HorizontalDisplacementType.LEFT,
						this.isScrollingVertical ? QuickInfoManager.VerticalDisplacementType.ABOVE : QuickInfoManager.VerticalDisplacementType.INSIDE,
						this.scrolledLeftOrAboveText,
						this,
						super.useCheckBox,
						super.useInfoIcon);
				

				//
				// Create scrolledRightOrBelowQuickInfoView using a different set of position data
				// 

				// Calculate target rect
				Rect rightOrBelowScrolledTriggeringViewRect;
				if(this.isScrollingVertical) {
					// The same rectangle as the out-of-sight basic case, 3 px inside the bottom
					// (or right) edge.
					rightOrBelowScrolledTriggeringViewRect = new Rect(
						triggeringViewRect.left,
						this.globalPositionOfScrollViewContainingTriggeringView.y + this.scrollViewContainingTriggeringView.getHeight() - scrollerTargetScrolledNearlyToEndOffset,
						triggeringViewRect.right,
						this.globalPositionOfScrollViewContainingTriggeringView.y + this.scrollViewContainingTriggeringView.getHeight() - scrollerTargetScrolledNearlyToEndOffset + triggeringViewRect.height() - 1);
				}
				else {				
					rightOrBelowScrolledTriggeringViewRect = new Rect(
						this.globalPositionOfScrollViewContainingTriggeringView.x + this.scrollViewContainingTriggeringView.getWidth() - scrollerTargetScrolledNearlyToEndOffset,
						triggeringViewRect.top,
						this.globalPositionOfScrollViewContainingTriggeringView.x + this.scrollViewContainingTriggeringView.getWidth() - scrollerTargetScrolledNearlyToEndOffset + triggeringViewRect.width() - 1,
						triggeringViewRect.bottom);
				}
				Point rightOrBelowScrolledTriggeringViewOverlapping = new Point();

				// Create QuickInfo view
				this.scrolledRightOrBelowQuickInfoView = QuickInfoItem.calculateQuickInfoView(containerForItemViews,
						rightOrBelowScrolledTriggeringViewRect,
						rightOrBelowScrolledTriggeringViewOverlapping,
						this.isScrollingVertical ? QuickInfoManager.HorizontalDisplacementType.INSIDE : QuickInfoManager.HorizontalDisplacementType.RIGHT,
						this.isScrollingVertical ? QuickInfoManager.VerticalDisplacementType.BELOW : QuickInfoManager.VerticalDisplacementType.INSIDE,
						this.scrolledRightOrBelowText,
						this,
						super.useCheckBox,
						super.useInfoIcon);
				
				
				// Configure the animations of the quick info views
				if(triggeringViewVisible) {
					// In high-performance mode calculateQuickInfoView has started an animation on
					// each view. Only the view shown first keeps it.
					this.scrolledLeftOrAboveQuickInfoView.clearAnimation();
					this.scrolledRightOrBelowQuickInfoView.clearAnimation();					
				}
				else {
					if(scrolledRightOrBelow) {
						super.quickInfoView.clearAnimation();
						this.scrolledLeftOrAboveQuickInfoView.clearAnimation();
					}
					else {
						super.quickInfoView.clearAnimation();
						this.scrolledRightOrBelowQuickInfoView.clearAnimation();
					}
				}
				
				// Set the current visibilities of the quick info views
				super.quickInfoView.setVisibility(View.GONE);
				// Exactly one of the three views is left VISIBLE, matching the displacement that
				// onScrollChanged starts from.
				this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.GONE);
				this.scrolledRightOrBelowQuickInfoView.setVisibility(View.GONE);
				if(isScrollingVertical) {
					this.currentHorizontalDisplacement = QuickInfoManager.HorizontalDisplacementType.INSIDE;
					if(this.localPositionOfTriggeringViewWithinScrollView.y + super.triggeringView.getHeight() <= 0) { 
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.ABOVE;
						this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.VISIBLE);
					}
					else if(this.localPositionOfTriggeringViewWithinScrollView.y > this.scrollViewContainingTriggeringView.getHeight()) {
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.BELOW;
						this.scrolledRightOrBelowQuickInfoView.setVisibility(View.VISIBLE);
					}
					else {
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.INSIDE;
						super.quickInfoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.INSIDE;
					if(this.localPositionOfTriggeringViewWithinScrollView.x + super.triggeringView.getWidth() <= 0) { 
						this.currentHorizontalDisplacement = QuickInfoManager.HorizontalDisplacementType.LEFT;
						this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.VISIBLE);
					}
					else if(this.localPositionOfTriggeringViewWithinScrollView.x > this.scrollViewContainingTriggeringView.getWidth()) {
						this.currentHorizontalDisplacement = QuickInfoManager.HorizontalDisplacementType.RIGHT;
						this.scrolledRightOrBelowQuickInfoView.setVisibility(View.VISIBLE);
					}
					else {
						this.currentHorizontalDisplacement = QuickInfoManager.HorizontalDisplacementType.INSIDE;
						super.quickInfoView.setVisibility(View.VISIBLE);
					}
				}
				
				// Register the scroll listener
				if(scrollViewContainingTriggeringView instanceof ListView) {
					((ListView)scrollViewContainingTriggeringView).setOnScrollListener(this);
				}
				else {
					// A ListView takes a single scroll listener, set here and set back to null in
					// hideQuickInfoView.
					this.scrollViewContainingTriggeringView.addOnScrollChangedListener(this);
				}
				
				resultingQuickInfoView = super.quickInfoView;
			}
			
			
			return resultingQuickInfoView;
		}
	

		//
		// Scrolling logic when the ScrollView is container is not a ListView but an CustomScrollView
		//

		public void setOnScrollChangedListener(ScrollableQuickInfoItemVisibilityCallback callback) {
			this.visibilityCallback = callback;
		}
		
		
		@Override
		public void onScrollChanged(CustomScrollingViewInterface scrollView, int x, int y, int oldx, int oldy) {
			// x and y are scroll offsets. Subtracting them turns the content position into a
			// position in the visible area. Example: content y 800 scrolled by 300 gives 500.
			Point adjustedTriggeringViewPositionWithinScrollView = new Point(this.localPositionOfTriggeringViewWithinScrollView.x - x,
					this.localPositionOfTriggeringViewWithinScrollView.y - y);
			
			this.onScrollChanged(adjustedTriggeringViewPositionWithinScrollView);
		}

		
		//
		// Scrolling logic when the ScrollView is container is an ListView
		//
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Point adjustedTriggeringViewPositionWithinScrollView;
			
			// If the triggering view has been scrolled  upwards out of the visible area and has its approximate base position exactly above the ListView rectangle
			if(this.positionIndexOfTriggeringViewWithinListView < firstVisibleItem) {
				// An approximate position with the view's bottom exactly at the list's top edge,
				// which is enough to pick the ABOVE bubble.
				adjustedTriggeringViewPositionWithinScrollView = new Point(0, -super.triggeringView.getHeight());
				
				this.onScrollChanged(adjustedTriggeringViewPositionWithinScrollView);
			}					
			
			// If the triggering view has been scrolled downward out of the visible area and has its approximate base position exactly below the ListView rectangle
			else if(this.positionIndexOfTriggeringViewWithinListView >= (firstVisibleItem + visibleItemCount)) {
				// An approximate position with the view's top exactly at the list's bottom edge,
				// which is enough to pick the BELOW bubble.
				adjustedTriggeringViewPositionWithinScrollView = new Point(0, this.scrollViewContainingTriggeringView.getHeight());
				
				this.onScrollChanged(adjustedTriggeringViewPositionWithinScrollView);
			}
			
			// If the triggering view is visible within the ListView container rectangle
			else {
				// Calculate the position of the triggering view by summing the position of the ListView child view 
				// and the triggering view position within that child view 
				View listViewChildView = view.getChildAt(this.positionIndexOfTriggeringViewWithinListView - firstVisibleItem);
				// Child indexes count from the first visible row, so the adapter position is
				// offset by firstVisibleItem.
				adjustedTriggeringViewPositionWithinScrollView = new Point(this.localPositionOfTriggeringViewWithinChildViewOfListView.x + listViewChildView.getLeft(),
						this.localPositionOfTriggeringViewWithinChildViewOfListView.y + listViewChildView.getTop());
				
				this.onScrollChanged(adjustedTriggeringViewPositionWithinScrollView);
			}
		}
		
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Ignore, as the onScroll method call is sufficient
		}
		
		
		//
		// Scrolling logic after the conversion into the same triggeringViewPosition parameter
		//
		
		private void onScrollChanged(Point adjustedTriggeringViewPositionWithinScrollView) {
			QuickInfoManager.HorizontalDisplacementType initialHorizontalDisplacement = this.currentHorizontalDisplacement;
			QuickInfoManager.VerticalDisplacementType initialVerticalDisplacementType = this.currentVerticalDisplacement;
			boolean didVisibleViewChange = false;
			
			// Threshold for switching between the QuickInfoViews
			final int separationThreshold = 5;
			
			SipTypes.PerformanceMode usedPerformanceMode =
				SipTypes.PerformanceMode.readCurrentPerformanceMode();

			if(this.isScrollingVertical) {
				// Switches to ABOVE once the view's bottom, less the overlap and 5 px, is at or
				// above the top edge. Example: height 60 and overlap 9 switch at y <= -46.
				if(adjustedTriggeringViewPositionWithinScrollView.y + super.triggeringView.getHeight() - super.triggeringViewOverlapping.y - separationThreshold <= 0) {
					if(this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.ABOVE) {
						// Fade out the old animated view
						switch (this.currentVerticalDisplacement) {
						case INSIDE:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
								super.quickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										// hideQuickInfoView nulls the basic view field, so a fade
										// that finishes after hide does not touch a removed view.
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView.setVisibility(View.GONE);
											((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView.clearAnimation();
										}
									}
								});					
							}
							else {
								super.quickInfoView.setVisibility(View.GONE);
							}
							break;

						case BELOW:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
								this.scrolledRightOrBelowQuickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										// The basic view field serves as the sign that the item is
										// still shown, because hideQuickInfoView nulls all three
										// view fields together.
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											scrolledRightOrBelowQuickInfoView.setVisibility(View.GONE);
											scrolledRightOrBelowQuickInfoView.clearAnimation();
										}
									}
								});
							}
							else {
								this.scrolledRightOrBelowQuickInfoView.setVisibility(View.GONE);
							}
							break;

						default:
							// Nothing to fade out
							break;
						}
						// The new displacement is recorded before the new view starts, so a scroll
						// event during the fade compares against it.
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.ABOVE;
						
						// Start animation and set visibility
						this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.VISIBLE);
						if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
							this.scrolledLeftOrAboveQuickInfoView.startAnimation(GlobalClassAccess.getCallManager().isCallActive());
						}
				
						didVisibleViewChange = true;
					}
				}
				else if(adjustedTriggeringViewPositionWithinScrollView.y + super.triggeringViewOverlapping.y + separationThreshold > this.scrollViewContainingTriggeringView.getHeight()) {
					// BELOW is chosen once the view's top, plus the overlap and 5 px, passes the
					// bottom edge. A 600 px scroll view with overlap 9 switches at y > 586.
					if(this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.BELOW) {
						// Fade out the old animated view
						switch (this.currentVerticalDisplacement) {
						case INSIDE:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
								super.quickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView.setVisibility(View.GONE);
											((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView.clearAnimation();
										}
									}
								});					
							}
							else {
								super.quickInfoView.setVisibility(View.GONE);
							}
							break;

						case ABOVE:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
								this.scrolledLeftOrAboveQuickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											scrolledLeftOrAboveQuickInfoView.setVisibility(View.GONE);
											scrolledLeftOrAboveQuickInfoView.clearAnimation();
										}
									}
								});
							}
							else {
								this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.GONE);
							}
							break;

						default:
							// Nothing to fade out
							break;
						}
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.BELOW;

						// Start animation and set visibility
						this.scrolledRightOrBelowQuickInfoView.setVisibility(View.VISIBLE);
						if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
							this.scrolledRightOrBelowQuickInfoView.startAnimation(GlobalClassAccess.getCallManager().isCallActive());
						}
				
						didVisibleViewChange = true;
					}
				}
				
				// If the triggering view is within the visible area, show the basic QuickInfoView
				else { 
					if(this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.INSIDE) {
						// Fade out the old animated view
						switch (currentVerticalDisplacement) {
						case ABOVE:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
								this.scrolledLeftOrAboveQuickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											scrolledLeftOrAboveQuickInfoView.setVisibility(View.GONE);
											scrolledLeftOrAboveQuickInfoView.clearAnimation();
										}
									}
								});
							}
							else {
								this.scrolledLeftOrAboveQuickInfoView.setVisibility(View.GONE);
							}
							break;
		
						case BELOW:
							if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) { 
								this.scrolledRightOrBelowQuickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {					
									@Override
									public void onQuickInfoViewFadedOut() {
										if(((QuickInfoItem) ScrollableQuickInfoItem.this).quickInfoView != null) {
											scrolledRightOrBelowQuickInfoView.setVisibility(View.GONE);
											scrolledRightOrBelowQuickInfoView.clearAnimation();
										}
									}
								});
							}
							else {
								this.scrolledRightOrBelowQuickInfoView.setVisibility(View.GONE);
							}
							break;
		
						default:
							// Nothing to fade out
							break;
						}
						this.currentVerticalDisplacement = QuickInfoManager.VerticalDisplacementType.INSIDE;
		
						// Start animation and set visibility
						super.quickInfoView.setVisibility(View.VISIBLE);
						if(usedPerformanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
							super.quickInfoView.startAnimation(GlobalClassAccess.getCallManager().isCallActive());
						}
				
						didVisibleViewChange = true;
					}
				
					// Update the position of the basic QuickInfoView within its relative parent 
					RelativeLayout containerView = (RelativeLayout) super.quickInfoView.getParent();
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) super.quickInfoView.getLayoutParams();
								
					int boxWidth = layoutParams.width;
					int boxHeight = layoutParams.height;
	
					// Calculate placement
					layoutParams.leftMargin = this.globalPositionOfScrollViewContainingTriggeringView.x + adjustedTriggeringViewPositionWithinScrollView.x + this.displacementTriggeringViewToBasicQuickInfoView.x;
					// Follows the triggering view: scroll view origin, plus the view's visible
					// position, plus the stored displacement.
					layoutParams.topMargin = this.globalPositionOfScrollViewContainingTriggeringView.y + adjustedTriggeringViewPositionWithinScrollView.y + this.displacementTriggeringViewToBasicQuickInfoView.y;					
					
					// Offset of the bubble's top from the scroll view's top. A negative value
					// means the bubble would start above the visible area, so it is pushed down by
					// that much.
					int displacementOfQuickInfoBubbleToTopOfScrollViewContainer = adjustedTriggeringViewPositionWithinScrollView.y + this.displacementTriggeringViewToBasicQuickInfoView.y;
					if(displacementOfQuickInfoBubbleToTopOfScrollViewContainer < 0)
						layoutParams.topMargin -= displacementOfQuickInfoBubbleToTopOfScrollViewContainer;
					else if((displacementOfQuickInfoBubbleToTopOfScrollViewContainer + boxHeight) > this.scrollViewContainingTriggeringView.getHeight())
						layoutParams.topMargin -= displacementOfQuickInfoBubbleToTopOfScrollViewContainer + boxHeight - this.scrollViewContainingTriggeringView.getHeight();
					
					// Calculate the margin to the right and bottom border to make sure that the layout won't stretched to fit the content
					layoutParams.rightMargin =  containerView.getWidth() - (layoutParams.leftMargin + boxWidth); 
					layoutParams.bottomMargin = containerView.getHeight() - (layoutParams.topMargin + boxHeight);  
					
					// Execute layout change and layout update
					containerView.updateViewLayout(super.quickInfoView, layoutParams);
					
					super.quickInfoView.updatePath(true);
				}
			}
			
			//
			// Visibility callback
			//
			if(didVisibleViewChange) {
				// Reports only real switches between the three bubbles, with the state before and
				// after the switch.
				if(this.visibilityCallback != null) {
					// Call the callback
					this.visibilityCallback.onScrollableQuickInfoItemVisibilityChanged(initialHorizontalDisplacement,
							initialVerticalDisplacementType,
							this.currentHorizontalDisplacement,
							this.currentVerticalDisplacement);
				}
			}
		}
		

		@Override
		void hideQuickInfoView() {
			// Remove all three views
			ManagedLog.iTagged(LOG_TAG, "QuickInfoItem", "removeCurrentItemUsage() removing item: %s", this.getIdentifier());
			// Only the view currently shown may fade out; the two hidden views are removed at
			// once.
			QuickInfoItem.hideQuickInfoView(super.quickInfoView, this.isScrollingVertical ? this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.INSIDE : this.currentHorizontalDisplacement != QuickInfoManager.HorizontalDisplacementType.INSIDE); 
			QuickInfoItem.hideQuickInfoView(this.scrolledLeftOrAboveQuickInfoView, this.isScrollingVertical ? this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.ABOVE : this.currentHorizontalDisplacement != QuickInfoManager.HorizontalDisplacementType.LEFT); 
			QuickInfoItem.hideQuickInfoView(this.scrolledRightOrBelowQuickInfoView, this.isScrollingVertical ? this.currentVerticalDisplacement != QuickInfoManager.VerticalDisplacementType.BELOW : this.currentHorizontalDisplacement != QuickInfoManager.HorizontalDisplacementType.RIGHT); 

			// Reset scroll view listeners
			if(scrollViewContainingTriggeringView instanceof ListView) {
				((ListView)scrollViewContainingTriggeringView).setOnScrollListener(null);
			}
			else {
				this.scrollViewContainingTriggeringView.removeOnScrollChangedListener(this);
			}
			
			// Nulling quickInfoView also makes pending fade callbacks in onScrollChanged skip
			// their work.
			this.scrollViewContainingTriggeringView = null;
			super.quickInfoView = null;
			this.scrolledLeftOrAboveQuickInfoView = null;
			this.scrolledRightOrBelowQuickInfoView = null;
		}

		
		/**
		 * ScrollableQuickInfoItem visibility callback interface / report class
		 */
		public interface ScrollableQuickInfoItemVisibilityCallback {

			/**
			 * Called when the visible quickInfoView changed
			 */
			void onScrollableQuickInfoItemVisibilityChanged(QuickInfoManager.HorizontalDisplacementType initialHorizontalDisplacement, QuickInfoManager.VerticalDisplacementType initialVerticalDisplacementType, QuickInfoManager.HorizontalDisplacementType finalHorizontalDisplacement, QuickInfoManager.VerticalDisplacementType finalVerticalDisplacementType);
		}
	}
	

	/**
	 * Hide the passed quickInfoView
	 */
	public static void hideQuickInfoView(QuickInfoView quickInfoView) {
		QuickInfoItem.hideQuickInfoView(quickInfoView, false);
	}

	
	/**
	 * Hide the passed quickInfoView
	 */
	public static void hideQuickInfoView(final QuickInfoView quickInfoView, boolean forceDirectRemoval) {
		SipTypes.PerformanceMode usedPerformanceMode =
			SipTypes.PerformanceMode.readCurrentPerformanceMode();

		// The view is removed directly when removal is forced or animations are off; otherwise it
		// fades out first.
		if(forceDirectRemoval || usedPerformanceMode != SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
			// Remove the view from the container
			ViewGroup quickInfoViewParent = (ViewGroup) quickInfoView.getParent();
			// The view may already be detached, for example by an earlier hide.
			if(quickInfoViewParent != null)
				quickInfoViewParent.removeView(quickInfoView);
		}
		else {
			quickInfoView.startFadeOutAnimation(new QuickInfoView.QuickInfoViewAnimation.QuickInfoViewFadedOutCallback() {

				@Override
				public void onQuickInfoViewFadedOut() {
					ManagedLog.dTagged(LOG_TAG, "QuickInfoItem", "onAnimationEnd()");

					// Remove object and animation after the current runnable has finished all drawing and layouting code
					Handler callAnimationHandler = new Handler();
					// Removal is not done inside the animation-end callback itself. It is posted
					// to the calling thread's looper instead.
					callAnimationHandler.post(new Runnable() {

						@Override
						public void run() {
							ManagedLog.dTagged(LOG_TAG, "QuickInfoItem", "onAnimationEnd() run()");
							
							// Stop the animation
							quickInfoView.clearAnimation();
							
							// Remove the view from the container
							ViewGroup quickInfoViewParent = (ViewGroup) quickInfoView.getParent();
							if(quickInfoViewParent != null)
								quickInfoViewParent.removeView(quickInfoView);
						}
					});
				}
			});
		}
	}
	
	
	/**
	 * Update the animation of the quick info view of this item to a safer and easier to calculate animation
	 */
	public void switchToSimpleAnimation() {
		// Only the basic view is switched. The two scrolled views of ScrollableQuickInfoItem keep
		// their animation.
		if(this.quickInfoView != null)
			this.quickInfoView.switchToSimpleAnimation();
	}
}
