package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.allaza.AGEphone.Activity.Data.Contacts.PredictiveInfo;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.Set;

/**
 * List adapter for prediction list. Manage recycling {@link CustomImageView}.
 */
class PredictiveListAdapter extends ArrayAdapter<PredictiveInfo>
{
    // ==================================================================
    // Fields
    // ==================================================================

    /**
     * Inflater for instantiating a layout from xml.
     */
    private LayoutInflater inflater;

    /**
     * List of created PhotoIcon instances on getView.
     */
    private Set<CustomImageView> photoIcons = new HashSet<CustomImageView>();

    // ==================================================================
    // Constructors
    // ==================================================================

    /**
     * Represents the constructor for creating an {@link ArrayAdapter} of the given objects and layout resource.
     */
    public PredictiveListAdapter(Context context, int inTextViewResourceId, PredictiveInfo[] inODebugListItemInfos)
    {
        super(context, inTextViewResourceId, inODebugListItemInfos);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ==================================================================
    // Overridden methods from ArrayAdapter
    // ==================================================================

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // convertView is reused when given. Its image view may still hold the bitmap of another
        // row.
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_predictive_list_item, null);
        }

        // Fill view with data
        CustomImageView photoIcon = (CustomImageView) view.findViewById(R.id.PredictiveListIcon);
        CustomTextView photoName = (CustomTextView) view.findViewById(R.id.PredictiveListName);
        CustomTextView photoNumber = (CustomTextView) view.findViewById(R.id.PredictiveListNumber);
        // Store list of used photoIcon to manage recycling
        photoIcons.add(photoIcon);
        // Get information regarding this list entry produces by underlying adapter
        PredictiveInfo predictionInfo = getItem(position);
        Bitmap photo = predictionInfo.getPhoto();
        if (photo == null) {
            photo = UserInterface.getDefaultContactBitmap();
        }
        // The previous drawable is cleaned up before this row's bitmap is set on the reused icon.
        Helper.cleanupImageViewDrawable(photoIcon);
        photoIcon.setImageBitmap(photo);
        photoName.setText(predictionInfo.getName());
        photoNumber.setText(predictionInfo.getNumber());

        return view;
    }

    // ==================================================================
    // Custom methods
    // ==================================================================

    /**
     * All bitmaps held inside image views must be released in order to avoid memory leaks.
     */
    public void releasePhotoIcon()
    {
        // Covers every icon bound since the adapter was created, including icons of rows that have
        // scrolled out of view.
        for (CustomImageView photoIcon : photoIcons) {
            Helper.cleanupImageViewDrawable(photoIcon);
        }
    }
}
