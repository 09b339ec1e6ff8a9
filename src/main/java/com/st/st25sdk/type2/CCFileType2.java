/*
 * Reads and writes a four-byte Type 2 capability container kept in block 3, parsing it through the
 * CCFile base class. While the cache is active and valid, read is served from the parsed fields.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;

import java.nio.ByteBuffer;

/**
 * CC file
 */
public class CCFileType2 extends CCFile implements CacheInterface
{
    protected Type2Command mType2Command;
    
    public CCFileType2(Type2Command cmd)
    {
        mType2Command = cmd;
    }
        
    @Override
    public byte[] read() throws STException
    {
        // With a valid cache no tag access happens; the buffer is rebuilt from the fields set by
        // the last parseCCFile.
        if ((mCacheActivated) && (!mCacheInvalidated))
        {
            return this.rebuildBuffer();
        }
        
        byte[] readedData = mType2Command.readBlocks(Type2Tag.TYPE2_CCFILE_BLOCK_ADDRESS, 1);
        
        // Check magic number of CC File
        if (readedData[0] != CC_MAGIC_NUMBER) 
        {
            // A first byte other than 0xE1 aborts before any field is parsed, and the raw block
            // goes into the exception.
            throw new STException(STException.STExceptionCode.INVALID_CCFILE, readedData);
        }
            
        mCCLength = 0x04;
        
        ByteBuffer ccFile = ByteBuffer.allocate(mCCLength);
        mBlockSize = 4;
        ccFile.put(readedData, 0, mBlockSize);
        this.parseCCFile(ccFile.array());
        return ccFile.array();
    }
    

    @Override
    public void write() throws STException
    {
        mType2Command.writeBlocks(Type2Tag.TYPE2_CCFILE_BLOCK_ADDRESS, this.rebuildBuffer(), true);
    }

    @Override
    public void write(byte[] ccFile) throws STException
    {
        if ((ccFile.length != 4) || (ccFile[0] != CC_MAGIC_NUMBER)) 
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        byte[] oldCcfile = this.rebuildBuffer();
        // Each new byte is ORed with the current one, so bits already set stay set: old 0x10 and
        // new 0x0F give 0x1F. The caller's array is changed in place before it is parsed and
        // written.
        ccFile[0] |= oldCcfile[0];
        ccFile[1] |= oldCcfile[1];
        ccFile[2] |= oldCcfile[2];
        ccFile[3] |= oldCcfile[3];
        this.parseCCFile(ccFile);
        write();
    }
    
}
