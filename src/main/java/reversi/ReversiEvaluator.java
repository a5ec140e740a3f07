package reversi;

import java.util.Vector;

import minimax.Game;
import minimax.GameState;

public class ReversiEvaluator extends Game {
	protected Board			board;					// for convenience
	protected byte			color;					// for convenience
	/**
	 * These count cell values 1 and 2 whatever color is. evaluate negates the final score when
	 * color is 1.
	 */
	protected int			own_count, op_count;
	protected int			evaluation;
	protected int			state_count = 0;
	protected int			own_pos_val, op_pos_val, own_mobility, op_mobility;
	protected int 			weights[][];
	protected int			mobility_weight;
	protected int			edge_weight;
	protected int			save_val, save_op;
	protected boolean		use_corners;
	/**
	 * Scratch copy of the board, refilled on each evaluation.
	 */
	protected int[][]		cells = new int[8][8];

	public ReversiEvaluator(int[][] weights, int mobility_weight, int edge_weight, boolean use_corners) {
		this.weights = weights;
		this.mobility_weight = mobility_weight;
		this.edge_weight = edge_weight;
		this.use_corners = use_corners;
	}

	/**
	* Do the move specified, but do it on move_to, and return every intermediate board:
	* the one with the placed disc, then one after each single flip.  Returns null if the
	* move is not legal.
	*/
	public GameState[] flippedBoards(GameState move_from, byte color, 
		minimax.ScoredMove move, GameState move_to) {

		return applyMove((Board)move_from, color, (ReversiMove)move, 
			(Board)move_to, true);
	}
	
	public boolean tryMove(GameState move_from, byte color, 
		minimax.ScoredMove move, GameState move_to) {

		return applyMove((Board)move_from, color, (ReversiMove)move, 
			(Board)move_to, false) != null;
	}

