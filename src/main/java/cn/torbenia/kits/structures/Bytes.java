/*
 * A growable byte buffer with one write end (size) and one read cursor (offset) over a single
 * backing array. Writers append at size and enlarge the array when its free tail is too small.
 * Readers take bytes from offset toward size and advance offset. Fixed-width integer methods come
 * in pairs: a lowercase "bit" name is little-endian and a capital "Bit" name is big-endian. String
 * methods use the platform default charset unless a charset is passed. reset rewinds both cursors
 * without clearing the array, so one instance can be refilled and reread.
 */
package cn.torbenia.kits.structures;

import cn.torbenia.kits.Forms;

import java.io.UnsupportedEncodingException;

public class Bytes
{
    /**
     * Backing store; only indexes 0..size-1 hold written data, and the array is usually longer
     * than size.
     */
    private byte[] bytes = null;
    /**
     * Count of written bytes and the index where the next write lands.
     */
    private int size = 0;
    /**
     * Read cursor; readers consume from here and never move it past size.
     */
    private int offset = 0;
    /**
     * Starting capacity of a new buffer and the fixed growth step used by the 8-, 16- and 32-bit
     * writers.
     */
    private static int initSize = 5120;

    /**
     * Starts at initSize capacity and appends each non-null array in order. For example, two
     * 3000-byte arrays: the first fits, but the second exceeds the 2120 free bytes, so capacity
     * becomes 5120+3000=8120 and size becomes 6000.
     */
    public Bytes( byte[] ... parameters )
    {
        int count = 0;

        bytes = new byte[initSize];

        if( parameters != null ) count = parameters.length;
        for( int i = 0; i < count; i ++ )
        {
            if( parameters[i] != null ) writeBytes( parameters[i] );
        }
    }

    /**
     * Java's overload rules pick this fixed-arity constructor for a single array argument. The
     * array is wrapped as is, so its contents are readable at once. Because size equals its
     * length, the first write moves the data into a new array.
     */
    public Bytes( byte[] _bytes )
    {
        if( _bytes != null )
        {
            bytes = _bytes;
            this.size = _bytes.length;
        }
        else bytes = new byte[initSize];
    }


    /**
     * Empty buffer with initSize capacity; size and offset both start at 0.
     */
    public Bytes()
    {
        this.bytes = new byte[Bytes.initSize];
        this.offset = 0;
    }
    
    
    /**
     * Bytes written but not yet read.
     */
    public int remainLength()
    {
        return ( this.size - this.offset );
    }
    
    public void reset()
    {
        // Old bytes stay in the array and are overwritten by later writes.
        this.size = 0;
        this.offset = 0;
    }

    /**
     * Copies everything written so far, from index 0, whatever the read cursor is.
     */
    public byte[] getBytes()
    {
        byte[] rt = new byte[this.size];
        System.arraycopy( this.bytes, 0, rt, 0, this.size );
        return rt;
    }
    
    
    public int offset() { return this.offset; }

    
    /**
     * Same appending loop as the varargs constructor, but on an existing buffer; null arrays are
     * skipped.
     */
    public void appendBuffer( byte[] ... parameters )
    {
        int count = 0;

        if( parameters != null ) count = parameters.length;
        for(  int i = 0; i < count; i ++ )
        {
            if( parameters[i] != null ) writeBytes( parameters[i] );
        }
    }

