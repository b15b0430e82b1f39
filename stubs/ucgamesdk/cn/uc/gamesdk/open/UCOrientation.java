/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk.open;

public enum UCOrientation {
	PORTRAIT, LANDSCAPE
}
