package minimax;

// Game.tryMove() must be careful not to modify the input game state in place.
public interface GameState {
	/**
	 * Used to carry a score when no real move is picked, as at the depth limit or when there is no
	 * legal move.
	 */
	public ScoredMove		newMove();
	/**
	 * Searcher takes one copy per node and reuses it as scratch space for every tryMove at that
	 * node.
	 */
	public GameState		copy();
}
