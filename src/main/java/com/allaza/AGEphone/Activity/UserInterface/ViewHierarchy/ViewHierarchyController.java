package com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static registry of the view tree. The maps are WeakHashMaps whose values hold their views through
 * WeakReference (the sets of children are weak sets), and the base views are held through
 * WeakReference too, so entries vanish once a view is garbage collected. initialize must run before
 * any other call. After dispose, every method throws NullPointerException.
 */
public class ViewHierarchyController {	
	private static Set<WeakReference<BaseViewInterface>> baseViews;
	
	private static Map<SubViewInterface, Set<SubViewInterface>> mappingSubViewsOfSubView;
	private static Map<SubViewInterface, WeakReference<SubViewInterface>> mappingSubViewToParentSubView;
	private static Map<SubViewInterface, Integer> mappingSubViewToLevelOfSubView;
	
	private static Map<SubViewInterface, WeakReference<BaseViewInterface>> mappingSubViewToBaseView;
	
	private static Map<BaseViewInterface, WeakReference<SocketViewInterface>> mappingBaseViewToViewHolder;
	private static Map<SocketViewInterface, WeakReference<BaseViewInterface>> mappingViewHolderToBaseView;
	
	
	public static void initialize() {
		ViewHierarchyController.baseViews = new HashSet<WeakReference<BaseViewInterface>>();
		ViewHierarchyController.mappingSubViewsOfSubView = new WeakHashMap<SubViewInterface, Set<SubViewInterface>>();
		ViewHierarchyController.mappingSubViewToParentSubView = new WeakHashMap<SubViewInterface, WeakReference<SubViewInterface>>();
		ViewHierarchyController.mappingSubViewToLevelOfSubView = new WeakHashMap<SubViewInterface, Integer>();
		ViewHierarchyController.mappingSubViewToBaseView = new WeakHashMap<SubViewInterface, WeakReference<BaseViewInterface>>();
		ViewHierarchyController.mappingBaseViewToViewHolder = new WeakHashMap<BaseViewInterface, WeakReference<SocketViewInterface>>();
		ViewHierarchyController.mappingViewHolderToBaseView = new WeakHashMap<SocketViewInterface, WeakReference<BaseViewInterface>>();
	}
	
	public static void dispose() {
		ViewHierarchyController.baseViews = null;
		ViewHierarchyController.mappingSubViewsOfSubView = null;
		ViewHierarchyController.mappingSubViewToParentSubView = null;
		ViewHierarchyController.mappingSubViewToLevelOfSubView = null;
		ViewHierarchyController.mappingSubViewToBaseView = null;
		ViewHierarchyController.mappingBaseViewToViewHolder = null;
		ViewHierarchyController.mappingViewHolderToBaseView = null;
	}
	
	private static <T> T referent(WeakReference<T> reference) {
		return reference == null ? null : reference.get();
	}
	
	/**
	 * Registers a new sub view and adds it to specified parent view
	 */
	public static void registerSubView(SubViewInterface parentView, SubViewInterface view) {
		Set<SubViewInterface> subViews = ViewHierarchyController.mappingSubViewsOfSubView.get(parentView);
		if(subViews == null) {
			subViews = Collections.newSetFromMap(new WeakHashMap<SubViewInterface, Boolean>());
			mappingSubViewsOfSubView.put(parentView, subViews);
		}
		
		subViews.add(view);
		
		// The parent must already have a level and a base view, which the BaseViewInterface
		// overload sets, otherwise this throws.
		Integer baseViewLevel = ViewHierarchyController.mappingSubViewToLevelOfSubView.get(parentView);
		if(baseViewLevel == null) {
			throw new RuntimeException("the current base view was not handled before or not added as real BaseView");
		}
		// The base view is level 1, its direct children are level 2, and so on.
		mappingSubViewToLevelOfSubView.put(view, baseViewLevel+1);
		
		BaseViewInterface baseView = referent(ViewHierarchyController.mappingSubViewToBaseView.get(parentView));
		if(baseView == null) {
			throw new RuntimeException();
		}		
		ViewHierarchyController.mappingSubViewToParentSubView.put(view, new WeakReference<SubViewInterface>(parentView));
		ViewHierarchyController.mappingSubViewToBaseView.put(view, new WeakReference<BaseViewInterface>(baseView));
		
		// addToHierarchy stores the holder before it starts registration, so this lookup succeeds
		// during that pass.
		SocketViewInterface viewHolder = referent(ViewHierarchyController.mappingBaseViewToViewHolder.get(baseView));
		if(viewHolder == null) {
			throw new RuntimeException();
		}
		// The child registers its own children through this call, so the tree is built
		// depth-first.
		view.registerSubViews(viewHolder);
	}
	
	/**
	 * Registers specified base view as root of the hierarchy (level 1)
	 * and adds specified view as its sub view
	 * @param view sub view to add
	 */
	public static void registerSubView(BaseViewInterface baseView, SubViewInterface view) {
		// Each call adds a new reference. WeakReference compares by identity, so repeated calls
		// leave duplicates, and unregisterViewHierarchy removes all of them.
		ViewHierarchyController.baseViews.add(new WeakReference<BaseViewInterface>(baseView));
		// The level and the self-mapping must exist before delegating, or the checks in the
		// general overload throw.
		mappingSubViewToLevelOfSubView.put(baseView, 1);
		ViewHierarchyController.mappingSubViewToBaseView.put(view, new WeakReference<BaseViewInterface>(baseView));
		ViewHierarchyController.mappingSubViewToBaseView.put(baseView, new WeakReference<BaseViewInterface>(baseView));
		
		// This relies on every BaseViewInterface also being a SubViewInterface.
		ViewHierarchyController.registerSubView((SubViewInterface) baseView, view);
	}
	
