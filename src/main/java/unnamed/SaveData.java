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
	private static String[] saveKeys = new String[]{"CANGXUAN_DATA1","CANGXUAN_DATA2","CANGXUAN_DATA3"};
	public static int currentSlot = -1;
	
	private static SaveData instance = null;
	
	public static int energy = 0;
	public static int stage = 0;

	public static int[] counts;
	public static int[][] grid;	//每行第0项: 0表示锁定1表示解锁
	public static byte[][] cells;
	public static Vector[][] slots;
	public static Vector[] pools;
	public static Vector items;
	public static Vector[] queues;
	public static byte[] keyBytes = new byte[]{0};
	public static byte[] dataL = new byte[6];
	public static byte[] dataM;
	public static byte[] dataN;
	public static byte[][] dataO;
	public static byte[] dataP;
	public static Vector dataQ;

	private static boolean useRecords = false;
	public static byte progressR = 0;
	public static byte progressS = 0;
	public static byte progressT = 0;
	public static int[] highScores = null;
	public static String[] timeStamps = null;
	public static byte progressA = 0;
	public static byte[] statusFlags = null;

	private SaveData()
	{
		this.applyKeys(keyBytes);
	}
	
	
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
	public static void restore(byte[] newKeys, byte[] newDataL, byte[] newDataN, byte[] newDataM, Vector newDataO, byte[] newDataP, Vector newDataQ)
	{
		SaveData.dataN = newDataN;
		SaveData.keyBytes = newKeys;
		SaveData.dataL = newDataL;
		SaveData.dataM = newDataM;
		SaveData.dataP = newDataP;
		SaveData.dataQ = newDataQ;
		SaveData.dataO = new byte[newDataO.size()][];
		for(int i = 0; i < dataO.length; ++i)
		{
			SaveData.dataO[i] = (byte[])newDataO.elementAt(i);
		}
		SaveData.applyKeys(newKeys);
	}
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
	public static void initFirstRow()
	{
		SaveData.grid[0][1] = 30;
		SaveData.grid[0][2] = BattleScene.maxHp(0, 30);
		SaveData.grid[0][3] = BattleScene.maxMp(0, 30);
		SaveData.pools[0].addElement(new Byte((byte)0));
		SaveData.pools[0].addElement(new Byte((byte)5));
		SaveData.pools[0].addElement(new Byte((byte)10));
		SaveData.pools[0].addElement(new Byte((byte)15));
	}
	public static void reset()
	{
		SaveData.energy = 100;
		SaveData.stage = 0;
		SaveData.counts = new int[]{10, 5, 5, 5};
		SaveData.grid = new int[4][10];
		for(int j = 0; j < 4; ++j)
		{
			SaveData.grid[j][0] = 1;
			byte[] chunk = StaticData.getChunk(j);
			for(int i = 0; i < chunk.length; ++i)
			{
				SaveData.grid[j][i + (i < 3 ? 1 : 2)] = chunk[i];
			}
			SaveData.grid[j][4] = 0;
		}
		SaveData.cells = new byte[4][5];
		for(int i = 0; i < SaveData.cells.length; ++i)
		{
			for(int col = 0; col < SaveData.cells[i].length; ++col)
			{
				SaveData.cells[i][col] = -1;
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
		SaveData.pools = new Vector[4];
		for(int i = 0; i < SaveData.pools.length; ++i)
		{
			SaveData.pools[i] = new Vector();
		}
		SaveData.items = new Vector();
		for(int i = 0; i < 11; ++i)
		{
			SaveData.items.addElement(new byte[]{(byte)i,5});
		}
		SaveData.queues = new Vector[60];
		for(int j = 0; j < SaveData.queues.length; ++j)
		{
			if(SaveData.queues[j] == null)
			{
				SaveData.queues[j] = new Vector();
			}
		}
	}

	private static void writeState(DataOutputStream out)
	{
		try{
			out.writeInt(SaveData.energy);
			out.writeInt(SaveData.stage);
			out.writeByte(SaveData.counts.length);
			for(int i = 0; i < SaveData.counts.length; ++i)
			{
				out.writeShort(SaveData.counts[i]);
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
			out.writeByte(SaveData.cells.length);
			for(int row = 0; row < SaveData.cells.length; ++row)
			{
				out.writeByte(SaveData.cells[row].length);
				out.write(SaveData.cells[row]);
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
						byte[] ibytes = (byte[])(byte[])SaveData.slots[row][i].elementAt(i2);
						out.writeShort(ibytes.length);
						out.write(ibytes);
					}
				}
			}
			out.writeShort(SaveData.pools.length);
			for(int row = 0; row < SaveData.pools.length; ++row)
			{
				out.writeShort(SaveData.pools[row].size());
				for(int i = 0; i < SaveData.pools[row].size(); ++i)
				{
					String skillId = SaveData.pools[row].elementAt(i).toString();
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
			out.writeShort(SaveData.queues.length);
			for(int row = 0; row < SaveData.queues.length; ++row)
			{
				out.writeShort(SaveData.queues[row].size());
				for(int i = 0; i < SaveData.queues[row].size(); ++i)
				{
					byte[] ibytes = (byte[])SaveData.queues[row].elementAt(i);
					out.writeShort(ibytes.length);
					out.write(ibytes);
				}
			}
			out.writeByte(SaveData.keyBytes.length);
			out.write(SaveData.keyBytes);
			out.writeByte(SaveData.dataL.length);
			out.write(SaveData.dataL);
			out.writeByte(SaveData.dataM.length);
			out.write(SaveData.dataM);
			out.writeByte(SaveData.dataN.length);
			out.write(SaveData.dataN);
			out.writeByte(SaveData.dataP.length);
			out.write(SaveData.dataP);
			out.writeByte(SaveData.dataO.length);
			for(int i = 0; i < SaveData.dataO.length; ++i)
			{
				out.writeByte(SaveData.dataO[i].length);
				out.write(SaveData.dataO[i]);
			}
			out.writeByte(SaveData.dataQ.size());
			for(int i = 0; i < SaveData.dataQ.size(); ++i)
			{
				byte[] ibytes = (byte[])SaveData.dataQ.elementAt(i);
				out.writeByte(ibytes.length);
				out.write(ibytes);
			}
		}catch(java.lang.Exception ex){
		}
	}
	private static void readState(DataInputStream in)
	{
		try{
			SaveData.energy = in.readInt();
			SaveData.stage = in.readInt();
			SaveData.counts = new int[in.readByte()];
			for(int i = 0; i < SaveData.counts.length; ++i)
			{
				SaveData.counts[i] = (int)in.readShort();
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
			SaveData.cells = new byte[in.readByte()][];
			for(int row = 0; row < cells.length; ++row)
			{
				SaveData.cells[row] = new byte[in.readByte()];
				in.read(SaveData.cells[row]);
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
			SaveData.pools = new Vector[in.readShort()];
			for(int row = 0; row < SaveData.pools.length; ++row)
			{
				short count = in.readShort();
				SaveData.pools[row] = new Vector();
				for(int col = 0; col < count; ++col)
				{
					SaveData.pools[row].addElement(new java.lang.Byte((byte)in.readByte()));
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
			SaveData.queues = new Vector[in.readShort()];
			for(int row = 0; row < SaveData.queues.length; ++row)
			{
				short size = in.readShort();
				SaveData.queues[row] = new Vector();
				for(int i2 = 0; i2 < size; ++i2)
				{
					byte[] ibytes = new byte[in.readShort()];
					in.read(ibytes);
					SaveData.queues[row].addElement(ibytes);
				}
			}
			SaveData.keyBytes = new byte[(int)in.readByte()];
			in.read(SaveData.keyBytes);
			SaveData.dataL = new byte[(int)in.readByte()];
			in.read(SaveData.dataL);
			SaveData.dataM = new byte[(int)in.readByte()];
			in.read(SaveData.dataM);
			SaveData.dataN = new byte[(int)in.readByte()];
			in.read(SaveData.dataN);
			SaveData.dataP = new byte[(int)in.readByte()];
			in.read(SaveData.dataP);
			SaveData.dataO = new byte[(int)in.readByte()][];
			for(int row = 0; row < SaveData.dataO.length; ++row)
			{
				SaveData.dataO[row] = new byte[(int)in.readByte()];
				in.read(SaveData.dataO[row]);
			}
			byte size = in.readByte();
			SaveData.dataQ = new Vector();
			for(int row = 0; row < size; ++row)
			{
				byte[] ibytes = new byte[(int)in.readByte()];
				in.read(ibytes);
				SaveData.dataQ.addElement(ibytes);
			}
		}catch(java.lang.Exception ex){
		}
	}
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
	public static void saveSlot(int slotID)
	{
		SaveData.saveRecord(SaveData.saveKeys[slotID]);
	}

	private static void resetProgress()
	{
		SaveData.progressA = 0;
		SaveData.progressR = 0;
		SaveData.progressS = 0;
		SaveData.progressT = 0;
		SaveData.highScores = new int[]{-1,-1,-1};
		SaveData.timeStamps = new String[]{"","",""};
		SaveData.statusFlags = new byte[]{0,0,0,0,0,0,0,0,0};
	}
	private static void readProgress(DataInputStream in)
	{
		try{
			SaveData.progressR = in.readByte();
			SaveData.progressS = in.readByte();
			SaveData.progressT = in.readByte();
			SaveData.progressA = in.readByte();
			for(int i = 0; i < SaveData.highScores.length; ++i)
			{
				SaveData.highScores[i] = in.readInt();
			}
			for(int i = 0; i < SaveData.timeStamps.length; ++i)
			{
				SaveData.timeStamps[i] = in.readUTF();
			}
			for(int i = 0; i < SaveData.statusFlags.length; ++i)
			{
				SaveData.statusFlags[i] = in.readByte();
			}
		}catch(java.lang.Exception ex){
		}
	}
	public static void saveConstant()
	{
		SaveData.saveRecord("CANGXUAN_CONSTANT");
	}
	public static void loadConstant()
	{
		SaveData.resetProgress();
		SaveData.loadRecord("CANGXUAN_CONSTANT");
	}
	private static void writeProgress(DataOutputStream out)
	{
		try{
			out.writeByte(SaveData.progressR);
			out.writeByte(SaveData.progressS);
			out.writeByte(SaveData.progressT);
			out.writeByte(SaveData.progressA);
			for(int i = 0; i < SaveData.highScores.length; ++i)
			{
				out.writeInt(SaveData.highScores[i]);
			}
			for(int i = 0; i < SaveData.timeStamps.length; ++i)
			{
				out.writeUTF(SaveData.timeStamps[i]);
			}
			for(int i = 0; i < SaveData.statusFlags.length; ++i)
			{
				out.writeByte(SaveData.statusFlags[i]);
			}
		}catch(java.lang.Exception ex){
		}
	}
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
		timeSequence.append(month+1);
		timeSequence.append('/');
		timeSequence.append(year);
		SaveData.timeStamps[slotID] = timeSequence.toString();
	}
}
