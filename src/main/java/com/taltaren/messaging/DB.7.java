package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Message;
import com.taltaren.connector.MsgInfo;
import com.taltaren.utils.CT;
import java.util.ArrayList;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB
{
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private SQLiteDatabase  mDB = null;
  /**
   * Compared with member numbers to detect this device's own entry; while null it never matches.
   */
  public String mMyServerUUID = null;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private Context mCtx;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static class GrpBlockDescr
  {
    int    nBlockType;
    int    nBodyOfs;
    int    nTimeStamp;
    String sGroup;
    String sCreator;
    int    ContentOfs;
    int    ContentSize;
    int signatureVersion;

    byte[] BlockData;
    int nBlockOfs;
    int nBlockSize;

    GrpBlockDescr(byte[] src)
    {
      BlockData = src;
      nBlockOfs = 0;
      nBlockSize = 0;
    }

  } // class GrpBlockDescr(byte[] src)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static class GensisBlockExtDescr
  {
    GrpBlockDescr BlockDescr;
    String sGroupName;
    String sDescription;
    byte[] GroupImage;
    ArrayList<String> vOperators;

    GensisBlockExtDescr(GrpBlockDescr src)
    {
      BlockDescr = src;
      sGroupName=null;
      sDescription=null;
      GroupImage=null;
      vOperators=null;
    }

    boolean isOperator(String uuid)
    {
      if( vOperators == null )
      {
        return false;
      }
      return (vOperators.indexOf(uuid) >= 0);
    }

    void setOperator(String uuid)
    {
      if( vOperators == null )
      {
        vOperators = new ArrayList<String>();
      }
      vOperators.add(uuid);
    }

    void removeOperator(String uuid)
    {
      if( vOperators != null )
      {
        vOperators.remove(uuid);
      }
    }

  } // class GensisBlockExtDescr

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private  static class StateBlockExtDescr
  {
    GrpBlockDescr BlockDescr;
    int    State;
    byte[] Agreement;
    GrpBlockDescr AgreementDescr;
    
    StateBlockExtDescr(GrpBlockDescr src)
    {
      BlockDescr = src;
      State      = -1;
      Agreement  =null;
      AgreementDescr=null;
    }
    
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public static class SendMessage extends Message
  {
    public byte[] GroupSyncHash;
    public String ToGroup;
    public String ToNumber;

    public SendMessage(int chainId, int id, int state, int ttime, int ctime, int memberId, int mtype)
    {
      super(chainId, id, state, ttime, ctime, memberId, mtype);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private boolean mergeStatusBlock(Chain chain, GrpBlockDescr GrpBlock, byte[] blocks, GensisBlockExtDescr GroupDescr)
  {
    Log.w("MESSAGING_DB", "------ Merging status block");


    StateBlockExtDescr SBlockDescr = ParseStateBlock(blocks,GrpBlock);
    if( SBlockDescr == null || SBlockDescr.Agreement == null )
    {
      Log.e("MESSAGING_DB","Invalid status block");
      return false;
    }

    // The agreement must name this chain's group, so a state block cannot reuse an agreement
    // signed for another group.
    if( chain.UUID.equals(SBlockDescr.AgreementDescr.sGroup)==false )
    {
      Log.e("MESSAGING_DB","trial to use agreement from other group");
      return false;
    }

    Log.e("MESSAGING_DB","mergeStatusBlock > new access: "+SBlockDescr.State+"  for "+SBlockDescr.AgreementDescr.sCreator);

    int GrpMemberAccess = -1;
    byte[] OldStateBlock = null;
    int GrpMemberID = 0;

    // With no member row, GrpMemberID stays 0 and GrpMemberAccess -1, which selects the insert
    // path below.
    Cursor cur = mDB.rawQuery("SELECT id, state_block, stblk_hash, access FROM chat_group_members " +
                                  "WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID), SBlockDescr.AgreementDescr.sCreator});

    if( cur!=null )
    {

      if( cur.moveToFirst() )
      {
        GrpMemberID = cur.getInt(cur.getColumnIndex("id"));
        OldStateBlock = cur.getBlob(cur.getColumnIndex("state_block"));
        cur.getBlob(cur.getColumnIndex("stblk_hash"));
        GrpMemberAccess = cur.getInt(cur.getColumnIndex("access"));
      }
      cur.close();
    }

    byte[] NewBlock  = Arrays.copyOfRange(blocks,GrpBlock.nBlockOfs,GrpBlock.nBlockOfs+GrpBlock.nBlockSize);
    // A member may always set their own state to 0 (leave), even without edit rights.
    boolean SelfLeaving = SBlockDescr.State==0 && SBlockDescr.BlockDescr.sCreator.equals(SBlockDescr.AgreementDescr.sCreator);

    boolean CanEdit = false;
    // Edit rights need a known genesis descriptor. The status block's author must be the group
    // creator or an active operator.
    if( GroupDescr!=null && GroupDescr.BlockDescr!=null )
    {
      if( SBlockDescr.BlockDescr.sCreator.equals(GroupDescr.BlockDescr.sCreator) ||
          isActiveGroupOperator(chain.ID,GroupDescr,SBlockDescr.BlockDescr.sCreator) )
      {
        CanEdit = true;
      }
    }
    
    if( Arrays.equals(OldStateBlock, NewBlock) )
    {
      if( storedGroupAccessMatches(SBlockDescr.State,GrpMemberAccess) )
        return true;

      if( GrpMemberAccess == -1 && SBlockDescr.State > 0 && CanEdit )
      {
        // Repair path for an unchanged block: the access column is filled only when it is still
        // -1, the new state grants access, the author may edit, and chat_groups.my_access equals
        // this member's id plus 256. Any other mismatch returns false, so an identical block never
        // rewrites the row.
        try(Cursor CurInst = mDB.rawQuery("SELECT my_access FROM chat_groups WHERE chain_id=?", 
            new String[]{String.valueOf(chain.ID)}))
        {
          if( CurInst.moveToFirst())
          {
            if( CurInst.getInt(0) == GrpMemberID+256 )
            {
              ContentValues cv = new ContentValues();
              cv.put("access", SBlockDescr.State);
              if( mDB.update("chat_group_members",cv,"id=?", new String[]{String.valueOf(GrpMemberID)}) == 1 )
                return true;
            }
          }
        }
        
      }
      
      return false;
    }
    
    if( !CanEdit && !SelfLeaving )
    {
      Log.e("MESSAGING_DB","Status block author cannot change this member's access");
      return false;
    }
    

  ContentValues cv = new ContentValues();
    cv.put("access",      SBlockDescr.State);
    cv.put("state_block", NewBlock);
    cv.put("stblk_hash", groupBlockHash(blocks,GrpBlock.nBlockOfs,GrpBlock.nBlockSize));

    if (GrpMemberID > 0)
    {
      if( OldStateBlock != null )
      {
        StateBlockExtDescr OldSBlock = ParseStoredStateBlock(OldStateBlock);
        if( OldSBlock != null )
        {
          // Conflict rule: the stored block is kept if its timestamp is later. On equal
          // timestamps, the block whose creator string sorts later wins. Returning true here also
          // skips the my_access update and the public info request below.
          if ( OldSBlock.BlockDescr.nTimeStamp > SBlockDescr.BlockDescr.nTimeStamp )
          {
            Log.w("MESSAGING_DB","We already have newer block for " + SBlockDescr.AgreementDescr.sCreator);
            return true;
          }
          else if (OldSBlock.BlockDescr.nTimeStamp == SBlockDescr.BlockDescr.nTimeStamp)
          {
            if (OldSBlock.BlockDescr.sCreator.compareTo(SBlockDescr.BlockDescr.sCreator) > 0)
            {
              Log.w("MESSAGING_DB","We already have newer (better) block for " + SBlockDescr.AgreementDescr.sCreator);
              return true;
            }
          }
        }
      }

      mDB.update("chat_group_members", cv, "id = ?", new String[]{String.valueOf(GrpMemberID)});
      Log.e("MESSAGING_DB","updated existing member: "+GrpMemberID);
      // Notices are injected only on a change from positive access to 0, not for members who
      // already had no access.
      if(SBlockDescr.State==0 && GrpMemberAccess > 0)
       {
         if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
         {
           String YouDeletedMessage = mCtx.getString(R.string.msgYouDeleted);
           internalInjectMessage(chain.ID, 0, 0, 0, YouDeletedMessage.getBytes(), 0,0,true);
           chain.LastMessage = new Message(chain.ID,0,0,0,0,GrpMemberID,0);
           chain.LastMessage.Body = YouDeletedMessage.getBytes();
         }
         else
         {
           String sMemberLeftMessage = mCtx.getString(R.string.msgMemberLeft);
           internalInjectMessage(chain.ID, GrpMemberID, 0, 0, sMemberLeftMessage.getBytes(), 0, 0, true);
           chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, GrpMemberID, 0);
           chain.LastMessage.Body = sMemberLeftMessage.getBytes();
         }
       }
    } 
    else 
    {
    cv.put("chain_id", chain.ID);
    cv.put("number",   SBlockDescr.AgreementDescr.sCreator);
    // insertOrThrow lets a failed insert escape this method; GrpMemberID then holds the new row id
    // for the notice.
    GrpMemberID = (int)  mDB.insertOrThrow("chat_group_members", null, cv);
    Log.e("MESSAGING_DB","added new member: "+SBlockDescr.AgreementDescr.sCreator);
    // New members with state 0 or below get a row but no "added" notice.
    if( SBlockDescr.State > 0 )
    {
      String sAddedMessage = mCtx.getString(R.string.msgAddedMember);

      if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
        sAddedMessage = mCtx.getString(R.string.msgYouAdded);

      internalInjectMessage(chain.ID, GrpMemberID, 0, 0, sAddedMessage.getBytes(), 0, 0, true);

      chain.LastMessage = new Message(chain.ID,0,0,0,0,GrpMemberID,0);
      chain.LastMessage.Body = sAddedMessage.getBytes();
    }
  } // else

    if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
    {

    int nMyAccess = -1;

    // Own access mapping: a nonzero state for an operator gives 1, a negative state 4, state 1
    // gives 3, state 2 gives 2. State 0, or a state above 2 for a non-operator, leaves -1.
    if( SBlockDescr.State != 0 && GroupDescr.isOperator(mMyServerUUID))
      nMyAccess = 1;
    else  if( SBlockDescr.State < 0 )
      nMyAccess = 4;
    else if (SBlockDescr.State == 1)
        nMyAccess = 3;
    else if (SBlockDescr.State == 2)
        nMyAccess = 2;

    Log.e("MESSAGING_DB","----- my new access: "+nMyAccess);

    cv.clear();
    cv.put("my_access", nMyAccess);
    mDB.update("chat_groups", cv, "chain_id=?", new String[]{String.valueOf(chain.ID)});
  } // My status update
    else
    {
      // request public info for new member
      if( getPubInfoTS(SBlockDescr.AgreementDescr.sCreator) == 0 )
      {
        internalInjectMessage(chain.ID, GrpMemberID, 0x09, 0, new byte[0], 0,0,false);
        Log.i("MESSAGING_DB", "Requested public info for member");
      }
    }

    return true;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private Message createMessageFromCursor(int chainId, Cursor cur, int iPreviewSize)
  {
    // A column aliased "mid" takes precedence over "id", so joined queries can pass the message id
    // separately.
    int messageIDIndex = cur.getColumnIndex("mid");
    if (messageIDIndex < 0)
      messageIDIndex = cur.getColumnIndex("id");

    Message msg = new Message(chainId, cur.getInt(messageIDIndex), cur.getInt(cur.getColumnIndex("state")), cur.getInt(cur.getColumnIndex("ttime")), cur.getInt(cur.getColumnIndex("ctime")), cur.getInt(cur.getColumnIndex("member_id")), cur.getInt(cur.getColumnIndex("mtype")));
    int bodyIndex = cur.getColumnIndex("body");
    if (bodyIndex >= 0)
    {
      // Only types 0 and 255 carry the raw body. Type 1 gets a scaled preview only when
      // iPreviewSize is at least 16; other types get neither.
      if (msg.MType == 0 || msg.MType == 255) {
        msg.Body = cur.getBlob(cur.getColumnIndex("body"));
      } else if (msg.MType == 1 && iPreviewSize >= 16) {
        try {
          byte[] imgBlob = cur.getBlob(cur.getColumnIndex("body"));
          Bitmap img = BitmapFactory.decodeByteArray(imgBlob, 0, imgBlob.length);
          int new_width, new_height;
          // Aspect ratio is kept and the longer side becomes iPreviewSize, with integer division.
          // Example: 1200x800 at size 100 gives 100x66.
          if (img.getWidth() >= img.getHeight()) {
            new_width = iPreviewSize;
            new_height = (iPreviewSize * img.getHeight()) / img.getWidth();
          } else {
            new_width = (iPreviewSize * img.getWidth()) / img.getHeight();
            new_height = iPreviewSize;
          }

          msg.ImgPreview = Bitmap.createScaledBitmap(img, new_width, new_height, true);
        }
        catch(Exception ex)
        {
          // An undecodable image makes decodeByteArray return null and fails here. The message is
          // still returned, just without a preview.
          propagateReceiveStorageFailure(ex);
          Log.e("MESSAGING_DB", "Failed to resize img", ex);
        }
      }
    }

    return msg;
  } // createMessageFromCursor(int chainId, Cursor cur, int iPreviewSize)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public byte[] getMessageBody(int iMsgID)
  {
    // Returns null when the row is missing or the query fails.
    synchronized (this)
    {
      byte[] ret = null;
      try
      {
        Cursor cur = mDB.rawQuery("SELECT body FROM messages WHERE id = ?", new String[]{String.valueOf(iMsgID)});

        if (cur.moveToFirst())
        {
          ret = cur.getBlob(cur.getColumnIndex("body"));
        }

        try
        {
          cur.close();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      return ret;
    } // synchronized
  } // getMessageBody(int iMsgID)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public ArrayList<MsgInfo> getImgMsgIDs(int iChainID)
  {
    ArrayList<MsgInfo> message_ids = new ArrayList<>();

    synchronized (this)
    {
      try
      {
        // Only type 1 messages are listed; on error the list collected so far is returned.
        Cursor cur = mDB.rawQuery("SELECT id, ttime, ctime FROM messages WHERE chain_id = ? AND mtype = 1", new String[]{String.valueOf(iChainID)});

        if (cur.moveToFirst())
        {
          do
          {
            MsgInfo nfo = new MsgInfo(cur.getInt(cur.getColumnIndex("id")), cur.getInt(cur.getColumnIndex("ttime")), cur.getInt(cur.getColumnIndex("ctime")));
            message_ids.add(nfo);

          }
          while (cur.moveToNext());
        }

        cur.close();
      }
      catch (Exception ignored)
      {

      }

      return message_ids;
    } // synchronized
  } // getImgMsgIDs(int iChainID)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public ArrayList<Message> getMessages(int chainId, int iPreviewSize, int count)
  {
    ArrayList<Message> messages = new ArrayList<>();

    synchronized (this)
    {
      try
      {
        boolean hasNew = false;
        // An unknown chain returns an empty list without querying messages.
        Cursor cur = mDB.rawQuery("SELECT id, newcnt FROM chains WHERE id = ?", new String[]{String.valueOf(chainId)});
        if (cur != null && cur.moveToFirst())
        {
          int col_idx = cur.getColumnIndex("newcnt");
          hasNew = cur.getInt(col_idx) > 0;
          cur.close();
        } else {
          // no such chain
          if (cur != null)
            cur.close();
          return messages;
        }

        String query = "SELECT id, state, ttime, ctime, member_id, mtype, body FROM messages WHERE chain_id = ?";

        // With count > 0 the newest count rows are read by descending id, then inserted at the
        // front to restore ascending order. Without it there is no ORDER BY and SQLite decides the
        // order.
        if (count > 0) {
          query += " ORDER BY id DESC LIMIT " + count;
        }
        cur = mDB.rawQuery(query, new String[]{String.valueOf(chainId)});

        if (cur.moveToFirst()) {
          do {
            Message msg = createMessageFromCursor(chainId, cur, iPreviewSize);
            // LIMIT is applied before this filter, so fewer than count messages can come back.
            // Type 0 rows with a null or empty body are dropped unless state is 4096 or more.
            if (msg.State >= 4096 || msg.MType != 0 ||
                    (msg.Body != null && msg.Body.length > 0)) {
              if (count > 0) {
                messages.add(0, msg);
              } else {
                messages.add(msg);
              }
            }

          }
          while (cur.moveToNext());
        }

        cur.close();

        // newcnt is reset only after the messages were read, and only when it was nonzero, so a
        // plain read does not write.
        if (hasNew)
          mDB.execSQL("UPDATE chains SET newcnt = 0 WHERE id = ?", new String[]{String.valueOf(chainId)});
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      return messages;
    } // synchronized

  } // getMessages(int chainId, int iPreviewSize, int count)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public synchronized boolean addMessageToSend(int iChainID, int MType, byte[] Body)
  {
    boolean isSendQueued = false;

    if( mDB == null || mDB.isOpen()==false )
      return false;

    // A type 16 body must parse as a FileAttachment; an IllegalArgumentException rejects the send
    // before anything is stored.
    if (MType == 16) {

      try {
        FileAttachment.parse(Body);
      } catch (IllegalArgumentException ex) {
        return false;
      }

    }

  // The message is queued only when the chain row exists; any exception reports false.
  try(Cursor cur = mDB.rawQuery("SELECT id FROM chains WHERE id=?", new String[]{String.valueOf(iChainID)}))
  {
      if( cur.moveToFirst())
      {
        isSendQueued = internalInjectMessage(iChainID, 0, 8, MType, Body, 0, 0, false);
      }
    }
    catch (Exception ex)
    {
      Log.e("MESSAGING_DB","Outgoing message was not committed",ex);
      return false;
    }

    return isSendQueued;
  } // synchronized boolean addMessageToSend(int iChainID, int MType, byte[] Body)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private boolean isFailureDelayedNumber(String sNumber, boolean bIsTimed)
  {
    // -1 means no failure row. A lookup error is treated the same way, as not delayed.
    int iLastFailedOn = -1;

    try
    {
      Cursor cur = mDB.rawQuery("SELECT last_time, first_time FROM failed_numbers WHERE number = ?", new String[]{sNumber});
      if( cur!=null )
      {

        if (cur.moveToFirst())
        {
          iLastFailedOn = cur.getInt(0);
        }

        cur.close();
      }
    }
    catch (Exception ex)
    {
      Log.e("MESSAGING_DB", "Getting num delay", ex);
    }

    if( iLastFailedOn < 0 )
      return false;

    // A timed send is held back whenever any row exists, however old. setNetFailedNumber(false)
    // leaves a row with last_time 0, so timed sends stay delayed after clearing.
    if( bIsTimed )
      return true;

    // 60 * 3
    if( iLastFailedOn > (int)(System.currentTimeMillis()/1000)-(60*3) )
      return true;

    return false;
  } // boolean isFailureDelayedNumber(String sNumber, boolean bIsTimed)

  private synchronized void setNetFailedNumber(String sNumber, boolean bFailed)
  {
    // Clearing writes last_time 0 instead of deleting the row, and an update never touches
    // first_time. A number is inserted only when it fails and has no row yet.
    int nCurTime = 0;
    if( bFailed )
    {
      nCurTime = (int) (System.currentTimeMillis()/1000);
    }

    ContentValues cv = new ContentValues();
    cv.put("last_time", nCurTime);
    if( mDB.update("failed_numbers", cv, "number = ?", new String[]{sNumber}) == 0 )
    {
      if( bFailed )
      {
        cv.put("number", sNumber);
        cv.put("first_time", nCurTime);

        mDB.insert("failed_numbers", null, cv);
        Log.i("MESSAGING_DB", " Added failed number:"+sNumber);
      }
    }
  } // setNetFailedNumber(String sNumber, boolean bFailed)

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private synchronized SendMessage getGroupSendRetryMessage()
  {
    try
    {
      String sNumber = null;
      String sMsgID;
      SendMessage ret = null;
      Cursor cur;
      int nLastFailedOn = 0;
      int nCurTime = (int) (System.currentTimeMillis()/1000);
      // 60 *3
      int nSearchTime = nCurTime-(60 * 3);

      cur = mDB.rawQuery("SELECT number, last_time FROM failed_numbers WHERE last_time < ?;", new String[]{String.valueOf(nSearchTime)});

      if( cur!=null )
      {
        sNumber=null;
        if( cur.moveToFirst() )
        {
          sNumber = cur.getString(0);
          nLastFailedOn = cur.getInt(1);
        }
        cur.close();
      }

      if( sNumber == null )
        return null;

      // Each pass takes one link for the number. A link to a missing message is deleted, and a
      // message whose chain is gone is deleted with its link. The loop then tries the next link,
      // returning the first message that resolves.
      while (true)
      {
        cur = mDB.rawQuery("SELECT msg_id FROM failed_group_msg WHERE number = ?", new String[]{String.valueOf(sNumber)});

        if( cur == null )
          break;

        if( cur.moveToFirst()==false )
        {
          cur.close();
          break;
        }

        sMsgID = cur.getInt(0)+"";

        cur.close();

        SendMessage msg = null;

        Log.e("MESSAGING_DB","Found link to retry message "+sMsgID + "   to number "+sNumber);

        cur = mDB.rawQuery("SELECT chain_id, id, ttime, ctime, member_id, mtype, body, state FROM messages " +
            " WHERE id = ?;", new String[]{sMsgID});
        if(cur.moveToFirst())
        {
        msg = new SendMessage(cur.getInt(cur.getColumnIndex("chain_id")),
                               cur.getInt(cur.getColumnIndex("id")),
                               cur.getInt(cur.getColumnIndex("state")),
                               cur.getInt(cur.getColumnIndex("ttime")),
                               cur.getInt(cur.getColumnIndex("ctime")),
            cur.getInt(cur.getColumnIndex("member_id")),
            cur.getInt(cur.getColumnIndex("mtype")));
        msg.Body = cur.getBlob(cur.getColumnIndex("body"));
        }

        cur.close();
        if( msg == null )
        {
          // Something wrong delete the link
          Log.e("MESSAGING_DB","Original message not found delete link");
          mDB.delete("failed_group_msg", "msg_id = ?", new String[]{sMsgID});
          continue;
        }

        msg.ToNumber = sNumber;
        cur = mDB.rawQuery("SELECT id, cuid FROM chains WHERE id = ?", new String[]{String.valueOf(msg.chainID)});
        String sGroupNumber=null;
        if( cur!=null )
        {
          if (cur.moveToFirst())
          {
            int cuid_idx = cur.getColumnIndex("cuid");
            sGroupNumber = cur.getString(cuid_idx);
          }

          cur.close();
        }

        if( sGroupNumber == null )
        {
          Log.w("MESSAGING_DB", "Found message without chain, deleting");
          mDB.delete("messages", "id = ?", new String[]{msg.ID + ""});
          mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{sMsgID});
          continue;
        }
        
        if( CT.isValidNumber(sGroupNumber) )
        {
          // Just a normal personal chat
          if( sGroupNumber.equals(sNumber) )
          {
            Log.e("MESSAGING_DB","Pear chat and target number mismatch");
          }
        }
        else
        {
          msg.ToGroup = sGroupNumber;

          // Provide the group sync hash
          if( msg.MType != 255 ) // TODO: Magic const
          {
            Cursor curgrpsync = mDB.rawQuery("SELECT full_hash, owner FROM chat_groups WHERE chain_id = ?",
                new String[]{String.valueOf(msg.chainID)});
            if( curgrpsync!=null )
            {
              if( curgrpsync.moveToFirst() )
              {
                msg.GroupSyncHash = curgrpsync.getBlob(0);
              }
              curgrpsync.close();
            }
          }
        }

        Log.e("MESSAGING_DB","Got retry  msg "+msg.ID);

        return msg;
      } // while(true)

      // no messages, check timeout
      if( nCurTime - nLastFailedOn > 60 * 5 )
      {
        // Timeout for number failure has passed, try again
        mDB.delete("failed_numbers", "number = ?", new String[]{sNumber});
        Log.e("MESSAGING_DB", "Deleted from failed numbers " + sNumber);
      }

      // ret is never assigned, so this always returns null.
      return ret;
    }
    catch(Exception ex)
    {
      // Any database error yields null, as if nothing needed a retry.
      Log.e("MESSAGING_DB","getGroupSendRetryMessage",ex);
    }

    return null;
  } // SendMessage getGroupSendRetryMessage()

}
