package unnamed;

/**
 * A node of the HPACK Huffman decoding tree. An inner node has 256 children, one per next input
 * byte; a leaf (children == null) holds its symbol and how many bits of that byte its code uses.
 */
public final class HuffmanNode {
    public final HuffmanNode[] children;
    public final int symbol;
    public final int terminalBitCount;

    public HuffmanNode() {
        this.children = new HuffmanNode[256];
        this.symbol = 0;
        this.terminalBitCount = 0;
    }

    public HuffmanNode(int symbol, int terminalBitCount) {
        this.children = null;
        this.symbol = symbol;
        this.terminalBitCount = terminalBitCount;
    }
}
