/*
 * Holds one band of a progress value: an inclusive lower and upper border plus a desired value to
 * set. The constants describe bands on a 0 to 100 scale, a normal band and boost bands, and volume
 * steps with their upper cutoffs.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

/**
 * Level of a progress bar, which can be used for volume levels or similar
 */
public class ProgressLevel
{
	/**
	 * In the normal band the desired value equals the lower border; the boost bands that follow
	 * are contiguous, for example boost 1 covers 56 to 65 with 60 desired, and the max band ends
	 * at 100.
	 */
	public static final int PROGRESS_LEVEL_100_LOWER_BORDER = 50;
	public static final int PROGRESS_LEVEL_100_DESIRED_VALUE = 50;
	public static final int PROGRESS_LEVEL_100_UPPER_BORDER = 55;
	
	public static final int PROGRESS_LEVEL_BOOST_1_LOWER_BORDER = 56;
	public static final int PROGRESS_LEVEL_BOOST_1_DESIRED_VALUE = 60;
	public static final int PROGRESS_LEVEL_BOOST_1_UPPER_BORDER = 65;

	public static final int PROGRESS_LEVEL_BOOST_2_LOWER_BORDER = 66;
	public static final int PROGRESS_LEVEL_BOOST_2_DESIRED_VALUE = 70;
	public static final int PROGRESS_LEVEL_BOOST_2_UPPER_BORDER = 75;

	public static final int PROGRESS_LEVEL_BOOST_3_LOWER_BORDER = 76;
	public static final int PROGRESS_LEVEL_BOOST_3_DESIRED_VALUE = 80;
	public static final int PROGRESS_LEVEL_BOOST_3_UPPER_BORDER = 85;

	public static final int PROGRESS_LEVEL_BOOST_4_LOWER_BORDER = 86;
	public static final int PROGRESS_LEVEL_BOOST_4_DESIRED_VALUE = 90;
	public static final int PROGRESS_LEVEL_BOOST_4_UPPER_BORDER = 95;

	public static final int PROGRESS_LEVEL_BOOST_MAX_LOWER_BORDER = 96;
	public static final int PROGRESS_LEVEL_BOOST_MAX_DESIRED_VALUE = 100;
	public static final int PROGRESS_LEVEL_BOOST_MAX_UPPER_BORDER = 100;

	/**
	 * Volume step indices from silent to max.
	 */
	public static final int VOLUME_SILENT = 0;
	public static final int VOLUME_1 = 1;
	public static final int VOLUME_2 = 2;
	public static final int VOLUME_3 = 3;
	public static final int VOLUME_MAX = 4;

	/**
	 * Read as ascending cutoffs alongside the volume steps of the same name, these split 0 to 100
	 * into 0, 1 to 50, 51 to 75, 76 to 90 and 91 to 100.
	 */
	public static final int VOLUME_LEVEL_SILENT_UPPER_BORDER = 0;
	public static final int VOLUME_LEVEL_1_UPPER_BORDER = 50;
	public static final int VOLUME_LEVEL_2_UPPER_BORDER = 75;
	public static final int VOLUME_LEVEL_3_UPPER_BORDER = 90;
	public static final int VOLUME_LEVEL_MAX_UPPER_BORDER = 100;

	private final int upperBorder;
	private final int lowerBorder;
	private final int desiredValue;

	/**
	 * The lower border defaults to 0, so range checks cover everything from 0 up to upperBorder.
	 */
	public ProgressLevel(int upperBorder, int desiredValue)
	{
		this.lowerBorder = 0;
		this.upperBorder = upperBorder;
		this.desiredValue = desiredValue;
	}

	public ProgressLevel(int lowerBorder, int upperBorder, int desiredValue)
	{
		this.lowerBorder = lowerBorder;
		this.upperBorder = upperBorder;
		this.desiredValue = desiredValue;
	}

	public int getDesiredValue()
	{
		return this.desiredValue;
	}

	/**
	 * Despite the name, it tests whether progress is at or below the upper border and ignores the
	 * lower border; for the normal band 55 gives true, 56 false and 10 true.
	 */
	public boolean isBelowValue(int progress)
	{
		return progress <= upperBorder;
	}

	/**
	 * Both borders are inclusive; for boost 1, 56 and 65 are in range while 55 and 66 are not.
	 */
	public boolean isValueInLevelRange(int progress)
	{
		return (progress >= lowerBorder) && (progress <= upperBorder);
	}
}
