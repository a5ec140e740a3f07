package reversi;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the Reversi board with its pieces, cursor and hints in the left part of the screen and a
 * status panel on the right. Every frame is drawn into an offscreen image first and then copied to
 * the screen.
 */
public
class ReversiBoardCanvas
   extends Canvas	
   {
   /**
    * The board and piece images for the game, drawn to by
    * the Graphics objects below
    */
   private Image offscreen = null;
   private Graphics offscreenGraphics = null;

   /**
    * The maximum allowable ratio (times 10) of width to height (or vice versa)
    * for a cell; a cell that is too wide or too tall is shrunk to this ratio.
    */
   private static int maxAspectRatio = 15;

   /**
    * Whether the status display has been turned on.
    */
   private boolean showStatus;

   /**
    * The Reversi game this ReversiBoardCanvas represents.
    */
   protected jtReversi game;

   /**
    * The display this canvas is attached to.
    */
   protected Display display;

   /**
    * The message to be overlaid on the game board.  A non-null value here
    * is drawn over the board the next time it is repainted.
    */
   protected String message;

   /**
    * The timer that will clear the message shown by showMessage, or null.
    */
   private Timer messageTimer;

   /**
    * If true, red and blue are used to draw the pieces; if false, white and black
    */
   protected boolean colorMode;

   /**
    * The display names of the players, indexed by (player-number - 1).  
    * In practice, this will be "Black" and "White" or "Red" and "Blue", depending
    * on the display colors available.
    */
   public String[] playerNames;

   /**
    * Whether a board cell with no piece to display on it is too small to draw 
    * the background lines for, and so we show those positions by drawing a point
    */
   protected boolean smallBoard;

   /**
    * The width of the virtual screen which contains the playing board.
    * Note that this may or may not be the real size of the graphics context
    * you're drawing on.
    */
   int boardWidth;

   /**
    * The height of the virtual screen which contains the playing board.
    * See width for details.
    */
   int boardHeight;

   /**
    * The width of the virtual screen which contains the status and
    * display panel outside the playing board
    */
   int panelWidth;

   /**
    * Width of a single rectangle on the playing board
    */
   int cellWidth;

   /**
    * Height of a single rectangle on the playing board
    */
   int cellHeight;

   /**
    * X position of the cursor on the game board
    */
   int cursorX;

   /**
    * Y position of the cursor on the game board
    */
   int cursorY;

   /**
    * The number of pieces on the board of each player.  Index is (player-number - 1).
    */
   int[] pieceCounts;
   
   /**
    * Text printed in the status panel: the piece counts of the two players
    * (index is player-number - 1) and, at index 2, the level.
    */
   String[] statusTexts;
   
   /**
    * Moves which can currently be made, calculated by most-recent call to refreshHints
    */
   ReversiMove[] hintMoves;

   /**
    * Create a new ReversiBoardCanvas to represent the Reversi game `g'
    * on the display `d'.
    */
   public ReversiBoardCanvas(jtReversi g, Display d) {
      pieceCounts = new int[2];
      statusTexts = new String[3];
      game = g;
      display = d;
      // Colour pieces need at least 128 colours. Otherwise pieces are drawn as white outlines and
      // black fills.
      colorMode = d.isColor() && d.numColors() > 127;
      playerNames = new String[2];
      if (colorMode) {
         playerNames[0] = "Red";
         playerNames[1] = "Blue";
      } else {
         playerNames[0] = "White";
         playerNames[1] = "Black";
      }
      showStatus = true;
      
      /**
       * Calculate board screen dimensions.
       */
      boardWidth = getWidth() * 8 / 10;
      // The panel width is fixed here, before any aspect shrink below. A shrink therefore narrows
      // the offscreen image rather than widening the panel.
      panelWidth = getWidth() - boardWidth;
      boardHeight = getHeight();

      // The -1 keeps the closing grid line at 8 * cellWidth inside the board. For example, a board
      // 102 wide gives 101 / 8 = 12, and the last line falls at x = 96.
      cellWidth = (boardWidth - 1) / 8;  
      cellHeight = (boardHeight - 1) / 8; 
      // Ratios are compared times 10 in integer arithmetic. For example, 240x80 gives cells of
      // 23x9, and 10 * 23 / 9 = 25 > 15, so the width becomes 9 * 15 / 10 = 13 and boardWidth
      // becomes 104.
      if (10 * cellWidth / cellHeight > maxAspectRatio) {   // If the cells are too wide...
         cellWidth = cellHeight * maxAspectRatio / 10;       // fix that problem
         boardWidth = cellWidth * 8;
      }
      // This uses cellWidth after any shrink above. After the width shrink this test cannot also
      // pass, so at most one shrink applies.
      if (10 * cellHeight / cellWidth > maxAspectRatio) {   // If the cells are too tall...
         cellHeight = cellWidth * maxAspectRatio / 10;       
         boardHeight = cellHeight * 8;
      }
      smallBoard = cellWidth < 8 || cellHeight < 8;
      
      cursorX = 0;
      cursorY = 0;
      
      updateStatus();

      /**
       * Create the offscreen image/graphics, to use for double-buffering
       */
      offscreen = Image.createImage(boardWidth + panelWidth, boardHeight);
      offscreenGraphics = offscreen.getGraphics();
   }

   /**
    * Redraw the board, pieces, cursor, and status displays.  Ordinarily
    * this paint() method is called by the system; calling repaint()
    * on this canvas makes the system schedule it.  
    */
   protected void paint(Graphics g) {
      Graphics originalGraphics = g;
      // With a buffer, the whole frame is composed offscreen and copied once. Without one, drawing
      // goes straight to the screen.
      if (offscreen != null)
         g = offscreenGraphics;
      
      /**
       * Start with a blank background.  
       */
      g.setColor(0xffffff);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

      // The order is the drawing order. drawPieces must run before drawStatus because it refreshes
      // the count texts. The message goes last so it covers everything else.
      drawGrid(g);
      drawPieces(g, game.board);
      drawCursor(g);
      // In colour mode the dots keep the colour drawCursor left set, which is the current player's
      // colour.
      drawHints(g, game.board);
      if (showStatus)
         drawStatus(g);
      drawMessage(g);
      
      if (g != originalGraphics)
         originalGraphics.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);
   }

   /**
    * Draw the basic grid of the Reversi board.
    */
   protected void drawGrid(Graphics g) {
      if (colorMode) {
         /*
          * Draw a pale yellow rectangle on the playing board part of the
          * display.
          */
         g.setColor(0xffffd0);
         g.fillRect(0, 0, 8 * cellWidth, 8 * cellHeight);
      }
      
      g.setColor(0x000000);
      if (smallBoard) {
         // Too small for grid lines: mark each empty cell with a dot
         for (int i = 0; i < 8; i++) {
            int xc = i * cellWidth + cellWidth / 2;
            for (int j = 0; j < 8; j++)
               if (game.board.getCell(i,j) == 0) {
                  int yc = j * cellHeight + cellHeight / 2;
                  // A line with equal endpoints plots a single pixel.
                  g.drawLine(xc, yc, xc, yc);
               }
         }                                                         
      } else {   
         // Nine lines in each direction close both the outer edges and the inner cell borders.
         for (int i = 0; i <= 8; i++) {
            g.drawLine(0, i * cellHeight, 8 * cellWidth, i * cellHeight);
            g.drawLine(i * cellWidth, 0, i * cellWidth, 8 * cellHeight);
         }
      }
   }
   
   /**
    * Draw every piece of board `b', counting the pieces of each player
    * and updating their status texts when the counts change.
    */
   protected void drawPieces(Graphics g, Board b) {
      int oldCounts0 = pieceCounts[0];
      int oldCounts1 = pieceCounts[1];
      pieceCounts[0] = 0;
      pieceCounts[1] = 0;
      for (int i = 0; i < 8; i++)
         for (int j = 0; j < 8; j++) {
            byte v = b.getCell(i, j);
            if (v != 0) {
               drawPiece(g, i, j, v);
               // Cell values must be 0, 1 or 2. Any other value falls outside pieceCounts.
               pieceCounts[v - 1]++;
            }
         }
      // Count texts are rebuilt only when a count changes, so an unchanged count keeps its
      // previous text.
      if (oldCounts0 != pieceCounts[0])
         statusTexts[0] = "" + pieceCounts[0];
      if (oldCounts1 != pieceCounts[1])
         statusTexts[1] = "" + pieceCounts[1];
   }
   
   /**
    * Mark the cells of the hint moves with a small dot.
    */
   protected void drawHints(Graphics g, Board b) {
      if (hintMoves == null)
         return;
      if (!colorMode)
         g.setColor(0x000000);
      for (int i = 0; i < hintMoves.length; i++) {
         // row is used as the screen x and col as the screen y, matching the way cursorX and
         // cursorY are passed to makeMove.
         int x = hintMoves[i].row;
         int y = hintMoves[i].col;
         g.fillRect(x * cellWidth + cellWidth / 2, y * cellHeight + cellHeight / 2, 2, 2);
      }
   }

   /**
    * Draw a single piece on the board; `col' 1 is the first player,
    * any other value the second.
    */
   protected void drawPiece(Graphics g, int x, int y, int col) {
      // The piece is inset by 1/6 on each side and spans 2/3 of the cell. For example, a 12-pixel
      // cell gives offset 2 and size 8.
      int px = x * cellWidth + cellWidth / 6;
      int py = y * cellHeight + cellHeight / 6;
      int w = 2 * cellWidth / 3;
      int h = 2 * cellHeight / 3; 
      if (col == 1)
         if (colorMode) {
            g.setColor(0xff0000);
            if (smallBoard)
               g.fillRect(px, py, w + 1, h + 1);
            else
               g.fillArc(px, py, w, h, 0, 360);
         } else {
            // In monochrome, the first player's piece is an outline and the second player's is
            // filled black.
            if (smallBoard)
               g.drawRect(px, py, w, h);
            else
               g.drawArc(px, py, w, h, 0, 360);
         }
      else {
         if (colorMode)
            g.setColor(0x0000ff);
         else
            g.setColor(0x000000);
         if (smallBoard)
            g.fillRect(px, py, w + 1, h + 1);
         else
            g.fillArc(px, py, w, h, 0, 360);
      }
   }

   /**
    * Draw a rectangle on the board at the position given to show 
    * where you are, and who's move it is.
    */
   protected void drawCursorAt(Graphics g, int x, int y) {
      // Player 0 gets red in colour mode and dark green in monochrome. Player 1 gets blue or
      // black.
      if (colorMode)
         if (game.getCurrentPlayer() == 0)
            g.setColor(0xff0000);
         else
            g.setColor(0x0000ff);
      else
         if (game.getCurrentPlayer() == 0)
            g.setColor(0x008f00);
         else
            g.setColor(0x000000);
      // drawRect of size cellWidth covers cellWidth+1 pixels, so the outer frame lies on the grid
      // lines. The inner frame makes the border two pixels thick.
      g.drawRect(x * cellWidth, y * cellHeight, cellWidth, cellHeight); 
      g.drawRect(x * cellWidth + 1, y * cellHeight + 1, cellWidth - 2, cellHeight - 2);
   }

   /**
    * Draw the cursor at its current position.
    */
   protected void drawCursor(Graphics g) {
      drawCursorAt(g, cursorX, cursorY);
   }
   
   /**
    * Return the number of lines separated by newline in the String `s'.
    * This is simply the number of newline (ascii 10) characters in `s'.
    */
   protected int countLines(String s) {
      int count = 0;
      // After each match, i++ moves the search past that newline. A message with n newlines has
      // n+1 lines.
      for (int i = 0; (i = s.indexOf(10, i)) != -1; i++)
         count++;
      return count;
   }
   
   /**
    * Determine the width in pixels, using the current font, of the longest 
    * line of text in the String `s'.
    */
   protected int measureText(Graphics g, String s) {
      int i = -1, maxWidth = 0;

      // i starts at -1 and is left on each newline, so the increment skips the newline. An empty
      // string yields one empty line and width 0.
      while (i < s.length()) {
         i++;
         int j = s.indexOf(10, i);
         if (j == -1)
            j = s.length();
         String line = s.substring(i, j);
         int w = g.getFont().stringWidth(line);
         if (maxWidth < w)
            maxWidth = w;
         i = j;
      }
      return maxWidth;
   }
   
   /**
    * If there's a message to be displayed in the center of the board, draw
    * it on top of the rest of the board, in a light grey box.  The message
    * is cleared (set to null) by other processes when it's ready to be
    * cleared, in keyPressed below for example. <p>
    */
   protected void drawMessage(Graphics g) {
      /**
       * The space above the text*/
      final int pad = 2;
      if (message != null) {
         int lines = countLines(message);
         int h = g.getFont().getHeight();
      
         // The +10 gives 5 pixels of margin on each side of the text.
         int w = measureText(g, message) + 10;
         int msgx = (boardWidth - w) / 2;
         // A message wider than the board is centred over the whole screen width instead.
         if (msgx < 0)
            msgx = (boardWidth + panelWidth - w) / 2;
         // The box is (lines+1) * h + 6 tall and centred vertically. For example, one newline, h =
         // 12 and height 128 give a 30-pixel box at y = 49.
         int msgy = (boardHeight - (lines + 1) * h - 2 * 3) / 2;
      
         g.setColor(0xeeeeee);

         // Light grey box with a 1-pixel black outline.
         g.fillRect(msgx - 1, msgy - 1, w, (lines + 1) * h + 2 * 3);
         g.setColor(0x000000);
         g.drawRect(msgx - 1, msgy - 1, w, (lines + 1) * h + 2 * 3);
      
         // Inner black outline.
         g.drawRect(msgx, msgy, w - 2, (lines + 1) * h + 2 * 3 - 2);
         
         int i = -1;
         while (i < message.length()) {
            i++;
            int j = message.indexOf(10, i);
            if (j == -1)
               j = message.length();
         
            // A trailing newline produces a final empty line. This matches the lines+1 rows the
            // box was sized for.
            g.drawString(message.substring(i, j), msgx + 5, msgy + pad, Graphics.TOP|Graphics.LEFT);
            i = j;
            msgy += h;
         }
      }
   }

   /**
    * Draw the status display: a piece and the piece count of each player,
    * a dot beside the player whose move it is, and the level text.
    */
   public void drawStatus(Graphics g) {
      drawPiece(g, 9, 0, 1);
      drawPiece(g, 9, 7, 0);
      g.setColor(0x000000);
      g.drawString(statusTexts[0], boardWidth + panelWidth, cellHeight + 2, Graphics.TOP|Graphics.RIGHT);
      g.drawString(statusTexts[1], boardWidth + panelWidth, 7 * cellHeight, Graphics.BOTTOM|Graphics.RIGHT);
      g.fillRect(9 * cellWidth - cellWidth / 2, cellHeight / 2 + game.getCurrentPlayer() * 7 * cellHeight, 2, 2);
      g.drawString(statusTexts[2], boardWidth + panelWidth, boardHeight / 2, Graphics.BASELINE|Graphics.RIGHT);
   }

   /**
    * Process a key press directed at this board.  This will typically
    * represent either a cursor movement or a move at the cursor position.
    */
   public void keyPressed(int keyCode) {
      // Keys with no matching game action are ignored.
      switch(getGameAction(keyCode)) {
      case Canvas.UP:
         // Adding 8 keeps the dividend non-negative, because % keeps the dividend's sign. Moving
         // up from 0 wraps to 7.
         cursorY = (cursorY + 8 - 1) % 8;
         message = null;
         repaint();
         break;
      case Canvas.DOWN:
         cursorY = (cursorY + 1) % 8;
         message = null;
         repaint();
         break;
      case Canvas.LEFT:
         cursorX = (cursorX + 8 - 1) % 8;
         message = null;
         repaint();
         break;
      case Canvas.RIGHT:
         cursorX = (cursorX + 1) % 8;
         message = null;
         repaint();
         break;
      // While a message is shown, FIRE only dismisses it, and a second press is needed to move.
      case Canvas.FIRE:
         if (message != null)
            message = null;
         else
            game.makeMove(cursorX, cursorY);
         repaint();
         break;
      }
   }
   
   /**
    * Takes effect on the next paint. null removes the message.
    */
   public synchronized void setMessage(String m) {
      if (messageTimer != null)
         messageTimer.cancel();
      messageTimer = null;
      message = m;
      repaint();
   }

   public synchronized void showMessage(String m, int duration) {
      setMessage(m);
      // Each call starts its own Timer, which the next message cancels. duration is in
      // milliseconds, and the task runs on the timer's thread.
      final Timer timer = messageTimer = new Timer();
      timer.schedule(
         new TimerTask() {
            public void run() {
               synchronized (ReversiBoardCanvas.this) {
                  if (messageTimer == timer)
                     clearMessage();
               }
               repaint();
            }
         }, duration);
   }
   
   public void clearMessage() {
      message = null;
   }
   
   /**
    * Must be called again after the level or hideLevel changes, because paint only shows the
    * cached text.
    */
   public void updateStatus() {
      if (!game.hideLevel)
         statusTexts[2] = "L" + game.level;
      else
         statusTexts[2] = "";
   }
   
   public void refreshHints() {
      // The array returned must have runtime type ReversiMove[], or the cast throws
      // ClassCastException.
      hintMoves = (ReversiMove[])game.getValidMoves();
   }
}
