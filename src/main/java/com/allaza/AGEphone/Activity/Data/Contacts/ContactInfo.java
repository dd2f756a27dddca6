/*
 * Holds one address-book contact and lets it pass between Android components as a Parcelable. An
 * instance is filled either through the full constructor or field by field through the setters,
 * then read back through the getters. writeToParcel and the private Parcel constructor must handle
 * the fields in exactly the same order, with an int flag of 1 or 0 written before each nullable
 * field. CREATOR is the entry point the platform calls to rebuild instances from a Parcel.
 */
package com.allaza.AGEphone.Activity.Data.Contacts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.allaza.AGEphone.Helper.VibrationTimer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

// ユーザのアドレス帳の情報 / This class is the model in MVC pattern and holds the data of a single contact entry
public class ContactInfo implements ContactDataProvider, Parcelable
{

	private String displayName;
	private List<String> phoneNumbers;
	private long contactId;
	private Uri contactUri;
	private String ringtoneUri;
	private Bitmap photo;
	private VibrationTimer.VibrateMode vibrate;
	private boolean isFavorite;
	private boolean isValid;

	/**
	 * Produces an empty, invalid contact. An id of -1 and a null URI and photo mean "not set", the
	 * strings are empty rather than null, and the number list is a fresh mutable list.
	 */
	public ContactInfo()
	{
		displayName = "";
		phoneNumbers = new LinkedList<String>();
		contactId = -1;
		contactUri = null;
		ringtoneUri = "";
		photo = null;
		vibrate = VibrationTimer.VibrateMode.DEFAULT_VALUE;
		isFavorite = false;
		isValid = false;
	}

	/**
	 * The list passed in is stored by reference, not copied, so later changes made by the caller
	 * show through getPhoneNumbers. The fields get defaults first and are then overwritten;
	 * vibrate has no parameter and keeps VibrateMode.DEFAULT_VALUE.
	 */
	public ContactInfo(String displayName, List<String> phoneNumbers, long contactId, Uri contactUri,
			String ringtoneUri, Bitmap photo, boolean isFavorite, boolean isValid)
	{
		this.displayName = "";
		this.phoneNumbers = new LinkedList<String>();
		this.contactId = -1;
		this.contactUri = null;
		this.ringtoneUri = "";
		this.photo = null;
		this.vibrate = VibrationTimer.VibrateMode.DEFAULT_VALUE;
		this.isFavorite = false;
		this.isValid = false;

		this.displayName = displayName;
		this.phoneNumbers = phoneNumbers;
		this.contactId = contactId;
		this.contactUri = contactUri;
		this.ringtoneUri = ringtoneUri;
		this.photo = photo;
		this.isFavorite = isFavorite;
		this.isValid = isValid;
	}

	public void setIsFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public void setContactId(long contactId)
	{
		this.contactId = contactId;
	}

	public void setContactUri(Uri contactUri)
	{
		this.contactUri = contactUri;
	}

	public void setRingtoneUri(String ringtoneUri)
	{
		this.ringtoneUri = ringtoneUri;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setPhoto(Bitmap photo)
	{
		this.photo = photo;
	}

	public void setVibrate(VibrationTimer.VibrateMode vibrate)
	{
		this.vibrate = vibrate;
	}

	public void setIsValid(boolean isValid)
	{
		this.isValid = isValid;
	}

	// 電話番号を追加
	public void addPhoneNumber(String phoneNumber)
	{
		// Hyphens are removed before the number is stored, so "03-1234-5678" becomes "0312345678".
		// phoneNumber must not be null, and duplicate numbers are kept.
		phoneNumbers.add(phoneNumber.replaceAll("-", ""));
	}

	// getter methods
	public long getContactId()
	{
		return contactId;
	}

	public Uri getContactUri()
	{
		return contactUri;
	}

	public String getRingtoneUri()
	{
		return ringtoneUri;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returns the live internal list, so a caller that modifies it changes this contact.
	 */
	public List<String> getPhoneNumbers()
	{
		return phoneNumbers;
	}

	public Bitmap getContactPicture()
	{
		return photo;
	}

	public VibrationTimer.VibrateMode getVibrate()
	{
		return vibrate;
	}

	public boolean isFavorite()
	{
		return isFavorite;
	}

	public boolean isValid()
	{
		return isValid;
	}

	// These methods define the behavior for the CREATOR object
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here is the read order in ContactInfo(Parcel). Adding, removing or
		// reordering a field on only one side shifts every later read.
		dest.writeString(displayName);
		dest.writeStringList(phoneNumbers);
		dest.writeLong(contactId);
		// Each nullable field is preceded by an int presence flag: 1 followed by the value, or 0
		// alone, because the reader checks this flag before reading a value.
		if (contactUri != null)
		{
			dest.writeInt(1);
			dest.writeParcelable(contactUri, flags);
		}
		else
		{
			dest.writeInt(0);
		}
		// A null ringtone URI is written as flag 0 only, so the rebuilt object gets the empty
		// string instead of null.
		if (ringtoneUri != null)
		{
			dest.writeInt(1);
			dest.writeString(ringtoneUri);
		}
		else
		{
			dest.writeInt(0);
		}
		if (photo != null)
		{
			dest.writeInt(1);
			dest.writeParcelable(photo, flags);
		}
		else
		{
			dest.writeInt(0);
		}
		// The vibration mode travels as its int code and is mapped back with VibrateMode.fromInt.
		dest.writeInt(vibrate.toInt());
		// Booleans are written as 1 or 0 and read back as "!= 0".
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeInt(isValid ? 1 : 0);
	}

	// Using the "in" variable passed to the constructor, this constructor
	// copies out the properties into the new instance
	private ContactInfo(Parcel in)
	{
		// Starting from the same defaults as the no-arg constructor means any field whose presence
		// flag is 0 keeps its default.
		displayName = "";
		phoneNumbers = new LinkedList<String>();
		contactId = -1;
		contactUri = null;
		ringtoneUri = "";
		photo = null;
		vibrate = VibrationTimer.VibrateMode.DEFAULT_VALUE;
		isFavorite = false;
		isValid = false;

		displayName = in.readString();
		// Reads the numbers into the freshly created list instead of replacing the list.
		in.readStringList(phoneNumbers);
		contactId = in.readLong();
		// Uri and Bitmap are read with their own class loaders, matching writeParcelable on the
		// write side.
		if (in.readInt() != 0)
			contactUri = in.readParcelable(Uri.class.getClassLoader());
		if (in.readInt() != 0)
			ringtoneUri = in.readString();
		if (in.readInt() != 0)
			photo = in.readParcelable(Bitmap.class.getClassLoader());
		vibrate = VibrationTimer.VibrateMode.fromInt(in.readInt());
		isFavorite = in.readInt() != 0;
		isValid = in.readInt() != 0;
	}

	private static WeakReference<Bitmap> cachedDefaultContactPicture = new WeakReference<Bitmap>(null);

	// The creator must have the exact name CREATOR
	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		// This method simply calls the private constructor with
		// the "in" parameter
		@Override
		public ContactInfo createFromParcel(Parcel in)
		{
			return new ContactInfo(in);
		}

		@Override
		public ContactInfo[] newArray(int size)
		{
			return new ContactInfo[size];
		}
	};

}
