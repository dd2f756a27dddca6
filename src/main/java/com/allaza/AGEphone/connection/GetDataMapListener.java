/*
 * Callback that receives the settings DataMap read from the phone's data item.
 */
package com.allaza.AGEphone.connection;

import com.google.android.gms.wearable.DataMap;

public interface GetDataMapListener {

    void onGetDataMap(DataMap dataMap);

}
