/*
 * NTT East variant of the NTT settings profile, built from a context and a profile definition and
 * adding nothing to NttSettingsProfile.
 */
package com.allaza.AGEphone.NTT.Profiles;

import android.content.Context;

import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;

/**
 * NTT East profile: the NTT profile with the common profile buttons only (no rate compare)
 */
public class NttEastSettingsProfile extends NttSettingsProfile
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 4127740926521408913L;

    public NttEastSettingsProfile(Context context, ProfileDefinition definition)
    {
        super(context, definition);
    }
}