	/**
	 * Starts registering a view hierarchy for the different sub views
	 */
	public static void registerViewHierarchy(SocketViewInterface viewHolder) {
		viewHolder.registerViewHierarchy();
	}
	
	/**
	 * Returns the base view registered for specified view holder
	 */
	public static BaseViewInterface getBaseView(View subViewHolder) {
		// Returns null unless the given View object is itself a registered holder.
		return referent(ViewHierarchyController.mappingViewHolderToBaseView.get(subViewHolder));
	}
	
	/**
	 * Builds the view hierarchy for specified view holder and base view instance
	 */
	public static void addToHierarchy(SocketViewInterface viewHolder, BaseViewInterface baseView) {
		ViewHierarchyController.mappingBaseViewToViewHolder.put(baseView, new WeakReference<SocketViewInterface>(viewHolder));
		ViewHierarchyController.mappingViewHolderToBaseView.put(viewHolder, new WeakReference<BaseViewInterface>(baseView));
		baseView.registerSubViews(viewHolder);
	}
	
	/**
	 * Returns the base view of specified sub view instance
	 * @return [subView].[baseView]
	 */
	public static BaseViewInterface getBaseView(SubViewInterface subView) {
		return referent(ViewHierarchyController.mappingSubViewToBaseView.get(subView));
	}
	
	/**
	 * Returns the base view level of specified sub view instance
	 * @return [subView].[subViewLevel]
	 */
	public static int getSubViewLevel(SubViewInterface subView) {
		Integer baseViewLevel = ViewHierarchyController.mappingSubViewToLevelOfSubView.get(subView);
		if(baseViewLevel == null) {
			throw new RuntimeException("specified view was not added before");
		}
		return (int)baseViewLevel;
	}
	
	/**
	 * Returns the parent of specified [subView]
	 */
	public static SubViewInterface getParentOfSubView(SubViewInterface subView) {
		return referent(ViewHierarchyController.mappingSubViewToParentSubView.get(subView));
	}
	
	/**
	 * Returns a set of children of specified [subView]
	 */
	public static Set<SubViewInterface> getChildrenOfSubView(SubViewInterface subView) {
		// Returns the live internal set, so changes to it alter the registry. Returns null for a
		// view without children.
		return ViewHierarchyController.mappingSubViewsOfSubView.get(subView);
	}
	
	/**
	 * Removes specified view holder and all of its children instances from the view hierarchy
	 */
	public static void unregisterViewHierarchy(SocketViewInterface viewHolder) {
		BaseViewInterface baseView = referent(ViewHierarchyController.mappingViewHolderToBaseView.get(viewHolder));
		ViewHierarchyController.mappingViewHolderToBaseView.remove(viewHolder);
		ViewHierarchyController.mappingBaseViewToViewHolder.remove(baseView);
		
		// References are gathered first and removed afterwards, because removing while iterating
		// would throw ConcurrentModificationException. Cleared references are pruned in the same
		// pass.
		Set<WeakReference<BaseViewInterface>> baseViewsToRemove = new HashSet<WeakReference<BaseViewInterface>>();
		for(WeakReference<BaseViewInterface> baseViewReference : ViewHierarchyController.baseViews) {
			BaseViewInterface currentBaseView = baseViewReference.get();
			if(currentBaseView == null || currentBaseView == baseView) {
				baseViewsToRemove.add(baseViewReference);
			}
		}
		
		for(WeakReference<BaseViewInterface> baseViewReference : baseViewsToRemove) {
			ViewHierarchyController.baseViews.remove(baseViewReference);
		}
		
		//sub views
		SubViewInterface currentSubViewInterface = baseView;
		Set<SubViewInterface> subViewsToHandle = new HashSet<SubViewInterface>();
		// Uses a worklist to remove every descendant's entries. For an unknown holder, baseView is
		// null and the loop does nothing.
		while(currentSubViewInterface != null) {
			Set<SubViewInterface> subViewsOfSubView = ViewHierarchyController.mappingSubViewsOfSubView.get(currentSubViewInterface);
			if(subViewsOfSubView != null) {
				subViewsToHandle.addAll(subViewsOfSubView);
			}
			
			ViewHierarchyController.mappingSubViewsOfSubView.remove(currentSubViewInterface);
			ViewHierarchyController.mappingSubViewToParentSubView.remove(currentSubViewInterface);
			ViewHierarchyController.mappingSubViewToBaseView.remove(currentSubViewInterface);
			ViewHierarchyController.mappingSubViewToLevelOfSubView.remove(currentSubViewInterface);
			
			if(subViewsToHandle.isEmpty()) {
				currentSubViewInterface = null;
			}
			else {
				currentSubViewInterface = subViewsToHandle.iterator().next();
				subViewsToHandle.remove(currentSubViewInterface);
			}
		}
	}
}
