package minimax;

import java.util.Random;
import java.util.Vector;

/** 
* Implements a tree-search algorithm based on negamax (which just creates a tree, and gets
* the score to <depth>).  Searcher only knows about an instance of a game; it can get moves
* and scores and create GameStates.  Searcher knows nothing about the particular <game>.
*
* Changes made to game state should be made on a temporary.
*
* Note that searcher does not actually change the original copy of the game state; so a
* proxy ai driver would want to call game.play() if it wants to actually modify the game
* state based on the ai's move.
*/

public class Searcher {
	/**
	 * These fields are static, so every search in the program shares them. Only one search can run
	 * at a time.
	 */
	protected static Random					random = new Random();
	/**
	 * Holds pairs: an even index is a move, and the next index is the response found for it.
	 */
	protected static Vector					moveScores = new Vector();
	protected static boolean				abort = false;

	// returns null if abort procedure set
	public static ScoredMove negamax(
		int							depth, 					// remaining depth
		GameState					state, 
		byte						color,
		Game						game,
		boolean						prune,
		int							best_game, 				// cutoff bound
		boolean						sort_moves,
		boolean						move_first,
		ScoredMove					top_move,
		boolean						make_moves) {

		int 			index = 0, score;
		ScoredMove		move, best_move;
		int				best_indices[]; 
		int				best_count = 0;
		
		// An abort is honored once and then cleared. The null return climbs up through every
		// caller.
		if (abort) {
			abort = false;
			return null;
		}

		// The fresh move only carries the static score; its position has no meaning.
		if (depth == 0) {
			best_move = state.newMove();
			best_move.setScore(game.score(state, color));
			return best_move;
		}

		boolean cutoff = false;
		int best = -1000000;
		
		ScoredMove moves[] = game.legalMoves(state, color);
		// A null from legalMoves ends this line, and the static score is used.
		if (moves == null) {
			// the current player passes (by definition passes have no score)
			move = state.newMove();
			move.setScore(game.score(state, color));

			return move;
		}

		best_indices = new int[moves.length];
		// One copy per node. tryMove refills it from state for each child, so state itself is
		// never changed.
		GameState temp_state = state.copy();

		// sort the moves based on a 1 ply look-ahead
		if (depth > 2 && sort_moves && moves.length > 1) {
			int scores[] = new int[moves.length];
			for (int i = 0; i < moves.length; i++) {
				game.tryMove(state, color, moves[i], temp_state);
				scores[i] = game.score(temp_state, color);
			}

			int choice = 0;
			for (int i = 0; i < moves.length - 1; i++) {
				// pick the move with the biggest score
				for (int j = i; j < moves.length; j++) {
					if (j == i || scores[j] > scores[choice]) {
						choice = j;
					}
				}

				if (choice != i) {
					ScoredMove tmove = moves[choice];
					moves[choice] = moves[i];
					moves[i] = tmove;
					int tscore = scores[choice];
					scores[choice] = scores[i];
					scores[i] = tscore;
				}
			}
		}

		// move top_move to the front of the list
		if (move_first && top_move != null && moves.length > 1) {
			// top_move is found with equals. If it is absent, the order stays as it was.
			int j = 0;
			for ( ; j < moves.length && !moves[j].equals(top_move); j++);
			if (j < moves.length && j != 0) {
				ScoredMove tmove = moves[0];
				moves[0] = moves[j];
				moves[j] = tmove;
			}
		}

		best_move = null;
		for (int i = 0; !cutoff && i < moves.length; i++) {
			game.tryMove(state, color, moves[i], temp_state);

			// At depth 1 the children are scored directly from color's view. This skips a
			// recursion and a newMove allocation.
			if (depth == 1) {
				// don't make a records for the leaf node - just calculate the score
				score = game.score(temp_state, color);
			}
			else {
				// Here best_move still holds the previous sibling's reply, which is passed as
				// the move to try first. The child may stop as soon as it beats -best. Its
				// score is from the opponent's view and is negated below.
				best_move = negamax(
					depth - 1, temp_state, (byte)(1 - color), game, prune, -best,
					sort_moves, move_first, move_first ? best_move : null, false);
				if (best_move == null) {
					// the function was interrupted
					return null;
				}

				score = -best_move.getScore();
			}

			// track the best score and the moves that tie with it
			if (i == 0 || score > best) {
				// The first move always sets best, so the starting value is never compared.
				// After a cutoff the remaining moves are skipped, and best is only a bound.
				best = score;
				if (prune && best_game < best) {
					cutoff = true;
				}
				best_indices[0] = i;
				best_count = 1;
			}
			else if (score == best) {
				best_indices[best_count++] = i;
			}
		}

		// Moves with equal scores are chosen between at random.
		if (best_count > 1) {
			index = best_indices[randomIndex(best_count)];
		}
		else {
			index = best_indices[0];
		}

		best_move = moves[index];
		best_move.setScore(best);
		return best_move;
	}

	/** 
	* Fill in scored moves and responses.  The move score is the way that performed worse
	* for us.
	*/
	public static void searchRoot(
		int					depth, 
		GameState			state, 
		byte				color,
		Game				game,
		boolean				prune,			// alpha beta pruning
		int					best_game, 
		boolean				sort_moves,
		boolean				move_first) {

		// Clearing abort here discards any setAbort(true) made before the call.
		abort = false;
		moveScores.removeAllElements();

		ScoredMove move;
		// The root moves belong to 1 - color. For each one, the search finds color's best reply.
		ScoredMove moves[] = game.legalMoves(state, (byte)(1 - color));

		if (moves == null) {
			return;
		}

		// copy the current board state; we'll use it as temp space in negamax
		GameState temp_state = state.copy();

		for (int i = 0; i < moves.length; i++) {
			game.tryMove(state, (byte)(1 - color), moves[i], temp_state);
			move = negamax(
				depth, temp_state, color, 
				game, prune, best_game, sort_moves, move_first, null, true);
			// After an interrupt, moveScores keeps the pairs already found.
			if (move == null) {
				// the function was interrupted
				return;
			}

			// the response is the 2nd value
			moveScores.addElement(moves[i]);
			moveScores.addElement(move);
		}
	}

	/** 
	* Look up the previously calculated response.
	*/
	public static ScoredMove lookupResponse(ScoredMove move) {
		// Steps by two over the pairs. Returns null if the move was never searched.
		for (int i = 0; i < moveScores.size(); i += 2) {
			if (move.equals(moveScores.elementAt(i))) { 
				return (ScoredMove)moveScores.elementAt(i + 1);
			}
		}

		return null;
	}

	protected static int randomIndex(int num) {
		return Math.abs(random.nextInt() % num);
	}

	public static void setAbort(boolean val) {
		abort = val;
	}

	public static void clearHistory() {
		moveScores.removeAllElements();
	}

}
