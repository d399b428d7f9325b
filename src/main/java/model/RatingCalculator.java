package model;

/**
 * Elo rating update: the new rating moves by k times the difference between the result (1 win,
 * 0.5 draw, 0 loss) and the result expected from the two ratings.
 */
public class RatingCalculator {
	private final int rating;
	private final int oppRating;
	private final int k;

	public RatingCalculator(int rating, int oppRating, int k) {
		this.rating = rating;
		this.oppRating = oppRating;
		this.k = k;
	}

	/** @param outcome 2 win, 1 draw, 0 loss */
	public int calculate(int outcome) {
		double expected = 1.0 / (1.0 + Math.pow(10.0, (oppRating - rating) / 400.0));
		double actual = outcome / 2.0;
		return (int) Math.round(rating + k * (actual - expected));
	}
}
