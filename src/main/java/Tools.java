/*
 * Keeps the saved server list in a record store named IVIEWERDB, as one record holding a UTF
 * string. loadDB copies that string into DBStrings[0], getServer returns it, and setServer
 * replaces it and saves. Callers run loadDB before getServer to see the stored value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Tools 
{
    /**
     * Only index 0 is written and read; it stays null until loadDB or setServer runs, and
     * getServer turns that null into an empty string.
     */
    private static String[] DBStrings = new String[2];

    public Tools()
    {}

    /**
     * Writes DBStrings[0] with writeUTF, then adds it as the first record when the store is empty
     * or overwrites record 1 otherwise; any exception is swallowed, and the stream and store are
     * closed in finally.
     */
    public static void saveDB() 
    {
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            recordstore = RecordStore.openRecordStore("IVIEWERDB", true);
            int numRecords = recordstore.getNumRecords();
            for(int i = 0; i < 1; i++)
                dataoutputstream.writeUTF(DBStrings[i]);
            byte[] data = bytearrayoutputstream.toByteArray();
            if(numRecords == 0)
                recordstore.addRecord(data, 0, data.length);
            else
                recordstore.setRecord(1, data, 0, data.length);
        } catch(Exception ex) 
        {
       
        } finally
        {
            try
            { 
                dataoutputstream.close(); 
            } catch(Exception e) { }
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception e) { }

        }
    }

    /**
     * Opens or creates the store. With no records, DBStrings[0] becomes "0", which has no '#', so
     * callers fall back to their defaults; otherwise record 1 is decoded with readUTF. Errors are
     * swallowed, leaving DBStrings as they were.
     */
    public static void loadDB() 
    {
        RecordStore recordstore = null;
        DataInputStream datainputstream = null;
        try 
        {
            recordstore = RecordStore.openRecordStore("IVIEWERDB", true);
            int numRecords = recordstore.getNumRecords();
            if(numRecords == 0) {
                DBStrings[0] = "0";
                DBStrings[1] = "";
                for(int i = 0; i < 1; i++)
                    DBStrings[i] = "0";
            } else 
            {
                // Record ids start at 1, so this is the single record saveDB adds.
                byte[] data = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                datainputstream = new DataInputStream(bytearrayinputstream);
                for(int j = 0; j < 1; j++)
                    DBStrings[j] = datainputstream.readUTF();
            }
        } catch(RecordStoreNotFoundException recordstorenotfoundexception) 
        {
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(Exception e) { }
                if(recordstore != null)
                    try
                    {
                    recordstore.closeRecordStore();
                    }
                    catch(Exception e) { }
        } catch(Exception ex) 
        {
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(Exception e) {  }
                if(recordstore != null)
                    try
                    {
                        recordstore.closeRecordStore();
                    }
                    catch(Exception e) { }
        } finally 
        {
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(Exception e) { }
                if(recordstore != null)
                    try
                    {
                        recordstore.closeRecordStore();
                    }
                    catch(Exception e) { }
        }
    }

    /**
     * Saves at once, so the list survives a restart even if the connection then fails.
     */
    public static void setServer(String s) 
    {
        DBStrings[0] = s;
        saveDB();
    }

    public static String getServer()
    {
        if(DBStrings[0] == null)
            return "";
        else
            return DBStrings[0];
    }
}
