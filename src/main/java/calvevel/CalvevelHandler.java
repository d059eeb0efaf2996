package calvevel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.MemoryImageSource;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map loader and display engine for Calvevel (FMP) maps.<br>
 * Main class to use for map loading and rendering.<br><br>
 * <b>HOW TO: Use</b><br>
 * <br>
 * 1) Obtain the instance of <code>CalvevelHandler</code>. Example:<br>
 * <code>CalvevelHandler calvevelHandler = CalvevelHandler.getInstance();</code><br>
 * <br>
 * 2) Set the current screen dimensions. Example:<br>
 * <code>calvevelHandler.setScreenDimensions(0, 0, 640, 480);</code><br>
 * <br>
 * 3) Load an FMP Map. Example:<br>
 * <code>calvevelHandler.loadMap("map.fmp", this);</code><br>
 * <br>
 * 4) Draw Layers into a <code>Canvas</code> or the Canvas of an <code>Image</code>. Example:<br>
 * <code>calvevelHandler.drawLayer(gfx)</code>. Example 2:<br>
 * <code>calvevelHandler.drawLayer(gfx, 1)</code> where an additional parameter is provided for
 * layer to be drawn.<br>
 * This method will NOT clear the canvas automatically, this must be done manually.<br>
 * You draw layers individually to allow the caller to decide the order of Layering.<br>
 * <br>
 * 5) Move the map around. Example:<br>
 * <code>calvevelHandler.incrementX(10.0);</code> or <code>calvevelHandler.incrementX(-10.0);</code>
 *  etc.
 * <br><br>
 */
public class CalvevelHandler {

    //Constants
    private static final String CHUNK_LYR = "LYR";	//additional layers
    /**
     * IDs are 4-character strings compared with readID results. The layer ID is matched as a
     * prefix, so any ID beginning with LYR counts as a layer.
     */
    private static final String CHUNK_BODY = "BODY";	//map data layer
    private static final String CHUNK_BGFX = "BGFX";	//block graphics data
    private static final String CHUNK_ANDT = "ANDT";	//animation data
    private static final String CHUNK_BKDT = "BKDT";	//block data
    private static final String CHUNK_CMAP = "CMAP";	//colour map (palette)
    private static final String CHUNK_MPHD = "MPHD";	//map header data
    private static final String CHUNK_ATHR = "ATHR";	//author and description chunk
    private static final String CHUNK_FMAP = "FMAP";
    private static final String CHUNK_FORM = "FORM";	//form chunk

    // Log
    private static Log log = new Log();

    //Map composition constants
    private static final int MIN_NO_OF_LAYERS = 0;
    /**
     * The offset arrays get MAX_NO_OF_LAYERS + 1 slots, while loadMap keeps at most
     * MAX_NO_OF_LAYERS layers.
     */
    private static final int MAX_NO_OF_LAYERS = 7;

    //Map Header Block Properties
    private int mapWidth;			//Width of the Map in blocks

    private int mapHeight;			//Height of the Map in blocks

    /**
     * These are static, so every CalvevelHandler shares them, and each MPHD chunk loaded overwrites
     * them.
     */
    public static int blockWidth;		//Width of an individual block

    public static int blockHeight;		//Height of an individual block

    private int blockByteSize;		//Byte size of individual block data

    private int numberOfBlocks;	//Number of blocks in the map data

    public static int numberOfImages;		//Number of images in the map data

    private int colorDepth;			//Colour depth of the map

    private String mapDescription = ""; //Map description

    //Additional map header attributes
    private int mapType;			//The numerical type of the map
    private int blockGapX;		//horizontal block gap
    private int blockGapY;		//vertical block gap
    private int blockStaggerX;		//not used
    private int blockStaggerY;		//not used
    private int clickMask;		//click mask from the map header

    //Map resources
    private byte[] colorMap;

    private Block[] blocks;

    private AnimStructure[] animations;

    private int transparentColour; //the transparent colour key, -1 = take it from the map header

    private Image[] blockImages;

    //Layers - all Layers (including the 'body' layer)
    private Object[][][] layers; //from loaded FMP file data

    private Object[][] currentLayer; //1 layer, the current layer being used for operations

    // true once a map has been loaded
    private boolean mapLoaded;

    //some fields for drawing initialisation etc.
    private int screenWidth = 0; //Visible screen width

    private int screenHeight = 0; //Visible screen height

    private int screenOffsetX = 0; //Starting position within screen, X coor

    private int screenOffsetY = 0; //Starting position within screen, Y coor

    //Boundaries / offsets for layers
    private double[] xMap; //holds value of X offset for each layer

    private double[] yMap; //holds value of Y offset for each layer

    //Number of layers for this map
    private int numberOfLayers = 0;

    //Current layer reference
    private int currentLayerIndex = 0; //by default it is the 'body' layer

    //Map dimensions in pixels
    private int mapWidthPixels;

    private int mapHeightPixels;

    // Singleton instance
    private static CalvevelHandler instance;

    /**
     * Private constructor.
     */
    private CalvevelHandler() {
        this.xMap = new double[MAX_NO_OF_LAYERS + 1];
        this.yMap = new double[MAX_NO_OF_LAYERS + 1];

        // not set, the map header value is used when loading
        this.transparentColour = -1;

        this.mapLoaded = false;
        this.mapWidthPixels = 0;
        this.mapHeightPixels = 0;
    }

    /**
     * Returns singleton instance.
     */
    public static CalvevelHandler getInstance() {
        if (instance == null) {
            instance = new CalvevelHandler(); // not thread safe
        }
        return instance;
    }

    /**
     * Reads the 4-byte ID of the current chunk that
     * is being read off the stream.
     * @param stream InputStream to read data from.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     * @return the string ID found.
     */
    private String readID(InputStream stream) throws IOException {
        //1) Load the 4 byte Identifier for the current Chunk Type
        byte[] bytID = new byte[4];
        readStream(stream, bytID, 0, bytID.length);

        //2) Convert the bytes to a String to complete reading the chunk ID
        return new String(bytID);
    }

    /**
     * Returns the 4-byte (Int type) length of the current chunk being read off the stream.
     * @param stream InputStream to read data from.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     * @return integer length of this chunk.
     */
    private int readChunkLength(InputStream stream) throws IOException {
        //1) Load the 4 byte length for the current Chunk Type
        byte[] bytLength = new byte[4];
        readStream(stream, bytLength, 0, bytLength.length);

        //2) Convert the bytes to an Integer and return, completing this loop
        return convertToInt(bytLength, 0, bytLength.length);
    }

    /**
     * Convert a stream of bytes to an integer value.
     * @param bytArray The byte array to convert.
     * @param intOffset The offset in to the byte array to begin reading from.
     * @param intSize Number of bytes to read from the starting point.
     * @return a converted Integer value.
     */
    private int convertToInt(byte[] bytArray, int intOffset, int intSize) {
        int intValue = 0;

        //Run through the byte stream (converting it to an integer value)
        for (int intIndex = 0; intIndex < intSize; intIndex++) {
            // Bytes are combined most significant first, so big-endian order is assumed. The mask
            // stops negative bytes from sign-extending. For example, 0x01 0x02 gives 258. With
            // four bytes and a top byte of 0x80 or more, the result is negative.
            intValue += (bytArray[intOffset + intIndex] & 0x000000FF);

            // The shift happens only between bytes, so the last byte stays in the low 8 bits.
            if (intIndex < (intSize - 1)) {
                intValue <<= 8;
            }

        }

        return intValue;
    }

