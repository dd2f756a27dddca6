/*
 * Keeps a process-wide registry of named critical-operation wakelocks, each of which keeps the
 * device awake by one of two mechanisms. createWakelockForCriticalOperation registers a new
 * instance under a unique id. The constructor reads the global settings once to choose the
 * mechanism and the optional extra screen lock. acquire() and release() alternate under a
 * RELEASED/ACQUIRED state. OS_WAKELOCK takes a partial PowerManager lock, plus a DIM or FULL
 * screen lock if configured; ALARM_MANAGER instead starts a repeating 5000 ms
 * AlarmManagerBasedTimer with this object as listener. releaseAndDestroyWakelock or cleanup()
 * releases instances and removes them from the registry so their ids can be reused.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.os.PowerManager;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WakelockForCriticalOperation implements AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener {
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // INTERNAL CLASS
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static class WakelockAlreadyExistsException extends Throwable {
        /**
         * The enclosing class extends Throwable directly, so it is checked and must be declared or
         * caught. A catch (Exception e) block does not catch it.
         */
        private static final long serialVersionUID = 5222183416455276941L;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // INTERNAL ENUM
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private enum WakelockState {
        RELEASED,
        ACQUIRED
    }
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = "WakelockForCriticalOperation";

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES - STATIC
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private static Map<String, WakelockForCriticalOperation> wakelocks = new ConcurrentHashMap<>();

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final SipGeneralSettings.WakelockTypeForCriticalOperations type;
    /**
     * Read once in the constructor, so a settings change only affects wakelocks created
     * afterwards.
     */
    private final SipGeneralSettings.AdditionalOsWakelockType additionalOsWakelockType;

    /**
     * Serves as the registry key, the alarm timer id, and the prefix of both OS wakelock tags.
     */
    private final String id;
    /**
     * Guards acquire() and release() against repeats. A second acquire() or release() in a row
     * only logs an error and changes nothing.
     */
    private WakelockState state = WakelockState.RELEASED;

    // ...for OS_WAKELOCK
    private PowerManager.WakeLock mainOsWakeLock = null;
    /**
     * Stays null when the additional type is NONE; the release path checks for null before using
     * it.
     */
    private PowerManager.WakeLock additionalOsWakeLock = null;
    // ...for ALARM_MANAGER
    private AlarmManagerBasedTimer alarmManagerBasedTimer = null;

    // ...for OS_WAKELOCK
    String mainOsWakelockId = "";
    /**
     * Derived from id in the constructor; for id "call1" the tags are "call1.MAIN" and
     * "call1.ADDITIONAL".
     */
    String additionalOsWakelockId = "";

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // INITIALIZE
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private WakelockForCriticalOperation(String id) {
        // Private so that every instance goes through the factory and is registered in the static
        // map.
        this.id = id;
        this.state = WakelockState.RELEASED;
        this.mainOsWakeLock = null;
        this.additionalOsWakeLock = null;

        this.mainOsWakelockId = this.id + ".MAIN";
        this.additionalOsWakelockId = this.id + ".ADDITIONAL";

        // Defaults are set before the try block. If the first read succeeds and the second throws,
        // the type keeps its read value while the additional type stays at its default.
        SipGeneralSettings.WakelockTypeForCriticalOperations type = SipGeneralSettings.WakelockTypeForCriticalOperations.DEFAULT_VALUE;
        SipGeneralSettings.AdditionalOsWakelockType additionalOsWakelockType = SipGeneralSettings.AdditionalOsWakelockType.DEFAULT_VALUE;

        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            // The string read from settings goes through safeValueOf, which guards against unknown
            // values.
            type = SipGeneralSettings.WakelockTypeForCriticalOperations.safeValueOf(
                settingsAccessor.readGlobalStringValue(
                    settingsAccessor.getIndexedPath(
                        SettingPaths.GlobalSettingPath.GENERAL_WAKELOCK_TYPE_FOR_CRITICAL_OPERATIONS
                    )
                )
            );
            additionalOsWakelockType = SipGeneralSettings.AdditionalOsWakelockType.safeValueOf(
                settingsAccessor.readGlobalStringValue(
                    settingsAccessor.getIndexedPath(
                        SettingPaths.GlobalSettingPath.GENERAL_ADDITIONAL_OS_WAKELOCK_TYPE
                    )
                )
            );
        } catch (Exception e) {
            ManagedLog.w(LOG_TAG, "WakelockForCriticalOperation() Could not read wakelockType: " + e.getMessage());
        }

        // Locals are used above so that each final field is assigned exactly once, whichever way
        // the try block ends.
        this.type = type;
        this.additionalOsWakelockType = additionalOsWakelockType;

        ManagedLog.i(LOG_TAG, "[WAKELOCK] init() id = \"%s\", type = %s, additionalOsWakelockType = %s", this.id, this.type, this.additionalOsWakelockType);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC - STATIC
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static WakelockForCriticalOperation createWakelockForCriticalOperation(String id) throws
            WakelockAlreadyExistsException {
        WakelockForCriticalOperation newWakelock;

        ManagedLog.i(LOG_TAG, "[WAKELOCK] createWakelockForCriticalOperation() Creating WakelockForCriticalOperation with id \"%s\"...", id);

        // A duplicate id throws rather than replacing the entry, so the existing instance stays
        // registered until it is destroyed or cleanup() runs.
        if (wakelocks.containsKey(id)) {
            ManagedLog.e(LOG_TAG, "[WAKELOCK] createWakelockForCriticalOperation() WakelockForCriticalOperation with id \"%s\" already exists!", id);
            throw new WakelockAlreadyExistsException();
        } else {
            newWakelock = new WakelockForCriticalOperation(id);
            // The new instance is registered but not yet acquired; the caller must call acquire()
            // itself.
            wakelocks.put(id, newWakelock);
        }

        return newWakelock;
    }

    public static void cleanup() {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] cleanup() Cleaning up...");

        // Any entry still present was never passed to releaseAndDestroyWakelock, so each one is
        // logged, released if still acquired, and then dropped by clear().
        for (Map.Entry<String, WakelockForCriticalOperation> entry : wakelocks.entrySet()) {
            WakelockForCriticalOperation wakelock = entry.getValue();

            ManagedLog.w(LOG_TAG, "[WAKELOCK] cleanup() WakelockForCriticalOperation with id \"%s\" has not been destroyed!", wakelock.id);

            if (wakelock.state == WakelockState.ACQUIRED) {
                ManagedLog.w(LOG_TAG, "[WAKELOCK] cleanup() WakelockForCriticalOperation with id \"%s\" has not been released!", wakelock.id);
                wakelock.release();
            }
        }

        // Clearing the map lets the same ids be created again afterwards.
        wakelocks.clear();
    }

    public static void releaseAndDestroyWakelock(String wakelockId) {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] releaseAndDestroyWakelock() Releasing and destroying WakelockForCriticalOperation with id \"%s\"...", wakelockId);

        WakelockForCriticalOperation wakelock = wakelocks.get(wakelockId);

        // An unknown id is tolerated and only logged, so calling this twice for the same id is
        // harmless.
        if (wakelock == null) {
            ManagedLog.i(LOG_TAG, "[WAKELOCK] releaseAndDestroyWakelock() WakelockForCriticalOperation with id \"%s\" does not exist.", wakelockId);
        } else {
            // Calls release() even for a wakelock that was never acquired; in that case release()
            // logs an invalid state and the entry is still removed.
            wakelock.release();
            wakelocks.remove(wakelockId);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC - METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public void acquire() {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] acquire() Acquiring WakelockForCriticalOperation with id \"%s\"...", this.id);

        if (this.state != WakelockState.RELEASED) {
            ManagedLog.e(LOG_TAG, "[WAKELOCK] acquire() Invalid state (already acquired) for WakelockForCriticalOperation with " + "id \"%s\"", this.id);
        } else {
            // A type matching neither case acquires nothing, yet the state below still becomes
            // ACQUIRED.
            switch (type) {
                case OS_WAKELOCK:
                    acquireOsWakelock();
                    break;
                case ALARM_MANAGER:
                    acquireAlarmManagerWakelock();
                    break;
            }

            // The state is set only after the mechanism-specific acquire returns, so an exception
            // thrown there leaves the state RELEASED.
            this.state = WakelockState.ACQUIRED;
            ManagedLog.i(LOG_TAG, "[WAKELOCK] acquire() Acquired WakelockForCriticalOperation with id \"%s\".", this.id);
        }
    }

    public void release() {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] release() Releasing WakelockForCriticalOperation with id \"%s\"...", this.id);

        if (this.state != WakelockState.ACQUIRED) {
            ManagedLog.e(LOG_TAG, "[WAKELOCK] release() Invalid state (already released) for WakelockForCriticalOperation with id \"%s\"", this.id);
        } else {
            // Uses the same final type as acquire(), so the release always matches the mechanism
            // that was acquired.
            switch (type) {
                case OS_WAKELOCK:
                    releaseOsWakelock();
                    break;
                case ALARM_MANAGER:
                    releaseAlarmManagerWakelock();
                    break;
            }

            this.state = WakelockState.RELEASED;
            ManagedLog.i(LOG_TAG, "[WAKELOCK] release() Released WakelockForCriticalOperation with id \"%s\".", this.id);
        }

    }

    public String getId() {
        return this.id;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // [Private] Helper Methods
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void acquireOsWakelock() {
        // 일단 공통으로 메인 PARTIAL_WAKE_LOCK 이걸 호출.
        acquireMainOsWakelock();

        // 아래는 설정에 따라서 추가 WakelockType 을 호출.
        acquireAdditionalOsWakelock();
    }

    /**
     * Each acquire builds a new PARTIAL_WAKE_LOCK tagged with the MAIN id. This keeps the CPU
     * running while the screen may turn off.
     */
    private void acquireMainOsWakelock() {
        PowerManager powerManager = (PowerManager) ApplicationBase.getContext().getSystemService(Context.POWER_SERVICE);

        ManagedLog.i(LOG_TAG, "[WAKELOCK] acquireOsWakelock() Acquiring *MAIN* (PARTIAL) Wakelock \"%s\"...", this.mainOsWakelockId);
        this.mainOsWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.mainOsWakelockId);
        this.mainOsWakeLock.acquire();
    }

    private void acquireAdditionalOsWakelock() {
        PowerManager powerManager = (PowerManager) ApplicationBase.getContext().getSystemService(Context.POWER_SERVICE);

        // A value matching none of the cases leaves the field unchanged, which is null after the
        // constructor or a previous release.
        switch (additionalOsWakelockType) {
            case NONE:
                ManagedLog.i(LOG_TAG, "[WAKELOCK] acquireOsWakelock() No additional wakleock");
                this.additionalOsWakeLock = null;
                break;

            case DIM:
                ManagedLog.i(LOG_TAG, "[WAKELOCK] acquireOsWakelock() Acquiring *ADDITIONAL* (DIM) Wakelock \"%s\"...", this.additionalOsWakelockId);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                // ON_AFTER_RELEASE keeps it on for a short while after the lock is released.
                this.additionalOsWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.additionalOsWakelockId);
                this.additionalOsWakeLock.acquire();
                break;

            case FULL:
                ManagedLog.i(LOG_TAG, "[WAKELOCK] acquireOsWakelock() Acquiring *ADDITIONAL* (FULL) Wakelock \"%s\"...", this.additionalOsWakelockId);
                // Same flags as DIM but with a full-brightness lock, so the screen and keyboard
                // backlight stay bright.
                this.additionalOsWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.additionalOsWakelockId);
                this.additionalOsWakeLock.acquire();
                break;
        }
    }

    private void releaseOsWakelock() {
        releaseMainOsWakelock();
        releaseAdditionalOsWakelock();
    }

    private void releaseMainOsWakelock() {
        // The isHeld() check avoids releasing a lock that is no longer held, which Android rejects
        // with an exception for reference-counted locks.
        if (this.mainOsWakeLock != null && this.mainOsWakeLock.isHeld()) {
            ManagedLog.i(LOG_TAG, "[WAKELOCK] releaseOsWakelock() Releasing *MAIN* Wakelock \"" + this.mainOsWakelockId + "\"...");
            this.mainOsWakeLock.release();
        }

        // Cleared in all cases so the next acquire() builds a new lock instead of reusing this
        // one.
        this.mainOsWakeLock = null;
    }

    private void releaseAdditionalOsWakelock() {
        if (this.additionalOsWakeLock != null && this.additionalOsWakeLock.isHeld()) {
            ManagedLog.i(LOG_TAG, "[WAKELOCK] releaseOsWakelock() Releasing *ADDITIONAL* Wakelock \"" + this.additionalOsWakelockId + "\"...");
            this.additionalOsWakeLock.release();
        }

        this.additionalOsWakeLock = null;
    }

    private void acquireAlarmManagerWakelock() {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] acquireOsWakelock() Starting AlarmManager based periodical Wakelock with id \"%s\"...", this.id);
        // The first alarm is set to the current time and then repeats every
        // WAKE_UP_INTERVAL_IN_MS. The returned timer is kept so that release can cancel it.
        this.alarmManagerBasedTimer = AlarmManagerBasedTimer.setRepeatingTimer(this.id, System.currentTimeMillis(), WAKE_UP_INTERVAL_IN_MS, this);
    }

    private void releaseAlarmManagerWakelock() {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] releaseAlarmManagerWakelock() Releasing AlarmManager based periodical Wakelock with id \"%s\"...", this.id);
        // Relies on acquire having stored the timer; release() only reaches this line in the
        // ACQUIRED state.
        this.alarmManagerBasedTimer.cancel();
    }

    /**
     * 5000 ms between AlarmManager wake-ups while an ALARM_MANAGER wakelock is held.
     */
    private static final int WAKE_UP_INTERVAL_IN_MS = 5000;

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // IMPLEMENTS [OnTimeoutByAlarmManagerBasedTimerListener]
    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onTimeoutByAlarmManagerBasedTimer() {
        // TODO: Dummy: Do we want to do something useful in there?
        ManagedLog.v(LOG_TAG, "[WAKELOCK] onTimeoutByAlarmManagerBasedTimer() Woke up by AlarmManager!");
    }

    // ./implements [OnTimeoutByAlarmManagerBasedTimerListener]

    @Override
    public String toString() {
        // For id "call1" this yields "WakelockForCriticalOperation(id:call1)".
        return String.format("%s(id:%s)", this.getClass().getSimpleName(), this.id);
    }

}
