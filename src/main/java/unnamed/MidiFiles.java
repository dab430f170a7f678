/*
 * Parallel arrays: index i pairs a MIDI file name with its MIME type.
 */
package unnamed;

public interface MidiFiles
{
	public static final String[] midiFiles = new String[]{"menu.mid","zhandou.mid"};
	public static final String[] midiTypes = new String[]{"audio/midi","audio/midi"};
}
