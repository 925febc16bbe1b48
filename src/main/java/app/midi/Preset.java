package app.midi;

/** A preset of a soundfont; target is the program it is mapped onto (-1: none). */
public class Preset {
    public String name;
    public int bankNumber, program, target = -1;

    public Preset(String name, int bankNumber, int program) {
        this.name = name;
        this.bankNumber = bankNumber;
        this.program = program;
    }
}
