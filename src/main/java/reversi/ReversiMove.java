package reversi;

import minimax.ScoredMove;

/**
 * Represents a move in Reversi, either being considered or already made.
 */
public class ReversiMove
   implements ScoredMove
{
   /**
    * X and Y coordinate of the square the piece is placed on
    */
    protected int row, col;

   /**
    * The score of this move, assigned by the evaluation function
    */
   int score;

   /**
    * Create a new move to the designated square
    */
   public ReversiMove(int r, int c) {
      row = r;
      col = c;
   }

   /**
    * Copy constructor for a move.
    */
   public ReversiMove(ReversiMove m) {
      // The score is not copied, so the copy starts with score 0.
      row = m.row;
      col = m.col;
   }

   /**
    * Set/reset the coordinates for this move.
    */
   public void setPosition(int r, int c) {
      row = r;
      col = c;
   }

   /**
    * Return true if the given row and column could represent a position on the
    * game board, or false otherwise.  Does not check whether there is a piece
    * on the square.
    */
   public static boolean isOnBoard(int r, int c) {
      // Valid coordinates are 0 to 7 inclusive on both axes.
      return r >= 0 && r < 8 && c >= 0 && c < 8;
   }

   /**
    * Return a String representation of this move.
    */
   public String toString() {
      return "ReversiMove(" + row + ", " + col + ")";
   }

   /**
    * Return the score presently assigned to this move.
    */
   public int getScore() {
      return score;
   }

   /**
    * Set the score associated with this move.
    */
   public void setScore(int newScore) {
      score = newScore;
   }

   /**
    * Return true if `o' represents an identical move to this one,
    * or false otherwise.
    */
   public boolean equals(Object o) {
      // Only the position is compared, so moves with different scores are equal.
      return o instanceof ReversiMove && row == ((ReversiMove)o).row && col == ((ReversiMove)o).col;
   }
}
