package com.allaza.AGEphone.Activity.UserInterface.Settings;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maps seek bar progress to a volume factor. Progress up to baseProgress is linear from 0 to 1.
 * Above it, progress snaps to levelSize discrete boost levels.
 */
public class VolumeLevel
{
    // constants
    private static final String LOG_TAG = "VolumeLevel";

    // final variables
    private final float baseValue; // 1f
    private final int baseProgress;
    private final int progressMax;
    private final float boostMax;
    private final int levelSize;

    // variables
    // <progress position, volume value>
    private TreeMap<Integer, Float> volumeData = new TreeMap<Integer, Float>();

    /**
     *
     * @param baseProgress progress position where value of one is
     * @param progressMax maximum progress position
     * @param boostMax maximum volume value
     * @param levelSize number of levels between base and maximum progress
     */
    public VolumeLevel(int baseProgress, int progressMax, float boostMax, int levelSize)
    {
        // The factor at baseProgress is fixed at 1 and is not a parameter.
        this.baseValue = 1f;

        this.baseProgress = baseProgress;
        this.progressMax = progressMax;
        this.boostMax = boostMax;
        this.levelSize = levelSize;

        initVolumeData();
    }

    private void initVolumeData()
    {
        printToLog();
        int progressStep, progress;
        float volumeStep, volume;

        // levelSize must be above zero, since the int division throws ArithmeticException on zero.
        // Example: base 50, max 100, boost 4, size 4 gives volumeStep 1 and progressStep 12 (50/4
        // truncated). The levels are then 62→1, 74→2, 86→3, 98→4.
        volumeStep = boostMax/levelSize;
        progressStep = (progressMax - baseProgress)/levelSize;

        for(int i=1; i<=levelSize; i++)
        {
            volume = volumeStep*i;
            progress = progressStep*i + baseProgress;

            ManagedLog.d(LOG_TAG, "initVolumeData() volume = %s", volume);
            ManagedLog.d(LOG_TAG, "initVolumeData() progress = %s", progress);

            // Because of the truncation, the last level can sit below progressMax, e.g. 98 with
            // max 100.
            volumeData.put(progress, volume);
        }
    }

    /**
     * Convert progress position of seekBar to volume factor
     * @param progress progress position of the seekBar
     * @return volume factor
     */
    public float progressToVolume(int progress)
    {
        Float volumeFactor = 0f;
        // The configuration is logged on every conversion.
        printToLog();
        // Progress equal to baseProgress takes the linear branch. That branch scales by
        // baseValue/baseProgress, e.g. 25 → 0.5 with base 50.
        if(progress > baseProgress)
        {
            volumeFactor = volumeData.get(progress);
            if(volumeFactor == null)
            {
                // TreeMap iterates keys in ascending order, so a progress between levels rounds up
                // to the next level: 70 → the 74 level.
                for(Map.Entry<Integer, Float> entry : volumeData.entrySet())
                {
                    if(entry.getKey() > progress)
                    {
                        volumeFactor = entry.getValue();
                        break;
                    }
                }
            }
            // progress beyond the last level uses the highest volume
            if(volumeFactor == null && !volumeData.isEmpty())
            {
                // Progress past the last level, e.g. 99 or 100 with the last level at 98, takes
                // the highest volume.
                volumeFactor = volumeData.lastEntry().getValue();
            }
        }
        else
        {
            // progress position is in range baseProgress...0 - so, we have to return volume factor
            // in range 1.0...0
            volumeFactor = (float)progress * baseValue / baseProgress;
        }

        return volumeFactor;
    }

    /**
     * Convert volume factor to progress position of seekBar
     * @param volumeFactor volume factor
     * @return progress position
     */
    public int volumeToProgress(float volumeFactor)
    {
        // Stays 0 when volumeFactor exceeds every level, because no entry matches.
        int position=0;

        // A factor equal to baseValue takes the linear branch. The int cast truncates before
        // halving: 1.0 → 100/2 = 50, and 0.99 → 99/2 = 49.
        if(volumeFactor > baseValue)
        {
            if(volumeData.containsValue(volumeFactor))
            {
                for(Map.Entry<Integer, Float> entry : volumeData.entrySet())
                {
                    // The Float is unboxed, so this is a numeric comparison. Only an exact level
                    // value matches.
                    if(entry.getValue() == volumeFactor)
                    {
                        position = entry.getKey();
                        break;
                    }
                }
            }
            else
            {
                ManagedLog.d(LOG_TAG, "volumeToProgress() not found volume into volumeData");
                for(Map.Entry<Integer, Float> entry : volumeData.entrySet())
                {
                    // A factor between levels maps to the first level above it, e.g. 2.5 → 86 in
                    // the example above.
                    if(entry.getValue() > volumeFactor)
                    {
                        position = entry.getKey();
                        break;
                    }
                }
            }
        }
        else
        {
            // volume factor is between 1.0...0 so, position is between baseProgress...0
            position = (int)(2f*baseProgress*volumeFactor)/2;
        }

        return position;
    }

    public void printToLog()
    {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("printToLog()\n");
        logMessage.append("baseValue = ");
        logMessage.append(baseValue);
        logMessage.append("\nbaseProgress = ");
        logMessage.append(baseProgress);
        logMessage.append("\nprogressMax = ");
        logMessage.append(progressMax);
        logMessage.append("\nboostMax = ");
        logMessage.append(boostMax);
        logMessage.append("\nlevelSize = ");
        logMessage.append(levelSize);

        ManagedLog.d(LOG_TAG, logMessage.toString());
    }
}