    public void writeBytes( byte[] ba )
    {
        if( ba == null ) return;

        // Growth adds exactly the incoming length rather than doubling. For example, with capacity
        // 5120 and size 5000, a 200-byte write finds only 120 free bytes, so capacity becomes 5320
        // and size becomes 5200.
        if( ba.length > this.bytes.length - this.size )
        {
            byte[] newba = new byte[this.bytes.length + ba.length];
            System.arraycopy( this.bytes, 0, newba, 0, this.size );
            System.arraycopy( ba, 0, newba, this.size, ba.length );

            this.bytes = newba;
            this.size += ba.length;
        }
        else
        {
            System.arraycopy( ba, 0, this.bytes, this.size, ba.length );
            this.size +=  ba.length;
        }
    }
    
    
    /**
     * The parameter offset is a position in ba and does not touch the read cursor. The copy is
     * clipped to what ba holds after offset, and the method returns the number of bytes actually
     * appended. For example, ba of length 10 with offset 6 and length 8 copies 4 bytes.
     */
    public int writeBytes( byte[] ba, int offset, int length )
    {
        int inlen = 0;
        
        // Returns 0 and writes nothing for a null array, a start index past the end, or a zero
        // length.
        if( ba == null || offset >= ba.length || length == 0 )  return 0;
        
        if( length > ba.length - offset ) inlen = ( ba.length - offset );
        else inlen = length;
        
        if( inlen > this.bytes.length - this.size )
        {
            byte[] newba = new byte[this.bytes.length + inlen];
            System.arraycopy( this.bytes, 0, newba, 0, this.size );
            System.arraycopy( ba, offset, newba, this.size, inlen );
            this.bytes = newba;
            this.size += inlen;
        }
        else
        {
            System.arraycopy( ba, offset, this.bytes, this.size, inlen );
            this.size +=  inlen;
        }
        return inlen;
    }

    /**
     * Encodes with the default charset: once for the capacity check and again for the copy.
     */
    public void writeString( String str )
    {
        if( str == null ) return;

        if( str.getBytes().length > this.bytes.length - this.size )
        {
            byte[] ba = str.getBytes();
            byte[] newba = new byte[this.bytes.length + ba.length];

            System.arraycopy( this.bytes, 0, newba, 0, this.size );
            System.arraycopy( ba, 0, newba, this.size, ba.length );

            this.bytes = newba;
            this.size += ba.length;
        }
        else
        {
            byte[] ba = str.getBytes();
            System.arraycopy( ba, 0, this.bytes, this.size, ba.length );
            this.size += ba.length;
        }
    }

    public void writeString( String format, Object ... args )
    {
        // Formatting happens before any write, so an exception from String.format leaves the
        // buffer unchanged.
        String str = String.format( format, args );

        if( str.getBytes().length > this.bytes.length - this.size )
        {
            byte[] ba = str.getBytes();
            byte[] newba = new byte[this.bytes.length + ba.length];

            System.arraycopy( this.bytes, 0, newba, 0, this.size );
            System.arraycopy( ba, 0, newba, this.size, ba.length );

            this.bytes = newba;
            this.size += ba.length;
        }
        else
        {
            byte[] ba = str.getBytes();
            System.arraycopy( ba, 0, this.bytes, this.size, ba.length );
            this.size += ba.length;
        }
    }

    public void writeStringBuffer( String format, String charset, Object ... args )
    {
        String str = String.format( format, args );

        // For an unknown charset, byteLength gives 0, so the else branch runs; getBytes then
        // throws there, and the exception is printed while nothing is appended.
        if( byteLength( str, charset ) > this.bytes.length - this.size )
        {
            try
            {
                byte[] ba = str.getBytes( charset );
                byte[] newba = new byte[this.bytes.length + ba.length];

                System.arraycopy( this.bytes, 0, newba, 0, this.size );
                System.arraycopy( ba, 0, newba, this.size, ba.length );

                this.bytes = newba;
                this.size += ba.length;
            }
            catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
        }
        else
        {
            try
            {
                byte[] ba = str.getBytes( charset );
                System.arraycopy( ba, 0, this.bytes, this.size, ba.length );
                this.size += ba.length;
            }
            catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
        }
    }


    /**
     * Length of str in charset; 0 for an unknown charset, whose write then fails as before.
     */
    private static int byteLength( String str, String charset )
    {
        try { return str.getBytes( charset ).length; }
        catch( UnsupportedEncodingException e ) { return 0; }
    }


    public void write8bit( byte b )
    {
        if( this.bytes.length - this.size < 1 )
        {
            // When fewer bytes are free than the value needs, capacity grows by initSize. The
            // whole old array is copied, not just size bytes.
            byte[] newba = new byte[this.bytes.length + initSize];
            System.arraycopy( this.bytes, 0, newba, 0, this.bytes.length );
            this.bytes = newba;
        }

        this.bytes[this.size + 0] = (byte)( b & 0xFF );
        this.size ++ ;
    }


