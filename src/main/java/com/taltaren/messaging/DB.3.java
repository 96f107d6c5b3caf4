package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.GroupMember;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB {

    private SQLiteDatabase mDB = null;
    private Context mCtx;
    public String mMyServerUUID = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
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

        /**
         * A missing operator list means no operators.
         */
        boolean isOperator(String sParticipant)
        {
            if(vOperators == null)
                return false;

            return vOperators.indexOf(sParticipant) >= 0;
        }

        /**
         * Adds without checking for duplicates. Callers check isOperator first.
         */
        void setOperator(String sParticipant)
        {
            if(vOperators == null)
                vOperators = new ArrayList<>();

            vOperators.add(sParticipant);
        }

        /**
         * List.remove(Object) removes only the first matching entry.
         */
        void removeOperator(String sParticipant)
        {
            if(vOperators != null)
                 vOperators.remove(sParticipant);
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static class StateBlockExtDescr
    {
        GrpBlockDescr BlockDescr;
        int State;

        byte[] Agreement;
        GrpBlockDescr AgreementDescr;

        StateBlockExtDescr(GrpBlockDescr dscr)
        {
            BlockDescr = dscr;
            // -1 marks a state that has not been set yet. Callers assign 0, 1 or 2 before
            // rebuilding the block.
            State = -1;
            Agreement = null;
            AgreementDescr = null;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public Chain GetChain(int nID)
    {
        // Locks the same monitor as the synchronized methods of this class, so these reads never
        // interleave with SetGroupMemberAccess.
        synchronized (DB.this)
        {
            Chain ch = null;

            Cursor crsr;

            try
            {
                crsr = mDB.rawQuery("SELECT id, cuid, cnt, newcnt, name, notification, vibration FROM chains WHERE id = ?",
                        new String[] {String.valueOf(nID)});

                if( crsr != null && crsr.moveToFirst())
                    ch = new Chain(crsr.getInt(crsr.getColumnIndex("id")),
                            crsr.getString(crsr.getColumnIndex("cuid")),
                            crsr.getInt(crsr.getColumnIndex("cnt")),
                            crsr.getInt(crsr.getColumnIndex("newcnt")),
                            crsr.getString(crsr.getColumnIndex("name")));
                else
                {
                    crsr.close();
                    return null;
                }

                ch.bNotifications = crsr.getInt(crsr.getColumnIndex("notification"));
                ch.bVibration = crsr.getInt(crsr.getColumnIndex("vibration"));
                crsr.close();

                // Peer chains have no chat_groups row, so they are returned without group
                // attributes.
                if(ch.isPeer())
                    return ch;

                // Get extended attributes
                crsr = mDB.rawQuery("SELECT my_access, description, avatar, owner FROM chat_groups " +
                                "WHERE chain_id = ?",
                        new String[] {String.valueOf(nID)});

                if( crsr != null && crsr.moveToFirst())
                {
                    ch.Description = crsr.getString(crsr.getColumnIndex("description"));
                    ch.Access = crsr.getInt(crsr.getColumnIndex("my_access"));

                    String avatar = crsr.getString(crsr.getColumnIndex("avatar"));
                    if(avatar != null && avatar.length() > 0)
                        ch.Avatar = Base64Coder.decode(avatar);
                    crsr.close();

                    // Collect number of participants
                    crsr = mDB.rawQuery("SELECT COUNT (*) FROM chat_group_members WHERE chain_id = ? AND access > 0;",
                            new String[]{String.valueOf(nID)});

                    if(crsr.moveToFirst())
                        ch.MemberCount = crsr.getInt(0);
                    // Counts only members with positive access and then adds one for the local
                    // user. Three active rows give a MemberCount of 4.
                    crsr.close();

                    // Add myself
                    ch.MemberCount++;

                }
                else
                {
                    if(crsr != null)
                        crsr.close();

                    Log.e("MESSAGING_DB", "GetChain > exntended attributes not found");
                    // A group chain without its chat_groups row is reported as not found.
                    ch = null;
                }

            }
            catch(Exception e)
            {
                // An exception after the chains row is read returns the chain filled only up to
                // that point.
                Log.e("MESSAGING_DB", "failed to get chain", e);
            }

            return ch;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<GroupMember> GetGroupMembers(int nChainID, boolean bIncludeCandidates)
    {
        synchronized (DB.this)
        {
            ArrayList<GroupMember> res = null;

            // retrieve extended chain attributes
            try
            {
                Cursor crsr = mDB.rawQuery("SELECT owner, genesis FROM chat_groups WHERE chain_id = ?",
                        new String[]{String.valueOf(nChainID)});

                if (crsr != null && crsr.moveToFirst())
                {
                    res = new ArrayList<GroupMember>();
                    // The owner is always placed first, with id 0 and level 0, whether or not a
                    // member row exists for them.
                    res.add(new GroupMember(0, crsr.getString(crsr.getColumnIndex("owner")), 0)); // owner is always 0, always first

                    byte[] GenesisBlock = crsr.getBlob(crsr.getColumnIndex("genesis"));

                    crsr.close();

                    GensisBlockExtDescr GENBDescr = ParseStoredGenesisBlock(GenesisBlock);

                    // Sorting by stored access descending lists stored 2 rows first, then 1, then
                    // 0, then candidates.
                    crsr = mDB.rawQuery("SELECT id, number, access FROM chat_group_members WHERE chain_id = ? ORDER BY access DESC",
                        new String[]{String.valueOf(nChainID)});

                    if ( crsr != null && crsr.moveToFirst())
                    {
                        do
                        {
                            String sNumber = crsr.getString(crsr.getColumnIndex("number"));
                            int nCurAccess = crsr.getInt(crsr.getColumnIndex("access"));
                            int nAccessLevel;

                            // Maps stored access to the caller's level. Positive and listed as
                            // operator in the genesis block gives 1, negative gives 4, stored 1
                            // gives 3, stored 2 gives 2, and anything else (stored 0, or above 2
                            // without operator rights) gives -1. For example, a row with access 2
                            // whose number is in the operator list is reported as 1, not 2.
                            if( nCurAccess > 0 && GENBDescr.isOperator(sNumber))
                                nAccessLevel = 1;
                            else if(nCurAccess < 0)
                                nAccessLevel = 4;
                            else if(nCurAccess == 1)
                                nAccessLevel = 3;
                            else if(nCurAccess == 2)
                                nAccessLevel = 2;
                            else
                                nAccessLevel = -1;

                            GroupMember g = new GroupMember(crsr.getInt(crsr.getColumnIndex("id")), sNumber, nAccessLevel);
                            // Rows whose level comes out as -1 are skipped unless
                            // bIncludeCandidates is set.
                            if(g.Access >= 0 || bIncludeCandidates)
                                res.add(g);
                        }
                        while(crsr.moveToNext());
                    }
                    crsr.close();

                } // if chain located
                else
                {
                    if(crsr != null)
                        crsr.close();

                    Log.e("MESSAGING_DB", "GetGroupMembers > extended attributes not found");
                }
            }
            catch(Exception e)
            {
                Log.e("MESSAGING_DB", "Failed to get groups", e);
            }

            // Null means the group row is missing or the query failed. A failure partway through
            // the loop returns the members collected so far.
            return res;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized boolean SetGroupMemberAccess(int nChainID, String sNumber, int nNewAccess)
    {
        // mMyServerUUID must be set and valid, and the group must pass EnsureGroupSignatureV2,
        // before any access change.
        if(!CT.isValidNumber(mMyServerUUID))
        {
            Log.e("MESSAGING_DB", "SetGroupMemberAccess > my server id is not defined");
            return false;
        }

        // Accepted levels are 0 (remove), 1 (operator), 2 and 3. Anything else is rejected before
        // the database is touched.
        if( nNewAccess < 0 || nNewAccess > 3)
        {
            Log.e("MESSAGING_DB", "SetGroupMemberAccess > invalid access value");
            return false;
        }

        if( !EnsureGroupSignatureV2(nChainID))
            return false;

        try
        {
            Cursor crsr = mDB.rawQuery("SELECT owner, my_access, genesis FROM chat_groups WHERE chain_id = ?",
                    new String[]{String.valueOf(nChainID)});

            if (crsr != null && crsr.moveToFirst())
            {
                int nMyAccess = crsr.getInt(crsr.getColumnIndex("my_access"));

                byte[] GenesisBlock = crsr.getBlob(crsr.getColumnIndex("genesis"));

                crsr.close();

                // parse genesis block
                GensisBlockExtDescr GENBDescr = null;

                // make sure that I have right over current member
                if( sNumber == null || sNumber.equals(mMyServerUUID) == true)
                {
                    if(nNewAccess == 0)
                    {
                        // A non-owner removing themselves is retargeted to their own number and
                        // goes through the normal state block update below. The owner leaving
                        // instead dissolves the group.
                        if(nMyAccess != 0)
                            sNumber = mMyServerUUID; // remove myself from group
                        else
                        {
                            // in the case when owner is leaving group - remove all candidates and withdraw all members

                            // delete all candidates
                            mDB.delete("chat_group_members", "chain_id = ? AND state_block is NULL",
                                        new String[]{String.valueOf(nChainID)});

                            // withdraw remaining members one by one
                            while(true)
                            {
                                Cursor crsrActive = mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND (access = 1 OR access = 2)",
                                        new String[]{String.valueOf(nChainID)});

                                // A null cursor ends the owner's exit as success without
                                // withdrawing any remaining members.
                                if(crsrActive == null)
                                    return true;

                                if(!crsrActive.moveToFirst())
                                {
                                    crsrActive.close();
                                    break;
                                }

                                int nActiveID = crsrActive.getInt(crsrActive.getColumnIndex("ID"));
                                byte[] ActiveStateBlock = crsrActive.getBlob(crsrActive.getColumnIndex("state_block"));
                                crsrActive.close();

                                StateBlockExtDescr ActiveStateDescr = ParseStoredStateBlock(ActiveStateBlock);
                                // Members withdrawn in earlier passes stay withdrawn and shared.
                                // Only the rest of the loop is abandoned.
                                if(ActiveStateDescr == null)
                                {
                                    Log.e("MESSAGING_DB", "Invalid stored member state; preserving member record");
                                    return false;
                                }

                                ActiveStateDescr.State = 0;

                                int nCurTime = (int) (System.currentTimeMillis() / 1000);
                                // The new timestamp is always later than the old one. With an old
                                // stamp of 1000, a clock at 1005 gives 1005, and a clock at 1000
                                // or earlier gives 1001.
                                if(nCurTime > ActiveStateDescr.BlockDescr.nTimeStamp)
                                    ActiveStateDescr.BlockDescr.nTimeStamp = nCurTime;
                                else
                                    ActiveStateDescr.BlockDescr.nTimeStamp++; // in case when user sign multiple blocks at nearest time

                                byte[] WithdrawnStateBlock = BuildStateBlockFromDescr(ActiveStateDescr);
                                byte[] withdrawnHash = groupBlockHash(WithdrawnStateBlock);

                                ContentValues cvActive = new ContentValues();
                                cvActive.put("access", -1);
                                cvActive.put("state_block", WithdrawnStateBlock);
                                cvActive.put("stblk_hash", withdrawnHash);

                                mDB.update("chat_group_members", cvActive, "id = ?", new String[]{String.valueOf(nActiveID)});

                                // update full hash
                                recalculateFullHash(nChainID, groupBlockHash(GenesisBlock));

                                shareStateBlock(nChainID, WithdrawnStateBlock, nActiveID);
                            }

                            Log.i("MESSAGING_DB", "No more member found to delete !!!");
                            return true;
                        }
                    }
                    else
                    {
                        Log.e("MESSAGING_DB", "The only action to myself is delete");
                        return false;
                    }
                }
                else
                {
                    // Granting operator changes only the genesis block and returns here. The
                    // member's state block and access are left as they are.
                    if (nNewAccess == 1) // set operator
                    {
                        if (nMyAccess != 0)
                        {
                            Log.e("MESSAGING_DB", "only owner may make operators");
                            return false;
                        }

                        return makeMemberOperator(nChainID, sNumber, GenesisBlock);
                    }

                    GENBDescr = ParseStoredGenesisBlock(GenesisBlock);
                    if( GENBDescr == null)
                    {
                        Log.e("MESSAGING_DB", "Failed to parse genesis block");
                        return false;
                    }

                    // When the owner sets any level other than 1 (0, 2 or 3), the member's
                    // operator entry is first removed from the genesis block, so demoting an
                    // operator to 2 or 3 also ends operator rights.
                    if( nMyAccess == 0 )
                        withdrawOperatorFromGenesis(nChainID, sNumber, GENBDescr);
                    else if(nMyAccess != 1)
                    {
                        Log.e("MESSAGING_DB", "only owner or operator may change member state");
                        return false;
                    }
                }
                // Retrieve old state block
                Cursor crsrMember = mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                        new String[]{String.valueOf(nChainID), sNumber});

                int nMemberID = 0;
                byte[] OldStateBlock = null;
                // If no member row is found, OldStateBlock stays null and the member is treated as
                // a candidate below.
                if( crsrMember != null && crsrMember.moveToFirst())
                {
                    nMemberID = crsrMember.getInt(crsrMember.getColumnIndex("id"));
                    OldStateBlock = crsrMember.getBlob(crsrMember.getColumnIndex("state_block"));
                    crsrMember.close();
                }

                if( OldStateBlock == null)
                {
                    if(nNewAccess == 0)
                    {
                        // Delete all candidate's failed messages
                        mDB.delete("failed_group_msg","number = ? AND msg_id IN (SELECT id FROM messages WHERE chain_id = ?)",
                                new String[]{sNumber, String.valueOf(nChainID)});

                        mDB.delete("chat_group_members", "chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(nChainID), sNumber});

                        Log.i("MESSAGING_DB", "Candidate has been deleted");
                    }
                    else
                        Log.w("MESSAGING_DB", "Only delete is allowed on candidate");

                    // Returns true for a candidate even when the level was not 0 and nothing was
                    // changed.
                    return true; // Candidate is not approved yet
                }


                Log.i("MESSAGING_DB", "old state block size: " + OldStateBlock.length);

                StateBlockExtDescr OldStateDescr = ParseStoredStateBlock(OldStateBlock);

                // Refuses to overwrite a member whose stored state block cannot be parsed, so the
                // existing record is kept.
                if( OldStateDescr == null || nMemberID <= 0)
                {
                    Log.e("MESSAGING_DB", "Invalid stored member state; preserving member record");
                    return false;
                }

                // Inverse of the level mapping in GetGroupMembers: level 3 is stored as 1, level 2
                // as 2, and level 0 as 0, so a value set here reads back as the same level.
                OldStateDescr.State = 0;
                if( nNewAccess == 3)
                    OldStateDescr.State = 1;
                else if( nNewAccess == 2)
                    OldStateDescr.State = 2;

                // fix time stamp
                int nNowTime = (int) (System.currentTimeMillis() / 1000);
                if(nNowTime > OldStateDescr.BlockDescr.nTimeStamp)
                    OldStateDescr.BlockDescr.nTimeStamp = nNowTime;
                else
                    OldStateDescr.BlockDescr.nTimeStamp++; // in case when user sign multiple blocks at nearest time

                byte[] NewStateBlock = BuildStateBlockFromDescr(OldStateDescr);
                byte[] stBlockHash = groupBlockHash(NewStateBlock);

                ContentValues cv = new ContentValues();
                cv.put("access", OldStateDescr.State);
                cv.put("state_block", NewStateBlock);
                cv.put("stblk_hash", stBlockHash);

                mDB.update("chat_group_members", cv, "chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(nChainID), sNumber});

                // add notification to chat
                if(sNumber.equals(mMyServerUUID) && nNewAccess == 0)
                {
                    // Only a self-removal marks my own access in the group as -1 and posts the
                    // "you left" notice into the chat.
                    mDB.execSQL("UPDATE chat_groups SET my_access = -1 WHERE chain_id = ?",
                            new String[]{String.valueOf(nChainID)});

                    internalInjectMessage(nChainID, 0, 0, 0, mCtx.getString(R.string.msgYouLeft).getBytes(), 0, 0, false);
                }

                // update full hash
                recalculateFullHash(nChainID, groupBlockHash(GenesisBlock));

                // Send new state block to the my servers and members
                shareStateBlock(nChainID, NewStateBlock, OldStateDescr.State > 0 ?0:nMemberID);

                return true;
            } // if chain located
            else
            {
                if (crsr != null)
                    crsr.close();

                Log.e("MESSAGING_DB", "SetGroupMemberAccess > extended attributes not found");
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e("MESSAGING_DB", "Failed to set member access", e);
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean makeMemberOperator(int nChainID, String sNumber, byte[] OldGenesisBlock)
    {
        GensisBlockExtDescr GENBDescr = ParseStoredGenesisBlock(OldGenesisBlock);
        if( GENBDescr == null)
        {
            Log.e("MESSAGING_DB", "Failed to parse genesis block");
            return false;
        }

        // Already being an operator counts as success, and no block is rebuilt or shared.
        if( GENBDescr.isOperator(sNumber))
        {
            Log.i("MESSAGING_DB", sNumber + " is already operator");
            return true;
        }

        GENBDescr.setOperator(sNumber);

        // fix time stamp
        int nNowTime = (int) (System.currentTimeMillis() / 1000);
        if(nNowTime > GENBDescr.BlockDescr.nTimeStamp)
            GENBDescr.BlockDescr.nTimeStamp = nNowTime;
        else
            GENBDescr.BlockDescr.nTimeStamp ++; // in case when user sign multiple blocks at nearest time

        // The genesis row and its hash are stored before the full hash is recalculated and the
        // block is shared, so both steps see the new operator list.
        byte[] NewGenesisBlock = BuildGenesisBlockFromDescr(GENBDescr);

        ContentValues cv = new ContentValues();
        cv.put("genesis", NewGenesisBlock);
        cv.put("genesis_hash", groupBlockHash(NewGenesisBlock));
        mDB.update("chat_groups", cv, "chain_id = ?",  new String[]{String.valueOf(nChainID)});

        // update full hash
        recalculateFullHash(nChainID, groupBlockHash(NewGenesisBlock));

        // Send new genesis block to the my servers and members
        shareGenesisBlock(nChainID, NewGenesisBlock);

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean withdrawOperatorFromGenesis(int nChainID, String sNumber, GensisBlockExtDescr GENBDescr )
    {
        // If the number has no operator entry, this succeeds without rebuilding or sharing the
        // genesis block.
        if( !GENBDescr.isOperator(sNumber))
        {
            Log.i("MESSAGING_DB", sNumber + " is already not operator");
            return true;
        }

        GENBDescr.removeOperator(sNumber);

        // fix time stamp
        int nNowTime = (int) (System.currentTimeMillis() / 1000);
        if(nNowTime > GENBDescr.BlockDescr.nTimeStamp)
            GENBDescr.BlockDescr.nTimeStamp = nNowTime;
        else
            GENBDescr.BlockDescr.nTimeStamp ++; // in case when user sign multiple blocks at nearest time

        byte[] NewGenesisBlock = BuildGenesisBlockFromDescr(GENBDescr);

        ContentValues cv = new ContentValues();
        cv.put("genesis", NewGenesisBlock);
        cv.put("genesis_hash", groupBlockHash(NewGenesisBlock));
        mDB.update("chat_groups", cv, "chain_id = ?",  new String[]{String.valueOf(nChainID)});

        // update full hash
        recalculateFullHash(nChainID, groupBlockHash(NewGenesisBlock));

        // Send new genesis block to the my servers and members
        shareGenesisBlock(nChainID, NewGenesisBlock);

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public long AddGroupMember(int nChainID, String sNumber)
    {
        synchronized (DB.this)
        {
            long nResult = -1;
            // check of member already exists
            Cursor crsr = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                     new String[]{String.valueOf(nChainID), sNumber});

            if( crsr != null && crsr.moveToFirst())
            {
                nResult = crsr.getLong(crsr.getColumnIndex("id"));
                int v = crsr.getInt(crsr.getColumnIndex("access"));
                crsr.close();

                if( v > 0)
                {
                    Log.e("MESSAGING_DB", "member already in group");
                    // A negative id tells the caller the number is already an active member. A
                    // positive id means it was added or reset as a candidate.
                    return -nResult;
                }

                // An existing row with access 0 or below is reset to candidate (-1) and keeps its
                // id and any state block.
                ContentValues cv = new ContentValues();
                cv.put("access", -1); // mark us candidate

                mDB.update("chat_group_members", cv, "id = ?", new String[] {String.valueOf(nResult)});
                return nResult;
            }

            if(crsr != null)
                crsr.close();

            ContentValues cv = new ContentValues();
            cv.put("chain_id", nChainID);
            cv.put("number", sNumber);
            cv.put("access", -1); // mark us candidate

            // Returns the new row id, or -1 if the insert fails.
            nResult = mDB.insert("chat_group_members", null, cv);

            Log.e("MESSAGING_DB", "added new member");

            return nResult;
        }
    }

}
