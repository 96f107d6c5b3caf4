package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Message;
import com.taltaren.utils.CT;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB
{
  private SQLiteDatabase mDB = null;

  /// Server UUID of the current user.
  public String mMyServerUUID = null;

  private Context mCtx;

  /**
   * A null operator list means no operators.
   */
  private static class GensisBlockExtDescr
  {
    GrpBlockDescr BlockDescr;
    String sGroupName;
    String sDescription;
    byte[] GroupImage;
    ArrayList<String> vOperators;

    GensisBlockExtDescr(GrpBlockDescr descr)
    {
      BlockDescr = descr;
      sGroupName = null;
      sDescription = null;
      GroupImage = null;
      vOperators = null;
    }

    boolean isOperator(String sMember)
    {
      ArrayList<String> vOperators = this.vOperators;
      if (vOperators == null)
        return false;
      return vOperators.indexOf(sMember) >= 0;
    }

    /**
     * Adds without checking for duplicates. removeOperator drops only the first match, so a member
     * added twice stays an operator after one removal.
     */
    void setOperator(String sMember)
    {
      if (vOperators == null)
        vOperators = new ArrayList<>();
      vOperators.add(sMember);
    }

    void removeOperator(String sMember)
    {
      ArrayList<String> vOperators = this.vOperators;
      if (vOperators != null)
        vOperators.remove(sMember);
    }
  }

  /**
   * The offsets and sizes refer to positions inside BlockData. nBlockOfs and nBlockSize start at 0
   * until a parser fills them.
   */
  private static class GrpBlockDescr
  {
    int ContentOfs;
    int ContentSize;
    int nBlockType;
    int nBodyOfs;
    int nTimeStamp;
    String sCreator;
    String sGroup;
    int signatureVersion;
    byte[] BlockData;
    int nBlockOfs;
    int nBlockSize;

    GrpBlockDescr(byte[] data)
    {
      BlockData = data;
      nBlockOfs = 0;
      nBlockSize = 0;
    }
  }

  private static class StateBlockExtDescr
  {
    GrpBlockDescr BlockDescr;
    int State;
    byte[] Agreement;
    GrpBlockDescr AgreementDescr;

    StateBlockExtDescr(GrpBlockDescr descr)
    {
      BlockDescr = descr;
      // -1 marks a state not yet parsed.
      State = -1;
      Agreement = null;
      AgreementDescr = null;
    }
  }

  /**
   * Checks that a command is 0..3, declares a block count that fits, and that every block belongs
   * to chainUUID. Command 1 allows at most one block of type 0 or 2 with no trailing data. Other
   * commands allow a genesis block only first and state blocks otherwise, and command 0 needs 1 or
   * 2 blocks starting with a genesis block.
   */
  private boolean validateGroupCommand(byte[] blocks, String chainUUID)
  {
    if (!(blocks != null && blocks.length >= 8))
      return false;

    int nCommand = CT.getInt32(blocks, 0);
    int nBlocks = CT.getInt32(blocks, 4);

    if (nCommand < 0 || nCommand > 3)
      return false;

    // Each block needs at least its 4-byte size prefix, so the count is capped by the remaining
    // bytes. For example, a 20-byte command allows at most (20 - 8) / 4 = 3 blocks.
    if (nBlocks < 0 || nBlocks > ((blocks.length - 8) / 4))
      return false;

    if (nCommand == 1 && nBlocks > 1) /* message command may contain at most 1 block */
      return false;

    if (nCommand == 0 && (nBlocks == 0 || nBlocks > 2)) /* invitation: must be 1 or 2 blocks */
      return false;

    int nDataOfs = 8;
    for (int ii = 0; ii < nBlocks; ii++)
    {
      GrpBlockDescr descr;
      descr = DB.this.ParseAndCheckGrpBlock(blocks, nDataOfs);
      if (descr == null)
        return false;
      if (!descr.sGroup.equals(chainUUID))
        return false;
      if (nCommand == 1)
      {
        /* message allows only block types 0 and 2 without trailing data */
        if (!(descr.nBlockType == 0 || descr.nBlockType == 2))
          return false;
        if (descr.nBodyOfs != groupBlockEnd(blocks, descr))
          return false;
      }
      else
      {

        if (descr.nBlockType == 0)
        {
          if (!(ii == 0 && DB.this.ParseGenesisBlock(blocks, descr) != null))
            return false;
        }
        else if (descr.nBlockType == 1)
        {
          if (nCommand == 0 && ii == 0) /* invitation must start with genesis block */
            return false;
          if (DB.this.ParseStateBlock(blocks, descr) == null)
            return false;
        }
        else
          return false;
      }

      nDataOfs += (4 + descr.nBlockSize);
    }

    // The blocks must end exactly at the end of the buffer. Trailing bytes or a block that
    // overruns the buffer reject the whole command.
    if (nDataOfs != blocks.length)
      return false;

    return true;
  }

  /** Merges group commands from an external source inside a savepoint. */
  private synchronized boolean applyGroupCommands(Chain chain, String sender,
                                                  byte[] cmd, byte[] destinationGenesis,
                                                  byte[] informedHash)
  {
    if(!validateGroupCommand(cmd, chain.UUID))
      return false;

    boolean bWrap = mDB.inTransaction();

    if(!bWrap)
      mDB.beginTransaction();

    boolean bSuccess = false;

    try
    {
      // The savepoint lets a failed merge undo only its own writes when the caller already holds a
      // transaction. The outer transaction stays usable.
      mDB.execSQL("SAVEPOINT taltaren_group_command");

      try
      {
        if(applyGroupCommandsInTransaction(chain, sender, cmd, destinationGenesis,
                                           informedHash))
        {
          mDB.execSQL("RELEASE taltaren_group_command");
          bSuccess = true;
        }
      }
      finally
      {
        if(!bSuccess)
        {
          // Rolling back to the savepoint does not end it, so it is released here as well.
          // Otherwise it would stay open inside the outer transaction.
          mDB.execSQL("ROLLBACK TO taltaren_group_command");
          mDB.execSQL("RELEASE taltaren_group_command");
        }
      }

      // The transaction is marked successful only when this method opened it. An outer transaction
      // is committed or rolled back by its owner.
      if(bSuccess && !bWrap)
        mDB.setTransactionSuccessful();
    }
    finally
    {
      if (!bWrap)
        mDB.endTransaction();
    }

    return bSuccess;
  }

  private boolean applyGroupCommandsInTransaction(Chain chain, String sender,
                                                  byte[] cmd, byte[] destinationGenesis,
                                                  byte[] informedHash)
  {
    int nCommand = CT.getInt32(cmd,0);
    int nBlocks = CT.getInt32(cmd,4);

    if (nCommand == 1) // message command
    {
      int nMemberID = 0;
      int nMemberState = 0;
      Cursor cursor = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
      if(cursor != null)
      {
        if (cursor.moveToFirst())
        {
          nMemberID = cursor.getInt(cursor.getColumnIndex("id"));
          nMemberState = cursor.getInt(cursor.getColumnIndex("access"));
        }
        cursor.close();
      }

      /* check that member exists and in correct state */
      if(nMemberID == 0 || nMemberState != -1 || (chain.Access != 0 && chain.Access != 1))
      {
        Log.e("MESSAGING_DB", "Member not found");
        return false;
      }
      Log.e("MESSAGING_DB", "Member state: " + nMemberState);

      // mMyServerUUID must be set before an acceptance is processed, since its bytes size the
      // state block.
      final String MY_UUID = mMyServerUUID;

      /* update member state */
      ContentValues cv = new ContentValues();
      // Zero blocks means the invitation was declined, and the member is marked deleted. One block
      // is the member's state data and marks the member as accepted.
      if(nBlocks <= 0) /* declined */
      {
        cv.put("access", 0); /* set member state as deleted */
        int substring = R.string.msgInvDeclined;
        byte[] parabytes = mCtx.getString(substring).getBytes();
        internalInjectMessage(chain.ID, nMemberID, 0, 0, parabytes, 0, 0, true);
        chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nMemberID, 0);
        chain.LastMessage.Body = parabytes;
      }
      else
      {
        cv.put("access", 2); /* 2 == accepted */

        /* build status block */
        int nStateBlockDataSize = CT.getInt32(cmd, 8 /* skip command and count */);
        GrpBlockDescr descr = ParseAndCheckGrpBlock(cmd,8);
        if(descr == null || !descr.sCreator.equals(sender) ||
          !descr.sGroup.equals(chain.UUID))
          return false;

        Log.e("MESSAGING_DB", "---------- AGG SIG");

        // 40 fixed bytes plus both variable parts. Only the first nOfs bytes are handed to
        // buildAndSignCmd.
        byte[] rawbuff = new byte[40 + MY_UUID.getBytes().length + nStateBlockDataSize];
        int now = (int)(System.currentTimeMillis() / 1000);

        /* group UUID, 1, timestamp, own UUID, 2, data size, data */
        System.arraycopy(chain.UUID.getBytes(),0,rawbuff,0,20);
        CT.setInt32(rawbuff,20,1);
        CT.setInt32(rawbuff,24,now);
        int nOfs = CT.setBytes(rawbuff,28,MY_UUID.getBytes());

        CT.setInt32(rawbuff,nOfs,2);
        CT.setInt32(rawbuff,nOfs + 4,nStateBlockDataSize);
        nOfs += 8;

        System.arraycopy(cmd,12,rawbuff,nOfs,nStateBlockDataSize);
        nOfs += nStateBlockDataSize;

        byte[] signedBlock = buildAndSignCmd(rawbuff,nOfs);

        if(signedBlock == null)
        {
          Log.e("MESSAGING_DB", "Failed to sign state block block");
          return false;
        }

        cv.put("state_block",signedBlock);
        cv.put("stblk_hash",groupBlockHash(signedBlock));

        int substring = R.string.msgInvAccepted;
        byte[] parabytes = mCtx.getString(substring).getBytes();
        internalInjectMessage(chain.ID, nMemberID, 0, 0, parabytes, 0, 0, true);
        chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nMemberID, 0);
        chain.LastMessage.Body = parabytes;

        /* send all members state blocks to just invited member */
        byte[] listall = FormStateBlockList(chain.ID, false);
        if(listall != null)
        {
          internalInjectMessage(chain.ID, nMemberID, 9, 255, listall, 0, 0, false);
          Log.w("MESSAGING_DB", "Send all blocks to just invited member: " + nMemberID);
        }
        else
          Log.e("MESSAGING_DB", "Failed to form sync block list");

        /* propagate the signed state block to the chain */
        byte[] statusmsg = new byte[8 + 4 + signedBlock.length];
        CT.setInt32(statusmsg,0, 2); /* command */
        CT.setInt32(statusmsg,4, 1); /* just 1 block */
        CT.setBytes(statusmsg,8, signedBlock); /* signed block itself */

        internalInjectMessage(chain.ID, 0, 8, 255, statusmsg, 0, 0, false);
      }

      mDB.update("chat_group_members",cv,"chain_id=? and number=?",
              new String[]{String.valueOf(chain.ID),sender});

      // recalculate group hash xor all members state blocks
      recalculateFullHash(chain.ID, groupBlockHash(destinationGenesis));

      return true;
    } /* if nCommand == message */
    else if(nCommand == 0 || nCommand == 2 || nCommand == 3)
    {
      if(nCommand == 0)
      {
        Log.w("MESSAGING_DB", "-------------- got invite command ---------");
        // An invitation is accepted for a chain not yet stored (ID <= 0) or one whose access is
        // within 0..4. Any other stored state rejects it.
        if (!(chain.ID <= 0 || chain.Access < 0 || chain.Access > 4))
        {
          Log.e("MESSAGING_DB","Not in state to be invited again");
          return false;
        }
        if(nBlocks > 2)
        {
          Log.e("MESSAGING_DB","To many blocks for invitation");
          return false;
        }
        Log.e("MESSAGING_DB","--- Processing invitation");
      }
      else
        Log.w("MESSAGING_DB", "-------------- got sync command ---------");

      try
      {
        // stored genesis block may be missing
        GensisBlockExtDescr GenesisExt;
        if(destinationGenesis != null)
        {
          GenesisExt = ParseStoredGenesisBlock(destinationGenesis);
        }
        else
          GenesisExt = new GensisBlockExtDescr(null);

        // An existing chain must already have a stored genesis block. A new chain may start with
        // an empty descriptor that the incoming genesis block fills.
        if(GenesisExt == null || ((chain.ID > 0) && (GenesisExt.BlockDescr == null)))
          return false;

        /* parse state blocks and apply them to current state */
        ArrayList<StateBlockExtDescr> aBlocks = new ArrayList<>();

        int nDataOfs = 8;
        for(int ii=0; ii<nBlocks; ii++)
        {
          // parse next block
          GrpBlockDescr GenesisDescr;
          GenesisDescr = ParseAndCheckGrpBlock(cmd,nDataOfs);
          if(GenesisDescr == null)
          {
            Log.e("MESSAGING_DB","Invalid group block");
            return false;
          }

          nDataOfs += (4 + GenesisDescr.nBlockSize);

          if(chain.ID > 0 && !GenesisDescr.sGroup.equals(chain.UUID))
          {
            Log.e("MESSAGING_DB","Destination group and block group mismatch");
            return false;
          }

          // handle block based on its type
          if(GenesisDescr.nBlockType == 0) // genesis block
          {
            // genesis block may only be the first one
            if (ii != 0)
            {
              Log.e("MESSAGING_DB","Genesis block should be the first");
              return false;
            }

            // merge genesis must be done first
            if(!mergeGenesisBlock(chain, GenesisDescr, cmd, GenesisExt))
            {
              Log.e("MESSAGING_DB","malformed genesis block, cannot continue merging");
              return false;
            }
          }
          else if(GenesisDescr.nBlockType == 1) //state block
          {
            // invitation should always start with genesis block
            if (ii == 0 && nCommand == 0)
            {
              Log.e("MESSAGING_DB","Invitation should start with genesis block");
              return false;
            }

            StateBlockExtDescr ExtDescr = ParseStateBlock(cmd, GenesisDescr);
            if(ExtDescr == null)
              return false;
            aBlocks.add(ExtDescr);
          }
          else
            Log.e("MESSAGING_DB","Unsupported block type: " + GenesisDescr.nBlockType);
        }

        /// Merge first the blocks created by the group creator and
        /// the self-agreed blocks with state 0.
        for(int ii=0; ii<aBlocks.size(); ii++)
        {
          StateBlockExtDescr ExtDescr = aBlocks.get(ii);

          if(ExtDescr.BlockDescr.sCreator.equals(GenesisExt.BlockDescr.sCreator) ||
                  (ExtDescr.State == 0 && ExtDescr.BlockDescr.sCreator.equals(ExtDescr.AgreementDescr.sCreator)))
          {
            if (!mergeStatusBlock(chain, ExtDescr.BlockDescr, cmd, GenesisExt))
            {
              return false;
            }
            // Decrementing the index after removal keeps the next element from being skipped.
            aBlocks.remove(ii);
            ii--;
          }
        }

        // merge the rest as soon as they are ready, fail if nothing can be merged
        while(!aBlocks.isEmpty())
        {
          boolean bProgress = false;
          for(int ii=0; ii<aBlocks.size(); ii++)
          {
            StateBlockExtDescr ExtDescr = aBlocks.get(ii);

            if(!groupStatusReady(chain.ID, GenesisExt, ExtDescr))
            {
              continue;
            }

            if(!mergeStatusBlock(chain, ExtDescr.BlockDescr, cmd, GenesisExt))
            {
              return false;
            }

            aBlocks.remove(ii);
            ii--;
            bProgress = true;
          }
          // A full pass with no block ready means the remaining blocks can never become ready.
          // Failing here also stops the loop from running forever.
          if(!bProgress)
            return false;
        }

        // calculate hash and compare with informed, if any.
        // if we even couldn't have chain/group in our database, this is a bug.
        byte[] ourHash = recalculateFullHash(chain.ID,
                groupBlockHash(GenesisExt.BlockDescr.BlockData,
                        GenesisExt.BlockDescr.nBlockOfs,
                        GenesisExt.BlockDescr.nBlockSize));
        if(ourHash == null)
        {
          Log.e("MESSAGING_DB","Internal error: missing group chain or genesis");
          return false;
        }

        if(nCommand == 0) // invitation
        {
          int nSenderID;
          if(!GenesisExt.BlockDescr.sCreator.equals(sender)) /* sender-operator case */
          {
            if(!isActiveGroupOperator(chain.ID, GenesisExt, sender))
            {
              Log.e("MESSAGING_DB","Only operators may invite new members");
              return false;
            }

            // ensure that operator exists in our database
            nSenderID = 0;
            Cursor cursor = mDB.rawQuery("SELECT id FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
            if(cursor != null)
            {
              if (cursor.moveToFirst())
                nSenderID = cursor.getInt(cursor.getColumnIndex("id"));
              cursor.close();
            }

            if(nSenderID == 0)
            {
              Log.e("MESSAGING_DB","Operator member not found");
              return false;
            }
          }
          else
            nSenderID = 0;

          // store reference to the member who invited us
          ContentValues cv = new ContentValues();
          // The inviter's member id is stored offset by 256. 256 alone means the genesis creator
          // invited us; for example, operator member id 5 gives 261.
          cv.put("my_access",nSenderID + 256);
          mDB.update("chat_groups",cv,"chain_id=?",new String[]{String.valueOf(chain.ID)});

          cv.clear();
          cv.put("access",-1); // set own state as 'invited'
          mDB.update("chat_group_members",cv,"chain_id=? and number=?",
                  new String[]{String.valueOf(chain.ID),mMyServerUUID});

          // store message about group invitation
          String sInvite = mCtx.getString(R.string.msgInvited) + " '" + chain.Name + "'";
          if(chain.Description != null && chain.Description.length() > 0)
            sInvite += ("\n" + chain.Description);

          internalInjectMessage(chain.ID, nSenderID, 0, 0,
                  sInvite.getBytes(), 0, 0, true);
          chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nSenderID, 0);
          chain.LastMessage.Body = sInvite.getBytes();
        }
        else if(nCommand == 3)
        {
          // check hash: if both are equal we are done
          boolean bEqHash = (informedHash != null && ourHash.length == informedHash.length);
          for(int ii=0; bEqHash && ii<ourHash.length; ii++)
            bEqHash = (ourHash[ii] == informedHash[ii]);

          if(!bEqHash) /* need to synchronize the sender */
          {
            Log.e("MESSAGING_DB", "hash changed, need sync back");
            int nSenderID = 0;
            int nSenderStatus = 0;
            Cursor cursor = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
            if(cursor != null)
            {
              if (cursor.moveToFirst())
              {
                nSenderID = cursor.getInt(cursor.getColumnIndex("id"));
                nSenderStatus = cursor.getInt(cursor.getColumnIndex("access"));
              }
              cursor.close();
            }

            /* a deleted member gets no sync */
            if(nSenderID > 0 && nSenderStatus == 0)
            {
              Log.e("MESSAGING_DB", "Member is deleted");
              return true;
            }

            /* send all group state to the sender */
            byte[] listall = FormStateBlockList(chain.ID, false);
            if(listall != null)
            {
              internalInjectMessage(chain.ID, nSenderID, 9, 255, listall, 0, 0, false);
              Log.w("MESSAGING_DB", "Send all blocks to " + sender);
            }
            else
              Log.e("MESSAGING_DB", "Failed to form sync block list");
          }
        }

        return true;
      }
      catch (Exception e)
      {
        propagateReceiveStorageFailure(e);
        Log.e("MESSAGING_DB", "Failed to apply commands", e);
        return false;
      }
    }
    else
    {
      Log.e("MESSAGING_DB","Unsupported command: " + nCommand);
      return false;
    }

  }

  /** Recalculates the group hash: hash of the genesis block XOR'ed with the hashes
   * of all members' state blocks, and stores it as full_hash.
   */
  synchronized byte[] recalculateFullHash(int nChainID, byte[] initialGroupHash)
  {
    byte[] ghash;
    try(Cursor q = mDB.rawQuery("SELECT genesis FROM chat_groups WHERE chain_id=?", new String[]{String.valueOf(nChainID)}))
    {
      if(!q.moveToFirst())
      {
        return null;
      }
      byte[] genesisBlock = q.getBlob(0);
      if(genesisBlock == null || genesisBlock.length == 0)
      {
        return null;
      }

      // The hash must be exactly 16 bytes. Member hashes shorter than that are skipped, and longer
      // ones contribute only their first 16 bytes.
      ghash = groupBlockHash(genesisBlock);
      if(ghash == null)
        return null;
      if(ghash.length != 16)
        return null;
    }

    try(Cursor cursor = mDB.rawQuery("SELECT state_block FROM chat_group_members WHERE chain_id = ?", new String[]{String.valueOf(nChainID)}))
    {
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          do
          {
            byte[] msgBlock = cursor.getBlob(0);
            if (msgBlock == null)
              continue;
            byte[] mhash = groupBlockHash(msgBlock);
            if (mhash == null || mhash.length < ghash.length)
              continue;
            // XOR is order-independent, so row order does not change the result. Two identical
            // state blocks cancel each other out.
            for (int ii = 0; ii < ghash.length; ii++)
              ghash[ii] = (byte) (ghash[ii] ^ mhash[ii]);
          } while (cursor.moveToNext());
        }
      }
    }

    ContentValues cv = new ContentValues();
    cv.put("full_hash",ghash);
    // Returns null unless exactly one group row was updated.
    if(mDB.update("chat_groups",cv,"chain_id=?",new String[]{String.valueOf(nChainID)}) != 1)
      return null;

    return ghash;
  }

  /**
   * True only if the member is in the genesis operator list and also has a stored state block that
   * matches. That block must have a positive state equal to the row's access, belong to the same
   * group, and carry an agreement created by the member itself.
   */
  private boolean isActiveGroupOperator(int nChainID, GensisBlockExtDescr genesisExt, String sMember)
  {
    if(genesisExt == null ||
            genesisExt.BlockDescr == null || !genesisExt.isOperator(sMember))
      return false;

    try(Cursor cursor = mDB.rawQuery("SELECT access,state_block FROM chat_group_members WHERE chain_id=? AND number=?", new String[]{String.valueOf(nChainID), sMember}))
    {
      if (!cursor.moveToFirst())
        return false;
      int access = cursor.getInt(0);
      if (access <= 0)
        return false;

      StateBlockExtDescr ext = ParseStoredStateBlock(cursor.getBlob(1));
      if (ext == null || !(ext.State == access &&
              ext.State > 0 &&
              ext.BlockDescr.sGroup.equals(genesisExt.BlockDescr.sGroup) &&
              ext.AgreementDescr.sCreator.equals(sMember)))
        return false;
    }

    return true;
  }

}