    public void write16bit( short s )
    {
        if( this.bytes.length - this.size < 2 )
        {
            byte[] newba = new byte[this.bytes.length + initSize];
            System.arraycopy( this.bytes, 0, newba, 0, this.bytes.length );
            this.bytes = newba;
        }

        // Little-endian order, low byte first: 0x1234 is written as 34 12.
        this.bytes[this.size + 0] = (byte)( (s >> 0) & 0xFF );
        this.bytes[this.size + 1] = (byte)( (s >> 8) & 0xFF );
        this.size += 2;
    }


    public void write16Bit( short s )
    {
        if( this.bytes.length - this.size < 2 )
        {
            byte[] newba = new byte[this.bytes.length + initSize];
            System.arraycopy( this.bytes, 0, newba, 0, this.bytes.length );
            this.bytes = newba;
        }

        // Big-endian order: 0x1234 is written as 12 34.
        this.bytes[this.size + 1] = (byte)( (s >> 0) & 0xFF );
        this.bytes[this.size + 0] = (byte)( (s >> 8) & 0xFF );
        this.size += 2;
    }


    public void write32bit( int i  )
    {
        if( this.bytes.length - this.size < 4 )
        {
            byte[] newba = new byte[this.bytes.length + initSize];
            System.arraycopy( this.bytes, 0, newba, 0, this.bytes.length );
            this.bytes = newba;
        }

        // Little-endian order: 0x01020304 is written as 04 03 02 01.
        this.bytes[this.size + 0] = (byte)( (i >>  0) & 0xFF );
        this.bytes[this.size + 1] = (byte)( (i >>  8) & 0xFF );
        this.bytes[this.size + 2] = (byte)( (i >> 16) & 0xFF );
        this.bytes[this.size + 3] = (byte)( (i >> 24) & 0xFF );
        this.size += 4;
    }


    public void write32Bit( int i  )
    {
        if( this.bytes.length - this.size < 4 )
        {
            byte[] newba = new byte[this.bytes.length + initSize];
            System.arraycopy( this.bytes, 0, newba, 0, this.bytes.length );
            this.bytes = newba;
        }

        // Big-endian order: 0x01020304 is written as 01 02 03 04.
        this.bytes[this.size + 3] = (byte)( (i >>  0) & 0xFF );
        this.bytes[this.size + 2] = (byte)( (i >>  8) & 0xFF );
        this.bytes[this.size + 1] = (byte)( (i >> 16) & 0xFF );
        this.bytes[this.size + 0] = (byte)( (i >> 24) & 0xFF );
        this.size += 4;
    }


    public int setOffset( int offset )
    {
        // Accepts positions from 0 up to the array capacity, not just up to size. Any other value
        // leaves the cursor as it was; either way the current cursor is returned.
        if( offset >= 0 && this.bytes.length >= offset ) this.offset = offset;
        return this.offset;
    }


    /**
     * Inspects, without moving the cursor, a header at offset whose first byte must be 0x30, and
     * returns header length plus content length, or 0. A second byte up to 0x80 is the content
     * length itself: 30 05 gives 7, and 30 80 gives 130. A value 0x81..0x83 names 1 to 3 following
     * length bytes. The result is then 2 plus that count plus Forms.bytes2int of those bytes. More
     * than 3 length bytes gives 0.
     */
    public int calcDerBuffLength()
    {
        int length = 0;

        if( this.bytes[this.offset] != 0x30 ) return 0;
        else length = this.bytes[this.offset + 1] & 0xFF;

        if( length <= 0x80 ) length += 2;
        else if( length - 0x80 > 3 ) return 0;
        else length = 2 + ( length - 0x80 ) + Forms.bytes2int( this.bytes, this.offset + 2, length - 0x80 );

        return length;
    }


    public int skipBytes( int length )
    {
        // Moves the cursor by length, which may be negative, only if the result stays within
        // 0..size. Returns the cursor either way.
        if( length + this.offset >= 0 && this.size >= length + this.offset ) this.offset += length;
        return this.offset;
    }

    public byte[] ReadByteArray( int length )
    {
        // If fewer than length bytes remain, returns everything that is left instead, or null when
        // nothing is left.
        if( this.offset + length > this.size ) return this.ReadByteArray();

        byte[] retBuff = new byte[length];

        System.arraycopy( this.bytes, this.offset, retBuff, 0, length );
        this.offset += length;
        return retBuff;
    }


