/*
 * Checks the Reversi rules and the search on their own, with no MIDlet: flips shown board by
 * board, illegal moves and passes, the byte form of a board, how the winner and counts are seen
 * from the colour played, and how Searcher picks, stores and aborts moves. Boards are built from
 * row, column and value triples through JtReversiTest.board.
 */
package reversi;

import static org.junit.Assert.*;

import minimax.GameState;
import minimax.ScoredMove;
import minimax.Searcher;

import org.junit.Test;

/**
 * The rules the jobs rest on: flips, illegal moves, passes and the end in ReversiEvaluator, the
 * cells of Board, and the search.
 */
public class RulesTest {
   /**
    * One evaluator for all the tests here; winner and the counts are read after a play or score
    * call on the board in question.
    */
   ReversiEvaluator e = new ReversiEvaluator(new int[8][8], 1, 10, true);

   static Board board(int[] cells) {
      return JtReversiTest.board(cells);
   }

   @Test
   public void moveFlipsEveryClosedRunOneBoardAFlip() {
      // closed runs to the right (two) and down (one); open runs up-left (empty) and up (edge)
      Board b = board(new int[] {4, 3, 2, 5, 3, 2, 6, 3, 1, 3, 4, 2, 3, 5, 1, 2, 2, 2, 3, 2, 2, 3, 1, 2, 3, 0, 2});
      ReversiMove move = new ReversiMove(3, 3);
      GameState[] boards = e.flippedBoards(b, (byte)0, move, new Board());
      // One board with the disc placed, then one per flipped disc: 1 + 3.
      assertEquals(4, boards.length);
      assertEquals(2, ((Board)boards[0]).getCell(4, 3));
      // After one flip, one of the two cells is 1 and the other still 2.
      assertEquals(3, ((Board)boards[1]).getCell(3, 4) + ((Board)boards[1]).getCell(4, 3));
      Board last = (Board)boards[3], to = new Board();
      assertEquals(4, last.getCell(4, 3) + last.getCell(5, 3) + last.getCell(3, 4) + last.getCell(3, 3));
      // The four discs of the open runs stay 2 each.
      assertEquals(8, last.getCell(2, 2) + last.getCell(3, 2) + last.getCell(3, 1) + last.getCell(3, 0));
      assertTrue(e.tryMove(b, (byte)0, move, to));
      assertEquals(last.toString(), to.toString());
      // Neither tryMove nor flippedBoards writes to the board they start from.
      assertEquals(0, b.getCell(3, 3));
   }

   @Test
   public void illegalMovesPassesAndTheEndOfMoves() {
      Board start = new Board(), to = new Board();
      assertFalse(e.tryMove(start, (byte)0, new ReversiMove(3, 3), to));
      assertFalse(e.tryMove(start, (byte)0, new ReversiMove(0, 0), to));
      assertEquals(4, e.legalMoves(start, (byte)0).length);

      // nothing to flip: the pass alone, twice, ends the moves
      Board b = board(new int[] {0, 0, 2, 1, 1, 1});
      ScoredMove[] moves = e.legalMoves(b, (byte)0);
      assertEquals("ReversiMove(8, 8)", moves[0].toString());
      assertFalse(e.hasMoves(b, (byte)0));
      // The pass is taken by player 1 below as well, though player 1 could take (1,1) from (2,2);
      // two passes in a row end the moves.
      assertTrue(e.tryMove(b, (byte)0, moves[0], to));
      Board twice = new Board();
      assertTrue(e.tryMove(to, (byte)1, moves[0], twice));
      assertNull(e.legalMoves(twice, (byte)0));

      Board full = board(new int[0]);
      for (int i = 0; i < 64; i++)
         full.setCell(i / 8, i % 8, (byte)(1 + i % 2));
      // No empty cell is left, so no move, not even a pass, is listed.
      assertNull(e.legalMoves(full, (byte)0));
   }

   @Test
   public void cellsKeepTheirValuesThroughBytes() {
      Board b = board(new int[0]);
      for (int i = 0; i < 64; i++)
         b.setCell(i / 8, i % 8, (byte)(i % 3));
      // Cell (0,1) held 1 (1 % 3), and the toggle makes it 2.
      b.toggleCell(0, 1);
      b.setPassCount(1);
      byte[] bytes = new byte[20];
      // Written at offset 3 of 20 bytes, the 17 bytes of the board fill the array to its end.
      b.writeTo(bytes, 3);
      Board read = new Board(bytes, 3);
      assertEquals(b.toString(), read.toString());
      assertEquals(2, read.getCell(0, 1));
      // Cell (7,6) is index 62, and 62 % 3 = 2.
      assertEquals(2, read.getCell(7, 6));
      assertEquals(1, read.getPassCount());
   }

   @Test
   public void winnerIsSeenFromTheColourPlayed() {
      Board b = board(new int[] {0, 0, 1, 0, 1, 1, 7, 7, 2});
      e.play(b, (byte)1);
      assertFalse(e.isGameOver());
      // Player 1 has one disc against two, so winner() gives 3; played as player 0, two against
      // one gives 1.
      assertEquals(3, e.winner());
      e.play(b, (byte)0);
      assertEquals(1, e.winner());
      assertEquals(2, e.getOwnCount() * e.getOpponentCount());

      Board wiped = board(new int[] {0, 0, 1});
      // Only player 0 has a disc, so the score passes the game-end bound and the game is over.
      assertTrue(e.score(wiped, (byte)0) > 1000000);
      assertTrue(e.isGameOver());
   }

   @Test
   public void negamaxTakesAWinAtOnce() {
      // (2,2) takes both discs of the player; (3,2) and (5,4) take one
      Board b = board(new int[] {3, 3, 1, 4, 4, 1, 5, 5, 2, 3, 4, 2});
      for (int depth = 1; depth <= 3; depth++) {
         e.score(new Board(), (byte)1);
         ScoredMove best = Searcher.negamax(depth, b, (byte)1, e, true, Integer.MAX_VALUE, true, true, null, true);
         assertEquals("ReversiMove(2, 2)", best.toString());
      }
   }

   @Test
   public void searchRootKeepsAReplyToEachMove() {
      Board start = new Board();
      Searcher.searchRoot(2, start, (byte)1, e, true, Integer.MAX_VALUE, true, true);
      ScoredMove[] moves = e.legalMoves(start, (byte)0);
      for (int i = 0; i < moves.length; i++) {
         Board after = new Board();
         e.tryMove(start, (byte)0, moves[i], after);
         // Each stored reply must be legal on the board after the player's move it answers.
         assertTrue(e.tryMove(after, (byte)1, Searcher.lookupResponse(moves[i]), new Board()));
      }
      assertNull(Searcher.lookupResponse(new ReversiMove(0, 0)));
   }

   @Test
   public void abortStopsOneSearchOnly() {
      Searcher.setAbort(true);
      assertNull(Searcher.negamax(2, new Board(), (byte)0, e, true, Integer.MAX_VALUE, true, true, null, true));
      // No setAbort(false) comes between the calls, yet the second search finds a move, so the
      // first one used up the abort.
      assertNotNull(Searcher.negamax(2, new Board(), (byte)0, e, true, Integer.MAX_VALUE, true, true, null, true));
   }
}