	private GameState[] applyMove(Board move_from, byte color, 
		ReversiMove move, Board move_to, boolean doing_all_moves) {

		int x = move.row;
		int y = move.col;

		// Row 8 marks a pass and is excluded before getCell reads a cell. An occupied target
		// returns before move_to is touched.
		if (x != 8 && move_from.getCell(x, y) != 0) {
			// there is a non-empty square
			return null;
		}

		boolean moved_occurred = false;

		Vector flipped_boards = null;
		if (doing_all_moves) {
			flipped_boards = new Vector();
		}
		
		// move_to is overwritten first. After an illegal placement it is left as a copy of
		// move_from with the pass count at 0.
		move_to.copyFrom(move_from);
	
		if (x == 8) {
			// pass, only ok if no other moves are possible
			move_to.setPassCount(move_to.getPassCount() + 1);

			// A pass is accepted here without looking for other moves. legalMoves offers (8, 8)
			// only when no placement flips anything.
			GameState results[] = new GameState[1];
			results[0] = move_to;
			return results;
		}
		else {
			// perhaps we previously passed
			move_to.setPassCount(0);
		}

		// The mover's disc is nextPlayer(color), and the opponent's disc is nextPlayer(1 - color).
		move_to.setCell(x, y, Board.nextPlayer(color));

		if (doing_all_moves) {
			// Each snapshot is a new Board, so later flips do not change earlier entries.
			flipped_boards.addElement(new Board(move_to));
		}

		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				// dont bother checking the center
				if ((i == 0 && j == 0)) {
					continue;
				}

				int k = 1;

				// check for an uninterrupted run of opponent tiles
				while (ReversiMove.isOnBoard(x + k*i, y + k*j) &&
					move_to.getCell(x + k*i, y + k*j) == Board.nextPlayer(
					(byte)(1 - color))) {

					// k stops at the first cell that is off the board or not an opponent disc. k
					// == 1 means no adjacent opponent disc.
					k++;
				}

				if (k <= 1) {
					continue;
				}

				// The run must end on the mover's own disc. A run that ends at the edge or an
				// empty cell flips nothing in that direction.
				if (ReversiMove.isOnBoard(x + k*i, y + k*j) &&
					move_to.getCell(x + k*i, y + k*j) == Board.nextPlayer(color)) {

					// it's a valid move
					moved_occurred = true;
				}
				else {
					continue;
				}

				for (int t = 1; t < k; t++) {
					// Flips the run at distances 1 to k-1. For example, opponent discs at 1 and 2
					// with an own disc at 3 give k = 3, and two cells flip.
					move_to.toggleCell(x + t*i, y + t*j);

					if (doing_all_moves) {
						flipped_boards.addElement(new Board(move_to));
					}
				}
			}
		}

		if (moved_occurred) {
			if (doing_all_moves) {
				GameState results[] = new GameState[flipped_boards.size()];
				for (int i = 0; i < flipped_boards.size(); i++) {
					results[i] = (GameState)flipped_boards.elementAt(i);
				}

				return results;
			}
			else {
				GameState results[] = new GameState[1];
				results[0] = move_to;
				return results;
			}
		}
		
		// clear the move played
		move_to.setCell(x, y, (byte)0);

		return null;
	}

	public boolean hasMoves(GameState state, byte color) {
		minimax.ScoredMove[] moves = legalMoves(state, color);
		// A non-null result from legalMoves is never empty. A lone pass counts as having no moves.
		return (moves != null && (moves.length > 1 || 
			((ReversiMove)moves[0]).row != 8));
	}

	public minimax.ScoredMove[] legalMoves(GameState state, byte color) {
		if (!(state instanceof Board)) {
			return null;
		}

		Vector moves = new Vector();

		// check for double pass
		if (((Board)state).getPassCount() == 2) {
			// Two passes in a row end the game.
			return null;
		}

		// create a temp for evaluating potential moves
		Board temp_board = new Board();
		ReversiMove move = new ReversiMove(0, 0);
		boolean no_moves = true;

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				move.setPosition(i, j);

				// no_moves stays true only on a full board, which ends the game.
				if (no_moves && ((Board)state).getCell(i, j) == 0) {
					no_moves = false;
				}

				// temp_board is scratch; only the legality result is kept.
				if (tryMove(state, color, move, temp_board)) {
					// A new object is stored because setPosition changes move on the next
					// iteration.
					moves.addElement(new ReversiMove(move));
				}
			}
		}
	
		if (no_moves) {
			return null;
		}

		// Empty cells exist but nothing flips, so the only move is the pass (8, 8).
		if (moves.size() == 0) {
			// no possible moves, return the passing move
			moves.addElement(new ReversiMove(8, 8));
		}

		ReversiMove res[] = new ReversiMove[moves.size()];
		for (int i = 0; i < moves.size(); i++) {
			res[i] = (ReversiMove)moves.elementAt(i);
		}

		return res;
	}

	protected void makeMove(GameState state, byte color, boolean score_only) {
		if (!(state instanceof Board)) {
			throw new IllegalArgumentException();
		}

		this.board = (Board)state;
		this.color = color;

		// Counts evaluations since reset().
		state_count++;
		evaluate(score_only);
	}

	public void reset() {
		state_count = 0;
	}

	public int getScore() {
		return evaluation;
	}

	public boolean isGameOver() {
		// Reads the counts and board left by the last evaluate().
		return (own_count + op_count == 64
			|| own_count == 0
			|| op_count == 0
			|| board.getPassCount() == 2);
	}

	/**
	* Returns 1 if the player to move is ahead, 3 if behind and 2 on a tie.
	*/
	public int winner() {
		int score = own_count - op_count;
		if (color == 1) {
			score = -score;
		}

		if (score > 0) {
			return 1;
		}
		else if (score < 0) {
			return 3;
		}
		else {
			return 2;
		}
	}

	public int getOwnCount() {
		return own_count;
	}

	public int getOpponentCount() {
		return op_count;
	}

	/** 
	* Remove adjacent weights, when applicable.
	*/
	protected void saveCells(int i, int j, int di, int dj) {
		// Remembers weights that are cleared for an occupied corner; restoreCells writes them
		// back.
		save_val = weights[i][j + dj];
		save_op = weights[i + di][j + dj];

		weights[i][j + dj] = 0;
		weights[i + di][j] = 0;
		weights[i + di][j + dj] = 0;
	}

	/** 
	* Restore adjacent weights, when applicable.
	*/
	protected void restoreCells(int i, int j, int di, int dj) {
		weights[i][j + dj] = save_val;
		weights[i + di][j] = save_val;
		weights[i + di][j + dj] = save_op;
	}

	/** 
	* Check for a group of pieces along the edges which are under their own control.
	*/ 
	protected int positionalScore() {
		// An edge flag is set to 0 when a run from one corner covers the whole edge, so the other
		// corner does not count that run again.
		int aa = 1, ab = 1, ac = 1, ad = 1;
		int tile = 0;
		int[] counts = new int[3];
		counts[1] = counts[2] = 0;

		// corner "a"
		tile = cells[0][0];

		if (tile != 0) {
			int k = 1;
			while (k < 8 && cells[0][k] == tile) {
				k++;
			}

			// k - 1 leaves out the corner itself. For example, row 0 = 1,1,1,0 adds 2 to
			// counts[1].
			counts[tile] += k - 1; 

			if (k == 8) {
				ab = 0;
			}
		}

		// corner "b"
		tile = cells[0][7];

		if (tile != 0) {
			if (ab != 0) {
				int k = 1;
				while (k < 8 && cells[0][7 - k] == tile) {
					k++;
				}

				counts[tile] += k - 1; 

				if (k == 8) {
					aa = 0;
				}
			}

			int k = 1;
			while (k < 8 && cells[k][7] == tile) {
				k++;
			}

			counts[tile] += k - 1; 

			if (k == 8) {
				ac = 0;
			}
		}

		// corner "c"
		tile = cells[7][7];

		if (tile != 0) {
			if (ac != 0) {
				int k = 1;
				while (k < 8 && cells[7 - k][7] == tile) {
					k++;
				}

				counts[tile] += k - 1; 
			}

			int k = 1;
			while (k < 8 && cells[7][7 - k] == tile) {
				k++;
			}

			counts[tile] += k - 1; 

			if (k == 8) {
				ad = 0;
			}
		}

		// corner "d"
		tile = cells[7][0];

		if (tile != 0) {
			if (ad != 0) {
				int k = 1;
				while (k < 8 && cells[7][k] == tile) {
					k++;
				}

				counts[tile] += k - 1; 
			}

			int k = 1;
			while (k < 8 && cells[7 - k][0] == tile) {
				k++;
			}

			counts[tile] += k - 1; 

			if (k == 8) {
				aa = 0;
			}
		}

		// extend runs started at corners
		if (cells[0][0] != 0 && aa != 0) {
			// The left column is scanned last so that the (7,0) scan can clear aa first.
			int k = 1;
			while (k < 8 && cells[k][0] == cells[0][0]) {
				k++;
			}

			counts[cells[0][0]] += k - 1; 
		}

		// The result is from cell value 1's view.
		return (counts[1] - counts[2]);
	}

	protected int countEmptyNeighbors(int x, int y) {
		int count = 0;

		// The loop includes (x, y) itself, but callers pass occupied cells, so it never adds to
		// the count. A lone disc at (0,0) with empty neighbours gives 3.
		for (int i = -1; i <= 1; i++) {	
			for (int j = -1; j <= 1; j++) {
				if (x + i < 0 || x + i >= 8 || y + j < 0 || y + j >= 8) {
					continue;
				}

				if (cells[x + i][y + j] == 0) {
					count++;
				}
			}
		}

		return count;
	}

	protected void evaluate(boolean score_only) {
		// copy cells into an array
		board.copyTo(cells);

		own_count = 0;
		op_count = 0;
		own_pos_val = 0;
		op_pos_val = 0;
		own_mobility = 0;
		op_mobility = 0;

		// While a corner is occupied, its three neighbours weigh 0 in the sum below. The weights
		// array is changed in place until the restore after the scan.
		if (use_corners) {
			if (cells[0][0] != 0) {
				saveCells(0, 0, 1, 1);
			}
			if (cells[0][7] != 0) {
				saveCells(0, 7, 1, -1);
			}
			if (cells[7][7] != 0) {
				saveCells(7, 7, -1, -1);
			}
			if (cells[7][0] != 0) {
				saveCells(7, 0, -1, 1);
			}
		}

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				switch (cells[i][j]) {
				case 1:
					own_count++;

					own_pos_val += weights[i][j];

					if (mobility_weight != 0) {
						own_mobility += countEmptyNeighbors(i, j);
					}

					break;
				case 2:
					op_count++;
					
					op_pos_val += weights[i][j];

					if (mobility_weight != 0) {
						op_mobility += countEmptyNeighbors(i, j);
					}

					break;
				}
			}
		}

		if (use_corners) {
			if (cells[0][0] != 0) {
				restoreCells(0, 0, 1, 1);
			}
			if (cells[0][7] != 0) {
				restoreCells(0, 7, 1, -1);
			}
			if (cells[7][7] != 0) {
				restoreCells(7, 7, -1, -1);
			}
			if (cells[7][0] != 0) {
				restoreCells(7, 0, -1, 1);
			}
		}

		// Decided after the scan, so that isGameOver reads this board's counts.
		// when count_only is set only the disc count (plus the game end bonus) is
		// used; otherwise positional weights, mobility and edge stability are combined.
		boolean count_only = (!score_only
			|| isGameOver() 
			|| own_count + op_count > 58);

		int edge_score = 0;
		if (!count_only && edge_weight != 0) {
			edge_score = positionalScore();
		}
		
		if (count_only) {
			evaluation = own_count - op_count;
			// The bonus puts any finished win above any other score, while the disc margin still
			// breaks ties.
			if (isGameOver()) {
				if (evaluation > 0) {
					evaluation += 1000000;
				}
				else if (evaluation < 0) {
					evaluation -= 1000000;
				}
			}
		}
		else {
			// Fewer empty cells next to your own discs scores higher. With mobility_weight 2, own
			// 5 and op 8, this term adds 6.
			evaluation = (own_pos_val - op_pos_val) + mobility_weight * (op_mobility - own_mobility)
				+ edge_weight * edge_score;
		}

		// Color 1 plays value 2, so negating puts the score on the side to move's view.
		if (color == 1) {
			evaluation = -evaluation;
		}
	}
}
