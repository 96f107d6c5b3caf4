package com.taltaren.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.taltaren.connector.Chain;
import com.taltaren.utils.CT;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB {
    private SQLiteDatabase mDB = null;
    public String mMyServerUUID = null;
    private boolean receivingMessage = false;

    private static class GensisBlockExtDescr {
        GrpBlockDescr BlockDescr;
        byte[] GroupImage;
        String sDescription;
        String sGroupName;
        ArrayList<String> vOperators;

        GensisBlockExtDescr(GrpBlockDescr descr) {
            this.BlockDescr = descr;
            this.sGroupName = null;
            this.sDescription = null;
            this.GroupImage = null;
            this.vOperators = null;
        }

        boolean isOperator(String str) {
            if (this.vOperators == null) {
                return false;
            }
            return this.vOperators.indexOf(str) >= 0;
        }

        /**
         * Duplicates are not checked. ArrayList.remove in removeOperator drops only the first
         * match.
         */
        void setOperator(String str) {
            if (this.vOperators == null) {
                this.vOperators = new ArrayList();
            }
            this.vOperators.add(str);
        }

        void removeOperator(String str) {
            if (this.vOperators != null) {
                this.vOperators.remove(str);
            }
        }
    }

    private static class GrpBlockDescr {
        byte[] BlockData;
        String sCreator;
        String sGroup;
        int signatureVersion;
        int nBlockOfs = 0;
        int nBlockSize = 0;
        int nBodyOfs;
        int nTimeStamp;
        int nBlockType;
        int ContentOfs;
        int ContentSize;

        GrpBlockDescr(byte[] bArr) {
            this.BlockData = bArr;
        }
    }

    private static class StateBlockExtDescr {
        GrpBlockDescr AgreementDescr;
        GrpBlockDescr BlockDescr;
        byte[] Agreement;
        int State;

        StateBlockExtDescr(GrpBlockDescr descr) {
            this.BlockDescr = descr;
            this.State = -1;
            this.Agreement = null;
            this.AgreementDescr = null;
        }
    }

    /**
     * Unchecked wrapper that lets a storage failure escape while a message is being received.
     */
    private static final class MessageStorageException extends RuntimeException {
        MessageStorageException(Exception cause) {
            super(cause);
        }
    }

    /**
     * A state block is accepted when its signer is the genesis creator, or when it is a
     * self-signed agreement with State 0. Otherwise the signer must be an active operator, or the
     * row stored for the agreement's creator must hold exactly these block bytes.
     */
    private boolean groupStatusReady(int chainId, GensisBlockExtDescr genN, StateBlockExtDescr stB) {
        String creator = stB.BlockDescr.sCreator;
        if (!creator.equals(genN.BlockDescr.sCreator) && (stB.State != 0 || !creator.equals(stB.AgreementDescr.sCreator))) {
            if (isActiveGroupOperator(chainId, genN, creator)) {
                return true;
            }
            Cursor rawQuery = this.mDB.rawQuery("SELECT state_block FROM chat_group_members WHERE chain_id=? AND number=?", new String[]{String.valueOf(chainId), stB.AgreementDescr.sCreator});
            try {
                if (!rawQuery.moveToFirst() || !Arrays.equals(rawQuery.getBlob(0), Arrays.copyOfRange(stB.BlockDescr.BlockData, stB.BlockDescr.nBlockOfs, stB.BlockDescr.nBlockOfs + stB.BlockDescr.nBlockSize))) {
                    rawQuery.close();
                    return false;
                }
                rawQuery.close();
                return true;
            } catch (Throwable t) {
                rawQuery.close();
                throw t;
            }
        }
        return true;
    }

    private boolean EnsureGroupSignatureV2(int chainId) {
        // Runs under the object lock and inside a savepoint when the caller already has a
        // transaction open, so a failed migration undoes only its own writes and leaves the outer
        // transaction usable.
        synchronized (this) {
            boolean inTransaction = this.mDB.inTransaction();
            if (inTransaction) {
                this.mDB.execSQL("SAVEPOINT taltaren_group_signature_v2");
            } else {
                this.mDB.beginTransaction();
            }
            boolean committed = false;
            try {
                String owner;
                int myAccess;
                byte[] gensisBlk;
                try (Cursor rawQuery = this.mDB.rawQuery("SELECT owner,my_access,genesis FROM chat_groups WHERE chain_id=?", new String[]{String.valueOf(chainId)})) {
                    if (!rawQuery.moveToFirst()) {
                        return false;
                    }
                    owner = rawQuery.getString(0);
                    myAccess = rawQuery.getInt(1);
                    gensisBlk = rawQuery.getBlob(2);
                }

                GensisBlockExtDescr descr = ParseStoredGenesisBlock(gensisBlk);
                if (descr == null || !owner.equals(descr.BlockDescr.sCreator)) {
                    return false;
                }

                boolean magicSignature = myAccess == 0 && owner.equals(this.mMyServerUUID);
                List<Integer> vIds = new ArrayList();
                List<byte[]> vOld = new ArrayList();
                List<byte[]> vBlocks = new ArrayList();
                if (descr.BlockDescr.signatureVersion != 2) {
                    // Only this server, as owner with my_access 0, may re-sign blocks. At
                    // Integer.MAX_VALUE the timestamp cannot be raised without overflowing, so
                    // migration stops instead.
                    if (!magicSignature || descr.BlockDescr.nTimeStamp == Integer.MAX_VALUE) {
                        return false;
                    }
                    // The re-signed block must be strictly newer than the old one: stored 1000
                    // with a clock of 900 gives 1001, and stored 1000 with a clock of 5000 gives
                    // 5000.
                    descr.BlockDescr.nTimeStamp = Math.max(descr.BlockDescr.nTimeStamp + 1, (int) (System.currentTimeMillis() / 1000));
                    byte[] block = BuildGenesisBlockFromDescr(descr);
                    if (block == null) {
                        return false;
                    }
                    // Id 0 marks the genesis row in chat_groups. Member rows use their own ids in
                    // chat_group_members.
                    vIds.add(0);
                    vOld.add(gensisBlk);
                    vBlocks.add(block);
                }

                try (Cursor rawQuery = this.mDB.rawQuery("SELECT id,number,state_block,access FROM chat_group_members WHERE chain_id=? AND state_block IS NOT NULL", new String[]{String.valueOf(chainId)})) {
                    while (rawQuery.moveToNext()) {
                        byte[] stBlk = rawQuery.getBlob(2);
                        StateBlockExtDescr st_block_descr = ParseStoredStateBlock(stBlk);
                        // Any member row that fails to parse, names another group, belongs to
                        // another number or disagrees with its stored access aborts the whole
                        // migration and rolls back.
                        if (st_block_descr == null || !st_block_descr.BlockDescr.sGroup.equals(descr.BlockDescr.sGroup) || !st_block_descr.AgreementDescr.sCreator.equals(rawQuery.getString(1)) || !storedGroupAccessMatches(st_block_descr.State, rawQuery.getInt(3))) {
                            return false;
                        }
                        // Version-2 blocks from the owner, an active operator, or a State 0
                        // self-agreement are kept as they are. Every other block needs re-signing.
                        boolean trustedAuthority = st_block_descr.BlockDescr.sCreator.equals(owner) || isActiveGroupOperator(chainId, descr, st_block_descr.BlockDescr.sCreator) || (st_block_descr.State == 0 && st_block_descr.BlockDescr.sCreator.equals(st_block_descr.AgreementDescr.sCreator));
                        if (st_block_descr.BlockDescr.signatureVersion == 2 && trustedAuthority) {
                            continue;
                        }
                        if (!magicSignature || st_block_descr.BlockDescr.nTimeStamp == Integer.MAX_VALUE) {
                            return false;
                        }
                        st_block_descr.BlockDescr.nTimeStamp = Math.max(st_block_descr.BlockDescr.nTimeStamp + 1, (int) (System.currentTimeMillis() / 1000));
                        byte[] block = BuildStateBlockFromDescr(st_block_descr);
                        if (block == null) {
                            return false;
                        }
                        vIds.add(rawQuery.getInt(0));
                        vOld.add(stBlk);
                        vBlocks.add(block);
                    }
                }

                if (!vIds.isEmpty()) {
                    // The replaced blocks are kept in the legacy and history tables.
                    this.mDB.execSQL("CREATE TABLE IF NOT EXISTS group_signature_legacy (chain_id INTEGER NOT NULL,member_id INTEGER NOT NULL,block BLOB NOT NULL,PRIMARY KEY(chain_id,member_id))");
                    this.mDB.execSQL("CREATE TABLE IF NOT EXISTS group_signature_history (chain_id INTEGER NOT NULL,member_id INTEGER NOT NULL,block_hash BLOB NOT NULL,block BLOB NOT NULL,PRIMARY KEY(chain_id,member_id,block_hash))");
                    for (int idx = 0; idx < vIds.size(); idx++) {
                        int memberId = vIds.get(idx);
                        // INSERT OR IGNORE keeps the first archived block per member in the legacy
                        // table. The history table is keyed by the SHA-256 of the block, so
                        // repeating the same block adds nothing.
                        this.mDB.execSQL("INSERT OR IGNORE INTO group_signature_legacy(chain_id,member_id,block) VALUES(?,?,?)", new Object[]{chainId, memberId, vOld.get(idx)});
                        this.mDB.execSQL("INSERT OR IGNORE INTO group_signature_history(chain_id,member_id,block_hash,block) VALUES(?,?,?,?)", new Object[]{chainId, memberId, MessageDigest.getInstance("SHA-256").digest(vOld.get(idx)), vOld.get(idx)});
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(memberId == 0 ? "genesis" : "state_block", vBlocks.get(idx));
                        contentValues.put(memberId == 0 ? "genesis_hash" : "stblk_hash", groupBlockHash(vBlocks.get(idx)));
                        // Each update must touch exactly one row. Otherwise the exception rolls
                        // back every block replaced so far.
                        if (this.mDB.update(memberId == 0 ? "chat_groups" : "chat_group_members", contentValues, memberId == 0 ? "chain_id=?" : "id=? AND chain_id=?", memberId == 0 ? new String[]{String.valueOf(chainId)} : new String[]{String.valueOf(memberId), String.valueOf(chainId)}) != 1) {
                            throw new IllegalStateException("Group signature migration lost a record");
                        } else if (memberId == 0) {
                            // The full hash below must be built from the new genesis, not the one
                            // read at the start.
                            gensisBlk = vBlocks.get(idx);
                        }
                    }
                    if (recalculateFullHash(chainId, groupBlockHash(gensisBlk)) == null) {
                        throw new IllegalStateException("Group signature migration could not update hash");
                    }
                }

                if (inTransaction) {
                    this.mDB.execSQL("RELEASE taltaren_group_signature_v2");
                } else {
                    this.mDB.setTransactionSuccessful();
                }
                committed = true;
                return true;
            } catch (Exception e) {
                // While a message is being received, the failure is rethrown unchecked so the
                // caller sees a storage error instead of a quiet false.
                if (receivingMessage) {
                    throw new MessageStorageException(e);
                }
                Log.e("MESSAGING_DB", "Group signatures not upgraded; records preserved", e);
                return false;
            } finally {
                // Early returns leave committed false. That path rolls back to the savepoint, or
                // ends the transaction without marking it successful, so nothing partial is
                // written.
                if (committed) {
                    if (!inTransaction) {
                        this.mDB.endTransaction();
                    }
                } else if (inTransaction) {
                    this.mDB.execSQL("ROLLBACK TO taltaren_group_signature_v2");
                    this.mDB.execSQL("RELEASE taltaren_group_signature_v2");
                } else {
                    this.mDB.endTransaction();
                }
            }
        }
    }

    /**
     * List layout: int32 type (3 if altListType, else 2), int32 block count, the genesis block,
     * then every non-null state block. The header is filled in last because the count is only
     * known after the loop.
     */
    private byte[] FormStateBlockList(int chainId, boolean altListType) {
        // The list is built only from migrated blocks, so a failed migration yields no list.
        if (!EnsureGroupSignatureV2(chainId)) {
            return null;
        }
        try {
            Cursor rawQuery = this.mDB.rawQuery("SELECT genesis FROM chat_groups WHERE chain_id = ?", new String[]{String.valueOf(chainId)});
            byte[] blob = null;
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    blob = rawQuery.getBlob(rawQuery.getColumnIndex("genesis"));
                }
                rawQuery.close();
            }
            if (blob == null) {
                Log.e("MESSAGING_DB", "Failed to get genesis block");
                return null;
            }

            // The first 8 bytes hold the list type and the block count.
            byte[] buffer = new byte[262144];
            int offset = CT.setBytes(buffer, 8, blob);
            rawQuery = this.mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ?", new String[]{String.valueOf(chainId)});
            // Starts at 1 to count the genesis block already copied.
            int blockCount = 1;
            if (rawQuery != null && rawQuery.moveToFirst()) {
                do {
                    byte[] blob_blk = rawQuery.getBlob(rawQuery.getColumnIndex("state_block"));
                    if (blob_blk != null) {
                        offset = CT.setBytes(buffer, offset, blob_blk);
                        blockCount++;
                    }
                } while (rawQuery.moveToNext());
            }
            if (rawQuery != null) {
                rawQuery.close();
            }
            Log.w("MESSAGING_DB", "Formed list with " + blockCount + " blocks and size of " + offset);
            CT.setInt32(buffer, 0, altListType ? 3 : 2);
            CT.setInt32(buffer, 4, blockCount);
            return Arrays.copyOfRange(buffer, 0, offset);
        } catch (Exception e) {
            propagateReceiveStorageFailure(e);
            Log.e("MESSAGING_DB", "Failed to from state block list", e);
            return null;
        }
    }

    private boolean mergeGenesisBlock(Chain grpSecDescr, GrpBlockDescr grpBlockDescr, byte[] data, GensisBlockExtDescr genN) {
        GensisBlockExtDescr new_genN = ParseGenesisBlock(data, grpBlockDescr);
        Cursor rawQuery;
        if (new_genN == null) {
            Log.e("MESSAGING_DB", "Failed to parse genesis block");
            return false;
        }
        // For a chain that already exists, a genesis from a different creator is refused, so
        // ownership cannot change.
        if (grpSecDescr.ID > 0 && (genN == null || genN.BlockDescr == null || !new_genN.BlockDescr.sCreator.equals(genN.BlockDescr.sCreator))) {
            Log.e("MESSAGING_DB", "A new genesis cannot replace the existing group owner");
            return false;
        }
        // A stored genesis is replaced only by a strictly newer timestamp. An equal or older one
        // is ignored and still reported as success.
        if (genN == null || genN.BlockDescr == null || grpSecDescr.ID <= 0 || genN.BlockDescr.nTimeStamp < new_genN.BlockDescr.nTimeStamp) {
            genN.BlockDescr = new_genN.BlockDescr;
            genN.sGroupName = new_genN.sGroupName;
            genN.sDescription = new_genN.sDescription;
            genN.GroupImage = new_genN.GroupImage;
            genN.vOperators = new_genN.vOperators;
            ContentValues values = new ContentValues();
            if (grpSecDescr.ID > 0) {
                if (!new_genN.sGroupName.equals(grpSecDescr.Name)) {
                    values.put("name", new_genN.sGroupName);
                    this.mDB.update("chains", values, "id=?", new String[]{String.valueOf(grpSecDescr.ID)});
                    grpSecDescr.Name = new_genN.sGroupName;
                }
                rawQuery = this.mDB.rawQuery("SELECT access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(grpSecDescr.ID), this.mMyServerUUID});
                int access = 0;
                if (rawQuery != null) {
                    if (rawQuery.moveToFirst()) {
                        access = rawQuery.getInt(rawQuery.getColumnIndex("access"));
                    }
                    rawQuery.close();
                }
                // A non-zero stored access combined with operator status gives 1. Otherwise
                // negative gives 4, 1 gives 3, 2 gives 2, and anything else, including 0 or no
                // row, gives -1.
                access = (access != 0 && genN.isOperator(this.mMyServerUUID)) ? 1 : access < 0 ? 4 : access == 1 ? 3 : access == 2 ? 2 : -1;
                values.clear();
                if (!new_genN.sDescription.equals(grpSecDescr.Description)) {
                    values.put("description", new_genN.sDescription);
                    grpSecDescr.Description = new_genN.sDescription;
                }
                addAvatar(values, new_genN.GroupImage);
                values.put("my_access", access);
                values.put("owner", grpBlockDescr.sCreator);
                values.put("genesis", Arrays.copyOfRange(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockOfs + grpBlockDescr.nBlockSize));
                values.put("genesis_hash", groupBlockHash(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockSize));
                this.mDB.update("chat_groups", values, "chain_id=?", new String[]{String.valueOf(grpSecDescr.ID)});
            } else {
                values.put("cuid", genN.BlockDescr.sGroup);
                values.put("name", genN.sGroupName);
                // The new chains row supplies the id that keys the chat_groups row.
                grpSecDescr.ID = (int) this.mDB.insertOrThrow("chains", null, values);
                grpSecDescr.Name = genN.sGroupName;
                values.clear();
                values.put("chain_id", grpSecDescr.ID);
                values.put("description", genN.sDescription);
                grpSecDescr.Description = genN.sDescription;
                addAvatar(values, genN.GroupImage);
                // The avatar is read back from values, so it matches whatever addAvatar stored.
                grpSecDescr.Avatar = values.getAsByteArray("avatar");
                values.put("my_access", -1);
                values.put("owner", genN.BlockDescr.sCreator);
                values.put("genesis", Arrays.copyOfRange(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockOfs + grpBlockDescr.nBlockSize));
                byte[] gHash = groupBlockHash(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockSize);
                values.put("genesis_hash", gHash);
                // A new group has no state blocks yet, so its full hash starts equal to the
                // genesis hash.
                values.put("full_hash", gHash);
                this.mDB.insertOrThrow("chat_groups", null, values);
            }
            return true;
        }
        Log.i("MESSAGING_DB", "Newer or the same genesis block present");
        return true;
    }

}
