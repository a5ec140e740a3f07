/*
 * Stores an 8x8 Othello board as two bits per square in a 128-bit packed set, plus a count of
 * consecutive passes, and serves as the search state. Squares are read and written only through
 * getCell and setCell. Copies come from the copy constructor, copyFrom, or a byte array in which
 * the pass count follows 16 bytes of bits.
 */
package reversi;

import minimax.GameState;

/**
* Represents an Othello board. Each square holds 0 (empty), 1 (black) or 2 (white),
* packed into two bits.
*/
public class Board implements GameState {
	protected util.PackedBitSet bits;
	protected int passCount;

	public Board() {
		bits = new util.PackedBitSet(128);
		passCount = 0;

		// Starting position: 2 on the two centre squares of the main diagonal, 1 on the other two.
		setCell(3, 3, (byte)2);
		setCell(4, 4, (byte)2);
		setCell(3, 4, (byte)1);
		setCell(4, 3, (byte)1);
	}
		
	public Board(Board board) {
		bits = new util.PackedBitSet(board.bits);
		passCount = board.passCount;
	}

	public Board(byte[] arr, int start) {
		bits = new util.PackedBitSet(128, arr, start);
		passCount = arr[start + 16];
	}
	
	public void copyFrom(GameState from) {
		Board board = (Board)from;
		util.PackedBitSet.copyTo(board.bits, bits);
		passCount = board.passCount;
	}

	public GameState copy() {
		return new Board(this);
	}

	public byte getCell(int i, int j) {
		byte bit1, bit0;

		// The even bit holds the value 2 and the odd bit holds the value 1, so 1 sets only the odd
		// bit.
		bit1 = (bits.testBit(2 * (i * 8 + j))) ? (byte)2 : 0;
		bit0 = (bits.testBit(2 * (i * 8 + j) + 1)) ? (byte)1 : 0;

		return (byte)(bit1 + bit0);
	}
	
	public void setCell(int i, int j, byte value) {
		boolean bit0 = value % 2 != 0;
		boolean bit1 = (value >> 1) % 2 != 0;

		bits.assignBit(2 * (i * 8 + j), bit1);
		bits.assignBit(2 * (i * 8 + j) + 1, bit0);
	}

	public static byte nextPlayer(byte p) {
		return (byte)(p + 1);
	}
	
	public void toggleCell(int i, int j) {
		// Subtracting from 3 swaps 1 and 2, which flips the disc's colour.
		byte cell = (byte)(3 - getCell(i, j));
		setCell(i, j, cell);
	} 

	public int getPassCount() {
		return passCount;
	}

	public void setPassCount(int count) {
		passCount = count;
	}

	public String toString() {
		String s = "";
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// The indices are swapped here, so each printed line lists the cells whose second
				// index is i.
				s += getCell(j, i);
			}

			s += "\n";
		}
		s += "pass: " + getPassCount() + "\n";
		return s;
	}

	public void writeTo(byte[] arr, int start) {
		bits.writeBytes(arr, start);
		arr[start + 16] = (byte)passCount;
	}

	public minimax.ScoredMove newMove() {
		return new ReversiMove(0, 0);
	}

	public void copyTo(int[][] cells) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				cells[i][j] = getCell(i, j);			
			}
		}
	}
}
