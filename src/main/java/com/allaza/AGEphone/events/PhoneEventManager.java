package com.allaza.AGEphone.events;

import android.util.Log;

import com.allaza.AGEphone.AutoAnswerMode;
import com.allaza.AGEphone.Keys;
import com.google.android.gms.wearable.DataMap;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to wrap non watch specific phone events into watch specific callback.
 */
public enum PhoneEventManager {

    /**
     * The singleton instance of this class.
     */
    INSTANCE;

    /**
     * The registered listeners.
     */
    private static List<PhoneListener> listeners = new LinkedList<PhoneListener>();

    /**
     * This method adds a listener to the event manager.
     * @param listener the listener to add.
     */
    public void addListener(PhoneListener listener) {
        // Listeners are called in the order they were added. Adding the same listener twice makes
        // it receive every event twice.
        listeners.add(listener);
    }

    /**
     * This method removes a specific listener from the manager.
     * @param listener the listener to remove.
     */
    public void removeListener(PhoneListener listener) {
        listeners.remove(listener);
    }

    /**
     * This method fires a event to all registered listener.
     * @param data the data the event contains.
     */
    public void fireEvent(DataMap data) {
        Log.d("fireEvent", listeners.size() + " listeners");
        // The ACTION string must exactly match a PhoneEventType constant name. An unknown action
        // throws IllegalArgumentException, and a missing one throws NullPointerException.
        PhoneEventType.valueOf(data.getString(Keys.ACTION)).fire(data);
    }

    /**
     * The different types of a phone event.
     */
    enum PhoneEventType {

        /**
         * A event of this type gets fired if a call occurs.
         */
        CALL {
            @Override
            void fire(DataMap data) {
                // One info object is built per event and passed to every listener.
                IncommingCallInfo info = IncommingCallInfo.create(data);
                // Listeners must not add or remove listeners from inside a callback, because the
                // for-each iterator would fail.
                for (PhoneListener listener : listeners) {
                    listener.onCall(info);
                }
            }
        },

        /**
         * A event of this type gets fired if a call gets ended on the phone.
         */
        HANGUP {
            @Override
            void fire(DataMap map) {
                CallEndInfo info = CallEndInfo.create(map);
                for (PhoneListener listener : listeners) {
                    listener.onCallEnd(info);
                }
            }
        },

        /**
         * This event gets fired if the settings get updated.
         */
        OPEN_SETTINGS {
            @Override
            void fire(DataMap map) {
                SettingInfo info = SettingInfo.create(map);
                for (PhoneListener listener : listeners) {
                    listener.onUpdateSetting(info);
                }
            }
        },

        /**
         * This event gets fired if the app starts on the watch.
         *
         * Missing settings default to an AutoAnswerMode set to NONE and no wait time.
         */
        START_APP {
            @Override
            void fire(DataMap map) {
                // The mode is read as a string name here, unlike SettingInfo.create(DataMap),
                // which reads it as an int.
                String mode = map.getString(Keys.SettingKey.MODE.name(), AutoAnswerMode.NONE.name());
                AutoAnswerMode autoAnswerMode = AutoAnswerMode.safeValueOf(mode);
                // A missing wait time defaults to 0.
                int waitTime = map.getInt(Keys.SettingKey.WAIT_TIME.name(), 0);

                SettingInfo info = SettingInfo.create(autoAnswerMode, waitTime);

                for (PhoneListener listener : listeners) {
                    listener.onStartApp(info);
                }
            }
        },

        /**
         * This event gets fired if the app stops on the watch.
         */
        STOP_APP {
            @Override
            void fire(DataMap map) {
                for (PhoneListener listener : listeners) {
                    listener.onStopApp();
                }
            }
        };

        /**
         * The fire method gets implemented for the specific types.
         *
         * @param data the data the event contains.
         */
        abstract void fire(DataMap data);
    }
}
