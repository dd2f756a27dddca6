/*
 * Lists the audio codecs the app knows, each with an internal identifier and a string resource for
 * display, plus a lookup from identifier back to codec. At class load a static block decides once
 * which codecs exist for this build from AGEphoneProfile flags, then derives the set of those
 * marked available. Both the map and the set are frozen as unmodifiable views. SPEEX_32000,
 * SILK_24000, G729, AMR and L16 are defined but never entered into the map.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipCodecSettings
{
    public static enum Codec
    {
        PCMU("pcmu", R.string.codec_pcmu),
        PCMA("pcma", R.string.codec_pcma),
        SPEEX_8000("speex/8000", R.string.codec_speex_8000),
        SPEEX_16000("speex/16000", R.string.codec_speex_16000),
        SPEEX_32000("speex/32000", R.string.codec_speex_32000),
        SILK_8000("SILK/8000", R.string.codec_silk_8000),
        SILK_12000("SILK/12000", R.string.codec_silk_12000),
        SILK_16000("SILK/16000", R.string.codec_silk_16000),
        SILK_24000("SILK/24000", R.string.codec_silk_24000),
        ILBC("ilbc", R.string.codec_ilbc),
        GSM("gsm", R.string.codec_gsm),
        G722("g722", R.string.codec_g722),
        G729("g729", R.string.codec_g729),
        AMR("amr", R.string.codec_amr),
        L16("l16", R.string.codec_l16);

        /**
         * Enum static fields are initialized after the constants, so values() already returns
         * every constant when the static block below runs.
         */
        private static HashMap<String, Codec> internalIdentifierToCodecMapping = new HashMap<String, Codec>();

        static
        {
            // add key-value into static collection during initialization
            for (Codec item : values())
            {
                // Identifiers are case-sensitive keys and all are distinct, so each codec gets its
                // own entry.
                internalIdentifierToCodecMapping.put(item.internalIdentifier, item);
            }
        }

        String internalIdentifier;
        int translationResourceId;

        Codec(String internalIdentifier, int translationResourceId)
        {
            this.internalIdentifier = internalIdentifier;
            this.translationResourceId = translationResourceId;
        }

        public String getInternalIdentifier()
        {
            return internalIdentifier;
        }

        public int getTranslationResourceId()
        {
            return translationResourceId;
        }

        /**
         * The text is looked up through StringFormatter on each call, not cached.
         */
        public String getValueForDisplay()
        {
            return StringFormatter.getString(translationResourceId);
        }

        /**
         * Needs an exact, case-sensitive match: "pcmu" gives PCMU, while "PCMU" or null finds no
         * entry and throws ObjectNotAccessibleException.
         */
        public static Codec fromInternalIdentifier(String internalIdentifier) throws ObjectNotAccessibleException
        {
            Codec result = internalIdentifierToCodecMapping.get(internalIdentifier);

            if (result == null)
            {
               throw new ObjectNotAccessibleException();
            }
            else
            {
                return result;
            }
        }
    }

    /**
     * Every entry is put with true, so the available set always ends up equal to the key set.
     */
    private static Map<Codec, Boolean> existingCodecs = new HashMap<Codec, Boolean>();
    private static Set<Codec> availableCodecSet;

    static
    {
        existingCodecs.put(Codec.PCMU, true);
        existingCodecs.put(Codec.PCMA, true);

        // With only the SILK flag on, the map holds PCMU, PCMA, three SILK rates, GSM and G722: 7
        // entries, and up to 10 with all flags on.
        if (AGEphoneProfile.enableCodecSilk())
        {
            existingCodecs.put(Codec.SILK_8000, true);
            existingCodecs.put(Codec.SILK_12000, true);
            existingCodecs.put(Codec.SILK_16000, true);
        }

        if (AGEphoneProfile.enableCodecSpeex())
        {
            existingCodecs.put(Codec.SPEEX_8000, true);
            existingCodecs.put(Codec.SPEEX_16000, true);
        }

        if (AGEphoneProfile.enableCodecIlbc())
        {
            existingCodecs.put(Codec.ILBC, true);
        }

        existingCodecs.put(Codec.GSM, true);
        existingCodecs.put(Codec.G722, true);

        // freeze
        existingCodecs = Collections.unmodifiableMap(existingCodecs);

        // initialize set of available codecs
        availableCodecSet = new HashSet<Codec>();
        // Only entries whose value is true go into the set; HashSet gives no defined order.
        for (Map.Entry<Codec, Boolean> entry: existingCodecs.entrySet())
        {
            Codec codec = entry.getKey();
            boolean available = entry.getValue();
            if (available)
            {
                availableCodecSet.add(codec);
            }
        }

        // freeze
        availableCodecSet = Collections.unmodifiableSet(availableCodecSet);
    }

    public static Map<Codec, Boolean> getExistingCodecs()
    {
        return existingCodecs;
    }

    /**
     * The set is built once at class load and does not follow later changes to the profile flags.
     */
    public static Set<Codec> getAvailableCodecSet()
    {
        return availableCodecSet;
    }
}
