/*
 * Pairs a CustomSpinner with two parallel arrays: the adapter shows the displayed items, and
 * callers read or select by the mapped item at the same index. Call initializeSpinner first and
 * initializeAdapter second, because the adapter step installs itself on the stored spinner. After
 * that, the selection can be read or set by position, by mapped value or by displayed value. An
 * optional listener receives both values whenever the spinner reports a new selection.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;

/**
 * X is the hidden value type kept in mappedObjects and Y is the displayed type held by the
 * adapter; this object becomes the spinner's item-selected listener only while a mapped listener
 * is set.
 */
public class MappedCustomSpinner<X, Y> implements AdapterView.OnItemSelectedListener {

    private CustomSpinner spinner;
    private ArrayAdapter<Y> arrayAdapter;

    /**
     * Entry i belongs to displayed item i in the adapter; entries here may be null, unlike
     * displayed items.
     */
    private X mappedObjects[];

    private OnMappedItemSelectionChangedListener<X, Y> onMappedItemSelectionChangedListener = null;

    public void initializeSpinner(CustomSpinner spinner) {
        if (spinner == null) {
            throw new NullPointerException();
        }
        this.spinner = spinner;
    }

    public void initializeAdapter(Context context, X mappedObjects[], Y displayedObjects[]) {
        initializeAdapter(
                context,
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item,
                mappedObjects,
                displayedObjects);
    }

    public void initializeAdapter(
            Context context, int spinnerViewResource, int dropDownViewResource, X mappedObjects[],
            Y displayedObjects[]) {

        if (context == null || mappedObjects == null || displayedObjects == null) {
            throw new NullPointerException();
        }

        // Equal lengths keep every spinner position valid as an index into mappedObjects; for
        // example, 3 mapped and 2 displayed items throw here.
        if ( mappedObjects.length != displayedObjects.length ) {
            throw new RuntimeException(
                    String.format("mapped and displayed object sizes differ (%d != %d)",
                    mappedObjects.length, displayedObjects.length));
        }

        // Displayed items must be non-null because setSelectedItemPositionByDisplayedObject calls
        // equals on each of them.
        for ( Y obj : displayedObjects ) {
            if ( obj == null ) {
                throw new NullPointerException();
            }
        }

        this.mappedObjects = mappedObjects;
        this.arrayAdapter = new ArrayAdapter<Y>(context, spinnerViewResource, displayedObjects);
        this.arrayAdapter.setDropDownViewResource(dropDownViewResource);
        // this.spinner must already be set by initializeSpinner, or this line throws.
        this.spinner.setAdapter(arrayAdapter);
    }

    public CustomSpinner getSpinner() {
        return this.spinner;
    }

    public ArrayAdapter<Y> getAdapter() {
        return this.arrayAdapter;
    }

    public X getSelectedMappedItem() {
        // Needs a current selection, since the spinner position indexes mappedObjects directly.
        int position = this.spinner.getSelectedItemPosition();
        return this.mappedObjects[position];
    }

    public Y getSelectedDisplayedItem() {
        int position = this.spinner.getSelectedItemPosition();
        return this.arrayAdapter.getItem(position);
    }

    public void setSelectedItemPositionByMappedObject(X selectedMappedObject) throws IndexOutOfBoundsException {
        for ( int i = 0; i < this.mappedObjects.length; i++ ) {
            // Matches by equals or by identity, so a null argument finds a null entry; when values
            // repeat, the lowest index wins.
            if ( (this.mappedObjects[i] != null && this.mappedObjects[i].equals(selectedMappedObject)) ||
                this.mappedObjects[i] == selectedMappedObject ) {
                setSelectedItemPosition(i);
                return;
            }
        }

        // The message is the searched value's string form, for example "null" for a null argument.
        throw new IndexOutOfBoundsException(String.valueOf(selectedMappedObject));
    }

    public void setSelectedItemPositionByDisplayedObject(Y selectedDisplayedObject) throws IndexOutOfBoundsException {
        for ( int i = 0; i < this.arrayAdapter.getCount(); i++ ) {
            if ( this.arrayAdapter.getItem(i).equals(selectedDisplayedObject)) {
                setSelectedItemPosition(i);
                return;
            }
        }

        throw new IndexOutOfBoundsException();
    }

    public void setSelectedItemPosition(int position) {
        // Delegates to the spinner's setSelectionSilent rather than its setSelection.
        this.spinner.setSelectionSilent(position);
    }

    public void setEnabled(boolean enabled) {
        this.spinner.setEnabled(enabled);
    }

    public void setOnMappedItemSelectionChangedListener(OnMappedItemSelectionChangedListener<X, Y> listener) {
        // The spinner's listener is cleared only when going from a set listener to null; a
        // non-null listener always installs this object.
        if ( this.onMappedItemSelectionChangedListener != null && listener == null ) {
            this.spinner.setOnItemSelectedListener(null);
        }

        this.onMappedItemSelectionChangedListener = listener;

        if ( this.onMappedItemSelectionChangedListener != null ) {
            this.spinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if ( this.onMappedItemSelectionChangedListener != null ) {
            this.onMappedItemSelectionChangedListener.
                    onItemSelectionChanged(getSelectedDisplayedItem(), getSelectedMappedItem());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public static interface OnMappedItemSelectionChangedListener<X, Y> {
        public void onItemSelectionChanged(Y selectedDisplayedItem, X selectedMappedItem);
    }
}
