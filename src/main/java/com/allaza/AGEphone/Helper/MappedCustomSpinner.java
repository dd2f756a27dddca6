/*
 * Pairs a CustomSpinner with two parallel arrays: displayedObjects fill the spinner's
 * ArrayAdapter, and mappedObjects hold a value for each position. Position i therefore shows
 * displayedObjects[i] and stands for mappedObjects[i]. initializeSpinner must run before
 * initializeAdapter, which installs the adapter on the stored spinner. After that, the selection
 * can be read or set by position, by displayed item or by mapped value.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;

public class MappedCustomSpinner<X, Y> {
	
    private CustomSpinner spinner;
    private ArrayAdapter<Y> arrayAdapter;
    private X[] mappedObjects;
    
	public void initializeSpinner(CustomSpinner spinner) {
		if (null == spinner) {
			throw new NullPointerException();
		}
		
		this.spinner = spinner;
	}
	
	/**
	 * Throws RuntimeException when the lengths differ, for example 3 mapped values against 2
	 * displayed ones, because positions must line up.
	 */
	public void initializeAdapter(Context context, int textResourceId, int dropDownResourceId, X[] mappedObjects, Y[] displayedObjects) {
		if (null == context || null == mappedObjects || null == displayedObjects) {
			throw new NullPointerException();
		}
		
		if (mappedObjects.length != displayedObjects.length) {
			throw new RuntimeException(String.format("mapped and displayed object sizes differ (%d != %d", mappedObjects.length, displayedObjects.length));
		}
		
		this.mappedObjects = mappedObjects;
		
        arrayAdapter = new ArrayAdapter<Y>(context, textResourceId, displayedObjects);
        arrayAdapter.setDropDownViewResource(dropDownResourceId);
        spinner.setAdapter(arrayAdapter);
	}
	
	public CustomSpinner getSpinner() {
		return spinner;
	}
	
	public ArrayAdapter<Y> getAdapter() {
		return arrayAdapter;
	}

	/**
	 * Requires a selection: getSelectedItemPosition returns -1 when nothing is selected, and -1 is
	 * not a valid array index.
	 */
	public X getSelectedMappedItem() {
		int selectedItemPosition = spinner.getSelectedItemPosition();
		X ret = mappedObjects[selectedItemPosition];
		return ret;
	}
	
	public Y getSelectedDisplayedItem() {
		int selectedItemPosition = spinner.getSelectedItemPosition();
		Y ret = arrayAdapter.getItem(selectedItemPosition);
		return ret;
	}
	
	/**
	 * The first equal entry wins. Entries must be non-null because equals is called on them, and a
	 * value that is not found throws with the value's string as the message.
	 */
	public void setSelectedItemPositionByMappedObject(X object) throws IndexOutOfBoundsException {
		for (int i = 0; i < mappedObjects.length; ++i) {
			if (mappedObjects[i].equals(object)) {
				setSelectedItemPosition(i);
				return;
			}
		}
		
		IndexOutOfBoundsException ex = new IndexOutOfBoundsException(String.valueOf(object));
		throw ex;
	}
	
	public void setSelectedItemPositionByDisplayedObject(Y object) throws IndexOutOfBoundsException {
		for (int i = 0; i < arrayAdapter.getCount(); ++i) {
			if (arrayAdapter.getItem(i).equals(object)) {
				setSelectedItemPosition(i);
				return;
			}
		}
		
		IndexOutOfBoundsException ex = new IndexOutOfBoundsException();
		throw ex;
	}
	
	/**
	 * Every selection setter ends here and hands the position to the spinner's setSelectionSilent.
	 */
	public void setSelectedItemPosition(int position) {
		spinner.setSelectionSilent(position);
	}
}
