/*
 * Builds and reads a fixed 64-byte frame. setProtocolData writes the header fields big-endian, in
 * order, into a new buffer and returns it. The parserInput methods read fields at fixed offsets
 * from a received frame into static fields, and the getters return those fields. All of this state
 * is static and shared, so each getter reports whatever the most recent parse of that field
 * stored. Helpers turn UUID strings and colon-separated MAC strings into bytes, and turn bytes
 * back into hex text.
 */
package com.galdador.android.usecuappsp.utilities;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class ProtocolUtility {

    private static final String TAG = "ProtocolUtility";
    
    //Total buffer size [width] is 64 bytes
    public static final int MAX_BUFFER_BYTES         = 64;
    public static final int GUID_BUFFER_BYTES        = 16;
    public static final int MAC_ADDRESS_BUFFER_BYTES = 6;
    public static final int LINK_MODE_BUFFER_BYTE    = 1;

    
    /**
     * Each offset follows from the field widths that setProtocolData writes. The GUID takes 16
     * bytes at 0. Version, hdrLen, command and resCode take one byte each at 16–19. paylLen and
     * dummy take two bytes each at 20 and 22. Sequence and total take four bytes each at 24 and
     * 28. The MAC takes six bytes at 32, dummy2 two bytes at 38, and the payload starts at 40, so
     * 40 + 24 = 64 = MAX_BUFFER_BYTES.
     */
    public static final int X_BYTE_OF_GUID_BUFFER     = 0;  
    public static final int X_BYTE_OF_VERSION_BUFFER  = 16;  
    public static final int X_BYTE_OF_HDRLEN_BUFFER   = 17;  
    public static final int X_BYTE_OF_COMMAND_BUFFER  = 18;  
    public static final int X_BYTE_OF_RESCODE_BUFFER  = 19;  
    public static final int X_BYTE_OF_PAYLEN_BUFFER   = 20;  
    public static final int X_BYTE_OF_DUMMY_BUFFER    = 22; 
    public static final int X_BYTE_OF_SEQUENCE_BUFFER = 24;
    public static final int X_BYTE_OF_TOTAL_BUFFER    = 28;     
    public static final int X_BYTE_OF_MAC_BUFFER      = 32;
    public static final int X_BYTE_OF_DUMMY2_BUFFER   = 38;
    public static final int X_BYTE_OF_PAYLOAD_BUFFER  = 40;    
    
    // Maximum size of partial payload is 24 bytes
    public static final int MAX_PAYLOAD_BUFFER      = 24; 
    
    
    /**
     * Write buffer and cursor for setProtocolData; both are reset at the start of every call.
     */
    private static byte[] mProtocolBuffer  = null;
    private static int mProtocolIdx        = 0;
    
    private static byte[] mProtocolGUID       = null;
    private static byte[] mProtocolMACAddress = null;
    private static short  mProtocolCommand    = 0;
    private static short  mProtocolResCode    = 0;
    
    private static int    mProtocolSeq             = 0;
    private static int    mProtocolTotal           = 0;
    /**
     * parserInputPayLoadData uses this array's current length as its copy count, and always
     * replaces it with another 24-byte array, so the length stays 24.
     */
    private static byte[] mProtocolPayLoadData     = new byte[MAX_PAYLOAD_BUFFER];
    private static short  mProtocolPayLoadlen      = 0;
       
    
    // after setting any Data, must get buffer for sending
    public static byte[] setProtocolData(byte[] GUID,
            short  version,   short hdrLen, 
            short  command,   short resCode, 
            short  paylLen,   short dummy, 
            int    seq,       int   total,
            byte[] mac,       
            short  dummy2,    
            byte[] payLoad){ 
                       
        // A new array is allocated on each call, so a buffer returned earlier is not overwritten
        // by later calls.
        mProtocolIdx = 0;        
        mProtocolBuffer = new byte[MAX_BUFFER_BYTES];

        String strGUID = null;
        try {
            // getHexString declares a checked Exception; if it throws, the stack trace is printed
            // and strGUID is logged as null.
            strGUID = getHexString(GUID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.d(TAG, "1. getGUID (16 bytes)        : " + strGUID);
        // Each add2ProtocolBuffer call appends at the cursor, so the call order alone fixes the
        // layout. It matches the X_BYTE_OF_ offsets only when GUID is 16 bytes and mac is 6 bytes.
        add2ProtocolBuffer(GUID);
        LOG.d(TAG, "   setGUID :" + GUID.length + " (bytes)    ...END");
         
        byte[] bys = null;
        LOG.d(TAG, "2. getVersion (1 byte)       : " + version);        
        // Only the low 8 bits survive, e.g. a version of 300 (0x12C) is written as 0x2C.
        bys = oneByte2ByteArrayByBigEndian(version);       
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setVersion :" + bys.length + " (bytes)  ...END");
        
        LOG.d(TAG, "3. getHdrLen (1 byte)        : " + hdrLen);
        bys = oneByte2ByteArrayByBigEndian(hdrLen);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setHdrLen :" + bys.length + " (bytes)   ...END");
        
        LOG.d(TAG, "4. getCommand (1 byte)       : " + command);
        bys = oneByte2ByteArrayByBigEndian(command);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setCommand :" + bys.length + " (bytes)  ...END");
        
        LOG.d(TAG, "5. getResCode (1 byte)       : " + resCode);
        bys = oneByte2ByteArrayByBigEndian(resCode);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setResCode :" + bys.length + " (bytes)  ...END");
         
        LOG.d(TAG, "6. getPaylLen (2 bytes)      : " + paylLen);
        bys = twoBytes2ByteArrayByBigEndian(paylLen);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setPaylLen :" + bys.length + " (bytes)  ...END");
        
        LOG.d(TAG, "7. getDummy (2 bytes)        : " + dummy);
        bys = twoBytes2ByteArrayByBigEndian(dummy);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setDummy :" + bys.length + " (bytes)    ...END");
        
        LOG.d(TAG, "8. getSequence (4 bytes)     : " + seq);
        bys = fourBytes2ByteArrayByBigEndian(seq);
        add2ProtocolBuffer(bys);    
        LOG.d(TAG, "   setSequence :" + bys.length + " (bytes) ...END");
                
        LOG.d(TAG, "9. getTotal (4 bytes)        : " + total);
        bys = fourBytes2ByteArrayByBigEndian(total);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setTotal :" + bys.length + " (bytes)    ...END");
        
        
        LOG.d(TAG, "10.getMac (6 bytes)          : " + transformMacAddressFormat(mac));
        bys=mac;
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setMac :" + bys.length + " (bytes)      ...END");
           
        LOG.d(TAG, "11. getDummy2 (2 bytes)      : " + dummy2);
        bys = twoBytes2ByteArrayByBigEndian(dummy2);
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setDummy2 :" + bys.length + " (bytes)   ...END");
        
        LOG.d(TAG, "12.getPayLoad (4056 byte)");
        // The payload lands at offset 40. A payload shorter than 24 bytes leaves the rest of the
        // buffer as zeros, and one longer than 24 runs past index 63 and throws
        // ArrayIndexOutOfBoundsException.
        bys =payLoad;
        add2ProtocolBuffer(bys);
        LOG.d(TAG, "   setPayLoad :" + bys.length + " (bytes) ...END");
              
        return mProtocolBuffer;         
     }
    
    public static void parserInputGuidData(byte[] tmpbuffer)
    {
    	// Copies bytes 0–15 of the input. If tmpbuffer holds fewer than 16 bytes, write throws
    	// IndexOutOfBoundsException.
    	mProtocolGUID = new byte[GUID_BUFFER_BYTES];
    	ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream(GUID_BUFFER_BYTES);
    	byteArrOutStream.write(tmpbuffer, X_BYTE_OF_GUID_BUFFER, mProtocolGUID.length);
    	mProtocolGUID = byteArrOutStream.toByteArray(); 
    	
    }
    
    public static void parserInputMacAddressData(byte[] tmpbuffer)
    {
        mProtocolMACAddress = new byte[MAC_ADDRESS_BUFFER_BYTES];
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream(MAC_ADDRESS_BUFFER_BYTES);
        // Copies bytes 32–37, so the input must hold at least 38 bytes.
        byteArrOutStream.write(tmpbuffer, X_BYTE_OF_MAC_BUFFER, mProtocolMACAddress.length);
        mProtocolMACAddress = byteArrOutStream.toByteArray(); 
      
    }
    public static void parserInputData(byte[] tmpbuffer){
	    LOG.d(TAG, "  ");
	    LOG.d(TAG, "   parserInputData ");
	    
	    // A byte widened to short keeps its sign, so a command byte of 0xFF reads back as -1, not
	    // 255.
	    mProtocolCommand = tmpbuffer[X_BYTE_OF_COMMAND_BUFFER];
	    LOG.d(TAG, "   command is : " + mProtocolCommand);
	    mProtocolResCode = tmpbuffer[X_BYTE_OF_RESCODE_BUFFER];
	    LOG.d(TAG, "   resCode is : " + mProtocolResCode);
	    // sequence and total are four bytes each, big-endian, as setProtocolData writes them
	    mProtocolSeq = ByteBuffer.wrap(tmpbuffer, X_BYTE_OF_SEQUENCE_BUFFER, 4).getInt();
	    // wrap starts the buffer's position at the given offset, so getInt reads the four bytes
	    // starting there.
	    mProtocolTotal = ByteBuffer.wrap(tmpbuffer, X_BYTE_OF_TOTAL_BUFFER, 4).getInt();
    }
    
    public static void parserInputPayLoadData(byte[] tmpbuffer){

        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream(MAX_PAYLOAD_BUFFER);
        // Copies 24 bytes starting at offset 40, which requires a full 64-byte frame.
        byteArrOutStream.write(tmpbuffer, X_BYTE_OF_PAYLOAD_BUFFER, mProtocolPayLoadData.length);
        mProtocolPayLoadData = byteArrOutStream.toByteArray(); 
        
        // payload length is stored big-endian in two bytes
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);   
        
        // The two length bytes are put in frame order and read with an absolute getShort, e.g.
        // 0x00, 0x18 gives 24.
        bb.put(tmpbuffer[X_BYTE_OF_PAYLEN_BUFFER]);
        bb.put(tmpbuffer[X_BYTE_OF_PAYLEN_BUFFER+1]);
        mProtocolPayLoadlen = bb.getShort(0);
        
        LOG.d(TAG, "   pay Load Len is : " + mProtocolPayLoadlen);        
        LOG.d(TAG, "  ");
    }       
    
    /**
     * The getters return the shared arrays themselves, not copies. GUID and MAC are null until
     * their parse methods have run.
     */
    public static byte[] getGUIDData(){
        return mProtocolGUID;
    }
    
    public static byte[] getMACAddressData(){
        return mProtocolMACAddress;
    }
    
    public static short getCommandData(){
        return mProtocolCommand;    
    }
    
    public static short getResCodeData(){
        return mProtocolResCode;
    }    
   
    public static int getSequenceData(){
        return mProtocolSeq;
    }
    
    public static int getTotalData(){
        return mProtocolTotal;
    }
    
    public static byte[] getPayLoadData(){
        return mProtocolPayLoadData;
    }  
    
    public static short getPayLoadLen(){
        return mProtocolPayLoadlen;
    }
        
    /**
     * UUID.fromString throws IllegalArgumentException for malformed text.
     * "00112233-4455-6677-8899-aabbccddeeff" becomes the bytes 00 11 22 … ee ff in textual order.
     */
    public static byte[] guidString2ByteArray(String GUID) {
      
        return uuid2Bytes(GUID);
    }
    
    private static byte[] oneByte2ByteArrayByBigEndian(short n) {
         byte[] b = new byte[1];  
         b[0] =  (byte) (n & 0xff);                   
        return b;
    }
    
    private static byte[] twoBytes2ByteArrayByBigEndian(short n) {
        byte[] b = new byte[2]; 
        // Most significant byte first, e.g. 0x1234 gives {0x12, 0x34}.
        b[1] = (byte) (n & 0xff);    
        b[0] = (byte) ((n >> 8) & 0xff);         
        return b;
   }
   
    private static byte[] fourBytes2ByteArrayByBigEndian(int n) {
        byte[] b = new byte[4]; 
        // Most significant byte first, e.g. 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
        b[3] = (byte) (n & 0xff);    
        b[2] = (byte) ((n >> 8) & 0xff);         
        b[1] = (byte) ((n >> 16) & 0xff);         
        b[0] = (byte) ((n >> 24) & 0xff); 
        return b;
   }
        
    private static void add2ProtocolBuffer(byte[] b){
        LOG.d(TAG, "      this object len :" + b.length);
        int i=0;
        // There is no bounds check, so writing past MAX_BUFFER_BYTES throws
        // ArrayIndexOutOfBoundsException.
        for(i=mProtocolIdx;i<(mProtocolIdx+b.length);i++){
            mProtocolBuffer[i] =  b[i-mProtocolIdx];
        }
        mProtocolIdx += b.length;
    }
    
    //Transfer Guid string to byte array
    private static byte[] uuid2Bytes(String uuid) {
        if (uuid == null) {
            throw new NullPointerException("uuid is null");
        }
        UUID uid = UUID.fromString(uuid);
        long lsb = uid.getLeastSignificantBits();
        long msb = uid.getMostSignificantBits();
        byte[] bys = new byte[GUID_BUFFER_BYTES];
        // Bytes 0–7 take msb and bytes 8–15 take lsb, each from its top byte down. The shift is 56
        // when i is 0 and 0 when i is 7.
        for (int i = 0, j = 8; i < 8; i++, j++) {
            bys[i] = (byte) ((msb >>> 8 * (7 - i)) & 0xFF);
            bys[j] = (byte) ((lsb >>> 8 * (7 - i)) & 0xFF);
        }
        return bys;
    }
    
    public static byte [] parseMacAddress(String macAddress) {

        String[] bytes = macAddress.split(":");
        byte[] parsed = new byte[bytes.length];
      
        for (int x=0; x<bytes.length; x++) {
            // toByteArray can add a leading sign byte, e.g. "ff" gives {0x00, 0xFF}, so the last
            // element is the wanted byte. The result has one byte per colon-separated group, and
            // an empty or non-hex group throws NumberFormatException.
            BigInteger temp = new BigInteger(bytes[x], 16);
            byte[] raw      = temp.toByteArray();
            parsed[x]       = raw[raw.length - 1];
        }
      
        return parsed;
    }
    
    public static String transformMacAddressFormat(byte[] b){
        String result = "";
        String separator = ":";
        for (int i=0; i < b.length; i++) {
               // Adding 0x100 forces three hex digits and substring(1) keeps the last two, e.g.
               // 0x0A gives "10a" and then "0a".
               result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
    
               if(i!=b.length-1){
                   result+=separator;
               }
           }

        return result;
    }
    
    public static String getHexString(byte[] b) throws Exception {
	           String result = "";
	           // Uses the same two-digit padding as transformMacAddressFormat but with no
	           // separator, so 16 bytes give 32 characters.
	           for (int i=0; i < b.length; i++) {
	               result +=
	                       Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	           }
	           return result;
    }
}
