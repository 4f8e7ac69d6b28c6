/*
 * Persists one Room in the app-private file "Room" using Java object serialization. loadRoom
 * returns null when the file is missing or unreadable, and saveRoom returns false on an I/O error.
 * Before writing, saveRoom recycles and clears every tile's tag, so the caller's cards lose their
 * cached bitmaps.
 */
package com.evtetia.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RoomFileStore {

    public static Room loadRoom(Context context) {
        Room obj = null;
        FileInputStream fis = null;
        ObjectInputStream is;
        try {
            fis = context.openFileInput("Room");
            is = new ObjectInputStream(fis);
            obj = (Room) is.readObject();
            is.close();
            fis.close();
        } catch (ClassNotFoundException e) {

            if (e.getMessage() != null) {
                Log.println(Log.ERROR, "loadRoomObjectFile", e.getMessage());
            }

            e.printStackTrace();
        } catch (IOException e) {

            if (e.getMessage() != null) {
                Log.println(Log.ERROR, "loadRoomObjectFile", e.getMessage());
            }

            e.printStackTrace();
        } finally {
            // Closing here covers the paths where an exception skipped the close calls in the try
            // block.
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }
        return obj;
    }

    public static boolean saveRoom(Room room, Context context) {
        
    	// release cached bitmaps before the room is serialized
    	try { 
    	for (int i=0;i<room.tiles.size(); i++) {
    		if (room.tiles.get(i).tag != null) { 
	    		try {
	    			((Bitmap)room.tiles.get(i).tag).recycle();
	    		} catch (Exception ex) {
	    		}		
	    		// The tag is cleared even when recycling threw, because writeObject would
	    		// otherwise try to serialize it as part of the Card.
	    		room.tiles.get(i).tag = null;
    		}
    		}
    	} catch (Exception ex) {
    	}
    	
        FileOutputStream fos = null;
        ObjectOutputStream os;

        try {
            // MODE_PRIVATE replaces any earlier save instead of appending to it.
            fos = context.openFileOutput("Room", Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(room);
            os.close();

            fos.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.println(Log.ERROR, "saveRoomObjectFile", ex.getMessage());
            }
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException e) { }
        }
    }
}
