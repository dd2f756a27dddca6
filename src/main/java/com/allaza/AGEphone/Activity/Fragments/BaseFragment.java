/*
 * Base for fragments whose whole UI is one inflated layout. The layout's root view must implement
 * FragmentContentViewInterface, and it is kept through soft references. onCreateView hands back
 * the same view until the garbage collector clears it, and inflates a new one after that. Each
 * inflation initializes the content view with a context and then passes it to the subclass hook
 * onContentViewLoaded. Lifecycle callbacks only log and defer to the superclass, while context and
 * options menu callbacks go to the cached content view, so they need an inflation to have happened
 * first.
 */
package com.allaza.AGEphone.Activity.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.lang.ref.SoftReference;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * Contract for the layout's root view: initialize runs once per inflation, and the fragment
	 * forwards context menu creation and selection and options menu creation and selection to it.
	 */
	public interface FragmentContentViewInterface extends SocketViewInterface {
		
		public void initialize(Context context);
		
		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo );
		
		public boolean onContextItemSelected( MenuItem item );
		
		public void onCreateOptionsMenu( Menu menu, MenuInflater inflater );
		
		public boolean onOptionsItemSelected( MenuItem item );
		
		public void onOptionsMenuClosed( Menu menu );
	}
	
	
	private int layoutResourceId;
	
	/**
	 * Both references point at the same inflated root, one typed as the content view interface,
	 * and inflateLayout replaces them together.
	 */
	private SoftReference<FragmentContentViewInterface> contentViewReference;
	private SoftReference<View> layoutReference;
	
	private String fragmentTag;
	
	private String logModule;
	
	private static final String LOG_TAG_BASE = "BaseFragment";
	
	
	public BaseFragment( String fragmentTag, int layoutResourceId ) {
		super();
		
		this.fragmentTag = fragmentTag;
		this.layoutResourceId = layoutResourceId;
		// Combines the base tag with the fragment tag, e.g. tag "Contacts" gives the log module
		// "BaseFragment Contacts".
		logModule = LOG_TAG_BASE + " " + this.fragmentTag;
		
		ManagedLog.d( logModule, "Constructed" );
	}
	
	
	/**
	 * Lets callers inflate ahead of onCreateView, so the view already exists there and is reused
	 * while the soft reference still holds it.
	 */
	protected void initialize( Context context ) {
		// load and inflate layout
		inflateLayout( context );
	}
	
	@Override
	public void onAttach( Activity activity ) {
		ManagedLog.d( logModule, "onAttach(%s)", String.valueOf( activity ) );
		
		super.onAttach( activity );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		ManagedLog.d( logModule, "onCreate()" );
		
		super.onCreate( savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		ManagedLog.d( logModule, "onCreateView()" );
		
        // get/inflate content view
		View layout = null;
		
		// Reuses the earlier layout if the soft reference has not been cleared; otherwise layout
		// stays null and a fresh one is inflated below.
		if ( layoutReference != null ) {
			layout = layoutReference.get();
		}
		
		if ( layout == null ) {
			// The context comes from the main activity held by GlobalClassAccess, not from the
			// inflater or container passed in.
			Context context = GlobalClassAccess.getMainActivity().getDisplayContext();
			layout = inflateLayout( context );
		}
		
        // detach the content view from its previous parent
        if ( layout.getParent() != null ) {
			( (ViewGroup)layout.getParent() ).removeView( layout );
		}
		
		// A reused layout may still sit in a container from an earlier onCreateView, so it was
		// detached above, because Android refuses to add a view that already has a parent.
		return layout;
	}
	
	@Override
	public void onStart() {
		ManagedLog.d( logModule, "onStart()" );
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		ManagedLog.d( logModule, "onResume()" );
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		ManagedLog.d( logModule, "onPause()" );
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		ManagedLog.d( logModule, "onStop()" );
		
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		ManagedLog.d( logModule, "onDestroyView()" );
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		ManagedLog.d( logModule, "onDestroy()" );
		
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		ManagedLog.d( logModule, "onDetach()" );
		
		super.onDetach();
	}
	
	
	/**
	 * Inflate the fragment content view layout.
	 * @param context the display context
	 */
	private View inflateLayout( final Context context ) {
		
		// inflate content view
		View layout = LayoutManager.inflateLayout( layoutResourceId, null );
		
		// get content view and its component reference
		layoutReference = new SoftReference<View>( layout );
		
		// Throws ClassCastException if the layout's root view does not implement
		// FragmentContentViewInterface.
		FragmentContentViewInterface contentView = (FragmentContentViewInterface)layout;
		contentViewReference = new SoftReference<FragmentContentViewInterface>( contentView );
		
		// initialize content view
		contentView.initialize( context );
		
		// handle content view
		onContentViewLoaded( contentView );
		
		
		return layout;
	}
	
	/**
	 * Is called from the <code>inflateLayout()</code> method when the content view is loaded.<br />
	 * @param contentView the content view
	 * @see #inflateLayout(Context)
	 */
	protected abstract void onContentViewLoaded( FragmentContentViewInterface contentView );
	
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		
		super.onCreateContextMenu( menu, v, menuInfo );
		
		contentViewReference.get().onCreateContextMenu( menu, v, menuInfo );
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		
		boolean result = super.onContextItemSelected( item );
		
		// The non-short-circuit |= always runs the content view's handler, even when the
		// superclass already handled the item; the result is true if either one did.
		result |= contentViewReference.get().onContextItemSelected( item );
		
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		
		super.onCreateOptionsMenu( menu, inflater );
		
		contentViewReference.get().onCreateOptionsMenu( menu, inflater );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		boolean result = super.onOptionsItemSelected( item );
		
		result |= contentViewReference.get().onOptionsItemSelected( item );
		
		return result;
	}
	
	@Override
	public void onOptionsMenuClosed( Menu menu ) {
		
		super.onOptionsMenuClosed( menu );
	}
	
	
	/**
	 * Returns null if no layout has been inflated yet or the soft reference was cleared.
	 */
	public FragmentContentViewInterface getContentView() {
		return contentViewReference.get();
	}

	
	public String getFragmentTag() {
		return fragmentTag;
	}

}