    /**
     * Slightly modified stream reading mechanism that causes the thread to Block until
     * the requested length is found.
     * @param stream InputStream to read data from.
     * @param bytArray The target byte array to hold the read bytes.
     * @param intOffset Starting point the bytes will be copied to within <code>bytArray</code>.
     * @param intSize Length of data to copy from available stream bytes to the <code>bytArray</code>.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private void readStream(InputStream stream, byte[] bytArray, int intOffset, int intSize) throws IOException {
        int intIndex = 0;

        // Use intIndex to determine how much is still to be read
        // Each successful read we increment by the amount read
        // This loop will not exit until the Total amount of requested bytes has been
        // acquired from the stream
        while (intIndex < intSize) {
            int intRead = stream.read(bytArray, (intIndex + intOffset), (intSize - intIndex));
            if (intRead < 0) {
                throw new EOFException();
            }
            intIndex += intRead;
        }
    }

    /**
     * Reads the Author / Description chunk from the stream.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private void loadATHR(InputStream stream, int intChunkLength) throws IOException {
        int intStrStart = 0;
        int intStrEnd = 0;
        int intStrIndex = 0;
        String strFullDesc = "";
        String[] strDesc = new String[4];

        log.info("Found Chunk - ATHR, reading...");

        // Up to four zero-terminated strings are taken: the author, then three description lines.
        byte[] bytATHR = new byte[intChunkLength];

        readStream(stream, bytATHR, 0, bytATHR.length);

        for (intStrIndex = 0; intStrIndex < strDesc.length; intStrIndex++) {
            // Each scan stops at a zero byte or the end of the chunk. Missing strings therefore
            // come out empty instead of failing.
            while ((intStrEnd < bytATHR.length) && (bytATHR[intStrEnd] != 0)) {
                intStrEnd++;
            }

            strDesc[intStrIndex] = new String(bytATHR, intStrStart, intStrEnd - intStrStart);

            strFullDesc = strFullDesc + strDesc[intStrIndex];

            // Separators go only after non-empty parts before the last one. For example,
            // "Bob\0Map\0" gives "Bob\nMap\n".
            if ((intStrIndex < strDesc.length - 1) && (!strDesc[intStrIndex].equals(""))) {
                strFullDesc += "\n";
            }

            // This steps past the terminator so the next string starts after it.
            if (intStrEnd < bytATHR.length) {
                intStrEnd++;
            }
            intStrStart = intStrEnd;
        }

        log.info("  Author : " + strDesc[0]);
        log.info("  Desc   : " + strDesc[1]);
        log.info("         : " + strDesc[2]);
        log.info("         : " + strDesc[3]);

        mapDescription = strFullDesc;
    }

    /**
     * Load the Map Header Properties.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     * @return boolean indicating if this is an LSB map file.
     */
    private boolean loadMPHD(InputStream stream, int intChunkLength) throws IOException {
        log.info("Found Chunk - MPHD, reading...");

        log.info("  loading map header.");

        boolean blnLSB = false;

        byte[] bytMPHD = new byte[intChunkLength];
        readStream(stream, bytMPHD, 0, bytMPHD.length);

        // Fields up to byte 23 are always read, so shorter headers are rejected. Bytes from 24
        // onward are optional and are read only when present.
        if (bytMPHD.length < 24) {
            throw new IOException("Map header too short: " + bytMPHD.length + " bytes");
        }

        //1) Check the loaded FMP Header has a version which is supported
        if (bytMPHD[0] > 1) {
            log.error("Map is not supported (version higher than 1.0)");
        }

        //2) Determine if Map is MSB or LSB
        if (bytMPHD[2] == 1) {
            //Data is in LSB and needs to be converted into MSB (To ensure compatibility with Byte2Int conversions)
            blnLSB = true;

            // The header is turned into MSB order by swapping 16-bit pairs. Bytes 0..3 are
            // single-byte fields. Bytes 24..27 hold a palette index and three RGB bytes, so both
            // are left unswapped. The bound stops a trailing odd byte from being paired.
            for (int intIndex = 4; intIndex + 1 < bytMPHD.length; intIndex += 2) {
                if (!((intIndex >= 24) && (intIndex < 28))) {
                    byte bytTemp = bytMPHD[intIndex];
                    bytMPHD[intIndex] = bytMPHD[intIndex + 1];
                    bytMPHD[intIndex + 1] = bytTemp;
                }
            }
        }

        //3) Assign data for the Map Header Block
        mapType = bytMPHD[3];

        if (mapType > 3) {
            log.error("Map is not supported (unknown type)");
        }

        //Byte array too small for an int therefore bitwise shifting will be performed
        mapWidth = (((bytMPHD[4] & 0x000000FF) << 8) | (bytMPHD[5] & 0x000000FF));
        mapHeight = (((bytMPHD[6] & 0x000000FF) << 8) | (bytMPHD[7] & 0x000000FF));
        blockWidth = (((bytMPHD[12] & 0x000000FF) << 8) | (bytMPHD[13] & 0x000000FF));
        blockHeight = (((bytMPHD[14] & 0x000000FF) << 8) | (bytMPHD[15] & 0x000000FF));
        colorDepth = (((bytMPHD[16] & 0x000000FF) << 8) | (bytMPHD[17] & 0x000000FF));
        blockByteSize = (((bytMPHD[18] & 0x000000FF) << 8) | (bytMPHD[19] & 0x000000FF));
        numberOfBlocks = (((bytMPHD[20] & 0x000000FF) << 8) | (bytMPHD[21] & 0x000000FF));
        numberOfImages = (((bytMPHD[22] & 0x000000FF) << 8) | (bytMPHD[23] & 0x000000FF));

        //Determine the 'real' pixel width and height of the map
        mapWidthPixels = (mapWidth * blockWidth);
        mapHeightPixels = (mapHeight * blockHeight);

        //Set the TransParent colour if it has not yet been set by the user..
        //..not ideal
        if ((bytMPHD.length > 24) && (this.transparentColour == -1)) {
            if (this.colorDepth == 8) {
                this.transparentColour = (bytMPHD[24] & 0x000000FF);
            } else if (bytMPHD.length >= 28) {
                this.transparentColour = ((bytMPHD[25] & 0x000000FF) << 16) | ((bytMPHD[26] & 0x000000FF) << 8) | (bytMPHD[27] & 0x000000FF);
            }
        }

        //Set future properties
        if (bytMPHD.length >= 36) {
            this.blockGapX = (((bytMPHD[28] & 0x000000FF) << 8) | (bytMPHD[29] & 0x000000FF));
            this.blockGapY = (((bytMPHD[30] & 0x000000FF) << 8) | (bytMPHD[31] & 0x000000FF));
            this.blockStaggerX = (((bytMPHD[32] & 0x000000FF) << 8) | (bytMPHD[33] & 0x000000FF));
            this.blockStaggerY = (((bytMPHD[34] & 0x000000FF) << 8) | (bytMPHD[35] & 0x000000FF));
        } else {
            this.blockGapX = blockWidth;
            this.blockGapY = blockHeight;
            this.blockStaggerX = 0;
            this.blockStaggerY = 0;
        }

        if (bytMPHD.length >= 38) {
            this.clickMask = (((bytMPHD[36] & 0x000000FF) << 8) | (bytMPHD[37] & 0x000000FF));
        } else {
            this.clickMask = 0;
        }

        log.info("  FMP version   : " + Integer.toString(bytMPHD[0]) + "." + Integer.toString(bytMPHD[1]));
        log.info("  MapWidth      : " + Integer.toString(mapWidth));
        log.info("  MapHeight     : " + Integer.toString(mapHeight));
        log.info("  BlockWidth    : " + Integer.toString(blockWidth));
        log.info("  BlockHeight   : " + Integer.toString(blockHeight));
        log.info("  ColourDepth   : " + Integer.toString(colorDepth));
        log.info("  BlockByteSize : " + Integer.toString(blockByteSize));
        log.info("  NoOfBlocks    : " + Integer.toString(numberOfBlocks));
        log.info("  NoOfImages    : " + Integer.toString(numberOfImages));

        return blnLSB;
    }

