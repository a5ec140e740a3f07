package reversi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import minimax.GameState;
import minimax.ScoredMove;
import minimax.Searcher;

/**
 * The Reversi MIDlet: the player (player 0, cell value 1) against the computer (player 1, cell
 * value 2). The player's moves come from the canvas; the computer's replies are found by Searcher,
 * which also searches the replies to the player's moves while the player thinks.
 */
public
class jtReversi
   extends MIDlet
   implements CommandListener, Runnable
   {
   /**
    * The root bound of every search, above every score the evaluator gives (game-end scores pass
    * 1,000,000), so that the root never cuts off.
    */
   protected static final int INFINITY = Integer.MAX_VALUE;

   /**
    * The record store the game is kept in when the MIDlet is left.
    */
   protected static final String STORE = "jtReversi";

   /**
    * The pause, in milliseconds, between the boards of a move shown disc by disc.
    */
   protected static final int FLIP_PAUSE = 150;

   /**
    * The board of the game, as the canvas shows it.
    */
   public Board board;

   /**
    * The depth of the computer's search, from 1 to 5.
    */
   public int level = 2;

   /**
    * If true, the status panel leaves out the level.
    */
   public boolean hideLevel;

   /**
    * The player to move: 0 the player, 1 the computer.
    */
   protected int player;

   /**
    * Set when the game has ended; no more moves are taken.
    */
   protected boolean gameOver;

   /**
    * The player's move that the move thread plays first, or null.
    */
   protected ReversiMove playerMove;

   protected ReversiEvaluator evaluator;
   protected ReversiBoardCanvas canvas;

   /**
    * The thread that plays moves, passes and the computer's replies, and the thread that searches
    * while the player thinks. At most one of them uses the evaluator's score at a time.
    */
   protected Thread moveThread, searchThread;

   protected Command newCommand = new Command("New game", Command.SCREEN, 1);
   protected Command levelCommand = new Command("Level", Command.SCREEN, 2);
   protected Command hideCommand = new Command("Hide/show level", Command.SCREEN, 3);
   protected Command exitCommand = new Command("Exit", Command.EXIT, 4);

   protected void startApp() {
      if (canvas != null)
         return;
      board = new Board();
      // Symmetric, since saveCells/restoreCells keep one saved value for all four corners.
      evaluator = new ReversiEvaluator(new int[][] {
         {100, -20, 10,  5,  5, 10, -20, 100},
         {-20, -50, -2, -2, -2, -2, -50, -20},
         { 10,  -2, -1, -1, -1, -1,  -2,  10},
         {  5,  -2, -1, -1, -1, -1,  -2,   5},
         {  5,  -2, -1, -1, -1, -1,  -2,   5},
         { 10,  -2, -1, -1, -1, -1,  -2,  10},
         {-20, -50, -2, -2, -2, -2, -50, -20},
         {100, -20, 10,  5,  5, 10, -20, 100}}, 1, 10, true);
      try {
         // A kept game: the board, then the level and the player to move.
         RecordStore store = RecordStore.openRecordStore(STORE, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         board = new Board(data, 0);
         level = data[17];
         player = data[18];
      } catch (RecordStoreException e) {
         // none kept: the starting position
      }
      Display display = Display.getDisplay(this);
      canvas = new ReversiBoardCanvas(this, display);
      canvas.addCommand(newCommand);
      canvas.addCommand(levelCommand);
      canvas.addCommand(hideCommand);
      canvas.addCommand(exitCommand);
      canvas.setCommandListener(this);
      canvas.refreshHints();
      display.setCurrent(canvas);
      startMoves(null);
   }

   protected void pauseApp() {
   }

   /**
    * Keep the game in the record store, to go on with it at the next start.
    */
   protected void destroyApp(boolean unconditional) {
      stop();
      byte[] data = new byte[19];
      board.writeTo(data, 0);
      data[17] = (byte)level;
      data[18] = (byte)player;
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         if (store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
         else
            store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         // the game is not kept
      }
   }

   public void commandAction(Command c, Displayable d) {
      if (c == exitCommand) {
         destroyApp(true);
         notifyDestroyed();
      } else if (c == hideCommand) {
         hideLevel = !hideLevel;
         canvas.updateStatus();
         canvas.repaint();
      } else {
         stop();
         if (c == newCommand) {
            Searcher.clearHistory();
            board = new Board();
            player = 0;
            gameOver = false;
            canvas.setMessage(null);
         } else {
            level = level % 5 + 1;
            canvas.updateStatus();
         }
         // play goes on: the search, or the computer's move, starts again to the level
         startMoves(null);
      }
   }

   public int getCurrentPlayer() {
      return player;
   }

   /**
    * The legal moves of the player to move, or null when the game has ended.
    */
   public ScoredMove[] getValidMoves() {
      return gameOver ? null : evaluator.legalMoves(board, (byte)player);
   }

   /**
    * Play the player's move at (x, y), if it is the player's turn and the move is legal.
    */
   public void makeMove(int x, int y) {
      if (player != 0 || gameOver || moveThread.isAlive())
         return;
      ReversiMove move = new ReversiMove(x, y);
      if (!evaluator.tryMove(board, (byte)0, move, new Board())) {
         canvas.showMessage("Illegal move", 2000);
         return;
      }
      stop();
      startMoves(move);
   }

   /**
    * Start the move thread, which plays `move' for the player first if it is not null.
    */
   protected void startMoves(ReversiMove move) {
      playerMove = move;
      moveThread = new Thread(this);
      moveThread.start();
   }

   /**
    * Stop the move thread and the search under way, and wait for them.
    */
   protected void stop() {
      Thread t = moveThread;
      // The move thread ends at its next look at moveThread, or when its search is aborted.
      moveThread = null;
      Searcher.setAbort(true);
      try {
         if (t != null)
            t.join();
         if (searchThread != null)
            searchThread.join();
      } catch (InterruptedException e) {
      }
      // An abort is honoured once; one left set would stop the next search.
      Searcher.setAbort(false);
   }

   /**
    * The search thread searches the computer's replies to each of the player's moves. The move
    * thread plays the player's move, then passes and the computer's replies until the player is
    * to move or the game ends.
    */
   public void run() {
      if (Thread.currentThread() == searchThread) {
         Searcher.searchRoot(level, board, (byte)1, evaluator, true, INFINITY, true, true);
         return;
      }
      ReversiMove last = playerMove;
      if (last != null)
         playMove(last);
      while (moveThread == Thread.currentThread() && !gameOver) {
         canvas.refreshHints();
         canvas.repaint();
         ScoredMove[] moves = evaluator.legalMoves(board, (byte)player);
         if (moves == null) {
            endGame();
         } else if (!evaluator.hasMoves(board, (byte)player)) {
            // the only move is the pass
            canvas.showMessage(canvas.playerNames[player] + " passes", 2000);
            Board next = new Board();
            evaluator.tryMove(board, (byte)player, moves[0], next);
            board = next;
            player = 1 - player;
         } else if (player == 0) {
            searchThread = new Thread(this);
            searchThread.start();
            return;
         } else {
            ScoredMove reply = last == null ? null : Searcher.lookupResponse(last);
            if (reply == null)
               reply = Searcher.negamax(level, board, (byte)1, evaluator, true, INFINITY, true,
                  true, null, true);
            // null: the search was aborted
            if (reply == null)
               return;
            last = null;
            playMove(reply);
         }
      }
   }

   /**
    * Play `move' for the player to move, showing it disc by disc, and end the game if it is over.
    */
   protected void playMove(ScoredMove move) {
      GameState[] boards = evaluator.flippedBoards(board, (byte)player, move, new Board());
      for (int i = 0; i < boards.length; i++) {
         board = (Board)boards[i];
         canvas.repaint();
         if (moveThread == Thread.currentThread())
            try {
               Thread.sleep(FLIP_PAUSE);
            } catch (InterruptedException e) {
            }
      }
      evaluator.play(board, (byte)player);
      player = 1 - player;
      if (evaluator.isGameOver())
         endGame();
   }

   /**
    * End the game, and show the winner and the counts of both players.
    */
   protected void endGame() {
      gameOver = true;
      evaluator.play(board, (byte)0);
      // winner() is 1 when player 0 is ahead, 3 when player 1 is, and 2 on a draw.
      int w = evaluator.winner();
      canvas.refreshHints();
      canvas.setMessage((w == 2 ? "Draw" : canvas.playerNames[w / 2] + " wins") + "\n"
         + evaluator.getOwnCount() + " : " + evaluator.getOpponentCount());
   }
}
