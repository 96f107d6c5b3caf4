package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.taltaren.companion.CompanionJournal;
import com.taltaren.connector.CallHistory;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Message;
import com.taltaren.utils.CT;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public abstract class DB
{
	static private boolean mbDEBUG = false;
	
	private SQLiteDatabase		mDB = null;
	private boolean 			receivingMessage;

	/**
	 * Stores one message and refreshes its chain's counters in a single transaction, so a failure
	 * rolls back the insert and the counter updates together. Returns false on failure, except
	 * while receivingMessage is set, when the failure is rethrown unchecked.
	 */
	private boolean internalInjectMessage(int chain_id, int member_id, int state, int mtype, byte[] body, int ctime, int cid, boolean countAsNew) {
		mDB.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("member_id", member_id);
			values.put("chain_id", chain_id);
			values.put("state", state);
			values.put("cid", String.valueOf(cid));
			// A ctime of zero or below means "now", in whole seconds since the epoch.
			if (ctime > 0) {
				values.put("ctime", String.valueOf(ctime));
			} else {
				values.put("ctime", String.valueOf(System.currentTimeMillis() / 1000L));
			}
			values.put("ttime", String.valueOf(System.currentTimeMillis() / 1000L));
			values.put("mtype", mtype);
			values.put("body", body);
			if (mDB.insertOrThrow("messages", null, values) < 0L) {
				throw new Exception("Failed to insert message");
			}

			String messageCount = "0";
			Cursor count = null;
			try {
				// Messages with an empty body are left out, so cnt can be lower than the number of
				// rows in the chain.
				count = mDB.rawQuery("SELECT COUNT (*) FROM messages WHERE chain_id = ? AND body <> '';", new String[] { String.valueOf(chain_id) });
				if (count != null && count.moveToFirst()) {
					messageCount = count.getString(0);
				}
			} finally {
				if (count != null)
					count.close();
			}

			// cnt is recounted instead of incremented, so it stays correct even if earlier updates
			// drifted.
			mDB.execSQL("UPDATE chains SET cnt = ? WHERE id = ?", new String[] { messageCount, String.valueOf(chain_id) });
			if (countAsNew) {
				mDB.execSQL("UPDATE chains SET newcnt = newcnt + 1 WHERE id = ?", new String[] { String.valueOf(chain_id) });
			}
			mDB.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("MESSAGING_DB", "internalInjectMessage failed", e);
			// Rethrowing unchecked lets the failure pass this method's boolean result and reach
			// the receive path.
			if (receivingMessage) {
				throw new MessageStorageException(e);
			}
			return false;
		} finally {
			finishMessageTransaction();
		}	
	}
	
	public void DeleteMessage(int msgid)
	{
		synchronized(this)
		{
			// The message's failed-delivery rows are removed before the message itself.
			mDB.delete("failed_group_msg", "msg_id = " + String.valueOf(msgid), null);
			mDB.delete("messages", "id = " + String.valueOf(msgid), null);
		}
	}
	
	public ArrayList<CallHistory> GetHistoryList()
	{
		// Returns null only when the chain list is null. A query error still returns whatever was
		// collected so far.
		ArrayList<Chain> chainlist = getChains(false, null);
		if( chainlist == null )
			return null;
		
		ArrayList<CallHistory> vlist = new ArrayList<CallHistory>();
		
		int id, state, time, dur, chainId;
		
		synchronized(this)
		{
			try
			{
				// call records are stored as messages with states 0x1000..0x100F
				Cursor	 c = mDB.rawQuery("SELECT id, state, ttime, (ttime - ctime) as duration, chain_id FROM messages WHERE (state >= 4096 AND state < 4112) ORDER BY ttime DESC LIMIT 50", null);
			
				if(c.moveToFirst()) 
				{
					do
				    {
						// Stays null when no chain has this chain_id.
						String cuid = null;
						chainId = c.getInt(c.getColumnIndex("chain_id"));
						for(int i = 0; i < chainlist.size(); i++)
						{
							Chain chain = chainlist.get(i);
							if( chain.ID != chainId)
								continue;
							cuid = chain.UUID;
							break;
						}
						
						// Validate phone number
						if( !CT.isValidNumber(cuid))
							continue;
						
						id = 		(int)c.getInt(c.getColumnIndex("id"));
						state = 	(int)c.getInt(c.getColumnIndex("state"));
						time = 		(int)c.getInt(c.getColumnIndex("ttime"));
						dur = 		(int)c.getInt(c.getColumnIndex("duration"));
						
						CallHistory msg;
	
						// The call kind is the offset into the range, for example state 0x1003
						// gives 3. The duration is ttime minus ctime in seconds.
						msg = new CallHistory(id, cuid, state - 0x1000, time, dur);
						vlist.add(msg);
				    } 
				    while(c.moveToNext());
				}
				c.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return vlist;
	}	
	
	public void DeleteHistory(int msgid)
	{		
		synchronized(this)
		{
			try
			{
				// Removes this call record and every call record with a smaller id. Other messages
				// are kept.
				mDB.delete("messages", "state >= 4096 AND state < 4112 AND ID <= ? ", new String[] { String.valueOf(msgid)});
			}
			catch (Exception e)
			{
				Log.e("MESSAGING_DB","DeleteHistoryItems",e);
			}
		}
	}
	
	public void createSQLNewDB(SQLiteDatabase db)
	{
		if( mbDEBUG )
			Log.d("MESSAGING_DB", "createSQLNewDB > start");
		
		synchronized(this)
		{
			db.execSQL("CREATE TABLE settings " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"setting TEXT NOT NULL, " +
				"value TEXT NOT NULL" +
				"); ");

			db.execSQL("CREATE TABLE chains " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"cuid VARCHAR(45) NOT NULL, " +
				"cnt INTEGER NOT NULL DEFAULT 0," +
				"newcnt INTEGER NOT NULL DEFAULT 0," +
				"name TEXT DEFAULT NULL," +
				"notification TINYINT NOT NULL DEFAULT -1," +
				"vibration TINYINT NOT NULL DEFAULT -1," +
				"sound TEXT DEFAULT NULL," +
				"msg_draft TEXT DEFAULT NULL" +
				");");

			db.execSQL("CREATE TABLE chat_groups " +
				"(" +
				"chain_id INTEGER PRIMARY KEY," +
				"my_access INTEGER NOT NULL," +
				"description TEXT DEFAULT NULL," +
				"avatar TEXT DEFAULT NULL," +
				"owner VARCHAR(45) DEFAULT NULL," +
				"genesis BLOB NOT NULL," +
				"genesis_hash BLOB NOT NULL," +
				"full_hash BLOB NOT NULL" +	
				");");

			db.execSQL("CREATE TABLE chat_group_members " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"chain_id INTEGER NOT NULL," +
				"number VARCHAR(45) NOT NULL, " +
				"state_block BLOB DEFAULT NULL," +
				"stblk_hash BLOB DEFAULT NULL," +
				"access INTEGER NOT NULL DEFAULT 0" +
				");");

			// upgradeSqlDB also creates this index, so both paths end with it.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);");

			db.execSQL("CREATE TABLE messages " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"chain_id INTEGER NOT NULL, " +
				"member_id INTEGER NOT NULL DEFAULT 0," +
				"state INTEGER NOT NULL DEFAULT 0, " +
				"ttime INTEGER NOT NULL DEFAULT 0, " +
				"ctime INTEGER NOT NULL, " +
				"cid INTEGER NOT NULL DEFAULT 0, " +
				"body BLOB NOT NULL, " +
				"mtype INTEGER NOT NULL DEFAULT 0" +
				");");			
						
			db.execSQL("CREATE TABLE failed_numbers " +
				"(" +
				"number VARCHAR(45) PRIMARY KEY, " +
				"first_time INTEGER NOT NULL DEFAULT 0, " +
				"last_time INTEGER NOT NULL DEFAULT 0, " +
				"last_error TEXT NULL" +
				");");	
			
			db.execSQL("CREATE TABLE failed_group_msg " +
				"(" +
				"msg_id INTEGER NOT NULL, " +
				"number VARCHAR(45), " +
				"first_time INTEGER NOT NULL DEFAULT 0, " +
				"last_time INTEGER NOT NULL DEFAULT 0, " +
				"UNIQUE(msg_id, number)" +
				");");
			
			CompanionJournal.install(db, true);
		}
		if( mbDEBUG )
	 		Log.d("MESSAGING_DB", "createSQLNewDB > end");		
	}

	public void upgradeSqlDB(SQLiteDatabase db, int oldVersion)
	{
		// Runs on every upgrade. IF NOT EXISTS makes it harmless when the index is already there.
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);");
		
		// versions before 2 lack the failed delivery tables
		if( oldVersion < 2 )
		{
			String	sql =	"CREATE TABLE failed_numbers " +
							"(" +
							"number VARCHAR(45) PRIMARY KEY, " +
							"first_time INTEGER NOT NULL DEFAULT 0, " +
							"last_time INTEGER NOT NULL DEFAULT 0, " +
							"last_error TEXT NULL" +
							");";
			
			// Adding IF NOT EXISTS lets this step run again without failing on a table that
			// already exists.
			db.execSQL(sql.replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
			
			sql =	"CREATE TABLE failed_group_msg " +
					"(" +
					"msg_id INTEGER NOT NULL, " +
					"number VARCHAR(45), " +
					"first_time INTEGER NOT NULL DEFAULT 0, " +
					"last_time INTEGER NOT NULL DEFAULT 0, " +
					"UNIQUE(msg_id, number)" +
					");";
			
			db.execSQL(sql.replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
		}

		if( oldVersion < 4 )
		{
			CompanionJournal.upgradeConversationSummaries(db);
		}
	}

	/**
	 * Checks that the range offset..offset+bytes lies within length. Comparing against length -
	 * offset avoids the int overflow that offset + bytes could cause. For example, with length 10
	 * and offset 4, 6 bytes pass and 7 do not.
	 */
	private static boolean groupBytesAvailable(int length, int offset, int bytes)
	{
		return offset >= 0 && offset <= length && bytes >= 0 && bytes <= length - offset;
	}
	
	// a stored access of 0 also counts as a match when -1 is expected
	private static boolean storedGroupAccessMatches(int storedAccess, int expected)
	{
		return storedAccess == expected || (storedAccess == 0 && expected == -1);
	}

	protected abstract byte[] SignDataByMyAuthKey(byte[] data, int ofs, int size);
	protected abstract boolean CheckSignatureByNumber(String number, byte[] data, int data_ofs, int data_size, byte[] sign, int sign_off, int sign_size);
	protected abstract int getPubInfoTS(String number);
	
	private class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper(Context context, String name, String password, int version)
		{
			super(context, name, password, null, version, 1, null, null, false);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createSQLNewDB(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			upgradeSqlDB(db, oldVersion);
		}

	}

	/**
	 * Locates a group block inside a shared byte array. Offset and size start at 0 until they are
	 * filled in.
	 */
	private static class GrpBlockDescr
	{
		// Source data
		byte[]	BlockData;
		int nBlockOfs;
		int nBlockSize;

		// Block description
		int nBlockType;
		int nTimeStamp;
		int signatureVersion;
		String sCreator;
		String sGroup;

		// location of content
		int nBodyOfs;
		int ContentOfs;
		int ContentSize;	

		GrpBlockDescr(byte[] data)
		{	BlockData = data;
			nBlockOfs = 0;
			nBlockSize = 0;
		}
	};

	private static class GensisBlockExtDescr
	{
		GrpBlockDescr	BlockDescr;

		String		sGroupName;
		String		sDescription;
		byte[]		GroupImage;
		ArrayList<String>		vOperators;

		GensisBlockExtDescr(GrpBlockDescr blckdescr)
		{	BlockDescr = blckdescr;
			sGroupName = null;
			sDescription = null;
			GroupImage = null;
			vOperators = null;
		}

		boolean isOperator(String uid)
		{
			if( vOperators == null )
				return false;

			return vOperators.indexOf(uid) >= 0;
		}			

		/**
		 * Does not check for duplicates, so the same uid can be added twice.
		 */
		void setOperator(String uid)
		{
			if( vOperators == null )
				vOperators = new ArrayList<String>();

			vOperators.add(uid);
		}

		/**
		 * Removes only the first match, so a uid added twice stays an operator.
		 */
		void removeOperator(String uid)
		{
			if( vOperators == null )
				return;

			vOperators.remove(uid);
		}
	};

	private static class StateBlockExtDescr
	{
		GrpBlockDescr	BlockDescr;

		int State;
		byte[] Agreement;
		GrpBlockDescr	AgreementDescr;
		
		StateBlockExtDescr(GrpBlockDescr blckdescr)
		{	BlockDescr = blckdescr;
			// -1 means no state has been set yet.
			State = -1;
			Agreement = null;
			AgreementDescr = null;
		}
	};

	public final static class ReceiveResult {
		public final boolean acknowledged;
		public final Chain chain;

		private ReceiveResult(boolean ack, Chain ch) {
			this.acknowledged = ack;
			this.chain = ch;
		}
	}

	/**
	 * Unchecked, so it can leave internalInjectMessage through its catch block.
	 */
	private static final class MessageStorageException extends RuntimeException {
		MessageStorageException(Exception cause) {
			super(cause);
		}
	}

	public static class SendMessage extends Message
	{
		public String ToGroup;
				
		public byte[]	GroupSyncHash;
		
		public String ToNumber;

		public SendMessage(int chainId, int messageId, int state, int timestart, int timeend, int messageBodyLength, int type)
		{
			super(chainId, messageId, state, timestart, timeend, messageBodyLength, type);
		}
	}
};