    /**
     * Load the palette.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private void loadCMAP(InputStream stream, int intChunkLength) throws IOException {
        log.info("Found Chunk - CMAP, reading...");

        // Each palette entry is 3 bytes, so 768 bytes give 256 entries.
        log.info("  loading " + Integer.toString(intChunkLength / 3) + " entries.");

        colorMap = new byte[intChunkLength];

        // Read the ColorMap in from the File
        readStream(stream, colorMap, 0, colorMap.length);
    }

    /**
     * Load the BlockData.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @param blnLSB <code>true</code> if the map uses Least Significant Byte byte order.
     * @param blockImageIndexes Holds the block images (composite scenery).
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private void loadBKDT(InputStream stream, int intChunkLength, boolean blnLSB, int[][] blockImageIndexes) throws IOException {
        log.info("Found Chunk - BKDT, reading...");

        log.info("  loading " + Integer.toString(numberOfBlocks) + " blocks.");

        // Each record is read up to byte 31, so blockByteSize must be at least 32. The long
        // product prevents int overflow when checking that all records fit in the chunk. Bytes
        // past 31 in a record are read and ignored.
        if ((blockByteSize < 32) || ((long) blockByteSize * numberOfBlocks > intChunkLength)) {
            throw new IOException("Invalid block data size: " + blockByteSize);
        }

        byte[] bytBKDT = new byte[blockByteSize];

        //Create the block data structure
        blocks = new Block[numberOfBlocks];

        // Read in the Block Data
        for (int i = 0; i < numberOfBlocks; i++) {
            //Read the next PointerBlock into the byte array
            readStream(stream, bytBKDT, 0, bytBKDT.length);

            if (blnLSB == true) //Manual LSB to MSB conversion
            {
                byte bytTemp;

                //Swap the 6 int values (24 bytes)
                for (int intIndex = 0; intIndex < 6 * 4; intIndex += 4) {
                    bytTemp = bytBKDT[intIndex];
                    bytBKDT[intIndex] = bytBKDT[intIndex + 3];
                    bytBKDT[intIndex + 3] = bytTemp;
                    bytTemp = bytBKDT[intIndex + 1];
                    bytBKDT[intIndex + 1] = bytBKDT[intIndex + 2];
                    bytBKDT[intIndex + 2] = bytTemp;
                }

                //Swap the following two 16bit values
                bytTemp = bytBKDT[6 * 4];
                bytBKDT[6 * 4] = bytBKDT[(6 * 4) + 1];
                bytBKDT[(6 * 4) + 1] = bytTemp;
                bytTemp = bytBKDT[(6 * 4) + 2];
                bytBKDT[(6 * 4) + 2] = bytBKDT[(6 * 4) + 3];
                bytBKDT[(6 * 4) + 3] = bytTemp;
            }

            //Determine the Image array offset  - Basic Map Type is the BlockSize, and non basic
            //is multi-plane (only needed for if not Basic)
            long lngImageByteSize;

            // For basic maps the image fields are byte offsets into BGFX, and dividing by one
            // image's size gives an image index. The +1 makes 15-bit depth count as 2 bytes. For
            // example, 32x32 at 16-bit is 2048 bytes, so offset 4096 is image 2. Other map types
            // store indexes directly.
            if (mapType == 0) {
                lngImageByteSize = (long) blockWidth * blockHeight * ((colorDepth + 1) / 8);
            } else {
                lngImageByteSize = 1;
            }

            // A zero size, from a zero block dimension or a depth below 7, would make the
            // divisions below divide by zero.
            if ((lngImageByteSize <= 0) || (lngImageByteSize > Integer.MAX_VALUE)) {
                throw new IOException("Invalid block image size: " + lngImageByteSize);
            }

            int intImageByteSize = (int) lngImageByteSize;

            Block block = new Block(i);

            blockImageIndexes[i][0] = convertToInt(bytBKDT, 0, 4) / intImageByteSize;
            blockImageIndexes[i][1] = convertToInt(bytBKDT, 4, 4) / intImageByteSize;
            blockImageIndexes[i][2] = convertToInt(bytBKDT, 8, 4) / intImageByteSize;
            blockImageIndexes[i][3] = convertToInt(bytBKDT, 12, 4) / intImageByteSize;
            block.setUserData(1, convertToInt(bytBKDT, 16, 4));
            block.setUserData(2, convertToInt(bytBKDT, 20, 4));
            block.setUserData(3, convertToInt(bytBKDT, 24, 2));
            block.setUserData(4, convertToInt(bytBKDT, 26, 2));
            block.setUserData(5, convertToInt(bytBKDT, 28, 1));
            block.setUserData(6, convertToInt(bytBKDT, 29, 1));
            block.setUserData(7, convertToInt(bytBKDT, 30, 1));

            // TODO Refactor
            block.setFlag(CollisionFlag.NORTH_WEST, ((bytBKDT[31] & 0x01) != 0));
            block.setFlag(CollisionFlag.NORTH_EAST, ((bytBKDT[31] & 0x02) != 0));
            block.setFlag(CollisionFlag.SOUTH_WEST, ((bytBKDT[31] & 0x04) != 0));
            block.setFlag(CollisionFlag.SOUTH_EAST, ((bytBKDT[31] & 0x08) != 0));

            // Each side flag copies one corner flag, so the corner flags must be set first.
            block.setFlag(CollisionFlag.NORTH, block.hasFlag(CollisionFlag.NORTH_WEST));
            block.setFlag(CollisionFlag.SOUTH, block.hasFlag(CollisionFlag.SOUTH_EAST));
            block.setFlag(CollisionFlag.WEST, block.hasFlag(CollisionFlag.SOUTH_WEST));
            block.setFlag(CollisionFlag.EAST, block.hasFlag(CollisionFlag.NORTH_EAST));

            block.setFlag(CollisionFlag.TRIGGER, (bytBKDT[31] & 0x10) != 0);

            block.setFlag(CollisionFlag.UNUSED1, (bytBKDT[31] & 0x20) != 0);
            block.setFlag(CollisionFlag.UNUSED2, (bytBKDT[31] & 0x40) != 0);
            block.setFlag(CollisionFlag.UNUSED3, (bytBKDT[31] & 0x80) != 0);

            //Assign Block to Block index reference
            blocks[i] = block;
        }
    }

    /**
     * Load the animation data.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @param blnLSB <code>true</code> if the map uses Least Significant Byte byte order.
     * @return list of animation frames.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private int[][] loadANDT(InputStream stream, int intChunkLength, boolean blnLSB) throws IOException {
        //Variables
        int[][] frameLists = null;

        log.info("Found Chunk - ANDT, reading...");

        //Read the 'length' amount of data into a byte array (The Animation Data)
        byte[] bytANDT = new byte[intChunkLength];
        readStream(stream, bytANDT, 0, bytANDT.length);

        //Determine how many animation blocks there are (the last block will indicate FFFFFF )
        if (intChunkLength < 16) {
            throw new IOException("Animation data too short: " + intChunkLength + " bytes");
        }

        // For basic maps the frame entries are divided by blockByteSize below, so it must be
        // positive here. An MPHD chunk must therefore come before ANDT.
        if ((mapType == 0) && (blockByteSize <= 0)) {
            throw new IOException("Invalid block data size: " + blockByteSize);
        }

        int intIndex = 0;
        // Animation structures are stored at the end of the chunk and are read backwards, 16 bytes
        // each, until a structure whose first byte is 0xFF (-1 as a Java byte). For example, in a
        // 64-byte chunk the structures sit at 48 and 32, the terminator sits at 16, and 0..15
        // holds the frame lists, giving a count of 2.
        int intANDTPos = intChunkLength - 16; //We will be reading backwards

        while (bytANDT[intANDTPos] != -1) //Look for the ANDT array terminator (FFFFFFFF)
        {
            intANDTPos -= 16; //Each structure is 16 bytes long
            intIndex++;

            if (intANDTPos < 0) {
                throw new IOException("Animation data terminator not found");
            }
        }

        log.info("  loading " + Integer.toString(intIndex) + " animation blocks.");

        //Animation array that holds the AnimStructure types of each animation
        animations = new AnimStructure[intIndex];

        frameLists = new int[intIndex][]; //The array that will hold the frame lists

        //Create and Populate the Main AnimTypes, and Read each frame list
        intANDTPos = intChunkLength - 16;
        intIndex = 0;

        while (bytANDT[intANDTPos] != -1) //Look for the ANDT array terminator (FFFFFFFF)
        {
            //Create a new Animation typeStructure  - in the array
            animations[intIndex] = new AnimStructure();
            // These four fields are single signed bytes, so values from 0x80 upward read as
            // negative.
            animations[intIndex].type = bytANDT[intANDTPos + 0];
            animations[intIndex].delay = bytANDT[intANDTPos + 1];
            animations[intIndex].count = bytANDT[intANDTPos + 2];
            animations[intIndex].userData = bytANDT[intANDTPos + 3];

            // Only the three 32-bit words at +4, +8 and +12 are byte-swapped. The four single
            // bytes at +0..+3 have no byte order.
            if (blnLSB == true) //Manual LSB to MSB conversion - as the 3 int values are swapped
            {
                byte bytTemp;

                for (int intPos = 4; intPos < 16; intPos += 4) {
                    bytTemp = bytANDT[intANDTPos + intPos + 0];
                    bytANDT[intANDTPos + intPos + 0] = bytANDT[intANDTPos + intPos + 3];
                    bytANDT[intANDTPos + intPos + 3] = bytTemp;
                    bytTemp = bytANDT[intANDTPos + intPos + 1];
                    bytANDT[intANDTPos + intPos + 1] = bytANDT[intANDTPos + intPos + 2];
                    bytANDT[intANDTPos + intPos + 2] = bytTemp;
                }
            }

            //Determine the offset for the frame list
            int intOffset1 = convertToInt(bytANDT, intANDTPos + 8, 4); //Offset to start of frame list
            int intOffset2 = convertToInt(bytANDT, intANDTPos + 12, 4); //Offset to end of frame list

            // The frame list offsets are measured from the end of the chunk and are normally
            // negative. For example, with a 64-byte chunk, offset1 -60 and offset2 -52, the list
            // starts at byte 0 and spans 8 bytes, giving 2 frames.
            long lngFrameListStart = (long) intChunkLength + intOffset1 - 4;
            long lngFrameListBytes = (long) intOffset2 - intOffset1;

            // The loop below reads numberOfFrames + 1 entries, one more than the span between the
            // offsets. The check therefore reserves room for that extra entry. In the example, 0 +
            // 3 * 4 = 12, which must not exceed 64.
            if ((lngFrameListBytes < 0) || (lngFrameListStart < 0)
                    || (lngFrameListStart + ((lngFrameListBytes / 4) + 1) * 4 > intChunkLength)) {
                throw new IOException("Animation frame list out of range");
            }

            //Set animation frames
            animations[intIndex].numberOfFrames = (intOffset2 - intOffset1) / 4; //Determine # of frames
            animations[intIndex].currentFrameIndex = 1; //Start at frame 1, not 0! - Important Detail!

            //Load the frames into the frame data array
            frameLists[intIndex] = new int[((intOffset2 - intOffset1) / 4) + 1];

            for (int i = 0; i < animations[intIndex].numberOfFrames + 1; i++) {
                // Each entry is swapped in place in bytANDT before it is converted, so the buffer
                // is left in MSB order.
                if (blnLSB == true) //Manual LSB to MSB conversion
                {
                    byte bytTemp;
                    bytTemp = bytANDT[intChunkLength + intOffset1 - 4];
                    bytANDT[intChunkLength + intOffset1 - 4] = bytANDT[intChunkLength + intOffset1 - 1];
                    bytANDT[intChunkLength + intOffset1 - 1] = bytTemp;
                    bytTemp = bytANDT[intChunkLength + intOffset1 - 3];
                    bytANDT[intChunkLength + intOffset1 - 3] = bytANDT[intChunkLength + intOffset1 - 2];
                    bytANDT[intChunkLength + intOffset1 - 2] = bytTemp;
                }

                frameLists[intIndex][i] = convertToInt(bytANDT, intChunkLength + intOffset1 - 4, 4);

                if (mapType == 0) //BasicMap
                {
                    // In basic maps a frame entry is a byte offset into the block data. For
                    // example, with 32-byte blocks, 96 becomes block 3.
                    frameLists[intIndex][i] = frameLists[intIndex][i] / blockByteSize;
                }

                // This advances to the next 4-byte frame entry. intOffset1 is a local copy, so the
                // structure's own offset is not changed.
                intOffset1 += 4;
            }

            intANDTPos -= 16; //Jump to next structure
            intIndex++;
        } //while bytANDT..

        return frameLists;
    }

    /**
     * Load the blocky graphics.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @param component The image observer for this map handler.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private void loadBGFX(InputStream stream, int intChunkLength, Component component) throws IOException {
        int intColor;

        //Image holders
        Image imgTemp;
        Graphics gfxTemp;
        MemoryImageSource objMemSource;

        log.info("Found Chunk - BGFX, reading...");

        log.info("  loading " + Integer.toString(numberOfImages) + " images.");

        // The check counts at least one byte per pixel, and the long product keeps the total from
        // overflowing int. All numberOfImages images must fit inside the chunk.
        long lngImageBytes = (long) blockWidth * blockHeight * Math.max((colorDepth + 1) / 8, 1);

        if ((lngImageBytes > Integer.MAX_VALUE) || (lngImageBytes * numberOfImages > intChunkLength)) {
            throw new IOException("Block graphics exceed chunk length");
        }

        // Read in the BlockyGraphics
        byte[] bytBGFX = new byte[blockWidth * blockHeight * ((colorDepth + 1) / 8)];

        blockImages = new Image[numberOfImages]; //The Block Image Array

        //Get the current graphics configuration to create the images in
        //Images created using Toolkit.createImage( ) or <canvas>.createImage( ) may be able to be faster copied, but this will not allow alpha
        GraphicsConfiguration objConfig = component.getGraphicsConfiguration();

        //Loop through the Block Data with (i) being the current block structure offset
        for (int intLoop = 0; intLoop < numberOfImages; intLoop++) {
            //Read the next Image into the byte array
            readStream(stream, bytBGFX, 0, bytBGFX.length);

            //Create an integer array to hold the RGB values
            int[] intrgbBlockGfx = new int[blockWidth * blockHeight];

            int intPixelIndex = 0; //The current pixel within the block image

            boolean isAlphaPresent = false;

            //Derive the RGB values from the loaded bytBlockGFX array to the intBlockGfx array
            for (int intY = 0; intY < blockHeight; intY++) {
                for (int intX = 0; intX < blockWidth; intX++) {
                    int r, g, b;

                    switch (colorDepth) {
                        case 32:
                            // In 32-bit data the first byte of each pixel is skipped, and bytes
                            // 1..3 are R, G, B.
                            r = bytBGFX[intPixelIndex * 4 + 1] & 0x000000FF;
                            g = bytBGFX[intPixelIndex * 4 + 2] & 0x000000FF;
                            b = bytBGFX[intPixelIndex * 4 + 3] & 0x000000FF;
                            break;
                        case 24:
                            r = bytBGFX[intPixelIndex * 3 + 0] & 0x000000FF;
                            g = bytBGFX[intPixelIndex * 3 + 1] & 0x000000FF;
                            b = bytBGFX[intPixelIndex * 3 + 2] & 0x000000FF;
                            break;
                        case 16:
                            // bits per pixel  5         6           5
                            // format          R R R R R G G G G G G B B B B B
                            r = (bytBGFX[intPixelIndex * 2 + 0]) & 0xf8;
                            g = ((bytBGFX[intPixelIndex * 2 + 0] & 0x07)
                                    << 3 | (bytBGFX[intPixelIndex * 2 + 1] & 0xFF) >> 5) << 2;
                            b = (bytBGFX[intPixelIndex * 2 + 1] & 0x1f) << 3;
                            r &= 0xff;
                            r |= r >> 5;
                            g &= 0xff;
                            g |= g >> 6;
                            b &= 0xff;
                            b |= b >> 5;
                            break;
                        case 15:
                            // bits per pixel  1 5         5         5
                            // format          X R R R R R G G G G G B B B B B
                            r = (bytBGFX[intPixelIndex * 2 + 0] & 0x7c) << 1;
                            g = ((bytBGFX[intPixelIndex * 2 + 0] & 0x03)
                                    << 3 | (bytBGFX[intPixelIndex * 2 + 1] & 0xFF) >> 5) << 3;
                            b = (bytBGFX[intPixelIndex * 2 + 1] & 0x1f) << 3;
                            r &= 0xff;
                            r |= r >> 5;
                            g &= 0xff;
                            g |= g >> 5;
                            b &= 0xff;
                            b |= b >> 5;
                            break;
                        case 8:
                            // CMAP holds 3-byte RGB entries, so index n starts at byte 3n. CMAP
                            // must therefore be read before BGFX for 8-bit maps.
                            int intPaletteIndex = (bytBGFX[intPixelIndex] & 0x000000FF) * 3;
                            if ((colorMap == null) || (intPaletteIndex + 2 >= colorMap.length)) {
                                throw new IOException("Palette index out of range: " + (intPaletteIndex / 3));
                            }
                            r = colorMap[intPaletteIndex + 0] & 0x000000FF;
                            g = colorMap[intPaletteIndex + 1] & 0x000000FF;
                            b = colorMap[intPaletteIndex + 2] & 0x000000FF;
                            break;
                        // Unsupported depths produce black pixels.
                        default:
                            r = 0;
                            g = 0;
                            b = 0;

                            break;
                    }

                    //Combine the colour parts into a valid RGB int array entry
                    if (colorDepth == 8) {
                        if ((bytBGFX[intPixelIndex] & 0x000000FF) == transparentColour) {
                            // A value of 0 has alpha 0, so the pixel is fully transparent.
                            intColor = 0; // and make the pixel transparent
                            isAlphaPresent = true; //force an Alpha value into the image
                        } else {
                            // Alpha 0xFF marks the pixel as opaque.
                            intColor = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    } else {
                        if (((r << 16) | (g << 8) | b) == transparentColour) {
                            intColor = 0; // and make the pixel transparent
                            isAlphaPresent = true; //force an Alpha value into the image
                        } else {
                            intColor = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    }

                    // The pixel index addresses the output directly, and the source bytes are
                    // found through it times the bytes per pixel.
                    intrgbBlockGfx[intPixelIndex++] = intColor;
                }
            }

            //Add the image to the block image array
            objMemSource = new MemoryImageSource(blockWidth, blockHeight, intrgbBlockGfx, 0, blockWidth);
            imgTemp = component.createImage(objMemSource);

            //Opaque image unless a transparent pixel was found
            if (!isAlphaPresent) {
                blockImages[intLoop] = objConfig.createCompatibleImage(blockWidth, blockHeight);
            } else {
                blockImages[intLoop] = objConfig.createCompatibleImage(blockWidth, blockHeight, Transparency.BITMASK);
            }

            //Draw the image into the block image, ready for external usage
            gfxTemp = blockImages[intLoop].getGraphics();
            gfxTemp.drawImage(imgTemp, 0, 0, null);

            //Dispose the graphics
            imgTemp.flush();
            gfxTemp.dispose();
        }
    }

    /**
     * Loads a Calvevel map file. Creates input stream and delegates to the method
     * accepting a <code>InputStream</code> object. The <code>Component</code> is needed for
     * creating <code>Image</code> objects.
     * @param strFileName Name of the Calvevel Map Description file (.fmp) to open and load.
     * @param component The image observer for this map handler.
     */
    public void loadMap(String strFileName, Component component) {
        loadMap(new File(strFileName), component);
    }

