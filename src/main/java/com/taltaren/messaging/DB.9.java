package com.taltaren.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Message;
import com.taltaren.utils.CT;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB  {

    /**
     * BlockData holds the array passed to the constructor, not a copy.
     */
    private static class GrpBlockDescr {

        int   signatureVersion;
        int nBlockType;
        int nTimeStamp;
        int   nBlockOfs;
        int   nBlockSize;
        // actual block content
        byte[] BlockData;
        int   ContentOfs;
        int   ContentSize;
        int   nBodyOfs;
        String sGroup;
        String sCreator;

        GrpBlockDescr(byte[] Data)
        {
          BlockData = Data;
          nBlockOfs = 0;
          nBlockSize = 0;
        };
    }

    private SQLiteDatabase mDB = null;

    /**
     * Stores one incoming message and returns its chain, or null if the message is rejected, a
     * repeat, or fails. A non-null sCUID selects a group chain keyed by sCUID; otherwise the chain
     * is keyed by the sender.
     */
    private Chain addNewMessage(String Sender, String sCUID,
            int nMsgTypePure, byte[] BlobData,
            int PendingID, int CreateTime, int ChainCategory, byte [] HASH)
    {
        Chain RetChain = null;

        // Generic-file containers (type 16) must parse before anything touches the database.
        if (nMsgTypePure == 16) {
            try {
                FileAttachment.parse(BlobData);
            } catch (IllegalArgumentException e) {
                Log.w("MESSAGING_DB", "Rejected malformed generic-file container");
                return null;
            }
        }

        // Group-addressed command messages are accepted only in categories 0 and 6.
        if ((sCUID != null) &&
                (nMsgTypePure == 255) &&
                (ChainCategory != 0) &&
                (ChainCategory != 6))
        {
            return null;
        }

        // Lookup, chain creation, the duplicate check and the insert all run under one lock on
        // this object. This keeps two incoming messages from interleaving between check and
        // insert.
        synchronized (this) {
            Cursor cursor = null;

            try {
                cursor = mDB.rawQuery(
                        "SELECT id, cuid, cnt, newcnt, name, notification, vibration FROM chains WHERE cuid = ?",
                        new String[]{sCUID != null ? sCUID : Sender});

                if (cursor != null && cursor.moveToFirst()) {
                    RetChain = new Chain(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("cuid")),
                            cursor.getInt(cursor.getColumnIndex("cnt")),
                            cursor.getInt(cursor.getColumnIndex("newcnt")),
                            cursor.getString(cursor.getColumnIndex("name")));

                    RetChain.bNotifications = cursor.getInt(cursor.getColumnIndex("notification"));
                    RetChain.bVibration = cursor.getInt(cursor.getColumnIndex("vibration"));

                    // Closed before the cursor variable is reused for the next query.
                    cursor.close();
                    cursor = null;

                    // Stays 0 for direct chats and when the sender is the group owner. Then 0 is
                    // stored as member_id and used in the duplicate check.
                    int nMemberID = 0;

                    if (sCUID != null) {


                        String sMyOwner = null;
                        byte[] pFullHash = null;
                        byte[] pGenesisHash = null;

                        // check if we are a group member
                        cursor = mDB.rawQuery(
                                "SELECT my_access, owner, genesis, full_hash FROM chat_groups WHERE chain_id = ?",
                                new String[]{String.valueOf(RetChain.ID)});

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                RetChain.Access = cursor.getInt(cursor.getColumnIndex("my_access"));

                                sMyOwner = cursor.getString(cursor.getColumnIndex("owner"));
                                pFullHash = cursor.getBlob(cursor.getColumnIndex("full_hash"));
                                pGenesisHash = cursor.getBlob(cursor.getColumnIndex("genesis"));
                            }

                            cursor.close();
                            cursor = null;
                        }

                        boolean bMyAdmin = false;

                        // The owner needs no member row and skips the membership and access
                        // checks.
                        if (sMyOwner != null)
                            if (sMyOwner.equals(Sender))
                                bMyAdmin = true;

                        if (!bMyAdmin) {
                            int nMemberAccess = 0;
                            byte [] pSB = null;

                            // check if the sender is a group member
                            cursor = mDB.rawQuery(
                                    "SELECT id, access, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(RetChain.ID), Sender});

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    nMemberID = cursor.getInt(cursor.getColumnIndex("id"));
                                    nMemberAccess = cursor.getInt(cursor.getColumnIndex("access"));
                                    pSB = cursor.getBlob(cursor.getColumnIndex("state_block"));
                                }
                                cursor.close();
                                cursor = null;
                            }

                            // An id of 0 means this sender has no member row.
                            if (nMemberID==0)
                            {
                                Log.e("MESSAGING_DB","AddNewMessage > message is not from group member, ignore message");
                                return null;
                            }

                            // Only members with access 2 may post content. Command messages (type
                            // 255) skip this check and go to applyGroupCommands whatever the
                            // sender's access. A refused sender's stored state block is queued
                            // back to the chain as category 9 only if EnsureGroupSignatureV2
                            // succeeds and the block parses as signature version 2.
                            if ((nMsgTypePure!=255)&&
                                    (nMemberAccess !=2))
                            {
                                Log.e("MESSAGING_DB","AddNewMessage > group member was deleted or reader, ignore message");
                                if (pSB != null) {

                                    if (EnsureGroupSignatureV2(RetChain.ID)) {

                                        byte []pFSB = null;

                                        // Reads the state block again after EnsureGroupSignatureV2
                                        // instead of reusing pSB, so the payload carries the row
                                        // as stored after that call.
                                        try (Cursor CursorFullSB = mDB.rawQuery(
                                                "SELECT state_block FROM chat_group_members WHERE chain_id=? AND number=?",
                                                new String[]{
                                                        String.valueOf(RetChain.ID),
                                                        Sender})) {

                                            if (CursorFullSB.moveToFirst()) {
                                                pFSB = CursorFullSB.getBlob(0);
                                            }
                                        }

                                        GrpBlockDescr Desc = ParseAndCheckGrpBlock(pFSB, -1);

                                        if (Desc!=null)
                                            if (Desc.signatureVersion == 2) {
                                                StateBlockExtDescr F = ParseStateBlock(pFSB,Desc);

                                                if (F!=null)
                                                {
                                                    // now broadcast this sb to other group members
                                                    byte [] DfxBD = new byte[12 + pFSB.length];

                                                    CT.setInt32(DfxBD, 0, 3);
                                                    CT.setInt32(DfxBD, 4, 1);
                                                    CT.setBytes(DfxBD, 8, pFSB);

                                                    internalInjectMessage(RetChain.ID,
                                                            nMemberID,
                                                            9,
                                                            255,
                                                            DfxBD, 0, 0, false);

                                                    Log.i("MESSAGING_DB","Send sync message on message from deleted member");

                                                }
                                            }
                                    }

                                }

                                // The message is always dropped here, whether or not a sync
                                // message went out.
                                return null;
                            }
                        }

                        if (nMsgTypePure==255)
                        {
                            // Commands return the chain on success and are not stored as ordinary
                            // messages. The hash comparison and duplicate check are skipped for
                            // them.
                            if (applyGroupCommands(RetChain,Sender,BlobData,pGenesisHash,pFullHash))return RetChain; else return null;
                        }

                        // Checked after commands, so commands still apply when our own access is
                        // outside 0..3.
                        if (RetChain.Access<0||RetChain.Access>3)
                        {
                            Log.e("MESSAGING_DB","AddNewMessage > we are not member, ignore message");
                            return null;
                        }

                        boolean bSynchroneous = false;

                        // Compares the sender's hash with the local full_hash byte by byte, and
                        // different lengths count as a mismatch. If either hash is null, no
                        // comparison or sync happens. A mismatch queues the state block list as
                        // category 9 but does not reject the message, even when the list could not
                        // be formed.
                        if (HASH!=null&&pFullHash!=null)
                        {
                            if(HASH.length==pFullHash.length)
                            {
                                bSynchroneous = true;

                                for (int i=0;i<HASH.length;i++)
                                    if(HASH[i]!=pFullHash[i])
                                    {
                                        bSynchroneous = false;
                                        break;
                                    }
                            }

                            if (!bSynchroneous)
                            {
                                Log.i("MESSAGING_DB","REMOTE HASH: "+CT.bytesToHex(HASH)+ " VS LOCAL HASH: "+CT.bytesToHex(pFullHash));

                                byte [] pHashes = FormStateBlockList(RetChain.ID, true);

                                if (pHashes!=null)
                                {
                                    internalInjectMessage(RetChain.ID,
                                            nMemberID,
                                            9,
                                            255,
                                            pHashes, 0, 0, false);

                                    Log.i("MESSAGING_DB","Send all blocks to "+Sender);
                                }
                                else
                                    Log.e("MESSAGING_DB","Failed to form sync block list");

                            }
                            else
                                Log.i("MESSAGING_DB","Metadata hashes match !!!!!!!!!!!");
                        }

                    }

                    if (RetChain != null) {
                        String sWhere = "WHERE chain_id = ? AND member_id = ? AND cid = ? AND ctime = ?";

                        String[] pReqProps;

                        // Categories below 4096, negative ones included, plus 4097 and 4105, are
                        // flagged as service messages.
                        boolean bServiceMessage = (ChainCategory < 4096) || (ChainCategory == 4097) ||
                                (ChainCategory == 4105);

                        // The duplicate check is keyed on chain, member, cid (PendingID) and ctime
                        // (CreateTime). Categories 0 to 7 count as one family, so a repeat matches
                        // any state in 0..7. Other categories must match state exactly.
                        if (ChainCategory >= 0 && ChainCategory <= 7) {
                            sWhere = sWhere + " AND state >= 0 AND state <= 7";
                            pReqProps = new String[]{
                                    String.valueOf(RetChain.ID),
                                    String.valueOf(nMemberID),
                                    String.valueOf(PendingID),
                                    String.valueOf(CreateTime)};
                        } else {
                            sWhere = sWhere + " AND state = ?";
                            pReqProps = new String[]{
                                    String.valueOf(RetChain.ID),
                                    String.valueOf(nMemberID),
                                    String.valueOf(PendingID),
                                    String.valueOf(CreateTime),
                                    String.valueOf(ChainCategory),
                            };

                        }

                        cursor = mDB.rawQuery("SELECT id FROM messages " + sWhere, pReqProps);

                        if (cursor != null) {
                            // Any existing row means a repeat, which returns null just like a
                            // rejected message.
                            boolean bReject = cursor.moveToFirst();
                            cursor.close();
                            cursor = null;

                            if (bReject)
                                return null;
                        }

                        internalInjectMessage(RetChain.ID, nMemberID, ChainCategory, nMsgTypePure, BlobData, CreateTime, PendingID, bServiceMessage);
                        RetChain.LastMessage = new Message(RetChain.ID, 0, ChainCategory, 0, CreateTime, nMemberID, nMsgTypePure);

                        // Only types 0 and 255 keep the raw blob as the last-message body.
                        if ((RetChain.LastMessage.MType == 0) || (RetChain.LastMessage.MType == 255)) {
                            RetChain.LastMessage.Body = BlobData;

                        }
                        return RetChain;
                    }

                } else {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }

                    if (sCUID != null) {
                        // An unknown group can only be created by an invitation: a type 255
                        // message whose first int32 is 0. Names without the "GRP:" prefix are
                        // refused before that.
                        if (!sCUID.startsWith("GRP:")) {
                            Log.e("MESSAGING_DB", "Invalid group name");
                            return null;
                        }

                        if ((nMsgTypePure == 255)&&
                        (CT.getInt32(BlobData,0)==0))
                        {
                            // create new group; applyGroupCommands assigns its chain id
                            RetChain = new Chain(0, sCUID, 0,0, "");

                            if (applyGroupCommands(RetChain,Sender,BlobData,null,null) && RetChain.ID > 0)return RetChain; else return null;
                        }
                        else
                        {
                            Log.w("MESSAGING_DB","Ignore messages to not existing group, only invitation possible to missing groups");
                            return null;
                        }
                    }

                    // A first message from an unknown sender creates a direct chain keyed by the
                    // sender. If insertOrThrow fails, control lands in the catch and the method
                    // returns null.
                    ContentValues values = new ContentValues();
                    values.put("cuid", Sender);
                    RetChain = new Chain((int) mDB.insertOrThrow("chains", null, values), Sender, 0,0, null);
                    // When getPubInfoTS returns 0 for the sender, an empty category 8 entry with
                    // member 0 is stored ahead of the message.
                    if (getPubInfoTS(Sender) == 0) {
                        internalInjectMessage(RetChain.ID, 0, 8, 0, new byte[0], 0, 0, false);
                    }

                    String sWhere = "WHERE chain_id = ? AND member_id = ? AND cid = ? AND ctime = ?";

                    String[] pReqProps;

                    boolean bServiceMessage = (ChainCategory < 4096) || (ChainCategory == 4097) ||
                            (ChainCategory == 4105);

                    // Same duplicate rule as the group branch, with member_id fixed at 0.
                    if (ChainCategory >= 0 && ChainCategory <= 7) {
                        sWhere = sWhere + " AND state >= 0 AND state <= 7";
                        pReqProps = new String[]{
                                String.valueOf(RetChain.ID),
                                String.valueOf(0),
                                String.valueOf(PendingID),
                                String.valueOf(CreateTime)};
                    } else {
                        sWhere = sWhere + " AND state = ?";
                        pReqProps = new String[]{
                                String.valueOf(RetChain.ID),
                                String.valueOf(0),
                                String.valueOf(PendingID),
                                String.valueOf(CreateTime),
                                String.valueOf(ChainCategory),
                        };

                    }

                    cursor = mDB.rawQuery("SELECT id FROM messages " + sWhere, pReqProps);

                    if (cursor != null) {
                        boolean bReject = cursor.moveToFirst();
                        cursor.close();
                        cursor = null;

                        if (bReject)
                            return null;
                    }

                    internalInjectMessage(RetChain.ID, 0, ChainCategory, nMsgTypePure, BlobData, CreateTime, PendingID, bServiceMessage);
                    RetChain.LastMessage = new Message(RetChain.ID, 0, ChainCategory, 0, CreateTime, 0, nMsgTypePure);

                    if ((RetChain.LastMessage.MType == 0) || (RetChain.LastMessage.MType == 255)) {
                        RetChain.LastMessage.Body = BlobData;

                    }
                    return RetChain;
                }
            } catch (Exception e) {
                // Any exception, including a failed insert, is reported through
                // propagateReceiveStorageFailure and the message is dropped.
                propagateReceiveStorageFailure(e);
                Log.e("MESSAGING_DB", "Rejected invalid incoming message", e);
                return null;
            } finally {
                // Each branch closes and nulls its cursor after use, so this only catches a cursor
                // left open by an exception.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return null;
        }
    }
}