    public byte[] ReadByteArray()
    {
        // Returns null when nothing is unread; otherwise returns the whole remainder and leaves
        // offset at size.
        if( this.offset >= this.size ) return null;

        int length = this.size - this.offset;
        byte[] retBuff = new byte[length];

        System.arraycopy( this.bytes, this.offset, retBuff, 0, length );
        this.offset += length;

        return retBuff;
    }


    public byte ReadByte()
    {
        // Returns the byte at the cursor and advances the cursor by one.
        byte ret = this.bytes[this.offset++];
        return ret;
    }


    public String ReadString( int length )
    {
        // A negative length means "read the rest". A length larger than what remains gives null
        // and leaves the cursor in place. Bytes are decoded with the default charset.
        if( length < 0 ) length = this.size - this.offset;
        if( this.offset + length > this.size ) return null;

        byte tmp[] = new byte[length];
        System.arraycopy( this.bytes, this.offset, tmp, 0, length );

        String retString = new String( tmp );
        this.offset += length;

        return retString;
    }


    public String ReadString()
    {
        // Null when nothing is unread; otherwise decodes the entire remainder with the default
        // charset and moves offset to size.
        if( this.offset >= this.size ) return null;

        int length = this.size - this.offset;
        byte tmp[] = new byte[length];
        System.arraycopy( this.bytes, this.offset, tmp, 0, length );

        String retString = new String( tmp );
        this.offset += length;
        return retString;
    }


    public int ReadInteger( int length )
    {
        // Parses length bytes as decimal text, so "0042" gives 42. Returns -1 if too few bytes
        // remain and -2 if the text is not a number; the cursor advances only on success.
        if( this.offset + length > this.size ) return -1;

        byte tmp[] = new byte[length];
        System.arraycopy( this.bytes, this.offset, tmp, 0, length );

        int retInteger = 0;
        try { retInteger = Integer.parseInt( new String( tmp ) ); }
        catch( NumberFormatException e ) { return -2; }

        this.offset += length;
        return retInteger;
    }


    public int ReadInteger( int length, int radix )
    {
        // Same as ReadInteger(length), but parses in the given radix: "ff" with radix 16 gives
        // 255.
        if( this.offset + length > this.size ) return -1;

        byte tmp[] = new byte[length];
        System.arraycopy( this.bytes, this.offset, tmp, 0, length );

        int retInteger = 0;
        try { retInteger = Integer.parseInt( new String( tmp ), radix ); }
        catch( NumberFormatException e ) { return -2; }

        this.offset += length;
        return retInteger;
    }


    public int Read32Bits()
    {
        // Returns 0 without moving the cursor when fewer than 4 bytes remain. Otherwise it reads
        // big-endian: 00 00 01 02 gives 258.
        if( this.offset + 4 > this.size ) return 0;
        int rt = 0;

        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF);

        return rt;
    }


    public int Read32bits()
    {
        if( this.offset + 4 > this.size ) return 0;
        // Advances first, then reads back from offset-1 down to offset-4, so the last byte becomes
        // the most significant: 02 01 00 00 gives 258.
        this.offset += 4;

        int rt = 0;

        rt = (rt << 8) | ((int)this.bytes[this.offset - 1] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset - 2] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset - 3] & 0xFF);
        rt = (rt << 8) | ((int)this.bytes[this.offset - 4] & 0xFF);

        return rt; 
    }
    
    
    //按小端序读取两个字节
    public int Read16bits() 
    { 
        // Returns 0 if fewer than 2 bytes remain. Otherwise bytes 34 12 give 0x1234, because the
        // later byte is shifted high.
        if( this.offset + 2 > this.size ) return 0;
        this.offset += 2;

        int rt = 0; 
  
        rt = (rt << 8) | ((int)this.bytes[this.offset - 1] & 0xFF);  
        rt = (rt << 8) | ((int)this.bytes[this.offset - 2] & 0xFF); 

        return rt;
    }
    
    //按大端序读取两个字节
    public int Read16Bits() 
    { 
        // Returns 0 if fewer than 2 bytes remain. Otherwise bytes 12 34 give 0x1234, and the
        // cursor advances by 2.
        if( this.offset + 2 > this.size ) return 0;
        
        int rt = 0; 
  
        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF);  
        rt = (rt << 8) | ((int)this.bytes[this.offset ++] & 0xFF); 
  
        return rt; 
    }
}