    /**
     * Loads a Calvevel map file. Creates input stream and delegates to the method
     * accepting a <code>InputStream</code> object. The <code>Component</code> is needed for
     * creating <code>Image</code> objects.
     * @param file Calvevel Map Description file (.fmp) to open and load.
     * @param component The image observer for this map handler.
     */
    public void loadMap(File file, Component component) {
        try {
            log.info("loadMap() - loading \"" + file.toString() + "\"...");

            // Create an input stream object for the given file
            InputStream stream = new FileInputStream(file);
            loadMap(stream, component);
        } catch (IOException e) {
            log.error("loadMap() - cannot create InputStream", e);
        }
    }

    /**
     * Loads the data for a layer (or body) from the stream.
     * @param stream InputStream to read data from.
     * @param intChunkLength The length of this chunk header.
     * @param blnLSB <code>true</code> if the map uses Least Significant Byte byte order.
     * @return the block / animation indexes of the layer.
     * @throws IOException if the end of the stream is reached or the stream has been closed.
     */
    private short[][] loadLayer(InputStream stream, int intChunkLength, boolean blnLSB) throws IOException {
        if (numberOfLayers == 0) {
            log.info("Found Chunk - BODY, reading...");
        } else {
            log.info("Found Chunk - LYR" + Integer.toString(numberOfLayers) + ", reading...");
        }

        // Every non-RLE cell takes exactly 2 bytes, so the whole layer must fit in the chunk. RLE
        // layers (type 2) have no fixed size and are bounded cell by cell instead.
        if ((mapType != 2) && ((long) mapWidth * mapHeight * 2 > intChunkLength)) {
            throw new IOException("Layer data exceeds chunk length");
        }

        // The layer is indexed [row][column], that is [y][x], as every caller does.
        short[][] shtMapLayer = new short[mapHeight][mapWidth];
        short shtRLEValue;
        int intRLECount, intY, intX;
        byte bytTemp;

        byte[] bytBODY = new byte[2];

        intY = 0;

        //Read the Height * Width body data
        while (intY < mapHeight)
        {
            intX = 0;

            while (intX < mapWidth) {
                //Read the next PointerBlock into the byte array
                readStream(stream, bytBODY, 0, bytBODY.length);

                if (blnLSB == true) //Manual LSB to MSB conversion
                {
                    bytTemp = bytBODY[0];
                    bytBODY[0] = bytBODY[1];
                    bytBODY[1] = bytTemp;
                }

                if (mapType == 2) //RLE type map
                {
                    // The high byte is sign-extended when shifted, so the run count is already a
                    // signed 16-bit value: 0x00 0x03 gives 3, and 0xFF 0xFD gives -3.
                    intRLECount = (bytBODY[0] << 8) | (bytBODY[1] & 0xFF);

                    if (intRLECount >= 32768) {
                        intRLECount = (0 - 65536 + intRLECount);
                    }

                    // A positive count means that many literal values follow, each read as its own
                    // 2-byte word. Runs must end within the current row, or an IOException is
                    // thrown.
                    if (intRLECount > 0) {
                        //Read the given number of values from the stream
                        do {
                            readStream(stream, bytBODY, 0, bytBODY.length);

                            if (blnLSB == true) //Manual LSB to MSB conversion
                            {
                                bytTemp = bytBODY[0];
                                bytBODY[0] = bytBODY[1];
                                bytBODY[1] = bytTemp;
                            }

                            if (intX >= mapWidth) {
                                throw new IOException("Layer data exceeds map width");
                            }

                            shtMapLayer[intY][intX] = (short) ((bytBODY[0] << 8) | (bytBODY[1] & 0xFF));

                            intX++;
                        } while (--intRLECount > 0);
                    } else {
                        //Get the RLE code value
                        readStream(stream, bytBODY, 0, bytBODY.length);

                        if (blnLSB == true) //Manual LSB to MSB conversion
                        {
                            bytTemp = bytBODY[0];
                            bytBODY[0] = bytBODY[1];
                            bytBODY[1] = bytTemp;
                        }

                        shtRLEValue = (short) ((bytBODY[0] << 8) | (bytBODY[1] & 0xFF));

                        //Sets array based upon the RLE code
                        while (intRLECount < 0) {
                            if (intX >= mapWidth) {
                                throw new IOException("Layer data exceeds map width");
                            }

                            shtMapLayer[intY][intX] = shtRLEValue;

                            intX++;
                            intRLECount++;
                        }
                    }

                    // Both run kinds have already advanced intX past the cells they wrote. This
                    // step backs off by one so the shared intX++ below lands on the next free
                    // cell. For example, a run of 3 from x=0 leaves x=3, goes back to 2, and the
                    // increment below gives 3.
                    intX--;
                } else {
                    //store the current data from tempbuf into array
                    shtMapLayer[intY][intX] = (short) ((bytBODY[0] << 8) | (bytBODY[1] & 0xFF));

                    // For basic maps (type 0), non-negative values are byte offsets into the block
                    // data and are divided down to block indexes. Negative values refer to
                    // animations and are divided by the 16-byte ANDT structure size. For example,
                    // with blockByteSize 32 an offset of 96 becomes block 3, and -32 becomes -2,
                    // which layerEntry maps to animations[1]. Other map types keep the raw values.
                    if (shtMapLayer[intY][intX] >= 0) {
                        if (mapType == 0) //BasicMap
                        {
                            shtMapLayer[intY][intX] /= blockByteSize;
                        }
                    } else {
                        if (mapType == 0) //BasicMap
                        {
                            shtMapLayer[intY][intX] /= 16;
                        }
                    }
                }

                intX++;
            }

            intY++;
        }

        // map loaded
        return shtMapLayer;
    }

