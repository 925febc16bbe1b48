/*
 * Keeps the app's settings as public static fields with defaults, shared by every caller in the
 * process, plus a list of sound-font collections, each holding MidiMapping entries. saveTracks
 * flattens that list into one string and stages it under a single preference key. loadTracks reads
 * the string back, parses it and replaces the list. Every key, prefix and delimiter in that format
 * is rebuilt at runtime by decodeString from the private byte table. Because of this, the table,
 * encodeSeed and the argument triples must stay in step between the save and load paths.
 * clearTracksExcept repairs loaded collections by dropping mappings whose files are gone and
 * making sure each collection keeps one enabled mapping.
 */
package app.midi;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppSettings {

    public static int inputChannel;
    public static int soundFontCount;
    public static String defaultDirectory;
    public static boolean autoSave;
    public static int stereoWidth;
    public static boolean stereoMode;
    public static int loopStart;
    public static int meterInterval;
    public static int velocityCurve;
    public static boolean dither;
    public static boolean loopEnabled;
    public static boolean autoStart;
    public static int noteShift;
    public static int octaveShift;
    public static int outputChannel;
    public static int maxVoices = 50;
    public static boolean confirmExit;
    public static boolean showMeter;
    public static boolean panLock;
    public static String fallbackName;
    public static int reverbRoom;
    public static String outputName;
    public static int reverbWidth;
    public static int expressionMin;
    public static int expressionMax;
    public static int defaultProgram;
    public static int octaveOffset;
    public static boolean panCenter;
    public static int trackCount;
    public static boolean sustainPedal;
    public static String soundFontFileName;
    public static String languageCode;
    public static int undoDepth;
    public static boolean softPedal;
    public static boolean useDefaultSoundFont;
    public static boolean legato;
    public static int themeIndex;
    public static boolean showWaveform;
    public static boolean showTooltips;
    public static boolean autoScroll;
    public static boolean showHelp;
    public static String deviceName;
    public static boolean useReverb;
    public static int bankIndex;
    public static boolean useSustain;
    public static int recordLimit;
    public static boolean useVibrato;
    public static boolean useChorus;
    public static float gainFactor;
    public static String lastDeviceName;
    public static String lastPresetName;
    public static int maxPolyphony;
    public static boolean filterEnabled;

    private static final byte[] ENCODED_BYTES = new byte[]{36, -50, -13, -49, -12, 13, -7, -39, 17, 45, -53, 45, -2, 1, -6, -1, 18, -10, 7, 0, -60, -3, 15, -13, 55, 13, 0, -7, 4, -1, -41, -14, 20, -11, 15, -13, 40, 0, 14, -2, -45, 3, -12, 15, -13, 16, 0, 51, -11, 16, 1, -10, 0, -19, 35, -12, 15, -13, 16, 0, -53, 13, 0, -7, 4, -1, -11, 16, 1, -10, 0, -19, 35, -12, 15, -13, 16, 0, 50, 4, -13, 4, 2, 0, -38, -6, -2, 4, -13, 4, 0, 13, -1, 4, -3, -6, 16, -14, -12, 13, -7, -39, 54, 3, -12, 15, -13, 16, 0, -53, 0, 14, -2, 4, -13, 4, 2, 0, -12, 13, -7, 2, 16, -14, -1, 18, -14, 20, -11, -42, 29, 7, -6, -9, 3, 10, 0, 7, -48, 45, 0, -7, 4, -1, 29, -4, 6, -18, 26, 11, -23, 7, -1, 14, -18, 15, -6, 14, 2, 2, -4, 21, -8, 9, -15, 15, 4, -7, -1, -1, 12, -3, 3, -12, 15, -13, 16, 50, 4, -13, 4, 0, 13, -1, 4, -3, -6, 16, -14, 8, 14, -59, 42, 2, 2, -4, 21, -8, 9, -15, 15, 4, -7, -1, -1, 12, -3, 3, -12, 15, -13, 16, -54, 15, -13, 55, 13, 0, -7, 4, -1, -41, 60, -6, -2, -46};
    /**
     * This is a mutable static, but it feeds the arguments of most decodeString calls, so changing
     * it changes the derived keys and delimiters, and previously saved track strings would no
     * longer be found or split.
     */
    private static int encodeSeed = 76;

    public static String defaultTrackName = "";
    public static String defaultTrackFile = "";
    public static int volumeLevel = 50;
    public static int selectedDevice = -1;
    public static int qualityLevel = 2;
    public static boolean soundFontLoaded = false;
    public static int soundFontIndex = 0;
    public static boolean midiEnabled = false;
    public static int portIndex = 0;
    public static String soundFontPath = "";
    public static String presetPath = "";
    public static String midiFilePath = "";
    public static String exportPath = "";
    public static int exportCount = 0;
    public static ArrayList<String> recentFiles = new ArrayList<>();
    public static boolean firstRun = true;
    public static int resampleMode = 1;
    public static int maxBufferMs = 200;
    public static int minBufferMs = 80;
    public static ArrayList<String> recentSoundFonts = new ArrayList<>();
    public static boolean debugMode = false;
    public static boolean verboseLog = false;
    /**
     * It runs during class initialization and reads ENCODED_BYTES, which is declared above and
     * therefore already set; the argument triple is the same one saveTracks uses between mappings
     * and loadTracks splits mappings on.
     */
    public static String mappingDelimiter = decodeString(ENCODED_BYTES[192] + 1, ENCODED_BYTES[148] + 1, 161);
    /**
     * It uses encodeSeed, which is already 76 at this point because its initializer appears
     * earlier in the class.
     */
    public static String tagName = decodeString(90, ENCODED_BYTES[5], encodeSeed + 2);
    public static boolean keepScreenOn = true;
    public static int metronomeVolume = 200;
    public static int fadeOutTime = 333;
    public static String recentPath = "";
    public static boolean recording = false;
    public static int beatWidth = 0;
    public static boolean metronome = false;
    public static boolean vibrato = false;
    public static int noteRange = 0;
    public static boolean savePresets = false;
    public static int minVelocity = 0;
    public static boolean pitchSensitivity = false;
    public static boolean normalize = false;
    public static int bpm = 0;
    public static int soundFontRefreshed = 0;
    public static int keyShift = 0;
    public static boolean fadeOut = false;
    public static boolean sostenuto = false;
    public static int editMode = 0;
    public static int stereoPulse = 0;
    public static int tickOffset = 0;
    public static boolean soundFontReady = false;
    public static String sessionName = "";
    public static String sessionPath = "";
    public static boolean filterGuard = false;
    public static boolean legatoMode = false;
    public static int noteOffset = 0;
    public static boolean midiRecording = false;
    public static String savedSoundFontPath = "";
    public static int sessionIndex = 0;
    public static int trimStart = 0;
    public static String lastSoundFontName = "";
    public static int trimEnd = 0;
    public static String soundFontName = "";
    public static int fadeMs = 0;
    public static int reverbLevel = 0;
    public static boolean pluginEnabled = false;
    public static int reverbVoices = 0;
    public static boolean guideVisible = false;
    public static int chorusVoices = 0;
    public static int masterVolume = 0;
    public static int selectedPort = 0;
    public static boolean hideCursor = false;
    public static int transpose = 0;
    public static int tempo = 0;
    public static boolean compactView = false;

    /**
     * getVolumeScale reads this table by volumeIndex, so the index range is 0 to 3.
     */
    private static float[] VOLUME_SCALES = {
            1.0F,
            1.5F,
            2.5F,
            3.5F
    };

    public static boolean advancedView = true;
    public static int sampleRate = 0;
    public static int bufferSize = 0;
    public static int latency = 0;
    public static int mixingGain = 0;
    public static boolean hasSavedTracks = false;
    public static boolean stereoMixer = false;
    public static int stereoVoices = 0;
    public static int customSoundFontIndex = 0;
    public static int channelOffset = 0;
    public static boolean useDrums = false;
    public static boolean hasCustomSoundFont = false;
    public static int gridSize = 0;
    public static boolean showGrid = true;
    public static boolean snapEnabled = true;
    public static boolean quantize = true;
    public static boolean swing = false;
    public static int swingAmount = 100;
    public static int volumeIndex = 0;
    public static int outputDeviceCount = 0;
    public static String trackFileName = "";
    public static String lastTrackName = "";
    public static int humanizeAmount = 0;
    public static boolean looping = true;
    public static boolean tempoLock = false;
    public static boolean swapChannels = false;

    /**
     * loadTracks replaces this list with a new instance rather than clearing it, so a reference
     * taken before loading keeps pointing at the old collections.
     */
    public static ArrayList<SoundfontCollection> tracks = new ArrayList<>();

    public static int concertPitch = 440;
    public static ArrayList<String> recentPaths = new ArrayList<>();
    public static String currentSoundfontPath = "";
    public static String lastCollection = "";
    public static ArrayList<String> favouriteFolders = new ArrayList<>();
    public static String defaultDirPath = "";
    public static String musicDirPath = "";
    public static String downloadDirPath = "";

    public static int colorMode = 0;
    public static boolean veloTransp = false;
    public static boolean highlightPlayingNotes = true;
    public static boolean showPlayCursor = true;
    public static boolean drawCurrentTimeSig = true;
    public static int keySignaturesDrawMode = 1;
    public static String noteDisplayModes = "0,1,2,3";
    public static int accidentalSymbolMode = 0;
    public static int drawBarLinesMode = 1;
    public static int decorationMode = 0;
    public static boolean midiNoteAutoHeight = true;
    public static int autoSwitchMode = 0;
    public static int hiPerfThreshold = 1000000;
    public static int primaryNoteDisplay = 0;
    public static boolean noteDisplayFlag = false;

    public static int midiInVelocity = 0;
    public static int midiActiveMode = 0;
    public static boolean showMidiOutControls = false;
    public static boolean alwaysHidePianoInMidiOut = false;
    public static int midiOutChannel = 0;
    public static boolean midiOutSendControllerChanges = true;
    public static boolean midiOutSendProgramChanges = true;
    public static int midiOutVisualOptions = 0;

    /**
     * This tests the trackCount counter, not tracks.size(), so the two can disagree unless whoever
     * changes the list also updates the counter.
     */
    public static boolean hasTracks() {
        return trackCount > 0;
    }

    public static boolean hasSoundFont() {
        return soundFontCount > 0;
    }

    public static boolean hasOutputDevice() {
        return outputDeviceCount > 0;
    }

    /**
     * The parameter shadows the static qualityLevel field. Levels 0 to 3 map to fixed fractions,
     * and anything else returns level minus 3, so 4 gives 1.0, 5 gives 2.0, and -1 gives -4.0.
     */
    public static double qualityFactor(int qualityLevel) {
        if (qualityLevel == 0) {
            return 0.2d;
        } else if (qualityLevel == 1) {
            return 0.3d;
        } else if (qualityLevel == 2) {
            return 0.50;
        } else if (qualityLevel == 3) {
            return 0.75d;
        } else {
            return qualityLevel - 3;
        }
    }

    /**
     * It falls back to SoundFonts.soundFontDirectory when the stored path is empty, does not
     * resolve, or names nothing on disk. That directory field has no initializer, so it stays null
     * until some caller assigns it.
     */
    public static String getSoundFontPath() {
        if (StringUtil.isEmpty(soundFontPath)) {
            return SoundFonts.soundFontDirectory;
        } else {
            File sfd = FileUtil.resolve(soundFontPath);
            if (sfd != null && sfd.exists())
                return sfd.getAbsolutePath();
            else
                return SoundFonts.soundFontDirectory;
        }
    }

    /**
     * Only the upper bound is clamped, and the clamped value is written back into volumeIndex. For
     * example, 7 becomes 3 and returns 3.5. The index must not be negative.
     */
    public static float getVolumeScale() {
        volumeIndex = Math.min(volumeIndex, VOLUME_SCALES.length - 1);
        return VOLUME_SCALES[volumeIndex];
    }

    public static boolean hasSavedSoundFont() {
        // Short-circuit evaluation means the file check runs only when a path is stored.
        return !StringUtil.isEmpty(savedSoundFontPath) && FileUtil.exists(savedSoundFontPath);
    }

    /**
     * The argument becomes the file name of the mapping created for any collection left empty.
     * After the loop, every collection has at least one mapping and at least one enabled mapping.
     */
    public static void clearTracksExcept(String defaultTrack) {
        ArrayList<MidiMapping> pendingMappings = new ArrayList<>();
        for (SoundfontCollection section : tracks) {
            // drop mappings whose file no longer exists
            for (MidiMapping sf : section.mappings) {
                // A mapping's name is treated as a file path; mappings whose file is missing are
                // collected first.
                if (!FileUtil.exists(sf.name)) {
                    pendingMappings.add(sf);
                }
            }

            // Removing after the scan, instead of inside the for-each over section.mappings,
            // avoids a ConcurrentModificationException.
            for (MidiMapping sf : pendingMappings)
                section.mappings.remove(sf);

            // create default mapping
            if (section.mappings.size() == 0) {
                MidiMapping sf = new MidiMapping();
                sf.name = defaultTrack;
                sf.enabled = true;
                section.mappings.add(sf);
            }

            // set at least one mapping to enabled
            boolean trackEnabled = false;
            for (MidiMapping sf : section.mappings) {
                if (sf.enabled) {
                    trackEnabled = true;
                    break;
                }
            }
            // For example, three surviving mappings that are all disabled end with only the first
            // one enabled.
            if (!trackEnabled)
                section.mappings.get(0).enabled = true;
        }
    }

    /**
     * The match ignores case and the first match in list order wins, so after duplicate names
     * (which addTrack and copyTrack allow) the earliest collection is returned. A null name
     * matches nothing and yields null.
     */
    public static SoundfontCollection findTrackByName(String name) {
        for (SoundfontCollection t : tracks) {
            if (t.name.equalsIgnoreCase(name))
                return t;
        }
        return null;
    }

    /**
     * Only the first case-insensitive match is removed; a missing name does nothing.
     */
    public static void removeTrack(String name) {
        SoundfontCollection t = findTrackByName(name);
        if (t != null)
            tracks.remove(t);
    }

    /**
     * It returns null when the source is missing. Otherwise the copy from
     * SoundfontCollection.copy() is renamed and appended, with no check that dstName is unused.
     */
    public static SoundfontCollection copyTrack(String srcName, String dstName) {
        SoundfontCollection t = findTrackByName(srcName);
        if (t == null)
            return null;
        SoundfontCollection n = t.copy();
        n.name = dstName;
        tracks.add(n);
        return n;
    }

    /**
     * The new collection starts with no mappings. loadTracks skips collections without mappings,
     * so it only survives a save and load once a mapping is added.
     */
    public static SoundfontCollection addTrack(String name) {
        SoundfontCollection t = new SoundfontCollection();
        t.name = name;
        tracks.add(t);
        return t;
    }

    /**
     * The whole list goes into one string under one key. The editor only stages the value, so the
     * caller still has to commit or apply it. Any exception abandons the string before putString,
     * which leaves the previously stored value untouched.
     */
    public static void saveTracks(SharedPreferences.Editor editor) {
        int mi, ti;

        String tracksString = "";
        try {
            for (ti = 0; ti < tracks.size(); ti++) {
                SoundfontCollection st = tracks.get(ti);

                // The collection separator goes before every collection except the first, so the
                // string neither starts nor ends with one.
                tracksString += ti > 0 ? decodeString(ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x1b, 156) : "";
                // Each collection is written as a name prefix, the name, and then a marker that
                // introduces its mappings.
                tracksString += decodeString(57, -ENCODED_BYTES[150], encodeSeed | 0x30);
                tracksString += st.name;
                tracksString += decodeString(122, ENCODED_BYTES[16], ENCODED_BYTES[163]);

                for (mi = 0; mi < st.mappings.size(); mi++) {
                    MidiMapping sf = st.mappings.get(mi);

                    String encodedRoutes = "";
                    String eDelim = "";
                    for (int[] ra : sf.routes) {
                        // eDelim is empty for the first route and the separator afterwards. Routes
                        // {1,2} and {3,4} become 1, pair-sep, 2, list-sep, 3, pair-sep, 4.
                        encodedRoutes += eDelim + "" + ra[0] + decodeString(encodeSeed | 0x21, (encodeSeed | 0x21) >>> 2, 188) + ra[1];
                        eDelim = decodeString(123, 27, 188);
                    }

                    // Each mapping is written as key-prefixed fields, with the mapping delimiter
                    // between mappings. Volume is saved as a truncated percentage, so 0.755
                    // becomes 75 and reloads as 0.75.
                    tracksString += (mi > 0 ? decodeString(ENCODED_BYTES[192] + 1, ENCODED_BYTES[148] + 1, 161) : "") +
                            decodeString(ENCODED_BYTES[24], -ENCODED_BYTES[150], 96) +
                            sf.name +
                            decodeString(encodeSeed | 0x20, -ENCODED_BYTES[150], ENCODED_BYTES[19]) +
                            ((int) (sf.volume * 100.0f)) +
                            decodeString(encodeSeed | 0x20, ENCODED_BYTES[32], 144) +
                            sf.enabled +
                            decodeString(encodeSeed | 0x20, ENCODED_BYTES[170], ENCODED_BYTES[9]) +
                            sf.complete +
                            decodeString(encodeSeed | 0x20, ENCODED_BYTES[161] + 1, 186) +
                            sf.bank +
                            decodeString(encodeSeed | 0x20, ENCODED_BYTES[146], ENCODED_BYTES[146] | 0x18) +
                            sf.defaultPreset +
                            decodeString(encodeSeed | 0x20, -ENCODED_BYTES[53], 120) +
                            StringUtil.join((List) sf.getValues(), decodeString(123, 27, 188)) +
                            decodeString(encodeSeed | 0x20, ENCODED_BYTES[5], ENCODED_BYTES[5] | 0xa2) +
                            encodedRoutes;
                }
            }
            // loadTracks reads this same key, because it passes an identical argument triple.
            editor.putString(decodeString(84, ENCODED_BYTES[5], encodeSeed | 0x10), tracksString);
        } catch (Exception ex) {
        }
    }

    /**
     * It works in reverse order from saveTracks: collections, then name or mapping block, then
     * mappings, then fields, then routes. An absent key gives an empty string, and the tracks list
     * is replaced before parsing begins.
     */
    public static void loadTracks(PreferencesReader pr) {
        String tracksString = pr.getString(decodeString(84, ENCODED_BYTES[5], encodeSeed | 0x10), "");
        tracks = new ArrayList<>();

        // Data that starts directly with the mapping-name prefix that saveTracks writes has
        // another decoded string put in front before splitting.
        if (tracksString.startsWith(decodeString(ENCODED_BYTES[24], -ENCODED_BYTES[150], 96)))
            tracksString = decodeString(57, ENCODED_BYTES[19], ENCODED_BYTES[19] | 0xda) + tracksString;

        // The string is split on the same collection separator that saveTracks writes between
        // collections.
        for (String collectionAsString : StringUtil.split(tracksString, decodeString(ENCODED_BYTES[19], ENCODED_BYTES[19] | 0x1b, 156))) {
            // parse collection name and mappings
            SoundfontCollection sc = new SoundfontCollection();

            // Each piece is either the name part or the mappings block, and they are told apart by
            // their decoded prefixes.
            for (String collectionOrMappingValue : StringUtil.split(collectionAsString, decodeString(122, ENCODED_BYTES[148] - 1, 188))) {
                if (collectionOrMappingValue.startsWith(decodeString(57, 24, 104))) {
                    sc.name = StringUtil.removePrefix(collectionOrMappingValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                } else if (collectionOrMappingValue.startsWith(decodeString(encodeSeed & 0x1f7, ENCODED_BYTES[161] + 1, 161))) {
                    // The block's prefix is removed, and the rest is split on the same delimiter
                    // that saveTracks puts between mappings.
                    for (String mappingValue : StringUtil.split(StringUtil.removePrefix(collectionOrMappingValue, decodeString(106, ENCODED_BYTES[148] + 1, 188)), decodeString(ENCODED_BYTES[192] + 1, ENCODED_BYTES[148] + 1, 161))) {
                        MidiMapping mapping = new MidiMapping();
                        // This try covers one mapping, so a field that fails to parse drops only
                        // that mapping while the others still load.
                        try {
                            for (String mappingOrRouteValue : StringUtil.split(mappingValue, decodeString(encodeSeed | 0x20, (encodeSeed | 0x20) >>> 2, 188))) {
                                if (mappingOrRouteValue.startsWith(decodeString(ENCODED_BYTES[24], 24, 191))) {
                                    mapping.name = StringUtil.removePrefix(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                } else if (mappingOrRouteValue.startsWith(decodeString(-ENCODED_BYTES[3], ENCODED_BYTES[148] - 1, 137))) {
                                    // The stored percentage is turned back into a fraction, so 75
                                    // gives 0.75.
                                    mapping.volume = StringUtil.parseInt(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188)) / 100.0f;
                                } else if (mappingOrRouteValue.startsWith(decodeString(-ENCODED_BYTES[191], ENCODED_BYTES[161] + 1, encodeSeed | 0x21))) {
                                    mapping.enabled = StringUtil.parseBoolean(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                } else if (mappingOrRouteValue.startsWith(decodeString(-ENCODED_BYTES[191], ENCODED_BYTES[45], 135))) {
                                    mapping.complete = StringUtil.parseBoolean(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                } else if (mappingOrRouteValue.startsWith(decodeString(69, 24, 112))) {
                                    mapping.bank = StringUtil.parseInt(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                } else if (mappingOrRouteValue.startsWith(decodeString(67, ENCODED_BYTES[189], encodeSeed & 0x1f0))) {
                                    mapping.defaultPreset = StringUtil.parseInt(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                } else if (mappingOrRouteValue.startsWith(decodeString(ENCODED_BYTES[24], ENCODED_BYTES[161], ENCODED_BYTES[161] | 0xa0))) {
                                    mapping.flags = StringUtil.parseFlags(StringUtil.removePrefix(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188)));
                                } else if (mappingOrRouteValue.startsWith(decodeString(58, ENCODED_BYTES[22], 156))) {
                                    String routesValues = StringUtil.removePrefix(mappingOrRouteValue, decodeString(106, ENCODED_BYTES[148] + 1, 188));
                                    for (String route : StringUtil.split(routesValues, decodeString(123, 27, 188))) {
                                        // The source and target are read from the same route text
                                        // with the same separator, through parseIndex and parseInt
                                        // respectively.
                                        int source = StringUtil.parseIndex(route, decodeString(encodeSeed | 0x21, (encodeSeed | 0x21) >>> 2, 188));
                                        int target = StringUtil.parseInt(route, decodeString(encodeSeed | 0x21, (encodeSeed | 0x21) >>> 2, 188));
                                        mapping.routes.add(new int[]{source, target});
                                    }
                                }
                            }
                            // Mappings that have no name are discarded.
                            if (!StringUtil.isEmpty(mapping.name))
                                sc.mappings.add(mapping);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Collections left with no mappings are not kept, whatever their name.
            if (sc.mappings.size() > 0)
                tracks.add(sc);
        }
    }

    public static boolean isSoundFontDefault() {
        // An empty file name counts as the default, and so does a name whose lower-cased form
        // contains the decoded marker.
        return StringUtil.isEmpty(soundFontFileName) || soundFontFileName.toLowerCase().contains(decodeString(67, ENCODED_BYTES[161] + 1, 101));
    }

    // decodes an obfuscated string from ENCODED_BYTES
    private static String decodeString(int start, int lengthOffset, int positionOffset) {
        int index = 0;
        int length = 28 - lengthOffset;
        int value = 167 - start;
        byte[] source = AppSettings.ENCODED_BYTES;
        int position = 221 - positionOffset;
        byte[] result = new byte[length];
        int last = length - 1;
        if (source == null) {
            value = (position + last) - 1;
        }
        while (true) {
            position++;
            result[index] = (byte) value;
            if (index == last) {
                // This String constructor takes each byte as a character with a zero high byte, so
                // codes map to characters 0 to 255 after byte sign handling.
                return new String(result, 0).intern();
            }
            index++;
            value = (value + source[position]) - 1;
        }
    }

    public static class MidiPortIds {

        /**
         * These mode values are plain statics, so callers can reassign them.
         */
        public static int CHANNEL_MODE_OFF = 0;
        public static int CHANNEL_MODE_SINGLE = 1;
        public static int CHANNEL_MODE_ALL = 2;
    }

    public static class SoundFonts {

        /**
         * It has no initializer and stays null until assigned, and getSoundFontPath can return
         * that null.
         */
        public static String soundFontDirectory;

        public static class DefaultSoundFont {

            public static String defaultFileName = "8Rock11e.sf2";
            /**
             * It is concatenated once at class initialization, so reassigning defaultFileName
             * later does not change this URL.
             */
            public static String defaultUrl = "https://downloads.example/soundfonts/" + defaultFileName;

            public static String sourcePath;
        }

        public static class ChoriumSoundFont {

            public static String choriumFileName = "Chorium.sf2";
            /**
             * It is built once at class initialization from choriumFileName, so a later rename
             * does not reach it.
             */
            public static String choriumUrl = "https://downloads.example/soundfonts/" + choriumFileName;

            public static String sourcePath;
        }
    }

    public static class QualityLevels {

        /**
         * Level 3 maps to 0.75 in qualityFactor. This differs from the qualityLevel field's
         * starting value of 2.
         */
        public static int defaultQuality = 3;
    }
}
