package minimax;

/**
* Base class for an object which knows about a particular game.  It can evaluate positions 
* and move validity, as well as the rules of the game (when the game ends, etc).  Searcher 
* uses this object, although it knows nothing about the game except the Game interface.
*/
public abstract class Game {

	/**
	* Get the games score for the specified state, with the specified player set to move.
	*/
	public int score(GameState state, byte player) {
		// makeMove runs first, so getScore() reads the value just computed. That value is kept in
		// the Game object, so one instance serves one evaluation at a time.
		makeMove(state, player, true);
		return getScore();
	}

	/**
	* Play a move in the game, with no regard for efficiency.
	*/
	public void play(GameState state, byte player) {
		// Same hook as score(), but with score_only false. The score it computes is not returned.
		makeMove(state, player, false);
	}

	/**
	* Tentatively make a move, for example to use it in a search/evaluation.  The game
	* state is not changed if the move is not legal; tryMove will return false.
	*/
	abstract public boolean tryMove(GameState state, byte player, ScoredMove move,
		GameState result);

	/**
	* Get the score for the current game setup.  Note that some implementors will require
	* score() or play() to be called before getScore() will be valid - it is not safe to
	* assume otherwise.
	*/
	abstract public int getScore();

	/**
	* Get all the legal moves in the given state.  If none possible, just return null.
	*/
	abstract public ScoredMove[] legalMoves(GameState state, byte player);


	/**
	* Implementor hook for making a move, and calculating a score.
	*/
	abstract protected void makeMove(GameState state, byte player, boolean score_only);

}
