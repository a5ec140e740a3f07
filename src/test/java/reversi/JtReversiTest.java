/*
 * Drives the MIDlet end to end in MicroEmulator's headless host: each test starts a fresh MIDlet
 * through start() or startWith(), feeds it keys, cursor positions and commands the way the host
 * would, then reads the board, status texts, hints and messages. Waiting is done by joining the
 * move thread, which returns once the player is to move or the game has ended, and leave() runs
 * Exit after every test so the MIDlet's threads are stopped.
 */
package reversi;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import minimax.Searcher;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of the MIDlet, run in MicroEmulator's headless host.
 */
public class JtReversiTest {
   /**
    * The MIDlet of the running test, set by start() and used by every helper.
    */
   jtReversi m;

   /**
    * Leave through Exit: the next start, in a new host, finds no kept game.
    */
   @After
   public void leave() {
      // Exit runs destroyApp, whose stop() sets moveThread to null and joins both threads before
      // the host is left.
      m.commandAction(m.exitCommand, m.canvas);
   }

   /**
    * Start the MIDlet, and wait until the player is to move or the game has ended.
    */
   jtReversi start() throws Exception {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "reversi.jtReversi"});
      m = (jtReversi)MIDletBridge.getCurrentMIDlet();
      // The move thread returns once the player is to move or the game has ended; the search
      // thread it may have started can still be running.
      m.moveThread.join();
      return m;
   }

   /**
    * Start with `b' as the kept game, the player to move.
    */
   jtReversi startWith(Board b) throws Exception {
      start();
      m.board = b;
      // destroyApp writes this board with the level and player; start() has just joined the move
      // thread, so the kept player is 0 unless the game ended.
      m.destroyApp(true);
      return start();
   }

   static Board board(int[] cells) {
      // Seventeen bytes, as the kept record holds the board before the level at offset 17; the
      // cells are then set from triples of row, column and cell value.
      Board b = new Board(new byte[17], 0);
      for (int i = 0; i < cells.length; i += 3)
         b.setCell(cells[i], cells[i + 1], (byte)cells[i + 2]);
      return b;
   }

   void key(int action) {
      // The game action is turned into the device's key code, so the canvas sees the same key a
      // user would press.
      m.canvas.keyPressed(m.canvas.getKeyCode(action));
   }

   void fire(int x, int y) {
      m.canvas.cursorX = x;
      m.canvas.cursorY = y;
      key(Canvas.FIRE);
   }

   void command(Command c) throws Exception {
      // Sent through the host's display access, as a soft key would be; after Exit, stop() has
      // left moveThread null, hence the check.
      MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, m.canvas);
      if (m.moveThread != null)
         m.moveThread.join();
   }

   /**
    * The status texts, as the host paints them.
    */
   String[] status() {
      m.canvas.repaint();
      // serviceRepaints makes the paint run now, so statusTexts holds what this repaint drew.
      m.canvas.serviceRepaints();
      return m.canvas.statusTexts;
   }

   @Test
   public void startShowsTheStartingBoardAndHints() throws Exception {
      start();
      // Waits at most 100 rounds of 20 ms, 2 s in all, for the host to show the canvas.
      for (int i = 0; i < 100 && Display.getDisplay(m).getCurrent() == null; i++)
         Thread.sleep(20);
      assertSame(m.canvas, Display.getDisplay(m).getCurrent());
      assertEquals(new Board().toString(), m.board.toString());
      assertEquals(0, m.canvas.cursorX + m.canvas.cursorY);
      // Two discs each at the start, and the default level 2.
      assertArrayEquals(new String[] {"2", "2", "L2"}, status());
      assertEquals(0, m.getCurrentPlayer());
      assertEquals("[ReversiMove(2, 3), ReversiMove(3, 2), ReversiMove(4, 5), ReversiMove(5, 4)]",
         java.util.Arrays.asList(m.canvas.hintMoves).toString());
   }

   @Test
   public void arrowsMoveTheCursorAndWrap() throws Exception {
      start();
      key(Canvas.RIGHT);
      assertEquals(1, m.canvas.cursorX);
      key(Canvas.LEFT);
      key(Canvas.LEFT);
      // From column 1, two lefts give 0 then 7, and up from row 0 gives 7.
      key(Canvas.UP);
      assertEquals(7, m.canvas.cursorX);
      assertEquals(7, m.canvas.cursorY);
      key(Canvas.DOWN);
      assertEquals(0, m.canvas.cursorY);
   }

   @Test
   public void fireFlipsDiscByDiscAndCountsFollow() throws Exception {
      start();
      fire(5, 4);
      // every board the canvas is given while the move thread runs
      Vector seen = new Vector();
      while (m.moveThread.isAlive()) {
         // Each step of playMove assigns a new Board, so a change of object marks the next board
         // shown.
         if (seen.isEmpty() || seen.lastElement() != m.board)
            seen.addElement(m.board);
         Thread.sleep(2);
      }
      // the placed disc alone, then the flip
      int placed = 0;
      while (((Board)seen.elementAt(placed)).getCell(5, 4) == 0)
         placed++;
      assertEquals(2, ((Board)seen.elementAt(placed)).getCell(4, 4));
      // The board with the disc placed still holds the computer's 2 at (4,4); only the next board
      // has it flipped to 1.
      assertEquals(1, ((Board)seen.elementAt(placed + 1)).getCell(4, 4));
      String[] texts = status();
      // Read after the move thread ends, so after the computer's reply: the player's 4 to 1
      // becomes 3 to 3 once one disc is placed and one flipped.
      assertEquals("33", texts[0] + texts[1]);
   }

   @Test
   public void illegalFireShowsAMessageAndPlaysNothing() throws Exception {
      start();
      Board before = m.board;
      fire(0, 0);
      assertEquals("Illegal move", m.canvas.message);
      // makeMove returns before stop(), so not even a new board object is made.
      assertSame(before, m.board);
      key(Canvas.RIGHT);
      assertNull(m.canvas.message);
   }

   @Test
   public void computerRepliesWithALegalMoveAndTheTurnReturns() throws Exception {
      start();
      fire(5, 4);
      // the computer is to move: this plays nothing
      fire(3, 2);
      Board mine = new Board();
      m.evaluator.tryMove(new Board(), (byte)0, new ReversiMove(5, 4), mine);
      m.moveThread.join();
      int replies = 0;
      // Every cell empty after the player's move but filled now is a disc the computer placed.
      for (int i = 0; i < 64; i++)
         if (mine.getCell(i / 8, i % 8) == 0 && m.board.getCell(i / 8, i % 8) != 0) {
            replies++;
            Board theirs = new Board();
            assertTrue(m.evaluator.tryMove(mine, (byte)1, new ReversiMove(i / 8, i % 8), theirs));
            assertEquals(theirs.toString(), m.board.toString());
         }
      // Exactly one placed disc, and replaying it from mine gave the current board, so the reply
      // was a single legal move.
      assertEquals(1, replies);
      assertEquals(0, m.getCurrentPlayer());
      assertNotNull(m.canvas.hintMoves);
   }

   @Test
   public void replyFoundWhileThePlayerThinksIsPlayed() throws Exception {
      start();
      // Joined so that searchRoot has stored its replies before they are looked up.
      m.searchThread.join();
      ReversiMove reply = (ReversiMove)Searcher.lookupResponse(new ReversiMove(5, 4));
      fire(5, 4);
      m.moveThread.join();
      // run() looks up the stored reply to the player's move before searching, so the cell found
      // earlier holds the computer's disc.
      assertEquals(2, m.board.getCell(reply.row, reply.col));
   }

   @Test
   public void playerWithNoPlacementPasses() throws Exception {
      // the computer can only take (1,1) from the corner; then the player can move
      startWith(board(new int[] {0, 0, 2, 1, 1, 1, 3, 2, 1}));
      assertEquals(m.canvas.playerNames[0] + " passes", m.canvas.message);
      assertEquals(2, m.board.getCell(1, 1));
      assertEquals(0, m.getCurrentPlayer());
   }

   @Test
   public void gameEndsWithTheWinner() throws Exception {
      startWith(board(new int[] {3, 3, 1, 4, 3, 2}));
      fire(5, 3);
      m.moveThread.join();
      // Playing (5,3) flips (4,3), so the computer has no disc and endGame counts 3 for the player
      // against 0.
      assertEquals(m.canvas.playerNames[0] + " wins\n3 : 0", m.canvas.message);
      assertNull(m.canvas.hintMoves);
   }

   @Test
   public void commandsChangeLevelAndStartANewGame() throws Exception {
      start();
      command(m.levelCommand);
      assertEquals("L3", status()[2]);
      command(m.hideCommand);
      assertEquals("", status()[2]);
      command(m.hideCommand);
      for (int i = 0; i < 3; i++)
         command(m.levelCommand);
      assertEquals("L1", status()[2]);
      fire(5, 4);
      m.moveThread.join();
      assertEquals(1, m.board.getCell(5, 4));
      command(m.newCommand);
      assertEquals(new Board().toString(), m.board.toString());
      assertEquals(4, m.canvas.hintMoves.length);
   }

   @Test
   public void exitKeepsTheGameAndLeaves() throws Exception {
      start();
      command(m.exitCommand);
      assertNotSame(m, MIDletBridge.getCurrentMIDlet());
      // Exit's destroyApp kept the game in the one record store the MIDlet uses.
      assertEquals("[jtReversi]", java.util.Arrays.toString(RecordStore.listRecordStores()));
   }

   @Test
   public void gameKeptAtDestroyAppGoesOnAtTheNextStart() throws Exception {
      start();
      command(m.levelCommand);
      fire(5, 4);
      m.moveThread.join();
      assertEquals(1, m.board.getCell(5, 4));
      String kept = m.board.toString();
      // Writes the board, level 3 and player; the next start reads them back in startApp.
      m.destroyApp(true);
      start();
      assertEquals(kept, m.board.toString());
      assertEquals(3, m.level);
   }
}
