/*
 * Move that carries an integer score, which search code sets and reads.
 */
package minimax;

public interface ScoredMove {
	public int		getScore();
	public void		setScore(int score);
}
