/*
 * Gathers upgrade information entries in the order they were added, so one write or delete can
 * walk them with a for-each loop; duplicate and null entries are kept as added.
 */
package com.allaza.AGEphone.Settings.Database.UpgradeInformation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Upgrade information to write to or delete from the upgrade information table.
 */
public class UpgradeInformationCollection implements Iterable<UpgradeInformation>
{
    private final List<UpgradeInformation> upgradeInformationList = new LinkedList<UpgradeInformation>();

    public void addUpgradeInformation(UpgradeInformation upgradeInformation)
    {
        upgradeInformationList.add(upgradeInformation);
    }

    public int size()
    {
        return upgradeInformationList.size();
    }

    @Override
    public Iterator<UpgradeInformation> iterator()
    {
        // Returns the live iterator of the list, so its remove() deletes entries from this
        // collection.
        return upgradeInformationList.iterator();
    }
}
