/*
 * Stand-in for the native soundfont synthesizer library (its JNI bridge). It renders no sound:
 * it keeps the state that the app's calls set and reports what its input holds.
 */
package app.midi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class Encoder {

    /** A loaded soundfont: presets as {bank, program} with names, sample data size, SFZ regions. */
    public static class Font {
        public final String path;
        public final ArrayList<String> names = new ArrayList<>();
        public final ArrayList<int[]> presets = new ArrayList<>();
        public long size;
        public int regions, missing, bank = -1;
        public float gain = 1;
        public boolean complete;
        Font(String path) { this.path = path; }
    }

    private static int nextPort = 1, nextFont = 1;
    /** Per open port: the last note event as {channel, note, velocity}, or null. */
    private static final HashMap<Integer, int[]> ports = new HashMap<>();
    private static final HashMap<Integer, Font> fonts = new HashMap<>();
    private static List<Integer> order = new ArrayList<>();
    private static final int[] rpn = new int[16], fine = new int[16], coarse = new int[16];
    public static final int[][] programs = new int[16][2];
    public static int voices = 50, reverbLevel, chorusLevel;
    public static boolean reverb, chorus;
    private static boolean playing, paused;
    public static Sequence sequence;

    static { for (int c = 0; c < 16; c++) { fine[c] = 8192; coarse[c] = 64; rpn[c] = 0x3fff; } }

    public static synchronized int openPort() {
        ports.put(nextPort, null);
        return nextPort++;
    }

    public static synchronized void noteOn(int port, int channel, int note, int velocity) {
        if (ports.containsKey(port)) ports.put(port, new int[]{channel, note, velocity});
    }

    public static synchronized void allNotesOff(int port) {
        if (ports.containsKey(port)) ports.put(port, null);
    }

    public static synchronized int[] lastNote(int port) {
        return ports.get(port);
    }

    public static synchronized void releasePort(int port) {
        ports.remove(port);
    }

    /** Loads an SF2 or SFZ file; returns its id, or -1 for a file that is neither. */
    public static synchronized int load(String path, boolean sfz) {
        try {
            Font f = sfz ? readSfz(path) : readSf2(path);
            if (f == null) return -1;
            fonts.put(nextFont, f);
            return nextFont++;
        } catch (IOException e) {
            return -1;
        }
    }

    private static Font readSf2(String path) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            if (in.length() < 12 || !"RIFF".equals(tag(in))) return null;
            in.readInt();
            if (!"sfbk".equals(tag(in))) return null;
            Font f = new Font(path);
            walk(in, in.length(), f);
            return f;
        }
    }

    private static void walk(RandomAccessFile in, long end, Font f) throws IOException {
        while (in.getFilePointer() + 8 <= end) {
            String id = tag(in);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL, next = in.getFilePointer() + size + (size & 1);
            if (id.equals("LIST")) {
                in.skipBytes(4);
                walk(in, Math.min(next, end), f);
            } else if (id.equals("smpl")) {
                f.size = size;
            } else if (id.equals("phdr")) {
                byte[] b = new byte[38];
                // the last record (EOP) only ends the list
                for (long i = size / 38 - 1; i > 0; i--) {
                    in.readFully(b);
                    String name = new String(b, 0, 20, StandardCharsets.ISO_8859_1);
                    f.names.add(name.substring(0, (name + "\0").indexOf(0)).trim());
                    f.presets.add(new int[]{(b[22] & 255) | (b[23] & 255) << 8, (b[20] & 255) | (b[21] & 255) << 8});
                }
            }
            in.seek(next);
        }
    }

    private static String tag(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static Font readSfz(String path) throws IOException {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1).replaceAll("//[^\n]*", "");
        Font f = new Font(path);
        f.regions = text.split("<region>", -1).length - 1;
        if (f.regions == 0) return null;
        Matcher m = Pattern.compile("sample=(.+?)(?=\\s+\\w+=|\\s*<|\\s*$)", Pattern.MULTILINE).matcher(text);
        File dir = new File(path).getAbsoluteFile().getParentFile();
        while (m.find()) {
            File s = new File(dir, m.group(1).trim().replace('\\', '/'));
            if (s.isFile()) f.size += s.length(); else f.missing++;
        }
        f.names.add(new File(path).getName().replaceAll("(?i)\\.sfz$", ""));
        f.presets.add(new int[]{0, 0});
        return f;
    }

    public static synchronized Font font(int id) {
        return fonts.get(id);
    }

    public static synchronized void unload(int id) {
        fonts.remove(id);
        order.remove((Integer) id);
    }

    public static synchronized int fontCount() {
        return fonts.size();
    }

    /** Sets which soundfonts sound and their priority (first wins). */
    public static synchronized void setOrder(List<Integer> ids) {
        order = new ArrayList<>(ids);
    }

    public static synchronized List<Integer> order() {
        return new ArrayList<>(order);
    }

    public static synchronized void setGain(int id, float gain) {
        Font f = fonts.get(id);
        if (f != null) f.gain = gain;
    }

    public static synchronized void setBank(int id, int bank) {
        Font f = fonts.get(id);
        if (f != null) f.bank = bank;
    }

    /** Presets the soundfont offers under its bank filter. */
    public static synchronized int presetCount(int id) {
        Font f = fonts.get(id);
        int n = 0;
        if (f != null) for (int[] p : f.presets) if (f.bank < 0 || p[0] == f.bank) n++;
        return n;
    }

    public static synchronized boolean loadAll(int id) {
        Font f = fonts.get(id);
        if (f == null || !new File(f.path).canRead()) return false;
        return f.complete = true;
    }

    public static synchronized void release(int id) {
        Font f = fonts.get(id);
        if (f != null) f.complete = false;
    }

    /** Sample bytes held in memory: all of them once loaded completely, else none until used. */
    public static synchronized long sampleLoad(int id) {
        Font f = fonts.get(id);
        return f != null && f.complete ? f.size : 0;
    }

    public static synchronized void setVoices(int n) {
        voices = Math.max(1, n);
    }

    public static synchronized void setEffects(boolean r, int rl, boolean c, int cl) {
        reverb = r; reverbLevel = rl; chorus = c; chorusLevel = cl;
    }

    public static synchronized void programChange(int ch, int bank, int program) {
        programs[ch] = new int[]{bank, program};
    }

    /** CC 101/100 select an RPN, CC 6/38 set its data: RPN 1 fine tune (14 bit), RPN 2 coarse tune. */
    public static synchronized void controlChange(int ch, int cc, int v) {
        if (cc == 101) rpn[ch] = v << 7 | rpn[ch] & 127;
        else if (cc == 100) rpn[ch] = rpn[ch] & 0x3f80 | v;
        else if (cc == 6 && rpn[ch] == 1) fine[ch] = v << 7 | fine[ch] & 127;
        else if (cc == 38 && rpn[ch] == 1) fine[ch] = fine[ch] & 0x3f80 | v;
        else if (cc == 6 && rpn[ch] == 2) coarse[ch] = v;
    }

    /** {fine tune 0..16383, coarse tune semitones + 64} of a channel. */
    public static synchronized int[] tuning(int ch) {
        return new int[]{fine[ch], coarse[ch]};
    }

    public static synchronized double tuningCents(int ch) {
        return (coarse[ch] - 64) * 100 + (fine[ch] - 8192) * 100.0 / 8192;
    }

    public static synchronized void play(String path) throws Exception {
        sequence = MidiSystem.getSequence(new File(path));
        playing = true;
        paused = false;
    }

    public static synchronized void stop() {
        playing = paused = false;
    }

    public static synchronized void pause(boolean p) {
        paused = p && playing;
    }

    public static synchronized boolean isPlaying() {
        return playing && !paused;
    }
}
