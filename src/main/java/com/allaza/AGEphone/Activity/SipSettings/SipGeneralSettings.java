/*
 * Defines a set of enums and the conversions that turn stored text or integers back into enum
 * constants. Most of the nested enums carry an explicit integer code, which toInt reads and
 * fromInt matches; DisplayOrientation and AddressBookMode have only names. Each enum's safeValueOf
 * turns a constant name into a constant. Both safeValueOf and fromInt fall back to that enum's
 * DEFAULT_VALUE and report through ManagedLog.w instead of throwing. PowerManagementType adds
 * fromLockUsage, which derives a constant from two lock flags.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;

public class SipGeneralSettings {

    /**
     * Tag passed to ManagedLog.w by DisplayOrientation, the only nested enum without a LOG_TAG of
     * its own; every other enum's tag shadows this one inside its body.
     */
    private static final String LOG_TAG = "SipGeneralSettings";

    // Display Orientation Enum
    public enum DisplayOrientation
    {
        /**
         * No integer code here: the constant names are the only external form, so renaming one
         * changes which strings safeValueOf accepts.
         */
        PORTRAIT,
        LANDSCAPE,
        AUTO;

        public static final DisplayOrientation DEFAULT_VALUE = AUTO;

        /**
         * Never throws for bad input: valueOf is case-sensitive, so safeValueOf("LANDSCAPE") gives
         * LANDSCAPE, while "landscape" or null falls into the catch and yields AUTO, with the
         * rejected value in the warning.
         */
        public static DisplayOrientation safeValueOf(String value)
        {
            DisplayOrientation result;

            try
            {
                result = valueOf(value);
            }
            catch (Exception ex)
            {
                result = DEFAULT_VALUE;
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }

    // Vibration Enum
    public enum VibrateOnIncomingCall {
        /**
         * Codes are stored in intValue rather than taken from ordinal(), so reordering these
         * constants leaves toInt and fromInt unchanged; two constants sharing a code would make
         * fromInt return whichever is declared first.
         */
        SYSTEM (0),
        ON     (1),
        OFF    (2);

        // members of Vibrate
        private final int intValue;

        /**
         * Enum constructors are implicitly private, so each code is fixed once per constant when
         * the enum class initialises.
         */
        VibrateOnIncomingCall(int value) {
            this.intValue = value;
        }
        public int toInt() {
            return this.intValue;
        }

        /**
         * Static twin of toInt(); it dereferences its argument directly, so a null argument throws
         * NullPointerException.
         */
        public static int toInt(VibrateOnIncomingCall vibrate) {
           return vibrate.intValue;
        }

        /**
         * Linear scan over values(), which returns a fresh array on each call; fromInt(1) gives
         * ON, while fromInt(7) finds no match, is reported and yields SYSTEM.
         */
        public static VibrateOnIncomingCall fromInt(int value) {
            for (VibrateOnIncomingCall vibrate : VibrateOnIncomingCall.values()) {
                if (value == vibrate.intValue) {
                    return vibrate;
                }
            }

            // DEFAULT_VALUE is declared further down; referring to it here is legal because the
            // reference sits inside a method body, not in a static initializer.
            ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Const members
        private static final String LOG_TAG = "VibrateOnIncomingCall";
        // Default value
        public static final VibrateOnIncomingCall DEFAULT_VALUE = SYSTEM;

        /**
         * Starts from DEFAULT_VALUE and overwrites it only if valueOf succeeds, so the catch
         * branch merely reports; safeValueOf("ON") gives ON, safeValueOf("On") gives SYSTEM.
         */
        public static VibrateOnIncomingCall safeValueOf(String value)
        {
            VibrateOnIncomingCall result = DEFAULT_VALUE;
            try {
               result = valueOf(value);
            }
            catch (Exception ex)
            {
               ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }

    // Carrier Plan Enum
    public enum CarrierPlan {
        /**
         * Codes run 0 to 8 in declaration order; NONE (8) is both the last code and the fallback,
         * so fromInt(9) or fromInt(-1) yields NONE.
         */
        DocomoTypeSsValue (0),
        DocomoTypeSValue   (1),
        DocomoTypeMValue   (2),
        AuSsSimple      (3),
        AuSSimple         (4),
        AuMSimple       (5),
        SoftbankWhite   (6),
        SoftbankDoubleWhite (7),
        NONE          (8);

        // members of CarrierPlan
        private final int intValue;

        CarrierPlan(int value) {
            this.intValue = value;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(CarrierPlan plan) {
           return plan.intValue;
        }

        public static CarrierPlan fromInt(int value) {
            for (CarrierPlan plan : CarrierPlan.values()) {
                if (value == plan.intValue) {
                    return plan;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Const members
        private static final String LOG_TAG = "CarrierPlan";

        // Default value
        public static final CarrierPlan DEFAULT_VALUE = NONE;

        /**
         * Catching Exception covers both an unknown name and null, which valueOf rejects with
         * NullPointerException; either way the result stays NONE.
         */
        public static CarrierPlan safeValueOf(String value)
        {
            CarrierPlan result = DEFAULT_VALUE;
            try
            {
               result = valueOf(value);
            }
            catch (Exception ex)
            {
               ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }

    // AddressBook Enum
    public static enum AddressBookMode
    {
       /**
        * Name-only enum like DisplayOrientation: there is no toInt or fromInt, so DEVICE, the
        * fallback, is reached only through safeValueOf.
        */
       OWN,
       DEVICE;

       /**
        * Shadows the outer LOG_TAG so warnings from this enum carry its own tag.
        */
       private static final String LOG_TAG = "AddressBookMode";

       // Default value
       public static final AddressBookMode DEFAULT_VALUE = DEVICE;

       /**
        * The result is left unassigned until one branch sets it, and Java's definite-assignment
        * check forces both the try and catch paths to set it before the return.
        */
       public static AddressBookMode safeValueOf(String value)
       {
          AddressBookMode result;
          try
          {
             result = valueOf(value);
          }
          catch (Exception ex)
          {
             result = DEFAULT_VALUE;
             ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
          }

          return result;
       }
    }

    // History Enum
    public static enum CallHistoryMode
    {
       /**
        * Fallback is BOTH, code 1, not the zero code: fromInt(0) gives OWN, but fromInt(2) or any
        * other unmatched code gives BOTH.
        */
       OWN     (0),
       BOTH   (1);

       // members of CallHistoryMode
       private final int intValue;

       CallHistoryMode(int value)
       {
          this.intValue = value;
       }
       public int toInt()
       {
          return this.intValue;
       }

       public static int toInt(CallHistoryMode history)
       {
          return history.intValue;
       }

       public static CallHistoryMode fromInt(int value)
       {
          for (CallHistoryMode history : CallHistoryMode.values())
          {
             if (value == history.intValue)
             {
                return history;
             }
          }

          ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
          return DEFAULT_VALUE;
       }

       // Const members
       private static final String LOG_TAG = "CallHistoryMode";

       // Default value
       public static final CallHistoryMode DEFAULT_VALUE = BOTH;

       /**
        * safeValueOf("OWN") gives OWN; a lower-case "own" is not a valid name and yields BOTH.
        */
       public static CallHistoryMode safeValueOf(String value)
       {
          CallHistoryMode result = DEFAULT_VALUE;
          try
          {
             result = valueOf(value);
          }
          catch (Exception ex)
          {
             ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
          }

          return result;
       }
    }

   // Call Transition
    public static enum TransitionOnCall
    {
       /**
        * DIALPAD (2) is the fallback, so an unknown code such as 3 and the valid code 2 both map
        * to DIALPAD; only 0 and 1 select the other constants.
        */
       NO_TRANSITION (0),
       MULTILINE (1),
       DIALPAD       (2);

       /**
        * Set once per constant by the constructor below and read by both toInt methods and by
        * fromInt.
        */
       private final int intValue;

       TransitionOnCall(int value)
       {
          this.intValue = value;
       }
       public int toInt()
       {
          return this.intValue;
       }

       public static int toInt(TransitionOnCall transition)
       {
          return transition.intValue;
       }

       public static TransitionOnCall fromInt(int value)
       {
          for (TransitionOnCall transition : TransitionOnCall.values())
          {
             if (value == transition.intValue)
             {
                return transition;
             }
          }

          ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
          return DEFAULT_VALUE;
       }

       // Const members
       private static final String LOG_TAG = "TransitionOnCall";
       // Default Value
       public static final TransitionOnCall DEFAULT_VALUE = DIALPAD;

       public static TransitionOnCall safeValueOf(String value)
       {
          TransitionOnCall result = DEFAULT_VALUE;
          try
          {
             result = valueOf(value);
          }
          catch (Exception ex)
          {
             ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
          }

          return result;
       }
    }

   /**
    * Codes 0 to 2 with NOTHING as fallback; besides the code and name lookups, this enum can be
    * derived from two boolean lock flags through fromLockUsage.
    */
   public static enum PowerManagementType
   {
      NOTHING (0),
      WAKELOCK (1),
      WIFILOCK_AND_WAKELOCK   (2);

      // members of PowerManagementType
      private final int intValue;

      PowerManagementType(int value)
      {
         this.intValue = value;
      }

      public int toInt()
      {
         return this.intValue;
      }

      public static int toInt(PowerManagementType powerManagement)
      {
         return powerManagement.intValue;
      }

      public static PowerManagementType fromInt(int value)
      {
         for (PowerManagementType powerManagement : PowerManagementType.values())
         {
            if (value == powerManagement.intValue)
            {
               return powerManagement;
            }
         }

         ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         return DEFAULT_VALUE;
      }

      // Const members
      private static final String LOG_TAG = "PowerManagementType";

      // Default value
      public static final PowerManagementType DEFAULT_VALUE = NOTHING;

      public static PowerManagementType safeValueOf(String value)
      {
         PowerManagementType result = DEFAULT_VALUE;
         try
         {
            result = valueOf(value);
         }
         catch (Exception ex)
         {
            ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         }

         return result;
      }

      /**
       * Wake lock alone gives WAKELOCK and both flags give WIFILOCK_AND_WAKELOCK; without the wake
       * lock the result is NOTHING whatever the Wi-Fi flag says.
       */
      public static PowerManagementType fromLockUsage(boolean usageWakeLock, boolean usageWifiLock)
      {
         if (usageWakeLock)
         {
            if (usageWifiLock)
            {
               return WIFILOCK_AND_WAKELOCK;
            }
            else
            {
               return WAKELOCK;
            }
         }
         else
         {
            // A Wi-Fi lock requested without a wake lock has no constant of its own, so the case
            // is passed to ErrorManager.handleError at ERROR level and then collapsed to NOTHING
            // rather than thrown.
            if (usageWifiLock)
            {
               ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid combination for wakelock and wifilock");
               return NOTHING;
            }
            else
            {
               return NOTHING;
            }
         }
      }
   }

   /**
    * Codes 0 and 1; the fallback for unknown codes or names is HANGUP_VOIP_CALL (1), so fromInt(5)
    * yields HANGUP_VOIP_CALL rather than HOLD_VOIP_CALL.
    */
   public static enum CallHandlingOnLegacyCallConnected
   {
      HOLD_VOIP_CALL (0),
      HANGUP_VOIP_CALL   (1);

      // members
      private final int intValue;

      CallHandlingOnLegacyCallConnected(int value)
      {
         this.intValue = value;
      }

      public int toInt()
      {
         return this.intValue;
      }

      /**
       * Like the other static toInt methods, reads the field of its argument without a check, so
       * passing null throws.
       */
      public static int toInt(CallHandlingOnLegacyCallConnected policy)
      {
         return policy.intValue;
      }

      public static CallHandlingOnLegacyCallConnected fromInt(int value)
      {
         for (CallHandlingOnLegacyCallConnected policy : CallHandlingOnLegacyCallConnected.values())
         {
            if (value == policy.intValue)
            {
               return policy;
            }
         }

         ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         return DEFAULT_VALUE;
      }

      // Const members
      private static final String LOG_TAG = "CallHandlingOnLegacyCallConnected";

      // Default value
      public static final CallHandlingOnLegacyCallConnected DEFAULT_VALUE = HANGUP_VOIP_CALL;

      public static CallHandlingOnLegacyCallConnected safeValueOf(String value)
      {
         CallHandlingOnLegacyCallConnected result = DEFAULT_VALUE;
         try
         {
            result = valueOf(value);
         }
         catch (Exception ex)
         {
            ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         }

         return result;
      }
   }

   /**
    * Four codes 0 to 3; the fallback is HANGUP_LEGACY_CALL (3), not NONE (0), so fromInt(4) yields
    * HANGUP_LEGACY_CALL while fromInt(0) yields NONE.
    */
   public static enum CallHandlingOnLegacyCallRinging
   {
      NONE (0),
      HOLD_VOIP_CALL   (1),
      HANGUP_VOIP_CALL (2),
      HANGUP_LEGACY_CALL (3);

      // members
      private final int intValue;

      CallHandlingOnLegacyCallRinging(int value)
      {
         this.intValue = value;
      }

      public int toInt()
      {
         return this.intValue;
      }

      public static int toInt(CallHandlingOnLegacyCallRinging policy)
      {
         return policy.intValue;
      }

      public static CallHandlingOnLegacyCallRinging fromInt(int value)
      {
         for (CallHandlingOnLegacyCallRinging policy : CallHandlingOnLegacyCallRinging.values())
         {
            if (value == policy.intValue)
            {
               return policy;
            }
         }

         ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         return DEFAULT_VALUE;
      }

      // Const members
      private static final String LOG_TAG = "CallHandlingOnLegacyCallRinging";

      // Default value
      public static final CallHandlingOnLegacyCallRinging DEFAULT_VALUE = HANGUP_LEGACY_CALL;

      /**
       * safeValueOf("NONE") returns the NONE constant; only a name that valueOf rejects produces
       * HANGUP_LEGACY_CALL.
       */
      public static CallHandlingOnLegacyCallRinging safeValueOf(String value)
      {
         CallHandlingOnLegacyCallRinging result = DEFAULT_VALUE;
         try
         {
            result = valueOf(value);
         }
         catch (Exception ex)
         {
            ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         }

         return result;
      }
   }

   /**
    * Two codes with OS_WAKELOCK (0) as fallback, so an unmatched code such as 2 gives the same
    * constant as code 0.
    */
   public static enum WakelockTypeForCriticalOperations
   {
      OS_WAKELOCK (0),
      ALARM_MANAGER (1);

      // members
      private final int intValue;

      WakelockTypeForCriticalOperations(int value)
      {
         this.intValue = value;
      }

      public int toInt()
      {
         return this.intValue;
      }

      public static int toInt(WakelockTypeForCriticalOperations type)
      {
         return type.intValue;
      }

      public static WakelockTypeForCriticalOperations fromInt(int value)
      {
         for (WakelockTypeForCriticalOperations type : WakelockTypeForCriticalOperations.values())
         {
            if (value == type.intValue)
            {
               return type;
            }
         }

         ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         return DEFAULT_VALUE;
      }

      // Const members
      private static final String LOG_TAG = "WakelockTypeForCriticalOperations";

      // Default value
      public static final WakelockTypeForCriticalOperations DEFAULT_VALUE = OS_WAKELOCK;

      /**
       * On a rejected name the warning goes out under the tag WakelockTypeForCriticalOperations,
       * since this enum's LOG_TAG shadows the outer one.
       */
      public static WakelockTypeForCriticalOperations safeValueOf(String value)
      {
         WakelockTypeForCriticalOperations result = DEFAULT_VALUE;
         try
         {
            result = valueOf(value);
         }
         catch (Exception ex)
         {
            ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         }

         return result;
      }
   }

   /**
    * Codes 0 to 2 where NONE (0) is also the fallback, so fromInt(0) and any unmatched code such
    * as 3 both yield NONE; only 1 and 2 pick DIM or FULL.
    */
   public static enum AdditionalOsWakelockType
   {
      NONE (0),
      DIM (1),
      FULL (2);

      // members
      private final int intValue;

      AdditionalOsWakelockType(int value)
      {
         this.intValue = value;
      }

      public int toInt()
      {
         return this.intValue;
      }

      public static int toInt(AdditionalOsWakelockType type)
      {
         return type.intValue;
      }

      public static AdditionalOsWakelockType fromInt(int value)
      {
         for (AdditionalOsWakelockType type : AdditionalOsWakelockType.values())
         {
            if (value == type.intValue)
            {
               return type;
            }
         }

         ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         return DEFAULT_VALUE;
      }

      // Const members
      private static final String LOG_TAG = "AdditionalOsWakelockType";

      // Default value
      public static final AdditionalOsWakelockType DEFAULT_VALUE = NONE;

      /**
       * Same fallback as fromInt: safeValueOf("FULL") gives FULL, while null or an unknown name
       * gives NONE after the warning.
       */
      public static AdditionalOsWakelockType safeValueOf(String value)
      {
         AdditionalOsWakelockType result = DEFAULT_VALUE;
         try
         {
            result = valueOf(value);
         }
         catch (Exception ex)
         {
            ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
         }

         return result;
      }
   }
}
