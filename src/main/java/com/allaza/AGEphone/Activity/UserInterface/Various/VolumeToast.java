/*
 * Shows a short toast at the top of the screen with a volume icon and a label, both taken from a
 * volume value given in percent. The constructor fills three ordered tables of ProgressLevel
 * entries. It also inflates the toast's layout once and keeps its image and text views. showVolume
 * then sets the label text, the icon and the text colour on those views and shows the same Toast
 * instance. The icon and the label each come from the first table entry that matches, so the order
 * of the entries decides the result.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allaza.AGEphone.Activity.UserInterface.Settings.ProgressLevel;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;

public class VolumeToast {
	private static final String LOG_TAG = "VolumeToast";

	private Context context;
	private Toast toast;
	private ImageView image;
	private TextView text;
	
	/**
	 * Icon tables are tested in order with isBelowValue, and the first hit's desired value picks
	 * the image, so entries run from silent to max.
	 */
	private List<ProgressLevel> microphoneVolumeLevels = new LinkedList<ProgressLevel>();
	private List<ProgressLevel> speakerVolumeLevels = new LinkedList<ProgressLevel>();
	/**
	 * Label ranges are tested in order with isValueInLevelRange, and the first range that contains
	 * the grade picks the label.
	 */
	private List<ProgressLevel> progressLevels = new LinkedList<ProgressLevel>();
	
	/**
	 * Rejects a null context at once, because the context is needed later to get the inflater,
	 * build the Toast and load strings.
	 */
	public VolumeToast(Context context) {
		if(context == null) {
			throw new NullPointerException();
		}
		this.context = context;
		// The tables must be filled and the views fetched before any show call, since image and
		// text stay null until createToast runs.
		this.initialize(context);
		this.createToast();
	}
	
	/**
	 * Both icon tables get the same five entries; the label table gets six ranges, the 100 range
	 * first and then boosts 1 to max.
	 */
	private void initialize(Context context) {
		this.microphoneVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_SILENT_UPPER_BORDER, ProgressLevel.VOLUME_SILENT));
		this.microphoneVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_1_UPPER_BORDER, ProgressLevel.VOLUME_1));
		this.microphoneVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_2_UPPER_BORDER, ProgressLevel.VOLUME_2));
		this.microphoneVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_3_UPPER_BORDER, ProgressLevel.VOLUME_3));
		this.microphoneVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_MAX_UPPER_BORDER, ProgressLevel.VOLUME_MAX));
		
		this.speakerVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_SILENT_UPPER_BORDER, ProgressLevel.VOLUME_SILENT));
		this.speakerVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_1_UPPER_BORDER, ProgressLevel.VOLUME_1));
		this.speakerVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_2_UPPER_BORDER, ProgressLevel.VOLUME_2));
		this.speakerVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_3_UPPER_BORDER, ProgressLevel.VOLUME_3));
		this.speakerVolumeLevels.add(new ProgressLevel(ProgressLevel.VOLUME_LEVEL_MAX_UPPER_BORDER, ProgressLevel.VOLUME_MAX));
		
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_100_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_100_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_100_DESIRED_VALUE));
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_1_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_1_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_1_DESIRED_VALUE));
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_2_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_2_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_2_DESIRED_VALUE));
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_3_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_3_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_3_DESIRED_VALUE));
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_4_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_4_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_4_DESIRED_VALUE));
		this.progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_DESIRED_VALUE));
	}
	
	private void createToast() {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root becomes the toast's view.
		View layout = inflater.inflate(R.layout.volume_toast, null);

		this.image = (ImageView) layout.findViewById(R.id.VolumeToastImage);

		this.toast = new Toast(this.context);
		// Pins the toast to the top edge, 10 pixels down, with no horizontal offset.
		this.toast.setGravity(Gravity.TOP, 0, 10);
		this.toast.setDuration(Toast.LENGTH_SHORT);
		this.toast.setView(layout);

		this.text = (TextView) layout.findViewById(R.id.VolumeToastText);
	}
	
	/**
	 * Text, icon and colour are set on the cached views before the one reused Toast is shown.
	 * progressAsPercent is a fraction (0.5 means 50%), while the integer grade drives the icon,
	 * the label and the colour.
	 */
	public void showVolume(float progressAsPercent, int progressAsPercentInGrades, boolean isSpeaker) {
		this.setText(progressAsPercent, progressAsPercentInGrades);
		this.showVolumeImage(isSpeaker, progressAsPercentInGrades);
		this.setTextColor(progressAsPercentInGrades);
		this.toast.show();
	}
	 
	public void showVolumeImage(boolean speakerIsVisible, int currentValue) {
		// Stays silent when no table entry matches the value.
		int currentLevel = ProgressLevel.VOLUME_SILENT;
		
		if(speakerIsVisible) {
			for(ProgressLevel level : this.microphoneVolumeLevels) {
				if(level.isBelowValue(currentValue)) {
					currentLevel = level.getDesiredValue();
					break;
				}
			}
			
	    	switch(currentLevel) {
	    	case ProgressLevel.VOLUME_SILENT: this.image.setImageResource(R.drawable.sym_speaker_silent_volume); break;
	    	case ProgressLevel.VOLUME_1: this.image.setImageResource(R.drawable.sym_speaker_one_volume); break;
	    	case ProgressLevel.VOLUME_2: this.image.setImageResource(R.drawable.sym_speaker_two_volume); break;
	    	case ProgressLevel.VOLUME_3: this.image.setImageResource(R.drawable.sym_speaker_three_volume); break;
	    	case ProgressLevel.VOLUME_MAX: this.image.setImageResource(R.drawable.sym_speaker_four_volume); break;
	    	// Unknown levels fall back to the silent speaker picture.
	    	default:  this.image.setImageResource(R.drawable.sym_speaker_silent_volume); ManagedLog.w(LOG_TAG, "Unhandled level, using default picture");
	    	}
	    }
		else {
			for(ProgressLevel level : this.speakerVolumeLevels) {
				if(level.isBelowValue(currentValue)) {
					currentLevel = level.getDesiredValue();
					break;
				}
			}
			
	    	switch(currentLevel) {
	    	case ProgressLevel.VOLUME_SILENT: this.image.setImageResource(R.drawable.sym_mic_silent_volume); break;
	    	case ProgressLevel.VOLUME_1: this.image.setImageResource(R.drawable.sym_mic_one_volume); break;
	    	case ProgressLevel.VOLUME_2: this.image.setImageResource(R.drawable.sym_mic_tow_volume); break;
	    	case ProgressLevel.VOLUME_3: this.image.setImageResource(R.drawable.sym_mic_three_volume); break;
	    	case ProgressLevel.VOLUME_MAX: this.image.setImageResource(R.drawable.sym_mic_four_volume); break;
	    	// Here an unknown level only logs, leaving whatever image was shown last.
	    	default:  ManagedLog.w(LOG_TAG, "Unhandled level, using default picture");
	    	}
		}
    }
	
	public void setText(float progressAsPercent, int progressAsPercentInGrades) {
		// Truncates rather than rounds: 0.456f gives 45, shown as "45%".
		int value = (int) (progressAsPercent * 100);
		String textValue = Integer.toString(value);
		textValue += "%";
		
		/*
		input		output
		---------------
		0-49		volume in percent
		50-55		100%
		56-65		level 1 text
		66-75		level 2 text
		76-85		level 3 text
		86-95		level 4 text
		96-100		max level text
		*/
		
		int currentLevel = 0;
		// The first containing range wins; with none, currentLevel stays 0.
		for(ProgressLevel level : this.progressLevels) {
			if(level.isValueInLevelRange(progressAsPercentInGrades)) {
				currentLevel = level.getDesiredValue();
				break;
			}
		}
		// Boost ranges replace the percent with a level string, and the 100 range forces "100%"
		// even when the fraction says 52%. A value that matches no case keeps the percent text.
		switch(currentLevel) {
		case ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_DESIRED_VALUE: textValue = this.context.getString(R.string.volume_level_max); break;
		case ProgressLevel.PROGRESS_LEVEL_BOOST_4_DESIRED_VALUE: textValue = this.context.getString(R.string.volume_level_4); break;
		case ProgressLevel.PROGRESS_LEVEL_BOOST_3_DESIRED_VALUE: textValue = this.context.getString(R.string.volume_level_3); break;
		case ProgressLevel.PROGRESS_LEVEL_BOOST_2_DESIRED_VALUE: textValue = this.context.getString(R.string.volume_level_2); break;
		case ProgressLevel.PROGRESS_LEVEL_BOOST_1_DESIRED_VALUE: textValue = this.context.getString(R.string.volume_level_1); break;
		case ProgressLevel.PROGRESS_LEVEL_100_DESIRED_VALUE: value = 100; textValue =  Integer.toString(value); textValue += "%"; break;
		}
		
		this.text.setText(textValue);
	}
	
	public void setTextColor(int value) {
		int red = 255;
		int green = 255;
		int blue = 255;
		
		// Below 50 the colour fades from white toward green: value 10 gives rgb(215, 245, 215) and
		// value 49 gives rgb(59, 206, 59).
		if(value < 50) {
			red -= 4 * value;
			green -= 1 * value;
			blue -= 4 * value;
		}
		else if(value <= 55) {
			red = 50; green = 205; blue = 50; // green
		}
		else if(value <= 65){
			red = 173; green = 255; blue = 47; // light green
		}
		else if(value <= 75) {
			red = 255; green = 255; blue = 00; // yellow
		}
		else if(value <= 85) {
			red = 255; green = 165; blue = 00; // orange
		}
		else if(value <= 95) {
			red = 255; green = 85; blue = 0; // red/orange
		}
		else {
			red = 255; green = 00; blue = 00; // red
		}
		
		// Color.rgb packs the three components with full opacity.
		this.text.setTextColor(Color.rgb(red, green, blue));	
	}
}
