/*
 * Registers the "ntt_west" template, which builds NttWestSettingsProfile instances. It takes over
 * migration of the old fixed "NTT" profile only when that profile's stored area reads "WEST".
 */
package com.allaza.AGEphone.NTT.Profiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;

public class NttWestSettingsTemplate extends NttSettingsTemplate
{
    public static final String TEMPLATE_TYPE = "ntt_west";

    public NttWestSettingsTemplate()
    {
        super(TEMPLATE_TYPE);
    }

    @Override
    public SettingsProfile instantiateProfile(Context context, ProfileDefinition definition)
    {
        return new NttWestSettingsProfile(context, definition);
    }

    @Override
    public SettingsTemplate.DeprecatedProfileHandling getDeprecatedProfileHandling(SQLiteDatabase database)
    {
        String areaType = readOldSettingsForAreaType(database);
        // This is an exact, case-sensitive compare. A lowercase "west", or the "" returned on a
        // missing row or a failed read, yields null.
        if("WEST".equals(areaType))
            return new NttDeprecatedProfileHandling();
        return null;
    }
}
