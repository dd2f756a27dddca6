/*
 * Builds one entry for predictive number completion from a contact id, a name, a number and a
 * usage count, and loads the contact's photo during construction. Entries whose contact has no
 * photo all share one default image, decoded once and held only weakly, so it can be reclaimed and
 * decoded again later. The sharedPhoto flag keeps recycle() from freeing that shared image, and
 * clearCache drops the cached reference.
 */
package com.allaza.AGEphone.Activity.Data.Contacts;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;

// This class is the model in MVC pattern and holds the data of a predictive number completion entry
public class PredictiveInfo
{	
	private String name = "";
	private int count = 0;
	private String number = "";
	private long photoId = -1;
	private Bitmap photo = null;
	private boolean sharedPhoto = false;
	
	
	public PredictiveInfo(long id, String name, String number, int count)
	{
		this.name = name;
		this.count = count;
		// Hyphens are stripped literally, so "090-1111-2222" becomes "09011112222". number must
		// not be null.
		this.number = number.replace("-", "");
		this.photoId = id;

		// Runs after photoId is assigned, because the photo lookup reads it.
		this.photo = convertContactIdToBitmap();
	}

	// getter
	public String getName()
	{
		return name;
	}
	public int getCount()
	{
		return count;
	}
	public String getNumber()
	{
		return number;
	}
	public Bitmap getPhoto()
	{
		return photo;
	}
	
	
	public static void clearCache()
	{
		// Only drops the reference; bitmaps already handed to entries stay in use.
		cachedDefaultContactPicture.clear();
	}
	
	
	public void recycle()
	{
		// Shared default pictures and bitmaps that are already recycled are skipped, so only a
		// photo decoded for this entry is freed.
		if (this.photo != null && !this.sharedPhoto && !this.photo.isRecycled())
			this.photo.recycle();
	}
	
	
	private static WeakReference<Bitmap> cachedDefaultContactPicture = new WeakReference<Bitmap>(null);

	private Bitmap convertContactIdToBitmap() {
		Bitmap photoBmp = null;
		ContentResolver cr = ApplicationBase.getContext().getContentResolver();
		InputStream input = null;

		// photo_id から画像を抽出
		if (this.photoId != -1) {
			// photoId is appended to the Contacts content URI as a contact id.
			// openContactPhotoInputStream yields null when that contact has no photo, which leads
			// to the default-picture branch.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(this.photoId));
			input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		}

		// 画像が存在している場合
		if (input != null) {
			Bitmap bmp = BitmapFactory.decodeStream(input);
			// Corner ratio handed to Helper.getRoundedCornerBitmap.
			final float AROUND_RAIOS = 0.0125f; // 角丸率
			bmp = Helper.getRoundedCornerBitmap(bmp, AROUND_RAIOS);
			photoBmp = bmp;
		}
		else
		{
			Bitmap cached = cachedDefaultContactPicture.get();
			// The default picture is decoded again when the garbage collector has cleared the weak
			// reference or the bitmap has been recycled.
			if (cached == null || cached.isRecycled())
			{
				cachedDefaultContactPicture = new WeakReference<Bitmap>(BitmapFactory.decodeResource(ApplicationBase.getContext().getResources(), R.drawable.picture_base));
			}
	    	photoBmp = cachedDefaultContactPicture.get();
	    	// Marking the photo as shared stops recycle() from freeing an image that other entries
	    	// also use.
	    	this.sharedPhoto = true;
		}
		
		return photoBmp;
	}
}
