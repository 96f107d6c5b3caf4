package com.taltaren.messaging;

import android.database.Cursor;
import android.util.Log;
import com.taltaren.utils.CT;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DB
{
    private static final byte[] GROUP_SIGNATURE_V2 = new byte[]
    {
        66, 81, 71, 83,
        2, 0, 0, 0
    };

    private SQLiteDatabase mDB = null;
    public String mMyServerUUID = null;

    /**
     * Sends an invitation command to an existing member of a group chain. The sender must be owner
     * or operator. It returns false on any failed check or exception.
     */
    public boolean SendGroupInvitation( int chainID, String number )
    {
        // This check runs before the lock is taken.
        if ( !EnsureGroupSignatureV2( chainID ) )
            return false;

        Log.e( "MESSAGING_DB", "Sending invitation to " + number );

        synchronized ( this )
        {
            int nMemberID = -1;

            byte[] GenesisBlk = null;

            byte[] StateBlk = null;

            try
            {
                // check is valid chain ID
                String cuid = null;

                {
                    Cursor cursor = mDB.rawQuery( "SELECT id, cuid, name FROM chains WHERE id = ?", new String[]{ String.valueOf( chainID ) } );

                    boolean bIsChain = false;
                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                        {
                            cuid = cursor.getString( cursor.getColumnIndex( "cuid" ) );
                            bIsChain = true;
                        }

                        cursor.close();
                    }

                    if ( !bIsChain )
                    {
                        Log.e( "MESSAGING_DB", "SendGroupInvitation > chain not found chains" );
                        return false;
                    }
                }

                // invite possible for group chain only
                if ( CT.isValidNumber( cuid ) )
                {
                    Log.e( "MESSAGING_DB", "SendGroupInvitation > cannot invite to peer chat" );
                    return false;
                }

                // check if user is chain member
                {
                    Cursor cursor = mDB.rawQuery( "SELECT id FROM chat_group_members WHERE chain_id = ? AND number = ?",
                            new String[]{ String.valueOf( chainID ), number } );

                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                            nMemberID = cursor.getInt( cursor.getColumnIndex( "id" ) );

                        cursor.close();
                    }

                    // number is not in chain
                    if ( nMemberID <= 0 )
                    {
                        Log.e( "MESSAGING_DB", "Number is not in group" );

                        return false;
                    }
                }

                // check access
                {
                    int nAccess = 0;

                    Cursor cursor = mDB.rawQuery( "SELECT my_access, genesis FROM chat_groups WHERE chain_id = ?",
                            new String[]{ String.valueOf( chainID ) } );

                    boolean bFound = false;
                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                        {
                            bFound = true;

                            nAccess = cursor.getInt( cursor.getColumnIndex( "my_access" ) );

                            // owner or operator
                            if ( nAccess == 0 || nAccess == 1 )
                            {
                                GenesisBlk = cursor.getBlob( cursor.getColumnIndex( "genesis" ) );
                            }
                            else
                            {
                                // clean up
                                cursor.close();

                                Log.e( "MESSAGING_DB", "SendGroupInvitation > only owner and moderator can send invitation" );
                                return false;
                            }
                        }

                        cursor.close();
                    }

                    if ( !bFound )
                    {
                        Log.e( "MESSAGING_DB", "SendGroupInvitation > chain not found in chat_groups" );
                        return false;
                    }

                    // operator
                    if ( nAccess == 1 )
                    {
                        cursor = mDB.rawQuery( "SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                new String[]{String.valueOf( chainID ), mMyServerUUID  } );

                        if ( cursor != null )
                        {
                            if ( cursor.moveToFirst() )
                            {
                                StateBlk = cursor.getBlob( cursor.getColumnIndex( "state_block" ) );
                            }

                            cursor.close();
                        }

                        if ( StateBlk == null )
                        {
                            Log.e( "MESSAGING_DB", "SendGroupInvitation > failed to get my status block" );
                            return false;
                        }

                        Log.e( "MESSAGING_DB", "Got moderator block" );
                    }
                }
            }
            catch( Exception e )
            {
                Log.e( "MESSAGING_DB", "SendGroupInvitation > exception", e );

                return false;
            }

            if ( GenesisBlk == null )
            {
                Log.e( "MESSAGING_DB", "genesis not found" );
                return false;
            }

            // create invitation
            int nTS = getPubInfoTS( number);
            // With no public key timestamp yet, nothing is sent. An empty type 9 entry and an
            // information message are recorded instead, and the call still returns true.
            if ( nTS == 0 )
            {
                internalInjectMessage( chainID, nMemberID, 9, 0, new byte[ 0 ], 0, 0, false );

                // inject information message for the chain
                internalInjectMessage( chainID, nMemberID, 0, 0,
                        "There's no public key yet. Unable to send invitation. Wait for some time and try to resend invitation later".getBytes(),
                        (int)( System.currentTimeMillis() / 1000 ), 0, false );

                return true;
            }

            // The sizes assume each CT.setBytes call writes a 4-byte length before the bytes. For
            // example, a 300-byte genesis alone gives 8 + 4 + 300 = 312 bytes; adding a 200-byte
            // state block gives 312 + 4 + 200 = 516.
            byte[] cmd = new byte[ 12 + GenesisBlk.length + ( StateBlk != null ? ( 4 + StateBlk.length ) : 0 ) ];

            CT.setInt32( cmd, 0, 0 );
            // The second field is the number of blocks that follow: 1 for the genesis only, 2 when
            // the operator's own state block is added.
            CT.setInt32( cmd, 4, StateBlk != null ? 2 : 1 );

            int nOfs = CT.setBytes( cmd, 8, GenesisBlk );

            if ( StateBlk != null )
                CT.setBytes( cmd, nOfs, StateBlk );

            internalInjectMessage( chainID, nMemberID,
                    9, 255,
                    cmd,
                    0, 0, false );

            return true;
        }
    }

    /**
     * Answers a pending invitation on a group chain. It does nothing unless my_access holds the
     * invited state (256 or more).
     */
    public synchronized void HandleInvitation( int chainID, boolean bAccept )
    {
        try
        {
            String cuid = null;

            {
                Cursor cursor = mDB.rawQuery( "SELECT cuid FROM chains WHERE id = ?", new String[]{ String.valueOf( chainID ) } );

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                    {
                        cuid = cursor.getString( cursor.getColumnIndex( "cuid" ) );
                    }

                    cursor.close();
                }
            }

            // invite possible for group chain only
            if ( CT.isValidNumber( cuid ) )
            {
                Log.e( "MESSAGING_DB", "HandleInvitation > cannot answer invite to peer chat" );
                return;
            }

            // check access
            int nMyAccess = 0;
            Cursor cursor = mDB.rawQuery( "SELECT my_access, owner FROM chat_groups WHERE chain_id = ?",
                    new String[]{ String.valueOf( chainID ) } );

            boolean bFound = false;
            if ( cursor != null )
            {
                if ( cursor.moveToFirst() )
                {
                    bFound = true;

                    nMyAccess = cursor.getInt( cursor.getColumnIndex( "my_access" ) );
                }

                cursor.close();
            }

            if ( !bFound )
            {
                Log.e( "MESSAGING_DB", "HandleInvitation > chain not found in chat_groups" );
                return;
            }

            if ( nMyAccess < 256 )
            {
                Log.e( "MESSAGING_DB", "Not in invited state" );
                return;
            }

            // invited state keeps the target member ID offset by 256
            int nTargetID = nMyAccess - 256;

            // agreement
            byte[] Agreement = null;
            if ( bAccept )
            {
                Agreement = new byte[ 4096 ];

                int nTS = (int)( System.currentTimeMillis() / 1000 );

                // The first 20 bytes of cuid become the group field. A shorter cuid makes
                // arraycopy throw, which the outer catch logs.
                System.arraycopy( cuid.getBytes(), 0, Agreement, 0, 20 );

                // block type
                CT.setInt32( Agreement, 20, 0 );

                // time stamp
                CT.setInt32( Agreement, 24, nTS );

                // creator
                int nOfs = CT.setBytes( Agreement, 28, mMyServerUUID.getBytes() );

                // sign
                Agreement = buildAndSignCmd( Agreement, nOfs );
                if ( Agreement == null )
                {
                    Log.e( "MESSAGING_DB", "Failed to sign agreement block" );
                    return;
                }
            }

            // The layout is int32 1, then an accept flag. An accept adds the length-prefixed
            // signed agreement (12 + length bytes); a decline is only the 8-byte header.
            byte[] Data = Agreement == null ? new byte[ 8 ] : new byte[ 12 + Agreement.length ];

            CT.setInt32( Data, 0, 1 );
            CT.setInt32( Data, 4, Agreement == null ? 0 : 1 );

            if ( Agreement != null )
                CT.setBytes( Data, 8, Agreement );

            // generate command
            internalInjectMessage( chainID, nTargetID,
                    9, 255,
                    Data,
                    0, 0, false );

            // update access
            {
                // The access is reset to -1 after both accept and decline, so a repeated call
                // stops at the invited-state check.
                mDB.execSQL( "UPDATE chat_groups SET my_access = -1 WHERE chain_id = ?", new String[]{ String.valueOf( chainID ) } );
            }
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "Failed to handle invitation", e );
        }
    }

    private static byte[] groupBlockHash( byte[] data )
    {
        if ( data == null )
            return null;

        return groupBlockHash( data, 0, data.length );
    }

    private static byte[] groupBlockHash( byte[] data, int ofs, int len )
    {
        // Written as ofs > data.length - len so that ofs + len cannot overflow int. A bad range
        // returns null rather than throwing.
        if ( data == null || ofs < 0 || len < 0 || ofs > data.length - len )
            return null;

        try
        {
            MessageDigest hash = MessageDigest.getInstance( "MD5" );
            hash.update( data, ofs, len );
            return hash.digest();
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( "Group sync checksum unavailable", e );
        }
    }

    /**
     * Returns the exclusive end index of a parsed block, or -1 if the descriptor does not refer to
     * this same array or its offsets are inconsistent.
     */
    private static int groupBlockEnd( byte[] data, GrpBlockDescr block )
    {
        if ( data == null || block == null || block.BlockData != data )
            return -1;
        if ( !groupBytesAvailable( data.length, block.nBlockOfs, block.nBlockSize ) )
            return -1;

        int end = block.nBlockOfs + block.nBlockSize;
        if ( block.nBlockSize < 4 || block.ContentOfs < block.nBlockOfs + 4 )
            return -1;
        if ( !groupBytesAvailable( end, block.ContentOfs, block.ContentSize ) )
            return -1;
        // The content must end exactly at the block end, and the body must lie within the content.
        if ( block.ContentOfs + block.ContentSize != end )
            return -1;
        if ( block.nBodyOfs < block.ContentOfs || block.nBodyOfs > end )
            return -1;

        return end;
    }

    /**
     * Describes one block inside BlockData. All offsets are absolute indexes into that array.
     */
    private static class GrpBlockDescr
    {
        byte[] BlockData;

        // offset and size of block data, which follows after block size record
        int nBlockOfs = 0, nBlockSize = 0;

        // offset and size of serialized group header in block
        int ContentSize, ContentOfs;

        int signatureVersion;

        // parsed header data
        String sGroup;
        int nBlockType;
        int nTimeStamp;
        String sCreator;

        // offset of block body after the header
        int nBodyOfs;

        GrpBlockDescr( byte[] Data )
        {
            BlockData = Data;
        }
    }

    private GrpBlockDescr ParseAndCheckGrpBlock( byte[] Data, int nOfs )
    {
        return ParseAndCheckGrpBlock( Data, nOfs, false );
    }

    // checks if block is within Data, parses its header and verifies the creator's signature
    private GrpBlockDescr ParseAndCheckGrpBlock( byte[] Data, int nOfs, boolean bAllowLegacySignature )
    {
        if ( Data == null )
            return null;

        try
        {
            GrpBlockDescr res = new GrpBlockDescr( Data );

            // A negative nOfs means the whole Data buffer is one block. Otherwise a 4-byte size
            // prefix at nOfs comes before the block.
            if ( nOfs < 0 )
            {
                // block is whole Data buffer
                res.nBlockSize = Data.length;
                res.nBlockOfs = 0;
            }
            else
            {
                if ( !groupBytesAvailable( Data.length, nOfs, 4 ) )
                    return null;

                res.nBlockSize = CT.getInt32( Data, nOfs );
                res.nBlockOfs = nOfs + 4;
            }

            // size of block is valid and fits to data size?
            if ( !groupBytesAvailable( Data.length, res.nBlockOfs, res.nBlockSize ) || res.nBlockSize < 4 )
                return null;

            // size of block header
            int BlockHdrSize = CT.getInt32( Data, res.nBlockOfs );

            // block header is valid?
            if ( BlockHdrSize <= 0 || BlockHdrSize > res.nBlockSize - 4 )
                return null;

            // parse request block
            res.ContentOfs = res.nBlockOfs + 4 + BlockHdrSize;
            nOfs = res.ContentOfs;

            // The block is laid out as a 4-byte header size, then the header (the signature), then
            // the content. For example, with block size 200 and header 72, the content starts 76
            // bytes into the block and is 124 bytes long.
            res.ContentSize = res.nBlockSize - BlockHdrSize - 4;

            // check minimum required header fields
            if ( res.ContentSize < 32 )
            {
                Log.e( "MESSAGING_DB", "ParseAndCheckGrpBlock > too small header data" );
                return null;
            }

            // Group
            res.sGroup = new String( Data, nOfs, 20 );
            nOfs += 20;

            // block type
            res.nBlockType = CT.getInt32( Data, nOfs );
            nOfs += 4;

            // time stamp
            res.nTimeStamp = CT.getInt32( Data, nOfs );
            nOfs += 4;

            /////////////////////////////////////////////////////
            // creator
            int nCreatorLen = CT.getInt32( Data, nOfs );
            nOfs += 4;

            // The creator must be exactly 44 bytes. So 20 + 4 + 4 + 4 + 44 = 76 bytes is the
            // smallest valid content, which is the size the legacy creation check expects.
            if ( nCreatorLen != 44 || nCreatorLen > res.ContentSize - 32 )
                return null;

            // The creator is decoded as ASCII, while the group field uses the platform default
            // charset.
            res.sCreator = new String( Data, nOfs, nCreatorLen, StandardCharsets.US_ASCII );
            if ( !canonicalGroupIdentity( res.sCreator ) )
                return null;
            nOfs += nCreatorLen;
            res.nBodyOfs = nOfs;

            // signature
            int nSignOfs = res.nBlockOfs + 4;

            // A version 2 header is the 8-byte marker followed by the signature, which then signs
            // a digest of the content rather than the raw content. Any other header is treated as
            // a legacy signature over the raw content.
            boolean bNewSignature = BlockHdrSize > GROUP_SIGNATURE_V2.length;
            for ( int i = 0; bNewSignature && i < GROUP_SIGNATURE_V2.length; ++i )
                bNewSignature = Data[ nSignOfs + i ] == GROUP_SIGNATURE_V2[ i ];

            int nSignLen = BlockHdrSize;

            byte[] SignBase = Data;
            int nSignBaseOfs = res.ContentOfs;
            int nSignBaseLen = res.ContentSize;

            if ( bNewSignature )
            {
                SignBase = groupSignatureDigest( Data, res.ContentOfs, res.ContentSize );
                if ( SignBase == null )
                    return null;
                nSignBaseLen = SignBase.length;
                nSignOfs += GROUP_SIGNATURE_V2.length;
                nSignLen -= GROUP_SIGNATURE_V2.length;
                nSignBaseOfs = 0;
            }
            else
            {
                boolean bLegacyCreation = res.ContentSize == 76 &&
                        ( res.nBlockType == 0 || res.nBlockType == 2 );

                // A legacy signature must start with 0x30. It is accepted only when the caller
                // allows legacy blocks (the stored genesis and state paths do) or the block has
                // the creation shape: 76 content bytes with type 0 or 2.
                if ( Data[ nSignOfs ] != 0x30 || ( !bAllowLegacySignature && !bLegacyCreation ) )
                    return null;
            }

            res.signatureVersion = bNewSignature ? 2 : 1;
            try
            {
                if ( !CheckSignatureByNumber( res.sCreator, Data, nSignOfs, nSignLen,
                                              SignBase, nSignBaseOfs, nSignBaseLen ) )
                {
                    Log.e( "MESSAGING_DB", "ParseAndCheckGrpBlock > invalid signature" );
                    return null;
                }
            }
            catch ( Exception e )
            {
                Log.e( "MESSAGING_DB", "Failed to check signature", e );
                return null;
            }

            return res;
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "Failed to parse block", e );
        }

        return null;
    }

    private static class GensisBlockExtDescr
    {
        GrpBlockDescr BlockDescr;

        String sGroupName;
        String sDescription;
        byte[] GroupImage;

        ArrayList< String > vOperators;

        /**
         * A null list means no operators. setOperator allows duplicates, and removeOperator
         * removes only the first match.
         */
        boolean isOperator( String Number )
        {
            if ( vOperators == null )
                return false;

            return vOperators.indexOf( Number ) >= 0;
        }

        void setOperator( String Number )
        {
            if ( vOperators == null )
                vOperators = new ArrayList<String>();

            vOperators.add( Number );
        }

        void removeOperator( String Number )
        {
            if ( vOperators != null )
                vOperators.remove( Number );
        }

        GensisBlockExtDescr( GrpBlockDescr Descr )
        {
            BlockDescr = Descr;

            sGroupName = null;
            sDescription = null;
            GroupImage = null;
            vOperators = null;
        }
    };

    /**
     * Stored blocks are the whole buffer, and legacy signatures are allowed for them.
     */
    private GensisBlockExtDescr ParseStoredGenesisBlock( byte[] data )
    {
        GrpBlockDescr base = ParseAndCheckGrpBlock( data, -1, true );
        if ( base == null )
        {
            Log.e( "MESSAGING_DB", "ParseGenesisBlock > failed to parse base block" );
            return null;
        }

        return ParseGenesisBlock( data, base );
    }

    private GensisBlockExtDescr ParseGenesisBlock( byte[] GrpBlock, GrpBlockDescr Base )
    {
        try
        {
            int blockEnd = groupBlockEnd( GrpBlock, Base );
            if ( blockEnd < 0 )
                return null;

            GensisBlockExtDescr res = new GensisBlockExtDescr( Base );

            // invalid block type?
            if ( res.BlockDescr.nBlockType != 0 )
                return null;

            int nOfs = res.BlockDescr.nBodyOfs;
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            // group name
            int nGroupNameSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nGroupNameSize ) )
                return null;

            res.sGroupName = new String( GrpBlock, nOfs, nGroupNameSize );
            nOfs += nGroupNameSize;

            // description of group
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nDescrSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nDescrSize ) )
                return null;

            res.sDescription = new String( GrpBlock, nOfs, nDescrSize );
            nOfs += nDescrSize;

            // image data
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nImageSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nImageSize ) )
                return null;

            // A zero image size leaves GroupImage null.
            if ( nImageSize > 0 )
            {
                res.GroupImage = new byte[ nImageSize ];
                System.arraycopy( GrpBlock, nOfs, res.GroupImage, 0, nImageSize );
            }

            nOfs += nImageSize;

            // operators
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nCount = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;

            // Each operator entry needs at least its 4-byte length, so a count above the remaining
            // bytes divided by 4 is rejected before looping. For example, 40 remaining bytes allow
            // at most 10 operators.
            if ( nCount < 0 || nCount > ( blockEnd - nOfs ) / 4 )
                return null;

            if ( nCount > 0 )
            {
                res.vOperators = new ArrayList<String>();
            }

            while ( nCount > 0 )
            {
                if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                    return null;

                int nNumSize = CT.getInt32( GrpBlock, nOfs );
                nOfs += 4;
                if ( !groupBytesAvailable( blockEnd, nOfs, nNumSize ) )
                    return null;

                String Num = new String( GrpBlock, nOfs, nNumSize );
                nOfs += nNumSize;

                // add to operators
                res.vOperators.add( Num );

                --nCount;
            }

            // Bytes left over after the operator list are tolerated. Only reading past the block
            // end is rejected.
            if ( nOfs > blockEnd )
            {
                Log.e( "MESSAGING_DB", "Malformed genesis block" );
                return null;
            }

            return res;
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "ParseGenesisBlock failed", e );
        }

        return null;
    }

    private static class StateBlockExtDescr
    {
        StateBlockExtDescr( GrpBlockDescr Descr )
        {
            BlockDescr = Descr;

            // A State of -1 means not parsed.
            State = -1;
            Agreement = null;

            AgreementDescr = null;
        }

        GrpBlockDescr BlockDescr;

        int State;
        byte[] Agreement;

        GrpBlockDescr AgreementDescr;
    }

    private StateBlockExtDescr ParseStoredStateBlock( byte[] data )
    {
        GrpBlockDescr base = ParseAndCheckGrpBlock( data, -1, true );
        if ( base == null )
        {
            Log.e( "MESSAGING_DB", "ParseStateBlock > failed to parse base of state block" );
            return null;
        }

        return ParseStateBlock( data, base );
    }

    private StateBlockExtDescr ParseStateBlock( byte[] Block, GrpBlockDescr Base )
    {
        try
        {
            int blockEnd = groupBlockEnd( Block, Base );
            if ( blockEnd < 0 )
                return null;

            // invalid block type?
            if ( Base.nBlockType != 1 )
                return null;

            if ( !groupBytesAvailable( blockEnd, Base.nBodyOfs, 8 ) )
                return null;

            StateBlockExtDescr res = new StateBlockExtDescr( Base );

            int nOfs = Base.nBodyOfs;

            // status
            res.State = CT.getInt32( Block, nOfs );
            nOfs += 4;

            // Only states 0 to 2 carry an agreement. Any other state, or an agreement size of zero
            // or less, falls through and returns null.
            if ( res.State >= 0 &&
                    res.State <= 2 )
            {
                int nAgreementSize = CT.getInt32( Block, nOfs );
                nOfs += 4;

                // state block must carry an agreement block
                if ( nAgreementSize > 0 )
                {
                    if ( !groupBytesAvailable( blockEnd, nOfs, nAgreementSize ) )
                        return null;

                    res.Agreement = Arrays.copyOfRange( Block, nOfs, nOfs + nAgreementSize );

                    Log.e( "MESSAGING_DB", "ParseStateBlock > Agreement size: " + res.Agreement.length );

                    // parse agreement block
                    res.AgreementDescr = ParseAndCheckGrpBlock( res.Agreement, -1 );

                    // The embedded agreement must parse on its own, with no legacy signature
                    // unless it has the creation shape. It must belong to the same group, have
                    // type 0 or 2, and carry no body after the creator.
                    if ( res.AgreementDescr == null ||
                            !res.AgreementDescr.sGroup.equals( Base.sGroup ) ||
                            ( res.AgreementDescr.nBlockType != 0 &&
                                    res.AgreementDescr.nBlockType != 2 ) ||
                            res.AgreementDescr.nBodyOfs != groupBlockEnd( res.Agreement, res.AgreementDescr ) )
                    {
                        Log.e( "MESSAGING_DB", "ParseStateBlock > failed to parse agreement block" );
                        return null;
                    }

                    return res;
                }
            }
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "ParseStateBlock", e );
        }

        return null;
    }
}
