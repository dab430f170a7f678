/*
 * Loads the game's static tables from packaged binary files into public static arrays that the
 * rest of the game reads by index. loadData must run before the item, skill, monster and hero
 * lookups here are used. It reads data.dat strictly in sequence, so each section's position in the
 * file depends on every section before it. loadEvent replaces the event tables with those of one
 * event file and can be called again for another. describeItem turns an item's stats row into
 * display text, using hero and skill names loaded by loadData.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class StaticData
{
    public static String[] heroNames = new String[0];
    /**
     * Until loadData replaces it, the array holds three empty chunks, so getChunk(0..2) returns a
     * zero-length array.
     */
    private static byte[][] chunks = new byte[][] { new byte[0], new byte[0], new byte[0] };
    public static String[] mapNames = null; 
    public static String[] skillNames = null;
    public static String[] skillDescs = null;
    public static short[][] skillData = null;
    public static byte[][][] frames = null;
    public static String[] tags = null;
    public static byte[] flags = null;
    public static String[] itemNames = null;
    public static String[] itemDescs = null;

    public static short[][] itemStats = null;

	public static byte[] getChunk(final int index)
	{
		// Returns the stored array itself, so changes made by the caller change the loaded data.
		return chunks[index];
	}

    public static short[] getSkillData(final int index)
    {
        return skillData[index];
    }

    public static short[] getItemStats(final int index)
    {
    	// Returns a fresh 11-entry copy, so callers can change their stats without altering
    	// itemStats.
    	final short[] icpy = new short[11];
    	final short[] its = itemStats[index];
    	for (int i = 0; i < icpy.length; ++i)
    		icpy[i] = its[i];
    	return icpy;
    }

    public static String[] monsterNames = null;
    public static short[][] monsterStats = null;
    
    private static byte[][] monsterBytes = null;

    public static byte[][] eventKinds = null;
    private static byte[][] eventParams = null;
    public static byte[][] eventLevels = null;
    public static byte[][] eventFlags = null;
    public static String[][] eventTexts = null;

    // 物品种类
    public static short[] basicIds;
    public static short[] basicFlaggedIds;
    public static short[] typeOneIds;
    public static short[] typeTwoIds;

    public static void loadData()
    {
		// Any exception ends loading without a report; fields read before it keep the new data and
		// the rest keep their previous values.
		try
		{

    	DataInputStream dis = PackageLoader.loadStream("data.dat");

		// Counts come from the signed readByte, so a count byte above 127 gives a negative size
		// and the outer catch ends loading.
		itemNames = new String[dis.readByte()];
		for (int i = 0; i < itemNames.length; ++i)
			itemNames[i] = dis.readUTF();
		itemDescs = new String[itemNames.length];
		for (int i = 0; i < itemDescs.length; ++i)
			itemDescs[i] = dis.readUTF();
		
		try
		{
		// Every item record has the same length, read once here; byte 2 holds the category and
		// byte 4 the bitmask used below.
		byte[][] itemBytes = new byte[itemNames.length][dis.readByte()];
		final Vector vNorm = new Vector();
		final Vector vSmal = new Vector();
		final Vector vHigh = new Vector();
		final Vector vHolm = new Vector();
		for (int i = 0; i < itemBytes.length; ++i)
		{
			dis.read(itemBytes[i]);
			// Integer division by ten picks the list: 21 gives 2 and goes to typeTwoIds, and 11
			// goes to typeOneIds. A value of 1 goes to basicIds and, because its ones digit is 1,
			// also to basicFlaggedIds. Values of 30 or more join no list.
			switch (itemBytes[i][2]/10)
			{
			case 0:
				vNorm.addElement(new Integer(i));
				if (itemBytes[i][2] % 10 == 1)
					vSmal.addElement(new Integer(i));
				break;
			case 1:
				vHolm.addElement(new Integer(i));
				break;
			case 2:
				vHigh.addElement(new Integer(i));
				break;
			}
		}

        typeTwoIds = new short[vHigh.size()];
        basicIds = new short[vNorm.size()];
        basicFlaggedIds = new short[vSmal.size()];
        typeOneIds = new short[vHolm.size()];

        for (int i = 0; i < typeTwoIds.length; ++i)
        	typeTwoIds[i] = (short)((Integer)vHigh.elementAt(i)).intValue();
        for (int i = 0; i < basicIds.length; ++i)
        	basicIds[i] = (short)((Integer)vNorm.elementAt(i)).intValue();
        for (int i = 0; i < basicFlaggedIds.length; ++i)
        	basicFlaggedIds[i] = (short)((Integer)vSmal.elementAt(i)).intValue();
        for (int i = 0; i < typeOneIds.length; ++i)
        	typeOneIds[i] = (short)((Integer)vHolm.elementAt(i)).intValue();


		short[][] itemVars = new short[itemNames.length][dis.readByte()];
		for (int i = 0; i < itemVars.length; ++i)
			for (int j = 0; j < itemVars[i].length; ++j)
				itemVars[i][j] = dis.readShort();
		// Stats 0 to 3 copy record bytes 0 to 3. Stats 4 to 9 take values from itemVars in order,
		// but only where their mask bit is set, and stay zero otherwise.
		itemStats = new short[itemNames.length][11];
		for (int i = 0; i < itemStats.length; ++i)
		{
			int varIndex = 0;
			for (int j = 0; j < itemStats[i].length; ++j)
			{
				if (j < 4)
				{
					itemStats[i][j] = itemBytes[i][j];
					continue;
				}
				// bits of itemBytes[i][4] mark which stats take the next value from itemVars
				int varType = 0;
				switch (j)
				{
				case 4: varType = 0x20; break;
				case 5: varType = 0x10; break;
				case 6: varType = 0x08; break;
				case 7: varType = 0x04; break;
    			case 8: varType = 0x02; break;
	    		case 9: varType = 0x01; break;
			    default: varType = 0; break;
		        }
				// With a mask of 0x28, stat 4 gets itemVars[i][0] and stat 6 gets itemVars[i][1];
				// stats 5, 7, 8 and 9 stay 0.
				if ((itemBytes[i][4] & varType) != 0)
					itemStats[i][j] = itemVars[i][varIndex++];
				// Stat 10 always copies itemVars[i][2] by fixed position, whatever the mask
				// consumed.
				if (j == 10)
					itemStats[i][j] = itemVars[i][2];
			}
		}
		}catch (final Exception e) { }

		// An error in the item section is caught above, and reading then continues from wherever
		// the stream stopped, starting with the hero names.
		heroNames = new String[dis.readShort()];
		for (int i = 0; i < heroNames.length; ++i)
			heroNames[i] = dis.readUTF();

		// All chunks share one length: the first short is the count and the second the byte length
		// of each chunk.
		chunks = new byte[dis.readShort()][dis.readShort()];
		for (int i = 0; i < chunks.length; ++i)
			dis.read(chunks[i]);

		skillNames = new String[dis.readByte()];
		for (int i = 0; i < skillNames.length; ++i)
			skillNames[i] = dis.readUTF();
		skillDescs = new String[skillNames.length];
		for (int i = 0; i < skillDescs.length; ++i)
			skillDescs[i] = dis.readUTF();

		skillData = new short[skillNames.length][dis.readByte()];
		for (int i = 0; i < skillData.length; ++i)
			for (int j = 0; j < skillData[i].length; ++j)
				skillData[i][j] = dis.readShort();

		// Frames form groups of equal size, given by the two count bytes, while each frame has its
		// own length byte.
		frames = new byte[dis.readByte()][dis.readByte()][];
		for (int i = 0; i < frames.length; ++i)
			for (int j = 0; j < frames[i].length; ++j)
			{
				frames[i][j] = new byte[dis.readByte()];
				dis.read(frames[i][j]);
			}

		monsterNames = new String[dis.readByte()];
		for (int i = 0; i < monsterNames.length; ++i)
			monsterNames[i] = dis.readUTF();

		monsterStats = new short[monsterNames.length][dis.readByte()];
		for (int i = 0; i < monsterStats.length; ++i)
			for (int j = 0; j < monsterStats[i].length; ++j)
				monsterStats[i][j] = dis.readShort();

		monsterBytes = new byte[monsterNames.length][];
		for (int i = 0; i < monsterBytes.length; ++i)
		{
			monsterBytes[i] = new byte[dis.readByte()];
			dis.read(monsterBytes[i]);
		}

		tags = new String[dis.readByte()];
		for (int i = 0; i < tags.length; ++i)
			tags[i] = dis.readUTF();
		flags = new byte[tags.length];
		dis.read(flags);

		mapNames = new String[dis.readByte()];
		for (int i = 0; i < mapNames.length; ++i)
			mapNames[i] = dis.readUTF();

		dis.close();
		}catch (final Exception e) { return; }
    }

    public static int eventId;
    public static String[] eventStrings = new String[] {
		"青云宗洞窟试炼", "青云宗山下偶遇小巫女",
		"天乌王城父子相见", "三圣山村探异象",
		"三圣山探宝", "天罗城大战",
		"天乌城外大混战", "天罗城魔域大决战"
    };

    public static final byte[][] ultimateGear = new byte[][] { {15,35,55,75,95}, {20,40,60,80,100}, {25,45,65,85,105}, {30,50,70,90,110} };
    public static byte[][] eventScripts = new byte[][]{};

    public static void loadEvent(final int id)
    {
		// The id is recorded before the file is opened, so it changes even when the load then
		// fails.
		StaticData.eventId = id;
		DataInputStream dis = null;
		try {
    	dis = PackageLoader.loadStream("event" + id + ".event");
		// Masking with 0xff lets the script count run from 0 to 255, unlike the signed counts read
		// elsewhere.
		eventScripts = new byte[dis.readByte() & 0xff][];
		for (int i = 0; i < eventScripts.length; ++i)
		{
			eventScripts[i] = new byte[dis.readByte()];
			dis.read(eventScripts[i]);
		}

		// The entries of group i are split into five parallel arrays indexed [i][k]; each record
		// is kind, param, level and flag bytes followed by a UTF string.
		eventKinds = new byte[dis.readInt()][];
		eventParams = new byte[eventKinds.length][];
		eventLevels = new byte[eventKinds.length][];
		eventFlags = new byte[eventKinds.length][];
		eventTexts = new String[eventKinds.length][];
		for (int i = 0; i < eventKinds.length; ++i)
		{
			byte n = dis.readByte();
			eventKinds[i] = new byte[n];
			eventParams[i] = new byte[n];
			eventLevels[i] = new byte[n];
			eventFlags[i] = new byte[n];
			eventTexts[i] = new String[n];
			for (int k = 0; k < n; ++k)
			{
				byte kind = dis.readByte();
				byte param = dis.readByte();
				byte level = dis.readByte();
				byte flag = dis.readByte();
				String text = dis.readUTF();
				
				eventKinds[i][k] = kind;
				eventParams[i][k] = param;
				eventLevels[i][k] = level;
				eventFlags[i][k] = flag;
				eventTexts[i][k] = text;
			}
		}

		// The file's own string list replaces eventStrings, including the built-in names it starts
		// with.
		eventStrings = new String[dis.readShort()];
		for (int i = 0; i < eventStrings.length; ++i)
			eventStrings[i] = dis.readUTF();

		dis.close();
		}catch (final Exception e) { return; }
    }

	public static String describeItem(final int id)
    {
		// Category 0 items use their stored description, and every other category builds its text
		// from the stats row.
		switch (itemStats[id][2]/10)
		{
		case 0:
			return itemDescs[id];
		default:
			StringBuffer s = new StringBuffer("");
			s.append(heroNames[itemStats[id][1]]);
			s.append("专用，");
			s.append("Lv" + itemStats[id][0] + "，");
			if (itemStats[id][4] != 0)
				s.append("体力+" + itemStats[id][4] + "，");
			if (itemStats[id][5] != 0)
				s.append("内力+" + itemStats[id][5] + "，");
			if (itemStats[id][6] != 0)
				s.append("攻击+" + itemStats[id][6] + "，");
			if (itemStats[id][7] != 0)
				s.append("防御+" + itemStats[id][7] + "，");
			// Without a skill (-1), the trailing comma is removed: hero 0, level 5 and attack 30
			// give the hero name followed by 专用，Lv5，攻击+30.
			if (itemStats[id][3] != -1)
				s.append("附带技能" + skillNames[itemStats[id][3]]);
			else
				s.deleteCharAt(s.length() - 1);
			return s.toString();
		}
    }
}
