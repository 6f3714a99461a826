interface PositionTable
{
    /**
     * Five entries, the same count as pieceYA; the Alt arrays below repeat both.
     */
    static final short[] pieceXA = { 225, 300, 352, 408, 187 };
    static final short[] pieceYA = { 138, 123, 183, 213, 198 }; 
    // Same values as pieceXA
    static final short[] columnOffsetsAlt = { 225, 300, 352, 408, 187 }; 
    // Same values as pieceYA
    static final short[] rowOffsetsAlt = { 138, 123, 183, 213, 198 }; 
}