    /**
     * Loads Calvevel map data from the stream, used by the other loadMap methods.
     * @param stream InputStream to read data from.
     * @param component The image observer for this map handler.
     */
    public void loadMap(InputStream stream, Component component) {
        //Variables
        int intChunkLength;

        String strID;

        boolean blnLSB = false;

        //Storage for the block / animation indexes of each layer
        short[][][] idxLayers = new short[MAX_NO_OF_LAYERS][][];
        int[][] blockImageIndexes = null;

        //Stores the map layers as Block / AnimStructure references
        layers = new Object[MAX_NO_OF_LAYERS][][];

        int[][] animationBlocksIdx = null;

        log.info("loading map...");

        // initialisation
        numberOfLayers = 0;

        try {
            //LoadFMP
            //1) Check For the FMAP type (so we know for sure this is a Calvevel File)
            strID = readID(stream); //Reads the ID off the stream

            intChunkLength = readChunkLength(stream); //Reads the Chunk Length (relative to the current ID)

            String strForm = readID(stream); //Reads the form type off the stream

            if ((strID.equals(CHUNK_FORM)) && (strForm.equals(CHUNK_FMAP))) {
                // The FORM length includes the 4-byte form type that was already read.
                int intBytesToGo = intChunkLength - 4; //Form Size Amount

                while (intBytesToGo > 0) {
                    //go to the next chunk
                    strID = readID(stream); //Reads the ID off the stream
                    intChunkLength = readChunkLength(stream); //Reads the Chunk Length (relative to the current ID)

                    // Each chunk costs its 8 header bytes plus its data, and a chunk may not claim
                    // more than is left in the form.
                    intBytesToGo -= 8;

                    if ((intChunkLength < 0) || (intChunkLength > intBytesToGo)) {
                        throw new IOException("Chunk " + strID + " length out of range: " + intChunkLength);
                    }

                    boolean blnChunkRead = false;

                    //Do the appropriate operations for the current Chunk Type
                    if (strID.equals(CHUNK_ATHR)) {
                        loadATHR(stream, intChunkLength);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_MPHD)) {
                        blnLSB = loadMPHD(stream, intChunkLength);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_CMAP)) {
                        loadCMAP(stream, intChunkLength);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_BKDT)) {
                        // This is sized from the numberOfBlocks set by the most recent MPHD.
                        blockImageIndexes = new int[numberOfBlocks][4]; //Holds the block images (composite scenery)

                        loadBKDT(stream, intChunkLength, blnLSB, blockImageIndexes);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_ANDT)) {
                        animationBlocksIdx = loadANDT(stream, intChunkLength, blnLSB);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_BGFX)) {
                        loadBGFX(stream, intChunkLength, component);
                        blnChunkRead = true;
                    } else if (strID.equals(CHUNK_BODY) && (numberOfLayers < idxLayers.length)) {
                        idxLayers[numberOfLayers] = loadLayer(stream, intChunkLength, blnLSB);
                        blnChunkRead = true;
                        numberOfLayers++;
                    } else if (strID.startsWith(CHUNK_LYR) && (numberOfLayers < idxLayers.length)) {
                        idxLayers[numberOfLayers] = loadLayer(stream, intChunkLength, blnLSB);
                        blnChunkRead = true;
                        numberOfLayers++;
                    }

                    //Skip chunks that are not handled
                    if (!blnChunkRead) {
                        log.info("Found Chunk - " + strID + ", skipping...");
                        readStream(stream, new byte[intChunkLength], 0, intChunkLength); //Skip the unwanted data, ensuring that array positions will be correct
                    }

                    intBytesToGo -= intChunkLength;
                }

                //Set some properties / attributes now the map is loaded..
                // map is loaded and all resources are in place and correct
                this.mapLoaded = true;

                log.info("Map loaded succesfully.");
            } else {
                throw new IOException("Not a Calvevel map (FORM/FMAP): " + strID + " " + strForm);
            }

            stream.close(); //close the stream object

            //Allocate Animation FrameRefs
            if (animationBlocksIdx != null) {
                for (int i = 0; i < animations.length; i++) {
                    animations[i].frames = new Block[animationBlocksIdx[i].length];

                    for (int j = 0; j < animationBlocksIdx[i].length; j++) {
                        animations[i].frames[j] = blockAt(animationBlocksIdx[i][j]);
                    }
                }
            }

            //Assign each layer to a 2 Dimensional Object array
            for (int i = 0; i < numberOfLayers; i++) //Step through each layer
            {
                // Create a new layer
                layers[i] = new Object[mapHeight][mapWidth];

                for (int j = 0; j < mapHeight; j++) {
                    for (int k = 0; k < mapWidth; k++) {
                        //Add the Block or Animation to the array position as an Object
                        layers[i][j][k] = layerEntry(idxLayers[i][j][k]);
                    }
                }
            }

            // The layer that currentLayerIndex names is the current layer of the new map.
            currentLayer = layers[currentLayerIndex];

            // Validation must come first, because assignImagesToBlocks indexes blockImages without
            // checks.
            validateBlockImageIndexes(blockImageIndexes);
            assignImagesToBlocks(blockImageIndexes, component);
        } catch (IOException e) {
            log.error(e);

            // A map that fails part way leaves no layers or blocks to draw or look up, and its
            // stream is closed as after a load.
            numberOfLayers = 0;
            mapWidth = 0;
            mapHeight = 0;
            try {
                stream.close();
            } catch (IOException eClose) {
                log.error(eClose);
            }
        }
    }

    /**
     * Assigns the block images (composite scenery) to block.
     * @param blockImageIndexes Holds the block images (composite scenery).
     * @param component The image observer for this map handler.
     */
    private void assignImagesToBlocks(int[][] blockImageIndexes, Component component) {
        int i;
        Image objImage;
        Graphics objGfx = null;

        //Get the current graphics configuration to create the images in
        //Images created using Toolkit.createImage( ) or <canvas>.createImage( ) may be able to be faster copied, but this will not allow alpha

        GraphicsConfiguration objConfig = component.getGraphicsConfiguration();

        for (i = 0; i < numberOfBlocks; i++) {
            objImage = null;
            objGfx = null;

            // If any of the upper image indexes are non 0, the block image is a composite,
            // so a new image is created and all parts are drawn onto it
            if ((blockImageIndexes[i][1] != 0) || (blockImageIndexes[i][2] != 0) || (blockImageIndexes[i][3] != 0)) //complex image
            {
                //Create a new blank image, with alpha..
                objImage = objConfig.createCompatibleImage(blockWidth, blockHeight, Transparency.BITMASK);
                objGfx = objImage.getGraphics();

                //draw on the base image
                objGfx.drawImage(blockImages[blockImageIndexes[i][0]], 0, 0, null);
            } else if (blockImageIndexes[i][0] != 0) //easy image
            {
                objImage = blockImages[blockImageIndexes[i][0]];
            }

            if (blockImageIndexes[i][1] != 0) {
                //draw on the next image part
                objGfx.drawImage(blockImages[blockImageIndexes[i][1]], 0, 0, null);
            }

            if (blockImageIndexes[i][2] != 0) {
                //draw on the next image part
                objGfx.drawImage(blockImages[blockImageIndexes[i][2]], 0, 0, null);
            }

            if (blockImageIndexes[i][3] != 0) {
                //draw on the next image part
                objGfx.drawImage(blockImages[blockImageIndexes[i][3]], 0, 0, null);
            }

            //Set the blockdata's BlockImage value to the constructed image
            blocks[i].setImage(objImage);

            //Free resources
            if (objGfx != null) {
                objGfx.dispose();
            }
        }
    }

    /**
     * Returns the loaded block with the given index.
     * @param index The block index read from the map data.
     * @return the block.
     * @throws IOException if the index does not refer to a loaded block.
     */
    private Block blockAt(int index) throws IOException {
        if ((blocks == null) || (index < 0) || (index >= blocks.length)) {
            throw new IOException("Block index out of range: " + index);
        }
        return blocks[index];
    }

    /**
     * Returns the Block or Animation referenced by a layer value.
     * @param index The layer value read from the map data.
     * @return the Block or AnimStructure.
     * @throws IOException if the value does not refer to a loaded block or animation.
     */
    private Object layerEntry(short index) throws IOException {
        if (index >= 0) {
            return blockAt(index);
        }
        // Negative values n refer to animations[-n - 1]. For example, -1 is the first animation.
        if ((animations == null) || (-index - 1 >= animations.length)) {
            throw new IOException("Animation index out of range: " + (-index - 1));
        }
        return animations[-index - 1]; //Removes the number, returns array offset
    }

    /**
     * Checks that the block image indexes refer to loaded block images.
     * @param blockImageIndexes Holds the block images (composite scenery).
     * @throws IOException if an index does not refer to a loaded image.
     */
    private void validateBlockImageIndexes(int[][] blockImageIndexes) throws IOException {
        if (numberOfBlocks == 0) {
            return;
        }
        if ((blockImageIndexes == null) || (blockImageIndexes.length < numberOfBlocks)
                || (blocks == null) || (blocks.length < numberOfBlocks)) {
            throw new IOException("Block data missing");
        }
        int imageCount = (blockImages == null) ? 0 : blockImages.length;
        for (int i = 0; i < numberOfBlocks; i++) {
            for (int j = 0; j < 4; j++) {
                int index = blockImageIndexes[i][j];
                // Index 0 is accepted even when no images were loaded, since it means no image.
                if ((index < 0) || ((index != 0) && (index >= imageCount))) {
                    throw new IOException("Block image index out of range: " + index);
                }
            }
        }
    }

    /**
     * Checks the given map layer index to see if it exists within the
     * currently loaded Calvevel file data. Throws appropriate exception if
     * it does not exist.
     * @param intMapLayer The map layer to be checked.
     */
    private void validateMapLayer(int intMapLayer) {
        if ((intMapLayer < 0) || (intMapLayer >= numberOfLayers)) {
            throw new ArrayIndexOutOfBoundsException(" - 'intMapLayer' is out of bounds, there are only " + Integer.toString(numberOfLayers) + " layers : " + Integer.toString(intMapLayer));
        }
    }

    /**
     * Draws the current map layer onto the supplied canvas.
     * @param gfx Provides <code>Graphics2D</code> context to draw upon.
     */
    public void drawLayer(Graphics2D gfx) {
        drawLayer(gfx, currentLayerIndex);
    }

    /**
     * Draws the given map layer onto the supplied canvas.
     * @param gfx Provides <code>Graphics2D</code> context to draw upon.
     * @param layer The map layer to be drawn on the supplied context.
     */
    public void drawLayer(Graphics2D gfx, int layer) {
        // This also makes the drawn layer the current layer after the call.
        setCurrentLayer(layer);

        // The cast applies before the division. For example, x = 100.7 with 32-pixel blocks gives
        // column 3 and a 4-pixel offset within it.
        int xMapBlock = (int) xMap[layer] / blockWidth;
        int yMapBlock = (int) yMap[layer] / blockHeight;
        int xBlock = (int) xMap[layer] % blockWidth;
        int yBlock = (int) yMap[layer] % blockHeight;

        drawLayer(gfx, xMapBlock, yMapBlock, xBlock, yBlock);
    }

    /**
     * Draws the current layer of the map onto the supplied graphics context.
     * @param gfx Provides <code>Graphics2D</code> context to draw upon.
     * @param xMap Column of the first block to draw.
     * @param yMap Row of the first block to draw.
     * @param xBlock Pixel offset within the first block, X.
     * @param yBlock Pixel offset within the first block, Y.
     */
    private void drawLayer(Graphics2D gfx, int xMap, int yMap, int xBlock, int yBlock) {
        int x = screenOffsetX;
        int y = screenOffsetY;
        int xUpperBound = (screenOffsetX + screenWidth);
        int yUpperBound = (screenOffsetY + screenHeight);

        // map is drawn positive relative to the viewport
        // so decrement, not increment
        x -= (xBlock);
        y -= (yBlock);

        int xMapStart = xMap;
        int xStart = x;

        // Whole blocks are drawn until the viewport edge is passed. Rows and columns must exist
        // that far, which the setX and setY clamping provides when the map is at least as large as
        // the viewport.
        while (y < yUpperBound) {
            xMap = xMapStart;

            Object[] mapRow = currentLayer[yMap];

            x = xStart;

            while (x < xUpperBound) {
                Object graphicalResource = mapRow[xMap];
                Block block;

                // Whether referencing a Block or Animation, obtain a Block we can draw
                if (graphicalResource instanceof Block) {
                    block = (Block) graphicalResource;
                } else {
                    AnimStructure animation = (AnimStructure) graphicalResource;

                    // Animated cells draw the frame selected by currentFrameIndex, which
                    // updateAnimations advances.
                    block = animation.frames[animation.currentFrameIndex];
                }

                // Cells without an image leave the canvas unchanged.
                if (block.getImage() != null) {
                    gfx.drawImage(block.getImage(), x, y, null);
                }

                xMap++;
                x += blockWidth;
            }

            yMap++;
            y += blockHeight;
        }
    }

    /**
     * Draws all the layers of the currently loaded Calvevel map data.
     * Canvas will not be cleared before drawing.
     * @param gfx Provides <code>Graphics2D</code> context to draw upon.
     */
    public void drawLayers(Graphics2D gfx) {
        int i;
        int previousLayerIndex = currentLayerIndex;
        Object[][] previousLayer = currentLayer;

        for (i = 0; i < numberOfLayers; i++) {
            setCurrentLayer(i);
            drawLayer(gfx);
        }

        // Set the first layer back to the layer found at the start of the method
        currentLayerIndex = previousLayerIndex;
        currentLayer = previousLayer;
    }

    /**
     * Sets the transparent colour for maps loaded afterwards, overrides the transparent colour of the map header.
     * @param intNewTransparentColour The new transparent colour value (32BIT UI RGB Colour Value).
     */
    public void setTransparentColour(int intNewTransparentColour) {
        // Colours are keyed into the images when a map is loaded, so a new value affects only
        // later loads. Any value other than -1 also stops the header from setting it.
        if (mapLoaded) {
            log.warn("setTransparentColour() - A Map has already been loaded, this new Colour will not take effect until you load a new map.");
        }

        transparentColour = intNewTransparentColour;
    }

    /**
     * Return the transparent colour for this map handler.
     * @return the current transparent colour.
     */
    public int getTransparentColour() {
        return transparentColour;
    }

    /**
     * Returns the map description information from the Calvevel FMP file.
     * @return the map description information.
     */
    public String getMapDescription() {
        return mapDescription;
    }

    /**
     * Returns the real pixel width of the layers that have been loaded.
     * @return the pixel width of the map layers.
     */
    public int getMapWidthPixels() {
        return mapWidthPixels;
    }

    /**
     * Returns the real pixel height of the layers that have been loaded.
     * @return the pixel height of the map layers.
     */
    public int getMapHeightPixels() {
        return mapHeightPixels;
    }

    /**
     * Returns the current defined map block width.
     * @return the width of a block within the map.
     */
    public int getBlockWidth() {
        return blockWidth;
    }

    /**
     * Returns the current defined map block height.
     * @return the height of a block within the map,
     */
    public int getBlockHeight() {
        return blockHeight;
    }

    /**
     * Sets the position in the viewport where map drawing should begin, eg. 0,0. Dimensions
     * are not constrained therefore a smaller map can be posted at coordinates greater
     * than the set height and width.
     * @param rectangle Rectangle defining the drawing area of the viewport.
     */
    public void setScreenDimensions(Rectangle rectangle) {
        screenOffsetX = rectangle.x;
        screenOffsetY = rectangle.y;
        screenWidth = rectangle.width;
        screenHeight = rectangle.height;
    }

    /**
     * Sets the position in the viewport where map drawing should begin, eg. 0,0. Dimensions
     * are not constrained therefore a smaller map can be posted at coordinates greater
     * than the set height and width.
     * @param intX X offset for the drawing area of the viewport.
     * @param intY Y offset for the drawing area of the viewport.
     * @param intWidth Width of the drawing area of the viewport.
     * @param intHeight Height of the drawing area of the viewport.
     */
    public void setScreenDimensions(int intX, int intY, int intWidth, int intHeight) {
        screenOffsetX = intX;
        screenOffsetY = intY;
        screenWidth = intWidth;
        screenHeight = intHeight;
    }

    /**
     * Returns a <code>Rectangle</code> defining the drawing area of the viewport.
     * @return <code>Rectangle</code> defining the drawing area of the viewport.
     */
    public Rectangle getScreenDimensions() {
        Rectangle rectangle = new Rectangle();

        rectangle.x = screenOffsetX;
        rectangle.y = screenOffsetY;
        rectangle.width = screenWidth;
        rectangle.height = screenHeight;

        return rectangle;
    }

    /**
     * Sets the layer that will be used to draw to the supplied <code>Graphics2D</code>
     * canvas.
     * @param layer Set the layer used for drawing.
     */
    public void setCurrentLayer(int layer) {
        //Check that the Layer exists
        validateMapLayer(layer);

        currentLayerIndex = layer;
        currentLayer = layers[currentLayerIndex];
    }

    /**
     * Returns the current layer used for drawing.
     * @return the current layer used for drawing.
     */
    public int getCurrentLayer() {
        return currentLayerIndex;
    }

    /**
     * Returns the number of layers found within the Calvevel map file data that has
     * been loaded.
     * @return the number of layers found in the loaded Calvevel map file data.
     */
    public int getNumberOfLayers() {
        return numberOfLayers;
    }

    /**
     * Increments the X value of the current layer by +/- the supplied value.
     * @param incX Increment the current X value by +/- the given value.
     */
    public void incrementX(double incX) {
        incrementX(incX, currentLayerIndex);
    }

    /**
     * Increments the X value of the given layer by +/- the supplied value.
     * @param incX Increment the current X value by +/- the given value.
     * @param layerIndex The layer to be incremented.
     */
    public void incrementX(double incX, int layerIndex) {
        setX(xMap[layerIndex] + incX, layerIndex);
    }

    /**
     * Increments the X value of all layers by +/- the supplied value.
     * @param incX Increment the current X value by +/- the given value.
     */
    public void incrementXForAllLayers(double incX) {
        int previousLayerIndex = currentLayerIndex;

        for (int i = 0; i < numberOfLayers; i++) {
            // Only the index is switched, so currentLayer stays on the same layer array.
            currentLayerIndex = i;
            setX(xMap[currentLayerIndex] + incX);
        }

        // Set the first layer back to the layer found at the start of the method
        currentLayerIndex = previousLayerIndex;
    }

    /**
     * Sets the X value of the current layer, repositioning all
     * blocks of the map to be drawn. Value is clamped if the map X position
     * cannot be scrolled any further with the given map and viewport dimensions.
     * @param newX The X position for the map.
     */
    public void setX(double newX) {
        setX(newX, currentLayerIndex);
    }

    /**
     * Sets the X value for the given layer, repositioning all blocks of the map
     * to be drawn.
     * @param newX The initial X position for the map
     * @param layerIndex The layer to be changed.
     */
    public void setX(double newX, int layerIndex) {
        if (newX < 0) {
            newX = 0;
        } else if (newX > (mapWidthPixels - (screenWidth))) {
            newX = mapWidthPixels - screenWidth;
        }

        // Set the new offset
        xMap[layerIndex] = newX;
    }

    /**
     * Returns the drawing origin X value.
     * @return the X offset of the current layer.
     */
    public double getX() {
        return xMap[currentLayerIndex];
    }

    /**
     * Sets the initial X value for all layers, repositioning all blocks to be
     * drawn.
     * @param newX The initial X position for all layers.
     */
    public void setXForAllLayers(double newX) {
        int previousLayerIndex = currentLayerIndex;

        for (int i = 0; i < numberOfLayers; i++) {
            currentLayerIndex = i;
            setX(newX);
        }

        // Set the first layer back to the layer found at the start of the method
        currentLayerIndex = previousLayerIndex;
    }

    /**
     * Returns true if it is possible to increment this layer any further to the right.
     * Depends on the viewport dimensions, the map dimensions and map X.
     * @return true if the map can be scrolled to the right.
     */
    public boolean canScrollRight() {
        // The exact comparison works because setX stores exactly this expression when it clamps.
        if (xMap[currentLayerIndex] != (mapWidthPixels - screenWidth)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if it is possible to increment this layer any further to the left.
     * Depends on the viewport dimensions, the map dimensions and map X.
     * @return true if the map can be scrolled to the left.
     */
    public boolean canScrollLeft() {
        if (xMap[currentLayerIndex] != 0) {
            return true;
        }

        return false;
    }

    /**
     * Increments the Y value by +/- the supplied value.
     * @param incY Increment the current Y value by +/- the given value.
     */
    public void incrementY(double incY) {
        incrementY(incY, currentLayerIndex);
    }

    /**
     * Increments the Y value of the given layer by +/- the supplied value.
     * @param incY Increment the current Y value by +/- the given value.
     * @param layerIndex The layer to be incremented.
     */
    public void incrementY(double incY, int layerIndex) {
        setY(yMap[layerIndex] + incY, layerIndex);
    }

    /**
     * Increments the Y value of all layers by +/- the supplied value.
     * @param incY Increment the current Y value by +/- the given value.
     */
    public void incrementYForAllLayers(double incY) {
        int previousLayerIndex = currentLayerIndex;

        for (int i = 0; i < numberOfLayers; i++) {
            currentLayerIndex = i;
            setY(yMap[currentLayerIndex] + incY);
        }

        // Set the first layer back to the layer found at the start of the method
        currentLayerIndex = previousLayerIndex;
    }

    /**
     * Sets the Y value, repositioning all blocks of the map to be drawn. Value
     * is clamped if the map Y position cannot be scrolled any further with the
     * given map and viewport dimensions.
     * @param newY The Y value to apply to the map.
     */
    public void setY(double newY) {
        setY(newY, currentLayerIndex);
    }

    /**
     * Sets the Y value for the given layer, repositioning all blocks of the map
     * to be drawn.
     * @param newY The initial Y position for the map
     * @param layerIndex The layer to be changed.
     */
    public void setY(double newY, int layerIndex) {
        if (newY < 0) {
            newY = 0;
        } else if (newY > (mapHeightPixels - (screenHeight))) {
            newY = mapHeightPixels - screenHeight;
        }

        // Set the new offset
        yMap[layerIndex] = newY;
    }

    /**
     * Returns the drawing origin Y value.
     * @return the Y offset of the current layer.
     */
    public double getY() {
        return yMap[currentLayerIndex];
    }

    /**
     * Sets the Y value for all layers, repositioning all blocks to be
     * drawn.
     * @param newY The initial Y position for all layers.
     */
    public void setYForAllLayers(double newY) {
        int previousLayerIndex = currentLayerIndex;

        for (int i = 0; i < numberOfLayers; i++) {
            currentLayerIndex = i;
            setY(newY);
        }

        // Set the first layer back to the layer found at the start of the method
        currentLayerIndex = previousLayerIndex;
    }

    /**
     * Returns true if it is possible to increment this layer any further downwards.
     * Depends on the viewport dimensions, the map dimensions and map Y.
     * @return true if the map can be scrolled down.
     */
    public boolean canScrollDown() {
        if (yMap[currentLayerIndex] != (mapHeightPixels - screenHeight)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if it is possible to increment this layer any further upwards.
     * Depends on the viewport dimensions, the map dimensions and map Y.
     * @return true if the map can be scrolled up.
     */
    public boolean canScrollUp() {
        if (yMap[currentLayerIndex] != 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the current BlockX position in the layer.
     * @return the current BlockX position in the layer.
     */
    public int getBlockX() {
        return (int) xMap[currentLayerIndex] / blockWidth;
    }

    /**
     * Returns the current BlockY position in the layer.
     * @return the current BlockY position in the layer.
     */
    public int getBlockY() {
        return (int) yMap[currentLayerIndex] / blockHeight;
    }

    /**
     * Advances the frames of all animations.
     */
    public void updateAnimations() {
        // Have to check, some maps don't have animations
        if (animations == null) {
            return;
        }

        for (int intIndex = 0; intIndex < animations.length; intIndex++) {
            AnimStructure objAnim = animations[intIndex];

            //Decrement the Count
            objAnim.count--;

            //Check for Frame Renewal
            if (objAnim.count < 0) {
                objAnim.count = objAnim.delay;

                //Increment the Frame Index for this animation structure (forward looping type)
                if (objAnim.type == objAnim.AN_LOOPF) {
                    objAnim.currentFrameIndex++;

                    if (objAnim.currentFrameIndex > objAnim.numberOfFrames) {
                        objAnim.currentFrameIndex = 1; //loop back to the first frame
                    }
                }
            }
        }
    }

    /**
     * Returns the block of the current layer at the given block position.
     * @return the block, or null if the position is outside the map.
     */
    public Block getBlock(int xBlock, int yBlock) {
        if ((xBlock < 0) || (xBlock >= mapWidth)) {
            return null;
        }

        if ((yBlock < 0) || (yBlock >= mapHeight)) {
            return null;
        }

        // A cell holding an AnimStructure yields the block of its current frame, as drawn.
        Object graphicalResource = currentLayer[yBlock][xBlock];
        if (graphicalResource instanceof AnimStructure) {
            AnimStructure animation = (AnimStructure) graphicalResource;
            return animation.frames[animation.currentFrameIndex];
        }

        return (Block) graphicalResource;
    }

    public boolean detectCollision(double x, double y, CollisionFlag flag) {
        // The cast truncates toward zero. With 32-pixel blocks, x from -31 to 31 gives column 0,
        // and positions outside the map return false.
        int intBlockX = (int) x / blockWidth;
        int intBlockY = (int) y / blockHeight;

        Block block = getBlock(intBlockX, intBlockY);
        if (block == null) {
            return false;
        }

        return block.hasFlag(flag);
    }
}
