/*
 * Keeps all save data in static fields and moves it to and from record stores, each holding one
 * record with id 1. Three slot stores hold the full state through writeState and readState. The
 * store named "CANGXUAN_CONSTANT" holds a shared progress block through writeProgress and
 * readProgress, and useRecords, set from the store name, picks the format. load either resets for
 * a new game or reads a slot, then builds the instance, whose constructor turns savedKeys into
 * unlock flags and the map screen's item list. Each reader must consume fields in its writer's
 * exact order and widths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{
	/**
	 * Store names indexed by slot 0 to 2; load and saveSlot index this array directly, so any
	 * other slot throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] saveKeys = new String[]{"CANGXUAN_DATA1","CANGXUAN_DATA2","CANGXUAN_DATA3"};
	/**
	 * Stays -1 until load receives a real slot, and a later load(-1) leaves the previous value in
	 * place.
	 */
	public static int currentSlot = -1;
	
	private static SaveData instance = null;
	
	public static int money = 0;
	public static int stage = 0;

	public static int[] ultimateCounts;
	/**
	 * After reset this is four rows of ten: columns 1 to 3 take chunk bytes 0 to 2, chunk byte i
	 * from 3 on lands in column i+2, and column 4 stays 0.
	 */
	public static int[][] grid;	//每行第0项: 0表示锁定1表示解锁
	public static byte[][] equipment;
	public static Vector[][] slots;
	public static Vector[] heroSkills;
	public static Vector items;
	public static Vector[] mapChests;
	/**
	 * Defaults to row 0 only, so the instance created after reset unlocks just row 0, even though
	 * reset flagged all four rows.
	 */
	public static byte[] savedKeys = new byte[]{0};
	public static byte[] savedPlayer = new byte[6];
	/**
	 * savedCurrent, savedEncounter, savedItems, savedBucketIds and savedNpcs stay null until
	 * storeState or readState fills them, and writeState needs all of them set.
	 */
	public static byte[] savedCurrent;
	public static byte[] savedEncounter;
	public static byte[][] savedItems;
	public static byte[] savedBucketIds;
	public static Vector savedNpcs;

	/**
	 * Each loadRecord and saveRecord call picks this again from the store name: true for slot
	 * stores, false for the constant store.
	 */
	private static boolean useRecords = false;
	public static byte progressR = 0;
	public static byte progressS = 0;
	public static byte progressT = 0;
	/**
	 * slotMapIds, slotTimes and statusFlags stay null until resetProgress builds them;
	 * readProgress and writeProgress loop over their existing lengths of 3, 3 and 9.
	 */
	public static int[] slotMapIds = null;
	public static String[] slotTimes = null;
	public static byte progressA = 0;
	public static byte[] statusFlags = null;

	/**
	 * Runs only after reset or readState has rebuilt grid, since applyKeys writes into grid.
	 */
	private SaveData()
	{
		this.applyKeys(savedKeys);
	}
	
	
	/**
	 * Slot -1 starts a new game from reset; any other slot reads that slot's store, and a missing
	 * store also falls back to reset. Either way a new instance then reapplies savedKeys, so
	 * load(-1) with the default {0} leaves the column-0 flags as 1,0,0,0.
	 */
	public static SaveData load(int slot)
	{
		if(slot == -1){
System.out.println("bbbA");
			SaveData.reset();
System.out.println("bbbB");
			SaveData.instance = null;
		}else{
			SaveData.currentSlot = slot;
			SaveData.loadRecord(saveKeys[SaveData.currentSlot]);
		}
		SaveData.instance = new SaveData();
		return SaveData.instance;
	}
	/**
	 * The arrays are kept by reference, so later changes made by the caller show up in the next
	 * save. Only the scripts Vector is copied, element by element, into savedItems, and each
	 * element must be a byte[].
	 */
	public static void storeState(byte[] keys, byte[] player, byte[] encounter, byte[] current, Vector scripts, byte[] bucketIds, Vector npcs)
	{
		SaveData.savedEncounter = encounter;
		SaveData.savedKeys = keys;
		SaveData.savedPlayer = player;
		SaveData.savedCurrent = current;
		SaveData.savedBucketIds = bucketIds;
		SaveData.savedNpcs = npcs;
		SaveData.savedItems = new byte[scripts.size()][];
		for(int i = 0; i < savedItems.length; ++i)
		{
			SaveData.savedItems[i] = (byte[])scripts.elementAt(i);
		}
		SaveData.applyKeys(keys);
	}
	/**
	 * Every key must be a row index of grid, here 0 to 3. Rows 0 to 3 are cleared first, then each
	 * key sets its row's flag; a duplicate key just sets the same flag twice.
	 */
	public static void applyKeys(byte[] keys)
	{
System.out.println("bbbC");
		for(int row = 0; row < 4; ++row)
		{
			SaveData.grid[row][0] = 0;
		}
		for(int i = 0; i < keys.length; ++i)
		{
			SaveData.grid[keys[i]][0] = 1;
		}
		// Rebuilds the map screen's list as Byte row indexes in ascending row order, whatever
		// order the keys came in: keys {2,0} give [0,2].
		MapScreen.game.items = new Vector();
		for(int j = 0; j < SaveData.grid.length; ++j)
		{
			if(SaveData.grid[j][0] == 1)
			{
				MapScreen.game.items.addElement(new Byte((byte)j));
			}
		}
System.out.println("bbbG");
	}
	/**
	 * Needs reset to have run first so that heroSkills exists. It writes row 0's three stat
	 * columns, the same ones reset fills from the first chunk bytes, and appends four skill ids.
	 */
	public static void initFirstRow()
	{
		SaveData.grid[0][1] = 30;
		SaveData.grid[0][2] = BattleScene.maxHp(0, 30);
		SaveData.grid[0][3] = BattleScene.maxMp(0, 30);
		SaveData.heroSkills[0].addElement(new Byte((byte)0));
		SaveData.heroSkills[0].addElement(new Byte((byte)5));
		SaveData.heroSkills[0].addElement(new Byte((byte)10));
		SaveData.heroSkills[0].addElement(new Byte((byte)15));
	}
	/**
	 * Builds a new-game state; it leaves the saved* arrays and the progress fields untouched.
	 */
	public static void reset()
	{
		SaveData.money = 100;
		SaveData.stage = 0;
		SaveData.ultimateCounts = new int[]{10, 5, 5, 5};
		SaveData.grid = new int[4][10];
		for(int j = 0; j < 4; ++j)
		{
			SaveData.grid[j][0] = 1;
			byte[] chunk = StaticData.getChunk(j);
			for(int i = 0; i < chunk.length; ++i)
			{
				// Bytes with i below 3 go to columns 1 to 3 and later ones skip column 4. A chunk
				// of 8 bytes fills columns 1, 2, 3 and 5 to 9; a longer chunk would run past the
				// 10 columns.
				SaveData.grid[j][i + (i < 3 ? 1 : 2)] = chunk[i];
			}
			SaveData.grid[j][4] = 0;
		}
		SaveData.equipment = new byte[4][5];
		for(int i = 0; i < SaveData.equipment.length; ++i)
		{
			for(int col = 0; col < SaveData.equipment[i].length; ++col)
			{
				SaveData.equipment[i][col] = -1;
			}
		}
		SaveData.slots = new Vector[4][5];
		for(int j = 0; j < SaveData.slots.length; ++j)
		{
			for(int col = 0; col < SaveData.slots[j].length; ++col)
			{
				SaveData.slots[j][col] = new Vector();
			}
		}
		SaveData.heroSkills = new Vector[4];
		for(int i = 0; i < SaveData.heroSkills.length; ++i)
		{
			SaveData.heroSkills[i] = new Vector();
		}
		SaveData.items = new Vector();
		for(int i = 0; i < 11; ++i)
		{
			SaveData.items.addElement(new byte[]{(byte)i,5});
		}
		SaveData.mapChests = new Vector[60];
		for(int j = 0; j < SaveData.mapChests.length; ++j)
		{
			if(SaveData.mapChests[j] == null)
			{
				SaveData.mapChests[j] = new Vector();
			}
		}
	}

	/**
	 * Each array or Vector is written with its count first so that readState can size it back. Any
	 * exception, including one from a null saved* array, stops the write silently and keeps the
	 * bytes written so far.
	 */
	private static void writeState(DataOutputStream out)
	{
		try{
			out.writeInt(SaveData.money);
			out.writeInt(SaveData.stage);
			// Counts written with writeByte are read back signed by readByte, so they must stay at
			// or below 127; counts written with writeShort must stay at or below 32767.
			out.writeByte(SaveData.ultimateCounts.length);
			for(int i = 0; i < SaveData.ultimateCounts.length; ++i)
			{
				out.writeShort(SaveData.ultimateCounts[i]);
			}
			out.writeByte(SaveData.grid.length);
			for(int row = 0; row < SaveData.grid.length; ++row)
			{
				out.writeByte(SaveData.grid[row].length);
				for(int i = 0; i < SaveData.grid[row].length; ++i)
				{
					out.writeInt(SaveData.grid[row][i]);
				}
			}
			out.writeByte(SaveData.equipment.length);
			for(int row = 0; row < SaveData.equipment.length; ++row)
			{
				out.writeByte(SaveData.equipment[row].length);
				out.write(SaveData.equipment[row]);
			}
			out.writeByte(SaveData.slots.length);
			for(int row = 0; row < SaveData.slots.length; ++row)
			{
				out.writeByte(SaveData.slots[row].length);
				for(int i = 0; i < SaveData.slots[row].length; ++i)
				{
					out.writeShort(SaveData.slots[row][i].size());
					for(int i2 = 0; i2 < SaveData.slots[row][i].size(); ++i2)
					{
						byte[] ibytes = (byte[])SaveData.slots[row][i].elementAt(i2);
						out.writeShort(ibytes.length);
						out.write(ibytes);
					}
				}
			}
			out.writeShort(SaveData.heroSkills.length);
			for(int row = 0; row < SaveData.heroSkills.length; ++row)
			{
				out.writeShort(SaveData.heroSkills[row].size());
				for(int i = 0; i < SaveData.heroSkills[row].size(); ++i)
				{
					// heroSkills holds Byte objects, so each one's decimal text parses back into a
					// single byte.
					String skillId = SaveData.heroSkills[row].elementAt(i).toString();
					out.writeByte(java.lang.Byte.parseByte(skillId));
				}
			}
			out.writeShort(SaveData.items.size());
			for(int i = 0; i < SaveData.items.size(); ++i)
			{
				byte[] ibytes = (byte[])SaveData.items.elementAt(i);
				out.writeShort(ibytes.length);
				out.write(ibytes);
			}
			out.writeShort(SaveData.mapChests.length);
			for(int row = 0; row < SaveData.mapChests.length; ++row)
			{
				out.writeShort(SaveData.mapChests[row].size());
				for(int i = 0; i < SaveData.mapChests[row].size(); ++i)
				{
					byte[] ibytes = (byte[])SaveData.mapChests[row].elementAt(i);
					out.writeShort(ibytes.length);
					out.write(ibytes);
				}
			}
			out.writeByte(SaveData.savedKeys.length);
			out.write(SaveData.savedKeys);
			out.writeByte(SaveData.savedPlayer.length);
			out.write(SaveData.savedPlayer);
			out.writeByte(SaveData.savedCurrent.length);
			out.write(SaveData.savedCurrent);
			out.writeByte(SaveData.savedEncounter.length);
			out.write(SaveData.savedEncounter);
			out.writeByte(SaveData.savedBucketIds.length);
			out.write(SaveData.savedBucketIds);
			out.writeByte(SaveData.savedItems.length);
			for(int i = 0; i < SaveData.savedItems.length; ++i)
			{
				out.writeByte(SaveData.savedItems[i].length);
				out.write(SaveData.savedItems[i]);
			}
			out.writeByte(SaveData.savedNpcs.size());
			for(int i = 0; i < SaveData.savedNpcs.size(); ++i)
			{
				byte[] ibytes = (byte[])SaveData.savedNpcs.elementAt(i);
				out.writeByte(ibytes.length);
				out.write(ibytes);
			}
		}catch(java.lang.Exception ex){
		}
	}
	/**
	 * Mirrors writeState field by field. If the data ends early or is malformed, the exception is
	 * swallowed: fields read before that point keep their new values and the rest keep their old
	 * ones.
	 */
	private static void readState(DataInputStream in)
	{
		try{
			SaveData.money = in.readInt();
			SaveData.stage = in.readInt();
			SaveData.ultimateCounts = new int[in.readByte()];
			for(int i = 0; i < SaveData.ultimateCounts.length; ++i)
			{
				SaveData.ultimateCounts[i] = in.readShort();
			}
			SaveData.grid = new int[in.readByte()][];
			for(int row = 0; row < SaveData.grid.length; ++row)
			{
				SaveData.grid[row] = new int[in.readByte()];
				for(int i = 0; i < grid[row].length; ++i)
				{
					SaveData.grid[row][i] = in.readInt();
				}
			}
			SaveData.equipment = new byte[in.readByte()][];
			for(int row = 0; row < equipment.length; ++row)
			{
				SaveData.equipment[row] = new byte[in.readByte()];
				in.read(SaveData.equipment[row]);
			}
			SaveData.slots = new Vector[in.readByte()][];
			for(int row = 0; row < SaveData.slots.length; ++row)
			{
				SaveData.slots[row] = new Vector[in.readByte()];
				for(int i2 = 0; i2 < SaveData.slots[row].length; ++i2)
				{
					SaveData.slots[row][i2] = new Vector();
					short count = in.readShort();
					for(int i = 0; i < count; ++i)
					{
						byte[] ibytes = new byte[in.readShort()];
						in.read(ibytes);
						SaveData.slots[row][i2].addElement(ibytes);
					}
				}
			}
			SaveData.heroSkills = new Vector[in.readShort()];
			for(int row = 0; row < SaveData.heroSkills.length; ++row)
			{
				short count = in.readShort();
				SaveData.heroSkills[row] = new Vector();
				for(int col = 0; col < count; ++col)
				{
					SaveData.heroSkills[row].addElement(new java.lang.Byte(in.readByte()));
				}
			}
			SaveData.items = new Vector();
			short count = in.readShort();
			for(int row = 0; row < count; ++row)
			{
				byte[] ibytes = new byte[in.readShort()];
				in.read(ibytes);
				SaveData.items.addElement(ibytes);
			}
			SaveData.mapChests = new Vector[in.readShort()];
			for(int row = 0; row < SaveData.mapChests.length; ++row)
			{
				short size = in.readShort();
				SaveData.mapChests[row] = new Vector();
				for(int i2 = 0; i2 < size; ++i2)
				{
					byte[] ibytes = new byte[in.readShort()];
					in.read(ibytes);
					SaveData.mapChests[row].addElement(ibytes);
				}
			}
			SaveData.savedKeys = new byte[in.readByte()];
			in.read(SaveData.savedKeys);
			SaveData.savedPlayer = new byte[in.readByte()];
			in.read(SaveData.savedPlayer);
			SaveData.savedCurrent = new byte[in.readByte()];
			in.read(SaveData.savedCurrent);
			SaveData.savedEncounter = new byte[in.readByte()];
			in.read(SaveData.savedEncounter);
			SaveData.savedBucketIds = new byte[in.readByte()];
			in.read(SaveData.savedBucketIds);
			SaveData.savedItems = new byte[in.readByte()][];
			for(int row = 0; row < SaveData.savedItems.length; ++row)
			{
				SaveData.savedItems[row] = new byte[in.readByte()];
				in.read(SaveData.savedItems[row]);
			}
			byte size = in.readByte();
			SaveData.savedNpcs = new Vector();
			for(int row = 0; row < size; ++row)
			{
				byte[] ibytes = new byte[in.readByte()];
				in.read(ibytes);
				SaveData.savedNpcs.addElement(ibytes);
			}
		}catch(java.lang.Exception ex){
		}
	}
	/**
	 * Opens the store without creating it, so a missing store raises RecordStoreException and
	 * falls back to reset or resetProgress, matching the format. Only record 1 is read.
	 */
	private static void loadRecord(String storeName)
	{
		if("CANGXUAN_CONSTANT".equals(storeName))
		{
			SaveData.useRecords = false;
		}
		else
		{
			SaveData.useRecords = true;
		}

		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			byte[] bytes = rs.getRecord(1);
			bais = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bais);
			if(useRecords)
			{
				SaveData.readState(dis);
			}
			else
			{
				SaveData.readProgress(dis);
			}
		}
		catch(RecordStoreException ex)
		{
			if(SaveData.useRecords)
			{
				SaveData.reset();
			}
			else
			{
				SaveData.resetProgress();
			}
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
				if(dis != null)
				{
					dis.close();
				}
				if(bais != null)
				{
					bais.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
			dis.close();
			bais.close();
		}
		catch (Exception ignored)
		{
		}
	}
	/**
	 * Serializes into memory before opening the store, so if writeState or writeProgress fails
	 * partway, the bytes written so far are still stored.
	 */
	private static void saveRecord(String storeName)
	{
		if("CANGXUAN_CONSTANT".equals(storeName))
		{
			SaveData.useRecords = false;
		}
		else
		{
			SaveData.useRecords = true;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		if(SaveData.useRecords)
		{
			SaveData.writeState(dos);
		}
		else
		{
			SaveData.writeProgress(dos);
		}
		byte[] bytes = baos.toByteArray();
		RecordStore rs = null;
		try
		{
			// 覆盖原记录：写入失败时旧存档仍在
			rs = RecordStore.openRecordStore(storeName, true);
			// A store that already has records gets record 1 replaced. A new store gets its first
			// record, which receives id 1, the id that loadRecord reads.
			if(rs.getNumRecords() > 0)
			{
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// On any store error the save is dropped without notice once the resources are closed.
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
				dos.close();
				baos.close();
			}
			catch (Exception ignored)
			{
			}
			return;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
				dos.close();
				baos.close();
			}
			catch (Exception ignored)
			{
			}
		}
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
			dos.close();
			baos.close();
		}
		catch (Exception ignored)
		{
		}
	}
	/**
	 * slotID must be 0 to 2. This writes the full state, so storeState must have filled every
	 * saved* array first.
	 */
	public static void saveSlot(int slotID)
	{
		SaveData.saveRecord(SaveData.saveKeys[slotID]);
	}

	/**
	 * Three entries each, one per save slot; -1 and an empty string mark a slot that has not been
	 * used.
	 */
	private static void resetProgress()
	{
		SaveData.progressA = 0;
		SaveData.progressR = 0;
		SaveData.progressS = 0;
		SaveData.progressT = 0;
		SaveData.slotMapIds = new int[]{-1,-1,-1};
		SaveData.slotTimes = new String[]{"","",""};
		SaveData.statusFlags = new byte[]{0,0,0,0,0,0,0,0,0};
	}
	/**
	 * Reads into the arrays already present, so their lengths, not the stored data, decide how
	 * much is read; data written with other lengths would fall out of alignment.
	 */
	private static void readProgress(DataInputStream in)
	{
		try{
			SaveData.progressR = in.readByte();
			SaveData.progressS = in.readByte();
			SaveData.progressT = in.readByte();
			SaveData.progressA = in.readByte();
			for(int i = 0; i < SaveData.slotMapIds.length; ++i)
			{
				SaveData.slotMapIds[i] = in.readInt();
			}
			for(int i = 0; i < SaveData.slotTimes.length; ++i)
			{
				SaveData.slotTimes[i] = in.readUTF();
			}
			for(int i = 0; i < SaveData.statusFlags.length; ++i)
			{
				SaveData.statusFlags[i] = in.readByte();
			}
		}catch(java.lang.Exception ex){
		}
	}
	/**
	 * Persists the progress block; its arrays must already exist, which loadConstant ensures.
	 */
	public static void saveConstant()
	{
		SaveData.saveRecord("CANGXUAN_CONSTANT");
	}
	public static void loadConstant()
	{
		// resetProgress must come first: it builds the arrays that readProgress fills, and it
		// leaves defaults in any field the store does not supply.
		SaveData.resetProgress();
		SaveData.loadRecord("CANGXUAN_CONSTANT");
	}
	/**
	 * The byte order R, S, T, A must match readProgress.
	 */
	private static void writeProgress(DataOutputStream out)
	{
		try{
			out.writeByte(SaveData.progressR);
			out.writeByte(SaveData.progressS);
			out.writeByte(SaveData.progressT);
			out.writeByte(SaveData.progressA);
			for(int i = 0; i < SaveData.slotMapIds.length; ++i)
			{
				out.writeInt(SaveData.slotMapIds[i]);
			}
			for(int i = 0; i < SaveData.slotTimes.length; ++i)
			{
				out.writeUTF(SaveData.slotTimes[i]);
			}
			for(int i = 0; i < SaveData.statusFlags.length; ++i)
			{
				out.writeByte(SaveData.statusFlags[i]);
			}
		}catch(java.lang.Exception ex){
		}
	}
	/**
	 * Only updates slotTimes in memory; saveConstant persists it. Fields are not zero-padded, so 9
	 * hours, 5 minutes and 3 seconds give "9:5:3", followed by two spaces and day/month/year.
	 */
	public static void stampTime(int slotID)
	{
		Calendar cd = java.util.Calendar.getInstance();
		StringBuffer timeSequence = new StringBuffer();
		int year = cd.get(cd.YEAR);
		int month = cd.get(cd.MONTH);
		int date = cd.get(cd.DATE);
		int hour = cd.get(cd.HOUR_OF_DAY);
		int minute = cd.get(cd.MINUTE);
		int second = cd.get(cd.SECOND);
		timeSequence.append(hour);
		timeSequence.append(':');
		timeSequence.append(minute);
		timeSequence.append(':');
		timeSequence.append(second);
		timeSequence.append("  ");
		timeSequence.append(date);
		timeSequence.append('/');
		// Calendar.MONTH counts from 0, so 1 is added.
		timeSequence.append(month+1);
		timeSequence.append('/');
		timeSequence.append(year);
		SaveData.slotTimes[slotID] = timeSequence.toString();
	}
}
