package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// package.pkgN 的前部存放其中各文件的文件名和大小。
// 读取时先读 package_file_map.map，用不带路径的文件名在 findIndex 中查到序号 N，即 package.pkgN 的后缀。
// 不在映射表中的文件直接按资源路径读取。


public final class PackageLoader {
	private static String[] fileNames;
	private static int[] fileIndexes;
	
	/**
	 * Binary search, so fileNames must be sorted ascending by compareTo, which loadFile does once.
	 * Returns -1 if the map is not loaded or the name is absent.
	 */
	private static int findIndex(String fileName){
		if (fileNames == null){
			return -1;
		}
		int minPt = 0;
        int maxPt = fileNames.length-1;
        for (int i = (minPt+maxPt)/2; minPt <= maxPt; i = (minPt+maxPt)/2){
        	int cmp = 0;
            if ((cmp = fileName.compareTo(fileNames[i])) < 0){
            	maxPt = i-1;
            } else if (cmp > 0){
                minPt = i+1;
            }else{
            	return fileIndexes[i];
            }
        }
        return -1;
	}
	
	/**
	 * Header layout: a short entry count, one int, then a UTF name and an int length per entry.
	 * The data follows in the same order. The offset is the sum of the lengths before the first
	 * match. For example, with a(10), b(20), c(5), asking for c gives pos 30 and length 5.
	 */
	private static byte[] readPackageEntry(String file, String entryName){
		int pos;
		int length;
		DataInputStream packEntryStream = null;
		byte[] bytes = null;
		try{
			packEntryStream = new DataInputStream(file.getClass().getResourceAsStream(file));
			short packNum = packEntryStream.readShort();
			int origDataLength = packEntryStream.readInt();
			pos = 0;
			length = 0;
			boolean exist = false;
			for(int i = 0; i < packNum; i++){
				// Names are lowercased so they compare with the already-lowercased entryName.
				String name = packEntryStream.readUTF().toLowerCase();
				int len = packEntryStream.readInt();
				if(!exist){
					if(name.equals(entryName)){
						length = len;
						exist = true;
					}else{
						pos += len;
					}
				}
			}
			// If no entry matches, bytes stays null and null is returned.
			if(exist){
				bytes = new byte[length];
				// skip may move fewer bytes than asked, so this loops. A result of zero or less
				// means no progress and ends in a null return.
				for(long skipped; pos > 0; pos -= skipped){
					if((skipped = packEntryStream.skip(pos)) <= 0){
						throw new IOException();
					}
				}
				packEntryStream.readFully(bytes);
			}
			packEntryStream.close();			
			return bytes;
		}catch(Exception ex){
	        try{
	        	if(packEntryStream != null){
	        		packEntryStream.close();
	        	}
	        }catch(java.io.IOException e){
	        }
			return null;
	    }finally{
	        try{
	        	if(packEntryStream != null){
	        		packEntryStream.close();
	        	}
	        }catch(java.io.IOException e){
	        }
	    }
	}
	
	/**
	 * Names are lowercased first, so lookups ignore case. A plain resource always takes priority
	 * over the package files.
	 */
	public static byte[] loadFile(String name){
		name = name.toLowerCase();
		byte[] bytes;
		if ((bytes = readResource(name)) != null){
			return bytes;
		}
		// The map is loaded only once. If loading fails, empty arrays are kept, so it is not
		// retried and every name falls back to a plain resource.
		if (fileNames == null){
			DataInputStream stream = null;
			try{
				stream = new DataInputStream("/package_file_map.map".getClass().getResourceAsStream("/package_file_map.map"));
				int count = stream.readInt();
				fileNames = new String[count];
				fileIndexes = new int[count];
				for (int i = 0; i < count; i++){
					fileNames[i] = stream.readUTF().toLowerCase();
					// Read as an unsigned byte, so N is 0 to 255 and becomes the package.pkgN
					// suffix.
					fileIndexes[i] = stream.readByte()&0xff;
				}
				

				// Sorting ascending keeps findIndex's binary search valid. Names and indexes are
				// swapped together so each pair stays matched.
				for (int i = 0; i < count; i++){
					for (int j = i+1; j < count; j++){
						if (fileNames[i].compareTo(fileNames[j]) > 0){
							String t1 = fileNames[i];
							fileNames[i] = fileNames[j];
							fileNames[j] = t1;
							int t2 = fileIndexes[i];
							fileIndexes[i] = fileIndexes[j];
							fileIndexes[j] = t2;
						}
					}
				}
				stream.close();
			}catch(Exception ex3){
				fileNames = new String[0];
				fileIndexes = new int[0];
			}
		}
		String fileName = name;
		int pos = 0;
		// Lookup uses the bare file name, so equal names in different folders map to the same
		// entry.
		if((pos = name.lastIndexOf('/')) >= 0){
			fileName = fileName.substring(pos + 1);
		}
		int packageFileIndex = 0;
		if((packageFileIndex = findIndex(fileName)) >= 0){
			bytes = readPackageEntry("/package.pkg" + packageFileIndex, fileName);
		}else{
			bytes = readResource(name);
		}
		return bytes;
	}
	
	/**
	 * Returns null if the resource cannot be opened or read.
	 */
	private static byte[] readResource(String name){
		name = name.toLowerCase();
		byte[] bytes;
		DataInputStream stream = null;
		ByteArrayOutputStream os = null;
		try{
			stream = new DataInputStream(name.getClass().getResourceAsStream(name));
			os = new ByteArrayOutputStream();
			int i = 0;
			while((i = stream.read()) != -1){
				os.write(i);
			}
			bytes = os.toByteArray();
			os.close();
		}catch(Exception ex){
	        try{
	        	if(stream != null){
	        		stream.close();
	        	}
	        	if(os != null){
	        		os.close();
	        	}
	        }catch(Exception e){
	        }
			return null;
	    }finally{
	        try{
	        	if(stream != null){
	        		stream.close();
	        	}
	        	if(os != null){
	        		os.close();
	        	}
	        }catch(Exception e){
	        }
	    }
        try{
			if(stream != null){
				stream.close();
			}
			if(os != null){
				os.close();
			}
        }catch(Exception e){
        }

		return bytes;
	}
	
	/**
	 * loadFile returning null makes the ByteArrayInputStream constructor throw, so this returns
	 * null. Closing a ByteArrayInputStream has no effect, so the returned stream still reads the
	 * whole file.
	 */
	public static DataInputStream loadStream(String name) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try{
			bais = new ByteArrayInputStream(loadFile("/"+name));
			dis = new DataInputStream(bais);
			return dis;
		}catch(Exception e){
			try{
				if(bais != null){
					bais.close();
				}
				if(dis != null){
					dis.close();
				}
			}catch(IOException ee){
			}
			return null;
		}finally{
			try{
				if(bais != null){
					bais.close();
				}
				if(dis != null){
					dis.close();
				}
			}catch(IOException ee){
			}
		}
	}
	
	
	public static Image loadImage(String name)
	{
		name = name.toLowerCase();
		// ".png" is appended only when the name contains ".png" nowhere.
		int index = name.indexOf(".png");
		if(index < 0){
			name += ".png";
		}
		byte[] data = loadFile("/" + name);
		Image img = null;
		try{
			// A missing file leaves data null. data.length then throws here, and the catch turns
			// it into a null image.
			img = Image.createImage(data,0, data.length);	
		}catch(Exception e){
			img = null;
		}
		data = null;
		return img;
	}
}
