package com.taltaren.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB {
    /**
     * Prefixes every signature this class produces. formGenesisBlock treats a stored block with
     * signatureVersion 2 as already in the current format.
     */
    private final static byte[] GROUP_SIGNATURE_V2 = new byte[]{'B','Q','G','S', 0x02,0,0,0};

    private SQLiteDatabase   mDB = null;
    public String            mMyServerUUID = null;


    /**
     * vOperators stays null until the first operator is added.
     */
    private static class GensisBlockExtDescr
    {
        GrpBlockDescr      BlockDescr;
        String             sGroupName;
        String             sDescription;
        byte[]             GroupImage;
        ArrayList<String>  vOperators;

        GensisBlockExtDescr(GrpBlockDescr blockDescr)
        {
            BlockDescr   = blockDescr;
            sGroupName   = null;
            sDescription = null;
            GroupImage   = null;
            vOperators   = null;
        }

        boolean isOperator(String operator)
        {
            if (vOperators == null)
                return false;
            return vOperators.indexOf(operator) >= 0;
        }

        /**
         * Does not check for duplicates, so one operator may be listed twice.
         */
        void setOperator(String operator)
        {
            if (vOperators == null)
                vOperators = new ArrayList<>();
            vOperators.add(operator);
        }

        /**
         * ArrayList.remove(Object) drops only the first matching entry.
         */
        void removeOperator(String operator)
        {
            if (vOperators != null)
                vOperators.remove(operator);
        }
    }

    private static class GrpBlockDescr
    {
        int     ContentOfs;
        int     ContentSize;
        int     nBlockType;
        int     nBodyOfs;
        int     nTimeStamp;
        String  sCreator;
        String  sGroup;
        int     signatureVersion;
        byte[]  BlockData;
        /**
         * nBlockOfs and nBlockSize locate the block inside BlockData. A freshly built block starts
         * at 0 and spans the whole array.
         */
        int     nBlockOfs;
        int     nBlockSize;

        GrpBlockDescr(byte[] blockData)
        {
            BlockData  = blockData;
            nBlockOfs  = 0;
            nBlockSize = 0;
        }
    }

    private static class StateBlockExtDescr
    {
        GrpBlockDescr  BlockDescr;
        int            State;
        byte[]         Agreement;
        GrpBlockDescr  AgreementDescr;

        StateBlockExtDescr(GrpBlockDescr blockDescr)
        {
            BlockDescr     = blockDescr;
            // -1 means no state has been set yet.
            State          = -1;
            Agreement      = null;
            AgreementDescr = null;
        }
    }

    //----------------------------------------------------------------------
    //
    private void addAvatar(ContentValues cv, byte[] imageData)
    {
        // With no image the "avatar" column is left out of cv, so an update keeps the stored
        // avatar.
        if (imageData == null || imageData.length <= 0)
            return;

        Bitmap source  = BitmapFactory.decodeByteArray(imageData,0,imageData.length);

        int     size = source.getWidth() < source.getHeight() ?
                       source.getWidth() : source.getHeight();

        // Example: a 1920x1080 picture gives a 607x607 square (1080*9/16) starting at x 656, y
        // 236. It is then scaled to 128x128 and stored as Base64 PNG.
        int    nFFilmSizes = size * 9 / 16; // centered square of 9/16 of the shorter side

        Log.i("MESSAGING_DB", "Original picture jpeg size: " + imageData.length);
        Log.i("MESSAGING_DB", "Original picture size: " +
                            source.getWidth() + "x" + source.getHeight() +
                            ", center cutted size for avatar: " +
                                nFFilmSizes + "x" + nFFilmSizes);

        Bitmap cutted_source = Bitmap.createBitmap(source,
                (source.getWidth()-nFFilmSizes)/2,
                (source.getHeight() - nFFilmSizes)/2,
                nFFilmSizes,
                nFFilmSizes);

        Bitmap avatar = Bitmap.createScaledBitmap(cutted_source,
                128,
                128,
                true);

        Log.i("MESSAGING_DB", "Avatar new size: " + avatar.getWidth() + "x" + avatar.getWidth());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG,100, bos);
        imageData = bos.toByteArray();

        Log.i("MESSAGING_DB", "Avatar jpeg size: " + imageData.length);

        cv.put("avatar", new String(Base64Coder.encode(imageData)));
    }

    /**
     * Returns null for a block shorter than 76 bytes, a negative offset, or a range running past
     * the end of data. Writing the bound as offset > data.length - length avoids the int overflow
     * offset + length could hit.
     */
    private static byte [] groupSignatureDigest(final byte[] data, int offset, int length)
    {
        if (data == null || length < 76 ||
            offset < 0 || offset > data.length - length)
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest covers a fixed ASCII label, one zero byte, then the block bytes. A
            // signature over this digest therefore cannot be reused for data hashed without the
            // same prefix.
            digest.update("taltaren/group-block/v2".getBytes(StandardCharsets.US_ASCII));
            digest.update((byte)0);
            digest.update(data, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    private static boolean canonicalGroupIdentity(final String identity)
    {
        if (!CT.isValidNumber(identity))
            return false;
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
        // the character at position 42 must carry a value with the two low bits clear
        int value = alphabet.indexOf(identity.charAt(42));
        return (value & 0x03) == 0;
    }

    /**
     * Output layout: the 8-byte GROUP_SIGNATURE_V2 marker plus signature, written through
     * CT.setBytes, then the first srcDataSize bytes of srcData. With a 64-byte signature the body
     * is 72 + 4 + srcDataSize bytes. Returns null if hashing or signing fails.
     */
    private byte[] buildAndSignCmd(byte[] srcData, int srcDataSize)
    {
        byte []body = null;
        {
            byte[] digest = groupSignatureDigest(srcData, 0, srcDataSize);
            if (digest == null)
                return null;

            byte[] signature = SignDataByMyAuthKey(digest, 0, digest.length);
            if (signature == null)
                return null;

            byte[] signatureBlock = new byte[GROUP_SIGNATURE_V2.length + signature.length];
            System.arraycopy(GROUP_SIGNATURE_V2, 0, signatureBlock, 0, GROUP_SIGNATURE_V2.length);
            System.arraycopy(signature, 0, signatureBlock, GROUP_SIGNATURE_V2.length, signature.length);

            body = new byte[signatureBlock.length+4+srcDataSize];
            int nOffs = CT.setBytes(body,0, signatureBlock);
            System.arraycopy(srcData,0, body, nOffs, srcDataSize);
        }
        return body;
    }

    /**
     * Returns null on failure, an empty array when an existing block already matches, or a newly
     * signed block. additionalData, when given, is the stored genesis block being replaced.
     */
    private byte[] formGenesisBlock(String sGroup, String sGroupName, String sDescription,
                                    byte [] groupImage, byte [] additionalData)
    {

        if (!CT.isValidNumber(mMyServerUUID)) {
            Log.e("MESSAGING_DB", "formGenesisBlock > my server id is not defined");
            return null;
        }
        final int nTimeStamp = (int)(System.currentTimeMillis()/1000);


        GensisBlockExtDescr genesis = null;

        if (additionalData != null) {

            genesis = ParseStoredGenesisBlock(additionalData);

            // Only the creator may re-form a genesis block. A stored timestamp of
            // Integer.MAX_VALUE is rejected so the increment below cannot overflow.
            if (genesis == null ||
                    !mMyServerUUID.equals(genesis.BlockDescr.sCreator) ||
                    genesis.BlockDescr.nTimeStamp == Integer.MAX_VALUE)
                return null;

            // An empty array, as opposed to null, tells the caller nothing changed and nothing
            // needs signing or sharing.
            if ((genesis.BlockDescr.signatureVersion == 2) &&
                    genesis.sGroupName.equals(sGroupName) &&
                    genesis.sDescription.equals(sDescription) &&
                    Arrays.equals(groupImage, genesis.GroupImage)) {
                Log.i("MESSAGING_DB", "Nothing changed");
                return new byte[0];
            }

            // The new timestamp must be strictly greater than the stored one, even if the clock is
            // behind. For example, stored 1000 with now 990 gives 1001.
            if (nTimeStamp > genesis.BlockDescr.nTimeStamp) {
                genesis.BlockDescr.nTimeStamp = nTimeStamp;
            } else {
                genesis.BlockDescr.nTimeStamp++;
            }

        } else {
            genesis = new GensisBlockExtDescr(new GrpBlockDescr(null));
            genesis.BlockDescr.sGroup     = sGroup;
            genesis.BlockDescr.nBlockType = 0; // genesis block
            genesis.BlockDescr.nTimeStamp = nTimeStamp;
        }

        genesis.sGroupName = sGroupName;
        genesis.sDescription = sDescription;
        genesis.GroupImage = groupImage;

        return BuildGenesisBlockFromDescr(genesis);
    }

    /**
     * Layout: 20 bytes of group id, int32 block type 0, int32 timestamp, then creator, name and
     * description through CT.setBytes. Then the image, or int32 0 when there is none. Then the
     * operator count and each operator. The fixed 256 KiB buffer must hold all of it, and only the
     * first nOffs bytes are signed.
     */
    private byte[] BuildGenesisBlockFromDescr(GensisBlockExtDescr genesis) {
        byte[] srcData = genesis.BlockDescr.sGroup.getBytes();

        final int gensisBlockSize = 256*1024;

        byte[] block = new byte[gensisBlockSize];

        System.arraycopy(srcData,0, block,0, 20);
        int nOffs = 20;
        CT.setInt32(block,nOffs,0); // genesis block
        nOffs += 4;
        CT.setInt32(block,nOffs,genesis.BlockDescr.nTimeStamp);
        nOffs += 4;

        nOffs = CT.setBytes(block, nOffs, mMyServerUUID.getBytes());
        nOffs = CT.setBytes(block, nOffs, genesis.sGroupName.getBytes());
        nOffs = CT.setBytes(block, nOffs, genesis.sDescription.getBytes());

        if (genesis.GroupImage != null) {
            nOffs = CT.setBytes(block, nOffs, genesis.GroupImage);
        } else {
            CT.setInt32(block,nOffs,0);
            nOffs += 4;
        }

        if (genesis.vOperators != null) {

            CT.setInt32(block,nOffs,genesis.vOperators.size());
            nOffs += 4;
            for(int i=0;i<genesis.vOperators.size();i++) {
                String s = genesis.vOperators.get(i);
                nOffs = CT.setBytes(block,nOffs,s.getBytes());
            }
        } else {
            CT.setInt32(block,nOffs,0);
            nOffs += 4;
        }

        genesis.BlockDescr.BlockData = buildAndSignCmd(block,nOffs);
        if (genesis.BlockDescr.BlockData == null)
            return null;

        genesis.BlockDescr.nBlockOfs  = 0;
        genesis.BlockDescr.nBlockSize = genesis.BlockDescr.BlockData.length;

        return genesis.BlockDescr.BlockData;
    }

    /**
     * Same header as the genesis block but with type 1, followed by the int32 state and the
     * agreement. Without an agreement no block is built.
     */
    private byte[] BuildStateBlockFromDescr(StateBlockExtDescr state) {


        if (state.Agreement == null)
            return null;

        byte[] srcData = state.BlockDescr.sGroup.getBytes();

        final int stateBlockSize = 256*1024;

        byte[] block = new byte[stateBlockSize];

        System.arraycopy(srcData,0, block,0, 20);

        int nOffs = 20;
        CT.setInt32(block,nOffs,1); // state block
        nOffs += 4;
        CT.setInt32(block,nOffs,state.BlockDescr.nTimeStamp);
        nOffs += 4;

        nOffs = CT.setBytes(block, nOffs, mMyServerUUID.getBytes());

        CT.setInt32(block, nOffs, state.State);
        nOffs += 4;

        nOffs = CT.setBytes(block, nOffs, state.Agreement);

        return buildAndSignCmd(block,nOffs);
    }

    /**
     * Sends only when the group has at least one member with access > 0. The lowest such member id
     * is passed on.
     */
    private void shareGenesisBlock(int chainId, byte [] genesis)
    {
        Cursor cur = mDB.rawQuery(
                "SELECT id FROM chat_group_members WHERE chain_id = ? AND access > 0 ORDER BY id ASC",
                new String[] { String.valueOf(chainId) });

        int nMinMemberIdForSend = 0;
        if (cur != null) {
            if (cur.moveToFirst()) {
                nMinMemberIdForSend = cur.getInt(cur.getColumnIndex("id"));
            }
            cur.close();
        }

        if (nMinMemberIdForSend > 0) {
            Log.i("MESSAGING_DB", "Send genesis to all members");

            // Twelve bytes beyond the block: two int32 fields at offsets 0 and 4. The block is
            // written from offset 8 with the same 4 extra bytes buildAndSignCmd reserves for
            // CT.setBytes.
            byte[] msg = new byte[genesis.length + 12];
            CT.setInt32(msg, 0, 2);
            CT.setInt32(msg, 4, 1);
            CT.setBytes(msg, 8, genesis);

            internalInjectMessage(chainId, nMinMemberIdForSend,
                    8, 255,
                    msg, 0, 0, false);
        }
    }

    private void shareStateBlock(int chainId, byte [] stateBlock, int nMinMemberIdForSend)
    {
        Log.i("MESSAGING_DB", "Send state to all members");
        byte[] msg = new byte[stateBlock.length + 12];
        CT.setInt32(msg, 0, 2);
        CT.setInt32(msg, 4, 1);
        CT.setBytes(msg, 8, stateBlock);

        internalInjectMessage(chainId, 0,
                8, 255,
                msg, 0, 0, false);

        if (nMinMemberIdForSend > 0) {
            internalInjectMessage(chainId, nMinMemberIdForSend,
                    9, 255,
                    msg, 0, 0, false);
        }
    }

    public synchronized int CreateGroupChain(String sGroupName, String sDescription,
                                             byte [] groupImage)
    {
        if (sGroupName == null || sGroupName.length() <= 0) {
            Log.e("MESSAGING_DB", "CreateGroupChain > name cannot be empty");
            return -1;
        }

        String sDescr = (sDescription == null) ? "" : sDescription;

        String sGroupIdToCreate = "GRP:" +
                CT.getHexFromNumber(mMyServerUUID) +
                String.format("%08X",(int)(System.currentTimeMillis()/1000));

        // The block is formed and signed before the transaction opens, so a signing failure writes
        // nothing.
        byte []genesisBlock = formGenesisBlock( sGroupIdToCreate,sGroupName, sDescr, groupImage,
                                                null);

        if (genesisBlock == null) {
            Log.e("MESSAGING_DB", "Failed to form genesis block");
            return -1;
        }


        mDB.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("cuid",  sGroupIdToCreate);
            cv.put("name",  sGroupName);

            int chainId = (int) mDB.insert("chains", null, cv);

            if (chainId < 0)
                throw new Exception("Failed to insert chain");

            cv.clear();
            cv.put("chain_id",      chainId);
            cv.put("description",   sDescr);

            addAvatar(cv, groupImage);

            cv.put("owner",         mMyServerUUID);
            // my_access 0 marks the owner, the only one allowed to change name, description and
            // picture.
            cv.put("my_access",     0);
            cv.put("genesis",       genesisBlock);
            // A new chain holds only its genesis block, so the full hash starts equal to the
            // genesis hash.
            byte[] hash = groupBlockHash(genesisBlock);
            cv.put("genesis_hash", hash);
            cv.put("full_hash",   hash);

            if (mDB.insert("chat_groups", null, cv) < 0) {
                throw new Exception("Failed to insert chat_groups");
            }

            mDB.setTransactionSuccessful();
            return chainId;
        } catch ( Exception ex) {
            Log.e("MESSAGING_DB", "CreateGroupChain failed", ex);
        } finally {
            mDB.endTransaction();
        }
        return -1;
    }

    /**
     * Returns -1 on error, 0 when nothing changed, and 1 when the new genesis block was stored and
     * sent.
     */
    public synchronized int SetGroupChainParams(int chainId,
                                                String sNewGroupName, String sNewDescription,
                                                byte [] newGroupImage)
    {
        if (!CT.isValidNumber(mMyServerUUID)) {
            Log.e("MESSAGING_DB", "SetGroupChainParams > my server id is not defined");
            return -1;
        }

        if (sNewGroupName == null || sNewGroupName.length() <= 0) {
            Log.e("MESSAGING_DB", "SetGroupChainParams > name cannot be empty");
            return -1;
        }

        String sDescr = (sNewDescription == null) ? "" : sNewDescription;

        if (!EnsureGroupSignatureV2(chainId))
            return -1;

        Log.e("MESSAGING_DB", "SET PARAM: " + sNewGroupName + "  , " + sDescr);
        try {
            String cuid = null;
            {
                Cursor cur = mDB.rawQuery("SELECT id, cuid FROM chains WHERE id = ?",
                        new String[] { String.valueOf(chainId) });
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        cuid = cur.getString(cur.getColumnIndex("cuid"));
                    }
                    cur.close();
                }
            }
            if (cuid == null || !cuid.startsWith("GRP:")) {
                Log.e("MESSAGING_DB","Group not found");
                return -1;
            }

            int nMyAccess = -1;
            byte[] genesis = null;

            {
                Cursor cur = mDB.rawQuery("SELECT my_access, genesis, owner " +
                                "FROM chat_groups WHERE chain_id = ?",
                        new String[] {String.valueOf(chainId)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        nMyAccess = cur.getInt(cur.getColumnIndex("my_access"));
                        genesis = cur.getBlob(cur.getColumnIndex("genesis"));
                    }
                    cur.close();
                }
            }

            if (nMyAccess != 0) {
                Log.e("MESSAGING_DB","only owner may change name, description and picture. my access: " +
                        nMyAccess);
                return -1;
            }

            if (genesis == null) {
                Log.e("MESSAGING_DB","internal error, genesis cannot be null");
                return -1;
            }

            Log.e("MESSAGING_DB","make new genesis");

            byte[] new_genesis = formGenesisBlock(cuid, sNewGroupName, sDescr,
                    newGroupImage, genesis);

            if (new_genesis == null) {
                Log.e("MESSAGING_DB", "Failed to form genesis block");
                return -1;
            }

            if (new_genesis.length <= 0) {
                Log.e("MESSAGING_DB", "Nothing changed");
                return 0;
            }

            mDB.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("name",  sNewGroupName);
                mDB.update("chains", cv, "id = ?", new String[]{String.valueOf(chainId)});

                cv.clear();
                cv.put("description",   sDescr);

                addAvatar(cv, newGroupImage);

                cv.put("genesis",       new_genesis);
                cv.put("genesis_hash", groupBlockHash(new_genesis));

                mDB.update("chat_groups", cv, "chain_id = ?",
                        new String[]{String.valueOf(chainId)});

                // Runs inside the same transaction, so the full hash always matches the stored
                // genesis block.
                recalculateFullHash(chainId, groupBlockHash(new_genesis));

                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }

            // Sent only after the commit, so members never receive a block that was not stored
            // locally.
            shareGenesisBlock(chainId, new_genesis);

            return 1;

        } catch ( Exception ex) {
            Log.e("MESSAGING_DB", "SetGroupChainParams failed", ex);
        }
        return -1;
    }

    /*=============================================================================================
    Create a chat associated to specified or imported peer cuid
    -------------------------------------------------------------------------------------------*/
    public int CreatePeerChain(String cuid) {
        // An existing chain with this cuid is reused. Only a newly inserted one may trigger a
        // request.
        if (!CT.isValidNumber(cuid)) {
            return -1;
        }

        int chainId = -1;

        synchronized (this) {
            try {
                boolean injectGetStatus = false;

                {
                    Cursor cur = mDB.rawQuery("SELECT id FROM chains WHERE cuid = ?",
                            new String[] { cuid });
                    if (cur != null && cur.moveToFirst()) {
                        chainId = cur.getInt(cur.getColumnIndex("id"));
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("cuid", cuid);

                        // A failed insert returns -1, which is passed back as the chain id.
                        chainId = (int) mDB.insert("chains", null, cv);
                        injectGetStatus = true;
                    }
                    if (cur != null) cur.close();
                }

                if (injectGetStatus) {
                    int ts = getPubInfoTS(cuid);

                    // A status request is queued only when no public info timestamp is known for
                    // the peer.
                    if (ts == 0) {

                        byte[] tmp = new byte[0];
                        internalInjectMessage(chainId, 0,
                                8, 0,
                                tmp, 0, 0, false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return chainId;
    }

    public synchronized void DeleteChain(int chainId)
    {
        try {
            String cuid = null;

            {
                Cursor cur = mDB.rawQuery("SELECT id, cuid  FROM chains WHERE id = ?",
                        new String[]{String.valueOf(chainId)});
                if (cur == null) return;
                if (!cur.moveToFirst()) {
                    cur.close();
                    Log.i("MESSAGING_DB", "Chain to delete not found");
                    return;
                }

                cuid = cur.getString(cur.getColumnIndex("cuid"));
                cur.close();
            }
            // A cuid that is not a valid number marks a group chain, which has extra rules before
            // deletion.
            if (!CT.isValidNumber(cuid)) {

                int nMyAccess = -1;
                {
                    Cursor cur = mDB.rawQuery("SELECT my_access, owner " +
                                    "FROM chat_groups WHERE chain_id = ?",
                            new String[]{String.valueOf(chainId)});
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            nMyAccess = cur.getInt(cur.getColumnIndex("my_access"));
                        }
                    }
                    if (cur != null) cur.close();
                }

                // A member (access > 0) may not delete the group here. The owner (0) must first
                // remove all active members. With no chat_groups row (-1) the chain is deleted
                // directly.
                if (nMyAccess > 0) {
                    Log.e("MESSAGING_DB", "Failed to delete, need delete myself");
                    return;
                }

                if (nMyAccess == 0) {
                    // do not delete group while there is at least one member with active access

                    Cursor cur = mDB.rawQuery(
                            "SELECT COUNT (*) FROM chat_group_members "+
                                    "WHERE chain_id = ? AND access > 0;",
                            new String[]{String.valueOf(chainId)});
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            if (cur.getInt(0) > 0) {
                                cur.close();
                                Log.e("MESSAGING_DB","Failed to delete, need delete members");
                                return;
                            }
                        }
                    }
                    if (cur != null) cur.close();
                }
            }

            // Dependent rows go first: messages, members, group, then the chain itself.
            mDB.delete("messages", "chain_id = ?", new String[] {String.valueOf(chainId)});
            mDB.delete("chat_group_members", "chain_id = " + String.valueOf(chainId), null);
            mDB.delete("chat_groups", "chain_id = "+String.valueOf(chainId), null);
            mDB.delete("chains", "id = "+String.valueOf(chainId), null);

            Log.i("MESSAGING_DB", "Chain "+chainId+" was deleted");

        } catch (Exception ex) {
            Log.e("MESSAGING_DB","Exception in DeleteChain", ex);
        }
    }

    public void ClearChain(int chainId, int nClearIdNoMoreThan) {
        synchronized (this) {
            String sWhere = "chain_id = " + String.valueOf(chainId);
            // A bound of 0 or less clears every message of the chain.
            if (nClearIdNoMoreThan > 0)
                sWhere += " AND id <= "+String.valueOf(nClearIdNoMoreThan);

            mDB.delete("messages", sWhere, null);
        }
    }


}
